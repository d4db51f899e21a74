/*
 * Shows a one-time tutorial dialog, and only while the stored streaming mode is Never and the
 * ShownDMStreaming flag is unset. Both buttons set that flag, so later calls to show() return
 * early. Enable swaps this dialog for DialogStreamingChoice in one fragment transaction, while
 * Cancel only dismisses.
 */
package com.bridatra.touiteur.tutorial;

import android.os.Bundle;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bridatra.touiteur.DialogFragmentHosted;
import com.bridatra.touiteur.InvisiblePreferences;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.UserPreferences;

public class DialogStreamingIntro extends DialogFragmentHosted {

	@Override
	public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState, ViewGroup container) {
		View content = inflater.inflate(R.layout.tutorial_stream_dm, container, false);

		content.findViewById(R.id.ButtonEnable).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag is set before switching dialogs, so the intro stays suppressed even if
				// the user leaves the choice dialog without picking a mode.
				InvisiblePreferences.getPreferences().putBoolean(InvisiblePreferences.ShownDMStreaming, true);
				DialogStreamingChoice choice = new DialogStreamingChoice();
				FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
				// Removing this dialog and adding the choice dialog in the same transaction swaps
				// them in one commit, because show(ft, tag) adds the fragment and commits ft.
				ft.remove(DialogStreamingIntro.this);
				choice.show(ft, "choice");
			}
		});
		content.findViewById(R.id.ButtonCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InvisiblePreferences.getPreferences().putBoolean(InvisiblePreferences.ShownDMStreaming, true);
				dismiss();
			}
		});

		return content;
	}

	@Override
	public int getTheme() {
		return R.style.TutorialDialog;
	}

	@Override
	public void show(FragmentManager manager, String tag) {
		if (InvisiblePreferences.getPreferences().getBoolean(InvisiblePreferences.ShownDMStreaming)) return;

		UserPreferences.StreamingMode stream = UserPreferences.getInstance().getStringEnum(UserPreferences.StreamMode2);
		// Any mode other than Never means streaming is already enabled, so nothing is shown.
		if (stream == UserPreferences.StreamingMode.Never)
			super.show(manager, tag);
	}
}
