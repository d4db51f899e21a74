/*
 * Shows accounts as rows with name, avatar and a switch, backed by an array of AccountEntry passed
 * in by the caller. Each switch toggles the enabled flag of its entry in that same array, which
 * stays reachable through the public checkboxes field, so the choices are read back from the
 * entries rather than from the views.
 */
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

public final class CheckableAccountAdapter extends BaseAdapter {
    private final AvatarCache pictureLoader = AvatarCache.getInstance();
    private final LayoutInflater inflater;

    /**
     * The caller's array itself: its length is the row count and its enabled flags are changed in
     * place by the switches.
     */
    public final AccountEntry[] checkboxes;

    public CheckableAccountAdapter(Activity context, AccountEntry[] checkboxEntries) {
        // A null array is refused up front so getCount and getView can index it without checks.
        if (checkboxEntries == null)
            throw new NullPointerException("we need checkboxes");
        checkboxes = checkboxEntries;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return checkboxes.length;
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view;
        final CheckableAccountHolder holder;

        if (convertView == null) {
            view = inflater.inflate(R.layout.list_item_withpic_withcheck, parent, false);

            holder = new CheckableAccountHolder();
            holder.titleView = view.findViewById(android.R.id.text1);
            holder.avatarView = view.findViewById(R.id.ImageAccountPicture);
            holder.checkBox = view.findViewById(R.id.switchbox);
            // Attached once per inflated view; it finds its entry through holder.position at click
            // time instead of capturing a position.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clickedView) {
                    // the holder follows the row currently shown by a recycled view
                    checkboxes[holder.position].enabled = !checkboxes[holder.position].enabled;
                }
            });

            view.setTag(holder);
        } else {
            view = convertView;
            holder = (CheckableAccountHolder) view.getTag();
        }
        // Updated on every bind so the shared listener toggles the entry now shown by this
        // recycled view.
        holder.position = position;
        Account<?> twitterAccount = checkboxes[position].account;

        holder.titleView.setText(twitterAccount.getAccountName());
        pictureLoader.showAvatar(twitterAccount.getUser(), holder.avatarView);
        // Rewritten from the entry on each bind, since a recycled view still shows the previous
        // row's switch state.
        holder.checkBox.setChecked(checkboxes[position].enabled);

        return view;
    }

    final static class CheckableAccountHolder {
        TextView titleView;
        NetworkImageView avatarView;
        CompoundButton checkBox;
        int position;
    }
}
