/*
 * Asks the user to exempt the app from battery optimization on Android 6.0 and later.
 * requestWhitelist shows a prompt: its OK button opens a system settings screen through
 * openBatterySettings, and its Cancel button reports onDeclined. The host activity must forward
 * its result to onActivityResult, which also reports onDeclined when the screen was cancelled and
 * the app is still not exempt.
 */
package com.bridatra.touiteur.doze;

import static android.content.Context.POWER_SERVICE;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.bridatra.ThemedDialogs;
import com.bridatra.ThemedDialogs.ThemedDialogBuilder;
import com.bridatra.touiteur.R;

import java.util.List;

public final class BatteryOptimizationHelper {
	
	public interface WhitelistCallback {
		public void onDeclined();
	}
	
	/**
	 * onActivityResult matches results against this value, so it must not change while a settings
	 * screen is open.
	 */
	public static int requestCode = 12343; // request code for the battery optimization settings screen
	WhitelistCallback callback;
	/**
	 * Set when the prompt is shown and cleared on dismiss, so repeat calls on this helper don't
	 * stack prompts.
	 */
	private boolean dialogShown = false;

	public BatteryOptimizationHelper(WhitelistCallback callback) {
		this.callback = callback;
	}
	
	public final void requestWhitelist(final Activity activity) {
		if (VERSION.SDK_INT >= VERSION_CODES.M) {
			final PowerManager powerManager = (PowerManager) activity.getSystemService(POWER_SERVICE);
			final String packageName = activity.getPackageName();
			if (VERSION.SDK_INT >= VERSION_CODES.M && !powerManager.isIgnoringBatteryOptimizations(packageName)) {
				// The prompt is built only when shouldShowRequestPermissionRationale returns
				// false; otherwise the user is treated as having declined.
				if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)) {
					final ThemedDialogBuilder dialogBuilder = ThemedDialogs.create(activity);
					dialogBuilder.setNotCancelable();
					dialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialogInterface) {
							dialogShown = false;
						}
					});
					dialogBuilder.setMessage(R.string.doze_permission_request_text)
							.setTitle(R.string.doze_permission_request_title)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									final PowerManager powerManager = (PowerManager) activity.getSystemService(POWER_SERVICE);
									if (VERSION.SDK_INT >= VERSION_CODES.M) {
										// Checked again at tap time, since the exemption may have
										// been granted after the prompt appeared; if so, nothing
										// opens.
										if (powerManager.isIgnoringBatteryOptimizations(packageName)) {
											// already whitelisted, nothing to do
										} else {
											openBatterySettings(activity);
										}
									}
								}
							})
							.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									if (callback != null) callback.onDeclined();
								}
							});
					// The builder is made on every call, but a dialog is shown only if none from
					// this helper is open.
					if (!dialogShown) {
						Dialog prompt_dialog = dialogBuilder.createDialog();
						prompt_dialog.show();
						dialogShown = true;
					}
				} else {
					if (callback != null) callback.onDeclined();
				}
			}
		}
	}

	public final void onActivityResult(final Activity activity, int requestCode, int resultCode) {
		// Only a cancelled result under this helper's code counts, and even then only if the app
		// is still not exempt.
		if (requestCode == BatteryOptimizationHelper.requestCode && resultCode == Activity.RESULT_CANCELED) {
			final PowerManager powerManager = (PowerManager) activity.getSystemService(POWER_SERVICE);
			final String packageName = activity.getPackageName();
			if (VERSION.SDK_INT >= VERSION_CODES.M && !powerManager.isIgnoringBatteryOptimizations(packageName)) {
				if (callback != null) callback.onDeclined();
			}
		}
	}	

	public final void openBatterySettings(final Activity activity) {
		// If neither settings intent resolves, an error dialog replaces the screen.
		if (!canOpenBatterySettings(activity)) {
			showErrorDialog(activity);
			return;
		}
		
		try {
			// Prefers the per-app request screen for this package, falling back to the general
			// optimization list; both report back under requestCode.
			if (canRequestWhitelist(activity)) {
				final String packageName = activity.getPackageName();
				Intent intent = new Intent();
				intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
				intent.setData(Uri.parse("package:" + packageName));
				activity.startActivityForResult(intent, requestCode);
			} else {
				Intent intent = new Intent();
				intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
				activity.startActivityForResult(intent, requestCode);
			}
		} catch (Exception e) {
			// Only a missing activity shows the error dialog; other exceptions are swallowed with
			// no dialog or callback.
			if (e instanceof ActivityNotFoundException) {
				showErrorDialog(activity);
			}
		}
	}
	
	private void showErrorDialog(final Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(R.string.doze_permission_request_prompt_error)
		.setTitle(R.string.warning)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				activity.getSystemService(POWER_SERVICE);
			}
		});
		AlertDialog error_dialog = builder.create();
		error_dialog.show();
	}
	
	private static boolean canRequestWhitelist(final Activity activity) {
		final String packageName = activity.getPackageName();
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
		intent.setData(Uri.parse("package:" + packageName));
		PackageManager manager = activity.getPackageManager();
		List<ResolveInfo> resolved = manager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return resolved.size() > 0;
	}
	
	/**
	 * True if either the per-app request or the general list resolves. For example, a device with
	 * only the general list still returns true.
	 */
	private static boolean canOpenBatterySettings(final Activity activity) {
		final String packageName = activity.getPackageName();
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
		intent.setData(Uri.parse("package:" + packageName));
		PackageManager manager = activity.getPackageManager();
		List<ResolveInfo> resolved = manager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		if (resolved.size() > 0) return true;
		Intent intent2 = new Intent();
		intent2.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
		List<ResolveInfo> resolved2 = manager.queryIntentActivities(intent2, PackageManager.MATCH_DEFAULT_ONLY);
		if (resolved2.size() > 0) return true;
		return false;
	}
}
