/*
 * Shows up to three image previews for a touit, each filled in asynchronously. setTouit extracts
 * the touit's image URLs, creates one ImageUrlParser per slot it fills, and resets the slots it
 * leaves unused. Each parser reports back through onParsed, which moves to the UI thread and drops
 * the result if the view now holds a different touit. Otherwise it picks a URL sized for the slot,
 * loads it with Glide, wires the click handlers and toggles the video badge. track keeps one task
 * per slot, and the static URL cache and measured width are shared by every instance.
 */
package com.bridatra.touiteur.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.touiteur.AppUtils;
import com.bridatra.touiteur.UrlHandler;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.ToastUtils;
import com.bridatra.touiteur.Touiteur;
import com.bridatra.touiteur.TouiteurActivity;
import com.bridatra.touiteur.log.TaggedLogger;
import com.bridatra.touiteur.pictures.ImageUrlParser;
import com.bridatra.touiteur.pictures.metadata.MetadataCache;
import com.bridatra.touiteur.pictures.metadata.video.VideoLoader;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

public class CustomTimelineImagePreviews extends RelativeLayout {
	public static final TaggedLogger emptyAccount = null;

	public TouiteurActivity activity;

    public int pictureCount;
    /**
     * Upper bound on previews, set through setMaxPictures. The loop in setTouit caps the count at
     * three regardless, and a value of 0 or less still shows one preview whenever the touit has a
     * URL.
     */
    private int maxPictures = 3;
    /**
     * Slots 0 to 2. Entries start null and must be assigned, together with the matching
     * videoBadges, before setTouit runs, because its reset loop touches every unused slot.
     */
    public final ImageView[] previewViews = new ImageView[3];
	public final ImageView[] videoBadges = new ImageView[3];
	/**
	 * Parse task per slot, replaced through track; the previous task of a slot is cancelled with
	 * interruption when a new one arrives.
	 */
	final Future<?>[] loadTasks = new Future<?>[3];

    boolean disableLongClick = false;
    public int placeholderRes = 0;
    public int errorRes = 0;
    TimeStampedTouit touit;
    
    /**
     * Last URL loaded into each preview view, keyed by the view's toString(). It is static, so
     * every instance shares it. A matching entry makes onParsed skip the reload, the listeners and
     * the badge update for that slot.
     */
    static final Hashtable<String,String> urlCache = new Hashtable<>();
    /**
     * Last non-zero measured width seen by any instance, reused while a view has not been measured
     * yet.
     */
    static int cachedWidth;

