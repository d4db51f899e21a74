/*
 * Receives user-stream events for one Twitter account, stores incoming statuses and direct
 * messages in the touit and hashtag databases, and passes each new item to the wrapped updater.
 * When the stream connects, it starts three update threads (types 1, 2 and 3) that act on the
 * matching categories. While a category's thread is alive, stream items of that category are
 * queued under that category's lock. When the thread finishes, the queue is written to the
 * database in one batch. The class is also the TouitUpdater for those threads: it forwards new
 * touits and records failures. Once all three threads are gone, it either restarts the stream or
 * tells the connection listener it is connected.
 */
package com.bridatra.socialapi.twitter.stream;

import android.content.ContextWrapper;

import com.bridatra.SimpleLogger;
import com.bridatra.ThreadLocalized;
import com.bridatra.socialapi.AbstractHashtagDB;
import com.bridatra.socialapi.AbstractTouitDB;
import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.TouitContext;
import com.bridatra.socialapi.TouitUpdater;
import com.bridatra.socialapi.UpdateThread;
import com.bridatra.socialapi.twitter.TouitTweet;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.socialapi.twitter.UpdateTwitterFactory;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

import twitter4j.ConnectionLifeCycleListener;
import twitter4j.DirectMessage;
import twitter4j.Status;
import twitter4j.StatusDeletionNotice;
import twitter4j.TwitterException;
import twitter4j.User;
import twitter4j.UserList;
import twitter4j.UserStreamListener;

/**
 * Plays three roles at once: it listens to the stream, it is the updater handed to its own update
 * threads, and it monitors the life of those threads.
 */
