/*
 * Renders an advertisement as a list row, reusing the base touit row binding and then adding
 * ad-specific pieces: the avatar, a note naming the ad network, a tap handler that opens the link
 * dialog, a cancel icon that opens the premium screen, and a tiled stripe background. Colours
 * switch between two fixed palettes depending on the theme settings. Ads never have child rows,
 * and their action child is a ViewChildTweetActionTweet.
 */
package com.bridatra.touiteur;

import com.bridatra.touiteur.touits.ViewTouitSettings;

import com.bridatra.touiteur.touits.TouitListManager;

import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridatra.socialapi.Touit;
import com.bridatra.socialapi.TouitAd;

class ViewTouitAd extends ViewTouit {

	private static final int COLOR_BACKGROUND_NORMAL = Color.parseColor("#0a688b");
	private static final int COLOR_GRADIENT_NORMAL = Color.parseColor("#0c7ca6");
	private static final int COLOR_BACKGROUND_THEMED = Color.parseColor("#dee2ff");
	private static final int COLOR_GRADIENT_THEMED = Color.parseColor("#c0c3df");

	private ViewTouitAd(View view, ViewTouitSettings settings) {
		super(view, settings);
	}

	@Override
	boolean setTouit(Touit touit, boolean thread, boolean volatileTouit, final AccountRegistry mAccounts, TouiteurCache picCache) {
		// The cast relies on this holder only being bound to TouitAd items, which sameVisualType
		// enforces.
		TouitAd t = (TouitAd)touit;
		// Refreshed before the base class binds the touit.
		t.updateData(true);
		super.setTouit(touit, thread, volatileTouit, mAccounts, picCache);
		picCache.getAvatarPicInView(touit, picture, mAvatarHeight, true);
		TextView vNote = (TextView)mView.findViewById(R.id.AdNote);
		vNote.setText(mView.getContext().getString(R.string.ad_note2, t.getAdNetworkName()));
		// Listeners are re-created on every bind and read mTouit at click time.
		mView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mTouit!=null) {
					AppUtils.showLinkDialog(mSettings.activity, mTouit);
				}

			}
		});
		ImageView cancel = (ImageView)mView.findViewById(R.id.cancelAds);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The context is cast to ContextWrapper, and the default ad text, with a fixed
				// link suffix removed, is passed to the premium screen.
				TouiteurUtils.displayPremiumScreen((ContextWrapper)v.getContext(), v.getContext().getString(R.string.default_ad2).replace(" http://bit.ly/cdomwF", ""));
			} });
		// The stripe tile repeats on both axes to fill background2.
		BitmapDrawable bmp = (BitmapDrawable)mSettings.activity.getResources().getDrawable(R.drawable.stripe_tile);
		bmp.setTileModeX(Shader.TileMode.REPEAT);
		bmp.setTileModeY(Shader.TileMode.REPEAT);
		background2.setBackgroundDrawable(bmp);
		return true;
	}

	@Override
	protected int getBackgroundColor(Touit t) {
		// The themed palette is used only when the light theme is on and the dark theme is off;
		// dark wins if both are set.
		return !mSettings.useDarkTheme && mSettings.useLightTheme ? COLOR_BACKGROUND_THEMED : COLOR_BACKGROUND_NORMAL;
	}

	@Override
	protected int[] getColorGradient() {
		// The two stops run in opposite order: themed goes background to gradient, normal goes
		// gradient to background.
		return !mSettings.useDarkTheme && mSettings.useLightTheme ?
				new int[] { COLOR_BACKGROUND_THEMED, COLOR_GRADIENT_THEMED }
		: new int[] { COLOR_GRADIENT_NORMAL, COLOR_BACKGROUND_NORMAL };
	}

	@Override
	boolean sameVisualType(Touit t) {
		return t instanceof TouitAd;
	}

	static ViewTouit create(LayoutInflater inflater, ViewTouitSettings settings) {
		View vHolder = inflater.inflate(R.layout.list_item_ad, null);
		return new ViewTouitAd(vHolder, settings);
	}

	/**
	 * Ads have no expandable children, so the count is always 0.
	 */
	static int getChildCount(TouitAd tt, ViewTouitSettings settings) {
		return 0;
	}

	static void setChildViewTouit(ViewChildTouit holder, TouitAd touit, ViewTouitSettings settings) {
		holder.setTouit(touit, 0);
	}

	public static ViewChildTouit createChild(LayoutInflater inflater, TouitListManager manager, ViewTouitSettings settings) {
		return new ViewChildTweetActionTweet(manager, settings, inflater);
	}

	/**
	 * A recycled child holder can be reused only if it is already a ViewChildTweetActionTweet.
	 */
	public static boolean sameChildType(ViewChildTouit holder, int childPosition, TouitAd t, ViewTouitSettings settings) {
		return holder instanceof ViewChildTweetActionTweet;
	}

}
