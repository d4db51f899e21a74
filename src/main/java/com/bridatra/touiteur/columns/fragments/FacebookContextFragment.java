/*
 * Facebook variant of the touit context fragment: it supplies a RestorableContextFacebook as
 * column data, the FacebookTouitActions singleton, FacebookNetwork as the touit class and the
 * context_facebook layout. It always reports itself active and never loading.
 */
package com.bridatra.touiteur.columns.fragments;

import android.view.View;

import com.bridatra.socialapi.facebook.FacebookNetwork;
import com.bridatra.socialapi.facebook.TouitFacebook;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.columns.ColumnData;
import com.bridatra.touiteur.columns.RestorableContextFacebook;
import com.bridatra.touiteur.touits.FacebookTouitActions;
import com.bridatra.touiteur.touits.TouitActions;

public final class FacebookContextFragment extends TouitContextFragment {

	@Override
	public ColumnData createData() {
		return new RestorableContextFacebook();
	}
	
	@Override
	protected TouitActions<TouitFacebook,FacebookNetwork> getTouitActions() {
		return FacebookTouitActions.getInstance();
	}

	/**
	 * Adds nothing to the inherited colouring; it just forwards to the base class.
	 */
	@Override
	protected void applyColors(View container, int backColor) {
		super.applyColors(container, backColor);
	}

	@Override
	public Class<FacebookNetwork> getTouitClass() {
		return FacebookNetwork.class;
	}
	
	@Override
	public boolean isActive() {
		return true;
	}
	
	@Override
	public boolean isLoading() {
		return false;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.context_facebook;
	}

}
