/*
 * Row that saves the current list as a column. A click opens a themed dialog whose name field is
 * prefilled from the bound item's default save name, and OK passes the typed name to that item's
 * saveList. The row's background always uses the context background color, whatever item is bound.
 */
package com.bridatra.touiteur.touits;

import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.bridatra.ThemedDialogs;
import com.bridatra.preferences.FontScale;
import com.bridatra.socialapi.HasMoreMarker;
import com.bridatra.socialapi.twitter.TouitSaveList;
import com.bridatra.touiteur.UserPreferences;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.log.PlumeLog;

public class SaveListTouitHolder extends BaseTouitViewHolder {

    SaveListTouitHolder(LayoutInflater inflater, ViewGroup parent, ViewTouitSettings displaySettings) {
        super(inflater, parent, R.layout.list_item_save, displaySettings);
    }

    @Override
    protected final int getBackgroundColor(HasMoreMarker colorScheme) {
        // The argument is ignored; the color always comes from the ContextBg role with base 0.
        return displaySettings.colorFor(ViewTouitSettings.ColorRole.ContextBg, 0);
    }

    @Override
    public final boolean onViewClicked(final View v) {
        PlumeLog.logVerbose(SaveListTouitHolder.class, "saving list using "+touit);
        if (touit!=null) {
            ThemedDialogs.ThemedDialogBuilder builder = ThemedDialogs.create(v.getContext());
            final EditText editText = new EditText(builder.getContext());
            editText.setHint(R.string.column_name_d);
            // The field's text size is the integer resource times the font scale, in sp, so it
            // follows the user's font setting; a resource value of 16 and a scale of 1.25 give
            // 20sp.
            final float s = v.getResources().getInteger(R.integer.alert_message_text_size);
            UserPreferences.getInstance();
            editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, s * FontScale.getScale());
            final CharSequence defaultName = v.getContext().getString(R.string.search_default_name, ((TouitSaveList)touit).getDefaultSave());
            editText.setText(defaultName);
            // The cursor is placed after the prefilled name, so typing adds to it.
            editText.setSelection(defaultName.length());
            builder.setTitle(R.string.column_name);
            builder.setView(editText);
            // A null listener on cancel just dismisses the dialog.
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // touit is read again when OK is pressed, so the name goes to whatever item
                    // the holder holds at that moment, and nothing is saved if it holds none.
                    if (touit!=null) {
                        String listName = editText.getText().toString();
                        PlumeLog.logInfo(SaveListTouitHolder.class, "store list named "+listName);
                        ((TouitSaveList)touit).saveList(v.getContext(), editText.getText().toString());
                    }
                }
            });
            builder.show();
            // Returning true marks the click as handled; without a bound item, the click goes to
            // the parent handler.
            return true;
        }
        return super.onViewClicked(v);
    }
}
