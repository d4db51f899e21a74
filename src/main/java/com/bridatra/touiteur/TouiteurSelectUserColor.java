/*
 * Reads the user from the intent, closes at once without one, and starts the picker on that user's
 * stored color. Save then writes the chosen color to UserColorsDatabase or removes it, Clear
 * removes it and reloads the picker while staying open, and Cancel closes with nothing written.
 */
package com.bridatra.touiteur;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.bridatra.socialapi.User;

/**
 * Picks the color the touits of one user are marked with, kept in {@link UserColorsDatabase}.
 */
public class TouiteurSelectUserColor extends TouiteurColor {

	/**
	 * The account editor fills this same EXTRA_VIEW_USER extra with the account's user, so
	 * onCreate serves both screens unchanged.
	 */
	public static Intent createIntent(User<?> user) {
		Intent intent = new Intent(Touiteur.appContext, TouiteurSelectUserColor.class);
		intent.putExtra(EXTRA_VIEW_USER, user);
		return intent;
	}

	private User<?> user;

	@Override
	protected int getLayoutId() {
		return R.layout.usercolor;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		user = getIntent().getParcelableExtra(EXTRA_VIEW_USER);
		// Without a user there is nothing to color, so the screen closes before any button is
		// wired.
		if (user == null) {
			finish();
			return;
		}
		colorSelectionFragment.setColor(UserColorsDatabase.getInstance().getColor(user));

		Button saveButton = (Button) findViewById(R.id.ButtonEditSave);
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int color = colorSelectionFragment.getColor();
				// no color (0) drops the user's color
				if (color == 0) {
					UserColorsDatabase.getInstance().removeColor(user);
				} else {
					UserColorsDatabase.getInstance().setColor(user, color);
				}
				finish();
			}
		});

		Button clearButton = (Button) findViewById(R.id.ButtonEditClear);
		clearButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				UserColorsDatabase.getInstance().removeColor(user);
				// The picker is refilled from the database, so it shows whatever getColor returns
				// for a user with no stored color.
				colorSelectionFragment.setColor(UserColorsDatabase.getInstance().getColor(user));
			}
		});

		Button cancelButton = (Button) findViewById(R.id.ButtonEditCancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
