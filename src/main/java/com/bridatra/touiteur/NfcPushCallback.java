/*
 * Registers itself as the activity's NFC push message source when the device has an NFC adapter,
 * and answers each push with one NDEF record built from the given text.
 */
package com.bridatra.touiteur;

import android.app.Activity;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;

import java.nio.charset.Charset;

/**
 * pushes the given text as a single {@link NdefMessage}
 */
final class NfcPushCallback implements NfcAdapter.CreateNdefMessageCallback {

    final NfcAdapter adapter;

    private final String text;

    public NfcPushCallback(Activity context, String text) {
        this.text = text;
        adapter = NfcAdapter.getDefaultAdapter(context);

        if (adapter!=null)
            adapter.setNdefPushMessageCallback(this, context);
    }

    @Override
    public NdefMessage createNdefMessage(NfcEvent event) {
        // The text goes into the record's type field as an absolute URI, with empty id and
        // payload.
        final NdefRecord record = new NdefRecord(NdefRecord.TNF_ABSOLUTE_URI,
                text.getBytes(Charset.forName("US-ASCII")),
                new byte[0], new byte[0]);
        return new NdefMessage(new NdefRecord[]{record});
    }
}
