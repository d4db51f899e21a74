/*
 * Supplies one pager page per media link of a touit, or of a single image, and picks a video or
 * picture fragment for each position. urls and browseUrls are parallel lists indexed by page.
 * getItem builds a fragment from them, instantiateItem reattaches it and wires in the host dialog,
 * and destroyItem unwires it. setTouitImages starts a URL parser for each page, and each result
 * replaces that page's urls entry and marks the page in loadedPositions. The next
 * notifyDataSetChanged makes getItemPosition push the new URL into the matching fragment, and
 * finishUpdate then clears the marks.
 */
package com.bridatra.touiteur.pictures;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.github.chrisbanes.photoview.OnScaleChangedListener;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.User;
import com.bridatra.touiteur.AccountRegistry;
import com.bridatra.touiteur.pictures.metadata.MetadataCache;
import com.bridatra.touiteur.pictures.metadata.opengraph.OpenGraphLoader;
import com.bridatra.touiteur.pictures.metadata.video.VideoLoader;
import com.bridatra.touiteur.pictures.video.DirectVideoFragment;
import com.bridatra.touiteur.pictures.video.EmbeddedVideoFragment;
import com.bridatra.touiteur.pictures.video.VideoPageContent;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Future;

final class MultiImagePagerAdapter extends FragmentPagerAdapter {

    /**
     * Dialog given to every attached page as its actions listener: picture pages receive it as
     * actionsListener, video pages through setPicture.
     */
    private final ImagePreviewDialog host;

    public MultiImagePagerAdapter(ImagePreviewDialog host, FragmentManager fm) {
        super(fm);
        this.host = host;
    }

    /**
     * Media URL shown on each page; it is package-visible and rewritten by parse results. Index i
     * pairs with browseUrls[i], and a null list means zero pages.
     */
    ArrayList<String> urls;
    /**
     * Link for each page. It classifies the page as YouTube, Instagram, Moby or Periscope, and it
     * is the key getItemPosition matches fragments against.
     */
    private ArrayList<String> browseUrls;
    /**
     * Receiving account of the touit, resolved through AccountRegistry for every picture page;
     * null for a single image.
     */
    private User<?> accounts;

    /**
     * Pages whose parse has finished since the last finishUpdate. Each is stored with key and
     * value equal to its index, so get(i, -1) != -1 tests membership.
     */
    private final SparseIntArray loadedPositions = new SparseIntArray();
    /**
     * Latest parse future for each page index, padded with nulls up to the highest index seen.
     */
    private final ArrayList<Future<?>> loadTasks = new ArrayList<Future<?>>();

    /**
     * Page the viewer was opened on; only that page's video fragment is told it is current.
     * setTouitImages sets it, and setSingleImage leaves it as it was.
     */
    private int currentPosition = 0;

    /**
     * Handed to every newly created picture page when non-null.
     */
    OnScaleChangedListener scaleListener;

    /**
     * Page indicator, which notifyDataSetChanged shows only when there are two or more pages.
     */
    View indicatorView;
    /**
     * Copied onto each embedded video fragment, both when it is created and when it is reattached.
     */
    Boolean autoPlay = false;

    @Override
    public final Parcelable saveState() {
        Bundle saved = new Bundle();
        saved.putParcelable("multiimage:parent", super.saveState());
        saved.putStringArrayList("multiimage:urls", urls);
        saved.putStringArrayList("multiimage:browseurls", browseUrls);
        saved.putParcelable("multiimage:accounts", accounts);
        return saved;
    }

    @Override
    public final void restoreState(Parcelable state, ClassLoader loader) {
        // Any state that is not a Bundle is ignored and leaves every field as it was.
        if (state instanceof Bundle) {
            Bundle saved = (Bundle) state;
            // Set before any read so that the nested parent state and the User parcelable are
            // unmarshalled with the given class loader.
            saved.setClassLoader(loader);

            super.restoreState(saved.getParcelable("multiimage:parent"), loader);
            urls = saved.getStringArrayList("multiimage:urls");
            browseUrls = saved.getStringArrayList("multiimage:browseurls");
            accounts = saved.getParcelable("multiimage:accounts");
        }
    }

