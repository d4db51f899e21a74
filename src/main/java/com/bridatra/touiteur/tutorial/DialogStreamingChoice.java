/*
 * Offers two buttons that each store a streaming mode under the StreamMode2 user preference,
 * dismiss the dialog, and then pass the host activity to TouiteurPreferences.notifyRestart.
 */
package com.bridatra.touiteur.tutorial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bridatra.touiteur.DialogFragmentHosted;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.TouiteurPreferences;
import com.bridatra.touiteur.UserPreferences;

public class DialogStreamingChoice extends DialogFragmentHosted {

	@Override
	public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState, ViewGroup container) {
		View content = inflater.inflate(R.layout.tutorial_stream_choice, container, false);

		content.findViewById(R.id.ButtonWhenRunning).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stores WhenRunning; the Always button below differs only in the value it stores
				// and otherwise follows the same store, dismiss, notify order.
				UserPreferences.getInstance().putStringEnum(UserPreferences.StreamMode2, UserPreferences.StreamingMode.WhenRunning);
				dismiss();
				TouiteurPreferences.notifyRestart(getActivity());
			}
		});
		content.findViewById(R.id.ButtonAlways).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UserPreferences.getInstance().putStringEnum(UserPreferences.StreamMode2, UserPreferences.StreamingMode.Always);
				dismiss();
				TouiteurPreferences.notifyRestart(getActivity());
			}
		});

		return content;
	}

	@Override
	public int getTheme() {
		// Both tutorial streaming dialogs share the TutorialDialog style.
		return R.style.TutorialDialog;
	}
}
