/*
 * Lets the user choose an opaque color with three red, green and blue seek bars, and shows the
 * result in a preview that updates as they move. Copy and paste buttons use a hidden preference as
 * a color clipboard, holding one int. Button and description text sizes come from integer
 * resources scaled by the user's font scale.
 */
package com.bridatra.touiteur;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bridatra.preferences.FontScale;

public class FragmentColorSelect extends Fragment {
	private SeekBar redSeek;
	private SeekBar greenSeek;
	private SeekBar blueSeek;
	private ImageView colorPreview;

	@Override
	public android.view.View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.selectcolor, container, false);
		redSeek = v.findViewById(R.id.SeekBarEditAccountRed);
		greenSeek = v.findViewById(R.id.SeekBarEditAccountGreen);
		blueSeek = v.findViewById(R.id.SeekBarEditAccountBlue);

		redSeek.setOnSeekBarChangeListener(seekListener);
		greenSeek.setOnSeekBarChangeListener(seekListener);
		blueSeek.setOnSeekBarChangeListener(seekListener);

		colorPreview = v.findViewById(R.id.ImageViewEditAccountColor);
		
		Button buttonCopy = v.findViewById(R.id.itemCopy);
		buttonCopy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FontScale<HiddenPrefKey> preferences = HiddenPrefKey.preferences();
				// Stores the current color as an int. Because getColor also repaints the preview,
				// copying refreshes the preview too.
				preferences.putInt(HiddenPrefKey.ColorClipboardInt, getColor());
			}
		});
		getResources().getInteger(R.integer.accounts_add_button_text_size);
		applyTextSize(buttonCopy);
		Button buttonPaste = v.findViewById(R.id.itemPaste);
		buttonPaste.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FontScale<HiddenPrefKey> preferences = HiddenPrefKey.preferences();
				// Pasting works only after a copy. Each channel is taken from the stored int, so
				// 0xFF336699 sets 51, 102 and 153. Changing the progress fires the seek listener,
				// which updates the preview.
				if (preferences.contains(HiddenPrefKey.ColorClipboardInt)) {
					int color = preferences.getInt(HiddenPrefKey.ColorClipboardInt);
					redSeek.setProgress(Color.red(color));
					greenSeek.setProgress(Color.green(color));
					blueSeek.setProgress(Color.blue(color));
				}
			}
		});
		getResources().getInteger(R.integer.accounts_add_button_text_size);
		applyTextSize(buttonPaste);

		return v;
	}
	
	private final SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// getColor is called only to repaint the preview, and its return value is discarded.
			getColor();
		}
	};

	/**
	 * @return The color picked with the seek bars, also shown in the preview
	 */
	public int getColor() {
		int red = redSeek.getProgress();
		int green = greenSeek.getProgress();
		int blue = blueSeek.getProgress();
		// Color.rgb always gives full alpha, so the color is opaque whatever the bars show.
		int color = Color.rgb(red, green, blue);
		colorPreview.setBackgroundColor(Color.rgb(red, green, blue));
		return color;
	}
	
	/**
	 * Only the three channels are applied, so any alpha in the argument is lost. The preview
	 * updates through the seek listener.
	 */
	public void setColor(int color) {
		redSeek.setProgress(Color.red(color));
		greenSeek.setProgress(Color.green(color));
		blueSeek.setProgress(Color.blue(color));
	}

	public void setDescription(int resId) {
		// getView returns null before the view is created or after it is destroyed, so this must
		// be called only while the fragment's view exists.
		View view = getView();
		TextView desc = view.findViewById(R.id.TextAddDesc);
		if (null!=desc) {
			getResources().getInteger(R.integer.accounts_comment_text_size);
			applyTextSize(desc);
			desc.setText(resId);
		}
	}

	private void applyTextSize(TextView view) {
		// The size is the integer resource times the user's font scale, in sp: 14 × 1.2 gives
		// 16.8sp. The preferences are loaded first so the scale is read from them.
		float fontSize = getResources().getInteger(R.integer.accounts_add_button_text_size);
		UserPreferences.ensureLoaded();
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize*FontScale.getFontScale());
	}
}
