/*
 * Shows one picture full-size as an overlay, loaded through a shared picture cache with a width
 * bound computed once in onCreate. The view starts hidden once the activity is created. showImage
 * stores the picture's URL, id, source touit and browse link, resets rotation and makes the
 * overlay visible, and each rotate tap reloads the picture through displayLargeImage at the new
 * angle. Tapping the image hides the action bar, or closes the overlay through hideLargeImage if
 * the bar is already hidden, while a long press toggles that bar of rotate, browse, share and save
 * buttons.
 */
package com.bridatra.touiteur;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bridatra.Toaster;
import com.bridatra.socialapi.Touit;

import java.io.IOException;

public class FragmentImagePreview extends FragmentArgumentSafe {

	private LinearLayout mLayout;
	private ImageView mImage;
	private LinearLayout mImgAction;
	private String mImageUUID;
	private String mImageURL;
	private String mImageBrowseURL;
	private int mImageWidth;
	private float mImageRotation;
	private Touit mImgTouitSource;

	/**
	 * Static, so one cache reference is shared by every preview instance; assertPicCache fills it
	 * lazily on first use.
	 */
	private static TouiteurCache mPicCache = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		Display display = getActivity().getWindowManager().getDefaultDisplay();

		@SuppressWarnings("deprecation")
		int width = display.getWidth(); 
		@SuppressWarnings("deprecation")
		int height = display.getHeight(); 
		// The bound is the shorter screen side, so the picture fits in either orientation.
		mImageWidth = width;
		if (height<width) mImageWidth = height;

		// Integer division: at 320 dpi this removes 10 pixels, at 160 dpi it removes 20.
		mImageWidth -= 3200/AppUtils.getDensityDpi();
	}
	
	
	@Override
	protected View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
		mLayout  = (LinearLayout)inflater.inflate(R.layout.large_image_view, null); 

		if (mLayout!=null) {
			mImage = (ImageView)mLayout.findViewById(R.id.ImagePreview);
			mImgAction = (LinearLayout)mLayout.findViewById(R.id.PreviewActions);

			// Listeners are attached only when the action bar exists; without it the image has no
			// click handling.
			if (mImgAction!=null) {
				mImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A first tap hides the bar if it is shown; only a tap with the bar hidden
						// closes the preview.
						if (mImgAction.getVisibility()==View.VISIBLE) mImgAction.setVisibility(View.GONE);
						else hideLargeImage();
					}
				});

				mImage.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						if (mImgAction.getVisibility()!=View.VISIBLE) mImgAction.setVisibility(View.VISIBLE);
						else mImgAction.setVisibility(View.GONE);

						return true;
					}
				});

				ImageButton action = (ImageButton)mImgAction.findViewById(R.id.RotateCW);
				action.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The angle accumulates without wrapping, so three taps give 270;
						// showImage resets it to 0.
						FragmentImagePreview.this.mImageRotation += 90;
						FragmentImagePreview.this.displayLargeImage();	    			
					}
				});

				action = (ImageButton)mImgAction.findViewById(R.id.RotateCCW);
				action.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						FragmentImagePreview.this.mImageRotation -= 90;
						FragmentImagePreview.this.displayLargeImage();	    			
					}
				});


				action = (ImageButton)mImgAction.findViewById(R.id.BrowseLink);
				action.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The preview is made invisible before handing off, and the browse link is
						// preferred over the image URL when one was given.
						FragmentImagePreview.this.getView().setVisibility(View.INVISIBLE);
						UrlHandler.launchURLExternally(getActivity(), FragmentImagePreview.this.mImageBrowseURL!=null?FragmentImagePreview.this.mImageBrowseURL:FragmentImagePreview.this.mImageURL, true, null);
					}
				});

				action = (ImageButton)mImgAction.findViewById(R.id.SharePreview);
				action.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND); 
						emailIntent.setType("text/plain"); 
						emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.share_pic));

						// Without a source touit the text is the bare image URL; otherwise the
						// touit's display text follows on extra lines.
						if (FragmentImagePreview.this.mImgTouitSource==null) {
							emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, FragmentImagePreview.this.mImageURL);
						} else {
							emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, FragmentImagePreview.this.mImageURL+"\n"+getString(R.string.share_touitsrc)+"\n"+FragmentImagePreview.this.mImgTouitSource.getDisplayText());
						}

						FragmentImagePreview.this.startActivity(Intent.createChooser(emailIntent, getText(R.string.more_share)));
					}
				});


				action = (ImageButton)mImgAction.findViewById(R.id.SaveGallery);
				action.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						boolean Copied = false;
						try {
							assertPicCache();
							// IOException and SecurityException are swallowed, leaving Copied
							// false so the user sees the error toast.
							Copied = mPicCache.SaveInGallery(mImageUUID, mImageWidth, true, false, 0);
						} catch (IOException e) {							
						} catch (SecurityException e) {							
						}

						if (!Copied) 	{
							Toaster.createToastError(getActivity(), R.string.copy_failed);
						} else {						
							Toaster.createToast(getActivity(), R.string.copy_succeed, R.drawable.toast_other);						
						}
					}
				});
			}
		}

		return mLayout;		
	}

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Starts hidden; only showImage makes it visible.
        if (getView()!=null) getView().setVisibility(View.GONE);
    }
	
	private synchronized void assertPicCache() {
		if (mPicCache==null)  mPicCache = TouiteurCache.getInstance();
	}

	/**
	 * Returns false without changing anything if the layout, image, action bar or fragment view is
	 * not there yet, so callers can tell the preview was not shown.
	 */
	boolean showImage(String URL, String uuid, Touit src, String browseURL) {
		if (	mLayout==null || 
				mImage==null || 
				mImgAction==null ||
				getView()==null) return false;

		
		getView().setVisibility(View.VISIBLE);
		mLayout.requestFocus();
		// Each new picture opens with the action bar closed and the rotation back at zero.
		mImgAction.setVisibility(View.GONE);
		
		mImageBrowseURL = browseURL;
		mImageURL = URL;
		mImageUUID = uuid;
		mImageRotation = 0;
		mImgTouitSource = src;
		displayLargeImage();

		return true;
	}

	
	/**
	 * Hides the view, cancels any pending cache load bound to the image view, clears its drawable,
	 * tag and source touit, then dismisses the fragment.
	 */
	protected void hideLargeImage() {
		getView().setVisibility(View.GONE);
		
		assertPicCache();
		mPicCache.cancelPictureForView(mImage);

		mImage.setImageDrawable(null);
		mImage.setTag(null);
		mImgTouitSource = null;		

		dismiss();
	}

	/**
	 * Reloads from the cache with the current URL, id, width bound and rotation; it runs for every
	 * new picture and every rotate tap.
	 */
	private void displayLargeImage() {
		assertPicCache();

		mPicCache.getPictureInMaxWidthView(
				mImageURL,
				mImageUUID,
				0,
				mImage, 
				new ColorDrawable(Color.TRANSPARENT), 
				0, 
				mImageWidth, 
				false, 
				true, 
				mImageRotation,
				0);
	}

}
