package com.bridatra.touiteur.appwidgets;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.TouitId;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.touiteur.AccountRegistry;
import com.bridatra.touiteur.FragmentNewTweet;
import com.bridatra.touiteur.Touiteur;

/**
 * Opens the composer on its own, outside the main screen: from the widget's tweet button, from a
 * notification (reply to the notified touit) and from quote actions started off the app's
 * activities. Finishes once the composer is closed.
 */
public class TouiteurWidgetNewTweet extends AppCompatActivity {

    private static final String EXTRA_ACCOUNT = "com.bridatra.touiteur.appwidgets.extra.account";
    private static final String EXTRA_TEXT = "com.bridatra.touiteur.appwidgets.extra.text";
    private static final String EXTRA_REPLY_TO = "com.bridatra.touiteur.appwidgets.extra.replyto";
    private static final String EXTRA_QUOTE = "com.bridatra.touiteur.appwidgets.extra.quote";
    private static final String EXTRA_FROM_WIDGET = "com.bridatra.touiteur.appwidgets.extra.fromwidget";
    private static final String COMPOSER_TAG = "newTweet";

    /**
     * @param account    the account to send with, null for the last one used
     * @param text       the text to start with, may be null
     * @param replyTo    the touit answered, may be null
     * @param fromWidget whether the composer is started from the home screen widget
     */
    public static Intent createIntent(Context context, Account<?> account, String text, TimeStampedTouit<?> replyTo, boolean fromWidget) {
        Intent intent = new Intent(context, TouiteurWidgetNewTweet.class);
        // Without an account extra the composer keeps whichever account it would otherwise use.
        if (account != null)
            intent.putExtra(EXTRA_ACCOUNT, AccountRegistry.getAccountKey(account));
        if (text != null)
            intent.putExtra(EXTRA_TEXT, text);
        if (replyTo != null)
            intent.putExtra(EXTRA_REPLY_TO, replyTo.getId());
        intent.putExtra(EXTRA_FROM_WIDGET, fromWidget);
        return intent;
    }

    public static Intent getSendIntent(Context context, Account<?> account, String text, TimeStampedTouit<?> replyTo, boolean fromWidget) {
        return createIntent(context, account, text, replyTo, fromWidget);
    }

    /**
     * the composer answering the touit, from the account that received it
     */
    public static Intent createIntent(TimeStampedTouit<?> touit) {
        Account<?> account = AccountRegistry.getInstance().getAccountByUser(touit.getReceiverAccount());
        // The trailing space lets typing start after the mention. A touit without a sender gives
        // no starting text.
        String text = touit.getSender() == null ? null : "@" + touit.getSender().getScreenName() + " ";
        return createIntent(Touiteur.appContext, account, text, touit, false);
    }

    /**
     * the composer quoting the touit at quoteUrl
     */
    public static Intent createQuoteIntent(TwitterAccount account, String quoteUrl) {
        Intent intent = createIntent(Touiteur.appContext, account, null, null, false);
        intent.putExtra(EXTRA_QUOTE, quoteUrl);
        return intent;
    }

    public static Intent getQuoteIntent(TwitterAccount account, String quoteUrl) {
        return createQuoteIntent(account, quoteUrl);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before the early return below, so a recreated activity also closes with its
        // composer.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentDestroyed(FragmentManager fm, Fragment f) {
                // A composer destroyed by a rotation is recreated, so the activity must not finish
                // then.
                if (f instanceof FragmentNewTweet && !isChangingConfigurations())
                    finish();
            }
        }, false);
        // After recreation the fragment manager restores the composer; showing another one would
        // duplicate it.
        if (savedInstanceState != null)
            return;

        Intent intent = getIntent();
        String accountKey = intent.getStringExtra(EXTRA_ACCOUNT);
        if (accountKey != null) {
            // An unknown account key stores nothing.
            Account<?> account = AccountRegistry.getInstance().getAccountByKey(accountKey);
            // The account is stored before the composer is created and shown.
            if (account != null)
                FragmentNewTweet.saveAccountDraft(account);
        }

        FragmentNewTweet composer = new FragmentNewTweet();
        TouitId<?> replyTo = intent.getParcelableExtra(EXTRA_REPLY_TO);
        if (replyTo != null)
            composer.setReplyTouit(replyTo);
        // A null text is passed as it is when the intent carries none.
        composer.setComposerText(intent.getStringExtra(EXTRA_TEXT));
        String quote = intent.getStringExtra(EXTRA_QUOTE);
        if (quote != null)
            composer.setQuotedInfo(quote);
        composer.show(getSupportFragmentManager(), COMPOSER_TAG);
    }
}
