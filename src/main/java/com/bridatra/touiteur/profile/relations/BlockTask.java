/*
 * Blocks or unblocks one user for one account as an Android AsyncTask. onPreExecute signals the
 * start on the UI thread, doInBackground hands the params to blockUser, and onPostExecute passes
 * its result to the callback. blockUser is the overridable step, which BlockRetweetTask replaces.
 * It returns the target on success and null on any caught failure, so onResult sees null for
 * errors.
 */
package com.bridatra.touiteur.profile.relations;

import android.os.AsyncTask;

import co.tophe.TopheException;

import com.bridatra.http.twitter.TwitterException;
import com.bridatra.socialapi.User;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.touiteur.TouitDatabase;
import com.bridatra.touiteur.log.PlumeLog;
import com.galdenix.twitter.TwitterClient;

public class BlockTask extends AsyncTask<User<TwitterNetwork>, Object, User<TwitterNetwork>> {

    /**
     * May be null; every use is guarded. Package-private so subclasses can report through it.
     */
    final RelationshipController.RelationCallback callback;
    public final TwitterAccount account;
    public final boolean block;

    public BlockTask(RelationshipController.RelationCallback callback, TwitterAccount account, boolean block) {
        this.callback = callback;
        this.account = account;
        this.block = block;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (this.callback!=null) this.callback.onStart2();
    }

    protected User<TwitterNetwork> blockUser(User<TwitterNetwork>... targets) {
        try {
            TwitterClient client = account.getClient();
            client.setBlock(targets[0], block);
            this.account.setCanShowRateLimit();
            // After a successful block the author's stored touits are deleted; unblocking leaves
            // the database untouched.
            if (this.block)
                TouitDatabase.getInstance().deleteTouitsByAuthor(targets[0]);
            return targets[0];
        } catch (TwitterException ex) {
            if (ex.isTemporaryFailure())
                PlumeLog.logWarning(BlockTask.class, "createBlock error "+ex.getMessage());
            else
                PlumeLog.logError(BlockTask.class, "createBlock error", ex);
            // This runs on the background thread, so onError is called off the UI thread; a
            // TopheException skips onError and only logs.
            if (this.callback!=null)
                this.callback.onError(ex.getTwitterError(), this);
            return null;
        } catch (TopheException ex) {
            if (ex.isTemporaryFailure())
                PlumeLog.logWarning(BlockTask.class, "createBlock error " + ex.getMessage());
            else
                PlumeLog.logError(BlockTask.class, "createBlock error", ex);
            return null;
        }
    }

    @Override
    protected User<TwitterNetwork> doInBackground(User<TwitterNetwork>... params) {
        return this.blockUser(params);
    }

    @Override
    protected void onPostExecute(User user) {
        super.onPostExecute(user);
        if (this.callback!=null)
            this.callback.onResult(user, this);
    }
}
