package com.bridatra.touiteur;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.bridatra.socialapi.Account;
import com.bridatra.touiteur.pictures.AvatarCache;

/**
 * List of accounts with their picture and a switch to select each of them
 */
public class ListAdapterSelectMultiAccounts extends BaseAdapter {
	static class ViewHolder {
		TextView nameView;
		NetworkImageView pictureView;
		CompoundButton checkBox;
	}

	private final AvatarCache avatarCache = AvatarCache.getInstance();

	private final AccountSelected[] selections;
	private final LayoutInflater inflater;

	/**
	 * @param activity
	 * @param checkBoxes selection state of each account, must not be null
	 */
	public ListAdapterSelectMultiAccounts(final Activity activity, final AccountSelected[] checkBoxes) {
		if (checkBoxes==null) {
			throw new NullPointerException("we need checkboxes");
		}
		selections = checkBoxes;
		inflater = LayoutInflater.from(activity);
	}

	@Override
	public int getCount() {
		return selections.length;
	}

	@Override
	public Object getItem(int position) {
		// Items are plain positions; the selection data is reached through getCheckBoxes.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_withpic_withcheck, parent, false);

			holder=new ViewHolder();
			holder.nameView = (TextView) convertView.findViewById(android.R.id.text1);
			holder.pictureView = (NetworkImageView)convertView.findViewById(R.id.ImageAccountPicture);
			holder.checkBox = (CompoundButton)convertView.findViewById(R.id.switchbox);
			// The listener is only set when the view is inflated; it reads the current row position
			// from the switch tag, which is updated on every bind.
			holder.checkBox.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The selection flag is toggled in place in the shared array, which the caller
					// reads back through getCheckBoxes.
					final int rowPosition = (Integer) v.getTag();
					selections[rowPosition].isSelected = !selections[rowPosition].isSelected;
				}
			});

			convertView.setTag(holder);
		} else {
			holder=(ViewHolder)convertView.getTag();
		}
		final Account account = selections[position].account;
		holder.nameView.setText(account.getAccountName());
		avatarCache.getUserPicInView(account.getUser(), holder.pictureView, 0L);
		// The switch is reset from the array on every bind so recycled views show the state of
		// their current row.
		holder.checkBox.setTag(position);
		holder.checkBox.setChecked(selections[position].isSelected);
		return convertView;
	}

	public AccountSelected[] getCheckBoxes() {
		return selections;
	}
}
