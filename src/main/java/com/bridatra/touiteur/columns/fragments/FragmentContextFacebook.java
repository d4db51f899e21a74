/*
 * Facebook version of a context column. It supplies the Facebook layout, column data type, action
 * handler and network class, and declares the context public with no private messaging.
 */
package com.bridatra.touiteur.columns.fragments;

import android.view.View;

import com.bridatra.socialapi.facebook.FacebookNetwork;
import com.bridatra.socialapi.facebook.TouitFacebook;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.columns.RestorableContextFacebook;
import com.bridatra.touiteur.touits.TouitActionHandler;
import com.bridatra.touiteur.touits.TouitActionHandlerFacebook;

/**
 * A fragment to handle a Facebook context wall
 */
public class FragmentContextFacebook extends FragmentContextTouit<RestorableContextFacebook, TouitFacebook, FacebookNetwork> {
    @Override
    protected RestorableContextFacebook createColumnData() {
        return new RestorableContextFacebook();
    }

    protected int getLayoutId() {
        return R.layout.context_facebook;
    }

	@Override
	protected TouitActionHandler<TouitFacebook, FacebookNetwork> getActionHandler() {
		return TouitActionHandlerFacebook.getInstance();
	}

	@Override
    protected void updateViewFromTouit(View v, int bgColor) {
        super.updateViewFromTouit(v, bgColor);
    }

	@Override
	public boolean isPublic() {
		return true;
	}

	@Override
	public boolean canMessagePrivately() {
		return false;
	}

	@Override
	public boolean canReply() {
		// Replies need a loaded touit that is not a Facebook comment. A comment touit therefore
		// gets false, and so does a missing touit.
		return getTouit() != null && getTouit().getType() != TouitFacebook.TOUIT_FB_COMMENT;
	}

	@Override
	public Class<FacebookNetwork> getNetworkType() {
		return FacebookNetwork.class;
	}
}