    @Override
    public final Fragment getItem(int position) {
        String path = urls.get(position);
        Uri uri = Uri.parse(path);
        String browseUrl = browseUrls.get(position);

        if (ImageUrlParser.isYoutubeUrl(browseUrl)) {
            DirectVideoFragment videoFragment = new DirectVideoFragment();

            // YouTube pages play the browse link, not the media URL.
            videoFragment.setMediaUrl(browseUrl);
            videoFragment.setCurrent(isCurrentPosition(position));

            return videoFragment;
        } else {
            // The extension may appear in the raw string or in the parsed URI path, so both are
            // checked.
            if (path.contains(".m3u8")
                    || (uri.getPath() != null && uri.getPath().contains(".m3u8"))) {
                EmbeddedVideoFragment videoFragment = new EmbeddedVideoFragment();
                videoFragment.autoPlay = autoPlay;
                videoFragment.setMediaUrl(path);
                videoFragment.setCurrent(isCurrentPosition(position));
                return videoFragment;
            } else if (path.contains(".mp4") || (uri.getPath() != null && uri.getPath().contains(".mp4"))) {
                EmbeddedVideoFragment videoFragment = new EmbeddedVideoFragment();
                videoFragment.autoPlay = autoPlay;
                videoFragment.setMediaUrl(path);
                videoFragment.setCurrent(isCurrentPosition(position));
                return videoFragment;
            } else if (ImageUrlParser.isInstagramPost(browseUrl)) {
                // Reads the cache only. With no entry or an empty one, the page falls back to a
                // picture of the original URLs. With a "video" key it plays that URL; otherwise it
                // shows the "image" value as both the picture and the browse URL.
                Map<String, Object> metadata = OpenGraphLoader.getCached(browseUrl);

                if (metadata != null && !metadata.isEmpty()) {
                    if (metadata.containsKey("video")) {
                        EmbeddedVideoFragment videoFragment = new EmbeddedVideoFragment();
                        videoFragment.autoPlay = autoPlay;
                        videoFragment.setMediaUrl((String) metadata.get("video"));
                        videoFragment.setCurrent(isCurrentPosition(position));
                        return videoFragment;
                    } else {
                        PicturePreviewFragment fragment = new PicturePreviewFragment();
                        if (scaleListener != null) {
                            fragment.scaleListener = scaleListener;
                        }
                        fragment.setPicture((String) metadata.get("image"), (String) metadata.get("image"), AccountRegistry.getInstance().getAccountByUser(accounts));
                        return fragment;
                    }
                } else {
                    PicturePreviewFragment fragment = new PicturePreviewFragment();
                    if (scaleListener != null) {
                        fragment.scaleListener = scaleListener;
                    }
                    fragment.setPicture(path, browseUrls.get(position), AccountRegistry.getInstance().getAccountByUser(accounts));
                    return fragment;
                }
            } else if (ImageUrlParser.isMoby(browseUrl)) {
                // Same rules as the Instagram branch, read from the video metadata cache.
                Map<String, Object> metadata = VideoLoader.getCached(browseUrl);

                if (metadata != null && !metadata.isEmpty()) {
                    if (metadata.containsKey("video")) {
                        EmbeddedVideoFragment videoFragment = new EmbeddedVideoFragment();
                        videoFragment.autoPlay = autoPlay;
                        videoFragment.setMediaUrl((String) metadata.get("video"));
                        videoFragment.setCurrent(isCurrentPosition(position));
                        return videoFragment;
                    } else {
                        PicturePreviewFragment fragment = new PicturePreviewFragment();
                        if (scaleListener != null) {
                            fragment.scaleListener = scaleListener;
                        }
                        fragment.setPicture((String) metadata.get("image"), (String) metadata.get("image"), AccountRegistry.getInstance().getAccountByUser(accounts));
                        return fragment;
                    }
                } else {
                    PicturePreviewFragment fragment = new PicturePreviewFragment();
                    if (scaleListener != null) {
                        fragment.scaleListener = scaleListener;
                    }
                    fragment.setPicture(path, browseUrls.get(position), AccountRegistry.getInstance().getAccountByUser(accounts));
                    return fragment;
                }
            } else if (ImageUrlParser.isPeriscopeUrl(browseUrl)) {
                // Same rules again, read from the general metadata cache.
                Map<String, Object> metadata = MetadataCache.getCached(browseUrl);

                if (metadata != null && !metadata.isEmpty()) {
                    if (metadata.containsKey("video")) {
                        EmbeddedVideoFragment videoFragment = new EmbeddedVideoFragment();
                        videoFragment.autoPlay = autoPlay;
                        videoFragment.setMediaUrl((String) metadata.get("video"));
                        videoFragment.setCurrent(isCurrentPosition(position));
                        return videoFragment;
                    } else {
                        PicturePreviewFragment fragment = new PicturePreviewFragment();
                        if (scaleListener != null) {
                            fragment.scaleListener = scaleListener;
                        }
                        fragment.setPicture((String) metadata.get("image"), (String) metadata.get("image"), AccountRegistry.getInstance().getAccountByUser(accounts));
                        return fragment;
                    }
                } else {
                    PicturePreviewFragment fragment = new PicturePreviewFragment();
                    if (scaleListener != null) {
                        fragment.scaleListener = scaleListener;
                    }
                    fragment.setPicture(path, browseUrls.get(position), AccountRegistry.getInstance().getAccountByUser(accounts));
                    return fragment;
                }
            } else {
                PicturePreviewFragment fragment = new PicturePreviewFragment();
                if (scaleListener != null) {
                    fragment.scaleListener = scaleListener;
                }

                fragment.setPicture(path, browseUrls.get(position), AccountRegistry.getInstance().getAccountByUser(accounts));

                return fragment;
            }
        }
    }

