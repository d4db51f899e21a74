/*
 * Builds and shows an alert dialog over a BusyDialogTask's adapter, with a custom title holding a
 * spinner and a refresh button. Showing the dialog clicks refresh at once, which runs task.execute
 * on a new worker thread. When the work ends, the UI thread hides the spinner, calls
 * onTaskFinished and refreshes the adapter. Picking an item or the all button forwards to the
 * task. Dismissing interrupts any running worker and, unless an item was picked, calls
 * onDismissed.
 */
package com.bridatra.touiteur;

import android.app.Activity;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bridatra.ThemedDialogs;
import com.bridatra.ThemedDialogs.ThemedDialogBuilder;
import com.bridatra.preferences.FontScale;

/**
 * Helper to display a dialog with a status and a list
 */
public final class  BusyDialogs {

    /**
     * Set when an item is picked so the dismiss listener skips onDismissed; it is static, so every
     * dialog built here shares it.
     */
    private static boolean cancelled = false;

    /**
	 * build the "select item" dialog
	 */
	public static AlertDialog buildBusyDialog( final Activity activity, final ThreadCreator threadCreator, final BusyDialogTask task) {
        // Reset for each new dialog so a pick in an earlier one doesn't suppress onDismissed.
        cancelled = false;

        ThemedDialogBuilder builder = ThemedDialogs.create(activity);
        LayoutInflater inflater = activity.getLayoutInflater();

        View titleView = inflater.inflate(R.layout.title_busy, null);

        TextView title = (TextView)titleView.findViewById(android.R.id.title);
        float titleSize = activity.getResources().getInteger(R.integer.saved_searches_dialog_title_text_size);
        UserPreferences.getInstance();
        // Title size comes from an integer resource in sp, multiplied by the user's font scale.
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleSize * FontScale.getScale());
        title.setText(task.getTitle());
        final ProgressBar progressBar = (ProgressBar)titleView.findViewById(R.id.progressBar1);
        final ImageView refresh = (ImageView)titleView.findViewById(R.id.buttonRefresh);
        // Spinner starts hidden; the refresh click swaps it in for the button while work runs.
        progressBar.setVisibility(View.GONE);
        refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				refresh.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
                Thread worker = threadCreator.newThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            task.execute(null);
                            // Clears worker under the lock once execute returns, so a later
                            // dismiss has nothing to interrupt.
                            task.lock.lock();
                            task.worker = null;
                            task.lock.unlock();
                        } finally {
                            // In finally so the spinner and button come back even when execute
                            // throws, but skipped if the activity is finishing.
                            if (!activity.isFinishing())
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setVisibility(View.GONE);
                                        refresh.setVisibility(View.VISIBLE);
                                        task.onTaskFinished();
                                        task.getAdapter().notifyDataSetChanged();
                                    }
                                });
                        }
                    }
                }, task.getThreadName());
                // Stores the worker so the dismiss listener can interrupt it.
                task.lock.lock();
                task.worker = worker;
                task.lock.unlock();
			}
		});

        if (task.hasAllOption()) builder.setPositiveButton(R.string.dlg_trends_all, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                task.onSelectAll();
            }
        });

		ThemedDialogBuilder builder2 = builder.setNegativeButton(android.R.string.cancel, null);
		builder2.builder.setCustomTitle(titleView);
		AlertDialog alertDialog = builder2.setAdapter(task.getAdapter(), new AlertDialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
                cancelled = true;
				task.onItemSelected(which);
			}
		})
		.createDialog();
		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
                // Interrupts a running worker, waits at most 200 ms for it, then forgets it; the
                // lock orders this with the worker clearing the same field.
                task.lock.lock();
				try {
					if (task.worker != null) {
						task.worker.interrupt();
						try {
							task.worker.join(200);
						} catch (InterruptedException e) {}
						finally {
							task.worker = null;
						}
					}
				} finally {
					task.lock.unlock();
				}
                if (!cancelled)
				    task.onDismissed();
			}
		});
		
		alertDialog.show();
		// Starts the first load as soon as the dialog is visible.
		refresh.performClick();
		return alertDialog;
	}

}
