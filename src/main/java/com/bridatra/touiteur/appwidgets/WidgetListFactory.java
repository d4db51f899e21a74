/*
 * Supplies the rows of a collection app widget. onDataSetChanged reads the widget's configured
 * column, picks the touit types, page size and touit pool for it, and swaps in a fresh database
 * cursor; getViewAt then turns the cursor row at a position into a RemoteViews with text, sender,
 * badges, reply names, time, account colour, retweet marker, avatar and click fill-in intent.
 * Avatars come from the Volley bitmap cache or from a queued ImageRequest whose callback writes
 * into the same RemoteViews, and getViewAt polls loadedPositions briefly so that callback can land
 * before the row is returned. nameFormatter is assigned only from onPreferenceChanged when
 * NameDisplay reports a change.
 */
package com.bridatra.touiteur.appwidgets;

import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.android.volley.toolbox.ImageRequest;
import com.bridatra.preferences.FontScale;
import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.SocialApi;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.TouitBuilderFactory;
import com.bridatra.socialapi.facebook.FacebookTouitPool;
import com.bridatra.socialapi.facebook.TouitListDBFacebookWall;
import com.bridatra.socialapi.twitter.TouitListDBTweets;
import com.bridatra.socialapi.twitter.TouitListDMs;
import com.bridatra.socialapi.twitter.TouitListMentions;
import com.bridatra.socialapi.twitter.TouitTweet;
import com.bridatra.socialapi.twitter.TwitterTouitPool;
import com.bridatra.touiteur.AccountRegistry;
import com.bridatra.touiteur.UserPreferences;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.TouitDatabase;
import com.bridatra.touiteur.Touiteur;
import com.bridatra.touiteur.UserColorsDatabase;
import com.bridatra.touiteur.helpers.ReplyRecipientsClickListener;
import com.bridatra.touiteur.pictures.volley.BitmapLruCache;
import com.bridatra.touiteur.pictures.volley.VolleySingleton;
import com.bridatra.touiteur.touits.RemoteViewBadges;
import com.bridatra.touiteur.touits.TouitNameFormatter;

import java.util.ArrayList;
import java.util.List;

final class WidgetListFactory implements RemoteViewsService.RemoteViewsFactory, FontScale.PreferenceChangeListener {
    private final int widgetId;
    private TouitNameFormatter nameFormatter;
    private Cursor cursor;
    private TouitBuilderFactory<?> touitPool;
    /**
     * Per-position avatar flag: false while pending, true once a cache hit, network response or
     * error has been handled. getViewAt writes it and polls it, and the Volley callbacks set it.
     */
    final SparseBooleanArray loadedPositions = new SparseBooleanArray(50);
    Handler mainHandler = new Handler(Looper.getMainLooper());

    public WidgetListFactory(int widgetId) {
        this.widgetId = widgetId;
    }

    @Override
    public final void onCreate() {
        // Only NameDisplay is subscribed to, so other preference changes don't reach
        // onPreferenceChanged through this registration.
        List<UserPreferences> options = new ArrayList<>();
        options.add(UserPreferences.NameDisplay);
        UserPreferences.getInstance().registerListener(this, options);

        // The first load runs on its own thread so onCreate returns without waiting on the
        // database query.
        new Thread(new Runnable() {
            @Override
            public void run() {
                onDataSetChanged();
            }
        }).start();
    }

