/*
 * Shows a Twitter user's profile screen: a header fragment, one of four switchable lists (tweets,
 * followers, following, retweets) and a set of actions offered both as bottom-bar buttons and as a
 * tablet options menu. onStart calls getProfile, which either reuses saved state or fetches the
 * user on a background thread; onUserLoaded then builds the lists and posts showProfile to draw
 * them. When the profile is not one of the registered accounts, queryState checks each local
 * account for follow and block relations and stores them in isFriendWith, isBlockedWith and
 * mFriendWith, which showState turns into button labels. When the profile is a registered account
 * (isOneOfUs), the same buttons instead edit location, bio, picture and account settings.
 * Background work posts MoreWorkingTask before it starts, posts LessWorkingTask in a finally
 * block, and returns results through runOnUiThread.
 */
package com.bridatra.touiteur;

import com.bridatra.touiteur.touits.TouitListManager;

import com.bridatra.touiteur.log.TouiteurLog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;

import com.bridatra.AlertBuilder;
import com.bridatra.Toaster;
import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.Touit;
import com.bridatra.socialapi.TouitContext;
import com.bridatra.socialapi.TouitList;
import com.bridatra.socialapi.TouitListThreaded;
import com.bridatra.socialapi.twitter.TouitListFollowers;
import com.bridatra.socialapi.twitter.TouitListFriends;
import com.bridatra.socialapi.twitter.TouitListRetweets;
import com.bridatra.socialapi.twitter.TouitListUserTweets;
import com.bridatra.socialapi.twitter.TouitTweet;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.socialapi.twitter.TwitterAccountProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import twitter4j.Relationship;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.User;

/**
 * Besides being the activity, it supplies the Twitter account used by its own lists, receives
 * their progress and error callbacks, hands the current list to TouitListManager, and reacts to
 * mode changes coming from the header fragment.
 */
public class TwitterProfile extends TouiteurActivity implements TwitterAccountProvider, TouitListThreaded.ThreadedListProgressHandler, TouitListManager.TouitListCreator, FragmentProfileheader.OnProfileHeaderListener {

	private AccountRegistry mAccounts;
	/**
	 * Starts as the registered account whose screen name matches the profile, or null;
	 * getTwitterAccount later fills it with whichever account it picked for API calls and keeps it
	 * cached.
	 */
	private TwitterAccount taccount;
	private String profileScreenName;
	/**
	 * Fixed in onCreate and never changed; it decides what every button and menu item does for the
	 * rest of the activity's life.
	 */
	private boolean isOneOfUs;

	private static final String INTENT_VIEW_USER_SCREEN = "username";
	/**
	 * Optional URL that setFriendship requests after a successful follow.
	 */
	private static final String INTENT_VIEW_FOLLOW_URL = "followurl";

	/**
	 * Bundle keys used only by onSaveInstanceState and queryState, so both sides must use the same
	 * constant.
	 */
	private static final String USER_TAG = "com:levelup:profile:user";
	private static final String ISBLOCKED_TAG = "com:levelup:profile:isblocked";
	private static final String ISFRIEND_TAG = "com:levelup:profile:isfriend";
	private static final String LIST_MODE_TAG = "com:levelup:profile:mode";
	private static final String FRIEND_LIST_TAG = "com:levelup:profile:list:friends";
	private static final String FOLLOWER_LIST_TAG = "com:levelup:profile:list:followers";
	private static final String TWEET_LIST_TAG = "com:levelup:profile:list:tweets";
	private static final String RETWEET_LIST_TAG = "com:levelup:profile:list:retweets";
	private static final String FRIENDSHIP_TAG = "com:levelup:profile:friendship";
	private static final String FRIENDS_TAG = "com:levelup:profile:friends";

	private static final String FRAGMENT_HEADER_ID = "floatingHeader";

	/**
	 * First local account found following the profile; the default account is checked first, so it
	 * wins when several accounts follow. Null means no account follows, and the follow button then
	 * offers to follow.
	 */
	private TwitterAccount isFriendWith;
	/**
	 * First local account found blocking the profile, null when none; chooses between block and
	 * unblock.
	 */
	private TwitterAccount isBlockedWith;
	/**
	 * Becomes true only after every account has been checked in queryState, or when restored as
	 * true; while false, queryState queries again.
	 */
	private boolean mFriendshipChecked;
	/**
	 * Holds the local accounts that the profile itself follows; the header shows them through
	 * setFollowingText.
	 */
	private final ArrayList<Account> mFriendWith = new ArrayList<Account>(); // used when saving the instance state

	private ExpandableListView vTweets;
	private FragmentProfileheader mHeaderFragment;

	// profile list to display
	private ShowMode mCurrentMode = ShowMode.TWEETS;

	/**
	 * Points at whichever of the four lists below matches mCurrentMode; createTouitList hands it
	 * to the list manager.
	 */
	private TouitListThreaded mCurrentList;
	private TouitListUserTweets touitList;
	private TouitListFriends friendsList;
	private TouitListFollowers followersList;
	/**
	 * Built only for registered accounts, so it stays null when a foreign profile is shown.
	 */
	private TouitListRetweets retweetList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, otherwise Android rejects the
		// request; the spinner is then hidden until work starts.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.viewprofile);
		showBusy(false);

