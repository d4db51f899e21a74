/*
 * Shows the URLs of an array of URLSpan links as rows, each with an icon chosen by the kind of
 * link: hashtag, user as detected by FilterTweeter, or any other link. getItem and getItemId both
 * return the position.
 */
package com.bridatra.touiteur;

import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bridatra.preferences.FontScale;
import com.bridatra.socialapi.twitter.FilterHashtag;
import com.bridatra.socialapi.twitter.FilterTweeter;

final class LinkListAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final URLSpan[] links;

    public LinkListAdapter(URLSpan[] links, LayoutInflater inflater) {
        this.inflater = inflater;
        this.links = links;
    }

    @Override
    public int getCount() {
        return links.length;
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
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        LinkViewHolder holder;

        if (convertView == null) {
            view = inflater.inflate(R.layout.list_item_with_icon, parent, false);

            holder = new LinkViewHolder();

            holder.textView = view.findViewById(android.R.id.text1);
            holder.iconView = view.findViewById(R.id.ImageAccountPicture);

            view.setTag(holder);
        } else {
            view = convertView;
            holder = (LinkViewHolder) view.getTag();
        }
        String currentLink = links[position].getURL();
        // Reset to one line on every bind, because a recycled view may come from a plain-link row
        // that turned single-line off.
        holder.textView.setSingleLine(true);
        UserPreferences.getInstance();
        // Text size is the integer resource times FontScale.getScale(), reapplied on every bind.
        holder.textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, view.getResources().getInteger(R.integer.alert_list_item_text_size) * FontScale.getScale());
        if (FilterHashtag.isHashtag(currentLink))
            holder.iconView.setBackgroundResource(R.drawable.list_hash);
        else if (FilterTweeter.isTweeter(currentLink))
            holder.iconView.setBackgroundResource(R.drawable.btn_profile_pressed);
        else {
            // Only plain links may wrap over several lines; hashtag and user links stay on one
            // line.
            holder.iconView.setBackgroundResource(R.drawable.btn_links_pressed);
            holder.textView.setSingleLine(false);
        }
        holder.textView.setText(currentLink);

        return view;
    }

    final static class LinkViewHolder {
        TextView textView;
        View iconView;
    }

}
