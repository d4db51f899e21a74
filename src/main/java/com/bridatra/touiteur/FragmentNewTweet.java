package com.bridatra.touiteur;

import android.Manifest;
import android.animation.LayoutTransition;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ImageSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import co.tophe.async.AsyncTask;
import co.tophe.async.BaseAsyncCallback;

import com.flurry.android.FlurryAgent;
import com.bridatra.ConfigException;
import com.bridatra.FeedException;
import com.bridatra.ImageException;
import com.bridatra.LoginException;
import com.bridatra.NetworkException;
import com.bridatra.ShareException;
import com.bridatra.TextFormatter;
import com.bridatra.ThemedDialogs;
import com.bridatra.TimelineException;
import com.bridatra.media.DialogHelper;
import com.bridatra.media.MediaFileUtils;
import com.bridatra.media.TaskException;
import com.bridatra.preferences.FontScale;
import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.DisplayTextRange;
import com.bridatra.socialapi.GeoLocation;
import com.bridatra.socialapi.TouitId;
import com.bridatra.socialapi.facebook.FacebookAccount;
import com.bridatra.socialapi.facebook.FacebookId;
import com.bridatra.socialapi.facebook.FacebookNetwork;
import com.bridatra.socialapi.twitter.TweetId;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.touiteur.helpers.ReplyRecipients;
import com.bridatra.touiteur.log.PlumeLog;
import com.bridatra.touiteur.outbox.UploadPictureFactory;
import com.bridatra.touiteur.outbox.OutboxDatabase;
import com.bridatra.touiteur.outbox.OutemSendStatus;
import com.bridatra.touiteur.pictures.ComposerMediaPreviewDialogFragment;
import com.bridatra.touiteur.pictures.PictureUtils;
import com.bridatra.touiteur.swipe.SwipeCallbacks;
import com.bridatra.touiteur.swipe.SwipeTouchListener;
import com.bridatra.touiteur.widgets.AccountPictureToggle;
import com.bridatra.touiteur.widgets.Thumbnails;
import com.bridatra.touiteur.widgets.thumbnails.ThumbnailAdapter;
import com.bridatra.touiteur.widgets.thumbnails.ThumbnailItem;
import com.bridatra.widgets.MultiAutoCompleteTextViewWithStickers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;

import org.calrevio.asyncdb.adapter.UIHandler;

public class FragmentNewTweet extends ComposerDialogFragment implements FontScale.PreferenceChangeListener {

    /**
     * Told when an attached media is taken out of the composer.
     */
    public interface MediaRemovedListener {
        void onMediaRemoved(String pathToRemove);
    }

    /**
     * Network the draft is bound to, the TwitterNetwork or FacebookNetwork class, or null for any
     * network. It filters the accounts offered by loadAccountEntries, picks the dialog title in
     * onResume, and is persisted by its simple name under the network-class draft key so
     * onViewCreated can map it back to a class.
     */
    private Class<? extends Object> networkClass;

    /**
     * Built fresh each time showReplyHint runs; hideReplyHint does nothing while it is still null.
     */
    TextView replyHintView;
    /**
     * Three-state camera result: takePicture sets it to null while a capture is pending, and
     * onActivityResult sets true or false when the camera answers. onViewCreated only calls
     * discardPhotoFile when it is non-null, because discardPhotoFile unboxes it.
     */
    private Boolean takingPictureOk;
    /**
     * Picture or sticker Uri held across a permission request: the REQUEST_WRITE_PERMISSION branch
     * of onActivityResult reads it back instead of the result intent, so it must not be cleared
     * before that result arrives.
     */
    private Uri galleryPhotoUri;
    /**
     * One toggle per entry of accounts, in the same index order; AccountClickListener reaches the
     * toggle for accounts[i] through index i, so both lists must stay aligned. clearComposer sets
     * it to null so the next onViewCreated rebuilds the row.
     */
    private ArrayList<AccountPictureToggle> accountToggles;

    /**
     * Plain list adapter over the platform select_dialog_item row, used by the attach dialogs; the
     * position of each string is the which value that their click handlers switch on.
     */
    public static final class ChoiceAdapter extends ArrayAdapter<String> {
        public ChoiceAdapter(Context context, String[] choiceText) {
            super(context, android.R.layout.select_dialog_item, android.R.id.text1, choiceText);
        }
    }

    /**
     * Handles a tap on one account toggle: flips its selection (a lone account always stays
     * selected), copies the state into accounts, drops Facebook selections when no Twitter account
     * remains, then moves the registry defaults and refreshes the character counter.
     */
    final class AccountClickListener implements View.OnClickListener {
        private final AccountPictureToggle toggle;

        public AccountClickListener(AccountPictureToggle toggle) {
            this.toggle = toggle;
        }

        @Override
        public void onClick(View v) {
            // accounts is null until onViewCreated has loaded the entries, so taps before that are
            // ignored.
            if (accounts == null)
                return;
            // With a single account a tap can never deselect it, so there is always a sender; the
            // toggle is just highlighted again.
            if (accounts.length == 1) {
                toggle.setHighlighted(true, true);
            } else {
                // For a selected toggle the first argument evaluates to false, so the tap
                // deselects it; an unselected toggle is highlighted with both flags true.
                if(toggle.selected){
                    toggle.setHighlighted(!toggle.selected, toggle.showHighlight);
                }else{
                    toggle.setHighlighted(true, true);
                }
                // Copies toggle.selected into the matching entry; it has to run before
                // hasEnabledTwitter, which reads accounts and not the toggles.
                syncAccountSelection(toggle);
                boolean hasTwitter = false;
                if(accounts != null){
                    hasTwitter = hasEnabledTwitter();
                }
                // Facebook accounts can't stay selected without a Twitter account
                if(!hasTwitter){
                    // Uses the same index on accounts and accountToggles. Example: accounts
                    // [Twitter A, Facebook B] both selected; tapping A deselects it, hasTwitter is
                    // false, so B's toggle is unhighlighted and B.enabled becomes false, leaving
                    // nothing selected and submit refusing with the missing-account toast.
                    for (int i = 0; i < accounts.length; i++) {
                        if(accounts[i].account instanceof FacebookAccount) {
                            if(accounts[i].enabled) {
                                accountToggles.get(i).setHighlighted(false, false);
                                syncAccountSelection(accountToggles.get(i));
                            }
                        }
                    }
                }
            }
            // the first selected Twitter account and the first selected Facebook account become the defaults
            for(int i = 0 ; i < accounts.length; i++) {
                // Both default loops run on every tap, including the single-account branch, so the
                // first selected Twitter account and then the first selected Facebook account are
                // pushed to the registry; a kind with nothing selected leaves its previous default
                // untouched.
                if ((accounts[i].enabled) && (accounts[i].account instanceof TwitterAccount)) {
                    accountRegistry.setDefaultAccount(accounts[i].account);
                    break;
                }
            }
            for(int i = 0 ; i < accounts.length; i++) {
                if ((accounts[i].enabled) && (accounts[i].account instanceof FacebookAccount)){
                    accountRegistry.setDefaultAccount(accounts[i].account);
                    break;
                }
            }
            // The counter is only visible while a Twitter account is selected, so its visibility
            // and value must be recomputed after any selection change.
            refreshCharCounter();
        }

        /**
         * True as soon as one entry is both a TwitterAccount and enabled; an empty accounts array
         * gives false.
         */
        private boolean hasEnabledTwitter() {
            for (AccountEntry account : accounts) {
                if (account.account instanceof TwitterAccount && account.enabled) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Long press on an account toggle shows the account name as a toast near the toggle; returning
     * true consumes the event so the click listener does not also fire.
     */
    final class AccountLongClickListener implements View.OnLongClickListener {
        final Account account;

        public AccountLongClickListener(Account account) {
            this.account = account;
        }

        @Override
        public boolean onLongClick(View v) {
            if (getActivity() != null)
                ComposerDialogFragment.showToast(getActivity(), v, account.getAccountName());

            return true;
        }
    }

    /**
     * Set in onAttach when the host is a FragmentActivity; the thumbnail click handler starts the
     * media preview through it so the result comes back to this fragment.
     */
    private FragmentActivity hostActivity;

    /**
     * screen names and user ids of the reply, pairs separated by "&&&", name and id separated by ";"
     */
    public  String replyScreenNames;

    /**
     * the user to reply to
     */
    public  String inReplyToUser;

    /**
     * text shown in the reply hint
     */
    public  String replyHintText;

    /**
     * text of the quoted tweet
     */
    private String quotedInfo = "";

    /**
     * display the quoted tweet info
     */
    public  boolean showQuotedInfo = false;

    /**
     * Set to true in onDestroyView once the view is being torn down.
     */
    private final AtomicBoolean destroyed = new AtomicBoolean(false);
    /**
     * URI to the picture taken from the Camera
     */
    private Uri     cameraPhotoUri;
    /**
     * File Uri reserved before launching video capture and reused if already set, so a new capture
     * writes to the same file. A non-null value also counts as an attached video in the
     * attach-limit checks and in the attachment text written by onStop.
     */
    private Uri     cameraVideoUri;
    /**
     * Uri of a video picked from the gallery; onActivityResult clears it right after
     * prepareAndUploadVideo, and startVideoCapture clears it before recording.
     */
    private Uri     galleryVideoUri;
    /**
     * ID of the tweet we are replying to
     */
    private TouitId replyTouitId;

    /**
     * Kept so setComposerHint can be called before the view exists; createContentView re-applies
     * it only when quoted info is shown.
     */
    private String hint;

    private boolean pendingFlag = false;

    /**
     * Built only for replies in onViewCreated. onStop writes its selection keys back as the reply
     * prefix of the draft, and sendToAccounts passes its unselected names and display names to the
     * outbox.
     */
    private ReplyRecipients recipients;

    DisplayTextRange textRange = new DisplayTextRange();

    /**
     * Numeric form of the reply id, -1 when not replying. A value above zero starts the reply-hint
     * timers in onViewCreated and lets hideReplyHint run.
     */
    long replyId = -1;
    /**
     * Gates the swipe gestures that show the reply hint; the one-second TimerTask in onViewCreated
     * sets it to true.
     */
    boolean ready = true;

    /**
     * Number of URL-shortening tasks in flight; only showProgress and hideProgress change it,
     * through runIfAttached.
     */
    private int pendingCount = 0;

    private final Runnable showProgress = new Runnable() {

        @Override
        public void run() {
            // Post-increment, so only the first task (0 to 1) switches the busy state on; later
            // tasks only add to the count.
            if (pendingCount++ == 0)
                setBusy(true);
        }
    };

    private final Runnable hideProgress = new Runnable() {

        @Override
        public void run() {
            // Pre-decrement with a clamp at zero: two tasks give a count of 2, the first finish
            // leaves 1 and stays busy, the second reaches 0 and clears it; an extra finish cannot
            // drive the count negative and stop the next start from turning busy on.
            if (--pendingCount <= 0) {
                pendingCount = 0;
                setBusy(false);
            }
        }
    };

    /**
     * Attached media Uris in insertion order. As an ArrayList it accepts duplicates and add always
     * returns true, so the attach methods always get past their add check.
     */
    private final ArrayList<Uri> attachedUris = new ArrayList<>();

    private TextView quotedInfoView;
    private ProgressBar progressBar;
    private TextView replyView;
    LinearLayout replyHintContainer;

    private ToggleButton locationToggle;

    /**
     * User preferences; createContentView registers this fragment as listener and onDestroyView
     * unregisters it, so the two calls must stay paired.
     */
    private FontScale<UserPreferences> prefs;
    /**
     * Authorized accounts offered as senders; enabled means selected. Filled by
     * loadAccountEntries, then the saved selection or the default account is applied.
     */
    private AccountEntry[] accounts;

    /**
     * Attachment strip; sendToAccounts builds the appended link text and media Uris from its
     * items, and submit counts its items as content even with empty text.
     */
    private Thumbnails thumbnails;
    /**
     * Last seen orientation; onStart, onResume and watchLayout refresh it, and
     * onConfigurationChanged compares against it to dismiss the popup menu.
     */
    private int orientation;

    private View rootContent;
    private TextView charCount;

    /**
     * account repository
     */
    private final AccountRegistry accountRegistry;

    /**
     * Popup menu when tapping on the more button
     */
    private PopupMenu popupMenu;
    /**
     * Its click listener is rebound to the latest captured or picked video, so it always plays the
     * most recent one.
     */
    private ImageButton playVideoButton;

    /**
     * On tablets the dialog gets a no-title style; the account registry singleton is fetched once
     * and reused by every selection method.
     */
    public FragmentNewTweet() {
        if (Touiteur.isTablet)
            setStyle(STYLE_NO_TITLE, R.style.Plume_Activity_Dialog);
        this.accountRegistry = AccountRegistry.getInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enableDropDownFromCursor();
    }

    /**
     * After the base dismissal the hosting TouiteurActivity, when that is the host, is told
     * through onDialogAttached.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if(getActivity() instanceof TouiteurActivity) {
            ((TouiteurActivity)getActivity()).onDialogAttached(this);
        }
    }

    /**
     * Only runs its setup when shown as a dialog: the root is looked up in the dialog, phone
     * landscape switches to manual keyboard handling through watchLayout, and the window is
     * stretched to full screen.
     */
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if(dialog != null) {
            rootContent = dialog.findViewById(R.id.rootContent);
            rootContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (composer != null) {
                        composer.getAdapter();
                    }
                }
            });

            orientation = getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE  && !Touiteur.isTablet) {
                // With ADJUST_NOTHING the window is not resized for the keyboard, so watchLayout
                // has to measure the keyboard height itself from the visible display frame.
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                watchLayout(rootContent, dialog.getWindow().getDecorView());
            }

