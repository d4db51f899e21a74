/*
 * Lists the Twitter accounts from AccountAdapter, without an "all accounts" row, and, when
 * expanded, adds two rows after them for quote and reply. With 3 accounts and expansion on,
 * getCount is 5: rows 0 to 2 are accounts, row 3 is quote and row 4 is reply, as isQuoteRow and
 * isReplyRow report.
 */
package com.bridatra.touiteur;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.bridatra.socialapi.twitter.TwitterNetwork;

final class RetweetOptionsAdapter extends AccountAdapter<TwitterNetwork> {
	private final boolean showExpandedRows;

	public RetweetOptionsAdapter(Activity context, boolean showExpanded) {
		super(context, TwitterNetwork.class, false);

		showExpandedRows = showExpanded;
    }

	@Override
	public int getCount() {
		return super.getCount() + (showExpandedRows ? 2 : 0); // expanded rows is for Quote and Reply
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	/**
	 * Account rows and the two extra rows use separate view types, so a recycled view of one kind
	 * is never bound as the other.
	 */
	@Override
	public int getItemViewType(int position) {
		if (position<super.getCount())
			return 0;
		return 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);

		AvatarViewHolder holder = (AvatarViewHolder) view.getTag();

		// With a single account, its row is titled with the native retweet label instead of the
		// account name.
		if (position==0 && super.getCount()==1)
			holder.titleView.setText(R.string.native_retweet);
		else if (position >= super.getCount()) {
			if (position==super.getCount()) {
				holder.titleView.setText(R.string.exp_rt_quote);
				setAvatar(holder, R.drawable.ic_menu_rt);
			} else {
				holder.titleView.setText(R.string.exp_rt_reply);
				setAvatar(holder, R.drawable.ic_menu_reply);
			}
		}

		return view;
	}

	public boolean isQuoteRow(int position) {
		return position == super.getCount();
	}

	public boolean isReplyRow(int position) {
		return position == super.getCount() + 1;
	}
}
