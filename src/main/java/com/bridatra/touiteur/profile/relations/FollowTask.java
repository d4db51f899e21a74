/*
 * Follows or unfollows one user for one account as an AsyncTask, with the same shape as BlockTask.
 * onPreExecute signals the start, and doInBackground calls followUser on the first param.
 * onPostExecute reports the returned user, which is null when the request failed.
 */
package com.bridatra.touiteur.profile.relations;

import android.os.AsyncTask;

import co.tophe.TopheException;

import com.bridatra.http.twitter.TwitterException;
import com.bridatra.socialapi.User;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.touiteur.log.PlumeLog;
import com.galdenix.twitter.TwitterClient;

public class FollowTask extends AsyncTask<User<TwitterNetwork>, Object, User<TwitterNetwork>> {
    /**
     * May be null; every use is checked first.
     */
    private final RelationshipController.RelationCallback callback;
    public final TwitterAccount account;
    public final boolean follow;

    public FollowTask(RelationshipController.RelationCallback callback, TwitterAccount account, boolean follow) {
        this.callback = callback;
        this.account = account;
        this.follow = follow;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (this.callback!=null)
            this.callback.onStart2();
    }

    private User<TwitterNetwork> followUser(User<TwitterNetwork>... targets) {
        try {
            TwitterClient client = this.account.getClient();
            client.setFriendship(targets[0], follow);
            // Logged only on success; for example, follow=true logs "<account> is now following
            // <target>".
            PlumeLog.logDebug(FollowTask.class, ""+this.account+" is "+(this.follow?"now":"not")+" following "+targets[0]);
            this.account.setCanShowRateLimit();
            return targets[0];
        } catch (TwitterException ex) {
            // A TwitterException reaches onError on the background thread. A TopheException
            // returns null with no call, leaving onResult's null as the only sign of failure.
            // Neither failure is logged.
            if (this.callback!=null)
                this.callback.onError(ex.getTwitterError(), FollowTask.this);
            return null;
        } catch (TopheException ex) {
            return null;
        }
    }

    @Override
    protected User<TwitterNetwork> doInBackground(User<TwitterNetwork>... params) {
        return this.followUser(params);
    }

    @Override
    protected void onPostExecute(User user) {
        super.onPostExecute(user);
        if (this.callback!=null)
            this.callback.onResult(user, this);
    }

}