    /**
     * Reattaches the fragment the FragmentManager holds for this position, or gets a new one from
     * getItem. It then sets the host wiring again, because destroyItem clears it, together with
     * the current flag and autoPlay. Each cast assumes the type getItem would choose, so the tests
     * here must stay in step with getItem's order.
     */
    @Override
    @NonNull
    public final Object instantiateItem(@NonNull ViewGroup container, int position) {
        Uri uri = Uri.parse(urls.get(position));
        String path = urls.get(position);

        if (ImageUrlParser.isYoutubeUrl(browseUrls.get(position))) {
            DirectVideoFragment videoFragment = (DirectVideoFragment) super.instantiateItem(container, position);
            videoFragment.setCurrent(isCurrentPosition(position));
            videoFragment.setPicture(host);
            return videoFragment;
        } else {
            if (path.contains(".m3u8")
                    || (uri.getPath() != null && uri.getPath().contains(".m3u8"))) {
                EmbeddedVideoFragment videoFragment = (EmbeddedVideoFragment) super.instantiateItem(container, position);
                videoFragment.autoPlay = autoPlay;
                videoFragment.setCurrent(isCurrentPosition(position));
                videoFragment.setPicture(host);
                return videoFragment;
            } else if (path.contains(".mp4") || (uri.getPath() != null && uri.getPath().contains(".mp4"))) {
                EmbeddedVideoFragment videoFragment = (EmbeddedVideoFragment) super.instantiateItem(container, position);
                videoFragment.autoPlay = autoPlay;
                videoFragment.setCurrent(isCurrentPosition(position));
                videoFragment.setPicture(host);
                return videoFragment;
            } else if (ImageUrlParser.isInstagramPost(browseUrls.get(position))) {
                Map<String, Object> metadata = OpenGraphLoader.getCached(browseUrls.get(position));

                // Mirrors getItem: only non-empty cached metadata with a "video" key produced a
                // video fragment, so every other case holds a PicturePreviewFragment.
                if (metadata != null && !metadata.isEmpty() && metadata.containsKey("video")) {
                    EmbeddedVideoFragment videoFragment = (EmbeddedVideoFragment) super.instantiateItem(container, position);
                    videoFragment.autoPlay = autoPlay;
                    videoFragment.setCurrent(isCurrentPosition(position));
                    videoFragment.setPicture(host);
                    return videoFragment;
                } else {
                    // Picture pages only get the listener here; their scale listener and picture
                    // were set when getItem created them.
                    PicturePreviewFragment fragment = (PicturePreviewFragment) super.instantiateItem(container, position);

                    fragment.actionsListener = host;

                    return fragment;
                }
            } else if (ImageUrlParser.isMoby(browseUrls.get(position))) {
                Map<String, Object> metadata = VideoLoader.getCached(browseUrls.get(position));

                if (metadata != null && !metadata.isEmpty() && metadata.containsKey("video")) {
                    EmbeddedVideoFragment videoFragment = (EmbeddedVideoFragment) super.instantiateItem(container, position);
                    videoFragment.autoPlay = autoPlay;
                    videoFragment.setCurrent(isCurrentPosition(position));
                    videoFragment.setPicture(host);
                    return videoFragment;
                } else {
                    PicturePreviewFragment fragment = (PicturePreviewFragment) super.instantiateItem(container, position);

                    fragment.actionsListener = host;

                    return fragment;
                }
            } else if (ImageUrlParser.isPeriscopeUrl(browseUrls.get(position))) {
                Map<String, Object> metadata = MetadataCache.getCached(browseUrls.get(position));

                if (metadata != null && !metadata.isEmpty() && metadata.containsKey("video")) {
                    EmbeddedVideoFragment videoFragment = (EmbeddedVideoFragment) super.instantiateItem(container, position);
                    videoFragment.autoPlay = autoPlay;
                    videoFragment.setCurrent(isCurrentPosition(position));
                    videoFragment.setPicture(host);
                    return videoFragment;
                } else {
                    PicturePreviewFragment fragment = (PicturePreviewFragment) super.instantiateItem(container, position);

                    fragment.actionsListener = host;

                    return fragment;
                }
            } else {
                PicturePreviewFragment fragment = (PicturePreviewFragment) super.instantiateItem(container, position);

                fragment.actionsListener = host;

                return fragment;
            }
        }
    }

