/*
 * Update task that fetches the account's inbox messages from FacebookApi and passes them to the
 * inherited fillDb. getTouit then converts each stored item with toTouitFacebook. The account held
 * in ta is cast to FacebookAccount, which the constructor's parameter type guarantees.
 */
package com.bridatra.socialapi.facebook;

import android.content.ContextWrapper;

import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.TouitContext;
import com.bridatra.socialapi.TouitUpdater;
import com.bridatra.socialapi.UpdateThread;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.List;

import org.json.JSONException;

public class UpdateFacebookMessages extends UpdateThread
{
	public UpdateFacebookMessages(final ContextWrapper service, final FacebookAccount ta, TouitUpdater updater) {
		super(service, ta, updater);
	}

	@Override
    protected void runUpdate()
	{
		try
		{
            log_v("Getting Facebook messages for "+ta);
			final FacebookAccount fbta = (FacebookAccount) ta;
			// The account's token secret is the credential passed to the inbox request.
			List<FacebookInboxMessage> messages = FacebookApi.getInstance().getInboxMessages(fbta.getTokenSecret());
            log_v(messages.size()+" Facebook messages acquired for "+ta);
			fillDb(messages, false);
 		}
		catch (MalformedURLException e)
		{
			TouitContext.getLogger().e("MalformedURLException: " + e.getMessage());
		}
		catch (IOException e)
		{
			TouitContext.getLogger().e("IOException: " + e.getMessage());
		}
		catch (JSONException e)
		{
			TouitContext.getLogger().e("JSONException: " + e.getMessage());
		}
    }

	@Override
	public int getMainType() {
		// Fixed main type code for this update, distinct from the codes passed by
		// FacebookPost.toTouitFacebook.
		return 7;
	}

    @Override
    protected TimeStampedTouit getTouit(List<?> items, int index) {
        // The cast is unchecked: items must be the FacebookInboxMessage list that runUpdate passed
        // to fillDb.
        @SuppressWarnings("unchecked")
        final List<FacebookInboxMessage> posts = (List<FacebookInboxMessage>) items;
        FacebookAccount fbta = (FacebookAccount) ta;
        return posts.get(index).toTouitFacebook(fbta);
    }
}