            // MATCH_PARENT in both directions makes the dialog window fill the screen rather than
            // wrap its content.
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * Registers a global layout listener that, on every layout pass in phone landscape, measures
     * how much of the root is covered and lets resizeDialog hide or show bottomOptions; in other
     * cases it just makes sure bottomOptions is visible.
     */
    private void watchLayout(final View rootView, final View decorView) {
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Layout callbacks can still arrive after the fragment is detached or the activity
                // is finishing, where getResources would fail.
                if((getActivity() != null && getActivity().isFinishing()) || !isAdded()) {
                    return;
                }

                try {
                    orientation = getResources().getConfiguration().orientation;
                } catch(RuntimeException e) {
                    orientation = Configuration.ORIENTATION_LANDSCAPE;
                }

                if ((orientation == Configuration.ORIENTATION_LANDSCAPE) && !Touiteur.isTablet) {
                    if(rootView != null) {
                        final int rootHeight = rootView.getRootView().getHeight();
                        final Rect r = new Rect();
                        decorView.getWindowVisibleDisplayFrame(r);
                        // Example: root height 720 px and a keyboard leaving a visible frame of 0
                        // to 320 gives heightDiff 400, above the 300 threshold, so the options are
                        // hidden; without the keyboard the difference is only the system bars and
                        // they reappear.
                        final int heightDiff = rootHeight - (r.bottom - r.top);

                        resizeDialog(heightDiff);
                    }
                } else {
                    if(rootView != null) {
                        // Posted so the visibility change happens after the layout pass that
                        // triggered this listener instead of inside it.
                        rootView.post(new Runnable() {
                            @Override
                            public void run() {
                                if (bottomOptions.getVisibility() == View.GONE) {
                                    bottomOptions.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    }
                }

            }
        });
        // Minimum height is in pixels and set once, when the watcher is installed.
        composer.setMinHeight(500);

    }

    /**
     * Threshold of 300 px: a larger difference is treated as the keyboard being shown and hides
     * bottomOptions, anything smaller shows it again. Both changes are posted to run after the
     * current layout pass.
     */
    private void resizeDialog(int heightDiff) {
        if (rootContent != null) {
            // a large difference means the keyboard is shown
            if (Math.abs(heightDiff) > 300) {
                rootContent.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bottomOptions.getVisibility() != View.GONE) {
                            bottomOptions.setVisibility(View.GONE);
                        }
                    }
                });
                return;
            }
            rootContent.post(new Runnable() {
                @Override
                public void run() {
                    if (bottomOptions.getVisibility() == View.GONE) {
                        bottomOptions.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Request code for the location permission activity; onActivityResult unchecks the toggle and
     * stores false for any result other than RESULT_OK.
     */
    private static final int UPDATE_LOCATION_PERMISSION = 100;

    /**
     * Starts location updates if a handler exists, sets the title by network, and selects a
     * leading placeholder text so the first keystroke replaces it.
     */
    @Override
    public void onResume() {
        super.onResume();

        LocationHandler handler = LocationHandler.getInstance();
        if (handler != null) {
            // Location updates must be started on the UI thread.
            UIHandler.assertUIThread();
            handler.startLocationUpdates();
        }


        orientation = getResources().getConfiguration().orientation;
        if (getDialog() != null) {
            if (networkClass == FacebookNetwork.class)
                getDialog().setTitle(R.string.exp_comment);
            else
                getDialog().setTitle(R.string.menu_newtweet);
        }
        // When the composer starts with the placeholder string, only that prefix is selected,
        // leaving any text after it in place.
        if (composer.getText().toString().startsWith(getString(R.string.hint_your_text))) {
            composer.setSelection(0, getString(R.string.hint_your_text).length());
        }
    }

    /**
     * Builds accounts from the registry, either only for networkClass or for every registered
     * account, keeping only authorized ones and starting each as unselected; onViewCreated applies
     * the saved selection or the default afterwards.
     */
    private void loadAccountEntries() {
        List<AccountEntry> enabledAccounts = new ArrayList<>();
        if(networkClass != null){
            for(Account ba : accountRegistry.getAccountsForNetwork(networkClass)) {
                if(ba.isAccountAuthorized()) {
                    enabledAccounts.add(new AccountEntry(ba, false));
                }
            }
        }else {
            for (int i = 0; i < accountRegistry.getCount(); i++) {
                Account entry = accountRegistry.getAccountAt(i);
                if (entry.isAccountAuthorized()) {
                    enabledAccounts.add(new AccountEntry(entry, false));
                }
            }
        }
        accounts = enabledAccounts.toArray(new AccountEntry[enabledAccounts.size()]);
    }

    /**
     * Picks the network default, falling back to the Twitter default, and selects the first
     * matching entry. When neither exists or the account isn't among accounts, nothing is selected
     * and submit later refuses with the missing-account toast.
     */
    private void useDefaultAccount() {
        Account defaultEntry = null;
        Account baseAccount = null;
        if(networkClass != null){
            baseAccount = accountRegistry.getDefaultForNetwork(networkClass);
        }
        defaultEntry = baseAccount;
        if(defaultEntry == null) {
            defaultEntry = accountRegistry.getDefaultForNetwork(TwitterNetwork.class);
        }
        PlumeLog.logVerbose(FragmentNewTweet.class, "use the default account:"+defaultEntry); //$NON-NLS-1$

        for(AccountEntry entry : accounts) {
            if (entry.account.equals(defaultEntry)) {
                entry.enabled = true;
                break;
            }
        }
    }

    /**
     * Every draft read and write goes through this named private file, so onStop's clear wipes all
     * draft keys at once.
     */
    private static SharedPreferences draftPreferences() {
        return Touiteur.appContext.getSharedPreferences("draft", Activity.MODE_PRIVATE);
    }

    /**
     * Removes the account keys accounts0, accounts1 and so on up to the first missing index, then
     * writes the selected accounts as contiguous keys. Example: three saved before and one
     * selected now removes accounts0 to accounts2 and writes only accounts0; onViewCreated relies
     * on that contiguity when reading them back.
     */
    public final void saveAccountSelection() {
        SharedPreferences.Editor editor = draftPreferences().edit();
        for (int index = 0; draftPreferences().contains(draft_PREF_ACCOUNT + index); index++)
            editor.remove(draft_PREF_ACCOUNT + index);

        if(accounts!=null) {
            int numActiveAccounts = 0;
            for (AccountEntry entry : accounts) {
                if (entry.enabled) {
                    editor.putString(draft_PREF_ACCOUNT + numActiveAccounts, AccountRegistry.getAccountKey(entry.account));
                    numActiveAccounts++;
                }
            }
        }
        editor.apply();
    }

    /**
     * Rewrites the whole draft: the editor first clears the file, then stores text with its reply
     * prefix, reply keys, network, attachments and account selection, so any value not rewritten
     * here is lost.
     */
    @Override
    public void onStop() {
        super.onStop();

        if(composer != null) {
            SharedPreferences.Editor editor = draftPreferences().edit();
            editor.clear();

            //save the tweet text
            //the reply tags are rebuilt from the contents of ReplyRecipients
            String tweet = ""; //$NON-NLS-1$
            String reply = ""; //$NON-NLS-1$
            // The reply prefix is rebuilt from the keys of recipients.selection joined by single
            // spaces, so onViewCreated can parse the mentions back from the saved text.
            if (recipients != null && !recipients.selection.isEmpty()) {
                for (Map.Entry<String, Boolean> entry : recipients.selection.entrySet()) {
                    if (reply.length() > 0)
                        reply += " ";

                    reply += entry.getKey();
                }
            }
            String text = new String(composer.getText().toString());
            if(text.contains("")){
                text = text.replace("", "");
            }
            // Each attachment's placeholder text is stripped from the saved text because
            // attachments are restored from their saved Uris; replaceAll treats the placeholder as
            // a regular expression.
            for(Uri attachment : attachedUris) {
                boolean isVideo = attachment.getPath().contains("") ||
                        attachment.getPath().contains("") ||
                        attachment.getPath().contains("");
                text = text.replaceAll(UploadPictureFactory.getPictureString(false, isVideo),"");
            }
            // When no text remains the tweet key is stored empty even if there is a reply prefix;
            // onViewCreated then falls back to the reply key.
            if (!android.text.TextUtils.isEmpty(text)) {
                tweet = (android.text.TextUtils.isEmpty(reply) ? "" : reply + " ") + text;
            }
            editor.putString(draft_PREF_TWEET, tweet);

            if (reply != null) {
                editor.putString(draft_PREF_REPLY, reply);
            } else {
                editor.remove(draft_PREF_REPLY);
            }

            if(replyTouitId != null && !replyTouitId.isInvalid()){
                editor.putString("", replyTouitId.getString());
            }

            if(networkClass != null){
                editor.putString(draft_PREF_NETWORK_CLASS, networkClass.getSimpleName());
            }

            // Attachments are saved under per-index keys; the placeholder stored beside each one
            // uses the composer-wide video state, whether a camera or gallery video Uri is set.
            for (int i = 0; i < attachedUris.size(); i++) {
                if (attachedUris.get(i) != null) {
                    editor.putString("" + String.valueOf(i), attachedUris.get(i).toString());
                    editor.putString(TXT + String.valueOf(i), UploadPictureFactory.getPictureString(false, this.cameraVideoUri != null || galleryVideoUri != null));
                }
            }
            // commit writes synchronously, so the text and attachments are on disk before the rest
            // of the method continues.
            editor.commit();

            if (cameraPhotoUri != null) {
                editor.putString("", cameraPhotoUri.toString());
            }

            //save the account selection
            if(accounts!=null) {
                int numActiveAccounts = 0;
                for (AccountEntry entry : accounts) {
                    if (entry.enabled) {
                        editor.putString(draft_PREF_ACCOUNT + numActiveAccounts, AccountRegistry.getAccountKey(entry.account));
                        numActiveAccounts++;
                    }
                }
            }
            editor.apply();
        }
        // For replies the account keys are written once more through saveAccountSelection from the
        // current accounts array.
        if(replyTouitId != null ) {
            saveAccountSelection();
        }
    }

    /**
     * Undoes what createContentView registered: the text watcher and both preference listeners;
     * dropping the attachment Uris and camera Uri here means a recreated view restores them from
     * the draft instead.
     */
    @Override
    public void onDestroyView() {
        if (composer != null)
            composer.removeTextChangedListener(textWatcher);

        destroyed.set(true);
        prefs.unregisterListener(this);
        HiddenPrefKey.preferences().unregisterListener(this);
        attachedUris.clear();
        cameraPhotoUri = null;
        progressBar = null;
        super.onDestroyView();
    }

    /**
     * No-title is requested on the new dialog before any content is set, which the window requires
     * for requestFeature.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (Touiteur.isTablet && getDialog() != null) {
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    /**
     * Registers the preference listeners, looks up the views and wires every button, the location
     * toggle, the thumbnails and the autocompletion, then shows the keyboard and queues focus on
     * the composer.
     */
    @Override
    public final View createContentView(LayoutInflater inflater, Bundle savedInstanceState, ViewGroup container) {

        prefs = UserPreferences.getInstance();
        prefs.registerListener(this, null);
        HiddenPrefKey.preferences().registerListener(this, null);

        if (getDialog() != null)
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        View root = super.createContentView(inflater, savedInstanceState, container);
        // Embedded (no dialog) the keyboard watcher is installed on the activity's decor view,
        // since onStart only covers the dialog case.
        if (getDialog() == null && rootContent == null) {
            rootContent = root.findViewById(R.id.rootContent);
            watchLayout(rootContent, getActivity().getWindow().getDecorView());
        }

        locationToggle = (ToggleButton) root.findViewById(R.id.ToggleButtonGeo);
        bottomOptions = root.findViewById(R.id.LayoutBottomOptions);
        replyHintContainer = (LinearLayout) root.findViewById(R.id.reply_hint_container);
        updateLocationToggleVisibility();
        updateLocationChecked();
        // Without coarse location permission the toggle is forced off, whatever the stored
        // preference says.
        int pStatus = ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_COARSE_LOCATION);
        if (pStatus != PackageManager.PERMISSION_GRANTED) {
            locationToggle.setChecked(false);
        }
        locationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Checking the toggle without permission asks through a dialog: yes opens
                // PermissionsActivity with UPDATE_LOCATION_PERMISSION, no unchecks and stores
                // false; with permission, or when unchecking, the new state is stored directly.
                if(isChecked) {
                    int pStatus = ContextCompat.checkSelfPermission(getActivity(),
                            Manifest.permission.ACCESS_COARSE_LOCATION);
                    if (pStatus != PackageManager.PERMISSION_GRANTED) {
                        ThemedDialogs.ThemedDialogBuilder builder = ThemedDialogs.create(getActivity());
                        builder.setTitle(R.string.location_permission_alert_title);
                        builder.setMessage(R.string.location_permission_alert_message);
                        builder.setPositiveButton(android.R.string.yes,new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                final String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION};
                                startActivityForResult(new Intent(getActivity(), PermissionsActivity.class).
                                        putExtra("permissions_for_ask", permissions), UPDATE_LOCATION_PERMISSION);
                            }
                        });
                        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                locationToggle.setChecked(false);
                                InternalPrefKey.getPreferences().putBoolean(InternalPrefKey.SendTweetLocation, false);
                            }
                        });

                        builder.show();
                    } else {
                        InternalPrefKey.getPreferences().putBoolean(InternalPrefKey.SendTweetLocation, isChecked);
                    }
                } else {
                    InternalPrefKey.getPreferences().putBoolean(InternalPrefKey.SendTweetLocation, isChecked);
                }
            }
        });

        // The branding view is hidden when shown as a dialog.
        if (getShowsDialog()) {
            // hide the branding
            root.findViewById(R.id.WidgetPlumeLogo).setVisibility(View.GONE);
        }

        progressBar = (ProgressBar) root.findViewById(R.id.ProgressBarTweet);
        charCount = (TextView) root.findViewById(R.id.TextCharCount);
        // The counter first shows the full limit, then refreshCharCounter posts the real remaining
        // count and visibility.
        charCount.setText(String.valueOf(HiddenPrefKey.preferences().getInt(HiddenPrefKey.CharLimit)));
        refreshCharCounter();

        replyView = (TextView) root.findViewById(R.id.replyContainer);

        // Text size in sp is the integer resource multiplied by the user's font scale, so a scale
        // of 1.5 on a resource of 16 gives 24 sp.
        composer.setTextSize(TypedValue.COMPLEX_UNIT_SP, getActivity().getResources().getInteger(R.integer.composer_input_text_size) * UserPreferences.getInstance().getfontScale());

        // A selected sticker is attached like a gallery picture. Without storage permission it
        // asks for storage and camera, passing the Uri as intent data, and the
        // REQUEST_WRITE_PERMISSION result reattaches galleryPhotoUri; any exception ends in the
        // video limit toast.
        composer.setOnStickerSelectedListener(new MultiAutoCompleteTextViewWithStickers.OnStickerSelectedListener() {
            @Override
            public void onStickerSelected(Uri stickerUri) {
                galleryPhotoUri = stickerUri;
                try {
                    int pStatus = ContextCompat.checkSelfPermission(getActivity(),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (pStatus != PackageManager.PERMISSION_GRANTED) {
                        final String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
                        startActivityForResult(new Intent(getActivity(), PermissionsActivity.class).setData(galleryPhotoUri).
                                putExtra("permissions_for_ask", permissions), REQUEST_WRITE_PERMISSION);
                        return;
                    }

                    prepareAndUploadFromUri(galleryPhotoUri);
                    galleryPhotoUri = null;

                    PlumeLog.logInfo(
                            FragmentNewTweet.class,
                            "===> Pick photo from gallery: mGalleryPhotoUri = "
                                    + galleryPhotoUri
                                    + ", isPhotoFormat = true");
                } catch (Exception e) {
                    PlumeLog.logError(MessageActivity.class, e.getMessage(), e);
                    MediaFileUtils.showVideoLimitToast();
                }
            }
        });

        composer.addTextChangedListener(textWatcher);

        View buttonHashtag = root.findViewById(R.id.ButtonTag);
        // If the text doesn't end in whitespace a space is appended at the end, then "#" is
        // inserted at the cursor and the cursor moves past it; the two only meet when the cursor
        // is at the end.
        buttonHashtag.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if(composer != null) {
                    if(composer.length()!=0) {
                        char last = composer.getText().toString().charAt(composer.length() - 1);
                        if(!TextFormatter.isSpace(last))
                            composer.getText().append(' ');
                    }
                    int start = composer.getSelectionStart();
                    composer.getText().insert(start, "#"); //$NON-NLS-1$
                    composer.setSelection(start+"#".length()); //$NON-NLS-1$
                }
            }

        });

        buttonHashtag.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (getActivity() != null)
                    ComposerDialogFragment.showToast(getActivity(), view, getString(R.string.btn_hashtag));

                return true;
            }
        });

        playVideoButton = (ImageButton) root.findViewById(R.id.playVideoButton);

        thumbnails = (Thumbnails) root.findViewById(R.id.thumbnails);
        // A thumbnail tap hides the keyboard and opens the preview for that file with
        // REQUEST_MEDIA_DELETE, whose result can remove the attachment; the remove action removes
        // it directly by its path.
        thumbnails.setActionsListener(new ThumbnailAdapter.ThumbnailActionListener() {
            @Override
            public void onThumbnailClick(ThumbnailItem item) {
                hideKeyboard();
                Intent intent = new Intent(Touiteur.appContext,
                        ComposerMediaPreviewDialogFragment.class);
                intent.putExtra("file", item.path);
                hostActivity.startActivityFromFragment(FragmentNewTweet.this, intent,
                        REQUEST_MEDIA_DELETE);
            }

            @Override
            public void onThumbnailRemove(ThumbnailItem item, int position) {
                removeAttachmentByKey(item.path);
            }
        });
        // Restores the thumbnail items that onSaveInstanceState stored under the same key, then
        // resubmits them so the strip redraws.
        if (savedInstanceState != null && savedInstanceState.containsKey("EXTRA_INSTANCE_STATE")) {
            thumbnails.items = savedInstanceState.getParcelableArrayList("EXTRA_INSTANCE_STATE");
            thumbnails.adapter.submitList(thumbnails.items);
            thumbnails.adapter.notifyDataSetChanged();
        }

        View buttonMention = root.findViewById(R.id.ButtonAt);
        // Same pattern as the hashtag button, with "@": trailing space appended at the end of the
        // text, marker inserted at the cursor.
        buttonMention.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(composer != null) {
                    if(composer.length()!=0) {
                        char last = composer.getText().toString().charAt(composer.length() - 1);
                        if(!TextFormatter.isSpace(last))
                            composer.getText().append(' ');
                    }
                    int position = composer.getSelectionStart();
                    composer.getText().insert(position, "@"); //$NON-NLS-1$
                    composer.setSelection(position+"@".length()); //$NON-NLS-1$
                }
            }

        });
        buttonMention.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (getActivity() != null)
                    ComposerDialogFragment.showToast(getActivity(), view, getString(R.string.btn_mention));

                return true;
            }
        });

        View buttonSend = root.findViewById(R.id.ButtonSendTweet);
        // Sending goes through submit, which checks accounts, content and length before anything
        // is enqueued.
        buttonSend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                submit();
            }
        });
        buttonSend.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (getActivity() != null)
                    ComposerDialogFragment.showToast(getActivity(), view, getString(R.string.send_update));

                return true;
            }
        });

        final ImageButton moreButton = (ImageButton) root.findViewById(R.id.ButtonMore);
        // A new popup menu is built on every tap and kept in popupMenu so an orientation change
        // can dismiss it; unknown items return false so the menu doesn't consume them.
        moreButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (getHostActivity() == null)
                    return;
                popupMenu = new PopupMenu(getHostActivity(), moreButton);
                MenuInflater inflater = popupMenu.getMenuInflater();
                inflater.inflate(R.menu.tweet_helpers, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if(item.getItemId() == R.id.itemClear) {
                            clearComposer();
                        } else if(item.getItemId() == R.id.itemHTTP) {
                            if(composer != null) {
                                if(composer.length()!=0) {
                                    char last = composer.getText().toString().charAt(composer.length() - 1);
                                    if(!TextFormatter.isSpace(last))
                                        composer.getText().append(' ');
                                }
                                int position = composer.getSelectionStart();
                                composer.getText().insert(position, "http://"); //$NON-NLS-1$
                                composer.setSelection(position+"http://".length()); //$NON-NLS-1$
                            }
                        } else if(item.getItemId() == R.id.itemShortenURL) {
                            // URLs are collected from the text with media links removed, so
                            // attachment links are never shortened; each remaining URL gets its
                            // own asynchronous shortening task.
                            if(FragmentNewTweet.this.composer.getText().length() > 0) {
                                final String origContent = FragmentNewTweet.this.composer.getText().toString();
                                final String content = TwitterConfig.removeMediaLinks(origContent);
                                Matcher matcher = TextFormatter.matcher(content);
                                ArrayList<String> urls = new ArrayList<>();
                                while (matcher.find()) {
                                    int matchStart = matcher.start();
                                    int matchEnd = matcher.end();
                                    // now you have the offsets of a URL match
                                    String url = content.substring(matchStart, matchEnd);
                                    urls.add(url);
                                }
                                if(!urls.isEmpty()) {
                                    if(FragmentNewTweet.this.composer != null && !TextUtils.isEmpty(FragmentNewTweet.this.composer.getEditableText())) {
                                        //hack to make URL stand out after shortening
                                        final String forceRefresh = FragmentNewTweet.this.composer.getEditableText().toString().replaceAll(";http", "; http"); //$NON-NLS-1$ //$NON-NLS-2$
                                        if(!TextUtils.isEmpty(forceRefresh)) {
                                            FragmentNewTweet.this.composer.getEditableText().replace(0, FragmentNewTweet.this.composer.getEditableText().length(), forceRefresh);
                                        }
                                    }

                                    for (final String url : urls) {
                                        // URLs already on the bit.ly prefix, or on the second
                                        // listed prefix, are left untouched.
                                        if(url.startsWith("http://bit.ly/")
                                                || url.startsWith("")) //$NON-NLS-1$
                                            continue;

                                        String URLShortener = prefs.getString(UserPreferences.URLShortener);
                                        PlumeLog.logInfo(FragmentNewTweet.class, "Long URL: " + url + " using service " + URLShortener); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

                                        final UrlTaskHandler handler;
                                        // The stored value "google" selects the Google shortener;
                                        // any other value uses Bitly with the saved name and key,
                                        // each replaced by its preference default when empty.
                                        if(prefs.getString(UserPreferences.URLShortener).equals("google")) {
                                            handler = new GoogleShortener(getActivity());
                                        } else {
                                            String BitlyName = prefs.getString(UserPreferences.BitlyName);
                                            if(TextUtils.isEmpty(BitlyName)) {
                                                BitlyName = (String) UserPreferences.BitlyName.defaultValue;
                                            }
                                            String BitlyKey = prefs.getString(UserPreferences.BitlyKey);
                                            if(TextUtils.isEmpty(BitlyKey)) {
                                                BitlyKey = (String) UserPreferences.BitlyKey.defaultValue;
                                            }
                                            handler = new BitlyShortener(BitlyName, BitlyKey);
                                        }

                                        final Callable<String> callable = handler.createTask(url);
                                        // Each task is tagged with its own URL, so shortening
                                        // several URLs runs one task per URL.
                                        new AsyncTask.Builder<String>()
                                                .setCallable(callable)
                                                .setTaskTag("urlshortener"+url)
                                                .setHttpAsyncCallback(new BaseAsyncCallback<String>() {
                                                    @Override
                                                    public void onAsyncResult(String result) {
                                                        PlumeLog.logInfo(FragmentNewTweet.class, "Short URL: " + result + " from: " + url); //$NON-NLS-1$ //$NON-NLS-2$
                                                        if(!TextUtils.isEmpty(result)) {
                                                            try {
                                                                if(FragmentNewTweet.this.composer != null && !TextUtils.isEmpty(FragmentNewTweet.this.composer.getEditableText())) {
                                                                    // The long URL is searched again in the current text
                                                                    // because the user may have typed meanwhile; only
                                                                    // its first occurrence is replaced, and nothing
                                                                    // happens if it was deleted. A replace racing with
                                                                    // edits is caught as IndexOutOfBoundsException and
                                                                    // logged.
                                                                    int findurl = FragmentNewTweet.this.composer.getText().toString().indexOf(url);
                                                                    if (findurl >= 0) {
                                                                        FragmentNewTweet.this.composer.getEditableText().replace(findurl, findurl + url.length(), result);
                                                                    }
                                                                }
                                                            } catch (IndexOutOfBoundsException e) {
                                                                PlumeLog.logWarning(FragmentNewTweet.class, "the content has change since processing " + origContent); //$NON-NLS-1$
                                                            }
                                                        }
                                                    }

                                                    @Override
                                                    public void onAsyncTaskStarted(AsyncTask<String> task) {
                                                        // Start and finish go through runIfAttached and
                                                        // pendingCount, so several parallel tasks keep the
                                                        // progress bar up until the last one finishes.
                                                        runIfAttached(showProgress);
                                                    }

                                                    @Override
                                                    public void onAsyncFailed(Throwable e) {
                                                        super.onAsyncFailed(e);

                                                        // Failures are handed to the same shortener handler
                                                        // that built the callable, with the current
                                                        // activity.
                                                        handler.handleFailure(callable, e, getActivity());
                                                    }

                                                    @Override
                                                    public void onAsyncTaskFinished(AsyncTask<String> task) {
                                                        runIfAttached(hideProgress);
                                                    }
                                                })
                                                .execute();
                                    }
                                }
                            }
                        } else if(item.getItemId() == R.id.itemPicture) {
                            // Counts attachments whose path isn't judged a video; a fifth photo,
                            // any video with the Twitter video host, or a video already in the
                            // thumbnails stops the attach dialog with a toast.
                            int photoCount = 0;
                            if (attachedUris != null) {
                                for (Uri uri : attachedUris) {
                                   boolean isVideo = uri.getPath().contains("") ||
                                            uri.getPath().contains("") ||
                                            uri.getPath().contains("");
                                   if (!isVideo) {
                                     photoCount++;
                                   }
                                }
                            }
                            // && binds tighter than ||, so this means a gallery video is set, or a
                            // camera video Uri is set and its file exists.
                            boolean isVideoPicked = galleryVideoUri != null ||
                                    cameraVideoUri != null && new File(cameraVideoUri.getPath()).exists();
                            if (isVideoPicked && UserPreferences.getInstance().getValue(UserPreferences.VideoHost)
                                    == UserPreferences.MediaHostMode.Twitter) {
                                ToastUtils.showShortToast(getActivity().getApplicationContext(),
                                        R.string.toast_too_much_attached);
                                return true;
                            } else if (photoCount == 4) {
                                ToastUtils.showShortToast(getActivity().getApplicationContext(),
                                        R.string.toast_too_much_attached);
                                return true;
                            } else if (thumbnails != null && thumbnails.hasVideo()) {
                                ToastUtils.showShortToast(getActivity().getApplicationContext(),
                                        R.string.toast_too_much_attached);
                                return true;
                            }

                            ThemedDialogs.ThemedDialogBuilder builder = ThemedDialogs.create(getActivity());
                            builder.setTitle(R.string.attach_title2);
                            builder.setNegativeButton(android.R.string.cancel, null);

                            // Item order must match the switch below: position 0 picks from the
                            // gallery, position 1 takes a new picture.
                            String items[] = new String[] {getString(R.string.attach_upload), getString(R.string.attach_take)};
                            builder.setAdapter(new ChoiceAdapter(getActivity(), items  ), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // check that we are not dead
                                    if (getActivity() == null)
                                        return;

                                    switch (which) {
                                    case 0:
                                        pickPicture();
                                        break;
                                    case 1:
                                        // take a new picture
                                        takePicture();
                                        break;

                                    }
                                }
                            });

                            builder.show();
                        } else if (item.getItemId() == R.id.itemVideo) {
                            // With the Twitter video host a video can't join existing attachments;
                            // the toast differs depending on whether one of them is already a
                            // video.
                            if (attachedUris != null && attachedUris.size() > 0 &&
                                    (UserPreferences.getInstance().getValue(UserPreferences.VideoHost)
                                            == UserPreferences.MediaHostMode.Twitter)) {
                                if (galleryVideoUri != null ||
                                        cameraVideoUri != null && new File(cameraVideoUri.getPath()).exists()) {

                                    ToastUtils.showShortToast(getActivity().getApplicationContext(),
                                            R.string.toast_too_much_attached_video);
                                } else {
                                    ToastUtils.showShortToast(getActivity().getApplicationContext(),
                                            R.string.toast_too_much_attached);
                                }

                                return true;
                            }

                            ThemedDialogs.ThemedDialogBuilder builder = ThemedDialogs.create(getActivity());
                            builder.setTitle(R.string.attach_video);
                            builder.setNegativeButton(android.R.string.cancel, null);

                            // Same position contract as the picture dialog: 0 picks a video, 1
                            // records one.
                            String items[] = new String[] {getString(R.string.attach_upload_video), getString(R.string.attach_take_video)};
                            builder.setAdapter(new ChoiceAdapter(getActivity(), items  ), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // check that we are not dead
                                    if (getActivity() == null)
                                        return;

                                    switch (which) {
                                    case 0:
                                        pickVideo();
                                        break;
                                    case 1:
                                        // take a new video
                                        startVideoCapture();
                                        break;

                                    }
                                }
                            });

                            builder.show();
                        } else {
                            return false;
                        }
                        return true;
                    }
                });
                popupMenu.show();
            }
        });

        // Completion suggestions drop down under the top options layout with the popup background.
        composer.setAdapter(new TwitterPeerAdapter(getHostActivity()));
        composer.setDropDownBackgroundResource(R.drawable.popup_background);
        composer.setDropDownAnchor(R.id.LayoutTopOptions);

        // Below Android M the keyboard is shown when the composer gains focus and focus is
        // requested right away; from M on the soft input is force-toggled directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            composer.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        InputMethodManager imm = (InputMethodManager) Touiteur.appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(composer, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
            });
            composer.requestFocus();
        } else {
            InputMethodManager imm = (InputMethodManager) Touiteur.appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
        // Starts idle: counter shown and progress bar hidden.
        setBusy(false);

        quotedInfoView = (TextView) root.findViewById(R.id.quoted_info_text_view);
        updateQuotedInfo();

        if (showQuotedInfo && hint != null && !hint.isEmpty()) {
            composer.setHint(hint);
            updateQuotedInfo();
        }
        if (getDialog() != null) {
            try {
                // Transparent window background on tablets and grey otherwise; a failure to set it
                // is ignored and the default background stays.
                getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(
                        Touiteur.isTablet ? Color.TRANSPARENT : Touiteur.appContext.getResources().getColor(R.color.plume_grey_bg)));
            } catch (Exception ignored) {
            }
        }

        if (composer != null) {
            // Focus is requested after the view is attached, by posting to the composer's queue.
            composer.post(this::focusComposer);
        }
        return root;
    }

    private void focusComposer() {
        if (composer != null) {
            this.composer.requestFocus();
        }
    }

    /**
     * Restores the draft written by onStop: text or reply prefix, network, reply id, attachments
     * and a pending camera photo; then loads accounts, applies the saved or default selection,
     * builds the toggles and writes the selection back.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Cleared so only a Uri read back from the draft below can reach discardPhotoFile.
        cameraPhotoUri = null;

        //read the content from preferences file and populate the fields
        SharedPreferences prefs = draftPreferences();
        String tweet = prefs.getString(draft_PREF_TWEET, null);
        // When only a reply prefix was saved, it becomes the starting text.
        if(TextUtils.isEmpty(tweet) && prefs.contains(draft_PREF_REPLY)) {
            tweet = prefs.getString(draft_PREF_REPLY, null);
        }
        if(!TextUtils.isEmpty(tweet)) {
            tweet = tweet.trim();
            // Cleared before reattaching so the saved Uris are not added twice.
            attachedUris.clear();

            String network_class = prefs.getString(draft_PREF_NETWORK_CLASS, null);
            networkClass = null;
            // The network is matched by class simple name; a missing or unknown name leaves it
            // null, meaning any network.
            if(TwitterNetwork.class.getSimpleName().equals(network_class)){
                networkClass = TwitterNetwork.class;
            } else if(FacebookNetwork.class.getSimpleName().equals(network_class)) {
                networkClass = FacebookNetwork.class;
            }

            if (prefs.contains("")) {
                String idStr = prefs.getString("", null);
                // Facebook ids are parsed with a default of 0; Twitter ids must be numeric,
                // otherwise the reply id is skipped. A trailing space is added to Twitter replies
                // so typing continues after the mentions.
                if(networkClass == FacebookNetwork.class) {
                    setReplyTouit(FacebookId.fromString(idStr, 0L));
                } else if(networkClass == TwitterNetwork.class) {
                    try {
                        tweet += " ";
                        setReplyTouit(TweetId.fromId(Long.parseLong(idStr)));
                    } catch(NumberFormatException ignored) {}
                }
            }
            if (replyTouitId != null) {
                // replyId is parsed from the id's string form; a value above zero starts the hint
                // timers below.
                replyId = Long.parseLong(replyTouitId.getString());

                LinearLayout rootLayout = (LinearLayout)getView().findViewById(R.id.rootContent);
                // Stops the root layout from taking over touches, so the swipe listener on the
                // composer receives the gestures.
                rootLayout.requestDisallowInterceptTouchEvent(true);

                // Swiping up, right or down on the composer shows the reply hint once ready; a
                // cancelled swipe does nothing.
                composer.setOnTouchListener(new SwipeTouchListener(new SwipeCallbacks() {

                    @Override
                    public void onSwipeUp() {
                        if(FragmentNewTweet.this.ready) {
                            showReplyHint();
                        }
                    }

                    @Override
                    public void onSwipeCancel() {

                    }

                    public void onSwipeRight() {
                        if(FragmentNewTweet.this.ready) {
                            showReplyHint();
                        }
                    }

                    @Override
                    public void onSwipeDown() {
                        if(FragmentNewTweet.this.ready) {
                            showReplyHint();
                        }
                    }
                }));

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    // The container animates its children, and hideReplyHint configures this
                    // LayoutTransition, so the hint must only be hidden after this ran.
                    replyHintContainer.setLayoutTransition(new LayoutTransition());
                }

                // After one second swipes are allowed; after 4.5 seconds the hint container is
                // hidden. The hide goes through runIfAttached because TimerTask runs on the
                // Timer's own background thread, not the UI thread.
                final TimerTask task = new TimerTask() {
                    @Override
                    public void run() {

                        FragmentNewTweet.this.ready = true;
                    }
                };

                final TimerTask hideTask = new TimerTask() {
                    @Override
                    public void run() {

                        FragmentNewTweet.this.runIfAttached(new Runnable() {
                            @Override
                            public void run() {

                                FragmentNewTweet.this.replyHintContainer.setVisibility(View.GONE);
                            }
                        });
                    }
                };

                if (replyId > 0) {
                    new Timer().schedule(task, 1000);
                    new Timer().schedule(hideTask, 4500);
                }

                // The recipients helper gets the user being answered, the name-to-id map from
                // replyScreenNames and a listener that shows the reply line and, while the
                // composer is empty, fills it with the saved text minus removed recipients.
                recipients = new ReplyRecipients();
                recipients.inReplyToUser = inReplyToUser;
                recipients.screenNames = parseReplyMap();
                FragmentActivity activity = getActivity();
                final String text = tweet;
                ReplyRecipients.ReceiversChangeListener listener = new ReplyRecipients.ReceiversChangeListener() {
                    @Override
                    public void onReceieversListChanged(List<String> recipientsList,
                                                        SpannableStringBuilder hintText,
                                                        List<String> removedRecipients) {
                        replyView.setText(hintText);

                        replyView.setVisibility(hintText != null ? View.VISIBLE : View.GONE);
                        replyView.setMovementMethod(LinkMovementMethod.getInstance());

                        // Only an empty composer is filled, so text the user already typed is
                        // never overwritten by a recipient change.
                        if (composer.getText().length() == 0) {
                            String finalText = text;
                            if (removedRecipients != null && !removedRecipients.isEmpty()) {
                                for (String receiver : removedRecipients){
                                    finalText = finalText.replace(receiver, "");
                                }
                            }
                            setComposerText(android.text.TextUtils.isEmpty(finalText) ? null : finalText.trim());
                            // A Facebook draft that ends up with no text drops its network
                            // binding, so all accounts are offered again.
                            if (FragmentNewTweet.this.networkClass != null && FragmentNewTweet.this.networkClass == FacebookNetwork.class && android.text.TextUtils.isEmpty(finalText)) {
                                FragmentNewTweet.this.networkClass = null;
                            }
                        }
                    }
                };
                recipients.orderedRecipients = null;
                recipients.context = activity;
                recipients.listener = listener;
                // The initial selection is parsed from the mentions in the saved text, then the
                // listener is called once with every selected recipient and no removals to draw
                // the first state.
                recipients.selection = recipients.parseMentions(tweet);
                if (recipients.listener != null) {
                    List<String> mentions = recipients.getSelectedRecipients();
                    // no recipient is removed yet: the reply starts with all of them
                    recipients.listener.onReceieversListChanged(mentions, recipients.buildReplyText(mentions), null);
                }
            } else {
                setComposerText(tweet);
            }
            // A status link in the text turns the quoted info display on.
            if (tweet.contains("https://twitter.com") && tweet.contains("/statuses/")) {
                showQuotedInfo = true;
            }
            // Saved attachments are read by index from 0 up to the first missing key. Videos go
            // through uploadVideo; pictures, and videos whose check throws TaskException, are
            // attached without a media scan; other failures show a toast or the retry dialog.
            int num = 0;
            while(prefs.contains(""+ String.valueOf(num)) &&
                    prefs.contains(""+ String.valueOf(num))){
                String key =  ""+ String.valueOf(num);
                String uriText = prefs.getString(key, null);
                num++;
                if(!TextUtils.isEmpty(uriText)) {
                    Uri uri = Uri.parse(uriText);
                    boolean execute = false;
                    try {
                        boolean isVideoFormat;
                        isVideoFormat = MediaFileUtils.isVideoFormat(getActivity(), uri);

                        if (isVideoFormat) {
                            uploadVideo(uri, false);
                        } else {
                            execute = true;
                        }
                    } catch (NetworkException e) {
                        PlumeLog.logError(FragmentNewTweet.class,
                                "onViewCreated Error: " + e.getMessage(), e);
                        showUploadRetryDialog(uri, e.getMessage());
                    } catch (TimelineException e) {
                        PlumeLog.logError(FragmentNewTweet.class,
                                "onViewCreated Error: " + e.getMessage(), e);
                        MediaFileUtils.showVideoLimitToast();
                    } catch (TaskException e) {
                        PlumeLog.logError(FragmentNewTweet.class,
                                "onViewCreated Error: " + e.getMessage(), e);
                        execute = true;
                    } catch (ShareException e) {
                        PlumeLog.logError(FragmentNewTweet.class,
                                "onViewCreated Error: " + e.getMessage(), e);
                        MediaFileUtils.showVideoGifToast();
                    } catch(ImageException e) {
                        PlumeLog.logError(FragmentNewTweet.class,
                                "onViewCreated Error: " + e.getMessage(), e);
                        showUploadRetryDialog(uri, e.getMessage());
                    } catch (ConfigException e) {
                        PlumeLog.logError(FragmentNewTweet.class,
                                "onViewCreated Error: " + e.getMessage(), e);
                        showUploadRetryDialog(uri, e.getMessage());
                    } catch (LoginException e) {
                        PlumeLog.logError(FragmentNewTweet.class,
                                "onViewCreated Error: " + e.getMessage(), e);
                        showUploadRetryDialog(uri, e.getMessage());
                    } catch (FeedException e) {
                        PlumeLog.logError(FragmentNewTweet.class,
                                "onViewCreated Error: " + e.getMessage(), e);
                        showUploadRetryDialog(uri, e.getMessage());
                    }

                    if (execute) {
                        attachPicture(uri, false, true);
                    }
                }
            }
        }else{
            networkClass = null;
        }

        // Location toggle visibility follows the SendLocation preference.
        refreshLocationToggle();

        // A picture or sticker Uri that arrived before the view existed is attached now and
        // cleared.
        if (galleryPhotoUri != null) {
            prepareAndUploadFromUri(galleryPhotoUri);
            galleryPhotoUri = null;
        }

        // A pending camera photo Uri is restored; if the camera result already came back, the
        // photo is attached or its file deleted now.
        if(prefs.contains("")) {
            cameraPhotoUri = Uri.parse(prefs.getString("", null));
            if(takingPictureOk != null) {
                discardPhotoFile();
            }
        }

        loadAccountEntries();
        // Saved account keys are read from accounts0 until the first missing index, each selecting
        // every matching entry; with no saved keys the default account is selected instead.
        if(prefs.contains(draft_PREF_ACCOUNT+0)) {
            PlumeLog.logVerbose(FragmentNewTweet.class, "restore the default accounts"); //$NON-NLS-1$
            // read the active accounts from the preferences
            int index = 0;
            while(true) {
                String key = draft_PREF_ACCOUNT+index;
                index++;
                if(!prefs.contains(key))    break;

                String accountKey = prefs.getString(key, null);
                if(!TextUtils.isEmpty(accountKey)){
                    Account defaultAccount = accountRegistry.getAccountByKey(accountKey);
                    for(AccountEntry entry: accounts) {
                        if (entry.account.equals(defaultAccount)) {
                            entry.enabled = true;
                        }
                    }
                }
            }
        } else {
            // no previously saved selection of accounts
            useDefaultAccount();
        }

        // Toggles are built once per fragment; after clearComposer has nulled them, the next
        // onViewCreated rebuilds the row from scratch.
        if(accountToggles == null && accounts != null) {
            accountToggles = createAccountToggles();
            bindAccountToggles();
            LinearLayout tweetAuthorLayout = (LinearLayout) getView().findViewById(R.id.LinearLayoutTweetSelect);
            tweetAuthorLayout.removeAllViews();
            addToggleViews(tweetAuthorLayout);
        }

        refreshCharCounter();
        refreshToggles();
        // Writes the applied selection back so the draft matches what the toggles now show.
        saveAccountSelection();
    }

    /**
     * Deletes the camera file when it exists and either the capture failed or attaching it failed;
     * a successful attach keeps it and asks the media scanner to index it. cameraPhotoUri is
     * cleared in every case, and takingPictureOk must be non-null on entry.
     */
    private void discardPhotoFile() {
        File mediaFile = MediaFileUtils
                .getMediaFile(cameraPhotoUri);
        if (mediaFile.exists() &&
                (!takingPictureOk || !attachPicture(cameraPhotoUri, true, true))) {
            mediaFile.delete();
        }

        cameraPhotoUri = null;
    }

    /**
     * Parses replyScreenNames into a name-to-id map. Example: "alice;1&&&bob;2" gives {alice=1,
     * bob=2}; every pair needs both a name and an id. Returns null when no screen names were set.
     */
    private HashMap<String, String> parseReplyMap() {

        String screenNames = this.replyScreenNames;
        if(screenNames != null) {
            String[] nameIdPairs = screenNames.split("&&&"); //$NON-NLS-1$
            if (nameIdPairs != null) {
                HashMap<String, String> nameIdMap = new HashMap<>();
                for(String nameId : nameIdPairs){
                    String[] split = nameId.split(";"); //$NON-NLS-1$
                    if(split != null) {
                        nameIdMap.put(split[0], split[1]);
                    }
                }
                return nameIdMap;
            }
        }
        return null;
    }

    /**
     * A popup menu anchored to the old layout is dismissed when the orientation really changes.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        // dismiss the popup menu when the orientation changes
        if (newConfig.orientation != orientation) {
            orientation = newConfig.orientation;
            if (popupMenu != null) {
                popupMenu.dismiss();
                popupMenu = null;
            }
        }
    }

    /**
     * The key is a file path coming from a thumbnail or the preview. Content Uris are resolved to
     * a media path (or their own path for Estrongs Uris) before comparing; other Uris match on
     * their full string or path. Only the first match is removed.
     */
    private void removeAttachmentByKey(String key) {

        for (Uri attachment : attachedUris) {
            if (attachment == null) {
                continue;
            }

            if (attachment.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
                String filePath = MediaFileUtils.isEstrongsUri(attachment)
                        ? attachment.getPath()
                        : MediaFileUtils.getContentUriMediaPath(attachment);
                if (filePath.equals(key)) {
                    removeAttachmentSpan(attachment, key);
                    break;
                }
            } else if (attachment.toString().equals(key) || attachment.getPath().equals(key)) {
                removeAttachmentSpan(attachment, key);
                break;
            }
        }
    }

    /**
     * Drops the Uri, then finds the MediaSpan whose mediaKey equals the key and deletes the text
     * it covers; only the first matching span is handled.
     */
    private void removeAttachmentSpan(Uri attachment, String key) {
        attachedUris.remove(attachment);
        Editable composerText = composer.getText();
        int composerLength = composer.getText().length();
        MediaSpan mediaSpan;
        for (MediaSpan span : composerText.getSpans(0, composerLength, MediaSpan.class)) {
            if (span.mediaKey.equals(key)) {
                mediaSpan = span;
                int start = composer.getText().getSpanStart(mediaSpan);
                int end = composer.getText().getSpanEnd(mediaSpan);
                composer.getText().removeSpan(mediaSpan);
                composer.setText(composer.getText().delete(start, end));
                break;
            }
        }
    }

    /**
     * Dispatches on requestCode: permission codes rerun the blocked action on RESULT_OK or toast
     * otherwise, the delete code removes a previewed attachment, and the picker and camera codes
     * attach the returned media.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        PlumeLog.logDebug(FragmentNewTweet.class, "onActivityResult req:" + requestCode + " res:" + resultCode + " data:" + data);

        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == UPDATE_LOCATION_PERMISSION && resultCode != Activity.RESULT_OK) {
            locationToggle.setChecked(false);
            InternalPrefKey.getPreferences().putBoolean(InternalPrefKey.SendTweetLocation, false);
        }

        if(requestCode == REQUEST_CAMERA_PERMISSION) {
            if (resultCode == Activity.RESULT_OK) {
                takePicture();
            } else {
                ToastUtils.showLongToast(composer.getContext(), "Can't complete this action without permissions");
            }
        }

        if(requestCode == REQUEST_CAMERA_VIDEO_PERMISSION) {
            if (resultCode == Activity.RESULT_OK) {
                startVideoCapture();
            } else {
                ToastUtils.showLongToast(composer.getContext(), "Can't complete this action without permissions");
            }
        }

        if(requestCode == REQUEST_GALLERY_READ_PERMISSION) {
            if (resultCode == Activity.RESULT_OK) {
                pickPicture();
            } else {
                ToastUtils.showLongToast(composer.getContext(), "Can't complete this action without permissions");
            }
        }

        if(requestCode == REQUEST_GALLERY_VIDEO_PERMISSION) {
            if (resultCode == Activity.RESULT_OK) {
                pickVideo();
            } else {
                ToastUtils.showLongToast(composer.getContext(), "Can't complete this action without permissions");
            }
        }

        // The preview reports a deletion through its own result code and the "mediakey" extra, not
        // RESULT_OK.
        if (requestCode == REQUEST_MEDIA_DELETE && resultCode == REQUEST_MEDIA_DELETE_SUCCESS && data != null && data.hasExtra("mediakey")) {
            removeAttachmentByKey(data.getStringExtra("mediakey"));
        }

        if (requestCode == SELECT_PICTURE_FROM_GALLERY_REQUEST_CODE &&
                resultCode == Activity.RESULT_OK && data != null) {
            // The picked picture is attached only when its format is a supported photo; the field
            // is cleared afterwards either way.
            galleryPhotoUri = data.getData();
            final boolean isPhotoFormat = MediaFileUtils.isPhotoFormat(
                    getActivity(), galleryPhotoUri);

            if (isPhotoFormat) {
                prepareAndUploadFromUri(galleryPhotoUri);
            } else {
                MediaFileUtils.showUnsupportedFormatToast();
            }

            PlumeLog.logInfo(FragmentNewTweet.class, "===> Pick photo from gallery: mGalleryPhotoUri = "
                    + galleryPhotoUri + ", isPhotoFormat = " + isPhotoFormat);
            galleryPhotoUri = null;
        } else
        if (requestCode == TAKE_PICTURE_REQUEST_CODE) {
            // The same flag is later checked by onViewCreated; a supported photo is attached
            // through discardPhotoFile, which deletes the file if attaching fails.
            takingPictureOk = (resultCode == Activity.RESULT_OK);

            boolean isPhotoFormat = false;
            if (takingPictureOk) {
                isPhotoFormat = MediaFileUtils.isPhotoFormat(
                        getActivity(), cameraPhotoUri);
                if (isPhotoFormat) {
                    discardPhotoFile();
                } else {
                    MediaFileUtils.showUnsupportedFormatToast();
                }
            }

            PlumeLog.logInfo(FragmentNewTweet.class, "===> Take photo from camera: " +
                    "takingPictureWasOk = " + takingPictureOk
                    + ", isPhotoFormat = " + isPhotoFormat
                    + ", mCameraPhotoUri = " + cameraPhotoUri);
        } else
        if (requestCode == TAKE_VIDEO_REQUEST_CODE) {
            // The picture flag is reused for video results.
            takingPictureOk = (resultCode == Activity.RESULT_OK);

            PlumeLog.logInfo(FragmentNewTweet.class, "===> Take video from camera: " +
                    "takingVideoWasOk = " + takingPictureOk
                    + ", mCameraVideoUri = " + cameraVideoUri);

            if (takingPictureOk) {
                if (cameraVideoUri != null) {
                    if (playVideoButton != null) {
                        playVideoButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setDataAndType(cameraVideoUri, "video/*");
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                startActivity(Intent.createChooser(intent, "Complete action using"));
                            }
                        });
                    }

                    if (cameraVideoUri != null) {
                        final File cameraVideoFile = MediaFileUtils.getMediaFile(cameraVideoUri);
                        boolean uploadedOk = false;
                        try {
                            // A file that exists but fails uploadVideo is deleted and the method
                            // returns before the media scan; when the file is missing uploadVideo
                            // is skipped, uploadedOk becomes true, and the scan is still skipped
                            // because the file doesn't exist.
                            if (cameraVideoFile.exists() && !uploadVideo(cameraVideoUri, false)) {
                                cameraVideoFile.delete();
                                return;
                            }
                            uploadedOk = true;
                        } catch (NetworkException e) {
                            PlumeLog.logError(FragmentNewTweet.class,
                                    "useTakenVideo: Error " + e.getMessage(), e);
                            showUploadRetryDialog(cameraVideoUri, e.getMessage());
                        } catch (TimelineException e) {
                            PlumeLog.logError(FragmentNewTweet.class,
                                    "useTakenVideo: Error " + e.getMessage(), e);
                            // Limit, format and GIF errors delete the file and clear the Uri so
                            // the next capture creates a new one; the other errors keep both so
                            // the retry dialog can attach the video through the alternative
                            // service.
                            cameraVideoFile.delete();
                            cameraVideoUri = null;
                            MediaFileUtils.showVideoLimitToast();
                        } catch (TaskException e) {
                            PlumeLog.logError(FragmentNewTweet.class,
                                    "useTakenVideo: Error " + e.getMessage(), e);
                            cameraVideoFile.delete();
                            cameraVideoUri = null;
                            MediaFileUtils.showErrorToast(e.getMessage());
                        } catch (ShareException e) {
                            PlumeLog.logError(FragmentNewTweet.class,
                                    "useTakenVideo: Error " + e.getMessage(), e);
                            cameraVideoFile.delete();
                            cameraVideoUri = null;
                            MediaFileUtils.showVideoGifToast();
                        } catch (ImageException e) {
                            PlumeLog.logError(FragmentNewTweet.class,
                                    "useTakenVideo Error: " + e.getMessage(), e);
                            showUploadRetryDialog(cameraVideoUri, e.getMessage());
                        } catch (ConfigException e) {
                            PlumeLog.logError(FragmentNewTweet.class,
                                    "useTakenVideo Error: " + e.getMessage(), e);
                            showUploadRetryDialog(cameraVideoUri, e.getMessage());
                        } catch (FeedException e) {
                            PlumeLog.logError(FragmentNewTweet.class,
                                    "useTakenVideo Error: " + e.getMessage(), e);
                            showUploadRetryDialog(cameraVideoUri, e.getMessage());
                        } catch (LoginException e) {
                            PlumeLog.logError(FragmentNewTweet.class,
                                    "useTakenVideo Error: " + e.getMessage(), e);
                            showUploadRetryDialog(cameraVideoUri, e.getMessage());
                        }

                        if (uploadedOk && cameraVideoFile.exists()) {
                            // A kept recording is announced to the media scanner so it shows up in
                            // the gallery.
                            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                            Uri contentUri = MediaFileUtils.getFileUri(cameraVideoFile);
                            mediaScanIntent.setData(contentUri);
                            getActivity().sendBroadcast(mediaScanIntent);
                        }
                    }
                } else {
                    PlumeLog.logError(FragmentNewTweet.class,
                            "Take video from camera: mCameraVideoUri = null. Error " + getString(R.string.toast_video_error));
                    MediaFileUtils.showVideoErrorToast();
                }
            }
        } else
        if (requestCode == SELECT_VIDEO_FROM_GALLERY_REQUEST_CODE &&
                resultCode == Activity.RESULT_OK && data != null) {
            galleryVideoUri = data.getData();
            if (galleryVideoUri != null) {
                // Captured in a final local because galleryVideoUri is cleared below, while the
                // play button still needs the Uri.
                final Uri videoUri = galleryVideoUri;
                if (playVideoButton != null) {
                    playVideoButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(videoUri, "video/*");
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(Intent.createChooser(intent, "Complete action using"));
                        }
                    });
                }

                prepareAndUploadVideo(galleryVideoUri);

                PlumeLog.logInfo(FragmentNewTweet.class, "===> Pick video from gallery: mGalleryVideoUri = " + galleryVideoUri);
            } else {
                PlumeLog.logError(FragmentNewTweet.class,
                        "Pick video from gallery: mGalleryVideoUri = null. Error " + getString(R.string.toast_video_error));
                MediaFileUtils.showVideoErrorToast();
            }

            galleryVideoUri = null;
        } else if (requestCode == REQUEST_WRITE_PERMISSION) {
            // Runs whatever the result code; the persistable grant fails for Uris that don't offer
            // it, and that failure is ignored before the picture is attached.
            getActivity().grantUriPermission(getActivity().getPackageName(), galleryPhotoUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                getActivity().getContentResolver().takePersistableUriPermission(galleryPhotoUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (Exception ignored){

            }
            prepareAndUploadFromUri(galleryPhotoUri);
        } else if (requestCode == REQUEST_WRITE_VIDEO_PERMISSION) {
            getActivity().grantUriPermission(getActivity().getPackageName(), galleryPhotoUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                getActivity().getContentResolver().takePersistableUriPermission(galleryPhotoUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (Exception ignored){

            }
            prepareAndUploadVideo(galleryPhotoUri);
        }
    }

    /**
     * Checks a video and adds it to the attachments and thumbnails; nothing is sent here. With the
     * Twitter media host and no alternative service it enforces size, resolution, duration, audio
     * channels, frame rate, audio profile and aspect ratio, throwing a typed exception for each
     * limit. Returns true only when the video was added.
     */
    private boolean uploadVideo(Uri uri, boolean useAlternativeService)
            throws NetworkException, TimelineException, TaskException, ShareException,
            ConfigException, ImageException, LoginException, FeedException {
        boolean uploadedOk = false;
        String tweet_url = String.valueOf(uri);
        Log.e("!!!!!!!!!!! tweet_url: ", tweet_url);

        PlumeLog.logDebug(FragmentNewTweet.class, "uploadVideo uri=" + tweet_url +
                ", addPictureLink=true, useAlternativeService=" + useAlternativeService);
        if (uri == null) {
            PlumeLog.logError(FragmentNewTweet.class, "uploadVideo Error: " + getString(R.string.toast_video_error));
            MediaFileUtils.showVideoErrorToast();
            return false;
        }
        // Non-video input returns false after a toast instead of throwing.
        final boolean isVideoFormat = MediaFileUtils.isVideoFormat(Touiteur.appContext.getApplicationContext(), uri);
        PlumeLog.logDebug(FragmentNewTweet.class, "uploadVideo isVideoFormat = " + isVideoFormat);

        if (! isVideoFormat) {
            PlumeLog.logError(FragmentNewTweet.class, "uploadVideo Error: " + getString(R.string.error_media_not_supported_file_format));
            MediaFileUtils.showUnsupportedFormatToast();
            return false;
        }

        File file = MediaFileUtils.getMediaFile(uri);
        // A Uri that maps to no existing file ends in the not-found toast below and returns false.
        if (file != null && ! file.exists()) {
            PlumeLog.logError(FragmentNewTweet.class, "uploadVideo  Error: Video file doesn't exist: " + file);
            file = null;
        }

        if (file != null && file.exists()) {

            UserPreferences.MediaHostMode mediaHost = (UserPreferences.MediaHostMode) UserPreferences.getInstance().getValue(UserPreferences.MediaHost);
            PlumeLog.logDebug(FragmentNewTweet.class, "uploadVideo mediaHost: " + mediaHost
                    + ", useAlternativeService: " + useAlternativeService);
            if (mediaHost == UserPreferences.MediaHostMode.Twitter && !useAlternativeService) {
                final long fileSize = file.length();

                // Size is compared in bytes with the limit from TwitterConfig; exceeding it throws
                // NetworkException, which the callers answer with the retry dialog.
                if (fileSize > TwitterConfig.refreshPreferences().getInt(TwitterConfig.VideoSizeLimit)) {
                    throw new NetworkException(getString(R.string.dialog_twitter_limit_video_size));
                }
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                // Estrongs Uris carry the real Uri in their path, so that path is parsed again
                // before reading metadata.
                retriever.setDataSource(this.getActivity(), (MediaFileUtils.isEstrongsUri(uri))
                        ? Uri.parse(uri.getPath())
                        : uri);

                String heightStr = retriever
                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                String widthStr = retriever
                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                PlumeLog.logDebug(FragmentNewTweet.class, "video resolution: widthValue = " + widthStr + ", heightValue = " + heightStr);

                // Missing metadata makes both sides 0, which then fails the 32-pixel minimum with
                // a ConfigException.
                if (widthStr == null || heightStr == null) {
                    heightStr = widthStr = "0";
                }

                int width =  Integer.valueOf(widthStr);
                int height = Integer.valueOf(heightStr);
                PlumeLog.logDebug(FragmentNewTweet.class, "video resolution: width = " + width + ", height = " + height);

                // Accepted range: width 32 to 1280 and height 32 to 1024 pixels; 1920x1080 fails
                // the upper check.
                if (width > 1280 || height > 1024) {
                    PlumeLog.logError(FragmentNewTweet.class, "uploadVideo Error:  " + getString(R.string.error_video_higher_resolution_limit));
                    throw new ConfigException(getString(R.string.error_video_higher_resolution_limit));
                }
                if (width < 32 || height < 32) {
                    PlumeLog.logError(FragmentNewTweet.class, "uploadVideo Error:  " + getString(R.string.error_video_lower_resolution_limit));
                    throw new ConfigException(getString(R.string.error_video_lower_resolution_limit));
                }
                // Duration comes in milliseconds and is divided down to whole seconds: 30999 ms
                // becomes 30 s.
                long durationLong =
                        Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000L;

                if (durationLong > TwitterConfig.refreshPreferences().getInt(TwitterConfig.VideoDurationLimit)) {
                    PlumeLog.logError(FragmentNewTweet.class, "uploadVideo Error:  " + getString(R.string.error_video_duration_limit));
                    throw new ImageException(getString(R.string.error_video_duration_limit));
                }

                // Defaults used when a track lacks the key or the extractor can't open the file: 2
                // channels, 24 fps and profile 0, all of which pass the checks below.
                int channelCount = 2;
                int frameRate = 24;
                int audioProfile = 0;
                MediaExtractor mediaExtractor = new MediaExtractor();

                try {
                    mediaExtractor.setDataSource(file.getPath());
                    int numberTracks = mediaExtractor.getTrackCount();
                    // Later tracks of the same kind overwrite earlier values, so the last video
                    // and audio tracks decide.
                    for (int i = 0; i < numberTracks; ++i) {
                        MediaFormat mediaFormat = mediaExtractor.getTrackFormat(i);
                        String mime = mediaFormat.getString(MediaFormat.KEY_MIME);

                        if (mime.startsWith("video/")) {
                            if (mediaFormat.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                                frameRate = mediaFormat.getInteger(MediaFormat.KEY_FRAME_RATE);
                            }
                        } else if (mime.startsWith("audio/")) {
                            if (mediaFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                                channelCount = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                            }
                            if (mediaFormat.containsKey(MediaFormat.KEY_AAC_PROFILE)) {
                                audioProfile = mediaFormat.getInteger(MediaFormat.KEY_AAC_PROFILE);

                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    mediaExtractor.release();
                }
                if (channelCount > 2) {
                    PlumeLog.logError(FragmentNewTweet.class, "uploadVideo Error:  " + getString(R.string.error_audio_channels_limit));
                    throw new FeedException(getString(R.string.error_audio_channels_limit));
                }
                if (frameRate > 40) {
                    PlumeLog.logError(FragmentNewTweet.class, "uploadVideo Error:  " + getString(R.string.error_video_frame_rate_limit));
                    throw new LoginException(getString(R.string.error_video_frame_rate_limit));
                }
                if (audioProfile > 4) {
                    PlumeLog.logError(FragmentNewTweet.class, "uploadVideo Error:  " + getString(R.string.error_audio_profile_limit));
                    throw new FeedException(getString(R.string.error_audio_profile_limit));
                }
                // Integer division: 1280x400 gives 3 and is rejected, 1200x401 gives 2 and passes,
                // so the ratio is compared in whole steps. Both sides are at least 32 here, so
                // neither division is by zero.
                if (width / height >= 3 || height / width >= 3) {
                    PlumeLog.logError(FragmentNewTweet.class, "uploadVideo Error:  " + getString(R.string.error_video_aspect_ratio_limit));
                    throw new LoginException(getString(R.string.error_video_aspect_ratio_limit));
                }
            }
            // Placeholder text for the chosen service; null means no uploader fits and the video
            // is not attached.
            String txt = UploadPictureFactory.getPictureString(false, true, useAlternativeService);
            if (txt == null) {
                return false;
            }
            if (attachedUris.add(uri)) {
                try {
                    addThumbnail(uri, file.getPath(), txt, true);
                    uploadedOk = true;
                    // The queued toast is shown only when this is the first attachment.
                    if (attachedUris.size() == 1) {
                        PlumeLog.logError(FragmentNewTweet.class, "uploadVideo Error:  " + getString(R.string.toastvideoqueued));
                        ToastUtils.showLongToast(getActivity().getApplicationContext(), R.string.toastvideoqueued);
                    }
                }  catch (OutOfMemoryError ex) {
                    PlumeLog.logError(FragmentNewTweet.class, "uploadVideo Error OutOfMemoryError:  " + getString(R.string.toast_video_error));

                    ToastUtils.showLongToast(getActivity().getApplicationContext(), R.string.toast_video_error);
                    // An out-of-memory error while building the thumbnail undoes the add so the
                    // lists stay in step.
                    attachedUris.remove(uri);

                    return false;
                }
            }
        }  else {
            PlumeLog.logError(FragmentNewTweet.class, "uploadVideo Error:  " + getString(R.string.attach_notfound));
            ToastUtils.showShortToast(getActivity().getApplicationContext(), R.string.attach_notfound);
        }

        return uploadedOk;
    }



    /**
     * Add an image to the list of attachments of the tweet
     * @param scanFile true to have the media scanner pick up the picture file
     * @param addPictureLink true to add the thumbnail and link of the photo to the tweet
     * @return false if the picture could not be attached
     */
    private boolean attachPicture(Uri uri, boolean scanFile, boolean addPictureLink)  {
        // Resolves the Uri to a file; without a file a content Uri is still accepted when the
        // resolver knows its MIME type. Adding the thumbnail and link needs a real file, while a
        // call without addPictureLink (as from restoreFromOutem) can attach a content-only Uri.
        // Returns true once the Uri is kept.
        if(uri == null) {
            MediaFileUtils.showUnsupportedFormatToast();
            return false;
        }

        File mediaFile = MediaFileUtils
                .getMediaFile(uri);
        if (mediaFile != null && !mediaFile.exists()) {
            PlumeLog.logDebug(FragmentNewTweet.class, "picture file doesn't exist:" + mediaFile);
            mediaFile = null;
        }

        boolean contentUriOk = (mediaFile != null);
        if (!contentUriOk) {
            Context context = Touiteur.appContext;
            // The live activity is preferred as resolver context; while finishing or detached the
            // application context is used.
            if(getActivity() != null && !getActivity().isFinishing()){
                context = getActivity();
            }
            String MIME_TYPE = context
                    .getContentResolver().getType(uri);
            contentUriOk = (MIME_TYPE != null);
        }
        if (!contentUriOk && (mediaFile == null || !mediaFile.exists())) {
            ToastUtils.showShortToast(getActivity(), R.string.attach_notfound);
            return false;
        }

        String txt = UploadPictureFactory.getPictureString(false, false);
        if (txt == null) {
            return false;
        }
        if (attachedUris.add(uri)) {
            if(addPictureLink) {
                if (mediaFile == null) {
                    ToastUtils.showLongToast(getActivity().getApplicationContext(), R.string.toast_pictureerror);
                    attachedUris.remove(uri);
                    return false;
                }

                try {
                    addThumbnail(uri, mediaFile.getPath(), txt, false);
                    if (attachedUris.size() == 1) {
                        ToastUtils.showLongToast(getActivity().getApplicationContext(), R.string.toast_picturequeued);
                    }
                } catch (OutOfMemoryError ex) {
                    ToastUtils.showLongToast(getActivity().getApplicationContext(), R.string.toast_pictureerror);
                    attachedUris.remove(uri);
                    return false;
                }
            }

            // The media scanner is only asked for files that exist and when the caller passes
            // scanFile.
            if (mediaFile != null && scanFile) {
                (new MediaScanner(getActivity())).scanFile(mediaFile);
            }
            return true;
        }

        return false;
    }

    /**
     * onActivityResult dispatches only on these codes, so they must stay distinct from each other
     * and from the permission codes.
     */
    private static final int TAKE_PICTURE_REQUEST_CODE = 2;
    private static final int SELECT_PICTURE_FROM_GALLERY_REQUEST_CODE = 0;
    private static final int TAKE_VIDEO_REQUEST_CODE = 4;
    private static final int SELECT_VIDEO_FROM_GALLERY_REQUEST_CODE = 5;
    private static final int REQUEST_MEDIA_DELETE = 33410;
    private static final int REQUEST_MEDIA_DELETE_SUCCESS = 42210;

    /**
     * Asks for the camera first, then reuses or creates the output file. Before Android 8.1 the
     * recording is capped at 30 s, 15728640 bytes (15 x 1024 x 1024) and quality 0; without a
     * capture app a toast is shown.
     */
    private void startVideoCapture() {
        if (!checkCameraPermission(true))
            return;

        galleryVideoUri = null;
        if (cameraVideoUri == null) {
            long time = System.currentTimeMillis();
            String filename = MediaFileUtils.createVideoFileName();
            File file = new File(PictureUtils.getPicturesDirectory(), filename);
            cameraVideoUri = MediaFileUtils.getFileUri(file);
        }
        final Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
            intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 30); // 30 seconds
            intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 15728640L); // 15 MB
            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0); // 0 = lowest resolution
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraVideoUri);

        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivityForResult(intent, TAKE_VIDEO_REQUEST_CODE);
        } else {
            ToastUtils.showLongToast(getActivity(), R.string.err_video_not_available);
        }
    }

    /**
     * Returns true when storage permission is already granted; otherwise opens PermissionsActivity
     * and returns false, and the matching gallery code in onActivityResult reruns the pick on
     * success.
     */
    private boolean checkStoragePermission(boolean video) {
        int storageStatus = ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (storageStatus != PackageManager.PERMISSION_GRANTED) {
            final String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            startActivityForResult(new Intent(getActivity(), PermissionsActivity.class).
                    putExtra("permissions_for_ask", permissions), video ? REQUEST_GALLERY_VIDEO_PERMISSION : REQUEST_GALLERY_READ_PERMISSION);
            return false;
        }
        return true;
    }

    /**
     * Only the camera permission gates the action; storage is requested alongside when it is also
     * missing. The video or photo code brings the result back to the right retry.
     */
    private boolean checkCameraPermission(boolean video) {
        int cameraStatus = ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.CAMERA);
        if (cameraStatus != PackageManager.PERMISSION_GRANTED) {
            String[] permissions;
            int storageStatus = ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (storageStatus != PackageManager.PERMISSION_GRANTED) {
                permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            } else {
                permissions = new String[]{Manifest.permission.CAMERA};
            }
            startActivityForResult(new Intent(getActivity(), PermissionsActivity.class).
                    putExtra("permissions_for_ask", permissions), video ? REQUEST_CAMERA_VIDEO_PERMISSION : REQUEST_CAMERA_PERMISSION);
            return false;
        }
        return true;
    }

    /**
     * Opens any openable video through a chooser; with no app to handle it the failure is only
     * logged.
     */
    private void pickVideo() {
        if (!checkStoragePermission(true))
            return;
        final Intent intent = new Intent();
        intent.setType("video/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        try {
            startActivityForResult(
                    Intent.createChooser(intent, getString(R.string.attach_uploadtitle)),
                    SELECT_VIDEO_FROM_GALLERY_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            PlumeLog.logDebug(FragmentNewTweet.class, "Can't pick from gallery", e);
        }
    }

    /**
     * Permission request codes; each one maps in onActivityResult to the action it retries.
     */
    private final static int REQUEST_CAMERA_PERMISSION = 1132;
    private final static int REQUEST_CAMERA_VIDEO_PERMISSION = 1133;
    private final static int REQUEST_GALLERY_READ_PERMISSION = 1134;
    private final static int REQUEST_GALLERY_VIDEO_PERMISSION = 1135;
    private final static int REQUEST_WRITE_PERMISSION = 1136;
    private final static int REQUEST_WRITE_VIDEO_PERMISSION = 1137;
    /**
     * Same flow as pickVideo for images, returning on the gallery picture code.
     */
    private void pickPicture() {
        if (!checkStoragePermission(false))
            return;

        final Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        try {
            startActivityForResult(
                    Intent.createChooser(intent, getString(R.string.attach_uploadtitle)),
                    SELECT_PICTURE_FROM_GALLERY_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            PlumeLog.logDebug(FragmentNewTweet.class, "Can't pick from gallery", e);
        }
    }

    /**
     * Bottom toolbar that resizeDialog hides while the keyboard covers the screen in phone
     * landscape.
     */
    View bottomOptions;

    /**
     * Reuses or creates the photo file and marks the capture as pending by setting takingPictureOk
     * to null; with no camera app a toast is shown instead.
     */
    private void takePicture() {
        if (!checkCameraPermission(false))
            return;
        try {
            if (cameraPhotoUri == null) {
                long time = System.currentTimeMillis();
                String filename = MediaFileUtils.createPictureFileName();
                File file = new File(PictureUtils.getPicturesDirectory(), filename);
                cameraPhotoUri = MediaFileUtils.getFileUri(file);
            }
            takingPictureOk = null;
            Intent intentToTakePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intentToTakePicture.putExtra(MediaStore.EXTRA_OUTPUT, cameraPhotoUri);

            PackageManager manager = getActivity().getPackageManager();
            if (manager.resolveActivity(intentToTakePicture, PackageManager.MATCH_DEFAULT_ONLY) == null) {
                ToastUtils.showLongToast(getActivity(), R.string.err_photo_not_available);
            } else {
                startActivityForResult(intentToTakePicture, TAKE_PICTURE_REQUEST_CODE);
            }
        } catch (ActivityNotFoundException e) {
            PlumeLog.logDebug(FragmentNewTweet.class, "Can't take a picture", e);
        }
    }

    /**
     * The host is kept only when it is a FragmentActivity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity != null && activity instanceof FragmentActivity) {
            hostActivity = (FragmentActivity) activity;
        }
    }

    /**
     * Only the thumbnail items are saved, and only when there is at least one; createContentView
     * restores them from the same key.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (thumbnails != null && !thumbnails.items.isEmpty()) {
            outState.putParcelableArrayList("EXTRA_INSTANCE_STATE", thumbnails.items);
        }
    }

    private void addThumbnail(Uri bm, String imagePath, String photoUrl, boolean isVideoFormat)
            throws OutOfMemoryError {
        UserPreferences.getInstance().getValue(UserPreferences.MediaHost);

        try {
            thumbnails.addItem(bm, imagePath, photoUrl, isVideoFormat ? ThumbnailItem.Type.VIDEO : ThumbnailItem.Type.IMG);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Recomputes the remaining count on every edit while the counter is visible; the counter is
     * GONE when no Twitter account is selected.
     */
    private final TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // nothing to update while the counter is hidden
            if (charCount.getVisibility() == View.GONE)
                return;

            // Example: a limit of 280 and 300 counted characters gives -20, drawn in yellow; 0 or
            // more keeps the light color.
            int length = HiddenPrefKey.preferences().getInt(HiddenPrefKey.CharLimit) - countCharacters();

            charCount.setText(Integer.toString(length));

            if(length >= 0)
                charCount.setTextColor(AppUtils.colorLight);
            else
                charCount.setTextColor(Color.YELLOW);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * INVISIBLE keeps the counter's space while the progress bar shows, so the layout doesn't
     * jump.
     */
    private void setBusy(boolean isBusy) {
        charCount.setVisibility(isBusy ? View.INVISIBLE : View.VISIBLE);
        if(progressBar != null)
            progressBar.setVisibility(isBusy ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Media links are removed before TwitterConfig counts the length, so attachments don't use up
     * the limit; no composer counts as 0.
     */
    private int countCharacters() {
        return composer == null
                ? 0
                : TwitterConfig.getTweetLength(TwitterConfig.removeMediaLinks(composer.getText().toString()));
    }

    /**
     * Requires at least one selected account and either some text or a thumbnail. Over the limit
     * with a Twitter account selected it asks first, and yes sends the full text anyway; otherwise
     * the trimmed text goes straight to sendTweet.
     */
    @Override
    protected final void submit() {
        boolean accountSelected = false;
        if(accounts != null) {
            for (int i = 0; i < accounts.length; i++) {
                if (accounts[i].enabled) {
                    accountSelected = true;
                    break;
                }
            }
        }
        if(!accountSelected) {
            ToastUtils.showLongToast(getActivity(), R.string.toast_missingaccount);
            PlumeLog.logWarning(FragmentNewTweet.class,"no sender account found!");
            return;
        }
        if (composer != null && (composer.getText().toString().trim().length() > 0 || !thumbnails.items.isEmpty())) {
            final String text = composer.getText().toString().trim();
            final int max = HiddenPrefKey.preferences().getInt(HiddenPrefKey.CharLimit);
            if(hasTwitterAccount() && countCharacters() > max) {
                UserPreferences.ShortenerMode preferredMode = UserPreferences.ShortenerMode.Twitlonger;

                ThemedDialogs.ThemedDialogBuilder builder = ThemedDialogs.create(getActivity());
                builder.setTitle(preferredMode.getName());
                builder.setIcon(R.drawable.icon);
                // The message is formatted with the service name and the character limit.
                builder.setMessage(String.format(getString(R.string.toast_asktwitlonger2), preferredMode, max));
                builder.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FragmentNewTweet.this.sendTweet(text);
                    }
                });
                builder.setNegativeButton(R.string.dialog_no, null);

                builder.show();
            }else{
                this.sendTweet(text);
            }
        }
    }

    /**
     * False for a Facebook-bound draft or before accounts are loaded; otherwise true when any
     * selected account is a TwitterAccount.
     */
    private boolean hasTwitterAccount(){
        if (networkClass == FacebookNetwork.class)
            return false;

        if (accounts == null)
            return false;

        for (int i = 0; i < accounts.length; i++) {
            if (!accounts[i].enabled)
                continue;

            if (accounts[i].account instanceof TwitterAccount)
                return true;
        }
        return false;
    }

    /**
     * Posted so it runs after pending layout work; uses the same remaining-count formula and
     * colors as the text watcher, and hides the counter without a Twitter account.
     */
    private void refreshCharCounter(){

        charCount.post(new Runnable() {
            @Override
            public void run() {
                if(!hasTwitterAccount()){
                    charCount.setVisibility(View.GONE);
                }else{
                    charCount.setVisibility(View.VISIBLE);
                    int length = HiddenPrefKey.preferences().getInt(HiddenPrefKey.CharLimit) - countCharacters();

                    charCount.setText(Integer.toString(length));

                    if(length >= 0)
                        charCount.setTextColor(AppUtils.colorLight);
                    else
                        charCount.setTextColor(Color.YELLOW);
                }
            }
        });
    }


    /**
     * send the tweet if all the checks are ok
     */
    private void sendTweet(String text) {

        // Rejects more than four media, or a video together with anything else.
        if(thumbnails.getMediaCount() > 4 || (thumbnails.hasVideo() && thumbnails.getMediaCount() > 1)) {
            ToastUtils.showLongToast(getActivity(), R.string.toast_errortoomuchattachments);
            PlumeLog.logWarning(FragmentNewTweet.class,"Too much attachments");
            return;
        }

        // The saved timestamp must be numeric milliseconds; a send within 5000 ms of the last one
        // is refused, e.g. 3000 ms later shows the cooldown dialog.
        long lastSentTime = Long.parseLong(UserPreferences.getInstance().getString(UserPreferences.LastTweetTimestamp));
        boolean cooldownPassed = System.currentTimeMillis() - lastSentTime > 5000;


        final String lastSentText = UserPreferences.getInstance().getString(UserPreferences.LastTweetText);
        if(!cooldownPassed) {
            ThemedDialogs.ThemedDialogBuilder builder = ThemedDialogs.create(getActivity());
            builder.setTitle(R.string.attention);
            builder.setMessage(R.string.toast_errorcooldown);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
            PlumeLog.logWarning(FragmentNewTweet.class,"Tweet sending cooldown");
            return;
        } else if (TextUtils.equals(lastSentText, text)) {
            ThemedDialogs.ThemedDialogBuilder builder = ThemedDialogs.create(getActivity());
            builder.setTitle(R.string.attention);
            builder.setMessage(R.string.toast_errorduplicatetweet);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
            PlumeLog.logWarning(FragmentNewTweet.class,"Duplicate tweet");
            return;
        } else if (!AppUtils.hasNetworkConnection()) {
            // alert that the connection seems weak,
            // let the Outbox manager send it later
            ToastUtils.showShortToast(getActivity(), R.string.toast_outem_will_send_later);
        }

        // replace the ideographic spaces
        final String msg = normalizeSpaces(text);//$NON-NLS-1$

        if (this.accounts != null) {
            GeoLocation geoLocation = null;
            // Location is attached only when the toggle is checked, the preference allows it and a
            // location handler exists.
            if (locationToggle.isChecked() && prefs.getBoolean(UserPreferences.SendLocation)) {
                LocationHandler handler = LocationHandler.getInstance();
                if (handler != null && UserPreferences.getInstance().getBoolean(UserPreferences.SendLocation))
                    geoLocation = handler.getGeoLocation();
            }

            boolean faceBookUser = false;
            for (int i = 0; i < accounts.length; i++) {
                if (!accounts[i].enabled)
                    continue;

                if (accounts[i].account instanceof FacebookAccount) {
                    faceBookUser = true;
                    break;
                }
            }
            // Offline with a Facebook account selected, sending waits for confirmation; OK sends
            // with the Facebook flag false, cancel drops the send.
            if (!AppUtils.hasNetworkConnection() && faceBookUser) {
                ThemedDialogs.ThemedDialogBuilder builder = ThemedDialogs.create(getActivity());
                builder.setTitle(R.string.attention);
                builder.setMessage(R.string.fb_poor_connection);
                final GeoLocation savedLocation = geoLocation;
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FragmentNewTweet.this.sendToAccounts(msg, savedLocation, false);
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.show();
            } else {
                sendToAccounts(msg, geoLocation, faceBookUser);
            }
        }
    }

    /**
     * Enqueues one outbox item per selected Twitter account, with the thumbnails' link text
     * appended and their Uris attached; other accounts are skipped. The Facebook flag goes only to
     * the first item. On success it records the last text and time for the duplicate and cooldown
     * checks, clears the composer and dismisses it; otherwise it shows an error toast.
     */
    private boolean sendToAccounts(String composeText, GeoLocation geoLocation, boolean isFacebookUser){
        boolean status = false;
        int cnt = 0;
        for (int i = 0; i < accounts.length; i++) {
            if (!accounts[i].enabled)
                continue;

            boolean twitterUser = accounts[i].account instanceof TwitterAccount;
            if (twitterUser) {
                String pictureLinks = "";
                ArrayList<Uri> items = new ArrayList<>();
                if (thumbnails != null) {
                    ArrayList<ThumbnailItem> mItems = thumbnails.getItems();
                    if (mItems != null && !mItems.isEmpty()) {
                        for (ThumbnailItem thumbnail : mItems) {
                            // Link texts are joined with no separator and appended directly to the
                            // message.
                            pictureLinks += thumbnail.link;
                            items.add(thumbnail.uri);
                        }
                    }
                }

                OutboxDatabase.instance.enqueueSendStatus(accounts[i].account,
                        composeText + pictureLinks, replyTouitId, geoLocation,
                        items.toArray(new Uri[items.size()]), quotedInfo,
                        isFacebookUser && cnt == 0,
                        recipients != null ? recipients.getUnselectedScreenNames() : null,
                        recipients != null && replyScreenNames != null ? recipients.getUnselectedDisplayNames(parseReplyMap()) : null);
                cnt++;
                status = true;
            }

        }

        // These two values feed the cooldown and duplicate checks of the next sendTweet.
        if (status) {
            UserPreferences.getInstance().putString(UserPreferences.LastTweetText, composeText);
            UserPreferences.getInstance().putString(UserPreferences.LastTweetTimestamp, Long.toString(System.currentTimeMillis()));
        }

        if (status) {
            // The analytics event is logged only while a session is active.
            if (FlurryAgent.isSessionActive())
                FlurryAgent.logEvent("NewTweet_Pushed");//$NON-NLS-1$
            if(composer != null) {
                composer.setText(""); //$NON-NLS-1$
                if(getActivity() != null) {
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(composer.getWindowToken(), 0);
                }
            }
            attachedUris.clear();
            saveAccountSelection();
            clearComposer();
            dismiss();
        } else {
            ToastUtils.showLongToast(getActivity(), R.string.toast_errorsending);
        }

        return status;
    }

    private static String normalizeSpaces(String s) {
        // replace ideographic spaces (U+3000) with plain spaces
        return s.replace('\u3000', ' ');
    }



    /**
     * Placeholder span built without a bitmap, drawn 5 px wider than its base size; mediaKey holds
     * the path that removeAttachmentSpan matches.
     */
    public static class MediaSpan extends ImageSpan {
        String mediaKey;

        protected MediaSpan() {
            super((Bitmap) null);
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end,
                           Paint.FontMetricsInt fontMetricsInt) {
            return super.getSize(paint, text, start, end, fontMetricsInt) + 5;
        }
    }

    public abstract static class TextListener {
        public abstract void onText(String text);
    }

    /**
     * Each toggle is 40 dp square with 3 dp side margins, converted as dpi x dp / 160: at 480 dpi
     * that is 120 px with 9 px margins. All toggles share one LayoutParams object.
     */
    private ArrayList<AccountPictureToggle> createAccountToggles(){
        ArrayList<AccountPictureToggle> accountViews = new ArrayList<AccountPictureToggle>(accounts.length);
        //we create the imageviews
        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(AppUtils.getDensityDpi() * 40 / 160,
                AppUtils.getDensityDpi() * 40 / 160);
        int margin = AppUtils.getDensityDpi() * 3 / 160; //convert to pixels according to device density
        buttonLayoutParams.setMargins(margin, 0, margin, 0);
        buttonLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        for (int i = 0; i<accounts.length; i++) {
            AccountPictureToggle accountToggle = new AccountPictureToggle(getActivity());
            accountToggle.setLayoutParams(buttonLayoutParams);
            accountViews.add(accountToggle);
        }
        return accountViews;
    }

    /**
     * Binds each toggle to the entry at the same index and sets its highlight from that entry's
     * selection before the listeners are attached.
     */
    private void bindAccountToggles(){
        for (int i = 0; i < accounts.length; i++) {
            Account account = accounts[i].account;
            accountToggles.get(i).setAccount(account);
            accountToggles.get(i).setHighlighted(isAccountEnabled(account), true);
            accountToggles.get(i).setOnClickListener(new AccountClickListener(accountToggles.get(i)));
            accountToggles.get(i).setOnLongClickListener(new AccountLongClickListener(account));
        }
    }

    /**
     * Only the first entry equal to the toggle's account is updated.
     */
    private void syncAccountSelection(AccountPictureToggle accountToggle){
        for (int i = 0; i < accounts.length; i++) {
            if(accounts[i].account.equals(accountToggle.getAccount())){
                accounts[i].enabled = accountToggle.selected;
                return;
            }
        }
    }

    /**
     * Returns true while accounts is still null and false for an account not in the list.
     */
    private boolean isAccountEnabled(Account baseAccount){
        if(accounts == null){
            return true;
        }
        for(int i=0; i<accounts.length; i++){
            if(baseAccount.equals(accounts[i].account)){
                return accounts[i].enabled;
            }
        }
        return false;
    }

    private void addToggleViews(LinearLayout tweetAuthorLayout) {
        for (AccountPictureToggle accountToggle : accountToggles) {
            tweetAuthorLayout.addView(accountToggle);
        }
    }

    /**
     * Re-applies the highlight of every toggle from accounts after the selection was changed in
     * code.
     */
    private void refreshToggles(){
        if(accountToggles != null) {
            for (AccountPictureToggle accountToggle : accountToggles) {
                accountToggle.setHighlighted(isAccountEnabled(accountToggle.getAccount()), true);
            }
        }
    }

    /**
     * Shows the quoted text only when enabled and non-empty; it is a no-op before the view exists.
     */
    private void updateQuotedInfo() {
        if (quotedInfoView == null)
            return;

        if (showQuotedInfo && quotedInfo != null && !quotedInfo.isEmpty()) {
            quotedInfoView.setText(quotedInfo);
            quotedInfoView.setVisibility(View.VISIBLE);
            return;
        }
        quotedInfoView.setVisibility(View.GONE);
    }

    /**
     * Builds a new hint view only when the container is hidden, so repeated swipes don't stack
     * views. The hint hides after 4 s through runIfAttached, or earlier when the view loses focus.
     */
    private void showReplyHint() {
        if (replyHintContainer.getVisibility() != View.VISIBLE) {
            replyHintContainer.removeAllViews();
            replyHintContainer.setVisibility(View.VISIBLE);
            replyHintView = new TextView(getActivity());
            replyHintView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getActivity().getResources().getInteger(R.integer.composer_extra_text_size) * UserPreferences.getInstance().getfontScale());
            replyHintView.setTextColor(getResources().getColor(R.color.btn_text_welcome_grey));
            replyHintView.setText(replyHintText);
            replyHintView.setFocusable(false);
            replyHintView.setTextIsSelectable(true);
            replyHintView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });
            replyHintView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        hideReplyHint();
                    }
                }
            });
            replyHintView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            // 7 dp of padding converted to pixels; relative padding is used above Jelly Bean so it
            // follows the layout direction.
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7.0F, getResources().getDisplayMetrics());
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                replyHintView.setPadding(padding, padding, padding, padding);
            } else {
                replyHintView.setPaddingRelative(padding, padding, padding, padding);
            }
            replyHintContainer.addView(replyHintView);
            final TimerTask hideHintTask = new TimerTask() {
                @Override
                public void run() {
                    FragmentNewTweet.this.runIfAttached(new Runnable() {
                        @Override
                        public void run() {
                            hideReplyHint();
                        }
                    });
                }
            };
            new Timer().schedule(hideHintTask, 4000L);
        }
    }

    private void hideReplyHint() {
        // Runs only for a reply with hint text and a built hint view; replyId above zero means
        // onViewCreated installed the LayoutTransition that is configured here for 300 ms exit
        // animations.
        if (replyHintText != null && replyHintText.length() != 0 && replyId > 0L && replyHintView != null) {
            replyHintContainer.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
            replyHintContainer.getLayoutTransition().enableTransitionType(LayoutTransition.DISAPPEARING);
            replyHintContainer.getLayoutTransition().setDuration(LayoutTransition.CHANGE_DISAPPEARING, 300L);
            replyHintContainer.getLayoutTransition().setDuration(LayoutTransition.DISAPPEARING, 300L);
            replyHintContainer.getLayoutTransition().removeChild(replyHintContainer, replyHintView);
            replyHintContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Visibility follows the SendLocation preference; the toggle may not exist yet.
     */
    public final void refreshLocationToggle() {
        if (locationToggle != null)
            locationToggle.setVisibility(prefs.getBoolean(UserPreferences.SendLocation) ? View.VISIBLE : View.GONE);
    }

    /**
     * Any non-empty info turns the quoted display on, and empty or null turns it off.
     */
    public final void setQuotedInfo(final String info) {
        this.quotedInfo = info;
        showQuotedInfo = !TextUtils.isEmpty(info);
        updateQuotedInfo();
    }

    /**
     * The hint is kept even when the composer doesn't exist yet, so createContentView can apply it
     * later.
     */
    public final void setComposerHint(final String hint) {
        this.hint = hint;
        if (composer != null) {
            composer.setHint(hint);
        }
    }

    /**
     * Always drops the saved reply key, even for null text, then sets the text with the cursor at
     * the end and stores it as the draft text. Text over 8000 characters keeps its first 7996
     * characters plus a suffix: 9000 characters become 7996 plus the suffix.
     */
    public final void setComposerText(String newTweet) {
        SharedPreferences prefs = draftPreferences();

        if(prefs.contains(draft_PREF_REPLY)) {
            SharedPreferences.Editor editor = draftPreferences().edit();
            editor.remove(draft_PREF_REPLY);
            editor.apply();
        }

        if (newTweet == null)
            return;

        if(composer != null) {
            if (newTweet.length() > 8000) {
                newTweet = newTweet.substring(0, 7996) + "";
            }
            composer.setText(newTweet);
            composer.setSelection(composer.length());
        }
        SharedPreferences.Editor editor = draftPreferences().edit();

        if(!TextUtils.isEmpty(newTweet)) {
            editor.putString(draft_PREF_TWEET, newTweet);
        }else{
            editor.remove(draft_PREF_TWEET);
        }
        editor.apply();
    }

    /**
     * Force the use of a specific Account to push the new tweet:
     * the saved account selection is replaced by this account only.
     */
    public static void saveAccountDraft(Account chosenAccount) {
        if (chosenAccount == null)
            return;

        SharedPreferences.Editor editor = draftPreferences().edit();

        int index = 0;
        while (true) {
            String key = draft_PREF_ACCOUNT+index;
            if (!draftPreferences().contains(key)) {
                break;
            }
            editor.remove(key);
            index++;
        }

        editor.putString( draft_PREF_ACCOUNT+0, AccountRegistry.getAccountKey(chosenAccount));
        AccountRegistry.getInstance().setDefaultAccount(chosenAccount);
        editor.apply();
    }

    /**
     * Resets text, attachment Uris, the reply and all media state; nulling the network and the
     * toggles makes the next onViewCreated offer every account again and rebuild the row.
     */
    private void clearComposer(){
        if(composer != null) {
            attachedUris.clear();
            composer.setText(""); //$NON-NLS-1$
            composer.setSelection(0);

            refreshLocationToggle();

            replyTouitId = null;
            takingPictureOk = null;
            cameraPhotoUri = null;
            galleryPhotoUri = null;
            galleryVideoUri = null;
            cameraVideoUri = null;
            networkClass = null;
            accountToggles = null;
        }
    }

    /**
     * Draft key names; onStop and onViewCreated must use the same names, and onStop's clear
     * removes them all.
     */
    private static final String draft_PREF_TWEET = "tweet";
    private static final String draft_PREF_REPLY = "reply_to";
    private static final String draft_PREF_ACCOUNT = "accounts";
    private static final String draft_PREF_NETWORK_CLASS = "type";
    private static final String TXT = "txt";

    /**
     * Refills the composer from an outbox item: text, reply, sole account and media. For Twitter
     * only the last media are reattached: with 3 uploaders and 2 media, firstIndex is 1 and only
     * index 1 is attached; with 1 uploader and 3 media it is -2, so negative indices are skipped
     * and all three attach.
     */
    public final void restoreFromOutem(OutemSendStatus<?> status) {
        setComposerText(status.getText());
        setReplyTouit(status.getTouitId());
        refreshLocationToggle();
        saveAccountDraft(status.getAccount());
        attachedUris.clear();
        Account account = status.getAccount();
        if(account instanceof TwitterAccount) {
            int firstIndex = UploadPictureFactory.getUploaders((TwitterAccount) account, status.getText(), status.getQuotedInfo() != null).size()
                    - status.getMediaUris().size();
            for (int i = firstIndex; i < status.getMediaUris().size(); i++) {
                if (i >= 0) {
                    attachPicture(status.getMediaUris().get(i), false,false);
                }
            }
        } else {
            for (Uri uri : status.getMediaUris()) {
                // Non-Twitter media Uris are added as they are, without file checks or thumbnails.
                attachedUris.add(uri);
            }
        }
    }

    /**
     * Null clears the saved reply id; otherwise a valid id sets the network from its type (TweetId
     * or FacebookId) and the id and network are saved, while an invalid id removes the saved id.
     */
    public final void setReplyTouit(TouitId replyToTweetId) {
        if(replyToTweetId == null) {
            if (draftPreferences().contains(draft_PREF_TWEET)) {
                draftPreferences().getString(draft_PREF_TWEET, ""); //$NON-NLS-1$
            }
            replyTouitId = null;
            SharedPreferences.Editor editor = draftPreferences().edit();

            editor.remove("");
            editor.apply();
        }else{
            if(replyToTweetId == null)
                return;

            replyTouitId = replyToTweetId;

            //save the tweet id in case we are replying
            if (!replyTouitId.isInvalid()) {
                if (replyTouitId instanceof TweetId) {
                    networkClass = TwitterNetwork.class;
                } else if (replyTouitId instanceof FacebookId) {
                    networkClass = FacebookNetwork.class;
                }
            }
            SharedPreferences.Editor editor = draftPreferences().edit();

            if (replyTouitId.isInvalid()) {
                editor.remove("");
            } else {
                editor.putString("", replyToTweetId.getString());
            }

            if(networkClass != null){
                editor.putString(draft_PREF_NETWORK_CLASS, networkClass.getSimpleName());
            }else{
                editor.remove(draft_PREF_NETWORK_CLASS);
            }
            editor.apply();
        }
    }

    /**
     * Needs the composer's window token, so callers check that the composer exists first.
     */
    public final void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(composer.getWindowToken(), 0);
    }

    @Override
    public void onPause() {
        super.onPause();
        if(composer != null)
            hideKeyboard();
    }

    /**
     * SendLocation changes the toggle's visibility and SendTweetLocation its checked state; other
     * keys are ignored.
     */
    @Override
    public final <K extends FontScale.PreferenceKey> void onPreferenceChanged(FontScale<K> fragmentSettings, K key) {
        if(key == UserPreferences.SendLocation) {
            updateLocationToggleVisibility();
        }

        if(key == InternalPrefKey.SendTweetLocation)
            updateLocationChecked();
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.new_tweet;
    }

    @Override
    protected final boolean isMultiLine() {
        return true;
    }

    /**
     * Goes through runIfAttached because preference changes can arrive while the views don't
     * exist.
     */
    private void updateLocationToggleVisibility() {
        runIfAttached(new Runnable() {
            @Override
            public void run() {
                if(!prefs.getBoolean(UserPreferences.SendLocation)) {
                    locationToggle.setVisibility(View.GONE);
                } else {
                    locationToggle.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void updateLocationChecked() {
        runIfAttached(new Runnable() {
            @Override
            public void run() {
                boolean isChecked = InternalPrefKey.getPreferences().getBoolean(InternalPrefKey.SendTweetLocation);
                locationToggle.setChecked(isChecked);
            }
        });
    }

    /**
     * Converts the Uri for the running SDK, then checks and attaches it as a video. Retryable
     * errors open the retry dialog with the converted Uri; if the conversion itself threw,
     * resultedUri is still null and a retry ends in uploadVideo's null-Uri toast.
     */
    public final void prepareAndUploadVideo(Uri uri) {
        Uri resultedUri = null;
        try {
            resultedUri = MediaFileUtils.getUriBySdkVersion(uri, getActivity(), true);

            PlumeLog.logDebug(FragmentNewTweet.class,
                    "prepareAndUploadFromUriVideo uri:" + uri + ", resultedUri: " + resultedUri);

            uploadVideo(resultedUri, false);
        } catch (NetworkException e) {
            PlumeLog.logError(FragmentNewTweet.class,
                    "prepareAndUploadFromUriVideo Error: " + e.getMessage(), e);
            showUploadRetryDialog(resultedUri, e.getMessage());
        } catch (TimelineException e){
            PlumeLog.logError(FragmentNewTweet.class,
                    "prepareAndUploadFromUriVideo Error: " + e.getMessage(), e);
            MediaFileUtils.showVideoLimitToast();
        } catch (TaskException e){
            PlumeLog.logError(FragmentNewTweet.class,
                    "prepareAndUploadFromUriVideo Error: " + getString(R.string.error_media_not_supported_file_format));
            MediaFileUtils.showUnsupportedFormatToast();
        } catch (ShareException e){
            PlumeLog.logError(FragmentNewTweet.class,
                    "prepareAndUploadFromUriVideo Error: " + e.getMessage(), e);
            MediaFileUtils.showVideoGifToast();
        } catch (ImageException e){
            PlumeLog.logError(FragmentNewTweet.class,
                    "prepareAndUploadFromUriVideo Error: " + e.getMessage(), e);
            showUploadRetryDialog(resultedUri, e.getMessage());
        } catch (ConfigException e) {
            PlumeLog.logError(FragmentNewTweet.class,
                    "prepareAndUploadFromUriVideo Error: " + e.getMessage(), e);
            showUploadRetryDialog(resultedUri, e.getMessage());
        } catch (FeedException e){
            PlumeLog.logError(FragmentNewTweet.class,
                    "prepareAndUploadFromUriVideo Error: " + e.getMessage(), e);
            showUploadRetryDialog(resultedUri, e.getMessage());
        } catch (LoginException e){
            PlumeLog.logError(FragmentNewTweet.class,
                    "prepareAndUploadFromUriVideo Error: " + e.getMessage(), e);
            showUploadRetryDialog(resultedUri, e.getMessage());
        }
    }

    /**
     * Posted on the view so the dialog opens on the UI thread. The positive button reruns
     * uploadVideo with the alternative service, which skips the Twitter-only checks; any failure
     * then ends in a toast instead of another dialog.
     */
    private void showUploadRetryDialog(final Uri uri, final String message) {
        getView().post(new Runnable() {
            @Override
            public void run() {
                DialogHelper.showConfirmDialog(getContext(), message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    try {
                                        uploadVideo(uri, true);
                                    } catch (NetworkException e) {
                                        PlumeLog.logError(FragmentNewTweet.class,
                                                "tryToUploadVideoAgain: Error " + e.getMessage(), e);
                                        ToastUtils.showLongToast(getActivity().getApplicationContext(), R.string.toast_video_error);
                                    } catch (TimelineException e){
                                        PlumeLog.logError(FragmentNewTweet.class,
                                                "tryToUploadVideoAgain: Error " + e.getMessage(), e);
                                        MediaFileUtils.showVideoLimitToast();
                                    } catch (TaskException e){
                                        PlumeLog.logError(FragmentNewTweet.class,
                                                "tryToUploadVideoAgain Error: " + e.getMessage(), e);
                                        MediaFileUtils.showUnsupportedFormatToast();
                                    } catch (ShareException e) {
                                        PlumeLog.logError(FragmentNewTweet.class,
                                                "tryToUploadVideoAgain Error: " + e.getMessage(), e);
                                        MediaFileUtils.showVideoGifToast();
                                    } catch (ImageException e){
                                        PlumeLog.logError(FragmentNewTweet.class,
                                                "tryToUploadVideoAgain Error: " + e.getMessage(), e);
                                        ToastUtils.showLongToast(getActivity().getApplicationContext(), R.string.toast_video_error);
                                    } catch (ConfigException e) {
                                        PlumeLog.logError(FragmentNewTweet.class,
                                                "tryToUploadVideoAgain Error: " + e.getMessage(), e);
                                        ToastUtils.showLongToast(getActivity().getApplicationContext(), R.string.toast_video_error);
                                    } catch (FeedException e){
                                        PlumeLog.logError(FragmentNewTweet.class,
                                                "tryToUploadVideoAgain Error: " + e.getMessage(), e);
                                        ToastUtils.showLongToast(getActivity().getApplicationContext(), R.string.toast_video_error);
                                    } catch (LoginException e) {
                                        PlumeLog.logError(FragmentNewTweet.class,
                                                "tryToUploadVideoAgain Error: " + e.getMessage(), e);
                                        ToastUtils.showLongToast(getActivity().getApplicationContext(), R.string.toast_video_error);
                                    }
                                } else {
                                    dialog.dismiss();
                                }
                            }
                        });
            }
        });
    }

    /**
     * Converts the Uri for the running SDK and attaches it as a picture with thumbnail and link
     * but no media scan; null input or a failed conversion returns false, the latter after a
     * toast.
     */
    public final boolean prepareAndUploadFromUri(Uri uri) {
        if(uri == null) {
            return false;
        }
        Uri resultedUri = null;
        try {
            resultedUri = MediaFileUtils.getUriBySdkVersion(uri, getActivity(), false);
        } catch (TaskException e) {
            PlumeLog.logError(
                    FragmentNewTweet.class,
                    "prepareAndUploadFromUri: Error " + e.getMessage());
            MediaFileUtils.showErrorToast(e.getMessage());

            return false;
        } catch (TimelineException e){
            PlumeLog.logError(
                    FragmentNewTweet.class,
                    "prepareAndUploadFromUri: Error " + e.getMessage(), e);
            MediaFileUtils.showVideoLimitToast();

            return false;
        }

        PlumeLog.logDebug(FragmentNewTweet.class, "prepareAndUploadFromUri uri:" +
                uri + ", resultedUri: " + resultedUri);

        return attachPicture(resultedUri, false, true);
    }

}
