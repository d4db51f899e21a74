/*
 * Edits one colour preference, which a subclass names through getSettingName. Save stores the
 * picked colour or drops the preference, clear resets the picker to the default, and cancel leaves
 * without change.
 */
package com.bridatra.touiteur;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.bridatra.socialapi.TouitContext;

public abstract class TouiteurColorSetting extends TouiteurColor {

	@Override
	protected int getLayoutId() {
		return R.layout.usercolor;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The picker starts at the stored colour, or at the default when none is stored.
		colorSelectionFragment.setColor(getColor());

		Button saveButton = (Button) findViewById(R.id.ButtonEditSave);
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int color = colorSelectionFragment.getColor();
				int initialColor = TouitContext.getColor((String) getSettingName().defaultValue());
				// Picking no colour (0) or the default colour drops the preference, so the default
				// applies again.
				if (color==0 || initialColor==color) {
					UserPreferences.getInstance().remove(getSettingName());
				} else {
					// The colour is stored as zero-padded hex, e.g. 0x00ff00 becomes "00ff00".
					UserPreferences.getInstance().putString(getSettingName(), String.format("%1$06x",colorSelectionFragment.getColor())); //$NON-NLS-1$
				}

				finish();
			}
		});

		Button clearButton = (Button) findViewById(R.id.ButtonEditClear);
		clearButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				UserPreferences.getInstance().remove(getSettingName());
				// With the preference removed, getColor now parses the default value, so the
				// picker shows the default.
				colorSelectionFragment.setColor(getColor());
			}
		});

		Button cancelButton = (Button) findViewById(R.id.ButtonEditCancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	protected abstract UserPreferences getSettingName();

	/**
	 * When returnDefault is false, a stored string equal to the default gives 0 instead of a
	 * parsed colour.
	 */
	protected static int getColor(UserPreferences settingName, boolean returnDefault) {
		String defValue = UserPreferences.getInstance().getString(settingName);
		if (!returnDefault && defValue.equals(settingName.defaultValue()))
			return 0;
		return TouitContext.getColor(defValue);
	}

	public int getColor() {
		return getColor(getSettingName(), true);
	}

}
