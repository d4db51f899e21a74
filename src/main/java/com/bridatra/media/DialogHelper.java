/*
 * Builds and shows alert dialogs, chiefly a user-name prompt that checks the name with
 * UserLookupTask before handing it to a callback. showUserInputDialog lays out an autocomplete
 * field, shows the dialog, then wires the OK button to start a lookup. setLookupRunning locks the
 * field and button while the lookup runs, and unlocks them when the not-found alert is
 * acknowledged. A TextWatcher keeps OK disabled while the field is empty.
 */
package com.bridatra.media;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.FrameLayout;

import com.bridatra.ThemedDialogs;
import com.bridatra.lookup.UserLookupTask;
import com.bridatra.socialapi.User;
import com.bridatra.touiteur.PeerCursorAdapter;
import com.bridatra.touiteur.R;

public final class DialogHelper {
    public static AlertDialog.Builder createDialogBuilder(Context context) {
        return new AlertDialog.Builder(context);
    }

    /**
     * The same listener is attached to both buttons, so it must tell them apart by its which
     * argument, BUTTON_NEGATIVE or BUTTON_POSITIVE.
     */
    public static void showConfirmDialog(Context context, String message, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = createDialogBuilder(context);
        builder.setMessage(message)
               .setTitle(null)
               .setNegativeButton(R.string.dialog_cancel, listener)
               .setPositiveButton(R.string.dialog_yes, listener);
        showDialog(builder);
    }

    public static void showDialog(AlertDialog.Builder builder) {
        AlertDialog dialog = builder.create();
        builder.setCancelable(false);
        dialog.show();
    }

    /**
     * True disables the field and OK button while a lookup runs, false enables them again.
     */
    private static void setLookupRunning(Activity activity, AutoCompleteTextView input, Button okButton, boolean lookupRunning) {
        // The change is posted to the UI thread so that the lookup's result callback can call this
        // from any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                input.setEnabled(!lookupRunning);
                okButton.setEnabled(!lookupRunning);
            }
        });
    }

    public static AutoCompleteTextView showUserInputDialog(final Activity activity, UserNameCallback callback) {
        ThemedDialogs.ThemedDialogBuilder builder = ThemedDialogs.create(activity);
        builder.setTitle(R.string.add_new_column_user_prompt_title);

        AutoCompleteTextView input = new AutoCompleteTextView(builder.getContext());
        input.setId(R.id.ButtonTag);
        input.setSingleLine(true);
        input.setAdapter(new PeerCursorAdapter<>(activity, null, null));
        input.setDropDownBackgroundResource(R.drawable.popup_background);

        FrameLayout layout = new FrameLayout(builder.getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Margins are in pixels: 8 on the left and 8 on the right.
        params.setMargins(8, 0, 8, 0);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        layout.addView(input, params);
        builder.setView(layout);

        builder.setPositiveButton(android.R.string.ok, null);
        builder.setNegativeButton(android.R.string.cancel, null);

        androidx.appcompat.app.AlertDialog dialog = builder.createDialog();
        dialog.show();
        // getButton is read only after show because the dialog's buttons exist only once it is
        // shown.
        Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

        // The button starts disabled because the field starts empty; the TextWatcher enables it
        // once text appears.
        okButton.setEnabled(false);
        // A listener set directly on the button replaces the dialog's own click handler. The
        // dialog therefore stays open while the lookup runs and closes only through the dismiss on
        // success.
        okButton.setOnClickListener(v -> {
            setLookupRunning(activity, input, okButton, true);
            new UserLookupTask((User user, boolean exists) -> {
                if (exists) {
                    // The callback receives the field's current text, not the returned User.
                    callback.onResult(input.getText().toString());
                    dialog.dismiss();
                } else {
                    activity.runOnUiThread(() -> {
                        ThemedDialogs.ThemedDialogBuilder userAlertDialog = ThemedDialogs.create(activity);
                        userAlertDialog.setTitle(R.string.user_not_found);
                        userAlertDialog.setIcon(R.drawable.icon);
                        userAlertDialog.setMessage(String.format(activity.getResources().getString(R.string.user_doesnt_exist), input.getText().toString()));
                        // Only this path re-enables the field and button; after a successful
                        // lookup they stay disabled as the dialog closes.
                        userAlertDialog.setPositiveButton(android.R.string.ok, (dialogInterface, which) -> {
                            setLookupRunning(activity, input, okButton, false);
                            dialogInterface.dismiss();
                        });
                        userAlertDialog.createDialog().show();
                    });
                }
            }).execute(input.getText().toString());
        });

        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(s)) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                } else {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                }
            }
        });

        // The field is returned so the caller can work with it after the dialog is shown.
        return input;
    }

    public interface UserNameCallback {
        void onResult(String name);
    }
}
