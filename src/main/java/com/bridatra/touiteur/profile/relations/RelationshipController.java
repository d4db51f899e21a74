/*
 * Turns a request to follow, block or hide retweets of one target into background tasks across the
 * signed-in accounts. setAction records the action and marks it pending. Until both the target and
 * the relations list are known, it shows a progress dialog, and setRelations or refresh re-run the
 * pending action once data arrives. With one relation the state is toggled directly; with several,
 * a checkable account dialog lets the user choose, and OK queues a task for each changed account.
 * Every task reports through the same RelationCallback, and local relation flags are updated as
 * soon as tasks are queued.
 */
package com.bridatra.touiteur.profile.relations;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import com.bridatra.ThemedDialogs;
import com.bridatra.http.twitter.TwitterError;
import com.bridatra.media.NetworkExecutor;
import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.User;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.touiteur.AccountEntry;
import com.bridatra.touiteur.CheckableAccountAdapter;
import com.bridatra.touiteur.DBMutes;
import com.bridatra.touiteur.R;

import java.util.ArrayList;

public final class RelationshipController {
    private final Activity activity;
    private final RelationCallback callback;
    private final User<TwitterNetwork> target;

    public RelationshipController(Activity activity, User<TwitterNetwork> target, RelationCallback callback) {
        this.activity = activity;
        this.callback = callback;
        this.target = target;
    }

    /**
     * Does nothing unless an action is still pending; otherwise it retries that action against the
     * current target and relations.
     */
    public final void refresh() {
        if (this.pending)
            this.setAction(this.action);
    }
    
    /**
     * Null means not loaded yet and makes setAction wait; an empty list means loading found no
     * account.
     */
    ArrayList<DTOAccountRelationship<Account<TwitterNetwork>>> relations;
    ProgressDialog progressDialog;
    RelationAction action;
    /**
     * True from setAction until the action is applied, rejected for an empty list, or the progress
     * dialog is dismissed.
     */
    boolean pending;

    public final void setRelations(ArrayList<DTOAccountRelationship<Account<TwitterNetwork>>> relations) {
        this.relations = relations;
        if (this.pending)
            this.setAction(this.action);
    }

    public final void setAction(RelationAction action) {
        this.action = action;
        this.pending = true;
        if ((this.target==null) || (this.relations==null)) {
            // wait for new data
            this.showProgress();
        } else if (this.relations.isEmpty()) {
            // no account found, probably something went wrong
            Toast.makeText(this.activity, R.string.error_profile_loading, Toast.LENGTH_LONG).show();
            // Clearing the list means the next setAction shows the progress dialog and waits for
            // fresh relations instead of showing the toast again.
            this.relations = null;
            this.pending = false;
        } else
            this.applyRelations();
    }

