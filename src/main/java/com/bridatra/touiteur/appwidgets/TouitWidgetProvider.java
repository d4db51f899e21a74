/*
 * An abstract widget provider that shows one touit at a time out of the newest ten from the local
 * database, with buttons that reach back to the same provider class. onEnabled and onUpdate call
 * refreshWidgets. On a background thread, it loads the touits, clamps the index, lets the subclass
 * bind them, wires the buttons as broadcasts to widgetClass, and pushes the views to every
 * instance. onReceive handles those broadcasts: REFRESH steps the index, the open button starts
 * the app on the carried touit, and the middle button queues a background update. bindTouit fills
 * the text and badges and loads the avatar asynchronously, showing it only if its views are still
 * the newest ones recorded in shownViews.
 */
package com.bridatra.touiteur.appwidgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.bridatra.socialapi.LoadedTouits;
import com.bridatra.socialapi.LoadedTouitsInMemory;
import com.bridatra.socialapi.SocialApi;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.TouitList;
import com.bridatra.socialapi.TouitRow;
import com.bridatra.socialapi.twitter.TouitListDBTweets;
import com.bridatra.socialapi.twitter.TouitTweet;
import com.bridatra.socialapi.twitter.TwitterTouitPool;
import com.bridatra.touiteur.ActivityVisibilityTracker;
import com.bridatra.touiteur.BackgroundTouitStarter;
import com.bridatra.touiteur.UserPreferences;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.Touiteur;
import com.bridatra.touiteur.TouiteurMain;
import com.bridatra.touiteur.TouitDatabase;
import com.bridatra.touiteur.log.PlumeLog;
import com.bridatra.touiteur.pictures.AvatarCache;
import com.bridatra.touiteur.pictures.PictureLoader;
import com.bridatra.touiteur.pictures.RemoteViewsAvatarTarget;
import com.bridatra.touiteur.pictures.RemoteViewsImageTarget;
import com.bridatra.touiteur.touits.RemoteViewBadges;
import com.bridatra.touiteur.touits.TouitNameFormatter;

public abstract class TouitWidgetProvider extends AppWidgetProvider {

    /**
     * Target class for every intent and ComponentName built here; a subclass must set it before
     * any refresh or button broadcast, because a null class cannot build them.
     */
    protected Class<? extends TouitWidgetProvider> widgetClass;

    /** The views of the latest bindTouit: an avatar arriving for older views is not shown. */
    private static volatile RemoteViews shownViews;

    @Override
    public void onEnabled(Context c) {
        PlumeLog.logInfo(TouitWidgetProvider.class, true, "widget enabled, start service in 3s");
        // Index -1 makes the refresh start at the first touit.
        refreshWidgets(c, -1);
    }

    @Override
    public void onUpdate(Context c, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The ids passed in are ignored: the refresh always rebuilds the views and applies them to
        // every instance of widgetClass.
        onEnabled(c);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context==null) {
            // Falls back to the application context so the actions below still have a context to
            // work with.
            PlumeLog.logWtf(TouitWidgetProvider.class, "widget onReceive with an empty context", new IllegalStateException());
            context= Touiteur.appContext;
        }
        // Needed so the touit Parcelable in the open-button extras can be unparceled with this
        // app's classes.
        intent.setExtrasClassLoader(getClass().getClassLoader());
        final String action = intent.getAction();
        Bundle extras = intent.getExtras();

