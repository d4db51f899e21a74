/*
 * A toolbar text view that shows a column's name and unread count, and on long press shows a short
 * toast naming the jump action. While attached, it registers with the column listener and hands
 * the current column to an UnreadCounterViewHandler. It re-attaches whenever the column reports an
 * update. Detaching unregisters the view and releases the column data.
 */
package com.bridatra.touiteur;

import android.content.Context;
import android.graphics.Rect;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.util.DebugUtils;
import androidx.core.view.ViewCompat;

import com.bridatra.socialapi.TouitList;
import com.bridatra.touiteur.columns.ColumnListener;
import com.bridatra.touiteur.columns.ColumnListener.ColumnUpdateListener;
import com.bridatra.touiteur.columns.ColumnRestorableTouit;
import com.bridatra.touiteur.columns.UnreadCounterViewHandler;

/**
 * TextView to display the name and count for a column in the toolbar
 */
final class CounterTextView extends TextView implements OnLongClickListener, ColumnUpdateListener {

	private final UnreadCounterViewHandler counterHandler = new UnreadCounterViewHandler(this);
	private final ColumnListener column;
	
	public CounterTextView(Context context, ColumnListener column) {
		// Wrapping the context applies the CounterText_Toolbar style to this view.
		super(new ContextThemeWrapper(context, R.style.CounterText_Toolbar));
		this.column = column;
		setOnLongClickListener(this);
	}

	@Override
    protected final void onAttachedToWindow() {
		super.onAttachedToWindow();
		this.column.addListener(this);
		ColumnRestorableTouit col = this.column.getColumn();
		// The column may still be null here; in that case the handler is first attached through
		// onColumnUpdated.
		if (col != null) {
			counterHandler.attachColumnData(col);
		}
	}

	@Override
    protected final void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		this.column.removeListener(this);
		counterHandler.detachColumnData();
	}

	@Override
	public final void onColumnUpdated(ColumnRestorableTouit col) {
		counterHandler.attachColumnData(col);
	}

	@Override
	public final boolean onLongClick(View view) {
		ColumnRestorableTouit col = column.getColumn();
		// Returning false when there is no column leaves the long press unhandled.
		if (col==null) return false;
		
		int[] screenPos = new int[2];
		Rect displayFrame = new Rect();
		getLocationOnScreen(screenPos);
		getWindowVisibleDisplayFrame(displayFrame);

		final Context context = getContext();
		final int width = getWidth();
		final int height = getHeight();
		final int midy = screenPos[1] + height / 2;
		int screenWidth = screenPos[0] + width / 2;
		if (ViewCompat.getLayoutDirection(view) == ViewCompat.LAYOUT_DIRECTION_LTR) {
			// For left-to-right layouts, the view's horizontal centre becomes a distance from the
			// right screen edge, to suit the END gravity used below. Example: a 1080 px wide
			// screen with the centre at 900 gives an offset of 180.
			screenWidth = context.getResources().getDisplayMetrics().widthPixels - screenWidth;
		}
		final int resource;
		// The message depends on the sort order: jump to bottom for NEWER_LAST_REFRESH_END, jump
		// to top otherwise.
		if (col.getSortOrder()==TouitList.SortOrder.NEWER_LAST_REFRESH_END)
			resource = R.string.menu_jumptobottom;
		else
			resource = R.string.menu_jumptotop;
		Toast toast = Toast.makeText(Touiteur.appContext.getBaseContext(), 
				Touiteur.appContext.getText(resource),
				Toast.LENGTH_SHORT);
		// When the view's vertical centre lies within the visible frame height, the toast is
		// anchored top-end with the computed horizontal offset and the view's height as vertical
		// offset. Otherwise it is placed at the bottom centre.
		if (midy < displayFrame.height()) {
			toast.setGravity(Gravity.TOP | Gravity.END, screenWidth, height);
		} else {
			toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, height);
		}
		toast.show();

		return true;
	}

	@Override
	public final String toString() {
		StringBuilder result = new StringBuilder(32);
		DebugUtils.buildShortClassTag(this, result);
		return result
				.append(" counterViewHandler=").append(counterHandler)
				.append('}').toString();
	}
	
}
