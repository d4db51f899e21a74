/*
 * Shows a dialog that cannot be dismissed, with the message from the KEY_MESSAGE extra when
 * present, and quits the app through AppLifecycle.forceExit when OK is pressed.
 */
package com.bridatra.touiteur;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.bridatra.AppLifecycle;
import com.bridatra.ThemedDialogs;

public class CloseAppActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent aIntent = getIntent();

        ThemedDialogs.ThemedDialogBuilder builder = AlertDialogHelper
                .createAlertDialog(this);

		if (aIntent!=null && aIntent.hasExtra("KEY_MESSAGE")) {
            builder.setMessage(aIntent.getStringExtra("KEY_MESSAGE"));
        }
        // Together with setCanceledOnTouchOutside(false), neither back nor an outside touch closes
        // the dialog, so OK is the only way out.
        builder.setNotCancelable();
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					AppLifecycle.forceExit();
				}
			});

		final AlertDialog d = builder.createDialog();
		d.setCanceledOnTouchOutside(false);
		
		d.show();
	}

}
