package com.bridatra;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.TypedValue;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bridatra.preferences.FontScale;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.UserPreferences;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Displays the changelog, unless it was already accepted for the current version.
 */
public final class ChangelogDialog extends Object {

	/**
	 * Show the changelog if it hasn't been accepted yet.
	 * 
	 * @param activity host activity
	 * @param title dialog title
	 * @param positive positive button text
	 * @param force show the changelog even if it was already accepted
	 */
	public static void showChangelog(Activity activity, CharSequence title, CharSequence positive, boolean force) {
		// Each version name gets its own preferences file, so a new version shows the changelog
		// again.
		SharedPreferences prefs = activity.getSharedPreferences("changelog"+getVersionName(activity), Context.MODE_PRIVATE);

		if (force || !prefs.getBoolean("changelog.accepted", false)) {
			final SharedPreferences stored = prefs;
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(title);
			builder.setCancelable(true);
			builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Acceptance is saved only when the positive button is pressed; cancelling
					// leaves it unset, so the changelog shows again next time.
					stored.edit().putBoolean("changelog.accepted", true).commit();
				}
			});

			ScrollView scroll = new ScrollView(activity);
			TextView text = new TextView(activity, null);
			text.setVerticalScrollBarEnabled(true);
			// The text size is the resource value times the font scale.
			float size = activity.getResources().getInteger(R.integer.changelog_text_size);
			UserPreferences.getInstance();
			size *= FontScale.getScale();
			text.setTextSize(TypedValue.COMPLEX_UNIT_SP, (size));
			text.setText(readChangelog(activity));
			text.setPadding(8, 0, 8, 0);
			scroll.addView(text);
			scroll.setPadding(8,4,8,4);
			builder.setView(scroll);
			builder.create().show();
		}
	}

	/**
	 * Get the current package version.
	 * @return the current package version
	 */
    private static String getVersionName(Activity activity) {
    	PackageManager pm = activity.getPackageManager();
    	
    	PackageInfo info;
    	try {
			info = pm.getPackageInfo(activity.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			info = null;
		}
		if (info != null) {
			return info.versionName;
		}
		// Used when the package info cannot be read, so those cases share one preferences file.
		return "0";
    }
	
	/**
	 * Read the changelog from the assets directory
	 * @return The changelog data
	 */
	private static CharSequence readChangelog(Activity activity) {
		// The reader starts as null so the finally block can close it even when opening the asset
		// fails.
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(activity.getAssets().open("CHANGELOG")));
			String line;
			StringBuilder buffer = new StringBuilder();
			while ((line = in.readLine()) != null) buffer.append(line).append('\n');
		
			return buffer;
		} catch (IOException e) {
			// A missing or unreadable asset shows an empty dialog instead of failing.
			return "";
		} finally {
			closeQuietly(in);
		}
	}
	
	/**
	 * Closes 'closeable', ignoring any checked exceptions. Does nothing if 'closeable' is null.
	 * @param closeable closeable object to close
	 */
	private static void closeQuietly(Closeable closeable) {
		try {
			if (closeable != null)
				closeable.close();
		} catch (IOException e) {
		}
	}
}
