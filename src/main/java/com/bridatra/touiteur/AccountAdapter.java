/*
 * Lists the accounts registered for one network class as rows with a title and an avatar,
 * optionally preceded by an extra "all accounts" row. The account list is taken from
 * AccountRegistry once, in the constructor. Every position-based method shifts positions down by
 * one when the extra row is shown, so list position 0 is that row and position 1 is the first
 * account. Rows keep their child views in a holder stored in the view tag. Account avatars load
 * through AvatarCache, while the extra row gets a fixed drawable chosen by the network class.
 */
package com.bridatra.touiteur;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.facebook.FacebookNetwork;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.touiteur.pictures.AvatarCache;

import java.util.ArrayList;

public class AccountAdapter<N> extends BaseAdapter {
    private final Class<N> networkClass;
    private final ArrayList<Account<N>> accounts;
    private final LayoutInflater inflater;
    private final boolean showAllRow;

    public AccountAdapter(Activity context, Class<N> networkClass, boolean showCommonAccountRow) {
        this.networkClass = networkClass;
        AccountRegistry registry = AccountRegistry.getInstance();
        accounts = registry.getAccountsForNetwork(networkClass);
        inflater = LayoutInflater.from(context);
        showAllRow = showCommonAccountRow;
    }

    @Override
    public int getCount() {
        return accounts.size() + (showAllRow ? 1 : 0);
    }

    @Override
    public Object getItem(int position) {
        // Maps a list position to an account index: the extra row becomes -1 and yields null, as
        // does any position past the last account.
        if (showAllRow)
            position--;
        if (position < 0 || position >= accounts.size())
            return null;
        return accounts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return showAllRow ? 2 : 1;
    }

    @Override
    public int getItemViewType(int position) {
        // The extra row uses its own view type so recycled account rows and the extra row are
        // never mixed; getViewTypeCount reports 2 only when that row exists.
        if (position==0 && showAllRow)
            return 1;
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        final AvatarViewHolder holder;

        if (convertView == null) {
            view = inflater.inflate(R.layout.list_item_with_avatar, parent, false);

            holder = new AvatarViewHolder();
            holder.titleView = view.findViewById(android.R.id.text1);
            holder.avatarView = view.findViewById(R.id.ImageAccountPicture);

            view.setTag(holder);
        } else {
            view = convertView;
            holder = (AvatarViewHolder) view.getTag();
        }
        if (showAllRow)
            position--;
        // Three cases follow: a negative index is the extra row, an index inside the list is an
        // account, and anything past the list binds nothing here, which lets a subclass such as
        // RetweetOptionsAdapter fill that row itself.
        if (position<0) {
            // the first row is "All accounts"
            holder.titleView.setText(R.string.widget_settings_all_accounts);

            if (networkClass== FacebookNetwork.class)
                setAvatar(holder, R.drawable.avatar_facebook);
            else if (networkClass == TwitterNetwork.class)
                setAvatar(holder, R.drawable.avatar_twitter);
            else
                setAvatar(holder, R.drawable.loading_image_placeholder);
        } else if (position<accounts.size()) {
            Account<N> twitterAccount = accounts.get(position);

            holder.titleView.setText(twitterAccount.getAccountName());

            AvatarCache pictureLoader = AvatarCache.getInstance();
            pictureLoader.showAvatar(twitterAccount.getUser(), holder.avatarView);
        }
        return view;
    }

    /**
     * Shows a fixed drawable resource instead of a remote avatar; static and protected so
     * subclasses can use it for their own rows.
     */
    protected static void setAvatar(AvatarViewHolder holder, int resId) {
        holder.avatarView.setDefaultImageResId(resId);
        holder.avatarView.setImageUrl("", null);
    }

    static final class AvatarViewHolder {
        TextView titleView;
        NetworkImageView avatarView;
    }
}