    /**
     * Refreshes pages after a parse result. With nothing in loadedPositions it returns the
     * superclass answer. Otherwise it looks for a finished position i whose browse URL equals the
     * fragment's URL (imageUrl for pictures, getMediaUrl for videos), pushes the new urls[i] into
     * the fragment and returns i. Example: a picture page whose imageUrl is "b", with
     * browseUrls[2] = "b" and 2 loaded, gets setPicture(urls[2], "b", ...) and the result 2.
     */
    @Override
    public final int getItemPosition(Object object) {
        int ret = super.getItemPosition(object);

        if (this.loadedPositions.size() > 0) {
            // Every page object is assumed to be either a PicturePreviewFragment or a
            // VideoPageContent.
            Fragment fragment = (Fragment) object;
            for (int i = 0; i < browseUrls.size(); i++) {
                String url;
                boolean isPicture = fragment instanceof PicturePreviewFragment;
                if (isPicture) {
                    url = ((PicturePreviewFragment) fragment).imageUrl;
                } else {
                    url = ((VideoPageContent) fragment).getMediaUrl();
                }
                if (browseUrls.get(i).equals(url) && this.loadedPositions.get(i, -1) != -1) {
                    if (isPicture) {
                        ((PicturePreviewFragment) fragment).setPicture(urls.get(i), browseUrls.get(i), AccountRegistry.getInstance().getAccountByUser(accounts));
                    } else if (fragment instanceof VideoPageContent) {
                        // Matches getItem: YouTube pages play the browse link, and other videos
                        // play the resolved media URL.
                        if (ImageUrlParser.isYoutubeUrl(url)) {
                            ((VideoPageContent) fragment).setMediaUrl(browseUrls.get(i));
                        } else {
                            ((VideoPageContent) fragment).setMediaUrl(urls.get(i));
                        }
                        ((VideoPageContent) fragment).setCurrent(isCurrentPosition(i));
                    }
                    // Only the first matching position is applied.
                    ret = i;
                    break;
                }
            }
        }

        return ret;
    }

