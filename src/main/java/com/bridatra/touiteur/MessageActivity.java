/*
 * Hosts a direct-message conversation between one Twitter account and one peer, and composes new
 * messages with an optional photo or video attachment. onCreate resolves account and peer from
 * saved state or the launch intent, then refreshTitle calls loadConversation, which places the
 * conversation fragment in R.id.LinearMain. Edits call onInputChanged, which starts a background
 * relationship lookup that feeds peerExists and relationship. Picker and camera results come back
 * through onActivityResult by request code and build up attachedUris, mediaId and isVideo;
 * sendMessage reads these, enqueues the message in the outbox and clears them. Between onCreate
 * and onDestroy the activity is a RestUpdateManager listener that drives the busy indicator and
 * refreshes the column.
 */
package com.bridatra.touiteur;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;

import co.tophe.HttpUriParameters;
import co.tophe.TopheException;
import co.tophe.UriParams;
import co.tophe.async.AsyncTask;
import co.tophe.async.BaseAsyncCallback;

import com.android.volley.toolbox.NetworkImageView;
import com.flurry.android.FlurryAgent;
import com.bridatra.LocalizedThread;
import com.bridatra.TextFormatter;
import com.bridatra.ThemedDialogs;
import com.bridatra.ThemedDialogs.ThemedDialogBuilder;
import com.bridatra.TimelineException;
import com.bridatra.http.twitter.TwitterError;
import com.bridatra.http.twitter.TwitterException;
import com.bridatra.media.MediaFileUtils;
import com.bridatra.media.TaskException;
import com.bridatra.preferences.FontScale;
import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.SocialApi;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.TouitId;
import com.bridatra.socialapi.UpdateTask;
import com.bridatra.socialapi.User;
import com.bridatra.socialapi.facebook.FacebookAccount;
import com.bridatra.socialapi.twitter.TouitTweet;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.socialapi.twitter.TwitterTouitPool;
import com.bridatra.touiteur.columns.ColumnRestorableDBMessagesUser;
import com.bridatra.touiteur.columns.ColumnRestorableTouit;
import com.bridatra.touiteur.columns.fragments.touit.DMsUserFragment;
import com.bridatra.touiteur.columns.fragments.touit.DbTouitColumnFragment;
import com.bridatra.touiteur.log.PlumeLog;
import com.bridatra.touiteur.outbox.UploadPictureFactory;
import com.bridatra.touiteur.outbox.OutboxDatabase;
import com.bridatra.touiteur.outbox.OutemSendStatus;
import com.bridatra.touiteur.outbox.OutemTwitterSendDM;
import com.bridatra.touiteur.peers.PeerQuery;
import com.bridatra.touiteur.pictures.ActionBarAvatarLoader;
import com.bridatra.touiteur.pictures.AvatarCache;
import com.bridatra.touiteur.pictures.ComposerMediaPreviewDialogFragment;
import com.bridatra.touiteur.pictures.PictureUtils;
import com.bridatra.touiteur.profile.relations.RelationshipController;
import com.bridatra.touiteur.touits.TouitNameFormatter;
import com.bridatra.touiteur.touits.ViewTouitSettings;
import com.bridatra.widgets.MultiAutoCompleteTextViewWithStickers;
import com.galdenix.twitter.Relationship;
import com.galdenix.twitter.TwitterClient;
import com.galdenix.twitter.media.MediaAttacher;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;

public class MessageActivity extends TouiteurActivity implements RestUpdateManager.RestListener, RelationshipController.RelationCallback {

    private static final Uri[] NO_URIS = new Uri[0];

    /**
     * Request codes for startActivityForResult; onActivityResult dispatches on them, so each must
     * stay distinct. The PERMISSION_* codes come back from PermissionsActivity and re-run the
     * interrupted action. The *_AFTER_GRANT_PERMISSION codes re-attach the URI kept in
     * galleryPhotoUri.
     */
    private static final int TAKE_VIDEO_REQUEST_CODE = 4;
    private static final int PICK_FROM_VIDEO_GALLERY = 5;
    private static final int PICK_FROM_GALLERY = 322;
    private static final int TAKE_PHOTO_REQUEST_CODE = 323;
    private static final int PERMISSION_REQUEST_CODE_TAKE_PHOTO = 1132;
    private static final int PERMISSION_REQUEST_CODE_TAKE_VIDEO = 1133;
    private static final int PERMISSION_REQUEST_CODE_PICK_IMAGE = 1134;
    private static final int PERMISSION_REQUEST_CODE_PICK_IMAGE_VIDEO = 1135;
    private static final int PICK_FROM_GALLERY_AFTER_GRANT_PERMISSION = 1136;
    private static final int PICK_FROM_VIDEO_GALLERY_AFTER_GRANT_PERMISSION = 1137;
    /**
     * Works together with RESULT_CODE_REMOVE_MEDIA: onActivityResult removes an attachment only
     * when the preview screen started with this request code returns that result code and a
     * "mediakey" extra.
     */
    private static final int REQUEST_CODE_REMOVE_MEDIA = 33410;
    private static final int RESULT_CODE_REMOVE_MEDIA = 42210;

    /**
     * Delegates with resetPosition false, but still sets the new-task and clear-task flags of the
     * three-argument overload.
     */
    public static Intent createIntent(Account<TwitterNetwork> account, User<TwitterNetwork> peer) {
        return createIntent(account, peer, false);
    }

    /**
     * Builds the "dm.user" intent that onCreate reads. The account travels as its User and is
     * mapped back through AccountRegistry, and the peer travels as a parcelable. NEW_TASK with
     * CLEAR_TASK starts this screen as the root of a fresh task.
     */
    public static Intent createIntent(Account<TwitterNetwork> account, User<TwitterNetwork> peer, boolean resetPosition) {
        Intent intent = new Intent(Touiteur.appContext, MessageActivity.class);
        intent.setAction("com.bridatra.touiteur.dm.user");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // With a null account the extra is left out, and onCreate then falls back to the default
        // Twitter account.
        if (account!=null)
            intent.putExtra("account", account.getUser());
        intent.putExtra("peer", peer);
        intent.putExtra("RESET_POSITION", resetPosition);
        return intent;
    }

    /**
     * Same extras as createIntent with resetPosition false, but without task flags, so the screen
     * is stacked on the caller's task.
     */
    public static Intent createIntentNoReset(Account<TwitterNetwork> account, User<TwitterNetwork> peer) {
        Intent intent = new Intent(Touiteur.appContext, MessageActivity.class);
        intent.setAction("com.bridatra.touiteur.dm.user");
        if (account!=null)
            intent.putExtra("account", account.getUser());
        intent.putExtra("peer", peer);
        intent.putExtra("RESET_POSITION", false);
        return intent;
    }

    /**
     * Builds a "dm.outem" intent. onCreate passes the parceled outem to retryTweet, which adopts
     * its account, peer and text.
     */
    public static Intent createIntentForOutem(OutemTwitterSendDM outem) {
        Intent intent = new Intent(Touiteur.appContext, MessageActivity.class);
        intent.setAction("com.bridatra.touiteur.dm.outem");
        intent.putExtra("outem", (Parcelable)outem);
        return intent;
    }

    /**
     * Last running state seen by onLoadingChanged; it lets showBusy and hideBusy fire only when
     * the state actually flips.
     */
    private boolean updateRunning;
    private User<TwitterNetwork> peer;
    /**
     * sendMessage refuses to send while this is false. It is set true when a peer is resolved or a
     * relationship lookup starts, and false when the lookup gets HTTP 404.
     */
    private boolean peerExists;
    private TwitterAccount account;
    /**
     * Result of the friendships/show request. It stays null until loaded and is reset when the
     * account or peer changes. sendMessage blocks only when it is loaded and canDm() is false.
     */
    private Relationship relationship;
    /**
     * Non-null while a lookup is running; startRelationshipCheck starts nothing while it is set.
     * The thread clears it only on success. onDestroy interrupts it.
     */
    private Thread relationshipThread;
    private boolean resetPosition = false;

    private Menu menu;
    /**
     * When non-null, onResume puts this text into the input instead of only re-running
     * onInputChanged.
     */
    protected String draftText = null;
    /**
     * Text waiting for the input view to exist. It comes from saved state or retryTweet, and
     * onCreate applies it and then clears it.
     */
    private CharSequence pendingText;
    /**
     * Read once when the activity is constructed. sendMessage compares the weighted length from
     * countCharacters against it, and its value also picks which too-long message is shown.
     */
    private int maxLength = TwitterConfig.refreshPreferences().getInt(TwitterConfig.MaxDMLength);
    /**
     * galleryPhotoUri also carries a picked or sticker URI across a permission round-trip and is
     * saved in the instance state. The camera URIs name the file the capture app writes to.
     */
    private Uri galleryPhotoUri, cameraPhotoUri, galleryVideoUri;
    Uri cameraVideoUri;
    /**
     * Null while a photo capture is pending (set in capturePhoto), then holds whether the camera
     * activity returned RESULT_OK.
     */
    private Boolean takingPictureOk;
    /**
     * Media id reported by MediaAttacher for a video attachment. sendMessage prefers it over the
     * upload factory string, and removing the attachment or sending clears it.
     */
    String mediaId = null;
    private boolean isVideo = false;
    /**
     * URIs handed to the outbox with the message. ArrayList.add always returns true, so duplicates
     * are kept and attachFile's add branch always runs.
     */
    final ArrayList<Uri> attachedUris = new ArrayList<>();
    private ImageView mediaPreview;
    /**
     * Only assigned when several authorized Twitter accounts exist; otherwise it stays null and
     * selectAccountInSpinner returns at once.
     */
    private Spinner accountSpinner;