    private void showProgress() {
        // A single dialog is kept while waiting. Its title is fixed from the action at creation,
        // with BLOCK and BLOCK_RT sharing the block title.
        if (this.progressDialog==null) {
            this.progressDialog = new ProgressDialog(this.activity);
            this.progressDialog.setTitle(this.action==RelationAction.FOLLOW?R.string.profile_followtitle:R.string.profile_blocktitle);
            this.progressDialog.setMessage(this.activity.getString(R.string.dialog_relation_loading));
            this.progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Android calls this for any dismissal, including the user cancelling, so
                    // abandoning the wait also drops the pending action.
                    RelationshipController.this.progressDialog = null;
                    RelationshipController.this.pending = false;
                }
            });
            this.progressDialog.show();
        }
    }

    private void dismissProgress() {
        if (this.progressDialog!=null) {
            // Any throwable from dismiss is swallowed, so applying the action still goes ahead.
            try {
                this.progressDialog.dismiss();
                this.progressDialog = null;
            } catch (Throwable ignore) {
            }
        }
    }

    private void applyRelations() {
        this.dismissProgress();
        // The action is applied now: relations arriving later must not apply it again.
        this.pending = false;
        if (this.relations.size()==1)
            this.toggleSingle();
        else
            this.showSelectionDialog();
    }

    private void toggleSingle() {
        // The account is cast to TwitterAccount, so each relation is expected to hold one.
        TwitterAccount checked = (TwitterAccount) this.relations.get(0).account;
        if (this.action==RelationAction.FOLLOW) {
            // Example: following false gives newState true, a FollowTask with follow=true is
            // queued, and the flag is set to true right after queuing it.
            boolean newState = !this.relations.get(0).following;
            this.follow(checked, newState);
            this.relations.get(0).following = newState;
        } else if (this.action==RelationAction.BLOCK) {
            boolean newState = !this.relations.get(0).blocking;
            this.block(checked, newState);
            this.relations.get(0).blocking = newState;
        } else if (this.action==RelationAction.BLOCK_RT) {
            // For retweets the current state comes from DBMutes rather than the relation. Muted
            // gives newState false and not muted gives true, and that value becomes
            // BlockRetweetTask's block flag.
            boolean newState = !DBMutes.instance.isRetweetMuted(this.target.getScreenName());
            this.blockRetweets(checked, newState);
            this.relations.get(0).blockingRetweets = newState;
        }
    }

    final void follow(TwitterAccount checked, boolean newState) {
        // Each task gets the controller's callback and the target as its only param, runs on
        // NetworkExecutor's pool, and acts on targets[0].
        NetworkExecutor.executeOnPool(new FollowTask(this.callback, checked, newState), new User[]{this.target});
    }

    final void block(TwitterAccount checked, boolean newState) {
        NetworkExecutor.executeOnPool(new BlockTask(this.callback, checked, newState), new User[]{this.target});
    }

    final void blockRetweets(TwitterAccount checked, boolean newState) {
        NetworkExecutor.executeOnPool(new BlockRetweetTask(this.callback, checked, newState), new User[]{this.target});
    }

    private void showSelectionDialog() {
        if (this.relations.isEmpty())
            return;
        // Entries are built in relations order, so checkbox i in the OK handler refers to
        // relations.get(i).
        ArrayList<AccountEntry> entries = new ArrayList<AccountEntry>(this.relations.size());
        for (int i=0; i<this.relations.size(); ++i) {
            boolean enabled;
            // A checked box means following or blocking; for BLOCK_RT it means retweets are not
            // blocked.
            if (this.action==RelationAction.FOLLOW)
                enabled = this.relations.get(i).following;
            else if (this.action==RelationAction.BLOCK)
                enabled = this.relations.get(i).blocking;
            else
                enabled = !this.relations.get(i).blockingRetweets;
            entries.add(i, new AccountEntry(this.relations.get(i).account, enabled));
        }
        final CheckableAccountAdapter adapter = new CheckableAccountAdapter(this.activity,
                  entries.toArray(new AccountEntry[entries.size()]));
        ThemedDialogs.ThemedDialogBuilder builder = ThemedDialogs.create(this.activity);
        builder.setAdapter(adapter, null);
        builder.setTitle(this.action==RelationAction.FOLLOW?R.string.profile_followtitle:R.string.profile_blocktitle);
        // Cancel has no listener, so no flag changes and no task is queued.
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (RelationshipController.this.action==RelationAction.FOLLOW) {
                    // Only accounts whose checkbox differs from the stored flag get a task.
                    // Example: following [true,false] with boxes [true,true] queues a single
                    // FollowTask, follow=true, for the second account.
                    for (int i=0; i<adapter.checkboxes.length; ++i) {
                        if (RelationshipController.this.relations.get(i).following != adapter.checkboxes[i].enabled) {
                            RelationshipController.this.relations.get(i).following = adapter.checkboxes[i].enabled;
                            RelationshipController.this.follow((TwitterAccount) RelationshipController.this.relations.get(i).account, adapter.checkboxes[i].enabled);
                        }
                    }
                } else if (RelationshipController.this.action==RelationAction.BLOCK) {
                    for (int i=0; i<adapter.checkboxes.length; ++i) {
                        if (RelationshipController.this.relations.get(i).blocking != adapter.checkboxes[i].enabled) {
                            RelationshipController.this.relations.get(i).blocking = adapter.checkboxes[i].enabled;
                            RelationshipController.this.block((TwitterAccount) RelationshipController.this.relations.get(i).account, adapter.checkboxes[i].enabled);
                        }
                    }
                } else {
                    for (int i=0; i<adapter.checkboxes.length; ++i) {
                        // Since checked means not blocking, equal values mean a change. Example:
                        // blockingRetweets true with the box checked sets it to false and queues
                        // BlockRetweetTask with block=false.
                        if (RelationshipController.this.relations.get(i).blockingRetweets == adapter.checkboxes[i].enabled) {
                            RelationshipController.this.relations.get(i).blockingRetweets = !adapter.checkboxes[i].enabled;
                            RelationshipController.this.blockRetweets((TwitterAccount) RelationshipController.this.relations.get(i).account, !adapter.checkboxes[i].enabled);
                        }
                    }
                }
            }
        });
        builder.show();
    }

    /**
     * onStart2 comes from a task's onPreExecute, and onResult comes from onPostExecute with the
     * target or null. onError comes from the background thread with the task as its param.
     */
    public interface RelationCallback {
        void onStart2();
        void onResult(User user, AsyncTask<?, ?, ?> task);
        boolean onError(TwitterError error, Object param);
    }
}
