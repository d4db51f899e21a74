/*
 * Full-screen zoomable preview of a single image URL. setPicture or restored state supplies the
 * URL. loadImage fetches it through Volley for URLs that need it, following a 301 or 302 redirect
 * through PhotoCache, and through Glide otherwise; it does nothing until createContentView has
 * built the PhotoView. A tap hides the action bar or goes to the listener. A long press toggles a
 * sliding bar with rotate, browse, share and save actions. The rotation field holds cumulative
 * degrees, and the rotating flag lets only one rotation animation run at a time. The URL, browse
 * URL, rotation and account user survive a state save.
 */
package com.bridatra.touiteur.pictures;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.github.chrisbanes.photoview.OnScaleChangedListener;
import com.github.chrisbanes.photoview.OnViewTapListener;
import com.github.chrisbanes.photoview.PhotoView;
import com.bridatra.http.twitter.OAuthConsumerTwitter;
import com.bridatra.media.AsyncTaskExecutor;
import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.User;
import com.bridatra.touiteur.AccountRegistry;
import com.bridatra.touiteur.BrowserLauncher;
import com.bridatra.touiteur.ColumnActivity;
import com.bridatra.touiteur.ContentFragment;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.Touiteur;
import com.bridatra.touiteur.ToastUtils;
import com.bridatra.touiteur.TouiteurActivity;
import com.bridatra.touiteur.log.PlumeLog;
import com.bridatra.touiteur.pictures.volley.VolleySingleton;

import java.net.HttpURLConnection;

public class PicturePreviewFragment extends ContentFragment {

	private Animation slideInAnimation;

	private Animation slideOutAnimation;

	PreviewActionsListener actionsListener;

	/**
	 * Whether the action bar is logically shown. After the slide-out animation the bar stays
	 * VISIBLE, held off-screen only by fill-after.
	 */
	private boolean actionsShown;

	private PhotoView photoView;
	/**
	 * hides the browse, share and save actions
	 */
	Boolean hideActions = false;

