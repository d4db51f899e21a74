/*
 * Builds the slide-out navigation menu as an expandable recycler list over one flat list of mixed
 * objects: nav button enums, separators, columns from the column session, Twitter and Facebook
 * accounts, and extra buttons. The runtime class of each entry picks its view type, layout and
 * click handling, and every click is forwarded to a FlyMenuListener. The adapter listens to the
 * column and account sessions, and once both report loaded, refreshRunnable rebuilds the list and
 * notifies the view. The Twitter lists entry is the only group with children, bound from the
 * cached twitterLists. A list reload runs through ListsLoadTask, ListsLoadedCallback and
 * ListsLoadedUiUpdate, which restore the refresh views and run refreshRunnable again on the UI
 * thread.
 */
package com.bridatra.touiteur.flymenu;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.facebook.FacebookAccount;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.socialapi.twitter.UserTweetList;
import com.bridatra.touiteur.AccountRegistry;
import com.bridatra.touiteur.ColumnFilter;
import com.bridatra.touiteur.DBColumnSession;
import com.bridatra.touiteur.FontManager;
import com.bridatra.touiteur.ListsLoadListener;
import com.bridatra.touiteur.ListsLoader;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.Touiteur;
import com.bridatra.touiteur.TouiteurActivity;
import com.bridatra.touiteur.TwitterListManager;
import com.bridatra.touiteur.columns.ColumnRestorableTouit;
import com.bridatra.touiteur.columns.ColumnRestorableTwitterList;
import com.bridatra.touiteur.widgets.AccountPictureToggle;
import com.belletec.recyclerview.ExpandableRecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.calrevio.asyncdb.AsynchronousDbHelper;
import org.calrevio.asyncdb.InMemoryDbListener;

/**
 * Acts both as the menu adapter and as the in-memory DB listener that triggers its own rebuilds.
 */
public class ListAdapterFlyMenu extends ExpandableRecyclerView.ExpandableAdapter<MenuViewHolder> implements InMemoryDbListener {

    /**
     * Columns currently highlighted; setSelectedTouits replaces the set and compares it with items
     * to decide which rows to redraw.
     */
    private final List<ColumnRestorableTouit> selectedTouits = new ArrayList<>();
    ColumnFilter columnFilter;

    /**
     * Flat group list, where the index is the group position; it is null until the first refresh,
     * and the Twitter lists entry sits at index 4 after the four nav buttons.
     */
    ArrayList<Object> items;

    final TouiteurActivity activity;
    final LayoutInflater layoutInflater;
    final DBColumnSession columnSession;
    final AccountRegistry accountSession;
    private final TwitterListManager twitterListSession;
    /**
     * Cached wrapped lists that children are counted and bound from; it stays null until
     * refreshTwitterLists first sees a non-empty result.
     */
    ArrayList<ColumnRestorableTwitterList> twitterLists;
    /**
     * When true, a committed rebuild expands the Twitter lists group.
     */
    boolean pendingRefresh = false;
    /**
     * Set by ListsLoadedCallback after a lists load, so the next refresh treats it as a change,
     * forces a rebuild and expands the lists group; refreshRunnable then clears it.
     */
    boolean accountsPending = false;
    /**
     * Set by onMemoryDbChanged to force a rebuild even when the new list equals the old one;
     * cleared at the end of refreshRunnable.
     */
    boolean dataLoaded;
    /**
     * Receives every click; the bound handlers call it directly, so it must be set through
     * setListener before rows can be clicked.
     */
    FlyMenuListener listener;

    /**
     * Takes the shared session singletons and registers with the column and account sessions so
     * onMemoryDbChanged fires on their changes; the list manager is not registered, and its lists
     * are pulled on each refresh instead.
     */
    public ListAdapterFlyMenu(TouiteurActivity context) {
        this.activity = context;
        layoutInflater = context.getLayoutInflater();
        columnSession = DBColumnSession.getInstance();
        accountSession = AccountRegistry.getInstance();
        twitterListSession = TwitterListManager.getInstance();
        columnSession.addListener(this);
        accountSession.addListener(this);
    }