    /**
     * Only onTextChanged does work. Every edit, including programmatic setText, calls
     * onInputChanged, which lazily starts the relationship lookup.
     */
    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            onInputChanged();
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
    };

    // number of running URL shortening tasks
    private int progressCount = 0;

    /**
     * Posted to the UI thread when a shortening task starts. It refreshes only on the 0-to-1
     * transition: two tasks starting move the count 0→1 (refresh), then 1→2 (no refresh).
     */
    private final Runnable showProgress = new Runnable() {
        @Override
        public void run() {
            if (progressCount++ == 0) {
                refreshProgress();
            }
        }
    };

    /**
     * Posted when a shortening task finishes. The count is clamped at zero so extra finish calls
     * cannot drive it negative, and the refresh happens once the last task is done.
     */
    private final Runnable hideProgress = new Runnable() {
        @Override
        public void run() {
            if (--progressCount <= 0) {
                progressCount = 0;
                refreshProgress();
            }
        }
    };

    private static void refreshProgress() {
    }

    /**
     * Wraps the base context with the locale for the current account name, so every resource
     * resolved afterwards, including in onCreate, uses that locale.
     */
    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(LocalizedThread.applyLocale(base, SocialApi.getAccountName()));
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Registered before any early finish; onDestroy is the matching place that removes the
        // listener.
        RestUpdateManager.instance.addListener(this);

        // Restores saved state first. A launch intent with the "dm.user" action then overrides
        // peer and account below.
        if (icicle!=null) {
            peer = icicle.getParcelable("peer");
            peerExists = icicle.getBoolean("peerExists");
            // The account is saved as its User and mapped back to the registered account object
            // through AccountRegistry.
            User user = icicle.getParcelable("account");
            if (user==null)
                account = null;
            else
                account = (TwitterAccount) AccountRegistry.getInstance().getAccountByUser(user);
            pendingText = icicle.getCharSequence("text");
            String uri = icicle.getString("gallery_photo_uri");
            if (uri != null) {
                galleryPhotoUri = Uri.parse(uri);
            }
        }

        if (getIntent()!=null) {
            if ("com.bridatra.touiteur.dm.user".equals(getIntent().getAction())) {
                resetPosition = getIntent().getBooleanExtra("RESET_POSITION", false);
                peer = getIntent().getParcelableExtra("peer");
                // A peer with user id -1 is replaced by the PeerCache entry built from its screen
                // name, display name, first picture and cache time.
                if (peer != null && peer.getUserId() == -1)
                    peer = PeerCache.getInstance().getTwitterUser(peer.getScreenName(), peer.getDisplayName(),
                            peer.getPic(0), peer.getCachedTime(), true);
                // A supplied peer is assumed to exist until the relationship lookup says
                // otherwise.
                peerExists = peer != null;

                User user = getIntent().getParcelableExtra("account");
                if (user==null)
                    account = null;
                else
                    account = (TwitterAccount) AccountRegistry.getInstance().getAccountByUser(user);

            } else if ("com.bridatra.touiteur.dm.outem".equals(getIntent().getAction())) {
                // Outbox retry path. retryTweet may adopt the outem's account, peer and text, or
                // start another instance for it.
                OutemTwitterSendDM outem = getIntent().getParcelableExtra("outem");
                retryTweet(outem);
            }
            // now reset the intent
            setIntent(new Intent());
        }

        // Falls back to the default Twitter account. With none at all the activity finishes before
        // setContentView, so inputText and the other views stay null; onPause and onDestroy guard
        // for that.
        if (account ==null)
            account = (TwitterAccount) AccountRegistry.getInstance().getDefaultForNetwork(TwitterNetwork.class);
        if (account ==null) {
            finish();
            return;
        }

        // The theme must be set before setContentView to take effect. Dark maps to the Black style
        // and Normal to the Dark style.
        switch (UserPreferences.getInstance().<UserPreferences.ThemeMode>getEnum(UserPreferences.DisplayTheme)) {
            case Light:
                setTheme(R.style.Theme_BuggedScroll_Light);
                break;
            case Dark:
                setTheme(R.style.Theme_BuggedScroll_Black);
                break;
            case Normal:
                setTheme(R.style.Theme_BuggedScroll_Dark);
                break;
        }

        setContentView(R.layout.activity_dm);
        // getTouitSettings is overridden below to set themeColor to the ExpandableBg color, so the
        // snackbar tint and this background use the same color.
        applySnackBarTint(getTouitSettings());
        findViewById(R.id.LinearMain).setBackgroundColor(getTouitSettings().colorFor(ViewTouitSettings.ColorRole.ExpandableBg, 0));
        mediaPreview = (ImageView)findViewById(R.id.mediaPreview);

        inputText = (MultiAutoCompleteTextViewWithStickers)findViewById(R.id.AutoCompleted);
        // Text size in sp is the integer resource times the font scale; for example, a resource of
        // 16 with a scale of 1.25 gives 20sp.
        inputText.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float)getResources().getInteger(R.integer.dm_input_text_size)* UserPreferences.getInstance().getFontScaleValue());
        inputText.setOnStickerSelectedListener(new MultiAutoCompleteTextViewWithStickers.OnStickerSelectedListener() {

            @Override
            public void onStickerSelected(Uri uri) {
                // The URI is stored before the permission check because checkGalleryPermission
                // forwards galleryPhotoUri to PermissionsActivity, and the
                // PICK_FROM_GALLERY_AFTER_GRANT_PERMISSION result re-attaches it. It is cleared
                // only after a successful attach call.
                galleryPhotoUri = uri;
                try {
                    if (!checkGalleryPermission()) {
                        return;
                    }
                    attachFromUri(galleryPhotoUri);
                    galleryPhotoUri = null;
                    PlumeLog.logInfo(FragmentNewTweet.class, "===> Pick photo from gallery: mGalleryPhotoUri = " + galleryPhotoUri + ", isPhotoFormat = " + true);
                } catch (TimelineException e) {
                    PlumeLog.logError(MessageActivity.class, e.getMessage(), e);
                    MediaFileUtils.showVideoLimitToast();
                }
            }
        });

        // The tokenizer and peer adapter drive @-name autocompletion; onDestroy sets both back to
        // null.
        inputText.addTextChangedListener(textWatcher);
        inputText.setTokenizer(new WordTokenizer());
        inputText.setAdapter(new TwitterPeerAdapter(this));
        inputText.setDropDownBackgroundResource(R.drawable.popup_background);

        // Applied once the view exists; setText fires the text watcher, so the relationship check
        // starts as well.
        if (!TextUtils.isEmpty(pendingText)) {
            inputText.setText(pendingText);
            pendingText = null;
        }

        boolean sendOnEnter = UserPreferences.getInstance().getBoolean(UserPreferences.SendOnEnter);
        // Without send-on-enter, Enter inserts a newline in a capitalised, auto-corrected
        // multi-line field.
        if (!sendOnEnter) {
            inputText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES |
                    InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        }

        // With send-on-enter, the keyboard shows a Send action and only the raw multi-line flag is
        // set.
        if (sendOnEnter) {
            inputText.setRawInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            inputText.setImeOptions(EditorInfo.IME_ACTION_SEND);
            inputText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only the soft keyboard's Send action (which arrives with a null KeyEvent)
                    // sends. Hardware key events return false and keep their default handling.
                    if (actionId == EditorInfo.IME_ACTION_SEND && event == null) {
                        sendMessage();
                        return true;
                    } else
                        return false;
                }
            });
        }

        findViewById(R.id.ButtonSendTweet).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });

        View accountSelector = findViewById(R.id.accountSelector);
        // The account selector is shown only when more than one Twitter account is authorized.
        if (!AccountRegistry.getInstance().hasMultipleAuthorizedAccounts(TwitterNetwork.class)) {
            accountSelector.setVisibility(View.GONE);
        } else {
            accountSelector.setBackgroundColor(getTouitSettings().colorFor(ViewTouitSettings.ColorRole.ExpandableBg, 0));
            findViewById(R.id.accountSeparator).setBackgroundColor(getTouitSettings().colorFor(ViewTouitSettings.ColorRole.ExpdandableSeparator, 0));
            TouitNameFormatter nameFormatter = getTouitSettings().nameFormatterFor(0);

            accountSpinner = (Spinner) findViewById(R.id.spinner1);
            final ArrayList<Account<TwitterNetwork>> accounts = AccountRegistry.getInstance().getAccountsForNetwork(TwitterNetwork.class);
            // Drop-down rows use list_item_peer with display name, user name and avatar; the
            // closed spinner shows the ItemSpannable text through simple_spinner_item.
            final ArrayAdapter<ItemSpannable> adapter = new ArrayAdapter<ItemSpannable>(this, android.R.layout.simple_spinner_item, android.R.id.text1) {

                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    View view = convertView;
                    if (view==null)
                        view = getLayoutInflater().inflate(R.layout.list_item_peer, parent, false);
                    ItemSpannable item = getItem(position);
                    TextView textView1 = ((TextView)view.findViewById(android.R.id.text1));
                    textView1.setText(item.account.getUser().getDisplayName());
                    TextView textView2 = ((TextView)view.findViewById(android.R.id.text2));
                    textView2.setText(item.account.getUser().getUserName());
                    AvatarCache.getInstance().showAvatar(item.account.getUser(), (NetworkImageView) view.findViewById(R.id.ImageAccountPicture));

                    // Colors and fonts are applied only to freshly inflated rows, because recycled
                    // rows already carry them.
                    if (convertView == null) {
                        ViewTouitSettings.ColorStyle colorStyle = MessageActivity.this.getTouitSettings().styleForColor(MessageActivity.this.getTouitSettings().themeColor);
                        textView1.setTextColor(colorStyle.colorStateFor(ViewTouitSettings.ColorRole.NameMain));
                        textView2.setTextColor(colorStyle.colorStateFor(ViewTouitSettings.ColorRole.NameSecond));
                        Touiteur.getFontManager().applyTo(FontManager.FontFamily.robotoSlab, textView1);
                        Touiteur.getFontManager().applyTo(FontManager.FontFamily.roboto, textView2);
                    }
                    return view;
                }

            };
            for (Account<TwitterNetwork> a : accounts) {
                // Unauthorized accounts are skipped, so spinner positions do not match the
                // registry list; selectAccountInSpinner searches by equality for this reason.
                if (a.isAccountAuthorized())
                    adapter.add(new ItemSpannable(a, nameFormatter));
            }
            adapter.setDropDownViewResource(R.layout.list_item_peer);
            accountSpinner.setAdapter(adapter);
            // Selects the current account before the listener is attached. Any later callback for
            // the same account fails the change test below and triggers no reload.
            selectAccountInSpinner();
            accountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    Account<TwitterNetwork> a = adapter.getItem(position).account;
                    // Only a different account triggers a reload. The cached relationship is
                    // dropped so the next input change looks it up for the new account.
                    if (a!=account && (account==null || !account.equals(a))) {
                        account = (TwitterAccount) a;
                        relationship = null; // reset
                        loadConversation();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        // refreshTitle also calls loadConversation, so the title and the conversation fragment
        // follow the resolved peer.
        refreshTitle();
    }

    @Override
    public void onResume() {
        // Disables REST polling while this screen is shown. Streaming is allowed unless the stream
        // preference is Never.
        BackgroundManager.getInstance().setRestAllowed(false);
        BackgroundManager.getInstance().setStreamingAllowed(UserPreferences.getInstance().getEnum(UserPreferences.StreamMode2)!= UserPreferences.StreamingMode.Never);
        super.onResume();
        // A non-null draft replaces the input text, which fires the watcher anyway; otherwise
        // onInputChanged is called directly so the relationship lookup starts on resume.
        if (draftText != null) {
            inputText.setText(draftText);
        } else {
            onInputChanged();
        }

        PlumeLog.logDebug(MessageActivity.class, "Discarding the focus notification since the user opened the app");
        // All notifications are cleared when the screen is resumed.
        NotificationHelper.cancelAll();
    }

    /**
     * Assigned in onCreate and left null when onCreate finishes early, hence the null checks in
     * onPause, onDestroy and insertText.
     */
    protected MultiAutoCompleteTextViewWithStickers inputText;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys mirror exactly what onCreate reads back from icicle. The account is stored as
        // its User, and the gallery URI as a string.
        outState.putParcelable("peer", peer);
        outState.putBoolean("peerExists", peerExists);
        outState.putParcelable("account", account==null ? null : account.getUser());
        outState.putCharSequence("text", inputText.getText());
        if (galleryPhotoUri != null) {
            outState.putString("gallery_photo_uri", galleryPhotoUri.toString());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (inputText != null) {
            // Hides the soft keyboard so it does not stay up over the next screen.
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(inputText.getWindowToken(), 0);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (inputText != null) {
            // Releases the tokenizer and peer adapter from the input view.
            inputText.setTokenizer(null);
            inputText.setAdapter(null);
        }

        if (relationshipThread != null) {
            // The lookup thread skips its warning log when the failure is caused by this
            // interruption.
            relationshipThread.interrupt();
        }

        RestUpdateManager.instance.removeListener(this);
    }

    @Override
    public void finish() {
        // Marks the conversation fragment as hidden and not in front before finishing;
        // onAttachFragment does the reverse when a fragment attaches.
        Fragment frame = getSupportFragmentManager().findFragmentById(R.id.LinearMain);
        if (frame instanceof DbTouitColumnFragment) {
            DbTouitColumnFragment conv = (DbTouitColumnFragment) frame;
            conv.setFrontView(false);
            conv.setHiddenState(true);
        }
        super.finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Without a peer the menu is a peer search box; with a peer it is the action menu. Only
        // the action branch stores menu, so updateAttachButtons does nothing until then.
        if (peer==null) {
            this.getMenuInflater().inflate(R.menu.dm_lookup, menu);
            final SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.itemLookupPeer));
            searchView.setIconifiedByDefault(false);
            searchView.setQueryHint(getString(R.string.hint_dm_lookup));
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // A non-empty query becomes the peer through PeerCache and clears the cached
                    // relationship. The posted runnable rebuilds the menu and calls refreshTitle,
                    // which loads the conversation.
                    if (!TextUtils.isEmpty(query)) {
                        peer = PeerCache.INSTANCE.getUser(TwitterNetwork.class, query, null, null, null, 0, false);
                        relationship = null; // reset
                        Touiteur.uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                supportInvalidateOptionsMenu();
                                refreshTitle();
                            }
                        });
                        return true;
                    }
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    return false;
                }
            });
            searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Losing or gaining focus re-submits the current query, so a typed name is
                    // applied without pressing search; an empty query is ignored by
                    // onQueryTextSubmit.
                    searchView.setQuery(searchView.getQuery(), true);
                }
            });
            PeerCursorAdapter suggestions = new PeerCursorAdapter<>(this, TwitterNetwork.class, getTouitSettings());
            searchView.setSuggestionsAdapter(suggestions);
            searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
                @Override
                public boolean onSuggestionSelect(int position) {
                    return false;
                }

                @Override
                public boolean onSuggestionClick(int position) {
                    // The suggestion cursor's "screen" column holds the screen name, which is then
                    // submitted as a query.
                    Cursor c = (Cursor) suggestions.getItem(position);
                    final String peerName = c.getString(c.getColumnIndex("screen"));
                    searchView.setQuery(peerName, true);
                    onInputChanged();
                    return true;
                }
            });
            searchView.requestFocus();
        } else {
            this.getMenuInflater().inflate(R.menu.dm_actions, menu);
            this.menu = menu;
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * FULL and VIDEO both disable the image and video items, and EMPTY enables them, so only one
     * attachment can be added from the menu at a time.
     */
    private void updateAttachButtons(int menuState) {
        if (menu != null) {
            MenuItem attachItem = menu.findItem(R.id.ButtonImage);
            MenuItem takeVideoItem = menu.findItem(R.id.ButtonVideo);
            switch (menuState) {
                case MenuState.FULL:
                    attachItem.setEnabled(false);
                    takeVideoItem.setEnabled(false);
                    break;
                case MenuState.EMPTY:
                    attachItem.setEnabled(true);
                    takeVideoItem.setEnabled(true);
                    break;
                case MenuState.VIDEO:
                    attachItem.setEnabled(false);
                    takeVideoItem.setEnabled(false);
                    break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Items handled by the base activity are consumed first.
        if (super.onOptionsItemSelected(item))
            return true;

        switch (item.getItemId()) {

            case R.id.ButtonAt:
                this.insertText("@");
                return true;

            case R.id.ButtonTag:
                this.insertText("#");
                return true;

            case R.id.ButtonImage : {
                // The attach warning is considered only while it has not been turned off and
                // nothing is attached. The checkbox writes the "don't show" preference as soon as
                // it is toggled.
                if (!HiddenPrefKey.preferences().getBoolean(HiddenPrefKey.DontShowDMAttachWarning) && (attachedUris == null || attachedUris.isEmpty())) {
                    View view = View.inflate(this, R.layout.dont_show_checkbox, null);
                    final CheckBox checkbox = (CheckBox) view.findViewById(R.id.dontshow);
                    checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            HiddenPrefKey.preferences().putBoolean(HiddenPrefKey.DontShowDMAttachWarning, isChecked);
                        }
                    });
                    // The confirmation dialog appears only when the upload factory returns the
                    // literal compared here; otherwise the attach chooser opens directly.
                    if (UploadPictureFactory.getPictureString(false, false).equals("http://moby.to/xxxxxx")) {
                        AlertDialogHelper.createAlertDialog(this).setMessage(R.string.warn_dm_picture).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showAttachDialog();
                            }
                        }).setNegativeButton(android.R.string.no, null).createDialog().show();
                        return true;
                    }
                }
                showAttachDialog();
                return true;
            }

            case R.id.ButtonVideo: {
                ThemedDialogBuilder mPhotoDialog = ThemedDialogs.create(this);
                mPhotoDialog.setTitle(R.string.attach_video);
                mPhotoDialog.setNegativeButton(android.R.string.cancel, null);
                String[] tabItems = new String[2];
                tabItems[0] = getString(R.string.attach_upload_video);
                tabItems[1] = getString(R.string.attach_take_video);
                // Choice 0 picks a video from storage and choice 1 records one with the camera;
                // each first checks its permission.
                mPhotoDialog.setAdapter(new FragmentNewTweet.ChoiceAdapter(this, tabItems), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                pickVideo();
                                break;
                            case 1:
                                startVideoCapture();
                                break;
                        }
                    }
                });
                mPhotoDialog.show();

                return true;
            }

            case R.id.itemShortenURL: {
                if (this.inputText.getText().length() > 0) {
                    // Media links are stripped before matching, so only real URLs in the text are
                    // considered for shortening.
                    final String savedText = this.inputText.getText().toString();
                    String text = TwitterConfig.removeMediaLinks(savedText);

                    FontScale<UserPreferences> prefs = UserPreferences.getInstance();
                    Matcher longUrls = TextFormatter.matcher(text);
                    while (longUrls.find()) {
                        final String url = text.substring(longUrls.start(), longUrls.end());
                        if (!url.startsWith("http://bit.ly/") && !url.startsWith("http://goo.gl/")) {
                            PlumeLog.logInfo(MessageActivity.class, "Long URL: " + url + " using service " + prefs.getString(UserPreferences.URLShortener));
                            final UrlTaskHandler taskHandler;
                            // The "google" shortener is used only when that preference is set and
                            // GooglAccountHelper allows account changes. Otherwise Bitly is used
                            // with the stored name and key, or their defaults when empty.
                            if (prefs.getString(UserPreferences.URLShortener).equals("google") && GooglAccountHelper.canModifyAccounts())
                                taskHandler = new GoogleShortener(this);
                            else {
                                String bitlyName = prefs.getString(UserPreferences.BitlyName);
                                if (TextUtils.isEmpty(bitlyName))
                                    bitlyName = (String)UserPreferences.BitlyName.defaultValue;
                                String bitlyKey = prefs.getString(UserPreferences.BitlyKey);
                                if (TextUtils.isEmpty(bitlyKey))
                                    bitlyKey = (String)UserPreferences.BitlyKey.defaultValue;
                                taskHandler = new BitlyShortener(bitlyName, bitlyKey);
                            }
                            Callable<String> taskCallback = taskHandler.createTask(url);
                            new co.tophe.async.AsyncTask.Builder<String>()
                                    .setCallable(taskCallback)
                                    .setTaskTag("urlshortener")
                                    .setHttpAsyncCallback(new BaseAsyncCallback<String>() {
                                        @Override
                                        public void onAsyncResult(final String short_url) {
                                            PlumeLog.logInfo(MessageActivity.class, "Short URL: " + short_url + " from: " + url);
                                            if (!TextUtils.isEmpty(short_url)) {
                                                try {
                                                    // The result is applied to the current text: the
                                                    // first occurrence of the long URL is replaced. If
                                                    // the user removed it meanwhile, indexOf gives -1
                                                    // and nothing changes.
                                                    if (!TextUtils.isEmpty(MessageActivity.this.inputText.getEditableText())) {
                                                        int index = MessageActivity.this.inputText.getText().toString().indexOf(url);
                                                        if (index >= 0) {
                                                            MessageActivity.this.inputText.getEditableText().replace(index, index + url.length(), short_url);
                                                        }
                                                    }
                                                } catch (IndexOutOfBoundsException e) {
                                                    PlumeLog.logWarning(MessageActivity.class, "the content has change since processing " + savedText);
                                                }
                                            }
                                        }

                                        @Override
                                        public void onAsyncTaskStarted(AsyncTask task) {
                                            // Start and finish callbacks post the counter
                                            // runnables to the UI thread, so progressCount is only
                                            // touched there.
                                            MessageActivity.this.runOnUiThread(showProgress);
                                        }

                                        @Override
                                        public void onAsyncFailed(Throwable e) {
                                            super.onAsyncFailed(e);
                                            // The handler receives the failed callable and the
                                            // error and decides how to report it.
                                            taskHandler.handleFailure(taskCallback, e, MessageActivity.this);
                                        }

                                        @Override
                                        public void onAsyncTaskFinished(AsyncTask task) {
                                            MessageActivity.this.runOnUiThread(hideProgress);
                                        }
                                    }).execute();
                            break;
                        }
                    }
                }
                return true;
            }

            case R.id.itemDeleteAll: {
                AlertDialogHelper.createAlertDialog(this).setMessage(R.string.dlg_delete_msg_conversation_alert)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The BusyThread's execute body does the database work away from
                                // the dialog callback.
                                new BusyThread() {

                                    @Override
                                    protected final void execute() {
                                        final TouitDatabase db = TouitDatabase.getInstance();
                                        Account<TwitterNetwork> myAccount = MessageActivity.this.account;
                                        User<TwitterNetwork> friendAccount = MessageActivity.this.peer;
                                        List<TouitTweet> toDelete;
                                        // Selects rows with MENTION=3 whose DEST is this account's
                                        // screen name and whose PEER_SCREEN is the peer's screen
                                        // name, ordered by date. Without an account or peer the
                                        // delete list stays empty.
                                        if (myAccount !=null && friendAccount !=null) {
                                            toDelete = new ArrayList<TouitTweet>();
                                            Cursor cursor = db.helper.getReadableDatabase().query("Touits AS t1",
                                                    TouitDatabase.touitColumns, "MENTION=3 AND DEST=? AND PEER_SCREEN=?", new String[]{myAccount.getUser().getScreenName(), friendAccount.getScreenName()},
                                                    null, null, "t1.DATE asc", null);
                                            if (!cursor.moveToFirst())
                                                toDelete = new ArrayList<TouitTweet>();
                                            else {
                                                do {
                                                    TouitTweet touit = (TouitTweet) db.loadTouit(cursor, new TwitterTouitPool(), true);
                                                    toDelete.add(touit);
                                                } while (cursor.moveToNext());
                                            }
                                        } else
                                            toDelete = new ArrayList<TouitTweet>();

                                        // Each loaded message is queued for deletion through the
                                        // outbox, independent of the local update below.
                                        for (TouitTweet tweet : toDelete) {
                                            OutboxDatabase.INSTANCE.enqueueDeleteTweet(tweet);
                                        }

                                        // mark the whole conversation as gone
                                        TouitDatabase updateDb = TouitDatabase.getInstance();
                                        Account<TwitterNetwork> owner = MessageActivity.this.account;
                                        User<TwitterNetwork> friend = MessageActivity.this.peer;
                                        if (owner != null && friend != null) {
                                            // The rows are marked with GONE=1 between startWriting
                                            // and endWriting. The transaction is marked
                                            // successful, and listeners are notified, only when at
                                            // least one row was updated.
                                            updateDb.startWriting();
                                            SQLiteDatabase writableDatabase = updateDb.helper.getWritableDatabase();
                                            boolean updated = false;
                                            try {
                                                ContentValues values = new ContentValues(1);
                                                values.put("GONE", 1);
                                                if (writableDatabase.update("Touits", values, "MENTION=3 AND DEST=? AND PEER_SCREEN=?",
                                                        new String[]{owner.getUser().getScreenName(), friend.getScreenName()}) > 0)
                                                    updated = true;
                                                if (updated)
                                                    writableDatabase.setTransactionSuccessful();
                                            } finally {
                                                updateDb.endWriting();
                                                if (updated)
                                                    updateDb.notifyChanged();
                                            }
                                        }
                                    }
                                };
                            }
                        }).setNegativeButton(android.R.string.no, null).createDialog().show();
                return true;
            }
        }
        return false;
    }

    /**
     * Spinner item whose text is the formatted account name; it also carries the Account so the
     * selection listener can map a position back to its account.
     */
    public static final class ItemSpannable extends SpannableString {
        private final Account<TwitterNetwork> account;

        public ItemSpannable(Account<TwitterNetwork> account, TouitNameFormatter nameFormatter) {
            super(buildName(account, nameFormatter));
            this.account = account;
        }

        private static SpannableStringBuilder buildName(Account<TwitterNetwork> account, TouitNameFormatter nameFormatter) {
            final User user = account.getUser();
            String[] names;
            // Name order follows the display mode: AT_USERNAME shows the user name only,
            // AT_USERNAME_CLIENT and AT_USERNAME_REALNAME show user name then display name, and
            // any other mode shows display name then user name. A null user gives empty strings.
            switch (nameFormatter.nameDisplayMode) {
                case AT_USERNAME:
                    names = new String[] { user!=null ? user.getUserName() : "" };
                    break;
                case AT_USERNAME_CLIENT:
                case AT_USERNAME_REALNAME:
                    names = new String[] { user==null ? "" : user.getUserName(), user!=null ? user.getDisplayName() : ""};
                    break;
                default:
                    names = new String[] { user==null ? "" : user.getDisplayName(), user!=null ? user.getUserName() : ""};
            }

            SpannableStringBuilder res = new SpannableStringBuilder(nameFormatter.joinNames(names, false));
            // Styles are applied only when the formatter defines them; otherwise the joined plain
            // text is used.
            if (nameFormatter.styles != null)
                nameFormatter.applyStyles(res, names, false, false, true);
            return res;
        }
    }

    private void startVideoCapture() {
        // Without permission, PermissionsActivity is launched and
        // PERMISSION_REQUEST_CODE_TAKE_VIDEO re-enters this method on success.
        if (!checkCameraPermission(true)) {
            return;
        }
        galleryVideoUri = null;
        File mediaFile;
        // An existing cameraVideoUri is reused; otherwise a new file name in the pictures
        // directory becomes the capture target.
        if (cameraVideoUri == null) {
            int id = (int) System.currentTimeMillis();
            String fileName = MediaFileUtils.createVideoFileName();
            mediaFile = new File(PictureUtils.getPicturesDirectory(), fileName);
            cameraVideoUri = MediaFileUtils.getFileUri(mediaFile);
        }

        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // Before O_MR1 the capture request adds limits: 30 seconds, 15 × 1024 × 1024 = 15,728,640
        // bytes, and video quality 0, which MediaStore defines as low quality.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
            intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 30);
            intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 15L * 1024 * 1024);
            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraVideoUri);
        // Checks that a camera app can handle the intent, so a device without one gets a toast
        // instead of an ActivityNotFoundException.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent, TAKE_VIDEO_REQUEST_CODE);
        } else {
            ToastUtils.showLongToast(this, R.string.err_video_not_available);
        }
    }

    private void pickVideo() {
        // Without storage permission, PERMISSION_REQUEST_CODE_PICK_IMAGE_VIDEO re-enters this
        // method after the grant.
        if (!checkStoragePermission(true)) {
            return;
        }
        Intent pickVideoIntent = new Intent();
        pickVideoIntent.setType("video/*");
        pickVideoIntent.setAction(Intent.ACTION_GET_CONTENT);
        pickVideoIntent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            Intent chooseAvatarIntent = Intent.createChooser(pickVideoIntent, getString(R.string.attach_uploadtitle));
            startActivityForResult(chooseAvatarIntent, PICK_FROM_VIDEO_GALLERY);
        } catch (ActivityNotFoundException e) {
            PlumeLog.logDebug(FragmentNewTweet.class, "Can't pick from gallery", e);
        }
    }

    /**
     * Returns true only when WRITE_EXTERNAL_STORAGE is already granted. Otherwise it asks
     * PermissionsActivity with a request code chosen by isVideo and returns false, and the caller
     * must stop; onActivityResult resumes the right flow.
     */
    private boolean checkStoragePermission(boolean isVideo) {
        int perm = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean canWrite = perm == PackageManager.PERMISSION_GRANTED;
        if (!canWrite) {
            startActivityForResult(new Intent(this, PermissionsActivity.class)
                            .putExtra("permissions_for_ask", new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}),
                    isVideo ? PERMISSION_REQUEST_CODE_PICK_IMAGE_VIDEO : PERMISSION_REQUEST_CODE_PICK_IMAGE);
            return false;
        }
        return true;
    }

    /**
     * Only the CAMERA grant is tested, but both storage and camera are requested. On success the
     * photo code reopens the attach dialog and the video code restarts capture.
     */
    private boolean checkCameraPermission(boolean isVideo) {
        int perm = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        boolean canWrite = perm == PackageManager.PERMISSION_GRANTED;
        if (!canWrite) {
            startActivityForResult(new Intent(this, PermissionsActivity.class)
                            .putExtra("permissions_for_ask", new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}),
                    isVideo ? PERMISSION_REQUEST_CODE_TAKE_VIDEO : PERMISSION_REQUEST_CODE_TAKE_PHOTO);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void showAttachDialog() {
        ThemedDialogBuilder mPhotoDialog = ThemedDialogs.create(this);
        mPhotoDialog.setTitle(R.string.attach_title2);
        mPhotoDialog.setNegativeButton(android.R.string.cancel, null);
        String[] tabItems = new String[2];
        tabItems[0] = getString(R.string.attach_upload);
        tabItems[1] = getString(R.string.attach_take);
        mPhotoDialog.setAdapter(new FragmentNewTweet.ChoiceAdapter(this, tabItems), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case 0:
                        // The image picker result arrives as PICK_FROM_GALLERY; when permission is
                        // missing, PERMISSION_REQUEST_CODE_PICK_IMAGE opens the same picker after
                        // the grant.
                        if (!checkStoragePermission(false)) {
                            return;
                        }
                        Intent pickIntent = new Intent();
                        pickIntent.setType("image/*");
                        pickIntent.setAction(Intent.ACTION_GET_CONTENT);
                        pickIntent.addCategory(Intent.CATEGORY_OPENABLE);
                        try {
                            Intent chooseAvatarIntent = Intent.createChooser(pickIntent, getString(R.string.attach_uploadtitle));
                            startActivityForResult(chooseAvatarIntent, PICK_FROM_GALLERY);
                        } catch (ActivityNotFoundException e) {
                            PlumeLog.logDebug(MessageActivity.class, "Can't pick from gallery", e);
                        }
                        break;
                    case 1:
                        capturePhoto();
                        break;
                }
            }
        });
        mPhotoDialog.show();
    }

    /**
     * Converts the picked URI with getUriBySdkVersion (non-video mode). A TaskException is logged
     * and shown as a toast and returns false, while TimelineException and SecurityException reach
     * the caller. The result goes to attachFile without a media scan.
     */
    public final boolean attachFromUri(Uri uri) throws TimelineException, SecurityException {
        Uri resulting_uri;
        try {
            resulting_uri = MediaFileUtils.getUriBySdkVersion(uri, this, false);
        } catch (TaskException e) {
            PlumeLog.logError(MessageActivity.class, e.getMessage());
            MediaFileUtils.showErrorToast(e.getMessage());
            return false;
        }
        PlumeLog.logDebug(MessageActivity.class, "prepareAndUploadFromUri " + "uri:" + uri + ", " + "resultedUri: " + resulting_uri);
        return attachFile(resulting_uri, false);
    }

    /**
     * Returns true only when a local file backs the URI and its preview is shown. A URI with
     * neither a known content type nor an existing file is rejected with "not found".
     */
    private boolean attachFile(Uri uri, boolean fromCost) throws SecurityException {
        if (uri == null)
            return false;
        File file = MediaFileUtils.getMediaFile(uri);
        // The content type is looked up only when there is no file. The application context is
        // used while finishing, because the activity's resolver may no longer be usable then.
        boolean resolvable = file == null && (isFinishing() ? Touiteur.appContext : this).getContentResolver().getType(uri) != null;
        if (!resolvable && (file == null || !file.exists())) {
            ToastUtils.showShortToast(this, R.string.attach_notfound);
            return false;
        }
        // Attaching is refused when the upload factory gives no picture string.
        if (UploadPictureFactory.getPictureString(false, false) == null)
            return false;

        if (attachedUris.add(uri)) {
            if (file != null) {
                try {
                    showMediaPreview(file.getPath(), false);

                    // The "picture queued" toast is shown only for the first attachment.
                    if (attachedUris.size() == 1)
                        ToastUtils.showLongToast(this, R.string.toast_picturequeued);
                } catch (OutOfMemoryError e) {
                    // If decoding the preview runs out of memory, the URI is taken out again so
                    // the list matches what is shown.
                    ToastUtils.showLongToast(this, R.string.toast_pictureerror);
                    attachedUris.remove(uri);
                    return false;
                }

                // fromCost is true only for camera photos, which are passed to MediaScanner after
                // they are attached.
                if (file != null && fromCost)
                    new MediaScanner(this).scanFile(file);

                return true;
            }
            // A URI that resolved only through the content resolver, with no file, ends here as an
            // error and is removed again.
            ToastUtils.showLongToast(this, R.string.toast_pictureerror);
            attachedUris.remove(uri);
        }

        return false;
    }

    private void showMediaPreview(final String path, boolean video) throws OutOfMemoryError {
        // isVideo is set before any work, so sendMessage asks the upload factory for the matching
        // media string.
        isVideo = video;
        // The cursor position is taken before text is appended and restored at the end, so the
        // preview does not move the caret.
        int savedSelection = inputText.getSelectionStart();
        // The text is separated from the attachment: a space is added unless it already ends in a
        // space or newline, and the first attachment also gets a newline. For example, "hi"
        // becomes "hi " and then "hi " plus a line separator.
        if (!inputText.getText().toString().endsWith(" ") && !inputText.getText().toString().endsWith(System.getProperty("line.separator"))) {
            inputText.getText().append(' ');
        }

        if (attachedUris.size() == 1 && !inputText.getText().toString().endsWith(System.getProperty("line.separator"))) {
            inputText.append(System.getProperty("line.separator"));
        }

        Bitmap thumbBitmap;
        // The thumbnail is a square of twice the input line height; with a 40px line height it is
        // 80×80. Video frames are scaled from the micro thumbnail, and images are decoded, rotated
        // by EXIF and center-cropped.
        if (video) {
            Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MICRO_KIND);
            thumbBitmap = bitmap == null ? null : Bitmap.createScaledBitmap(bitmap, 2 * inputText.getLineHeight(), 2 * inputText.getLineHeight(), true);
        } else {
            Bitmap sourceBitmap = BitmapFactory.decodeFile(path);
            thumbBitmap = ThumbnailUtils.extractThumbnail(PictureUtils.rotateBitmapByExif(path, sourceBitmap), 2 * inputText.getLineHeight(),
                    2 * inputText.getLineHeight());
        }
        if (thumbBitmap != null) {
            mediaPreview.setVisibility(View.VISIBLE);
            mediaPreview.setImageBitmap(thumbBitmap);
            // Updates the attach menu items to the attachment kind shown.
            updateAttachButtons(video ? MenuState.VIDEO : MenuState.FULL);
            mediaPreview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Paths ending in .3gp, .3gpp or .mp4 get a removal confirmation here. Other
                    // files open the preview screen, whose result comes back through
                    // REQUEST_CODE_REMOVE_MEDIA.
                    if (path.endsWith(".3gp") || path.endsWith(".3gpp") || path.endsWith(".mp4")) {
                        ThemedDialogBuilder builder = ThemedDialogs.create(MessageActivity.this);
                        builder.setTitle(android.R.string.dialog_alert_title);
                        builder.setMessage(R.string.alert_remove_video);
                        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                MessageActivity.this.removeAttachmentByPath(path);
                            }
                        });
                        builder.setNegativeButton(android.R.string.no, null);
                        builder.createDialog().show();
                    } else {
                        Intent i = new Intent(Touiteur.appContext, ComposerMediaPreviewDialogFragment.class);
                        i.putExtra("file", path);
                        startActivityForResult(i, REQUEST_CODE_REMOVE_MEDIA);
                    }
                }
            });
        }
        // this listener is created but not registered anywhere
        new FragmentNewTweet.MediaRemovedListener() {

            @Override
            public void onMediaRemoved(String pathToRemove) {
                for (final Uri uri : attachedUris) {
                    if (uri.toString().equals(pathToRemove) || uri.getPath().equals(pathToRemove)) {
                        attachedUris.remove(uri);
                        break;
                    }
                }
            }
        };
        if (inputText != null) {
            inputText.setMovementMethod(LinkMovementMethod.getInstance());
            // Restores the caret saved before the appends and brings the keyboard back up.
            inputText.setSelection(savedSelection);
            InputMethodManager imm = (InputMethodManager) inputText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.showSoftInput(inputText, 0);

        }

    }

    /**
     * Content URIs are compared by their resolved file path (the raw path for isEstrongsUri URIs,
     * the media path otherwise); other URIs are compared by full string or path. Only the first
     * match is removed, and the break also avoids modifying the list while the for-each continues
     * over it.
     */
    private void removeAttachmentByPath(String path) {
        for (final Uri uri : attachedUris) {
            if (uri == null)
                continue;
            if (uri.getScheme().equals("content")) {
                String removePath = MediaFileUtils.isEstrongsUri(uri) ? uri.getPath() : MediaFileUtils.getContentUriMediaPath(uri);
                if (removePath.equals(path)) {
                    removeAttachment(uri);
                    break;
                }
            } else {
                if (uri.toString().equals(path) || uri.getPath().equals(path)) {
                    removeAttachment(uri);
                    break;
                }
            }
        }
    }

    /**
     * Clears mediaId, hides the preview and re-enables both attach items, so the composer can take
     * a new attachment.
     */
    private void removeAttachment(Uri uri) {
        mediaId = null;
        attachedUris.remove(uri);
        if (mediaPreview.getVisibility() == View.VISIBLE)
            mediaPreview.setVisibility(View.GONE);
        updateAttachButtons(MenuState.EMPTY);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // ******** permissions
        if (requestCode == PERMISSION_REQUEST_CODE_TAKE_PHOTO) {
            if (resultCode == RESULT_OK) {
                showAttachDialog();
            } else
                ToastUtils.showLongToast(inputText.getContext(), "Can't complete this action without permissions");
        }

        if (requestCode == PERMISSION_REQUEST_CODE_TAKE_VIDEO) {
            if (resultCode == RESULT_OK) {
                startVideoCapture();
            } else
                ToastUtils.showLongToast(inputText.getContext(), "Can't complete this action without permissions");
        }

        if (requestCode == PERMISSION_REQUEST_CODE_PICK_IMAGE_VIDEO) {
            if (resultCode == RESULT_OK) {
                pickVideo();
            } else
                ToastUtils.showLongToast(inputText.getContext(), "Can't complete this action without permissions");
        }

        // ******** remove media
        if (requestCode == REQUEST_CODE_REMOVE_MEDIA && resultCode == RESULT_CODE_REMOVE_MEDIA && data != null && data.hasExtra("mediakey")) {
            removeAttachmentByPath(data.getStringExtra("mediakey"));
        }

        // The MIME check decides whether a gallery pick goes through the photo or the video path.
        // galleryPhotoUri is cleared in finally whatever the outcome.
        if (requestCode == PICK_FROM_GALLERY && resultCode == RESULT_OK && data != null) {
            galleryPhotoUri = data.getData();
            boolean isPhotoFormat = MediaFileUtils.isPhotoFormat(this, galleryPhotoUri);
            try {
                if (isPhotoFormat) {
                    attachFromUri(galleryPhotoUri);
                } else {
                    attachVideoFromUri(galleryPhotoUri);
                }
                PlumeLog.logInfo(FragmentNewTweet.class, "===> Pick photo from gallery: mGalleryPhotoUri = " + galleryPhotoUri + ", isPhotoFormat = " + isPhotoFormat);
            } catch (TimelineException e) {
                PlumeLog.logError(MessageActivity.class, e.getMessage(), e);
                MediaFileUtils.showVideoLimitToast();
            } finally {
                galleryPhotoUri = null;
            }
        } else if (requestCode == TAKE_PHOTO_REQUEST_CODE) {
            boolean isPhotoFormat = false;
            // takingPictureOk replaces the null that capturePhoto set while the capture was
            // pending.
            takingPictureOk = resultCode == RESULT_OK;
            if (takingPictureOk) {
                isPhotoFormat = MediaFileUtils.isPhotoFormat(this, cameraPhotoUri);
                if (isPhotoFormat) {
                    if (cameraPhotoUri != null) {
                        File file = MediaFileUtils.getMediaFile(cameraPhotoUri);
                        // If the captured file exists but cannot be attached, it is deleted so no
                        // orphan photo is left. cameraPhotoUri is reset so the next capture
                        // creates a new file.
                        if (file.exists() && (!takingPictureOk || !attachFile(cameraPhotoUri, true))) {
                            file.delete();
                        }
                        cameraPhotoUri = null;
                    }
                } else {
                    attachVideoFromUri(galleryPhotoUri);
                }
            }
            PlumeLog.logInfo(FragmentNewTweet.class, "===> Take photo from camera: takingPictureWasOk = " + takingPictureOk + ", isPhotoFormat = " + isPhotoFormat +
                    ", mCameraPhotoUri = " + cameraPhotoUri);
        } else if (requestCode == TAKE_VIDEO_REQUEST_CODE) {
            takingPictureOk = resultCode == RESULT_OK;
            PlumeLog.logInfo(FragmentNewTweet.class, "===> Take video from camera: takingVideoWasOk = " + takingPictureOk + ", mCameraVideoUri = " + cameraVideoUri);
            if (takingPictureOk) {
                if (cameraVideoUri != null) {
                    File file = MediaFileUtils.getMediaFile(cameraVideoUri);
                    // The attacher reports its result through callbacks: onAttached records the
                    // original URI and media id and shows the preview, and onAttachRemoved deletes
                    // the recorded file and forgets its URI.
                    MediaAttacher m = new MediaAttacher(this, new MediaAttacher.AttachListener() {

                        @Override
                        public void onAttached(Uri original, Uri resulting, String media_id, int type) {
                            if (original != null)
                                attachedUris.add(original);
                            mediaId = media_id;
                            showMediaPreview(resulting.toString(), type == MediaAttacher.AttachListener.AttachKind.VIDEO);
                        }

                        @Override
                        public void onAttachCancelled() {
                            Log.e("!!!!!!! ", "exception");
                        }

                        @Override
                        public void onAttachRemoved() {
                            if (file != null && file.exists()) {
                                file.delete();
                            }
                            cameraVideoUri = null;
                        }
                    });
                    // The media scan is broadcast only when the file exists and attachMedia
                    // returned true. A missing file satisfies the outer test, but the inner
                    // existence check then skips the scan.
                    if (!file.exists() || m.attachMedia(cameraVideoUri, false)) {
                        if (file.exists()) {
                            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                            Uri contentUri = MediaFileUtils.getFileUri(file);
                            mediaScanIntent.setData(contentUri);
                            sendBroadcast(mediaScanIntent);
                        }
                    }
                } else {
                    String error = getString(R.string.toast_video_error);
                    PlumeLog.logError(FragmentNewTweet.class, "Take video from camera: mCameraVideoUri = null. Error " + error);
                    MediaFileUtils.showVideoErrorToast();
                }
            }
        } else if (requestCode == PICK_FROM_VIDEO_GALLERY && resultCode == RESULT_OK && data != null) {
            // A null result URI is reported as a video error. galleryVideoUri is reset either way.
            galleryVideoUri = data.getData();
            if (galleryVideoUri != null) {
                attachVideoFromUri(galleryVideoUri);
                PlumeLog.logInfo(FragmentNewTweet.class, "===> Pick video from gallery: mGalleryVideoUri = " + galleryVideoUri);
            } else {
                String error = getString(R.string.toast_video_error);
                PlumeLog.logError(FragmentNewTweet.class, "Pick video from gallery: mGalleryVideoUri = null. Error " + error);
                MediaFileUtils.showVideoErrorToast();
            }
            galleryVideoUri = null;
        } else if (requestCode == PICK_FROM_GALLERY_AFTER_GRANT_PERMISSION) {
            // Read access to the stored URI is granted to this package, and persistable access is
            // attempted; any failure of the persistable grant is ignored and the attach is tried
            // anyway.
            grantUriPermission(getPackageName(), galleryPhotoUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                final int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION;
                getContentResolver().takePersistableUriPermission(galleryPhotoUri, takeFlags);
            } catch (Exception e) {
            }
            try {
                attachFromUri(galleryPhotoUri);
            } catch (SecurityException e) {
                // A SecurityException is rethrown, while a TimelineException gets the video-limit
                // toast. The stored URI is cleared in every case.
                throw e;
            } catch (TimelineException e) {
                PlumeLog.logError(MessageActivity.class, e.getMessage(), e);
                MediaFileUtils.showVideoLimitToast();
            } finally {
                galleryPhotoUri = null;
            }
        } else if (requestCode == PICK_FROM_VIDEO_GALLERY_AFTER_GRANT_PERMISSION) {
            // Same grant steps as the photo case, then the stored URI goes through the video
            // attach path.
            grantUriPermission(getPackageName(), galleryPhotoUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                final int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION;
                getContentResolver().takePersistableUriPermission(galleryPhotoUri, takeFlags);
            } catch (Exception e) {
            }
            attachVideoFromUri(galleryPhotoUri);
        }

        // After storage permission is granted, the image picker opens directly, the same way as
        // item 0 of showAttachDialog.
        if (requestCode == PERMISSION_REQUEST_CODE_PICK_IMAGE) {
            if (resultCode == RESULT_OK) {
                Intent pickVideoIntent = new Intent();
                pickVideoIntent.setType("image/*");
                pickVideoIntent.setAction(Intent.ACTION_GET_CONTENT);
                pickVideoIntent.addCategory(Intent.CATEGORY_OPENABLE);
                try {
                    Intent chooseAvatarIntent = Intent.createChooser(pickVideoIntent, getString(R.string.attach_uploadtitle));
                    startActivityForResult(chooseAvatarIntent, PICK_FROM_GALLERY);
                } catch (ActivityNotFoundException e) {
                    PlumeLog.logDebug(MessageActivity.class, "Can't pick from gallery", e);
                }
            } else
                ToastUtils.showLongToast(inputText.getContext(), "Can't complete this action without permissions");
        }

    }

    /**
     * Converts the URI in video mode. A TaskException gets the unsupported-format toast and a
     * TimelineException the video-limit toast, and galleryPhotoUri is cleared in every case. A
     * null conversion result attaches nothing.
     */
    private void attachVideoFromUri(Uri galleryVideoUri) throws SecurityException {
        Uri resulting_uri = null;
        try {
            resulting_uri = MediaFileUtils.getUriBySdkVersion(galleryVideoUri, this, true);
        } catch (TaskException e) {
            final String error = getString(R.string.error_media_not_supported_file_format);
            PlumeLog.logError(FragmentNewTweet.class, "prepareAndUploadFromUriVideo Error: " + error);
            MediaFileUtils.showUnsupportedFormatToast();
            return;
        } catch (TimelineException e) {
            String error = e.getMessage();
            PlumeLog.logError(FragmentNewTweet.class, "prepareAndUploadFromUriVideo Error: " + error, e);
            MediaFileUtils.showVideoLimitToast();
            return;
        } finally {
            galleryPhotoUri = null;
        }

        if (resulting_uri != null) {
            // onAttached adds the original URI, keeps the media id for sendMessage and shows the
            // preview, in video form when the kind is VIDEO.
            MediaAttacher mediaAttacher = new MediaAttacher(this, new MediaAttacher.AttachListener() {

                @Override
                public void onAttached(Uri original, Uri resulting, String media_id, int type) {
                    if (original != null)
                        attachedUris.add(original);
                    mediaId = media_id;
                    showMediaPreview(resulting.toString(), type == MediaAttacher.AttachListener.AttachKind.VIDEO);
                }

                @Override
                public void onAttachCancelled() {
                }

                @Override
                public void onAttachRemoved() {
                }
            });
            mediaAttacher.attachMedia(resulting_uri, false);
        }
    }

    @Override
    public void supportInvalidateOptionsMenu() {
        super.supportInvalidateOptionsMenu();
        // Once a peer is set, focus moves to the send button so it leaves the peer search view.
        if (peer!=null)
            findViewById(R.id.ButtonSendTweet).requestFocus();
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Marks a newly attached conversation as visible and in front; finish and loadConversation
        // reverse this.
        if (fragment instanceof DbTouitColumnFragment) {
            DbTouitColumnFragment conv = (DbTouitColumnFragment) fragment;
            conv.setHiddenState(false);
            conv.setFrontView(true);
        }
    }

    private void refreshTitle() {

        boolean showName = true;
        // AT_USERNAME and AT_USERNAME_CLIENT show the screen name; every other mode shows the
        // display name. Without a peer the title is empty.
        switch (UserPreferences.getInstance().<UserPreferences.NameDisplayMode>getEnum(UserPreferences.NameDisplay)) {
            case AT_USERNAME:
            case AT_USERNAME_CLIENT:
                showName = false;
                break;
        }
        final ActionBarAvatarLoader iconUpdater = new ActionBarAvatarLoader(getSupportActionBar(),
                peer == null ? "" : (showName ? peer.getDisplayName() : peer.getScreenName()));
        getSupportActionBar().setTitle(peer!=null ? (showName ? peer.getDisplayName() : peer.getScreenName()) : "");
        AvatarCache.getInstance().loadAvatarInActionBar(iconUpdater, peer);

        // Called after every account or peer change, so the conversation always follows the title.
        loadConversation();
    }

    private void selectAccountInSpinner() {
        if (accountSpinner==null)
            return;
        // account must be non-null here; only the first equal item is selected.
        @SuppressWarnings({"unchecked", "rawtypes"})
        ArrayAdapter<ItemSpannable> adapter = (ArrayAdapter<ItemSpannable>) accountSpinner.getAdapter();
        for (int i=0; i<adapter.getCount(); i++) {
            ItemSpannable item = adapter.getItem(i);
            if (account.equals(item.account)) {
                accountSpinner.setSelection(i);
                break;
            }
        }
    }

    private void loadConversation() {
        // The old conversation is marked hidden before it is replaced or removed.
        Fragment frame = getSupportFragmentManager().findFragmentById(R.id.LinearMain);
        if (frame instanceof DbTouitColumnFragment) {
            DbTouitColumnFragment conv = (DbTouitColumnFragment) frame;
            conv.setFrontView(false);
            conv.setHiddenState(true);
        }

        // Without an account or peer, the fragment is removed and the relationship is reset. The
        // transaction is committed only while resumed, since committing after state is saved
        // throws.
        if (account ==null || peer ==null) {
            if (frame != null) {
                if (resumed)
                    getSupportFragmentManager().beginTransaction().remove(frame).commit();
            }
            relationship = null;
            return;
        }

        // While not resumed, no fragment is created.
        if (!resumed)
            return;

        ColumnRestorableDBMessagesUser restorableDM = new ColumnRestorableDBMessagesUser(account, peer);
        // The conversation reopens at the last read message with an offset of 0 when one is known.
        TimeStampedTouit tweet = TouitDatabase.getInstance().getLastReadTouit(account, peer);
        if (tweet!=null) {
            restorableDM.setRestorePosition(new RestorableTouitPos(tweet, 0));
        }
        DMsUserFragment convFrag = (DMsUserFragment) restorableDM.createAttachedFragment();
        // replace swaps any earlier conversation fragment for the new one.
        getSupportFragmentManager().beginTransaction().replace(R.id.LinearMain, convFrag).commit();
    }

    @Override
    public final ViewTouitSettings getTouitSettings() {
        ViewTouitSettings settings = super.getTouitSettings();
        // Every call sets themeColor to the ExpandableBg color, so colors derived from themeColor,
        // such as the spinner rows, match this screen's background.
        settings.themeColor = settings.colorFor(ViewTouitSettings.ColorRole.ExpandableBg, 0);
        return settings;
    }

    @Override
    protected final boolean isTouitAvailable(TouitId<?> touitId) {

        // When a conversation fragment is shown, the touit is removed from it and false is
        // returned; otherwise the base result is returned.
        boolean notInDb = super.isTouitAvailable(touitId);

        Fragment frame = getSupportFragmentManager().findFragmentById(R.id.LinearMain);
        if (frame instanceof DbTouitColumnFragment) {
            DbTouitColumnFragment conv = (DbTouitColumnFragment) frame;
            conv.removeTouit(touitId);

            notInDb = false;
        }

        return notInDb;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected final boolean isTouitSendable(TimeStampedTouit<?> touit) {
        // When a conversation fragment is shown, the touit is added to it directly and false is
        // returned so the base handling is skipped.
        boolean sendable = super.isTouitSendable(touit);

        Fragment frame = getSupportFragmentManager().findFragmentById(R.id.LinearMain);
        if (frame instanceof DbTouitColumnFragment) {
            DbTouitColumnFragment conv = (DbTouitColumnFragment) frame;
            // A count of 0 sets RESULT_OK with "must_refresh" for the caller. An exception while
            // counting leaves -1, so no result is set.
            int loadedCount = -1;
            try {
                loadedCount = conv.getTouitHolder().getTouitList().getLoadedTouits().size();
            } catch (Exception e) {
            }
            if (loadedCount==0) {
                Intent data = new Intent();
                data.putExtra("must_refresh", true);
                setResult(RESULT_OK, data);
            }
            conv.addTouit(touit);
            sendable = false;
        }

        return sendable;
    }

    private int countCharacters() {
        if (inputText==null)
            return 0;

        String text = inputText.getText().toString();
        // Returns the weighted length that TwitterConfig computes for the full input text, or 0
        // before the input exists.
        return TwitterConfig.getTweetLength(text);
    }

    private void startRelationshipCheck() {

        // At most one lookup runs at a time, and none runs once a relationship is cached or while
        // the account or peer is missing. Messaging one's own account needs no lookup.
        if (relationship == null && relationshipThread == null && account != null && peer != null) {
            Log.e("!!!", "start");
            if (peer.equals(account.getUser())) {
                peerExists = true;
            } else {
                relationshipThread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            // peerExists is set optimistically before the request, so sending is
                            // allowed while the lookup runs.
                            peerExists = true;
                            TwitterClient client = account.getClient();
                            User user = account.getUser();
                            User target = peer;
                            // friendships/show is queried with this account as source and the peer
                            // as target, both by screen name.
                            HttpUriParameters params = new UriParams(2);
                            params.add("source_screen_name", user.getScreenName());
                            params.add("target_screen_name", target.getScreenName());
                            relationship = TwitterClient.execute(client.buildRequest("friendships/show", TwitterClient.EndpointKind.apiKind, params,
                                    null, TwitterClient.relationshipParser));
                            // Only a successful lookup clears relationshipThread. After a failure
                            // it stays set, so no further lookup starts for this activity.
                            relationshipThread = null;
                            return;
                        } catch (TopheException e) {
                            // HTTP 404 marks the peer as missing and deletes its PeerCache entry,
                            // matched by network type and screen name.
                            if (e.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                                peerExists = false;
                                PeerCache peerCache = PeerCache.INSTANCE;
                                User user = peer;
                                PeerQuery query = PeerCache.queryByScreenName(PeerCache.getNetworkType(user.getNetworkClass()), user.getScreenName());
                                peerCache.queryHandler.startDelete(0, user, query.whereClause.toString(), query.getWhereArgs());
                            }
                            // Temporary failures are logged only as I/O warnings. Other failures
                            // are logged unless they come from the interrupt sent by onDestroy.
                            if (e.isTemporaryFailure()) {
                                String errorTxt = e.getMessage();
                                PlumeLog.logWarning(MessageActivity.class, "Can't get relationship, I/O error " + errorTxt);
                                return;
                            }
                            if (!(e.getCause() instanceof InterruptedException))
                                PlumeLog.logWarning(MessageActivity.class, "Can't get relationship", e);
                        }
                    }
                };
                relationshipThread.start();
            }
        }
    }

    private void onInputChanged() {
        // Called for each text change, on resume and on suggestion click, so the relationship
        // lookup starts as early as possible.
        startRelationshipCheck();
        countCharacters();
    }

    private void insertText(String value) {
        if (inputText != null) {
            // When the text does not end in whitespace, a space is appended at the end first; then
            // value is inserted at the caret and the caret moves past it.
            if (inputText.length() != 0 && !TextFormatter.isSpace(inputText.getText().toString().charAt(inputText.length() - 1))) {
                inputText.getText().append(' ');
            }
            int position = inputText.getSelectionStart();
            inputText.getText().insert(position, value);
            inputText.setSelection(position + value.length());
        }
    }

    @Override
    protected final void retryTweet(OutemSendStatus outem) {
        // Adopts the outem's account, peer and text only when this screen has none set or already
        // has the same ones. Otherwise a new instance is started for it; for example, with account
        // A and peer P open, an outem for A and peer Q starts a new screen.
        OutemTwitterSendDM outemDm = (OutemTwitterSendDM) outem;
        TwitterAccount account = outemDm.getAccount();
        if (account == null)
            return;
        User<TwitterNetwork> peer = outemDm.getUser();
        if (this.account == null || this.account.equals(account)) {
            if (this.peer == null || this.peer.equals(peer)) {
                this.account = account;
                this.peer = peer;
                // The retried text goes through pendingText, which onCreate places into the input.
                this.pendingText = outemDm.text;
                selectAccountInSpinner();
                refreshTitle();
                return;
            }
        }

        startActivity(createIntentForOutem(outemDm));
    }

    @Override
    public final void onResult(User user, android.os.AsyncTask asyncTask) {

    }

    @Override
    public final void onStart2() {

    }

    @Override
    public final void onError(Throwable error, Account<?> account, UpdateTask<?> task) {
        // Only TwitterException errors are handled, through their TwitterError; other errors are
        // ignored.
        if (error instanceof TwitterException) {
            handleTwitterError(((TwitterException) error).getTwitterError(), 0);
        }
    }

    @Override
    public final void onTouitList(UpdateTask<?> task) {
        if (log!=null) log.d("onRestThreadStarted " + task);
        showBusy();
    }

    @Override
    public final void onTouit(TimeStampedTouit<?> touit) {

    }

    @Override
    public final void onFacebookAccount(FacebookAccount account) {
        promptFacebookReauth(account);
    }

    @Override
    public final void onLoadingChanged(final boolean running) {
        // Posted to the UI thread because the callback may arrive on a worker thread; the busy
        // indicator changes only when the running state flips.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (updateRunning!=running) {
                    if (log!=null) log.d("onUpdateThreadRunningChanged running:"+running);
                    updateRunning = running;
                    if (running)
                        showBusy();
                    else
                        hideBusy();
                }
            }
        });
    }

    @Override
    public final boolean onError(TwitterError error, Object errorReason) {
        return handleTwitterError(error, 0);
    }

    @Override
    public final void onTouitListFinished(UpdateTask<?> task, boolean success) {
        if (log!=null) log.d("onRestThreadFinished "+task);
        hideBusy();

        // On success the shown conversation refreshes, except while the activity is finishing.
        if (success && !isFinishing()) {
            Fragment frame = getSupportFragmentManager().findFragmentById(R.id.LinearMain);
            if (frame instanceof DbTouitColumnFragment) {
                DbTouitColumnFragment conv = (DbTouitColumnFragment) frame;
                conv.refreshColumn();
            }
        }
    }

    @Override
    public final void onRefresh() {

    }

    public final void onColumnUpdated(ColumnRestorableTouit<?, ?> savedColumn) {
    }

    /**
     * The URI is attached to the permission request so the result path can re-attach it. The
     * PICK_FROM_GALLERY_AFTER_GRANT_PERMISSION result handling reads galleryPhotoUri, which stays
     * set because the caller returns before clearing it.
     */
    private boolean checkGalleryPermission() {
        int perm = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean canWrite = perm == PackageManager.PERMISSION_GRANTED;
        if (!canWrite) {
            startActivityForResult(new Intent(this, PermissionsActivity.class).setData(galleryPhotoUri)
                            .putExtra("permissions_for_ask", new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}),
                    PICK_FROM_GALLERY_AFTER_GRANT_PERMISSION);
            return false;
        }
        return true;
    }

    private void sendMessage() {
        // Checks run in order: peer exists, text not empty, length within maxLength, cooldown
        // passed, text not the same as the last DM, and finally the relationship allows messaging.
        // Each failure shows a message and stops.
        if (!peerExists) {
            ThemedDialogBuilder builder = AlertDialogHelper.createAlertDialog(this);
            if (peer == null) {
                builder.setMessage(getString(R.string.err_dm_peer_missing));
            } else {
                builder.setMessage(getString(R.string.err_dm_peer_missing));
            }
            builder.setPositiveButton(android.R.string.ok, null);
            builder.show();
            return;
        }
        if (inputText != null) {
            if (inputText.getText().length() > 0) {
                final String messageText = inputText.getText().toString();
                int messageLength = countCharacters();
                if (messageLength > maxLength) {
                    // The message depends on the limit: with maxLength 140, a 150-character text
                    // gets send_toolong; any other limit gets send_toolongdmlong.
                    int stringID = (maxLength == 140) ? R.string.send_toolong : R.string.send_toolongdmlong;
                    ToastUtils.showLongToast(this, stringID);
                    return;
                }
                // The last send time is stored as a string preference. A send within 5000 ms of it
                // is refused; a retry 3000 ms after the last send shows the cooldown dialog.
                long lastReplySentTimestamp = Long.parseLong(UserPreferences.getInstance().getString(UserPreferences.LastDMTimestamp));
                boolean timeDiffSecured = System.currentTimeMillis() - lastReplySentTimestamp > 5000L;
                String lastReplyText = UserPreferences.getInstance().getString(UserPreferences.LastDMText);

                if (!timeDiffSecured) {
                    ThemedDialogBuilder builder = ThemedDialogs.create(MessageActivity.this);
                    builder.setTitle(R.string.attention);
                    builder.setMessage(R.string.toast_errorcooldowndm);
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                    PlumeLog.logWarning(FragmentNewTweet.class, "Tweet sending cooldown");
                    return;
                }

                // An exact repeat of the last sent DM text is refused, whatever the time gap.
                if (TextUtils.equals(lastReplyText, messageText)) {
                    ThemedDialogBuilder builder = ThemedDialogs.create(MessageActivity.this);
                    builder.setTitle(R.string.attention);
                    builder.setMessage(R.string.toast_errorduplicatedm);
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                    PlumeLog.logWarning(FragmentNewTweet.class, "Duplicate tweet");
                    return;
                }

                // A MediaAttacher media id is used first; otherwise the upload factory string is
                // used, in video form when isVideo is set.
                String mediaString = mediaId;
                if (mediaString == null)
                    mediaString = UploadPictureFactory.getPictureString(false, isVideo);

                if (peer != null) {
                    if (FlurryAgent.isSessionActive())
                        FlurryAgent.logEvent("NewTweet_Pushed");
                    // A peer with user id -1 is resolved through PeerCache before its screen name
                    // and id go to the outbox.
                    if (peer != null && peer.getUserId() == -1)
                        peer = PeerCache.getInstance().getTwitterUser(peer.getScreenName(), peer.getDisplayName(), peer.getPic(0), peer.getCachedTime(), true);
                    // A relationship that has not loaded yet does not block sending; only a loaded
                    // one that forbids messaging does.
                    if (relationship != null && !relationship.canDm()) {
                        ThemedDialogBuilder dialog = ThemedDialogs.create(this);
                        dialog.setTitle(android.R.string.dialog_alert_title);
                        dialog.setMessage(getString(R.string.dm_not_allow, peer.getUserName()));
                        dialog.setPositiveButton(R.string.btn_close, null);
                        dialog.show();
                        return;
                    }
                    // The message is queued rather than sent here; the attached URIs are copied
                    // into an array for the outbox.
                    OutboxDatabase.INSTANCE.enqueueDirectMessage(account, messageText, peer.getScreenName(), peer.getUserId(),
                            mediaString, attachedUris.toArray(new Uri[attachedUris.size()]));
                    if (FlurryAgent.isSessionActive())
                        FlurryAgent.logEvent("NewTweet_Pushed");
                    // The text and time recorded here feed the duplicate and cooldown checks of
                    // the next send.
                    UserPreferences.getInstance().putString(UserPreferences.LastDMText, messageText);
                    UserPreferences.getInstance().putString(UserPreferences.LastDMTimestamp, Long.toString(System.currentTimeMillis()));
                    if (inputText != null) {
                        if (inputText != null) {
                            // Clears all composer state, including text, preview, attachments,
                            // media id and video flag, and re-enables the attach items, so the
                            // next message starts empty.
                            inputText.setText("");
                            inputText.setSelection(0);
                            if (mediaPreview.getVisibility() == View.VISIBLE)
                                mediaPreview.setVisibility(View.GONE);
                            attachedUris.clear();
                            mediaId = null;
                            isVideo = false;
                            updateAttachButtons(MenuState.EMPTY);
                        }
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(inputText.getWindowToken(), 0);
                    }
                } else {
                    ToastUtils.showLongToast(this, R.string.toast_errorsending);
                }
            }
        }
    }

    private void capturePhoto() {
        // Without permission, PERMISSION_REQUEST_CODE_TAKE_PHOTO reopens the attach dialog after
        // the grant instead of capturing at once.
        if (!checkCameraPermission(false)) {
            return;
        }
        try {
            File mediaFile;
            // An existing cameraPhotoUri is reused. onActivityResult resets it after each capture,
            // so normally every photo gets a new file.
            if (cameraPhotoUri == null) {
                int id = (int) System.currentTimeMillis();
                String fileName = MediaFileUtils.createPictureFileName();
                mediaFile = new File(PictureUtils.getPicturesDirectory(), fileName);
                cameraPhotoUri = MediaFileUtils.getFileUri(mediaFile);
            }
            takingPictureOk = null;

            Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraPhotoUri);
            // resolveActivity with MATCH_DEFAULT_ONLY checks that a camera app can handle the
            // intent; otherwise a toast is shown.
            if (getPackageManager().resolveActivity(captureIntent, PackageManager.MATCH_DEFAULT_ONLY) == null)
                ToastUtils.showLongToast(this, R.string.err_photo_not_available);
            else
                startActivityForResult(captureIntent, TAKE_PHOTO_REQUEST_CODE);

        } catch (ActivityNotFoundException e) {
            PlumeLog.logDebug(MessageActivity.class, "Can't take a picture", e);
        }
    }

    /**
     * Int constants for updateAttachButtons. values() returns a clone, so callers cannot change
     * ALL.
     */
    static final class MenuState {
        public static final int VIDEO = 1;
        public static final int FULL = 2;
        public static final int EMPTY = 3;
        private static final int[] ALL = {VIDEO, FULL, EMPTY};

        public static int[] values() {
            return ALL.clone();
        }
    }

}