public class UserStreamManager extends StreamManager
		implements TouitUpdater, UserStreamListener, ThreadLocalized.ThreadLifeMonitor {

	/**
	 * Messages for the StreamException instances built in onTimeOuts and, for HTTP 401 errors, in
	 * onException.
	 */
	public static final String TIMEOUT_ERROR_MSG = "timeout connecting to the stream";
	public static final String TOKEN_ERROR_MSG = "token or time error";

	/**
	 * The updater must be non-null, because its touit and hashtag databases are read here and
	 * shared from then on.
	 */
	public UserStreamManager(ContextWrapper context, TwitterAccount ta, TouitUpdater updater, ConnectionLifeCycleListener connectionListener) {
		super(ta, connectionListener);

		if (ta==null)
			throw new NullPointerException();

		mUpdater = updater;
		dbTouits = updater.getDbTouits();
		dbHashtags = updater.getDbHashtags();
		mContext = context;
	}
	private final TouitUpdater mUpdater;
	private final AbstractTouitDB dbTouits;
	private final AbstractHashtagDB dbHashtags;

	private ContextWrapper mContext;
    private boolean mShowScreenName;
	/**
	 * Set by onUpdateExceptionOccured when an update thread fails, cleared when a stream request
	 * starts, and read by onThreadFinished to decide whether to restart once every thread is gone.
	 */
	private boolean mNeedsRestart;

	public void setShowScreenName(boolean showName) {
		if (this.mShowScreenName != showName) {
			this.mShowScreenName = showName;
		}
	}

	/* (non-Javadoc)
	 * @see twitter4j.UserStreamListener#onBlock(twitter4j.User, twitter4j.User)
	 */
	@Override
	public void onBlock(User source, User blockedUser) {
		TouitContext.getLogger().d(mAccount+": onBlock: "+blockedUser.getScreenName());
	}

	/* (non-Javadoc)
	 * @see twitter4j.UserStreamListener#onDeletionNotice(long, long)
	 */
	@Override
	public void onDeletionNotice(long directMessageId, long userId) {
		TouitContext.getLogger().d(mAccount+": onDeletionNotice: "+directMessageId);
	}

	/* (non-Javadoc)
	 * @see twitter4j.StatusListener#onDeletionNotice(twitter4j.StatusDeletionNotice)
	 */
	@Override
	public void onDeletionNotice(StatusDeletionNotice statusDeletionNotice) {
		TouitContext.getLogger().d(mAccount+": onDeletionNotice: "+statusDeletionNotice.getStatusId());
	}

	/* (non-Javadoc)
	 * @see twitter4j.UserStreamListener#onDirectMessage(twitter4j.DirectMessage)
	 */
	@Override
	public void onDirectMessage(DirectMessage directMessage) {
		// Events that arrive after the manager has begun closing are dropped.
		if (!mIsClosing.get()) {
			TouitTweet touit = new TouitTweet(directMessage, mAccount);
			// The DM lock is held for the whole insert, so onThreadFinished cannot flush or swap
			// mPendingDMs at the same moment.
			mThreadLockDMs.lock();
			try {
				if (mThreadDMs!=null) {
					// A DM update thread is still running, so the item waits in the queue and is
					// written in the batch made when that thread finishes.
					mPendingDMs.add(touit);
				} else {
					TouitContext.getLogger().d(mAccount+": onDirectMessage: "+directMessage.getText());
					boolean dbStatus = false;
		            // Every startAddingTouits is matched by a finishAddingTouits in the finally
		            // block, given the success flag and type 3.
		            dbTouits.startAddingTouits();
		            try {
		                if (dbTouits.addTouit(touit))
		                {
		                    dbStatus = true;
		                    mUpdater.addedNewTouit(touit);
		                }
		            } catch (Throwable e) {
		            	mUpdater.getLogger().d("onDirectMessage exception for "+mAccount+" tweet:"+touit, e);
			            mUpdater.onUpdateExceptionOccured(checkSSLError(e), mAccount);
		            } finally {
		                dbTouits.finishAddingTouits(dbStatus, 3);
		                // Hashtags are extracted only when addTouit reported the touit as newly
		                // added, so a duplicate message does not add its tags again.
		                if (dbStatus && dbHashtags!=null) {
		                	dbHashtags.startAddingTags();
		                	boolean dbHashtagsStatus=false;
		                	try {
								dbHashtags.addTagsFromText(directMessage.getText());
								dbHashtagsStatus = true;
			                } finally {
			                	dbHashtags.finishAddingTags(dbHashtagsStatus);
			                }
		                }
		            }
				}
			} finally {
				mThreadLockDMs.unlock();
			}
		}
	}

	/**
	 * Rewrites a network-level failure as an SSL error when the account talks to an HTTPS base
	 * URL. For example, a TwitterException whose message starts with "-1:" under an "https…" REST
	 * URL becomes a new TwitterException with SSL_ERROR_MSG, the same cause and status -1. Any
	 * other throwable is returned as it is.
	 */
	protected Throwable checkSSLError(Throwable e) {
		if (e instanceof TwitterException
				&& e.getMessage()!=null
				&& e.getMessage().startsWith("-1:")
				&& mAccount.getTwitterConfig(TouitContext.getConnSettings()).getRestBaseURL().startsWith("https")) {
	            // report a network error on an HTTPS connection as an SSL error
	            e = new TwitterException(SSL_ERROR_MSG, (Exception) e.getCause(), -1);
	    }
		return e;
	}
	protected static final String SSL_ERROR_MSG = "SSL error\n";

	/* (non-Javadoc)
	 * @see twitter4j.StreamListener#onException(java.lang.Exception)
	 */
	@Override
	public void onException(Exception ex) {
		// Logs only the cause's message when there is a cause, and otherwise the full exception.
		if (ex.getCause()!=null)
			TouitContext.getLogger().e("exception in user stream: "+ex.getCause().getMessage());
		else
			TouitContext.getLogger().e("exception in user stream", ex);
		if (mUpdater!=null) {
			// An HTTP 401 from the stream is reported as a token/time StreamException that carries
			// this manager. Every other exception is passed on unchanged.
			if ( (ex instanceof TwitterException)
					&& ((TwitterException) ex).getStatusCode() == 401) {
				mUpdater.onUpdateExceptionOccured(new StreamException(TOKEN_ERROR_MSG, this), mAccount);
			} else {
				mUpdater.onUpdateExceptionOccured(ex, mAccount);
			}
		}
	}

	/* (non-Javadoc)
	 * @see twitter4j.UserStreamListener#onFavorite(twitter4j.User, twitter4j.User, twitter4j.Status)
	 */
	@Override
	public void onFavorite(User source, User target, Status favoritedStatus) {
	}

	/* (non-Javadoc)
	 * @see twitter4j.UserStreamListener#onFollow(twitter4j.User, twitter4j.User)
	 */
	@Override
	public void onFollow(User source, User followedUser) {
	}

	/* (non-Javadoc)
	 * @see twitter4j.UserStreamListener#onFriendList(long[])
	 */
	@Override
	public void onFriendList(long[] friendIds) {
	}

	/* (non-Javadoc)
	 * @see twitter4j.UserStreamListener#onRetweet(twitter4j.User, twitter4j.User, twitter4j.Status)
	 */
	@Override
	public void onRetweet(User source, User target, Status retweetedStatus) {
		TouitContext.getLogger().d(mAccount+": onRetweet: "+retweetedStatus.getText());
	}

	/* (non-Javadoc)
	 * @see twitter4j.UserStreamListener#onScrubGeo(long, long)
	 */
	@Override
	public void onScrubGeo(long userId, long upToStatusId) {
		TouitContext.getLogger().d(mAccount+": onScrubGeo: "+upToStatusId);
	}

	/* (non-Javadoc)
	 * @see twitter4j.StatusListener#onStatus(twitter4j.Status)
	 */
	@Override
	public void onStatus(Status status) {
		if (!mIsClosing.get()) {
			boolean dbStatus = false;
			// Built with this account; the touit's type then decides which queue or database
			// category it goes to.
			TouitTweet touit = new TouitTweet(status, mAccount, false, true);
			// Both locks are taken in timeline-then-mentions order, the same order
			// onUpdateExceptionOccured uses.
			mThreadLockTimeline.lock();
			mThreadLockMentions.lock();
			try {
				// A type-2 touit is queued as a mention only while the mentions thread exists.
				// Otherwise it falls through to the timeline check. So with only the timeline
				// thread alive, a type-2 touit lands in mPendingTimeline and is later flushed with
				// category 1.
				if (touit.getType() == 2 && mThreadMentions!=null) {
					mPendingMentions.add(touit);
				} else {
					if (mThreadTimeline!=null) {
						mPendingTimeline.add(touit);
					} else {
						try
			            {
				            // The start call sits inside the try here, so the finally block runs
				            // its finish call even if starting throws.
				            dbTouits.startAddingTouits();
			                if (dbTouits.addTouit(touit))
			                {
			                    dbStatus = true;
			                    mUpdater.addedNewTouit(touit);
			                }
			            } catch (Throwable e) {
			            	mUpdater.getLogger().d("onStatus exception for "+mAccount+" tweet:"+touit, e);
			            	mUpdater.onUpdateExceptionOccured(checkSSLError(e), mAccount);
			            } finally {
			                // Closes the batch as category 2 for a mention and as category 1 for
			                // anything else.
			                dbTouits.finishAddingTouits(dbStatus, (touit.getType()==2?2:1));
	                        if (dbStatus && dbHashtags!=null) {
	                        	dbHashtags.startAddingTags();
	                        	boolean dbHashtagsStatus=false;
	                        	try {
									dbHashtags.addTagsFromText(touit.getText());
									dbHashtagsStatus = true;
				                } finally {
				                	dbHashtags.finishAddingTags(dbHashtagsStatus);
				                }
	                        }
			            }
					}
				}
			} finally {
				mThreadLockMentions.unlock();
				mThreadLockTimeline.unlock();
			}
		}
	}

	/* (non-Javadoc)
	 * @see twitter4j.StatusListener#onTrackLimitationNotice(int)
	 */
	@Override
	public void onTrackLimitationNotice(int numberOfLimitedStatuses) {
		TouitContext.getLogger().d(mAccount+": onTrackLimitationNotice: "+numberOfLimitedStatuses);
	}

	/* (non-Javadoc)
	 * @see twitter4j.UserStreamListener#onUnblock(twitter4j.User, twitter4j.User)
	 */
	@Override
	public void onUnblock(User source, User unblockedUser) {
		TouitContext.getLogger().d(mAccount+": onUnblock: "+unblockedUser.getScreenName());
	}

	/* (non-Javadoc)
	 * @see twitter4j.UserStreamListener#onUnfavorite(twitter4j.User, twitter4j.User, twitter4j.Status)
	 */
	@Override
	public void onUnfavorite(User source, User target, Status unfavoritedStatus) {
		TouitContext.getLogger().d(mAccount+": onUnfavorite: "+unfavoritedStatus.getText());
	}

	/* (non-Javadoc)
	 * @see twitter4j.UserStreamListener#onUserListCreation(twitter4j.User, twitter4j.UserList)
	 */
	@Override
	public void onUserListCreation(User listOwner, UserList list) {
		TouitContext.getLogger().d(mAccount+": onUserListCreated: "+list.getFullName());
	}

	/* (non-Javadoc)
	 * @see twitter4j.UserStreamListener#onUserListDeletion(twitter4j.User, twitter4j.UserList)
	 */
	@Override
	public void onUserListDeletion(User listOwner, UserList list) {
		TouitContext.getLogger().d(mAccount+": onUserListDestroyed: "+list.getFullName());
	}

	/* (non-Javadoc)
	 * @see twitter4j.UserStreamListener#onUserListMemberAddition(twitter4j.User, twitter4j.User, twitter4j.UserList)
	 */
	@Override
	public void onUserListMemberAddition(User addedMember, User listOwner, UserList list) {
		TouitContext.getLogger().d(mAccount+": onUserListMemberAddition: "+list.getFullName());
	}

	/* (non-Javadoc)
	 * @see twitter4j.UserStreamListener#onUserListMemberDeletion(twitter4j.User, twitter4j.User, twitter4j.UserList)
	 */
	@Override
	public void onUserListMemberDeletion(User deletedMember, User listOwner, UserList list) {
		TouitContext.getLogger().d(mAccount+": onUserListMemberDeletion: "+list.getFullName());
	}

	/* (non-Javadoc)
	 * @see twitter4j.UserStreamListener#onUserListSubscription(twitter4j.User, twitter4j.User, twitter4j.UserList)
	 */
	@Override
	public void onUserListSubscription(User subscriber, User listOwner, UserList list) {
		TouitContext.getLogger().d(mAccount+": onUserListSubscribed: "+list.getFullName());
	}

	/* (non-Javadoc)
	 * @see twitter4j.UserStreamListener#onUserListUnsubscription(twitter4j.User, twitter4j.User, twitter4j.UserList)
	 */
	@Override
	public void onUserListUnsubscription(User subscriber, User listOwner, UserList list) {
		TouitContext.getLogger().d(mAccount+": onUserListUnsubscription: "+list.getFullName());
	}

	/* (non-Javadoc)
	 * @see twitter4j.UserStreamListener#onUserListUpdate(twitter4j.User, twitter4j.UserList)
	 */
	@Override
	public void onUserListUpdate(User listOwner, UserList list) {
		TouitContext.getLogger().d(mAccount+": onUserListUpdated: "+list.getFullName());
	}

	/* (non-Javadoc)
	 * @see twitter4j.UserStreamListener#onUserProfileUpdate(twitter4j.User)
	 */
	@Override
	public void onUserProfileUpdate(User updatedUser) {
		TouitContext.getLogger().d(mAccount+": onUserProfileUpdate: "+updatedUser.getScreenName());
	}

	@Override
	protected void onStartRequest() {
		// The restart flag is cleared before the user stream is requested, so failures from an
		// earlier round do not trigger another restart.
		mNeedsRestart = false;
		mStream.user();
	}

	/**
	 * Runs only for authorized accounts. It creates any missing update thread of types 1, 2 and 3
	 * through the factory, with this manager as that thread's updater, and registers itself as the
	 * life monitor of each thread.
	 */
	@Override
	public void onConnect() {
		TwitterAccount ta = mAccount;
		if (ta.isAccountAuthorized()) {
			UpdateTwitterFactory factory = UpdateTwitterFactory.getInstance(mContext);

			mThreadLockTimeline.lock();
			try {
				if (mThreadTimeline==null)
					mThreadTimeline = factory.getUpdateThread(1, ta, this);
				mThreadTimeline.addLifeMonitor(this);
			} finally {
				mThreadLockTimeline.unlock();
			}
			mThreadLockMentions.lock();
			try {
				if (mThreadMentions==null)
					mThreadMentions = factory.getUpdateThread(2, ta, this);
				mThreadMentions.addLifeMonitor(this);
			} finally {
				mThreadLockMentions.unlock();
			}
			mThreadLockDMs.lock();
			try {
				if (mThreadDMs==null)
					mThreadDMs = factory.getUpdateThread(3, ta, this);
				mThreadDMs.addLifeMonitor(this);
			} finally {
				mThreadLockDMs.unlock();
			}

			// Threads are started outside the locks. Thread.start throws
			// IllegalThreadStateException when a thread was already started, so a reconnect that
			// reuses a running thread is tolerated.
			try {
				mThreadTimeline.start();
			} catch (IllegalThreadStateException e) {
				// ignore, mThreadTimeline is already started
			}
			try {
				mThreadMentions.start();
			} catch (IllegalThreadStateException e) {
				// ignore, mThreadMentions is already started
			}
			try {
				mThreadDMs.start();
			} catch (IllegalThreadStateException e) {
				// ignore, mThreadDMs is already started
			}
		}
	}

	/**
	 * Notifies the connection listener first, then interrupts each update thread and clears its
	 * field under the matching lock. Once a field is null, onStatus and onDirectMessage write
	 * items straight to the database instead of queuing them.
	 */
	@Override
	public void onDisconnect() {
		TouitContext.getLogger().v(mAccount+": onDisconnect");
		if (mConListener!=null)
			mConListener.onDisconnect();
		mThreadLockTimeline.lock();
		try {
			if (mThreadTimeline!=null) {
				mThreadTimeline.interrupt();
				mThreadTimeline = null;
			}
		} finally {
			mThreadLockTimeline.unlock();
		}
		mThreadLockMentions.lock();
		try {
			if (mThreadMentions!=null) {
				mThreadMentions.interrupt();
				mThreadMentions = null;
			}
		} finally {
			mThreadLockMentions.unlock();
		}
		mThreadLockDMs.lock();
		try {
			if (mThreadDMs!=null) {
				mThreadDMs.interrupt();
				mThreadDMs = null;
			}
		} finally {
			mThreadLockDMs.unlock();
		}
	}

	/**
	 * Each category has three fields: the running update thread (null when none), a lock that
	 * guards both the thread field and the queue, and a queue of stream items that arrived while
	 * the thread was running.
	 */
	private UpdateThread mThreadTimeline;
	private final ReentrantLock mThreadLockTimeline = new ReentrantLock();
	private final ArrayList<TouitTweet> mPendingTimeline = new ArrayList<TouitTweet>();
	private UpdateThread mThreadMentions;
	private final ReentrantLock mThreadLockMentions = new ReentrantLock();
	private final ArrayList<TouitTweet> mPendingMentions = new ArrayList<TouitTweet>();
	private UpdateThread mThreadDMs;
	private final ReentrantLock mThreadLockDMs = new ReentrantLock();
	private final ArrayList<TouitTweet> mPendingDMs = new ArrayList<TouitTweet>();

	/**
	 * Called by the update threads; their new touits reach the outer updater through here.
	 */
	@Override
	public void addedNewTouit(TimeStampedTouit t) {
		if (mUpdater!=null)
			mUpdater.addedNewTouit(t);
	}

	@Override
	public AbstractHashtagDB getDbHashtags() {
		return dbHashtags;
	}

	@Override
	public AbstractTouitDB getDbTouits() {
		return dbTouits;
	}

	@Override
	public SimpleLogger getLogger() {
		return mUpdater!=null?mUpdater.getLogger():TouitContext.getLogger();
	}

	/**
	 * Falls back to 100 when there is no outer updater.
	 */
	@Override
	public int getMaxTouitDownload(int type) {
		return mUpdater!=null?mUpdater.getMaxTouitDownload(type):100;
	}

	/**
	 * An update-thread failure is not passed on here; it only marks the stream for a restart,
	 * which happens in onThreadFinished. All three locks are taken in the usual timeline,
	 * mentions, DM order.
	 */
	@Override
	public void onUpdateExceptionOccured(Throwable ex, Account a) {
		mThreadLockTimeline.lock();
		mThreadLockMentions.lock();
		mThreadLockDMs.lock();
		try {
			mNeedsRestart = true;
		} finally {
			mThreadLockDMs.unlock();
			mThreadLockMentions.unlock();
			mThreadLockTimeline.unlock();
		}
	}

	@Override
	public void onThreadStarted(ThreadLocalized thread) {
	}

	/**
	 * For each category whose current thread is the one that finished, clears the field and
	 * flushes that category's queue in one database batch. Each queued touit is added, and tags
	 * are taken from the ones that were newly added. Only after every add succeeded is the updater
	 * told about the added ones. Example: with queued a, b, c and addTouit giving true, false,
	 * true, tags come from a and c, finishAddingTouits(true, 1) runs, and the updater receives a
	 * and c.
	 */
	@Override
	public void onThreadFinished(ThreadLocalized thread) {
		mThreadLockTimeline.lock();
		try {
			if (mThreadTimeline==thread) {
				mThreadTimeline = null;
				if (!mPendingTimeline.isEmpty()) {
					boolean dbStatus = false;
					dbTouits.startAddingTouits();
					if (dbHashtags!=null)
						dbHashtags.startAddingTags();
					try {
						// Remembers which items were newly added, so notifications are sent only
						// after the whole batch has gone in without an exception.
						boolean touitsAdded[] = new boolean[mPendingTimeline.size()];
						for (int i=0;i<mPendingTimeline.size();++i) {
							TouitTweet t = mPendingTimeline.get(i);
							touitsAdded[i] = dbTouits.addTouit(t);
							if (touitsAdded[i] && dbHashtags!=null) {
								dbHashtags.addTagsFromText(t.getText());
							}
						}
						dbStatus = true;
						for (int i=0;i<touitsAdded.length;++i) {
							if (touitsAdded[i])
								mUpdater.addedNewTouit(mPendingTimeline.get(i));
						}
					} finally {
						dbTouits.finishAddingTouits(dbStatus, 1);
						// The queue is cleared even when an add threw, so a failed batch is
						// dropped rather than retried. In that case the batch finishes with false
						// and nothing is notified.
						mPendingTimeline.clear();
						if (dbHashtags!=null)
							dbHashtags.finishAddingTags(dbStatus);
					}
				}
			}
		} finally {
			mThreadLockTimeline.unlock();
		}
		mThreadLockMentions.lock();
		try {
			if (mThreadMentions==thread) {
				mThreadMentions = null;
				if (!mPendingMentions.isEmpty()) {
					boolean dbStatus = false;
					dbTouits.startAddingTouits();
					if (dbHashtags!=null)
						dbHashtags.startAddingTags();
					try {
						boolean touitsAdded[] = new boolean[mPendingMentions.size()];
						for (int i=0;i<mPendingMentions.size();++i) {
							TouitTweet t = mPendingMentions.get(i);
							touitsAdded[i] = dbTouits.addTouit(t);
							if (touitsAdded[i] && dbHashtags!=null) {
								dbHashtags.addTagsFromText(t.getText());
							}
						}
						dbStatus = true;
						for (int i=0;i<touitsAdded.length;++i) {
							if (touitsAdded[i])
								mUpdater.addedNewTouit(mPendingMentions.get(i));
						}
					} finally {
						// Same flush as the timeline block, closing the batch as category 2.
						dbTouits.finishAddingTouits(dbStatus, 2);
						mPendingMentions.clear();
						if (dbHashtags!=null)
							dbHashtags.finishAddingTags(dbStatus);
					}
				}
			}
		} finally {
			mThreadLockMentions.unlock();
		}
		mThreadLockDMs.lock();
		try {
			if (mThreadDMs==thread) {
				mThreadDMs = null;
				if (!mPendingDMs.isEmpty()) {
					boolean dbStatus = false;
					dbTouits.startAddingTouits();
					if (dbHashtags!=null)
						dbHashtags.startAddingTags();
					try {
						boolean touitsAdded[] = new boolean[mPendingDMs.size()];
						for (int i=0;i<mPendingDMs.size();++i) {
							TouitTweet t = mPendingDMs.get(i);
							touitsAdded[i] = dbTouits.addTouit(t);
							if (touitsAdded[i] && dbHashtags!=null) {
								dbHashtags.addTagsFromText(t.getText());
							}
						}
						dbStatus = true;
						for (int i=0;i<touitsAdded.length;++i) {
							if (touitsAdded[i])
								mUpdater.addedNewTouit(mPendingDMs.get(i));
						}
					} finally {
						// Same flush again, closing the batch as category 3.
						dbTouits.finishAddingTouits(dbStatus, 3);
						mPendingDMs.clear();
						if (dbHashtags!=null)
							dbHashtags.finishAddingTags(dbStatus);
					}
				}
			}
		} finally {
			mThreadLockDMs.unlock();
		}

		// Once no update thread is left, either a failure seen during the round restarts the
		// stream through stopListening and startListening, or the connection listener is told the
		// connection is up. That onConnect is sent only after all three threads have finished.
		if (mThreadTimeline==null && mThreadMentions==null && mThreadDMs==null) {
			// all update threads are done: restart the stream if an update failed
			if (mNeedsRestart) {
				mNeedsRestart = false;
				stopListening();
				startListening();
			}
			else if (mConListener!=null)
				mConListener.onConnect();
		}
	}

	/**
	 * An interrupted thread's queue is thrown away without being written, as the warning says, and
	 * the thread is dropped from its field.
	 */
	@Override
	public void onThreadInterrupted(ThreadLocalized thread) {
		TouitContext.getLogger().w("Thread interrupted, data may be lost "+thread);
		mThreadLockTimeline.lock();
		try {
			if (mThreadTimeline==thread) {
				mThreadTimeline = null;
				mPendingTimeline.clear();
			}
		} finally {
			mThreadLockTimeline.unlock();
		}
		mThreadLockMentions.lock();
		try {
			if (mThreadMentions==thread) {
				mThreadMentions = null;
				mPendingMentions.clear();
			}
		} finally {
			mThreadLockMentions.unlock();
		}
		mThreadLockDMs.lock();
		try {
			if (mThreadDMs==thread) {
				mThreadDMs = null;
				mPendingDMs.clear();
			}
		} finally {
			mThreadLockDMs.unlock();
		}
	}

	/**
	 * After the base timeout handling, the timeout is reported to the outer updater as a
	 * StreamException that carries this manager.
	 */
	@Override
	public void onTimeOuts() {
		super.onTimeOuts();
		if (mUpdater!=null) {
			mUpdater.onUpdateExceptionOccured(new StreamException(UserStreamManager.TIMEOUT_ERROR_MSG, this), mAccount);
		}
	}

	/**
	 * Carries the stream manager that raised the error, so whoever handles the exception can tell
	 * which stream failed.
	 */
	public static class StreamException extends TwitterStreamException {
		public StreamException(String msg, StreamManager stream) {
			super(msg);
			mStream = stream;
		}

		public StreamManager getStream() {
			return mStream;
		}

		private final StreamManager mStream;

		private static final long serialVersionUID = 1373825279263709896L;
	}
}