	public CustomTimelineImagePreviews(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomTimelineImagePreviews(Context context) {
        super(context);
    }


    public void setDisableLongClick(boolean value) {
        disableLongClick = value;
    }
    
    public void setMaxPictures(int max) {
        this.maxPictures = max;
    }

    /**
     * Rebinds the widget to t. Passing null or a touit without image URLs hides the whole widget
     * and resets all three slots.
     */
    public void setTouit(TimeStampedTouit t) {
    	touit = t;
    	int displayed = 0;
        if (t !=null) {
            List<String> urls = ImageUrlParser.extractUrls(t, false);
			for (final String url : urls) {
				// Total count of extracted URLs, not of the slots shown; it alone decides whether
				// slot 0 gets the full width or two-thirds of it.
				final int previewUrlLen = urls.size();
				// Captured per iteration, so each callback and its track call write only to their
				// own slot.
				final int previewIndex = displayed;
				new ImageUrlParser<>(new ImageUrlParser.UrlParseListener() {
					@Override
					public <N> void onParsed(ImageUrlParser<N> pic, final TimeStampedTouit<N> touit, boolean hasDrawableHD) {
	                    Touiteur.uiHandler.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The parse may finish after the view was rebound to another
								// touit; such late results are dropped here.
								if (touit.equals(CustomTimelineImagePreviews.this.touit)) {
									final TimeStampedTouit shownTouit = CustomTimelineImagePreviews.this.touit;
									previewViews[previewIndex].setVisibility(View.VISIBLE);
                                    int width = CustomTimelineImagePreviews.this.getMeasuredWidth();
                                    if (width>0)
                                        cachedWidth = width;
                                    // fall back to the screen width without the avatar when nothing was measured yet
                                    int availableWidth = cachedWidth;
                                    // Fallback when no instance has been measured yet: for
                                    // example, a 1080 px screen and a 120 px avatar give 960.
                                    if (availableWidth<=0)
                                        availableWidth = ImageUrlParser.getScreenWidth() - Touiteur.appContext.getResources().getDimensionPixelOffset(R.dimen.avatarSize);
                                    String computedUrl;
									// One URL gets the full width; otherwise slot 0 gets
									// two-thirds and the other slots one-third. For example, 900
									// px gives 900 for a single URL, or 600 and 300 each when
									// there are several.
									if (previewIndex==0) {
									    switch (previewUrlLen) {
                                            case 1 : computedUrl = pic.getUrlForSize(availableWidth);break;
                                            case 2 :
                                            case 3 :
                                            default: computedUrl = pic.getUrlForSize(availableWidth*2/3);break;
                                        }
                                    } else {
                                        computedUrl = pic.getUrlForSize(availableWidth/3);
                                    }
                                    // When this view already holds the same URL, the whole rebind
                                    // of the slot is skipped.
                                    String alreadyLoaded = urlCache.get(previewViews[previewIndex].toString());
                                    if (alreadyLoaded==null || !alreadyLoaded.equals(computedUrl)) {
										if (previewViews!=null && previewViews.length>0 && previewViews[previewIndex]!=null && computedUrl!=null) {
											urlCache.put(previewViews[previewIndex].toString(), computedUrl);
										}

										// Nothing is loaded when the parser reports no HD drawable
										// or no URL for the size; the listeners and the badge are
										// still set.
										if (computedUrl != null && hasDrawableHD) {
											try {
												RequestBuilder<Drawable> builder = Glide.with(Touiteur.appContext.getApplicationContext()).load(computedUrl);
												RequestOptions opts = new RequestOptions()
														.error(errorRes);
												// set the placeholder resource
												int placeholder = placeholderRes;
												opts = opts.placeholder(placeholder);
												builder.apply(opts.centerCrop().dontAnimate().disallowHardwareConfig().priority(Priority.IMMEDIATE)).transition(DrawableTransitionOptions.withCrossFade())
														.into(previewViews[previewIndex]);
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
                                    	// A click needs a network connection. It first tries the
                                    	// in-app preview for this slot and falls back to the
                                    	// browser when there is no 64 px URL or showPicturePreview
                                    	// returns false.
                                    	previewViews[previewIndex].setOnClickListener(new OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                            	if (!AppUtils.hasNetworkConnection()) {
													ToastUtils.showLongToast(activity, R.string.error_msg_no_connection);
													return;
												}
												// open the preview on click
												if(pic.getUrlForSize(64) != null) {
													if (activity.showPicturePreview(shownTouit, previewIndex)) {
														return;
													}
												}
                                                UrlHandler.browseURL(activity, pic.url, true, null);
                                            }
                                        });
                                        previewViews[previewIndex].setOnLongClickListener(new OnLongClickListener() {
											@Override
                                            public boolean onLongClick(View v) {
                                              // The long click is consumed in both cases, so
                                              // nothing else handles it even when long clicks are
                                              // disabled.
                                              if (disableLongClick) {
                                                  return true;
                                              } else {
                                                  UrlHandler.browseURL(activity, pic.url, true, null);
                                                  return true;
                                              }
                                            }
                                        });

										// check if it has Animated GIF or video !
										ArrayList<String> urls = ImageUrlParser.extractUrls(shownTouit, true);
										// For this kind of picture the badge follows VideoLoader's
										// cache: it is shown only when the cached info has a
										// "video" key, and missing or empty info hides it.
										if (pic.isMoby())
										{
											Map<String, Object> videoInfo = urls.size() > previewIndex ? VideoLoader.getCache().get(urls.get(previewIndex)) : null;

											if (videoInfo != null && !videoInfo.isEmpty())
											{
												if (videoInfo.containsKey("video"))
												{
													videoBadges[previewIndex].setVisibility(View.VISIBLE);
												} else
												{
													videoBadges[previewIndex].setVisibility(View.GONE);
												}
											} else
											{
												videoBadges[previewIndex].setVisibility(View.GONE);
											}
										} else {

											// Note the precedence: the isStreamUrl test is inside
											// the bounds check, so urls.get(previewIndex) runs
											// only when the list is long enough.
											if(urls.size() >= previewIndex+1 && (urls.get(previewIndex).contains(".mp4") || urls.get(previewIndex).contains("gif") || ImageUrlParser.isVideoUrl(urls.get(previewIndex)) || urls.get(previewIndex).contains(".m3u8") || ImageUrlParser.isStreamUrl(urls.get(previewIndex)))) {
												videoBadges[previewIndex].setVisibility(View.VISIBLE);
											}  else if (urls.size() > previewIndex && pic.isInstagram()) {
												Map<String, Object> videoInfo = MetadataCache.getCached(urls.get(previewIndex));

												if (videoInfo != null && !videoInfo.isEmpty())
												{
													if (videoInfo.containsKey("video"))
													{
														videoBadges[previewIndex].setVisibility(View.VISIBLE);
													} else
													{
														videoBadges[previewIndex].setVisibility(View.GONE);
													}
												} else {
													videoBadges[previewIndex].setVisibility(View.GONE);
												}
											} else if (urls.size() > previewIndex && pic.isPeriscope()) {
												Map<String, Object> videoInfo = MetadataCache.getCached(urls.get(previewIndex));

												if (videoInfo != null && !videoInfo.isEmpty())
												{
													if (videoInfo.containsKey("video"))
													{
														videoBadges[previewIndex].setVisibility(View.VISIBLE);
													} else
													{
														videoBadges[previewIndex].setVisibility(View.GONE);
													}
												} else {
													videoBadges[previewIndex].setVisibility(View.GONE);
												}
											}
											else {
												videoBadges[previewIndex].setVisibility(View.GONE);
											}
										}
                                    }
								}
							}
						});
	                    
					}
					@Override
					public void track(Future<?> task) {
						// Cancels the slot's earlier task so that a rebind keeps only the newest
						// load for that slot.
						if (loadTasks[previewIndex]!=null) {
							loadTasks[previewIndex].cancel(true);
						}
						loadTasks[previewIndex] = task;
					}
				}, t, url);
				displayed++;
				// Stops after the third URL or once maxPictures is reached. Because the check
				// follows the increment, 5 URLs with maxPictures 2 fill slots 0 and 1, and
				// maxPictures 0 still fills slot 0.
				if (displayed>2 || displayed>=maxPictures)
                    break;
			}
        }
        
        setVisibility(displayed==0 ? View.GONE : View.VISIBLE);

        // hide previews views not used
		for (; displayed<3; displayed++) {
			urlCache.remove(previewViews[displayed].toString());
			previewViews[displayed].setTag(null);
			previewViews[displayed].setImageBitmap(null);
			previewViews[displayed].setVisibility(View.GONE);
			previewViews[displayed].setOnClickListener(null);
			previewViews[displayed].setOnLongClickListener(null);
			// hide video badge
			videoBadges[displayed].setVisibility(View.GONE);
		}
    }
}