    @Override
    public final void onDataSetChanged() {
        try {
            // Falls back to a default config when none is stored for this widget id.
            WidgetConfig config = WidgetConfigManager.getInstance().getWidgetConfigOrDefault(widgetId);
            final WidgetColumn mode = config.getColumn();
            // Without a column or column type the method returns early, leaving the existing
            // cursor and pool, so the list keeps showing its previous rows.
            if (mode == null) {
                AppLogger.getInstance().info(config + " no mode for " + widgetId + " cursor:" + cursor);
                return;
            }
            if (mode.type == null) {
                AppLogger.getInstance().verbose(config + " no data for " + widgetId + " cursor:" + cursor);
                return;
            }

            // pageSize caps the rows queried: 48 for both timeline modes, 16 for messages, 32 for
            // mentions and the Facebook wall.
            TouitBuilderFactory<?> pool = null;
            int[] loadedTouits = null;
            int pageSize = 32;
            switch (mode.type) {
                case TIMELINE:
                    loadedTouits = TouitListDBTweets.TYPES_LOAD_NORMAL;
                    pool = new TwitterTouitPool();
                    pageSize = 48;
                    break;

                case MENTIONS:
                    loadedTouits = TouitListMentions.TYPES_LOAD;
                    pool = new TwitterTouitPool();
                    break;

                case MESSAGES:
                    pageSize = 16;
                    loadedTouits = TouitListDMs.TYPES_LOAD;
                    pool = new TwitterTouitPool();
                    break;

                case TIMELINE_MENTIONS:
                    pageSize = 48;
                    loadedTouits = TouitListDBTweets.TYPES_LOAD_MENTION;
                    pool = new TwitterTouitPool();
                    break;

                case FACEBOOK:
                    loadedTouits = TouitListDBFacebookWall.TYPES_LOAD;
                    pool = new FacebookTouitPool();
                    break;

                default:
                    break;
            }

            // The old cursor is closed only after cursor points at the replacement, and not at all
            // when the query hands back the same object.
            final Cursor oldCursor = cursor;
            cursor = TouitDatabase.getInstance().queryTouitCursor(mode.account, loadedTouits, pageSize);
            if (oldCursor != null && oldCursor != cursor)
                oldCursor.close();
            AppLogger.getInstance().verbose(WidgetListFactory.this + " widget:" + config + " for " + widgetId + " using cursor:" + cursor + " mode:" + mode);
            // The pool is swapped only when none is set yet or the new one is of another class; a
            // same-class pool is kept, and a null pool never replaces an existing one.
            if (touitPool == null) {
                touitPool = pool;
            } else if (pool != null && !pool.getClass().isInstance(touitPool)) {
                touitPool = pool;
            }
        } catch (SQLException e) {
            AppLogger.getInstance().warning("can't load widget data in " + widgetId, e);
        } catch (TouitDatabase.TouitQueryException e) {
            AppLogger.getInstance().info("filter error on widget " + widgetId, e);
        }
    }

    @Override
    public final void onDestroy() {
    }

    @Override
    public final int getCount() {
        try {
            // A null cursor, or one whose count throws SQLException, reports an empty list.
            return cursor == null ? 0 : cursor.getCount();
        } catch (SQLException e) {
        }
        return 0;
    }

