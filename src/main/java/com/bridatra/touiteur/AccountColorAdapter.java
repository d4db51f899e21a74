/*
 * Lists every account in AccountRegistry with its name, whether it is authorized, and a colour
 * strip built from the user's colour in UserColorsDatabase. Rows are read by index through
 * AccountRegistry.getAccountAt at each bind rather than from a copy, so the row count and contents
 * follow the registry. Text sizes are scaled by FontScale when a row view is first inflated.
 */
package com.bridatra.touiteur;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridatra.preferences.FontScale;
import com.bridatra.socialapi.Account;

final class AccountColorAdapter extends BaseAdapter {
    private final AccountRegistry accountManager = AccountRegistry.getInstance();
    private final UserColorsDatabase colorManager = UserColorsDatabase.getInstance();
    private final LayoutInflater inflater;

    public AccountColorAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return accountManager.getCount();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself rather than the account.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        AccountColorHolder holder;

        if (convertView == null) {
            view = inflater.inflate(R.layout.list_item_account, parent, false);

            holder = new AccountColorHolder();

            holder.titleView = view.findViewById(android.R.id.text1);
            UserPreferences.getInstance();
            // Size in sp is the integer resource multiplied by the current font scale, e.g. a
            // resource of 16 with a scale of 1.25 gives 20sp; it is set only on inflation, so
            // recycled rows keep the size they were created with.
            holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, view.getResources().getInteger(R.integer.accounts_item_title_text_size)* FontScale.getScale());
            holder.descriptionView = view.findViewById(android.R.id.text2);
            UserPreferences.getInstance();
            holder.descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, view.getResources().getInteger(R.integer.accounts_item_description_text_size)* FontScale.getScale());

            holder.colorView = view.findViewById(R.id.ImageAccountsColor);

            view.setTag(holder);
        } else {
            view = convertView;
            holder = (AccountColorHolder) view.getTag();
        }
        Account<?> account = accountManager.getAccountAt(position);

        holder.titleView.setText(account.getAccountName());

        if (!account.isAccountAuthorized()) {
            holder.descriptionView.setText(R.string.accounts_notauth);
        } else {
            holder.descriptionView.setText(R.string.accounts_auth);
        }

        int color = colorManager.getColor(account.getUser());
        // A colour of 0 is treated as unset and replaced with the account default.
        if(color == 0)
            color = Account.DEFAULT_COLOR;
        // Horizontal gradient from the user colour on the left to the dark text colour on the
        // right, rebuilt on every bind.
        holder.colorView.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{color, inflater.getContext().getResources().getColor(R.color.plume_dark_text)}));

        return view;
    }

    final static class AccountColorHolder {
        TextView titleView;
        TextView descriptionView;
        ImageView colorView;
    }
}