		final Bundle extras = getIntent().getExtras();
		this.profileScreenName = extras.getString(INTENT_VIEW_USER_SCREEN);
		// Without a screen name nothing else can be loaded, so the activity ends here and the rest
		// of the setup is skipped.
		if (profileScreenName == null) {
			TouiteurLog.e(false, "empty profile screen name");
			finish();
		} else {
			setTitle(getString(R.string.profile_title2, this.profileScreenName));
			TouiteurLog.d(false, "Touiteur profile activity created "+this.profileScreenName);

			this.mAccounts = AccountRegistry.getInstance(this);
			this.taccount = mAccounts.getTwitterAccount(profileScreenName);
			// For example, opening the profile of a screen name registered in AccountRegistry
			// gives a non-null taccount and switches to own-account mode.
			this.isOneOfUs = this.taccount != null;

			View vBottomBar = findViewById(R.id.LayoutBottom);
			// The bottom bar exists only in some layouts; when it is missing, the same actions
			// come from the options menu instead.
			if ( vBottomBar != null ) {
				int themeColor = TouiteurSelectBarColor.getColor(mSettings, false);
				// A theme color of 0 means no custom color was chosen, so the default bar drawable
				// is used.
				if (themeColor!=0)
					vBottomBar.setBackgroundDrawable(TouiteurUtils.generateBottomBar(themeColor, vBottomBar.getWidth()));
				else
					vBottomBar.setBackgroundResource(R.drawable.bottom_bar_bg);

				Button vFollowButton = (Button) findViewById(R.id.ButtonMenuFollow);
				// For a registered account the follow button becomes the profile-picture upload
				// button; handleMenuAction makes the same switch on the same id.
				if (isOneOfUs) {
					Drawable d1 = getResources().getDrawable(R.drawable.bottom_pic);
					d1.setBounds(0, 0, d1.getIntrinsicWidth(), d1.getIntrinsicWidth());
					vFollowButton.setCompoundDrawables(null, d1, null, null);
					vFollowButton.setText(R.string.profile_pic);
				}
				vFollowButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						handleMenuAction(R.id.ButtonMenuFollow);
					}
				});

				Button vBlockButton = (Button) findViewById(R.id.ButtonMenuBlock);
				// Blocking one's own account makes no sense, so the button and ImageView02 are
				// hidden and no listener is attached.
				if (isOneOfUs) {
					vBlockButton.setVisibility(View.GONE);
					findViewById(R.id.ImageView02).setVisibility(View.GONE);
				}
				else {
					vBlockButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							handleMenuAction(R.id.ButtonMenuBlock);
						}
					});
				}

				Button vDMButton = (Button) findViewById(R.id.ButtonMenuMessage);
				// For a registered account the message button edits the location; otherwise it
				// opens a direct message.
				vDMButton.setText(isOneOfUs ? R.string.menu_location : R.string.menu_message);
				Drawable iconTweet = getResources().getDrawable(isOneOfUs ? R.drawable.bottom_location : R.drawable.bottom_dm);
				iconTweet.setBounds(0, 0, iconTweet.getIntrinsicWidth(), iconTweet.getIntrinsicWidth());
				vDMButton.setCompoundDrawables(null, iconTweet, null, null);
				vDMButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						handleMenuAction(R.id.ButtonMenuMessage);
					}
				});

				Button vTweetButton = (Button) findViewById(R.id.ButtonMenuTweet);
				// For a registered account the tweet button edits the bio; otherwise it starts a
				// mention tweet.
				vTweetButton.setText(isOneOfUs ? R.string.menu_bio : R.string.menu_tweet);
				Drawable iconTweet1 = getResources().getDrawable(isOneOfUs ? R.drawable.bottom_bio : R.drawable.bottom_sendtweet);
				iconTweet1.setBounds(0, 0, iconTweet1.getIntrinsicWidth(), iconTweet1.getIntrinsicWidth());
				vTweetButton.setCompoundDrawables(null, iconTweet1, null, null);
				vTweetButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						handleMenuAction(R.id.ButtonMenuTweet);
					}
				});

				Button vColorButton = (Button) findViewById(R.id.ButtonMenuColor);
				vColorButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						handleMenuAction(R.id.ButtonMenuColor);
					}
				});
			}

			this.vTweets = (ExpandableListView) findViewById(R.id.ListTweets);

			View vLoading = findViewById(R.id.LinearProfileLoading);
			// The loading view stands in as the empty view until showProfile clears it, or until a
			// deleted-user error hides it.
			vTweets.setEmptyView(vLoading);

			//restore the floating header fragment, if there is one 
			this.mHeaderFragment = (FragmentProfileheader)getSupportFragmentManager().findFragmentByTag(FRAGMENT_HEADER_ID);
			if (this.mHeaderFragment==null) {
				this.mHeaderFragment = new FragmentProfileheader();
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				transaction.add(this.mHeaderFragment, FRAGMENT_HEADER_ID);
				transaction.commit();
			}
			// The listener is set again on every create because a restored fragment still refers
			// to the old activity instance.
			this.mHeaderFragment.setProfileListListener(this);

			if ( Touiteur.isTablet ) {
				try {
					// A VerifyError from ActionBarHelper is ignored, leaving the home button
					// unchanged.
					ActionBarHelper.setDisplayHomeAsUpEnabled(this, true);
				} catch (VerifyError e) {
				}
			}

			// Kept so that onStart can restore from it; the first onStart clears it, so later
			// onStarts do not reuse the same bundle.
			this.mSavedInstance = savedInstanceState;
		}
	}

	/**
	 * Users and relationship accounts are saved by screen name and resolved again from AccountRegistry
	 * on restore. mFriendWith is written only once the relationship check has finished, so a
	 * half-checked state is queried again.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (mUser!=null)
			outState.putSerializable(USER_TAG, mUser);
		// Only the account screen names are stored; null is saved when no account has the
		// relation, and queryState resolves null back to null.
		outState.putString(ISBLOCKED_TAG, this.isBlockedWith!=null ? isBlockedWith.getScreenName() : null);
		outState.putString(ISFRIEND_TAG, this.isFriendWith!=null ? isFriendWith.getScreenName() : null);

		// The mode is saved by ordinal and read back through ShowMode.values(), so reordering the
		// enum would restore the wrong list.
		outState.putInt(LIST_MODE_TAG, this.mCurrentMode.ordinal());

		outState.putBoolean(FRIENDSHIP_TAG, mFriendshipChecked);
		if (mFriendshipChecked) {
			String [] friendAccounts = new String[mFriendWith.size()];
			for (int i=0; i<mFriendWith.size(); i++)
				friendAccounts[i] = mFriendWith.get(i).getScreenName();

			outState.putStringArray(FRIENDS_TAG, friendAccounts);
		}

		// The lists are saved whole so their loaded items survive a restart; any of them may still
		// be null if the user never loaded.
		outState.putParcelable(TWEET_LIST_TAG, this.touitList);
		outState.putParcelable(FRIEND_LIST_TAG, this.friendsList);
		outState.putParcelable(FOLLOWER_LIST_TAG, this.followersList);
		outState.putParcelable(RETWEET_LIST_TAG, this.retweetList);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// On the first start after a recreation this passes the saved bundle; later starts pass
		// null, and getProfile then finds touitList already set and skips reloading.
		getProfile(this.mSavedInstance);
		this.mSavedInstance = null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// On phones the bottom bar carries these actions, so no profile menu is inflated.
		if (!Touiteur.isTablet)
			return super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.profile, menu);
		if (isOneOfUs) {
			menu.findItem(R.id.ButtonMenuMessage).setIcon(R.drawable.bottom_location).setTitle(R.string.menu_location);
			menu.findItem(R.id.ButtonMenuTweet).setIcon(R.drawable.bottom_bio).setTitle(R.string.menu_bio);
			menu.findItem(R.id.ButtonMenuFollow).setIcon(R.drawable.bottom_pic).setTitle(R.string.profile_pic);
			menu.removeItem(R.id.ButtonMenuBlock);
		}
		else {
			// Labels follow the current relation state; updateFriendBlockButtons invalidates the
			// menu so these are computed again.
			menu.findItem(R.id.ButtonMenuFollow)
				.setIcon(isFriendWith!=null ? R.drawable.bottom_unfollow : R.drawable.bottom_follow)
				.setTitle(isFriendWith!=null ? R.string.menu_unfollow : R.string.menu_follow);
			menu.findItem(R.id.ButtonMenuBlock)
				.setIcon(isBlockedWith!=null ? R.drawable.bottom_unblock : R.drawable.bottom_block)
				.setTitle(isBlockedWith!=null ? R.string.menu_unblock : R.string.menu_block);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		// The superclass result is ignored; the item counts as handled only if handleMenuAction
		// knows its id.
		return handleMenuAction(item.getItemId());
	}

	/**
	 * Bottom-bar buttons and tablet menu items share the same ids, so both routes end up here.
	 * Returns false only for ids it does not handle.
	 */
	private boolean handleMenuAction(int action) {
		switch(action) {
		case android.R.id.home:
			// Home finishes the activity only on tablets, where the up arrow was enabled in
			// onCreate.
			if (Touiteur.isTablet) {
				TouiteurLog.v(false, "leave profile");
				finish();
			}
			break;

		case R.id.ButtonMenuMessage:
			if (isOneOfUs) {
				// The current location comes from mUser, so nothing happens until the profile has
				// loaded.
				if (mUser!=null) {
					AlertDialog.Builder builder = AlertBuilder.build(this, false);
					builder.setTitle(R.string.dialog_location_title);
					final EditText text = new EditText(this);
					text.setId(R.id.ButtonTag);
					text.setSingleLine(true);
					text.setText(mUser.getLocation());
					FrameLayout l = new FrameLayout(this);
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.MATCH_PARENT,
							FrameLayout.LayoutParams.WRAP_CONTENT);
					params.setMargins(8, 0, 8, 0);
					params.gravity = Gravity.CENTER_HORIZONTAL;
					l.addView(text, params);
					builder.setView(l);
					// The update runs off the UI thread; the location is passed in the third
					// argument of updateProfile and the other fields as null.
					builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							final Thread updateProfileThread = new Thread() {
								@Override
								public void run() {
									User newUser = null;
									try {
										Twitter twitter = taccount.getTwitterClient();
										newUser = twitter.updateProfile(null, null, text.getText().toString(), null);
									} catch (TwitterException te) {
										TouiteurLog.w(false, te);
										handleTwitterException(te, R.string.toast_profileerror);
									} finally {
										// LessWorkingTask is posted even on failure, so it
										// balances the MoreWorkingTask posted just before the
										// thread starts.
										runOnUiThread(LessWorkingTask);
									}
									// mUser is replaced only when the call returned a user;
									// updateProfile then refreshes the title and header on the UI
									// thread.
									if(newUser!=null) {
										mUser = newUser;
										runOnUiThread(updateProfile);
									}
								}
							};
							runOnUiThread(MoreWorkingTask);
							updateProfileThread.start();
						}
					});
					builder.setNegativeButton(android.R.string.cancel, null);
					builder.show();
				}
			}
			else {
				TwitterAccount ta = null;
				// The message goes out from the account that follows the profile when there is
				// one, else from the default account; the activity closes only if an account was
				// found.
				if ( this.isFriendWith!=null )
					ta = this.isFriendWith;
				else
					ta = mAccounts.getDefaultTwitterAccount();
				if ( ta!=null ) {
					TouiteurMain.prepareToDM(TwitterProfile.this, ta, profileScreenName, null);
					finish();
				}
			}
			break;

		case R.id.ButtonMenuTweet:
			if (isOneOfUs) {
				if (mUser!=null) {
					AlertDialog.Builder builder = AlertBuilder.build(this, false);
					builder.setTitle(R.string.dialog_bio_title);
					final EditText text = new EditText(this);
					text.setSingleLine(false);
					text.setMinLines(3);
					text.setText(mUser.getDescription());
					FrameLayout l = new FrameLayout(this);
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.MATCH_PARENT,
							FrameLayout.LayoutParams.WRAP_CONTENT);
					params.setMargins(8, 0, 8, 0);
					params.gravity = Gravity.CENTER_HORIZONTAL;
					l.addView(text, params);
					builder.setView(l);
					builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							final Thread updateProfileThread = new Thread() {
								@Override
								public void run() {
									User newUser = null;
									try {
										Twitter twitter = taccount.getTwitterClient();
										// Same flow as the location edit, but the new text goes
										// into the fourth argument of updateProfile, the
										// description.
										newUser = twitter.updateProfile(null, null, null, text.getText().toString());
									} catch (TwitterException te) {
										TouiteurLog.w(false, te);
										handleTwitterException(te, R.string.toast_profileerror);
									} finally {
										runOnUiThread(LessWorkingTask);
									}
									if(newUser!=null) {
										mUser = newUser;
										runOnUiThread(updateProfile);
									}
								}
							};
							runOnUiThread(MoreWorkingTask);
							updateProfileThread.start();
						}
					});
					builder.setNegativeButton(android.R.string.cancel, null);
					builder.show();
				}
			}
			else {
				// Picks the sending account the same way as the message branch, but finish runs
				// even when no account was found.
				TwitterAccount isFriendWith = null;
				if ( this.isFriendWith!=null )
					isFriendWith = this.isFriendWith;
				else
					isFriendWith = mAccounts.getDefaultTwitterAccount();
				if ( isFriendWith!=null ) {
					TouiteurMain.prepareToTweet(TwitterProfile.this, isFriendWith, "@"+profileScreenName+" ", null, null);
				}
				finish();
			}
			break;

		case R.id.ButtonMenuColor:
			// Registered accounts open their account editor; other users open the per-user color
			// chooser.
			if (isOneOfUs)
				startActivity(TouiteurEditAccount.getEditIntent(this, profileScreenName));
			else
				startActivity(TouiteurSelectUserColor.getViewIntent(this, profileScreenName));
			break;

		case R.id.ButtonMenuFollow:
			if (isOneOfUs) {
				// Ask for a picture to upload
				Intent intent = new Intent();
				// Any openable image picked from the chooser comes back to onActivityResult under
				// RESULT_FROMGALLERY.
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				startActivityForResult(Intent.createChooser(intent, getText(R.string.attach_uploadtitle)), RESULT_FROMGALLERY);
			}
			else
				followUser(profileScreenName, this.isFriendWith==null);
			break;
		case R.id.ButtonMenuBlock:
			final ArrayList<Account> Accounts = mAccounts.getList(Account.AccountType.Twitter);
			final Iterator<Account> ita = Accounts.iterator();
			// With one account the dialog asks yes or no and toggles the current block state. With
			// several, the chosen account from the list toggles the current block state. The list
			// position is assumed to match the order of the accounts list.
			if (ita.hasNext()) {
				AlertDialog.Builder ad = AlertBuilder.build(TwitterProfile.this, true);
				if (isBlockedWith==null)
					ad.setTitle(R.string.profile_blocktitle);
				else
					ad.setTitle(R.string.profile_unblocktitle);
				ad.setNegativeButton(android.R.string.cancel, null);
	
				// Taking the first account and then checking hasNext tells a single account apart
				// from several.
				final TwitterAccount firstAccount = (TwitterAccount) ita.next();
				if (ita.hasNext()) {
					final ListAdapterSelectAccount ta = new ListAdapterSelectAccount(TwitterProfile.this, mAccounts);
					ad.setAdapter(ta, new DialogInterface.OnClickListener(){
						public void onClick( DialogInterface dialog, int whichButton ){
							// whichButton is used as an index into the Accounts list.
							setBlocked((TwitterAccount) Accounts.get(whichButton), isBlockedWith==null);
						}
					});
				} else {
					if (isBlockedWith==null)
						ad.setMessage(getString(R.string.profile_block_msg, profileScreenName));
					else
						ad.setMessage(getString(R.string.profile_unblock_msg, profileScreenName));
					ad.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
						public void onClick( DialogInterface dialog, int whichButton ){
							setBlocked(firstAccount, isBlockedWith==null);
						}
					});
				}
				ad.show();
			}
			break;
		default:
			return false;
		}
		return true;
	}

	/**
	 * Request codes that onActivityResult matches to tell the gallery result from the crop result.
	 */
	private static final int RESULT_FROMGALLERY = 1;
	private static final int RESULT_FROMCROP = 2;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == RESULT_FROMGALLERY && resultCode == Activity.RESULT_OK) {
			// If the user selected a picture, get its local file
			Uri currImageURI = data.getData();

			// A null path means the picked content could not be mapped to a local file, and
			// nothing is uploaded.
			File picFile = TouiteurUtils.getRealPathFromURI(TwitterProfile.this, currImageURI);
			if (picFile==null)
				TouiteurLog.w(false, "Failed to get the path for "+currImageURI.toString());
			else {
				TouiteurLog.d(false, "Picture: "+picFile.getAbsolutePath()+" size:"+picFile.length());
				TouiteurLog.d(false, "Uri: "+currImageURI.toString());

				boolean isTempPic = false;
				// reducePicture may return a new file; only a different file that exists is marked
				// temporary, so setProfilePic deletes it afterwards while the user's picked file
				// is kept.
				File newPic = TouiteurUtils.reducePicture(TwitterProfile.this, picFile, 700000, profileScreenName);
				if (newPic!=null && newPic!=picFile && newPic.exists()) {
					picFile = newPic;
					isTempPic = true;
				}
				setProfilePic(picFile, isTempPic);
			}
		} else if (requestCode == RESULT_FROMCROP && resultCode == Activity.RESULT_OK) {
			// The cropped image arrives as a Bitmap in the "data" extra rather than as a file.
			Bundle extras = data.getExtras();
			if (extras != null) {
				TouiteurLog.d(false, "Extra not null");
				// The temporary file lives in the picture cache's temp directory, so external
				// storage must be mounted; assertPicCache is called before mPicCache is used.
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					assertPicCache();
					File tmpFile = new File(mPicCache.getTempDir(), uploadPic+"_src");
					try {
						Bitmap photo = (Bitmap) extras.getParcelable("data");
						// The bitmap is written as a JPEG at quality 100 and overwrites any
						// earlier file of the same name; write errors are only logged, and the
						// existence check below then decides whether anything is uploaded.
						FileOutputStream fos = new FileOutputStream(tmpFile, false);
						photo.compress(CompressFormat.JPEG, 100, fos);
						fos.close();
					} catch (FileNotFoundException e) {
						TouiteurLog.w(false, "set Cropped profile pic exception", e);
					} catch (IOException e) {
						TouiteurLog.w(false, "set Cropped profile pic exception", e);
					} 
					File outFile = TouiteurUtils.reducePicture(TwitterProfile.this, tmpFile, 700000, uploadPic);
					// When reduction produced a different file, the unreduced source is deleted at
					// once and only the reduced file is uploaded, then deleted by setProfilePic.
					if (outFile != null && outFile!=tmpFile && outFile.exists()) {
						tmpFile.delete();
						tmpFile = outFile;
					}

					if (tmpFile.exists()) {
						setProfilePic(tmpFile, true);
					}
				} else {
					Toaster.createToastError(this, R.string.sdcard_missing);
				}
			}
			else {
				TouiteurLog.e(false, "Extra was null!");
			}
		}
	}
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// listManager is created only in showProfile, so it must exist by the time a list item is
		// long-pressed.
		listManager.onContextMenu(menuInfo);
	}

	/**
	 * Latest user data from the API; written from background threads and read on the UI thread.
	 */
	private User mUser;
	/**
	 * Handed from onCreate to the first onStart and cleared there.
	 */
	private Bundle mSavedInstance;

	/**
	 * Can run on the profile thread or, for restored state, on the UI thread; drawing is therefore
	 * always posted through mHandler. Lists restored from the bundle are kept and only missing
	 * ones are built, with sizes taken from the user's counts, e.g. getStatusesCount for tweets.
	 * The progress handler is set again on every list each time, because restored lists do not
	 * carry it.
	 */
	private void onUserLoaded( User newUser ) {
		this.mUser = newUser;
		if (this.touitList==null) {
			this.touitList = new TouitListUserTweets( this, false, this.mUser.getStatusesCount(), this.profileScreenName, this, true );
		}
		this.touitList.setProgressHandler(this);
		if (this.friendsList==null) {
			this.friendsList = new TouitListFriends( this, false, this.mUser.getFriendsCount(), this.profileScreenName, this, true );
		}
		this.friendsList.setProgressHandler(this);
		if (this.followersList==null) {
			this.followersList = new TouitListFollowers( this, false, this.mUser.getFollowersCount(), this.profileScreenName, this, true );
		}
		this.followersList.setProgressHandler(this);
		if (this.retweetList==null && this.isOneOfUs) {
			this.retweetList = new TouitListRetweets( this, false, this.mUser.getStatusesCount(), this.profileScreenName, this );
		}
		if (this.retweetList!=null) {
			this.retweetList.setProgressHandler(this);
		}
		mHandler.post(showProfile);
	}

	/**
	 * Takes one of three paths: saved user data is used directly, lists that are already built
	 * mean nothing needs loading, and otherwise the user is fetched on a new thread. For foreign
	 * profiles the relation check starts first, in parallel.
	 */
	private void getProfile(final Bundle savedInstanceState) {
		TouiteurLog.v(false, "Thread readProfile for " + this.profileScreenName + " / " + savedInstanceState);

		if ( !isOneOfUs )
			queryState(savedInstanceState);

		if (savedInstanceState!=null && savedInstanceState.containsKey(USER_TAG)) {
			onUserLoaded( (User) savedInstanceState.getSerializable(USER_TAG) );
		}
		else if (this.touitList!=null) {
			TouiteurLog.i(false, "header data already loaded");
		}
		else {
			// The header stays hidden until showProfile makes it visible with real data.
			if (this.mHeaderFragment!=null) {
				View header = this.mHeaderFragment.getView();
				if (header != null)
					header.setVisibility(View.GONE);
			}
			final Thread readProfile = new Thread() {
				@Override
				public void run() {
					try {
						// getTwitterAccount may make network calls when no account is cached yet,
						// so it runs inside the thread.
						final TwitterAccount ta = getTwitterAccount();
						if (ta != null) {
							final Twitter twitter = ta.getTwitterClient();
							// A registered account is looked up by its own user id, anyone else by
							// screen name.
							if ( isOneOfUs ) {
								onUserLoaded( twitter.showUser(ta.getUserId()) );
							}
							else {
								onUserLoaded( twitter.showUser(profileScreenName) );
							}
						}
					} catch (TwitterException e) {
						// A deleted user is recognised only by this message text; the screen then
						// drops its loading view, shows a toast and closes, unless it is already
						// finishing.
						if (e.getMessage() != null && e.getMessage().indexOf("User has been deleted") != -1) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (!isFinishing()) {
										TwitterProfile.this.vTweets.setEmptyView(null);
										findViewById(R.id.LinearProfileLoading).setVisibility(View.GONE);
										Toaster.createToastError(TwitterProfile.this, R.string.toast_usergone);
										finish();
									}
								}
							});
						}
						else {
							if ( !handleTwitterException(e, R.string.toast_profileerror) )
								TouiteurLog.w(false, e);
						}
					} catch ( OutOfMemoryError oom) {
						TouiteurLog.w(false, oom);
					} finally {
						runOnUiThread(LessWorkingTask);
					}
				}
			};
			runOnUiThread(MoreWorkingTask);
			readProfile.start();
		}
	}

	/**
	 * Checks one local account: whether it follows the profile, whether the profile follows it,
	 * and whether it blocks the profile. Fields already set are not overwritten, so the account
	 * checked first wins. Every Throwable is swallowed, so a failing account leaves the fields
	 * unchanged and the caller's loop goes on.
	 */
	private void isRelated(TwitterAccount ta) throws TwitterException {
		try {
			Twitter twitter = ta.getTwitterClient();
			if ( twitter.existsFriendship(ta.getScreenName(), this.profileScreenName) && this.isFriendWith==null)
				this.isFriendWith = ta;
			if ( twitter.existsFriendship(this.profileScreenName, ta.getScreenName()) && !this.mFriendWith.contains(ta) )
				this.mFriendWith.add(ta);
			TouiteurLog.d(false, "ReadState for "+ta+" and "+this.profileScreenName+" isFriendWith= "+(this.isFriendWith != null));
			if ( twitter.existsBlock(this.profileScreenName) && this.isBlockedWith==null )
				this.isBlockedWith = ta;
		}
		catch(Throwable t) {
		}
	}

	/**
	 * Restores relation state and the lists from the bundle only when both relation keys are
	 * present; afterwards it queries the API on a thread unless the restored state says the check
	 * was finished.
	 */
	private void queryState(Bundle savedInstanceState) {
		TouiteurLog.v(false, "Thread readState for " + this.profileScreenName + " / " + savedInstanceState);

		if (savedInstanceState!=null && savedInstanceState.containsKey(ISBLOCKED_TAG) && savedInstanceState.containsKey(ISFRIEND_TAG)) {
			String blockedAcccount = savedInstanceState.getString(ISBLOCKED_TAG);
			this.isBlockedWith = mAccounts.getTwitterAccount(blockedAcccount);
			String friendAcccount = savedInstanceState.getString(ISFRIEND_TAG);
			this.isFriendWith = mAccounts.getTwitterAccount(friendAcccount);
			// Reading ShowMode.values() by the saved ordinal assumes the enum has the same order
			// as when the state was saved.
			this.mCurrentMode = ShowMode.values()[savedInstanceState.getInt(LIST_MODE_TAG)];

			mFriendshipChecked = savedInstanceState.getBoolean(FRIENDSHIP_TAG);
			if (mFriendshipChecked) {
				String [] friendAccounts = savedInstanceState.getStringArray(FRIENDS_TAG);
				if (friendAccounts!=null) {
					for (int i=0; i<friendAccounts.length; i++)
						mFriendWith.add(this.mAccounts.getTwitterAccount(friendAccounts[i]));
				}
			}

			// Restored lists lose their account provider when parcelled, so this activity is set
			// on each one again.
			this.touitList = (TouitListUserTweets) savedInstanceState.getParcelable(TWEET_LIST_TAG);
			if (this.touitList!=null) this.touitList.setAccountProvider(this);

			this.friendsList = (TouitListFriends) savedInstanceState.getParcelable(FRIEND_LIST_TAG);
			if (this.friendsList!=null) this.friendsList.setAccountProvider(this);

			this.followersList = (TouitListFollowers) savedInstanceState.getParcelable(FOLLOWER_LIST_TAG);
			if (this.followersList!=null) this.followersList.setAccountProvider(this);

			this.retweetList = (TouitListRetweets) savedInstanceState.getParcelable(RETWEET_LIST_TAG);
			if (this.retweetList!=null) this.retweetList.setAccountProvider(this);

			// Redraws the buttons from the restored relation state without waiting for the
			// network.
			runOnUiThread(showState);
		}

		if (!mFriendshipChecked) {
			final Thread readFriendship = new Thread() {
				@Override
				public void run() {
					try {
						// Cleared first because isRelated fills these fields only while they are
						// null.
						isFriendWith = null;
						isBlockedWith = null;
						// The default account is checked before the others, so it becomes
						// isFriendWith or isBlockedWith whenever it qualifies.
						TwitterAccount defaultTA = mAccounts.getDefaultTwitterAccount();
						if (defaultTA != null) {
							isRelated(defaultTA);
						}
		
						final ArrayList<Account> Accounts = mAccounts.getList(Account.AccountType.Twitter);
						final Iterator<Account> ita = Accounts.iterator();
						while (ita.hasNext()) {
							Account ta = ita.next();
							if (ta instanceof TwitterAccount && !ta.equals(defaultTA)) {
								isRelated((TwitterAccount) ta);
							}
						}
						// Set only after the loop completes, so a thread that is interrupted
						// partway leaves the check to be repeated after a restore.
						mFriendshipChecked = true;
						runOnUiThread(showState);
					} catch (TwitterException e) {
						TouiteurLog.w(false, e);
						handleTwitterException(e, R.string.toast_profileerror);
					} finally {
						runOnUiThread(LessWorkingTask);
					}
				}
			};
			runOnUiThread(MoreWorkingTask);
			readFriendship.start();
		}
	}

	/**
	 * Must run on the UI thread after mUser is set; it pushes the user into the header and tints
	 * the list background.
	 */
	private void UpdateUser() {
		setTitle(getString(R.string.profile_title2, mUser.getScreenName()));

		this.mHeaderFragment.setUser(mUser, isOneOfUs);

		int bgColor;
		// With "useUserColors" on, the profile's own link color is used, otherwise the header's
		// color; GenerateLightColor then lightens it with a factor of 20.
		if (mSettings.getBoolean("useUserColors", false))
			bgColor = TouitContext.getColor(mUser.getProfileLinkColor());
		else
			bgColor = mHeaderFragment.getOwnBackColor();
		vTweets.setBackgroundColor(TouiteurUtils.GenerateLightColor(bgColor, 20));

		// When the shown user has the same screen name as the default Twitter account, ignoring
		// case, the default is set again to the account resolved from mUser.
		if (AccountRegistry.getInstance().getDefaultAccountForType(TwitterAccount.class).getScreenName().equalsIgnoreCase(this.mUser.getScreenName()))
			AccountRegistry.getInstance().setDefaultAccount(AccountRegistry.getInstance().getAccountByUser(mUser));
	}

    /**
     * Stays null until showProfile first runs; callers that dereference it rely on the profile
     * having been shown.
     */
    private TouitListManager listManager;

	@Override
	public void onProfileListChanged(ShowMode mode) {
		TouiteurLog.v(false, "show "+mode+" for "+this.profileScreenName+" = "+this.listManager);
		if (mode!=null) {
			switch (mode) {
			case TWEETS:
				mCurrentList = this.touitList;
				break;
			case FOLLOWERS:
				mCurrentList = this.followersList;
				break;
			case FOLLOWING:
				mCurrentList = this.friendsList;
				break;
			case RETWEETS:
				mCurrentList = this.retweetList;
				break;
			}
			TouiteurLog.v(false, "show list "+mCurrentList);
			mCurrentMode = mode;
			if (this.listManager!=null) this.listManager.setList(mCurrentList, mode!=ShowMode.TWEETS);
		}
	}

	static final String DEFAULT_USER_COLOR = "FF00FF";
	static final String DEFAULT_BOTTOM_COLOR_STRING = "575857";
	static final int DEFAULT_LIGHT_COLOR = 0xFFF8F8F8;
	static final int DEFAULT_DARK_COLOR =  0xFF111111;
	static final int DEFAULT_BOTTOM_COLOR = 0xFF575857;
	static final int TOUITEUR_GREY = 0xFF272b34;

	public static Intent getViewIntent(Context c, String accountScreenName, String followURL) {
		Intent intent = new Intent(c, TwitterProfile.class);
		intent.putExtra(INTENT_VIEW_USER_SCREEN, accountScreenName.startsWith("@") ? accountScreenName.substring(1) : accountScreenName);
		if (followURL!=null)
			intent.putExtra(INTENT_VIEW_FOLLOW_URL, followURL);
		return intent;
	}

	/**
	 * With no Twitter accounts no dialog appears. One account gets a yes or no confirmation;
	 * several get a list whose position indexes Accounts.
	 */
	public void followUser(final String userScreenName, final boolean follow) {
		final ArrayList<Account> Accounts = mAccounts.getList(Account.AccountType.Twitter);
		final Iterator<Account> ita = Accounts.iterator();
		if ( ita.hasNext() ) {
			AlertDialog.Builder ad = AlertBuilder.build(this, true);
			if ( follow )
				ad.setTitle(R.string.profile_followtitle);
			else
				ad.setTitle(R.string.profile_unfollowtitle);
			ad.setNegativeButton(android.R.string.cancel, null);

			final TwitterAccount firstAccount = (TwitterAccount) ita.next();

			if ( ita.hasNext() ) {
				ListAdapterSelectAccount ta = new ListAdapterSelectAccount(this, mAccounts);
				ad.setAdapter(ta, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						setFriendship((TwitterAccount) Accounts.get(whichButton), follow, userScreenName);
					}
				});
			} else {
				if ( follow )
					ad.setMessage(getString(R.string.profile_follow_msg, userScreenName));
				else
					ad.setMessage(getString(R.string.profile_unfollow_msg, userScreenName));
				ad.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						setFriendship(firstAccount, follow, userScreenName);
					}
				});
			}

			ad.show();
		}
	}

    private Thread setPicThread;
    /**
     * Works only for registered accounts and existing files. A previous upload thread gets up to
     * 2000 ms to finish before a new one starts; if the wait is interrupted, the new upload starts
     * anyway.
     */
    private void setProfilePic(final File picFile, final boolean isTemp) {
        TouiteurLog.v(false, "setProfilePic for "+this.profileScreenName+" file="+picFile.getAbsolutePath());
        if (this.isOneOfUs && picFile.exists()) {
            try {
                if (setPicThread!=null)
                    setPicThread.join(2000);
            } catch (InterruptedException e1) {
                TouiteurLog.e(false, "The old update thread is still not dead");
            }

            setPicThread = new Thread() {
                @Override
                public void run() {
                    try {
                        URL oldURL = mUser.getProfileImageURL();
                        TouiteurLog.d(false,"Old profile pic: "+oldURL.toString());
                        Twitter twitter = taccount.getTwitterClient();
                        mUser = twitter.updateProfileImage(picFile);

                        // The upload result may still carry the old image URL, so the user is
                        // fetched again every 500 ms until the URL changes. Example: eight
                        // unchanged replies bring maxCount from 8 to 0, which ends the loop and
                        // logs a warning after about four seconds of sleeping.
                        int maxCount = 8;
                        do {
                            TouiteurLog.v(false, "try to get the new profile URL");
                            sleep(500);
                            mUser = twitter.showUser(profileScreenName);
                            URL newURL = mUser.getProfileImageURL();
                            if (newURL.equals(oldURL)) {
                                if (--maxCount == 0)
                                    break;
                            }
                            else {
                                TouiteurLog.d(false, "New profile pic: "+newURL.toString());
                                runOnUiThread(updateProfile);
                                break;
                            }
                        } while (true);

                        if (maxCount == 0) {
                            TouiteurLog.w(false, "New profile pic update failed");
                        }

                        // The done toast appears both when the new URL was seen and when polling
                        // gave up.
                        Toaster.createToast(TwitterProfile.this, R.string.profile_picdone, R.drawable.toast_prefs);
                    } catch (TwitterException te) {
                        TouiteurLog.w(false, "set profile pic", te);
                        // Passing 0 means no generic message; when the exception is not handled
                        // there, its text is shown in an error dialog.
                        if ( !handleTwitterException( te, 0 ) ) {
                            final String error = te.getMessage();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        AlertDialog.Builder builder = AlertBuilder.build(TwitterProfile.this, false);
                                        builder.setTitle(R.string.error);
                                        builder.setIcon(R.drawable.icon2);
                                        builder.setMessage(
                                                getString(R
                                                        .string.profile_picerror,
                                                        error));
                                        builder.setPositiveButton(R.string.dialog_dismiss, null);
                                        builder.show();
                                    } catch (WindowManager.BadTokenException e) {
                                        TouiteurLog.w(false, "setProfilePic error alert", e);
                                    }
                                }
                            });
                        }
                    } catch (Throwable t) {
                        TouiteurLog.w(false, "set profile pic alert", t);
                    } finally {
                        // Temporary files are removed however the upload ends; setPicThread is
                        // cleared so the next upload need not wait.
                        if (isTemp)
                            picFile.delete();
                        setPicThread = null;
                        runOnUiThread(LessWorkingTask);
                    }
                }
            };
            runOnUiThread(MoreWorkingTask);
            setPicThread.start();
        }
    }

	/**
	 * Follows or unfollows toFollowScreen with account ta on a new thread; a null account does
	 * nothing. Either way showState then redraws the buttons from isFriendWith.
	 */
	private void setFriendship(final TwitterAccount ta, final boolean friend, final String toFollowScreen) {
		TouiteurLog.v(false, "Thread setFriendship for " + ta+" with "+toFollowScreen);
		if (ta != null) {
			final Thread setFriendship = new Thread() {
				@Override
				public void run() {
					Twitter twitter = ta.getTwitterClient();
					toastName = toFollowScreen;
					if (friend) {
						try {
							twitter.createFriendship(toFollowScreen);
							TouiteurLog.d(false, ta + " is following " + toFollowScreen);
							isFriendWith = ta;

							// The follow URL comes from the launching intent and is requested only
							// after a successful follow, on its own thread so the toast is not
							// delayed.
							final String followURL = getIntent().getExtras().getString(INTENT_VIEW_FOLLOW_URL);
							if (followURL!=null) {
								Thread followed = new Thread() {
									@Override
									public void run() {
										try {
											TouiteurLog.v(false, "calling the followed URL:"+followURL);
											// Uri.encode keeps ":/?=&," unencoded, so the URL's
											// structure survives while other characters are
											// escaped.
											HttpGet request = new HttpGet(Uri.encode(followURL, ":/?=&,"));
											HttpClient httpclient = new DefaultHttpClient();
											HttpResponse response = httpclient.execute(request);
											response.getEntity().getContent();
										} catch (MalformedURLException e) {
											TouiteurLog.w(false, "bad URL", e);
										} catch (IOException e) {
											TouiteurLog.w(false, "I/O error", e);
										}
									}
								};
								followed.start();
							}

							Toaster.createToast(TwitterProfile.this, getString(R.string.profile_following, ta.getScreenName(), toFollowScreen), R.drawable.toast_send);
						} catch (TwitterException e) {
							TouiteurLog.e(false, "createFriendship exception", e);
							// An "already on your list." message gets its own toast; every other
							// follow error gets the generic one.
							if (e.getMessage()!=null && e.getMessage().indexOf("already on your list.")!=-1)
								runOnUiThread(showFriendshipErrorAlreadyFriend);
							else
								runOnUiThread(showNewFriendshipError);
						} finally {
							runOnUiThread(showState);
							runOnUiThread(LessWorkingTask);
						}
					} else {
						try {
							twitter.destroyFriendship(toFollowScreen);
							isFriendWith = null;
							Toaster.createToast(TwitterProfile.this, getString(R.string.profile_followingnot, ta.getScreenName(), toFollowScreen), R.drawable.toast_send);
						} catch (TwitterException e) {
							TouiteurLog.e(false, "destroyFriendship exception", e);
							// A 403 status on unfollow is reported as "was not following"; other
							// errors get the generic toast.
							if (e.getStatusCode() == 403)
								runOnUiThread(showUnfollowFailed);
							else
								runOnUiThread(showNewFriendshipError);
						} finally {
							runOnUiThread(showState);
							runOnUiThread(LessWorkingTask);
						}
					}
				}
			};
			runOnUiThread(MoreWorkingTask);
			setFriendship.start();
		}
	}

	/**
	 * Tablets rebuild the options menu through onCreateOptionsMenu; phones relabel the bottom-bar
	 * buttons directly from the same two fields.
	 */
	private void updateFriendBlockButtons() {
		if (Touiteur.isTablet)
			this.invalidateMenu();
		else {
			Button vFollowButton = (Button) findViewById(R.id.ButtonMenuFollow);
			if (this.isFriendWith!=null) {
				vFollowButton.setText(R.string.menu_unfollow);
				vFollowButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.bottom_unfollow), null, null);
			}
			else {
				vFollowButton.setText(R.string.menu_follow);
				vFollowButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.bottom_follow), null, null);
			}

			Button vBlockButton = (Button) findViewById(R.id.ButtonMenuBlock);
			if (this.isBlockedWith!=null) {
				vBlockButton.setText(R.string.menu_unblock);
				vBlockButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.bottom_unblock), null, null);
			}
			else {
				vBlockButton.setText(R.string.menu_block);
				vBlockButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.bottom_block), null, null);
			}
		}
	}

	/**
	 * Set the Blocked state of the current twitter user for the given account according to block
	 * @param ta Twitter account to setup
	 * @param block true to block
	 */
	private void setBlocked(final TwitterAccount ta, final boolean block) {
		TouiteurLog.v(false, "Thread setBlocked for " + ta);
		if (ta != null) {
			final Thread readProfile = new Thread() {
					@Override
					public void run() {
						try {
							Twitter twitter = ta.getTwitterClient();
							if ( block )
								twitter.createBlock(profileScreenName);
							else
								twitter.destroyBlock(profileScreenName);

							// Stored tweets from this user are deleted after both block and
							// unblock succeed.
							TouitDatabase.getInstance().deleteAllFromUser(profileScreenName);

							// Updated only after the API call succeeds, so a failure leaves the
							// buttons as they were.
							isBlockedWith = block ? ta : null;
							toastName = profileScreenName;
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (!isFinishing()) {
										updateFriendBlockButtons();
										if ( block )
											Toaster.createToast(TwitterProfile.this, getString(R.string.profile_blocking, ta.getScreenName(), toastName), R.drawable.toast_send);
										else
											Toaster.createToast(TwitterProfile.this, getString(R.string.profile_blockingnot, ta.getScreenName(), toastName), R.drawable.toast_send);
									}
								}
							});
					} catch (TwitterException e) {
						TouiteurLog.e(false, "createBlock error", e);
						handleTwitterException(e, R.string.toast_blockerror);
					} finally {
						runOnUiThread(LessWorkingTask);
					}
				}
			};
			runOnUiThread(MoreWorkingTask);
			readProfile.start();
		}
	}

	/**
	 * Redraws the buttons and the header's following text; it is posted after restores, checks and
	 * follow changes, and skipped once the activity is finishing.
	 */
	private Runnable showState = new Runnable() {
		@Override
		public void run() {
			if (!isFinishing()) {
				updateFriendBlockButtons();

				if (mFriendWith!=null) {
					mHeaderFragment.setFollowingText(mFriendWith);
				}
			}
		}
	};

	private Runnable updateProfile = new Runnable() {
		@Override
		public void run() {
			if (!isFinishing()) {
				UpdateUser();
			}
		}
	};

	/**
	 * Runs on the UI thread after onUserLoaded and sets up the screen in order: hide loading,
	 * choose the list for mCurrentMode, attach the header, then create or rebind the list manager.
	 * Any failure is logged and leaves the screen as it is.
	 */
	private Runnable showProfile = new Runnable() {
		@Override
		public void run() {
			TouiteurLog.i(false, "headerView:" + String.valueOf(TwitterProfile.this.mHeaderFragment) + " tweet count:"+TwitterProfile.this.touitList.getReadSize());
			try {
				findViewById(R.id.LinearProfileLoading).setVisibility(View.GONE);

				TwitterProfile.this.onProfileListChanged(TwitterProfile.this.mCurrentMode);

				View header = TwitterProfile.this.mHeaderFragment.getView();
				if ( header != null ) {
					header.setVisibility(View.VISIBLE);

					FragmentManager fragmentManager = getSupportFragmentManager();
					// When the layout has no ProfileHeader container, the header view is added
					// inside the list instead, which is only done while no adapter has been set
					// yet.
					if (fragmentManager.findFragmentById(R.id.ProfileHeader) == null) {
						if (TwitterProfile.this.vTweets.getExpandableListAdapter() == null)
							TwitterProfile.this.vTweets.addHeaderView(header);
						else
							TouiteurLog.e(false,"could not set the user header listManager:"+TwitterProfile.this.listManager);
					}
				}

				// Created once, with the default account's screen name; later calls only attach it
				// to vTweets again.
				if (TwitterProfile.this.listManager == null)
					TwitterProfile.this.listManager = new TouitListManager( TwitterProfile.this, TwitterProfile.this, null,
							TwitterProfile.this.mAccounts.getDefaultTwitterAccount().getScreenName(),
							TwitterProfile.this, null );
				TwitterProfile.this.listManager.setView(TwitterProfile.this.vTweets);

				TwitterProfile.this.vTweets.setEmptyView(null);

				UpdateUser();
			}
			catch(Throwable t) {
				TouiteurLog.w(false, "failed to show profile "+profileScreenName, t);
			}
		}
	};

	private Runnable showFriendshipErrorAlreadyFriend = new Runnable() {
		@Override
		public void run() {
			Toaster.createToastError(TwitterProfile.this, R.string.profile_alreadyfollowing);
		}
	};

	private Runnable showNewFriendshipError = new Runnable() {
		@Override
		public void run() {
			Toaster.createToastError(TwitterProfile.this, R.string.toast_frienderror);
		}
	};

	private Runnable showUnfollowFailed = new Runnable() {
		@Override
		public void run() {
			Toaster.createToastError(TwitterProfile.this, R.string.profile_wasnotfollowing);
		}
	};

	/**
	 * Shared with the background threads, which set it just before posting a toast that uses it.
	 */
	private String toastName = "";
	/**
	 * Base name for the temporary files in the crop path of onActivityResult.
	 */
	private String uploadPic = "";

	@Override
	protected void showBusy( boolean isBusy ) {
		// Drives the title-bar spinner requested in onCreate.
		setProgressBarIndeterminateVisibility(isBusy);
	}

	@Override
	public TwitterAccount getTwitterAccount() {
		TwitterAccount result = null;
		if (this.taccount != null) {
			result = this.taccount;
		} else {
			final ArrayList<Account> Accounts = this.mAccounts.getList(Account.AccountType.Twitter);
			final Iterator<Account> ita = Accounts.iterator();
			while (result==null && ita.hasNext()) {
				result = (TwitterAccount) ita.next();
				try {
					Relationship rs = result.getTwitterClient().showFriendship(result.getScreenName(), this.profileScreenName);
					if (rs.isSourceFollowingTarget()) {
						TouiteurLog.d(false, result + " is following " + profileScreenName);
					} else {
						TouiteurLog.d(false, result + " is NOT following " + profileScreenName);
						result = null;
					}
				} catch (TwitterException e1) {
					if (e1.getStatusCode()==403 || e1.getStatusCode()==404)
						TouiteurLog.d(false, "Private account denied for " + result);
					else if ( !handleTwitterException(e1, 0) )
						TouiteurLog.d(false, "showFriendship exception " + e1.getMessage(), e1);
					result = null;
				}
			}
			if (result == null) {
				result = this.mAccounts.getDefaultTwitterAccount();
			}
		}
		this.taccount = result;
		return result;
	}

	@Override
	public void deleteSucceeded(Touit t) {
		// Also drops the deleted item from the displayed list; listManager must already exist.
		super.deleteSucceeded(t);
		listManager.remove(t);
	}

	@Override
	public void thListError(TouitListThreaded l, Exception error) {
		// Only Twitter errors are reported to the user; other list errors are ignored.
		if (error instanceof TwitterException) {
			handleTwitterException((TwitterException)error, 0);
		}
	}

	@Override
	public void thListStep(TouitListThreaded l, ProgressStep step) {
	}

	@Override
	public TouitList createTouitList(Object cookie, AtomicBoolean showAvatars) {
		showAvatars.set( mCurrentMode!=ShowMode.TWEETS );
		return mCurrentList;
	}

	@Override
	public void onProfilePicPushed() {
		// Tries the in-app large image view with the biggest image URL and the cached picture; if
		// showImage returns false, the URL is opened externally.
		String URL1 = TouitTweet.getBiggestImageUrl(this.mUser.getProfileImageURL().toString());
		if ( !this.mLargeImgLayout.showImage(URL1, TouitTweet.getBiggestImageUrl(TouiteurCache.getUserPicUUID(this.mUser)), null, null) )
			UrlHandler.launchURLExternally(this, URL1, true, null);
	}

}
