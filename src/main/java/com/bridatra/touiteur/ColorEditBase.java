/*
 * Lets the user pick a colour for the preference key a subclass returns from onAvatarClick,
 * starting from the value stored under it. Save writes the selection as hex or clears the key,
 * Clear drops the key and resets the picker without leaving, and Cancel leaves without writing.
 * Save and Cancel both close the screen.
 */
package com.bridatra.touiteur;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bridatra.preferences.FontScale;
import com.bridatra.socialapi.SocialApi;

public abstract class ColorEditBase extends ColorSelectionActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Preselects the colour currently stored under the subclass's key, parsed from its hex
		// string.
		this.colorSelection.setSelectedColor(getAccountColor(onAvatarClick()));

		final Button saveButton = (Button) findViewById(R.id.ButtonEditSave);
		saveButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				final int selectedColor = ColorEditBase.this.colorSelection.getSelectedColor();
				final int color = SocialApi.parseHexColor((String) onAvatarClick().defaultValue());
				// A selected colour of 0 or one equal to the default clears the preference
				// instead of writing it, so the default applies again.
				if (selectedColor!=0  && color != selectedColor) {
					// Stored as at least six lowercase hex digits, zero-padded: 0xFF8800 becomes
					// "ff8800" and 0x00FF00 becomes "00ff00".
					UserPreferences.getInstance().setValue(
					    onAvatarClick(),
							String.format("%1$06x", ColorEditBase.this.colorSelection.getSelectedColor()));
				} else {
					UserPreferences.getInstance().clearValue(onAvatarClick());
				}
				ColorEditBase.this.finish();
			}
		});

		final Button clearButton = (Button) findViewById(R.id.ButtonEditClear);
		clearButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				// Clear keeps the screen open: after the stored value is dropped, the picker is
				// reset to whatever getColor now reads for the key.
				UserPreferences.getInstance().clearValue(onAvatarClick());
				ColorEditBase.this.colorSelection.setSelectedColor(getColor());
			}
		});

		final Button cancelButton = (Button) findViewById(R.id.ButtonEditCancel);
		cancelButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				ColorEditBase.this.finish();
			}
		});


		// All three buttons get the same size so they scale together with the user's font setting.
		applyTextSize(saveButton);
		applyTextSize(clearButton);
		applyTextSize(cancelButton);

	}

	/**
	 * Supplies the preference key that is read, saved and cleared; its defaultValue() is what Save
	 * compares the selection against.
	 */
	protected abstract UserPreferences onAvatarClick();

	private void applyTextSize(TextView textview) {

		// Resource integer times the user font scale, in sp: 14 at scale 1.5 gives 21sp.
		final float size = getResources().getInteger(R.integer.accounts_add_button_text_size);
		textview.setTextSize(TypedValue.COMPLEX_UNIT_SP, size * FontScale.getScale());
	}

	/**
	 * The pref argument selects the key; the value always comes from the shared UserPreferences
	 * instance.
	 */
	protected static int getAccountColor(UserPreferences pref) {
		final String colorValue = UserPreferences.getInstance().getValue(pref);
		return SocialApi.parseHexColor(colorValue);
	}

	@Override
	protected final int getLayoutId() {
		return R.layout.usercolor;
	}

	public final int getColor() {
		return getAccountColor(onAvatarClick());
	}

}
