/*
 * Single shared factory that picks the Twitter update task from the flavor's main type: 1 builds a
 * home-timeline task, 2 a mentions task and 3 a direct-message task. Any other type yields null,
 * so callers must handle a missing task.
 */
package com.bridatra.socialapi.twitter;

import com.bridatra.socialapi.UpdateFlavor;
import com.bridatra.socialapi.UpdateListener;
import com.bridatra.socialapi.UpdateManager;
import com.bridatra.socialapi.UpdateTask;

public class UpdateTwitterFactory extends UpdateManager<TwitterNetwork> {

    public static final UpdateTwitterFactory instance = new UpdateTwitterFactory();

    private UpdateTwitterFactory() {}

    @Override
    public UpdateTask<TwitterNetwork> createThread(UpdateFlavor<TwitterNetwork> flavor, UpdateListener<TwitterNetwork> listener) {
        if (flavor.mainType == 1) {
            return new UpdateTwitterTimeline(flavor, listener);

        } else if (flavor.mainType == 2) {
            return new UpdateTwitterMentions(flavor, listener);

        } else if (flavor.mainType == 3) {
            return new UpdateTwitterDM(flavor, listener);
        }

        return null;
    }
}