	String imageUrl;
	private String browseUrl;
	/**
	 * Cumulative degrees in steps of 90. It can be negative or exceed 360, because the shown code
	 * never normalises it.
	 */
	int rotation;
	boolean rotating;
	/**
	 * Takes effect only if set before createContentView, where it is handed to the PhotoView.
	 */
	OnScaleChangedListener scaleListener;
	@Nullable
	private Account<?> account;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		slideInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_up);
		slideOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_down);
		// Fill-after keeps the bar at its slid-out position, because its visibility is never set
		// back to GONE after the first show.
		slideOutAnimation.setFillAfter(true);
	}

	@Override
	public final View createContentView(LayoutInflater inflater, Bundle savedInstanceState, ViewGroup container) {
		View previewLayout = inflater.inflate(R.layout.zoomable_image, container, false);
		photoView = previewLayout.findViewById(R.id.ImagePreview);
		if (scaleListener != null)
			photoView.setOnScaleChangeListener(scaleListener);
		// Kept so that a LoadingImageTarget built for a redirect can toggle this spinner.
		this.loadingView = previewLayout.findViewById(R.id.ImageLoading);

		final View actionsView = previewLayout.findViewById(R.id.PreviewActions);

		photoView.setOnViewTapListener(new OnViewTapListener() {
			@Override
			public void onViewTap(View view, float x, float y) {
				// While the bar is shown, a tap only hides it. The listener gets the tap in that
				// case only if the bar view cannot be found.
				if (actionsShown) {
					actionsShown = false;
					if (getView() != null) {
						View actionsView = getView().findViewById(R.id.PreviewActions);
						if (null != actionsView) {
							actionsView.startAnimation(slideOutAnimation);
						} else if (actionsListener != null) {
							actionsListener.onPreviewTap();
						}
					}
				} else if (actionsListener != null) {
					actionsListener.onPreviewTap();
				}
			}
		});

		photoView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// The listener hears of the first reveal before the bar becomes visible and slides
				// in.
				if (actionsShown == false) {
					if (actionsListener != null) {
						actionsListener.onActionsShown();
					}
					actionsView.setVisibility(View.VISIBLE);
					actionsShown = true;
					actionsView.startAnimation(slideInAnimation);
				} else {
					actionsShown = false;
					actionsView.startAnimation(slideOutAnimation);
				}

				return true;
			}
		});

		actionsView.findViewById(R.id.RotateCW).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps during an animation are ignored. rotation changes only when the animation
				// ends, so a start of 90 animates 90 to 180 and then stores 180.
				if (rotating == false) {
					Animation animation = new PhotoRotationAnimation(rotation, rotation + 90, photoView);
					animation.setInterpolator(new AccelerateDecelerateInterpolator());
					animation.setDuration(400);
					animation.setFillAfter(true);
					animation.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							rotation += 90;
							rotating = false;
						}
					});
					rotating = true;
					photoView.startAnimation(animation);
				}
			}
		});

		actionsView.findViewById(R.id.RotateCCW).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (rotating == false) {
					Animation animation;
					// Below Honeycomb, counter-clockwise rotation uses a plain RotateAnimation
					// about the view centre. Every other case, and every clockwise turn, uses
					// PhotoRotationAnimation.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
						animation = new RotateAnimation(rotation, rotation - 90, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
								RotateAnimation.RELATIVE_TO_SELF, 0.5f);
					} else {
						animation = new PhotoRotationAnimation(rotation, rotation - 90, photoView);
					}
					animation.setInterpolator(new AccelerateDecelerateInterpolator());
					animation.setDuration(400);
					animation.setFillAfter(true);
					animation.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							rotation -= 90;
							rotating = false;
						}
					});
					rotating = true;
					photoView.startAnimation(animation);
				}
			}
		});

		final View browseButton = actionsView.findViewById(R.id.BrowseLink);
		// hideActions only hides the buttons; their click handlers are still attached.
		if (hideActions)
			browseButton.setVisibility(View.GONE);
		browseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hides the preview before opening the browser. A non-empty browseUrl is preferred
				// over the image URL.
				getView().setVisibility(View.INVISIBLE);
				BrowserLauncher.browse((TouiteurActivity) getActivity(), !TextUtils.isEmpty(browseUrl) ? browseUrl : imageUrl, true, null);
				if (actionsListener != null) {
					actionsListener.onBrowse();
				}
			}
		});

		final View shareButton = actionsView.findViewById(R.id.SharePreview);
		if (hideActions)
			shareButton.setVisibility(View.GONE);
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (actionsListener != null) {
					actionsListener.onShare(imageUrl);
				}
			}
		});

		View saveButton = actionsView.findViewById(R.id.SaveGallery);
		if (hideActions) {
			saveButton.setVisibility(View.GONE);
		}
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				downloadImage();
			}
		});

		// The bar starts GONE and appears only on the first long press.
		actionsView.setVisibility(View.GONE);

		// Restored values replace any set earlier. The account is looked up again in
		// AccountRegistry from the saved user.
		if (savedInstanceState != null) {
			imageUrl = savedInstanceState.getString("pic:url");
			browseUrl = savedInstanceState.getString("pic:browseurl");
			rotation = savedInstanceState.getInt("pic:rotation");
			final User accountUser = savedInstanceState.getParcelable("pic:account");
			account = AccountRegistry.getInstance().getAccountByUser(accountUser);
		}

		// Needed here because a setPicture call made before the view existed returned early inside
		// loadImage.
		loadImage();

		return previewLayout;
	}

	/**
	 * Returns silently without a URL. If storage permission is missing, this call only requests it
	 * and downloads nothing.
	 */
	public final void downloadImage() {
		if (TextUtils.isEmpty(imageUrl)) {
			return;
		}
		if (ensureStoragePermission()) {
			final AsyncTask<String, Void, Boolean> saveImageTask = new AsyncTask<String, Void, Boolean>() {

				@Override
				protected Boolean doInBackground(String... params) {
					try {
						final Uri imageUri = Uri.parse(params[0]);
						final String downloadFileNameWithQuery = imageUri.getLastPathSegment();
						// The file name is cut at the first colon, so a last segment
						// "photo.jpg:large" becomes "photo.jpg".
						final String downloadFileNameWithoutQuery = downloadFileNameWithQuery.contains(":") ? downloadFileNameWithQuery.substring(0, downloadFileNameWithQuery.indexOf(":")) : downloadFileNameWithQuery;

						if (getActivity() instanceof ColumnActivity) {
							((ColumnActivity) getActivity()).setDownloadFileName(downloadFileNameWithoutQuery);
						}

						DownloadManager.Request request = new DownloadManager.Request(imageUri);
						request.setTitle(downloadFileNameWithoutQuery);
						request.allowScanningByMediaScanner();
						request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
						// From Android Q the file goes straight into Pictures; older versions use
						// a subfolder of it.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
							request.setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES, downloadFileNameWithoutQuery);
						} else {
							request.setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES + "/Plume", downloadFileNameWithoutQuery);
						}

						DownloadManager downloadManager = ((DownloadManager) Touiteur.appContext.getSystemService(Context.DOWNLOAD_SERVICE));
						downloadManager.enqueue(request);

						// True means only that DownloadManager accepted the request, not that the
						// download finished.
						return true;
					} catch (SecurityException e) {
						return false;
					}
				}

				@Override
				protected void onPostExecute(Boolean success) {
					super.onPostExecute(success);

					// The fragment may have been detached while the task ran, so no toast is shown
					// then.
					if (getActivity() == null) return;

					if (!success) {
						ToastUtils.showLongToast(getActivity().getApplicationContext(), R.string.copy_failed);
					} else {
						ToastUtils.showShortToast(getActivity().getApplicationContext(), R.string.copy_succeed);
					}
				}
			};
			AsyncTaskExecutor.executeSerially(saveImageTask, imageUrl);
		}
	}

	/**
	 * Returns true from Q onward without checking. Below Q it requests WRITE_EXTERNAL_STORAGE with
	 * request code 222 and returns false until the permission is granted.
	 */
	private boolean ensureStoragePermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			return true;
		}
		final boolean granted = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		if (!granted) {
			ActivityCompat.requestPermissions(
					getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 222);
			return false;
		}
		return true;
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		// These keys must match the ones read back in createContentView.
		outState.putString("pic:url", imageUrl);
		outState.putString("pic:browseurl", browseUrl);
		outState.putInt("pic:rotation", rotation);
		outState.putParcelable("pic:account", account != null ? account.getUser() : null);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

	}

	/**
	 * Only URLs containing that host get an OAuth signature. If signing throws, the failure is
	 * logged and the unsigned URL is returned.
	 */
	private static String signImageUrl(String image) {
		if (image != null && image.contains("ton.twitter.com"))
			try {
				return OAuthConsumerTwitter.instance.sign(image);
			} catch (Exception e) {
				PlumeLog.logWtf(PicturePreviewFragment.class, "Cant sign image request", e);
			}
		return image;
	}

	public final void setPicture(@NonNull String image, String browseLink, @Nullable Account<?> account) {
		if (image == null) {
			throw new NullPointerException();
		}
		// The signed form is what gets stored, loaded and saved with the state.
		this.imageUrl = signImageUrl(image);
		this.browseUrl = browseLink;
		this.account = account;
		this.loadImage();
	}

	/**
	 * Once true, LoadingImageTarget stops showing the placeholder and spinner.
	 */
	private boolean imageLoaded = false;
	private LoadingImageTarget imageTarget;
	private View loadingView;

	private void loadImage() {
		if (photoView == null || TextUtils.isEmpty(imageUrl)) return;

		// The 0, 0 maximum sizes tell Volley not to downscale the bitmap.
		if (ImageUrlParser.needsVolley(imageUrl) || imageUrl.contains("api.mobypicture.com")) {
			com.android.volley.toolbox.ImageRequest imageRequest = new com.android.volley.toolbox.ImageRequest(imageUrl, new Response.Listener<Bitmap>() {
				@Override
				public void onResponse(Bitmap response) {
					photoView.setImageBitmap(response);
				}
			}, 0, 0, ImageView.ScaleType.CENTER_INSIDE, Bitmap.Config.ARGB_8888,
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							Log.e(PicturePreviewFragment.class.getSimpleName(), "onErrorResponse: " + String.valueOf(error) + ((error == null) ? "" : error.getMessage()));
							// Errors without an HTTP response, such as timeouts, are only logged.
							if (error == null || error.networkResponse == null)
								return;

							// Only 301 and 302 are followed. The Location target is loaded by
							// PhotoCache with the account, and the field keeps a reference to the
							// LoadingImageTarget.
							if (HttpURLConnection.HTTP_MOVED_PERM == error.networkResponse.statusCode || HttpURLConnection.HTTP_MOVED_TEMP == error.networkResponse.statusCode) {
								final String redirectUrl = error.networkResponse.headers.get("Location");

								// follow the redirect through the image loader
								imageTarget = new LoadingImageTarget(photoView, loadingView, rotation);
								PhotoCache.getInstance(getContext()).loadImage(photoView, imageTarget, redirectUrl, ImageSize.NONE, account);
							}
						}
					});
			VolleySingleton.getInstance().requestQueue.add(imageRequest);
		} else {
			// Every other URL goes through Glide at high priority with a cross-fade into the
			// PhotoView.
			Glide
					.with(getContext())
					.load(imageUrl)
					.apply(new RequestOptions().priority(Priority.HIGH))
					.transition(DrawableTransitionOptions.withCrossFade())
					.into(photoView);

		}
	}

	/**
	 * Shows the spinner until the first bitmap arrives, then reapplies the rotation that was
	 * current when this target was built.
	 */
	final class LoadingImageTarget extends PlaceholderImageTarget {
		private final View loadingView;
		int initialRotation = 0;

		public LoadingImageTarget(ImageView imageView, View loadingView, int rotation) {
			super(imageView);
			this.loadingView = loadingView;
			this.initialRotation = rotation;
		}

		@Override
		public final void showPlaceholder(boolean showState) {
			// After a bitmap has loaded, later loading signals leave the image and spinner alone.
			if (imageLoaded) {
				return;
			}
			super.showPlaceholder(showState);
			loadingView.setVisibility(View.VISIBLE);
		}

		@Override
		public final void onBitmapLoaded(String url, BitmapDrawable drawable, boolean doDisplay) {
			// Runs even for a null drawable, which hides the spinner and sets imageLoaded while
			// displaying nothing.
			loadingView.setVisibility(View.GONE);
			super.onBitmapLoaded(url, drawable, doDisplay);

			imageLoaded = true;

			// This turns the view from 0 to the saved rotation over 100 ms without changing the
			// rotation field. initialRotation is then cleared so the turn is applied once.
			if (initialRotation != 0) {
				Animation animation = new PhotoRotationAnimation(0, initialRotation, photoView);
				animation.setInterpolator(new AccelerateDecelerateInterpolator());
				animation.setDuration(100);
				animation.setFillAfter(true);
				animation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						rotating = false;
						initialRotation = 0;
					}
				});
				rotating = true;
				PicturePreviewFragment.this.photoView.startAnimation(animation);
			}
		}

		/**
		 * Two targets are equal when they drive the same spinner view.
		 */
		@Override
		public final boolean equals(Object o) {
			if (o == this) {
				return true;
			}
			if (!(o instanceof LoadingImageTarget))
				return false;

			return ((LoadingImageTarget) o).loadingView == this.loadingView;
		}
	}
}