        if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
            // Only a valid id is forwarded, and the early return keeps the base class from
            // dispatching the deletion again.
            int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            if (appWidgetId!=AppWidgetManager.INVALID_APPWIDGET_ID)
                onDeleted(context, new int[] {appWidgetId});
            return;
        } else if ("com.bridatra.touiteur.action.REFRESH".equals(action)) {
            // The index the last refresh showed is advanced by one, and anything past 9 wraps to
            // 0. A missing extra (-1) becomes 0. With only 4 touits, index 3 becomes 4, and
            // refreshWidgets clamps it back to 3.
            int i = intent.getIntExtra("currentIndex", -1);
            i++;
            if (i>9) i=0;
            refreshWidgets(context, i);
            return;
        } else if (action.equalsIgnoreCase("com.bridatra.touiteur.action.TOUITEUR_OPENBUTTON")) {
            if (UserPreferences.getInstance().getBoolean(UserPreferences.WidgetToast)) {
                Toast toastFinal = Toast.makeText(context, R.string.widget_start, Toast.LENGTH_SHORT);
                toastFinal.show();
            }
            TimeStampedTouit touit = intent.getParcelableExtra("com.bridatra.touiteur.appwidgets.extra.touit");
            // createIntent may return null, in which case nothing is started.
            Intent open = TouiteurMain.createIntent(touit, true);
            PlumeLog.logDebug(TouitWidgetProvider.class, "launch from widget : "+touit);
            if (open!=null) {
                // NEW_TASK is required because the activity is started from a receiver context
                // rather than an activity.
                open.setFlags(open.getFlags()|Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(open);
            }
            return;
        } else if (action.equalsIgnoreCase("com.bridatra.touiteur.action.TOUITEUR_MIDDLEBUTTON")) {
            if (UserPreferences.getInstance().getBoolean(UserPreferences.WidgetToast)) {
                Toast toastFinal = Toast.makeText(context, R.string.main_refreshing, Toast.LENGTH_SHORT);
                toastFinal.show();
            }
            // The caller name is only used in the log line.
            String caller = widgetClass.getSimpleName();
            PlumeLog.logVerbose(TouitWidgetProvider.class, "Launching Service from "+caller);
            BackgroundTouitStarter.enqueueUpdate(true);
            return;
        }
        // Any other action, such as the standard update or enable broadcasts, goes to the base
        // dispatch, which calls onUpdate or onEnabled.
        super.onReceive(context, intent);
    }

    private void refreshWidgets(final Context context, final int startIndex) {
        // While the app is on screen, nothing is loaded, bound or wired.
        if (ActivityVisibilityTracker.getInstance().isVisible()) {
            PlumeLog.logInfo(TouitWidgetProvider.class, "Don't update the widget display, the app is visible");
            return;
        }
        // The database read and the view building run on a new thread, off the thread that
        // delivered the broadcast.
        new Thread() {
            @Override
            public void run() {
                // Construct the RemoteViews object
                RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widgetsmall);

                int currentIndex = startIndex<0?0:startIndex;

                LoadedTouitsInMemory.Builder tweetBuilder = new LoadedTouitsInMemory.Builder<>(TouitList.SortOrder.NEWER_FIRST, 10);
                final TwitterTouitPool touitPool = new TwitterTouitPool();
                // Loads one page from offset 0 with at most 10 entries, limited to the mention
                // load types.
                TouitDatabase.getInstance().loadTouitsPage(tweetBuilder, 0, 10, null, TouitListDBTweets.TYPES_LOAD_MENTION, touitPool);
                LoadedTouits touits = tweetBuilder.buildWith(null);

                // Clamps to the last touit. An empty list gives -1, which is saved in the REFRESH
                // extra, so the next tap restarts at 0.
                int currentTouit = currentIndex<touits.size()?currentIndex:touits.size()-1;

                if (touits.size()>0) {
                    Intent clickIntent = new Intent(context, widgetClass);
                    clickIntent.setAction("com.bridatra.touiteur.action.TOUITEUR_OPENBUTTON");
                    clickIntent.putExtra("com.bridatra.touiteur.appwidgets.extra.touit", (TimeStampedTouit) touits.get(currentTouit));

                    // PendingIntent matching ignores extras, so an existing one for this action
                    // would keep the old touit. The lookup, cancel and re-creation make the new
                    // extra the one delivered.
                    PendingIntent pendingIntentOFC = PendingIntent.getBroadcast(
                            context, 0, clickIntent, PendingIntent.FLAG_IMMUTABLE);
                    if (pendingIntentOFC!=null) {
                        pendingIntentOFC.cancel();

                        //open touitactivity button
                        pendingIntentOFC = PendingIntent.getBroadcast(
                                context, 0, clickIntent, PendingIntent.FLAG_IMMUTABLE);

                        // Tapping anywhere on the touit area opens the current touit; the subclass
                        // then binds the list around currentTouit.
                        views.setOnClickPendingIntent(R.id.LinearLayoutTweets, pendingIntentOFC);
                        bindTouits(context, views, touits, currentTouit, pendingIntentOFC);
                    }
                }

                Intent wantedIntent = new Intent(context, widgetClass);
                wantedIntent.setAction("com.bridatra.touiteur.action.REFRESH");
                wantedIntent.putExtra("currentIndex", currentTouit);

                // The same cancel and re-create step is done here so the tap carries the
                // currentIndex just computed rather than an older one.
                PendingIntent pendingIntentWR = PendingIntent.getBroadcast(
                        context, 0, wantedIntent, PendingIntent.FLAG_IMMUTABLE);
                if (pendingIntentWR!=null) {
                    pendingIntentWR.cancel();
                }

                pendingIntentWR = PendingIntent.getBroadcast(
                        context, 0, wantedIntent, PendingIntent.FLAG_IMMUTABLE);

                if (pendingIntentWR!=null) {
                    views.setOnClickPendingIntent(R.id.ImageButtonRight, pendingIntentWR);
                }

                Intent refreshIn  = new Intent(context, widgetClass);
                refreshIn.setAction("com.bridatra.touiteur.action.TOUITEUR_MIDDLEBUTTON");
                // This intent has no extras, so an existing PendingIntent with the same action can
                // be reused as is.
                PendingIntent resreshionReau = PendingIntent.getBroadcast(
                        context, 0, refreshIn, PendingIntent.FLAG_IMMUTABLE);

                views.setOnClickPendingIntent(R.id.ImageButtonCenter, resreshionReau);

                //tweet button
                Intent intent = TouiteurWidgetNewTweet.createIntent(context, null, null, null, true);
                intent.setFlags(intent.getFlags()|Intent.FLAG_ACTIVITY_NEW_TASK);
                PendingIntent pendingIntentTI = PendingIntent.getActivity(
                        context, 0 /* no requestCode */, intent, PendingIntent.FLAG_IMMUTABLE);

                views.setOnClickPendingIntent(R.id.ImageButtonLeft, pendingIntentTI);

                // Instruct the widget manager to update the widget
                ComponentName thisWidgetNormal = new ComponentName(context, widgetClass);
                // Every instance of widgetClass receives the same views; any failure, including
                // Errors, is only logged.
                try {
                    AppWidgetManager instance = AppWidgetManager.getInstance(context);
                    instance.updateAppWidget(thisWidgetNormal, views);
                }catch (Throwable e) {
                    PlumeLog.logWarning(TouitWidgetProvider.class, "can't update the widget ", e);
                }
            }
        }.start();
    }

    /**
     * Subclasses lay out the loaded touits around currentTouit; intentFirst is the open-touit
     * intent built for that touit.
     */
    protected abstract void bindTouits(Context context, RemoteViews views, LoadedTouits touits, int currentTouit, PendingIntent intentFirst);

    /**
     * The row must be a TouitTweet, or the cast throws ClassCastException. shownViews is recorded
     * first, so an avatar finishing later for an earlier call is not displayed.
     */
    protected final void bindTouit(final Context context, final RemoteViews views, final TouitRow touit, final PendingIntent intent) {
        final TouitTweet tweet = (TouitTweet) touit;
        shownViews = views;
        views.setTextViewText(R.id.TextTouitText, tweet.getDisplayText());
        views.setTextViewText(R.id.TextTouitSender, new TouitNameFormatter(null, 1).format(tweet, false, false, false, false));
        boolean fancyTime = UserPreferences.getInstance().getBoolean(UserPreferences.FancyTime);
        views.setTextViewText(R.id.TextTouitTime, SocialApi.formatTouitTime(fancyTime, tweet.getDate()));

        new RemoteViewBadges(views).bindBadges(tweet);

        RemoteViewsAvatarTarget target = new RemoteViewsAvatarTarget(views, R.id.ImageFromTouit);
        // When the avatar is shown, the same views are pushed again to every widget of the runtime
        // subclass; a NullPointerException for one id skips only that id.
        target.imageShownListener = new RemoteViewsImageTarget.ImageShownListener() {

            @Override
            public void onImageShown() {
                int[] appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, TouitWidgetProvider.this.getClass()));
                if (appWidgetIds!=null) {
                    for (int appWidgetId : appWidgetIds) {
                        try {
                            AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, views);
                        } catch(NullPointerException e) {
                        }
                    }
                }
            }
        };
        final RemoteViewsAvatarTarget avatarTarget = target;
        // The avatar request is posted to the UI thread, and its callbacks update the RemoteViews
        // target.
        Touiteur.uiHandler.runOnUiThread(new Runnable(){
            public void run() {
                AvatarCache.getInstance().loadUserFromAnyThread(tweet.getSender(), new PictureLoader() {
                    @Override
                    public void onShowDefault(boolean doDisplay) {
                        avatarTarget.showPlaceholder(doDisplay);
                    }

                    @Override
                    public void onShowBitmap(String url, BitmapDrawable bitmap, boolean doDisplay) {
                        // A loaded bitmap is displayed only when requested and only if these views
                        // are still the newest ones bound; the placeholder and error paths are not
                        // gated this way.
                        avatarTarget.onBitmapLoaded(url, bitmap, doDisplay && views == shownViews);
                    }

                    @Override
                    public void onShowError(boolean doDisplay) {
                        avatarTarget.showPlaceholder(doDisplay);
                    }
                });
            }});

        if (intent!=null) {
            // The text view also opens the touit when an intent is given.
            views.setOnClickPendingIntent(R.id.TextTouitText, intent);
        }
    }
}
