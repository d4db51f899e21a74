/*
 * Abstract dialog base for entering text. It inflates the subclass layout and wires the
 * AutoCompleted view as a word-tokenized autocomplete composer. When the SendOnEnter preference is
 * on, it turns the keyboard's action key into a send key that calls the subclass's submit.
 * onDestroyView drops the composer's listeners, tokenizer and adapter and nulls the field, so
 * subclasses must not touch composer after that.
 */
package com.bridatra.touiteur;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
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

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bridatra.widgets.MultiAutoCompleteTextViewComposer;

abstract public class ComposerDialogFragment extends DismissSafeDialogFragment {

	protected MultiAutoCompleteTextViewComposer composer;
	/**
	 * Must be set through enableDropDownFromCursor before the content view is created, because it
	 * is read only in createContentView.
	 */
	private boolean dropDownFromCursor = false;

	protected ComposerDialogFragment() {
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.EditDialog);
	}

	public final void enableDropDownFromCursor() {
		dropDownFromCursor = true;
	}

	@Override
	protected View createContentView(LayoutInflater inflater, Bundle savedInstanceState, ViewGroup container) {
		final View view = inflater.inflate(getLayoutId(), container, false);

		if (view != null) {
			composer = (MultiAutoCompleteTextViewComposer) view.findViewById(R.id.AutoCompleted);
			composer.setSetDropDownPositionFromCursor(dropDownFromCursor);
			composer.setTokenizer(new WordTokenizer());

			boolean sendOnEnter = UserPreferences.getInstance().getBoolean(UserPreferences.SendOnEnter);

			// Multi-line is added only when send-on-enter is off and the subclass asks for it. For
			// example, with SendOnEnter true the flag is 0 whatever isMultiLine returns.
			composer.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES |
					(sendOnEnter ? 0 : (isMultiLine()?InputType.TYPE_TEXT_FLAG_MULTI_LINE:0)) |
			        InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
			composer.setLines(5);

			if (sendOnEnter) {

				composer.setRawInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
				composer.setHorizontallyScrolling(false);
				composer.setImeOptions(EditorInfo.IME_ACTION_SEND);
				composer.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						// Only an action with no key event attached submits. Otherwise false is
						// returned and the key is handled normally.
						if (actionId==EditorInfo.IME_ACTION_SEND && event==null) {
							submit();
							return true;
						}

						return false;
					}
				});

			}
		}

		return view;
	}

	/**
	 * the layout to use to create the view
	 * 
	 * @return layout resource id
	 */
	abstract protected int getLayoutId();

	/**
	 * indicate if text editor should accept multiple line text
	 * 
	 * @return true to display multiline text input widget
	 */
	protected boolean isMultiLine() {
		return false;
	}

	/**
	 * Main entry when the submit button is pressed
	 */
	abstract protected void submit();

	@Override
	public void onDestroyView() {
		if (composer != null) {
			composer.setOnClickListener(null);
			composer.setTokenizer(null);
			composer.setAdapter(null);
			composer = null;
		}

		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();

		TextKeyListener keyListener = TextKeyListener.getInstance(true, TextKeyListener.Capitalize.SENTENCES);
		composer.setKeyListener(keyListener);
	}

	@Override
	public void show(FragmentManager manager, String tag) {
		// Any fragment already shown under the same tag is removed in the same transaction, so
		// showing twice leaves one dialog. An IllegalStateException from show is swallowed, and
		// the dialog is then simply not shown.
		FragmentTransaction ft = manager.beginTransaction();
		Fragment prev = manager.findFragmentByTag(tag);
		if (prev != null) {
			ft.remove(prev);
		}
		try {
			super.show(ft, tag);
		} catch (IllegalStateException ex) {
			// ignored
		}
	}

	protected static void showToast(Context context, View v, String message) {
		if (context==null)
			return;

		int [] location = new int[2];
		Rect rect = new Rect();
		v.getLocationOnScreen(location);
		v.getWindowVisibleDisplayFrame(rect);

		int w = v.getWidth();
		int h = v.getHeight();
		// The toast goes above the view when the view's middle is in the lower half of the visible
		// frame, otherwise one view height from the top. For example, a 2000 px frame with a view
		// at y 1500 and height 100 gives y = 1300.
		int y = location[1] + h/2 >= rect.height()/2?location[1]-h*2:h;
		// With RIGHT gravity, x is an offset from the right edge, so the toast's right edge lands
		// on the view's centre. For example, a 1080 px frame with a view at x 900 and width 100
		// gives 130.
		int x = rect.width() - location[0] - w/2;

		Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.RIGHT|Gravity.TOP, x, y);
		toast.show();
	}
}
