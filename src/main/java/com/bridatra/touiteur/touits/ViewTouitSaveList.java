/*
 * Renders a row for saving a list. Clicking it opens a dialog whose text field is prefilled from
 * the bound item's default save name. Pressing OK calls saveList on the bound item with whatever
 * text was entered. With nothing bound, the click goes to the parent handling. The row background
 * comes from the settings' context background color, falling back to transparent.
 */
package com.bridatra.touiteur.touits;

import android.content.DialogInterface;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.bridatra.AlertBuilder;
import com.bridatra.socialapi.twitter.TouitSaveList;
import com.bridatra.AlertBuilder;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.log.TouiteurLog;

public class ViewTouitSaveList extends ViewTouit<TouitSaveList> {

	ViewTouitSaveList(@NonNull LayoutInflater inflater, @NonNull ViewGroup root, @NonNull ViewTouitSettings settings) {
		super(inflater, root, R.layout.list_item_save, settings);
	}

	@Override
	protected boolean onViewClicked(final View view) {
		TouiteurLog.v(ViewTouitSaveList.class, "saving list using "+mTouit);
		if (mTouit!=null) {
			AlertBuilder.AlertBuild build = AlertBuilder.build(view.getContext(), false);
			final EditText input = new EditText(build.getContext());
			input.setHint(R.string.column_name_d);
			// The prefill is the search_default_name string formatted with getDefaultSave(). The
			// cursor is then placed at its end, so typing extends the suggested name instead of
			// replacing it.
			String inputtext = view.getContext().getString(R.string.search_default_name, mTouit.getDefaultSave());
			input.setText(inputtext);
			input.setSelection(inputtext.length());
			build.setTitle(R.string.column_name);
			build.setView(input);
			build.setNegativeButton(android.R.string.cancel, null);
			build.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// mTouit is read again when OK is pressed rather than captured. The row may
					// have been rebound or cleared while the dialog was open, so the save uses
					// whatever is bound at that moment.
					if (mTouit!=null) {
						TouiteurLog.i(ViewTouitSaveList.class, "store list named "+input.getText().toString());
						mTouit.saveList(view.getContext(), input.getText().toString());
					}
				}
			});
			build.show();
			return true;
		} else {
			return super.onViewClicked(view);
		}
	}

	@Override
	protected int getBackgroundColor(TouitSaveList touit) {
		return mSettings.styleForColor(ViewTouitSettings.ColorRole.ContextBg, Color.TRANSPARENT);
	}
}