    @Override
    public final RemoteViews getViewAt(final int position) {
        // Each call builds a fresh RemoteViews, so nothing carries over from a previous row.
        final RemoteViews views = new RemoteViews(Touiteur.appContext.getPackageName(), R.layout.widget_list_element);

        synchronized (this.loadedPositions) {
            // Mark the avatar as pending before anything can queue a request whose callback flips
            // the flag to true.
            this.loadedPositions.put(position, false);
        }

        try {
            // A position past the cursor's end leaves the row blank; any exception while binding
            // is swallowed by the outer catch, and whatever was set so far is returned.
            if (this.cursor.moveToPosition(position)) {
                TouitDatabase db = TouitDatabase.getInstance();
                final TimeStampedTouit data = db.loadTouit(this.cursor, this.touitPool, true);
                if (data != null) {
                    views.setTextViewText(R.id.TextTouitText, data.getDisplayText());
                    views.setTextViewText(R.id.TextTouitSender, this.nameFormatter.format(data, false, false, false, false));

                    final RemoteViewBadges b = new RemoteViewBadges(views);
                    b.bindBadges(data);

                    final List<String> dataNames;
                    // The reply line shows only when the display text carries names and the raw
                    // text does not start with "RT ": "RT @a hi" hides it while "@a hi" shows it,
                    // and a null raw text with names still shows it.
                    if ((dataNames = data.getDisplayText().names) != null && (data.getText() == null || data.getText().indexOf("RT ") != 0)) {
                        views.setViewVisibility(R.id.replyContainer, View.VISIBLE);
                        final ReplyRecipientsClickListener replyClickListener = new ReplyRecipientsClickListener(null);
                        // Only a TouitTweet row carries an in-reply-to user; other rows get none.
                        replyClickListener.inReplyToUser = data instanceof TouitTweet && null != ((TouitTweet) data).getInreplyto() ? "@" + ((TouitTweet) data).getInreplyto() : null;
                        // setup reports the recipients through the callback, and setReplyText
                        // writes only its second argument, the formatted text, into
                        // replyContainer.
                        replyClickListener.setup(Touiteur.appContext.getApplicationContext(), data.getText(), data.getDisplayText().names, null, (userNames, names, users) -> WidgetListFactory.setReplyText(views, userNames, names, users));
                    } else
                        views.setViewVisibility(R.id.replyContainer, View.GONE);

                    views.setTextViewText(R.id.TextTouitTime, SocialApi.formatTouitTime(UserPreferences.getInstance().getValue(UserPreferences.FancyTime), data.getDate()));

                    // The colour marker appears only when the receiving network has several
                    // authorized accounts and this account has a stored colour; a stored 0 falls
                    // back to Account.DEFAULT_COLOR.
                    if (AccountRegistry.getInstance().hasMultipleAuthorizedAccounts(data.getReceiverAccount().getNetworkClass()) && UserColorsDatabase.getInstance().containsKey(data.getReceiverAccount())) {
                        int nAccountColor = UserColorsDatabase.getInstance().getColor(data.getReceiverAccount());
                        if (nAccountColor == 0)
                            nAccountColor = Account.DEFAULT_COLOR;
                        // The colour is passed to RemoteViews as a 2x2 bitmap flood-filled with
                        // it.
                        final Bitmap unreadBitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
                        final Canvas canvas = new Canvas(unreadBitmap);
                        canvas.drawColor(nAccountColor);
                        views.setImageViewBitmap(R.id.ImageUnread, unreadBitmap);
                        views.setViewVisibility(R.id.ImageUnread, View.VISIBLE);
                    } else
                        views.setViewVisibility(R.id.ImageUnread, View.GONE);

                    // show how it was received
                    int retweetDrawable = 0;
                    // A retweeter takes precedence; failing that, rows of type 2 get the mention
                    // icon, and all others get no marker.
                    if (data instanceof TouitTweet && null != ((TouitTweet) data).getRetweeter())
                        retweetDrawable = R.drawable.ic_repeat_white_18dp;
                    else if (data.getType() == 2)
                        retweetDrawable = R.drawable.btn_mention_pressed;

                    // With no marker the view is hidden and its bitmap cleared.
                    views.setViewVisibility(R.id.ImageRetweet, 0 != retweetDrawable ? View.VISIBLE : View.GONE);
                    if (0 != retweetDrawable)
                        views.setImageViewResource(R.id.ImageRetweet, retweetDrawable);
                    else
                        views.setImageViewBitmap(R.id.ImageRetweet, null);

                    int loadIconFor = 0;
                    final String pic = data.getSender().getPic(loadIconFor);
                    String picUrl = pic;
                    // our own touits show the avatar of the receiving account
                    if (data.getType() == 3 && ((TouitTweet) data).isOurOwn()) {
                        picUrl = AccountRegistry.getInstance().getAccountByUser(data.getReceiverAccount()).getUser().getPic(loadIconFor);
                    }

                    Bitmap picLoad = null;
                    try {
                        // The key is built from the same URL, avatar size and CENTER_CROP scale
                        // type that the request below uses; any failure building the key or
                        // reading the cache counts as a miss.
                        final String cacheKey = BitmapLruCache.cacheKey(picUrl, Touiteur.appContext.getResources().getDimensionPixelOffset(R.dimen.avatarSize), Touiteur.appContext.getResources().getDimensionPixelOffset(R.dimen.avatarSize), ImageView.ScaleType.CENTER_CROP);
                        picLoad = VolleySingleton.getInstance().bitmapCache.getBitmap(cacheKey);
                    } catch (Exception e) {
                    }
                    // A cache hit sets the flag at once, so the wait loop below exits on its first
                    // check.
                    if (picLoad != null) {
                        views.setImageViewBitmap(R.id.ImageFromTouit, picLoad);
                        this.loadedPositions.put(position, true);
                    } else {
                        // The placeholder shows until the response callback replaces it on this
                        // same RemoteViews; a response arriving after the wait has ended is not
                        // part of the returned row.
                        views.setImageViewResource(R.id.ImageFromTouit, R.drawable.loading_image_placeholder);
                        ImageRequest imageRequest = new ImageRequest(picUrl,
                                response -> {
                                    if (response != null) {
                                        views.setImageViewBitmap(R.id.ImageFromTouit, response);
                                        WidgetListFactory.this.loadedPositions.put(position, true);
                                    }
                                },
                                Touiteur.appContext.getResources().getDimensionPixelOffset(R.dimen.avatarSize),
                                Touiteur.appContext.getResources().getDimensionPixelOffset(R.dimen.avatarSize),
                                ImageView.ScaleType.CENTER_CROP, Bitmap.Config.ARGB_4444,
                                error -> {
                                    error.printStackTrace();
                                    // Errors set the flag as well, so the wait stops early and the
                                    // placeholder stays.
                                    WidgetListFactory.this.loadedPositions.put(position, true);
                                });

                        VolleySingleton.getInstance().imageLoader.a = 0;
                        final VolleySingleton volley = VolleySingleton.getInstance();
                        Touiteur.appContext.getApplicationContext();
                        volley.requestQueue.a(imageRequest);
                    }

                    // The fill-in intent is merged into the click template the widget host holds
                    // for the list.
                    final Intent clickIntent = WidgetContextMenu.buildClickIntent(data);
                    views.setOnClickFillInIntent(R.id.LinearLayoutTweet, clickIntent);
                }
            }
        } catch (final Exception e) {
        }

        // wait up to 400ms for the avatar to be loaded
        try {
            long timeout;
            // Polls every 25 ms, for at most 16 sleeps (400 ms), stopping as soon as the flag is
            // true; a response at 60 ms is seen at the 75 ms check.
            for (timeout = 400; !this.loadedPositions.get(position) && timeout > 0; timeout -= 25) {
                Thread.sleep(25);
            }
            // Cleared after the wait whatever the outcome, so the position starts pending on its
            // next bind.
            this.loadedPositions.put(position, false);
        } catch (final Exception e) {
        }

        return views;
    }

