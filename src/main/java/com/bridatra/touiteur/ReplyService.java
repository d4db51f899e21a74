/*
 * Turns a reply typed into a notification's inline input into an outbox entry. onHandleIntent runs
 * on the service's worker thread: it posts the notification cancel to the handler made in
 * onCreate, waits for the account registry to load, and reads the touit and the typed text. It
 * then checks the text's weighted length against the limit for the touit's type and enqueues
 * either a direct message to the sender or a status for the receiving account.
 */
package com.bridatra.touiteur;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import androidx.core.app.RemoteInput;

import com.twitter.twittertext.TwitterTextParser;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.touiteur.outbox.OutboxDatabase;

import java.util.List;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class ReplyService extends IntentService {

    /**
     * Created in onCreate, so it is bound to the main thread's looper and lets the worker thread
     * hand the notification cancel over to that thread.
     */
    private Handler handler;

    public ReplyService() {
        super("ReplyService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.handler = new Handler();
    }

    /**
     * Sends the reply typed in a notification for the touit carried by the intent.
     * @param intent the received intent
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        // The cancel is posted before any check, so the notification goes away even when the touit
        // is missing or the text is rejected; without the extra, id 998 is cancelled.
        final int idToCancel = intent.getIntExtra("NOTIFICATION_ID_EXTRA", 998);
        handler.post(() -> dismissNotification(idToCancel));

        // Blocks the worker thread until accounts are loaded, because getAccountByUser below needs
        // them.
        AccountRegistry.getInstance().waitForDataLoaded();

        TimeStampedTouit timeStampedTouit = intent.getParcelableExtra("EXTRA_TWEET");
        if (null == timeStampedTouit) {
            return;
        }

        Bundle bundle = RemoteInput.getResultsFromIntent(intent);
        CharSequence messageText = (bundle != null) ? bundle.getCharSequence("TWEET_KEY_REPLY") : null;

        // A missing results bundle or key yields an empty string, which passes the length check
        // and is still enqueued.
        String textToSend = (null != messageText) ? messageText.toString() : "";

        try {
            // Any type other than 1, 2 or 3 matches no case, so nothing is sent.
            switch (timeStampedTouit.getType()) {
                case 3:
                    if (checkLength(textToSend, 10000)) {
                        OutboxDatabase.INSTANCE.enqueueDirectMessage((TwitterAccount) AccountRegistry.getInstance().getAccountByUser(timeStampedTouit.getReceiverAccount()), textToSend, timeStampedTouit.getSender().getScreenName(), timeStampedTouit.getSender().getUserId(), "https://pic.twitter.com/xxxxxxxx", new Uri[]{});
                    }
                    break;

                case 1:
                case 2:
                    if (checkLength(textToSend, 280)) {
                        StringBuilder builderMentions = new StringBuilder();
                        List<String> mentions = timeStampedTouit.getDisplayText().extras;
                        if (mentions != null && !mentions.isEmpty()) {
                            for (String mention : mentions) {
                                if (builderMentions.length() > 0)
                                    builderMentions.append(' ');
                                builderMentions.append(mention);
                            }
                        }

                        // The touit's own id is passed along with the text, tying the new status
                        // to the touit being answered.
                        OutboxDatabase.INSTANCE.enqueueSendStatus(AccountRegistry.getInstance().getAccountByUser(timeStampedTouit.getReceiverAccount()), textToSend, timeStampedTouit.getId(), null, new Uri[]{}, null, false, null, null);
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void dismissNotification(int idToCancel) {
        NotificationHelper.cancelNotification(idToCancel);
    }

    /**
     * Measures length with TwitterTextParser.parseTweet, not String.length. An over-long text shows a toast with the limit
     * and returns false.
     */
    private static boolean checkLength(String textToSend, int maxLength) {
        // The weighted length follows twitter-text counting rules, so it can differ from the
        // string's char count.
        int length = TwitterTextParser.parseTweet(textToSend).weightedLength;
        if (length > maxLength) {
            ToastUtils.showLongToast(Touiteur.appContext, String.format(Touiteur.appContext.getResources().getString(R.string.toast_long_reply), maxLength));
            return false;
        }
        return true;
    }
}
