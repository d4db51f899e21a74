/*
 * Runs BlockTask's background flow but, instead of blocking, changes whether a user's retweets are
 * shown. It first writes the local retweet filter, then sends the retweets update to the server
 * with this.block, and on failure writes the filter the other way. Start, result and error
 * callbacks come from BlockTask unchanged, so onResult gets the target on success and null on
 * failure.
 */
package com.bridatra.touiteur.profile.relations;

import co.tophe.TopheException;

import com.bridatra.http.twitter.TwitterException;
import com.bridatra.socialapi.User;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.touiteur.DBMutes;
import com.bridatra.touiteur.log.PlumeLog;
import com.galdenix.twitter.TwitterClient;

/**
 * Hides or shows a user's retweets instead of blocking, reusing BlockTask's callbacks; block carries
 * the retweets= value: true shows them.
 */
public class BlockRetweetTask extends BlockTask {

    public BlockRetweetTask(RelationshipController.RelationCallback callback, TwitterAccount account, boolean block) {
        super(callback, account, block);
    }

    @Override
    protected final User<TwitterNetwork> blockUser(User<TwitterNetwork>... targets) {
        try {
            // The local filter is written before the request, with the inverse of block, so the
            // change is already in place while the call runs; only targets[0] is used.
            DBMutes.instance.addFilter(DBMutes.FilterType.FILTER_RETWEET, targets[0].getScreenName(), !this.block, true);
            TwitterClient client = account.getClient();
            TwitterClient.execute(client.buildRetweetsUpdateRequest(targets[0].getScreenName(), this.block));
            account.setCanShowRateLimit();
            return targets[0];
        } catch (TwitterException ex) {
            // Writes the filter with block itself, undoing the write made before the request.
            DBMutes.instance.addFilter(DBMutes.FilterType.FILTER_RETWEET, targets[0].getScreenName(), this.block, true);
            if (ex.isTemporaryFailure())
                PlumeLog.logWarning(BlockRetweetTask.class, "block rt error "+ex.getMessage());
            else
                PlumeLog.logError(BlockRetweetTask.class, "block rt error", ex);
            if (this.callback!=null)
                this.callback.onError(ex.getTwitterError(), this);
            return null;
        } catch (TopheException ex) {
            // Same undo for transport-level failures; this path only logs and reaches no onError
            // call.
            DBMutes.instance.addFilter(DBMutes.FilterType.FILTER_RETWEET, targets[0].getScreenName(), this.block, true);
            if (ex.isTemporaryFailure())
                PlumeLog.logWarning(BlockRetweetTask.class, "block rt error "+ex.getMessage());
            else
                PlumeLog.logError(BlockRetweetTask.class, "block rt error", ex);
        }
        return null;
    }

};