    @Override
    public final void finishUpdate(@NonNull ViewGroup container) {
        super.finishUpdate(container);
        // Clears the marks once the pager has applied a data change. Later position queries then
        // return the superclass answer until another parse finishes.
        this.loadedPositions.clear();
    }

    @Override
    public final void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        super.destroyItem(container, position, object);
        // Drops the host reference from a removed page; any page that is not a picture is treated
        // as VideoPageContent.
        if (object instanceof PicturePreviewFragment) {
            ((PicturePreviewFragment) object).actionsListener = null;
        } else {
            ((VideoPageContent) object).setPicture((PreviewActionsListener) null);
        }
    }

    @Override
    public final int getCount() {
        // Zero pages before any setter has run, or after a restore that carried no list.
        if (this.urls == null)
            return 0;

        return urls.size();
    }

    /**
     * Shows one page with no account and no URL parsing; currentPosition keeps its previous value.
     */
    public final void setSingleImage(String image, String browse) {
        urls = new ArrayList<>(1);
        urls.add(image);
        browseUrls = new ArrayList<>(1);
        browseUrls.add(browse);
        accounts = null;
        notifyDataSetChanged();
    }

    public final void setTouitImages(final TimeStampedTouit<?> touit, final int position) {
        // Page the viewer opens on, which isCurrentPosition uses for video pages.
        this.currentPosition = position;

        urls = ImageUrlParser.extractUrls(touit, true);
        // Pages pair urls[i] with browseUrls[i], so both extractions must yield lists of the same
        // length for getItem's lookups.
        browseUrls = new ArrayList<>(urls.size());
        browseUrls.addAll(ImageUrlParser.getBrowseUrls(touit));
        accounts = touit.getReceiverAccount();
        for (int i = 0; i < urls.size(); i++) {
            final int index = i;
            // Starts one parser per page. Each reports its result through onParsed and hands its
            // task to track, both keyed by the captured index.
            new ImageUrlParser(new ImageUrlParser.UrlParseListener() {
                @Override
                public <N> void onParsed(ImageUrlParser<N> tag, TimeStampedTouit<N> touit, boolean hasImage) {
                    // The page is marked even when no URL results, so the next getItemPosition
                    // pass may refresh it with the unchanged entry.
                    loadedPositions.put(index, index);

                    String browseUrl;

                    // Prefers the resolved URL; otherwise it asks for the variant sized to the
                    // screen width.
                    if (!TextUtils.isEmpty(tag.getResolvedUrl())) {
                        browseUrl = tag.getResolvedUrl();
                    } else browseUrl = tag.getUrlForSize(ImageUrlParser.getScreenWidth());

                    // An empty result keeps the original URL and triggers no update.
                    if (!TextUtils.isEmpty(browseUrl)) {
                        urls.set(index, browseUrl);
                        notifyDataSetChanged();
                    }
                }

                @Override
                public void track(Future<?> task) {
                    // only the latest parse task per page is kept
                    if (loadTasks.size() > index && loadTasks.get(index) != null)
                        loadTasks.get(index).cancel(true);

                    // Pads with nulls so that set(index) is in range. For example, size 1 with
                    // index 3 adds three nulls, giving size 4.
                    while (loadTasks.size() <= index) {
                        loadTasks.add(null);
                    }
                    loadTasks.set(index, task);
                }
            }, touit, urls.get(i));
        }

        // Shows the unparsed URLs at once; each parse result brings its own update later.
        notifyDataSetChanged();
    }

    @Override
    public final void notifyDataSetChanged() {
        super.notifyDataSetChanged();

        // The indicator is visible only with two or more pages, and a null urls list counts as
        // none.
        if (this.indicatorView != null) {
            this.indicatorView.setVisibility((this.urls != null && this.urls.size() >= 2) ? View.VISIBLE : View.GONE);
        }
    }

    private boolean isCurrentPosition(int position) {
        return position == currentPosition;
    }
}
