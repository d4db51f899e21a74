/*
 * Shows a list dialog whose custom title holds a refresh button and a spinner, and drives the
 * refresh through a DialogWithRefreshHandler. Clicking refresh swaps the button for the spinner
 * and runs handler.doRefresh on a thread from the BackgroundRunner. When that thread ends, even by
 * an exception, the UI thread restores the button and refreshes the adapter, unless the activity
 * is finishing. Dismissing the dialog cancels any running refresh, and the dialog starts one
 * refresh itself right after it is shown.
 */
package com.bridatra.touiteur;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bridatra.AlertBuilder;

public class DialogWithRefresh {

    public static void display(final Activity activity, final BackgroundRunner runner, final DialogWithRefreshHandler handler) {
        AlertBuilder.AlertBuild build = AlertBuilder.build(activity, false);

        View title = activity.getLayoutInflater().inflate(R.layout.title_busy, null);
        ((TextView)title.findViewById(android.R.id.title)).setText(handler.getDialogTitle());

        final ProgressBar progressBar = (ProgressBar)title.findViewById(R.id.progressBar1);
        final ImageView refreshButton = (ImageView)title.findViewById(R.id.buttonRefresh);

        // Hidden until a refresh starts; the click handler below toggles it against the refresh
        // button.
        progressBar.setVisibility(View.GONE);

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshButton.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                // The thread returned by doInBackground is stored in the handler so that
                // cancelRefresh, run on dismiss, can interrupt it.
                handler.setRefreshThread(runner.doInBackground(new Runnable() {
                            @Override
                            public void run() {
                                try
                                {
                                    handler.doRefresh();
                                }
                                finally {
                                    // In a finally block, so the UI is restored even if doRefresh
                                    // throws, but skipped when the activity is finishing.
                                    if (!activity.isFinishing()) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                progressBar.setVisibility(View.GONE);
                                                refreshButton.setVisibility(View.VISIBLE);
                                                handler.updateAdapterDialogWR();
                                                handler.getAdapterDialogWR().notifyDataSetChanged();
                                            }
                                        });
                                    }
                                }
                            }
                        }, handler.getBusyMessageDialogWR()
                    )
                );
            }
        });
        // The positive "all" button exists only when the handler asks for it.
        if (handler.showsAllOption())
            build.setPositiveButton(R.string.dlg_trends_all, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    handler.onAllSelected();
                }
            });
        AlertDialog dialog = build
                .setNegativeButton(android.R.string.cancel, null)
                .setCustomTitle(title)
                .setAdapter(handler.getAdapterDialogWR(), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int whichButton) {
                        // whichButton here is the position of the tapped list item, passed on
                        // unchanged.
                        handler.onSelectItemDialogWR(whichButton);
                    }
                }).create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                handler.cancelRefresh();
            }
        });
        dialog.show();

        // Starts the first refresh at once, after show() so the title views are on screen.
        refreshButton.performClick();
    }
}
