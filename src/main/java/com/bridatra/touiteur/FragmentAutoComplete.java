/*
 * A base dialog for typing text with autocomplete, where the subclass supplies the layout and the
 * action to run. onCreateView inflates the layout, takes its AutoCompleted view and sets up a word
 * tokenizer and input type; when the SendOnEnter preference is set, the keyboard's Send action
 * calls doAction. onResume adds a sentence-capitalizing key listener to the field, and
 * onDestroyView releases it. show first removes any fragment with the same tag, and
 * showButtonToast places a short toast beside a given view.
 */
package com.bridatra.touiteur;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.text.InputType;
import android.text.method.TextKeyListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toast;

import com.bridatra.widgets.MultiAutoCompleteTextViewComposer;

/**
 * Common Fragment to do AutoComplete with a bunch of options
 */
public abstract class FragmentAutoComplete extends DialogFragmentHosted {

    /**
     * Assigned in onCreateView and set back to null in onDestroyView, so it is only usable while
     * the view exists; onResume uses it without a null check.
     */
    protected MultiAutoCompleteTextViewComposer mAutoCompleteText;

    @LayoutRes
    protected abstract int getAutocompleteLayout();

    /**
     * Read only when SendOnEnter is off; returning true then adds TYPE_TEXT_FLAG_MULTI_LINE to the
     * field's input type.
     */
    protected boolean hasMultiLine() {
		return false;
	}

    protected FragmentAutoComplete() {
        setStyle(STYLE_NO_TITLE, R.style.EditDialog);
    }

    @Override
	protected View onCreateView(LayoutInflater inflater, Bundle savedInstanceState, ViewGroup container) {
        View dialogView = inflater.inflate(getAutocompleteLayout(), container, false);
        if (dialogView != null) {
            // The layout must contain a MultiAutoCompleteTextViewComposer with this id, or the
            // cast fails.
            mAutoCompleteText = (MultiAutoCompleteTextViewComposer)dialogView.findViewById(R.id.AutoCompleted);
            mAutoCompleteText.setTokenizer(new WordTokenizer());
            boolean sendOnEnter = UserPreferences.getInstance().getBoolean(UserPreferences.SendOnEnter);
            // Example: with SendOnEnter off and hasMultiLine() true the flag is
            // TYPE_TEXT_FLAG_MULTI_LINE; with SendOnEnter on it is always 0, whatever the subclass
            // returns.
            int multiLineFlags = !sendOnEnter && hasMultiLine() ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0;
            mAutoCompleteText.setInputType(multiLineFlags | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                    | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
            mAutoCompleteText.setLines(5);

            if( sendOnEnter ) {
                // update single/multi-line state
                mAutoCompleteText.setRawInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                // Turning off horizontal scrolling lets the text wrap over the five lines set
                // above instead of scrolling sideways.
                mAutoCompleteText.setHorizontallyScrolling(false);
                mAutoCompleteText.setImeOptions(EditorInfo.IME_ACTION_SEND);
                mAutoCompleteText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView view, int i, KeyEvent event) {
                        boolean result = false;
                        // A null event means the action came from the soft keyboard's action
                        // button; hardware key events return false and get default handling.
                        if( i==EditorInfo.IME_ACTION_SEND && event==null ) {
                            doAction();
                            result = true;
                        }
                        return result;
                    }
                });
            }
        }

		return dialogView;
	}

    protected abstract void doAction();

    @Override
    public void onDestroyView() {
        // Null when inflation returned no view. Clearing the listener, tokenizer and adapter drops
        // what subclasses attached before the field reference itself is dropped.
        if( mAutoCompleteText!=null ) {
            mAutoCompleteText.setOnClickListener(null);
            mAutoCompleteText.setTokenizer(null);
            mAutoCompleteText.setAdapter(null);
            mAutoCompleteText = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Autotext is on and sentences are capitalized, matching the CAP_SENTENCES and
        // AUTO_CORRECT flags set in onCreateView; it is reapplied on every resume.
        TextKeyListener keyListener = TextKeyListener.getInstance(true, TextKeyListener.Capitalize.SENTENCES);
        mAutoCompleteText.setKeyListener(keyListener);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        FragmentTransaction trans = manager.beginTransaction();
        Fragment f = manager.findFragmentByTag(tag);
        // Removing the old fragment and adding the new one in a single transaction leaves only one
        // dialog with this tag.
        if(f != null){
            trans.remove(f);
        }
        // A commit after the host's state is saved throws IllegalStateException; it is swallowed,
        // and the dialog is then not shown.
        try {
            super.show(trans, tag);
        } catch (IllegalStateException e) {
        }
    }

    /**
     * stringId is the text itself and is passed to makeText as a CharSequence. With a null context
     * nothing is shown.
     */
    protected static void showButtonToast(Context context, View v, String stringId) {
        if( context!=null ) {
            int pos[] = new int[2];
            Rect frame = new Rect();
            v.getLocationOnScreen(pos);
            v.getWindowVisibleDisplayFrame(frame);

            final int xOffset = pos[0];
            final int yOffset;
            // Compares the view's vertical center with half the visible frame height. Example:
            // frame height 1000, view top 700, height 100: 750 >= 500, so yOffset = 700 - 200 =
            // 500; a view at top 100 gives 150 < 500 and yOffset = 100.
            if (pos[1] + v.getHeight() / 2 >= frame.height() / 2) {
                // button is lower than the middle of the screen, draw above
                yOffset = pos[1] - v.getHeight() * 2;
            } else {
                // button is higher than the middle of the screen, draw below
                yOffset = v.getHeight();
            }

            // With RIGHT gravity the x offset counts from the right edge. Example: frame width
            // 1080, view left 900, width 100: 1080 - 900 - 50 = 130, so the toast's right edge
            // lines up with the view's center.
            final int xmon = frame.width() - xOffset - v.getWidth() / 2;
            final Toast t = Toast.makeText(context, stringId, Toast.LENGTH_SHORT);
            t.setGravity(Gravity.TOP | Gravity.RIGHT, xmon, yOffset);
            t.show();

        }

    }
}