    public void setListener(FlyMenuListener listener) {
        this.listener = listener;
    }

    public void setColumnFilter(ColumnFilter columnFilter) {
        this.columnFilter = columnFilter;
    }

    /**
     * Rebuilds the full menu in a fixed order, collapsing any expanded group first. It runs on
     * whichever thread calls it: onMemoryDbChanged calls it directly and ListsLoadedUiUpdate posts
     * it to the UI thread.
     */
    final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            setExpandedGroup(-1);
            ArrayList<Object> newItems=new ArrayList<>();
            newItems.add(ListAdapterFlyMenu$NavButtonType.MenuHome);
            newItems.add(ListAdapterFlyMenu$NavButtonType.MenuSearch);
            newItems.add(ListAdapterFlyMenu$NavButtonType.MenuFavorites);
            newItems.add(ListAdapterFlyMenu$NavButtonType.MenuTrends);
            newItems.add(new TwitterListsItem());

            // Called before the list is assembled; it updates twitterLists as a side effect, so
            // child counts already match the new data when notifyDataSetChanged runs.
            boolean listChanged = refreshTwitterLists();
            boolean accountsChanged = accountsPending;

            newItems.add(new SeparatorItem(activity.getString(R.string.prefs_columns)));
            // Columns appear in the session's own order.
            for (int c=0; c<columnSession.size(); c++) {
                newItems.add(columnSession.get(Integer.valueOf(c)));
            }
            newItems.add(new SeparatorItem(activity.getString(R.string.prefs_accountstitle)));
            // Twitter accounts are always listed before Facebook accounts.
            ArrayList<? extends Account> twitterAccount=accountSession.getAccountsOfType(TwitterAccount.class);
            for (int a=0; a<twitterAccount.size(); a++)
                newItems.add(new AccountItem(twitterAccount.get(a)));

            ArrayList<? extends Account> fbAccount=accountSession.getAccountsOfType(FacebookAccount.class);
            for (int a=0; a<fbAccount.size(); a++)
                newItems.add(new AccountItem(fbAccount.get(a)));
            // A separator with a null title is bound with its text stripe hidden, so it shows as a
            // plain divider.
            newItems.add(new SeparatorItem(null));
            newItems.add(ListAdapterFlyMenu$NavButtonTypeExtra.MenuManageColumns);
            newItems.add(ListAdapterFlyMenu$NavButtonTypeExtra.MenuManageMutes);
            newItems.add(ListAdapterFlyMenu$NavButtonTypeExtra.MenuSettings);
            newItems.add(ListAdapterFlyMenu$NavButtonTypeExtra.MenuExitWithoutNotification);
            newItems.add(ListAdapterFlyMenu$NavButtonTypeExtra.MenuOptInBeta);
            newItems.add(ListAdapterFlyMenu$NavButtonTypeExtra.MenuSupport);
            newItems.add(ListAdapterFlyMenu$NavButtonTypeExtra.MenuSuggestFeature);