    /**
     * Only replyTo is written; the two lists are ignored.
     */
    private static void setReplyText(final RemoteViews views, List userIds, SpannableStringBuilder replyTo, List userNames) {
        views.setTextViewText(R.id.replyContainer, replyTo);
    }

    @Override
    public final RemoteViews getLoadingView() {
        // Layout shown by the host while a row's RemoteViews is still being built.
        return new RemoteViews(Touiteur.appContext.getPackageName(), R.layout.list_item_loading_widget);
    }

    @Override
    public final int getViewTypeCount() {
        return 2;
    }

    @Override
    public final long getItemId(final int position) {
        return position;
    }

    @Override
    public final boolean hasStableIds() {
        // Ids are plain positions that shift when the cursor changes, so they are declared
        // unstable.
        return false;
    }

    @Override
    public final <K extends FontScale.PreferenceKey> void onPreferenceChanged(final FontScale<K> preference, final K value) {
        // Any NameDisplay change rebuilds the formatter with a fixed blue and grey colour pair;
        // the preference's new value itself isn't read here.
        if (value == UserPreferences.NameDisplay) {
            final int[] colorList = {Touiteur.appContext.getResources().getColor(R.color.plume_textname_blue), Touiteur.appContext.getResources().getColor(R.color.plume_expandable_grey_texts),};
            this.nameFormatter = new TouitNameFormatter(colorList, 2);
        }
    }
}