            // A rebuild is committed on first build, on a forced load, when items.equals finds an
            // element-wise difference, or when lists or accounts changed; otherwise the current
            // list and expansion state are left untouched.
            if (items == null || dataLoaded || !items.equals(newItems) || listChanged || accountsChanged) {
                if (listChanged || accountsChanged || pendingRefresh) {
                    // 4 is the position of the Twitter lists entry
                    setExpandedGroup(4);
                }
                items = newItems;
                notifyDataSetChanged();
            }
            // Both flags are cleared whether or not a rebuild happened, so each forced rebuild
            // applies only once.
            dataLoaded = false;
            accountsPending = false;
        }
    };

    /**
     * Wraps every UserTweetList and reports whether the cache changed. An empty first result keeps
     * twitterLists null and returns false, so the group has no children. For example, a cache of
     * [A,B] against new [A,B] returns false, while new [A] replaces the cache and returns true.
     */
    final boolean refreshTwitterLists() {
        ArrayList<UserTweetList> tempTwitterLists = twitterListSession.getLists();
        ArrayList<ColumnRestorableTwitterList> newLists = new ArrayList<>(tempTwitterLists.size());
        for (UserTweetList list : tempTwitterLists) {
            newLists.add(new ColumnRestorableTwitterList(list));
        }
        if ((twitterLists == null && !newLists.isEmpty())
         || (twitterLists != null && !twitterLists.equals(newLists))) {
            twitterLists = newLists;
            return true;
        }
        return false;
    }

    @Override
    public int getGroupCount() {
        // Before the first refresh there are no groups, which keeps the other callbacks from
        // reading a null list.
        return items==null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * Redraws only rows whose selection state flips. For example, with old {X} and new {Y}, where
     * X is at position 6 and Y at 7, positions 6 and 7 are notified. If items is still null, the
     * set is updated and nothing is notified.
     */
    public void setSelectedTouits(List<ColumnRestorableTouit> touits) {
        List<Integer> refresh = new ArrayList<>();
        if (items != null) {
            for (int pos = 0; pos < items.size(); pos++) {
                Object item = items.get(pos);
                if (item instanceof ColumnRestorableTouit) {
                    ColumnRestorableTouit touit = (ColumnRestorableTouit) item;
                    boolean selectedReq = touits.contains(item);
                    boolean selectedNow = selectedTouits.contains(item);
                    if (selectedReq != selectedNow) {
                        refresh.add(pos);
                    }
                }
            }
        }
        // The set is replaced before notifying, so the rebinds that follow read the new selection.
        selectedTouits.clear();
        selectedTouits.addAll(touits);
        for (Integer pos : refresh) {
            notifyItemChanged(pos);
        }
    }

    /**
     * Maps an entry's class to a NavItemType ordinal; createItemViewHolder turns it back with
     * values()[viewType], so both depend on the same enum order.
     */
    @Override
    protected int getGroupType(int position) {
        Object theitem=items.get(position);
        if (theitem instanceof AccountItem)
            return ListAdapterFlyMenu$NavItemType.Profile.ordinal();
        else if (theitem instanceof TwitterListsItem)
            return ListAdapterFlyMenu$NavItemType.TwitterList.ordinal();
        else if (theitem instanceof SeparatorItem)
            return ListAdapterFlyMenu$NavItemType.Separator.ordinal();
        else if (theitem instanceof ListAdapterFlyMenu$NavButtonType)
            return ListAdapterFlyMenu$NavItemType.Button.ordinal();
        else if (theitem instanceof ListAdapterFlyMenu$NavButtonTypeExtra)
            return ListAdapterFlyMenu$NavItemType.ButtonExtra.ordinal();
        else if (theitem instanceof ColumnRestorableTouit)
            return ListAdapterFlyMenu$NavItemType.Column.ordinal();

        return ListAdapterFlyMenu$NavItemType.Unknown.ordinal();
    }

    /**
     * The Column type gets a ColumnViewHolder because binding casts to it for setColumn and
     * recycling unbinds it. Unknown and unmatched types fall back to the plain item layout.
     */
    @Override
    protected MenuViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        MenuViewHolder res;
        switch (ListAdapterFlyMenu$NavItemType.values()[viewType]) {
            case Profile:
                res = new MenuViewHolder(layoutInflater, R.layout.simple_expandable_list_item_avatar, parent);
                break;
            case Button:
                res = new MenuViewHolder(layoutInflater, R.layout.simple_expandable_list_item_icon, parent);
                break;
            case ButtonExtra:
                res = new MenuViewHolder(layoutInflater, R.layout.simple_expandable_list_extraitem_icon, parent);
                break;
            case Column:
                res = new ColumnViewHolder(layoutInflater, R.layout.simple_expandable_list_item, parent);
                break;
            case Separator:
                res = new MenuViewHolder(layoutInflater, R.layout.expandable_list_item_title, parent);
                break;
            case TwitterList:
                res = new ListAdapterFlyMenu$11(this, layoutInflater, R.layout.expandable_list_item_refresh, parent);
                break;
            case TwitterListItem:
                res = new MenuViewHolder(layoutInflater, R.layout.simple_expanded_list_item, parent);
                break;
            case Unknown:
            default:
                res = new MenuViewHolder(layoutInflater, R.layout.simple_expandable_list_item, parent);
                break;
        }
        return res;
    }

    /**
     * Unbinds a recycled column holder so the reused view no longer holds its previous column.
     */
    @Override
    public void onViewRecycled(MenuViewHolder holder) {
        super.onViewRecycled(holder);
        if (holder instanceof ColumnViewHolder) {
            ((ColumnViewHolder) holder).unbind();
        }
    }

    /**
     * Each branch looks up views by id in the layout chosen for that type in createItemViewHolder,
     * so the branches and layouts must stay in step. The medium font is applied first, and account
     * rows override it. Click listeners are set again on every bind, replacing those left on a
     * recycled view.
     */
    @Override
    protected void bindGroupViewHolder(MenuViewHolder holder, final int position) {
        final TextView text=(TextView) holder.itemView.findViewById(android.R.id.text1);
        Touiteur.getFontManager().applyTo(FontManager.FontFamily.robotoMedium, text);

        final Object theitem=items.get(position);

        if (theitem instanceof ListAdapterFlyMenu$NavButtonType) {
            final ListAdapterFlyMenu$NavButtonType itemType = (ListAdapterFlyMenu$NavButtonType) theitem;

            ImageView image=(ImageView) holder.itemView.findViewById(R.id.imageView1);

            switch (itemType) {
                case MenuHome:
                    image.setImageResource(R.drawable.ic_home_white_36dp);
                    text.setText(R.string.column_name_menu);
                    holder.itemView.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            listener.onHomeClick();
                        }
                    });
                    break;
                case MenuSearch:
                    image.setImageResource(R.drawable.ic_search_white_36dp);
                    text.setText(android.R.string.search_go);
                    holder.itemView.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            listener.onSearchClick();
                        }
                    });
                    break;
                case MenuFavorites:
                    image.setImageResource(R.drawable.ic_favorite_white_36dp);
                    text.setText(R.string.menu_fav);
                    holder.itemView.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            listener.onFavoritesClick();
                        }
                    });
                    break;
                case MenuTrends:
                    image.setImageResource(R.drawable.ic_trending_up_white_36dp);
                    text.setText(R.string.menu_viewtrends);
                    holder.itemView.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            listener.onTrendsClick();
                        }
                    });
                    break;
            }

        }
        else if (theitem instanceof ListAdapterFlyMenu$NavButtonTypeExtra) {
            final ListAdapterFlyMenu$NavButtonTypeExtra buttonType = (ListAdapterFlyMenu$NavButtonTypeExtra) theitem;
            ImageView image = (ImageView) holder.itemView.findViewById(R.id.imageView1);

            switch (buttonType) {
                case MenuSettings:
                    image.setImageResource(R.drawable.ic_settings_white_36dp);
                    text.setText(R.string.menu_settings);
                    holder.itemView.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            listener.onOptionsClick();
                        }
                    });
                    break;
                case MenuSupport:
                    image.setImageResource(R.drawable.ic_help_outline_white_36dp);
                    text.setText(R.string.menu_support);
                    holder.itemView.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            listener.onSupportClick();
                        }
                    });
                    break;
                case MenuSuggestFeature:
                    image.setImageResource(R.drawable.ic_info_outline_white_36dp);
                    text.setText(R.string.menu_suggest_feature);
                    holder.itemView.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            listener.onSuggestFeatureClick();
                        }
                    });
                    break;
                case MenuManageMutes:
                    image.setImageResource(R.drawable.ic_visibility_off_white_36dp);
                    text.setText(R.string.menu_mute2);
                    holder.itemView.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            listener.onMuteManage();
                        }
                    });
                    break;
                case MenuManageColumns:
                    image.setImageResource(R.drawable.ic_swap_vert_white_36dp);
                    text.setText(R.string.prefs_columns2);
                    holder.itemView.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            listener.onColumnManage();
                        }
                    });
                    break;
                case MenuExitWithoutNotification: {
                    image.setImageResource(R.drawable.ic_do_not_disturb_white_36dp);
                    text.setText(R.string.menu_exit4);
                    holder.itemView.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            listener.onExitClick();
                        }
                    });
                    break;
                }
                case MenuOptInBeta: {
                    image.setImageResource(R.drawable.ic_action_add_group);
                    text.setText(R.string.menu_join_beta);
                    holder.itemView.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            listener.onOptInBeta();
                        }
                    });
                    break;
                }
            }
        }
        else if (theitem instanceof SeparatorItem) {
            CharSequence title=((SeparatorItem) theitem).getTitle();
            View item_stripe=holder.itemView.findViewById(R.id.separatorText);

            // A null or empty title hides the stripe; otherwise the stripe is shown again, since a
            // recycled view may have hidden it.
            if (TextUtils.isEmpty(title)) {
                item_stripe.setVisibility(View.GONE);
            }
            else {
                item_stripe.setVisibility(View.VISIBLE);
                text.setText(title);
            }
        }
        else if (theitem instanceof AccountItem) {
            final Account account = ((AccountItem) theitem).getAccount();
            text.setText(account.getName());
            Touiteur.getFontManager().applyTo(FontManager.FontFamily.roboto, text);

            holder.itemView.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    listener.onAccountClick(account);
                }
            });

            AccountPictureToggle accountpicture=(AccountPictureToggle) holder.itemView.findViewById(R.id.imageView1);
            accountpicture.setAccount(account);
            // The picture is shown toggled on and is not clickable, so taps reach the row's click
            // listener instead.
            accountpicture.setToggled(true, false);
            accountpicture.setClickable(false);
        }
        else if (theitem instanceof TwitterListsItem) {
            final ImageView refreshButton=(ImageView) holder.itemView.findViewById(R.id.buttonRefresh);
            final View progressBar=holder.itemView.findViewById(R.id.progressBar1);

            // The progress bar is reset to hidden on each bind, and the refresh button is shown
            // only while the group is expanded.
            progressBar.setVisibility(View.GONE);
            refreshButton.setVisibility(holder.isExpanded()?View.VISIBLE:View.GONE);

            refreshButton.setOnClickListener(new ListAdapterFlyMenu$7(this, refreshButton, progressBar));
        }

        else {
            // Columns and unrecognised entries share this branch; only columns get a title, a
            // selection highlight and column binding.
            if (theitem instanceof ColumnRestorableTouit) {
                ColumnRestorableTouit column = (ColumnRestorableTouit) theitem;
                text.setText(column.getTitle());
                View view = holder.itemView;
                boolean isSelected = selectedTouits.contains(column);

                if (isSelected) {
                    view.setBackgroundColor(Color.parseColor("#4033b5e5"));
                } else {
                    // The background is cleared for unselected rows because a recycled view may
                    // still carry the highlight.
                    view.setBackgroundDrawable(null);
                }

                ((ColumnViewHolder) holder).setColumn(column);
            }

            // The click goes on the selection overlay rather than on the row, and passes the
            // position and item captured at bind time.
            View selectionOverlay = holder.itemView.findViewById(R.id.selectedBackground);
            selectionOverlay.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    listener.onMenuItemClick(position, theitem);
                }
            });
        }
    }

    @Override
    public int getChildCount(int groupPosition) {
        // The count comes from the cached twitterLists, the same list that children are bound
        // from.
        return items.get(groupPosition) instanceof TwitterListsItem && twitterLists != null ? twitterLists.size() : 0;
    }

    /**
     * Every child has the same type because only the Twitter lists group reports children.
     */
    @Override
    protected int getChildType(int groupPosition, int childPosition) {
        return ListAdapterFlyMenu$NavItemType.TwitterListItem.ordinal();
    }

    /**
     * Draws the top line and gradient only on the first child and the bottom ones only on the
     * last. For example, with three lists child 0 gets the top and child 2 the bottom, while a
     * single list gets both.
     */
    @Override
    protected void bindChildViewHolder(MenuViewHolder holder, int groupPosition, int childPosition) {
        if (items.get(groupPosition) instanceof TwitterListsItem) {
            final ColumnRestorableTwitterList list = twitterLists.get(childPosition);
            holder.itemView.findViewById(R.id.expanded_topline).setVisibility(childPosition == 0 ? View.VISIBLE : View.GONE);
            holder.itemView.findViewById(R.id.expanded_top_gradient).setVisibility(childPosition == 0 ? View.VISIBLE : View.GONE);
            // With one child, the count minus one is 0, so child 0 counts as last as well as
            // first.
            boolean lastChild = childPosition >= (getChildCount(groupPosition) - 1);
            holder.itemView.findViewById(R.id.expanded_bottom_line).setVisibility(lastChild ? View.VISIBLE : View.GONE);
            holder.itemView.findViewById(R.id.expanded_bottom_gradient).setVisibility(lastChild ? View.VISIBLE : View.GONE);
            TextView text=(TextView) holder.itemView.findViewById(android.R.id.text1);
            text.setText(list.getName(activity));
            Touiteur.getFontManager().applyTo(FontManager.FontFamily.robotoMedium, text);
            holder.itemView.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    listener.onMenuListClick(list);
                }
            });
        }
    }

    /**
     * Ignores notifications until both the account and column sessions report loaded. It then
     * forces a rebuild through dataLoaded and runs the refresh on the calling thread.
     */
    @Override
    public void onMemoryDbChanged(AsynchronousDbHelper helper) {
        if (accountSession.isDataLoaded() && columnSession.isDataLoaded()) {
            dataLoaded = true;
            refreshRunnable.run();
        }
    }

    /**
     * Carries the refresh holder and its two views through the asynchronous load so the callback
     * chain can restore them.
     */
    static class ListsLoadTask implements Runnable {
        final ListAdapterFlyMenu$11 holder;
        final ListsLoader loader;
        final View progressBar;
        final ImageView refreshButton;

        ListsLoadTask(ListAdapterFlyMenu$11 holder, ListsLoader loader, View progressBar, ImageView refreshButton) {
            this.holder = holder;
            this.loader = loader;
            this.progressBar = progressBar;
            this.refreshButton = refreshButton;
        }

        /**
         * Starts the load with a callback that points back to this task.
         */
        public void run() {
            this.loader.load(new ListsLoadedCallback(this));
        }
    }

    /**
     * Handles the end of a lists load whatever its outcome.
     */
    static class ListsLoadedCallback implements ListsLoadListener {
        final ListsLoadTask task;

        ListsLoadedCallback(ListsLoadTask task) {
            this.task = task;
        }

        @Override
        public void onLoaded(boolean success) {
            // Set before the finishing check, so even when no UI update is posted the next refresh
            // treats accounts as changed.
            this.task.holder.adapter.accountsPending = true;
            if(!this.task.holder.adapter.activity.isFinishing()) {
                this.task.holder.adapter.activity.runOnUiThread(new ListsLoadedUiUpdate(this));
            }

        }
    }

    /**
     * Restores the refresh controls and then runs the menu refresh.
     */
    static class ListsLoadedUiUpdate implements Runnable {
        final ListsLoadedCallback callback;

        ListsLoadedUiUpdate(ListsLoadedCallback callback) {
            this.callback = callback;
        }

        public void run() {
            // 8 and 0 are View.GONE and View.VISIBLE, hiding the progress bar and showing the
            // refresh button again.
            this.callback.task.progressBar.setVisibility(8);
            this.callback.task.refreshButton.setVisibility(0);
            // This already runs on the UI thread, so runOnUiThread executes refreshRunnable at
            // once, after the views are restored.
            this.callback.task.holder.adapter.activity.runOnUiThread(this.callback.task.holder.adapter.refreshRunnable);
        }
    }
}
