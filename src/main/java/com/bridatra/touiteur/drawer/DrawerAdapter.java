/*
 * Feeds an expandable navigation drawer from in-memory stores. refreshTask builds one flat list of
 * groups: four primary entries, an expandable group whose children are the lists read from
 * ListDatabase, a header with the session columns, a header with Twitter then Facebook accounts, a
 * blank separator and the secondary entries. It swaps that list in only when something changed.
 * Group view types are ViewType constants minus one, which createItemViewHolder maps back through
 * ViewType.values() to pick a layout. Store and theme changes rerun the build or rebind every row,
 * and row clicks go to drawerListener, columnsListener or the activity.
 */
package com.bridatra.touiteur.drawer;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.facebook.FacebookNetwork;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.socialapi.twitter.UserTweetList;
import com.bridatra.touiteur.AccountRegistry;
import com.bridatra.touiteur.BusyDialogTask;
import com.bridatra.touiteur.ColumnActivity;
import com.bridatra.touiteur.ColumnCallbacks;
import com.bridatra.touiteur.ColumnSessionDb;
import com.bridatra.touiteur.FontManager;
import com.bridatra.touiteur.ListDatabase;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.Touiteur;
import com.bridatra.touiteur.TrendListsHandler;
import com.bridatra.touiteur.columns.ColumnRestorableTouit;
import com.bridatra.touiteur.columns.ColumnRestorableTwitterList;
import com.bridatra.touiteur.columns.UnreadCounterViewHandler;
import com.bridatra.touiteur.touits.ViewTouitSettings;
import com.bridatra.touiteur.widgets.AccountPictureToggle;
import com.belletec.recyclerview.ExpandableRecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.calrevio.asyncdb.AsynchronousDbHelper;
import org.calrevio.asyncdb.InMemoryDbListener;

/**
 * The unchecked suppression covers the raw casts of the network account lists to ArrayList in
 * refreshTask.
 */
@SuppressWarnings("unchecked")
public final class DrawerAdapter extends ExpandableRecyclerView.ExpandableAdapter implements ViewTouitSettings.ThemeListener, InMemoryDbListener {
	/**
	 * Only the column and account registries are subscribed, so their changes reach
	 * onMemoryDbChanged. The lists database is read, not watched, and is consulted only when
	 * refreshTask runs. Until the first refresh, items stays null and the drawer reports no
	 * groups.
	 */
	public DrawerAdapter(ColumnActivity activity) {
		this.activity = activity;
		this.inflater = activity.getLayoutInflater();

		columnsStore = ColumnSessionDb.getInstance();
		networksStore = AccountRegistry.getInstance();
		accountsStore = ListDatabase.getInstance();

		columnsStore.addListener(this);
		networksStore.addListener(this);

		activity.getTouitSettings().addListener(this);
	}

	@Override
	protected final void finalize() throws Throwable {
		// Drops the theme subscription that the constructor added.
		activity.getTouitSettings().removeListener(this);
		super.finalize();
	}

	/**
	 * The order shown in the drawer comes from refreshTask, which puts Favorites before Trends,
	 * not from this declaration order.
	 */
	enum PrimaryMenuItem {
		MenuHome,
		MenuSearch,
		MenuTrends,
		MenuFavorites,
	}

	/**
	 * As with the primary items, refreshTask fixes the shown order, so Support comes before
	 * Suggest Feature there.
	 */
	enum SecondaryMenuItem {
		MenuManageMutes,
		MenuManageColumns,
		MenuSettings,
		MenuExitWithoutNotification,
		MenuOptInBeta,
		MenuSuggestFeature,
		MenuSupport,
	}

	/**
	 * Column rows whose column is contained here are drawn with a tinted background by
	 * bindGroupViewHolder.
	 */
	public final List<ColumnRestorableTouit> selectedTouits = new ArrayList<>();

	/**
	 * Both listeners may be null; each click handler that uses one checks it first and otherwise
	 * does nothing.
	 */
	public ActionCallbacks drawerListener;
	public ColumnCallbacks columnsListener;

	public void setDrawerListener(ActionCallbacks listener) {
		this.drawerListener = listener;
	}

	public void setColumnsListener(ColumnCallbacks listener) {
		this.columnsListener = listener;
	}
	/**
	 * Stays null until a refresh finds at least one list, and is replaced only when the new lists
	 * differ element by element. getChildCount and bindChildViewHolder both index it for the
	 * children of the list group.
	 */
	ArrayList<ColumnRestorableTwitterList> restorableLists;
	/**
	 * When true, every refresh that replaces items also expands the list group if it has children.
	 */
	boolean expandAll = false;

	/**
	 * Set by the download callback when lists arrived, so the next refreshTask treats the columns
	 * as changed. refreshTask clears it at its end.
	 */
	boolean hasPendingAccounts = false;

	final ColumnActivity activity;
	final LayoutInflater inflater;
	final ColumnSessionDb columnsStore;
	final AccountRegistry networksStore;
	private final ListDatabase accountsStore;
	/**
	 * Flat group list in display order; null until refreshTask first runs.
	 */
	public ArrayList<Object> items;
	/**
	 * Forces the next refreshTask to replace items and notify, even when the new list equals the
	 * old one.
	 */
	private boolean pendingRefresh;

	/**
	 * Constants start at 1, while RecyclerView view types here are these values minus one,
	 * indexing the values() array.
	 */
	final static class ViewType {
		protected ViewType() {}

		public final static int typeAccount = 1;
		public final static int typeRefresh = 2;
		public final static int typeSeparator = 3;
		public final static int typePrimaryMenu = 4;
		public final static int typeTouit = 5;
		/**
		 * Every child row uses this type, as getChildType returns typeCount - 1.
		 */
		public final static int typeCount = 6;
		public final static int typeSecondaryMenu = 7;
		public final static int typeUnknown = 8;

		private static final int[] typeValues = {
				typeAccount,
				typeRefresh,
				typeSeparator,
				typePrimaryMenu,
				typeTouit,
				typeCount,
				typeSecondaryMenu,
				typeUnknown,
		};

		/**
		 * A copy is returned so callers cannot change the shared array, at the cost of one
		 * allocation per call.
		 */
		public static int[] values() {
			return typeValues.clone();
		}
	}

	static class BaseHolder extends ExpandableRecyclerView.ExpandableViewHolder {
		protected BaseHolder(LayoutInflater inflater, int layoutResourceId, ViewGroup parent) {
			super(inflater.inflate(layoutResourceId, parent, false));
		}
	}

	static final class TouitHolder extends BaseHolder {
		/**
		 * Bound to a column in bindGroupViewHolder and detached in releaseHolder, so a reused
		 * holder never keeps the previous column.
		 */
		private final UnreadCounterViewHandler touitRow;

		protected TouitHolder(LayoutInflater inflater, ViewGroup parent) {
			super(inflater, R.layout.simple_expandable_list_item, parent);
			touitRow = new UnreadCounterViewHandler((TextView) itemView.findViewById(android.R.id.text2));
		}
	}

	/**
	 * Rebuilds the whole group list and decides whether to swap it in. Group index 4 is always the
	 * list group, since four primary items come first.
	 */
	final Runnable refreshTask = new Runnable() {
		@Override
		public final void run() {
			// collapse all groups
			setExpandedGroup(-1);

			ArrayList<Object> newItems = new ArrayList<>();
			newItems.add(PrimaryMenuItem.MenuHome);
			newItems.add(PrimaryMenuItem.MenuSearch);
			newItems.add(PrimaryMenuItem.MenuFavorites);
			newItems.add(PrimaryMenuItem.MenuTrends);

			newItems.add(new Holder());

			// The lists are wrapped fresh on each run; comparing them with the kept copy decides
			// whether the list group changed.
			final ArrayList<UserTweetList> allLists = accountsStore.getLists();
			final ArrayList<ColumnRestorableTwitterList> restorableLists = new ArrayList<>(allLists.size());
			for (final UserTweetList list : allLists) {
				restorableLists.add(new ColumnRestorableTwitterList(list));
			}

			boolean listsChanged = false;
			// Example: a null field with three new lists counts as changed. A null field with zero
			// lists does not, and the field stays null. A kept field counts as changed only when
			// ArrayList.equals fails.
			if (DrawerAdapter.this.restorableLists == null && !restorableLists.isEmpty()) {
				listsChanged = true;
			} else if (DrawerAdapter.this.restorableLists != null) {
				if (!DrawerAdapter.this.restorableLists.equals(restorableLists)) {
					listsChanged = true;
				}
			}
			if (listsChanged) {
				DrawerAdapter.this.restorableLists = restorableLists;
			}

			// A pending download result has the same effect as changed lists: the list group may
			// be expanded again.
			final boolean changedSessionColumns = listsChanged || hasPendingAccounts;

			newItems.add(new TextHolder(activity.getString(R.string.prefs_columns)));
			// Columns are listed in the store's own index order.
			for (int i = 0; i < columnsStore.size(); i++) {
				newItems.add(columnsStore.get(i));
			}

			newItems.add(new TextHolder(activity.getString(R.string.prefs_accountstitle)));
			ArrayList<Account> accounts = (ArrayList) networksStore.getAccountsForNetwork(TwitterNetwork.class);
			for (int i = 0; i < accounts.size(); i++) {
				newItems.add(new ApiWrapper(accounts.get(i)));
			}
			accounts = (ArrayList) networksStore.getAccountsForNetwork(FacebookNetwork.class);
			for (int i = 0; i < accounts.size(); i++) {
				newItems.add(new ApiWrapper(accounts.get(i)));
			}


			// A null text makes bindGroupViewHolder hide the separator label, leaving a blank
			// divider before the secondary menu.
			newItems.add(new TextHolder(null));
			newItems.add(SecondaryMenuItem.MenuManageColumns);
			newItems.add(SecondaryMenuItem.MenuManageMutes);
			newItems.add(SecondaryMenuItem.MenuSettings);
			newItems.add(SecondaryMenuItem.MenuExitWithoutNotification);
			newItems.add(SecondaryMenuItem.MenuOptInBeta);
			newItems.add(SecondaryMenuItem.MenuSupport);
			newItems.add(SecondaryMenuItem.MenuSuggestFeature);

			// Every run first collapses all groups. If none of these conditions holds, items is
			// kept as is and no notify happens.
			if (items == null || pendingRefresh || !items.equals(newItems) || changedSessionColumns) {
				if (changedSessionColumns || expandAll) {
					// getChildCount reads the items still in place, not newItems. When items is
					// null it returns 0, so the first build collapses.
					if (getChildCount(4)>0) {
						// expand drawer lists group
						setExpandedGroup(4);
					} else {
						// collapse all groups
						setExpandedGroup(-1);
					}
				}
				items = newItems;
				notifyDataSetChanged();
			}

			// Both flags are cleared even when nothing was replaced, so a forced refresh or
			// pending download counts only once.
			pendingRefresh = false;
			hasPendingAccounts = false;
		}
	};

	@Override
	public final int getGroupCount() {
		// Before the first refreshTask there is nothing to show.
		if (items==null)
			return 0;
		return items.size();
	}

	@Override
	public final Object getGroup(int groupPosition) {
		return items.get(groupPosition);
	}

	@Override
	public final int getChildCount(int groupPosition) {
		if (items==null)
			return 0;
		Object item = items.get(groupPosition);
		if (item != null && item instanceof Holder) {
			// The count comes from restorableLists, which bindChildViewHolder indexes, so both
			// hold the same number of lists when a child is bound.
			return restorableLists == null ? 0 : restorableLists.size();
		} else {
			return 0;
		}
	}

	@Override
	public final int getChildType(int groupPosition, int childPosition) {
		// Maps to index 5, so values()[5] is typeCount and children get the
		// simple_expanded_list_item layout.
		return ViewType.typeCount - 1;
	}

	@Override
	public final ExpandableRecyclerView.ExpandableViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
		// Example: an account group reports 0, values()[0] is typeAccount, and the avatar layout
		// is inflated. Type 7 gives typeUnknown and falls through to the default layout.
		final int type = ViewType.values()[viewType];
		if (type == ViewType.typeAccount) {
			return new BaseHolder(inflater, R.layout.simple_expandable_list_item_avatar, parent);
		}
		if (type == ViewType.typeRefresh) {
			// The list group holder is the only expandable one. Expanding or collapsing it toggles
			// its refresh button, and an empty expansion starts a download.
			return new BaseHolder(inflater, R.layout.expandable_list_item_refresh, parent) {
				@Override
				public boolean isExpandable() {
					return true;
				}

				@Override
				public void onExpandedChanged() {
					super.onExpandedChanged();

					final ImageView refreshButton = (ImageView) itemView.findViewById(R.id.buttonRefresh);
					refreshButton.setVisibility((expanded) ? View.VISIBLE : View.GONE);
					// With no lists yet, expansion itself triggers the download, with a spinner
					// shown in place of the button.
					if (expanded && (restorableLists == null || restorableLists.size() == 0)) {
						final View progressBar = itemView.findViewById(R.id.progressBar1);
						progressBar.setVisibility(View.VISIBLE);
						refreshButton.setVisibility(View.GONE);

						final TrendListsHandler handler = new TrendListsHandler(activity);
						// The download runs on a separate named thread, not the UI thread.
						activity.newThread(new Runnable() {
							@Override
							public void run() {
								handler.execute(new BusyDialogTask.TaskCallback() {
									@Override
									public void onDone() {
										// onDone may run off the UI thread, so the state below is
										// changed on the UI thread. If the download
										// brought no lists, the group collapses and no forced
										// expand is left pending; otherwise the next refreshTask
										// expands it.
										// UI work is skipped once the activity is finishing, so no
										// views of a closing activity are touched.
										if (!activity.isFinishing()) {
											activity.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													if (restorableLists == null || restorableLists.size() == 0) {
														DrawerAdapter.this.setExpandedGroup(-1);
														hasPendingAccounts = false;
													} else {
														hasPendingAccounts = true;
													}
													progressBar.setVisibility(View.GONE);
													refreshButton.setVisibility(View.VISIBLE);

													// This already runs on the UI thread, where
													// runOnUiThread executes the task at once, so the
													// list is rebuilt right after the flags are set.
													activity.runOnUiThread(refreshTask);
												}
											});
										}
									}
								});
							}
						}, handler.getThreadName());
					}
				}
			};
		}
		if (type == ViewType.typeSeparator) {
			return new BaseHolder(inflater, R.layout.expandable_list_item_title, parent);
		}
		if (type == ViewType.typePrimaryMenu) {
			return new BaseHolder(inflater, R.layout.simple_expandable_list_item_icon, parent);
		}
		if (type == ViewType.typeSecondaryMenu) {
			return new BaseHolder(inflater, R.layout.simple_expandable_list_extraitem_icon, parent);
		}
		if (type == ViewType.typeCount) {
			return new BaseHolder(inflater, R.layout.simple_expanded_list_item, parent);
		}
		if (type == ViewType.typeTouit) {
			return new TouitHolder(inflater, parent);
		}
		// Fallback layout for typeUnknown.
		return new BaseHolder(inflater, R.layout.simple_expandable_list_item, parent);
	}

	@Override
	public final void onHolderRecycled(ExpandableRecyclerView.ExpandableViewHolder _holder) {
		// Both recycle callbacks share releaseHolder, so column data is detached whichever one
		// fires.
		releaseHolder((BaseHolder) _holder);
	}

	@Override
	public final void bindGroupViewHolder(ExpandableRecyclerView.ExpandableViewHolder _holder, int groupPosition) {
		BaseHolder holder = (BaseHolder) _holder;
		final TextView tv = (TextView) holder.itemView.findViewById(android.R.id.text1);
		// Every group row gets the scaled size and medium font first; some branches below change
		// the font again.
		tv.setTextSize(15 * activity.getTouitSettings().fontScale);
		Touiteur.getFontManager().applyTo(FontManager.FontFamily.robotoMedium, tv);

		Object item = items.get(groupPosition);
		if (item instanceof PrimaryMenuItem) {
			final PrimaryMenuItem menu = (PrimaryMenuItem) item;
			final ImageView iv = (ImageView) holder.itemView.findViewById(R.id.imageView1);
			switch (menu) {
				case MenuHome:
					iv.setImageResource(R.drawable.ic_home_white_36dp);
					tv.setText(R.string.column_name_menu);
					// The row view keeps this listener until its next bind, when every menu branch
					// replaces it.
					holder.itemView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							if (drawerListener != null)
								drawerListener.openHome();
						}
					});
					break;
				case MenuSearch:
					iv.setImageResource(R.drawable.ic_search_white_36dp);
					tv.setText(android.R.string.search_go);
					holder.itemView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							if (drawerListener != null)
								drawerListener.openSearch();
						}
					});
					break;
				case MenuFavorites:
					iv.setImageResource(R.drawable.ic_favorite_white_36dp);
					tv.setText(R.string.menu_fav);
					holder.itemView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							if (drawerListener != null)
								drawerListener.openFavorites();
						}
					});
					break;
				case MenuTrends:
					iv.setImageResource(R.drawable.ic_trending_up_white_36dp);
					tv.setText(R.string.menu_viewtrends);
					holder.itemView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							startTrends();
						}
					});
					break;
			}
			return;
		}

		if (item instanceof SecondaryMenuItem) {
			final SecondaryMenuItem menu = (SecondaryMenuItem) item;
			final ImageView iv = (ImageView) holder.itemView.findViewById(R.id.imageView1);
			switch (menu) {
				case MenuManageMutes:
					iv.setImageResource(R.drawable.ic_visibility_off_white_36dp);
					tv.setText(R.string.menu_mute2);
					holder.itemView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							activity.showMuteFilterAdapter();
						}
					});
					break;
				case MenuManageColumns:
					iv.setImageResource(R.drawable.ic_swap_vert_white_36dp);
					tv.setText(R.string.prefs_columns2);
					holder.itemView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							activity.showColumnsAdapter(true);
						}
					});
					break;
				case MenuExitWithoutNotification:
					iv.setImageResource(R.drawable.ic_do_not_disturb_white_36dp);
					tv.setText(R.string.menu_exit4);
					holder.itemView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							activity.exit(false);
						}
					});
					break;
				case MenuSettings:
					iv.setImageResource(R.drawable.ic_settings_white_36dp);
					tv.setText(R.string.menu_settings);
					holder.itemView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							startSettings();
						}
					});
					break;
				case MenuOptInBeta:
					iv.setImageResource(R.drawable.ic_action_add_group);
					tv.setText(R.string.menu_join_beta);
					holder.itemView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							DrawerTool.startBetaOptIn(activity);
						}
					});
					break;
				case MenuSupport:
					iv.setImageResource(R.drawable.ic_help_outline_white_36dp);
					tv.setText(R.string.menu_support);
					holder.itemView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							startSupport();
						}
					});
					break;
				case MenuSuggestFeature:
					iv.setImageResource(R.drawable.ic_info_outline_white_36dp);
					tv.setText(R.string.menu_suggest_feature);
					holder.itemView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							startSupportFeature();
						}
					});
					break;
			}
			return;
		}

		if (item instanceof TextHolder) {
			CharSequence text = ((TextHolder) item).text;
			final View separator = holder.itemView.findViewById(R.id.separatorText);
			// Both null and a zero-length string count as empty here.
			if (TextUtils.isEmpty(text)) {
				separator.setVisibility(View.GONE);
			} else {
				separator.setVisibility(View.VISIBLE);
				tv.setText(text);
			}
			return;
		}

		if (item instanceof ApiWrapper) {
			final Account account = ((ApiWrapper) item).account;
			tv.setText(account.getAccountName());
			// Account rows use the regular font, replacing the medium one set above.
			Touiteur.getFontManager().applyTo(FontManager.FontFamily.roboto, tv);
			holder.itemView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					if (columnsListener != null) {
						columnsListener.mentions(account);
					}
				}
			});
			final AccountPictureToggle iv = (AccountPictureToggle) holder.itemView.findViewById(R.id.imageView1);
			iv.setAccount(account);
			// The picture is not clickable, so taps fall to the row listener, which opens the
			// account's mentions.
			iv.setHighlighted(true, false);
			iv.setClickable(false);
			return;
		}

		if (item instanceof Holder) {
			// The spinner is reset on every bind, so a reused row never shows a stale progress
			// state; the button shows only while expanded.
			final ImageView refreshButton = (ImageView) holder.itemView.findViewById(R.id.buttonRefresh);
			final View progressBar = holder.itemView.findViewById(R.id.progressBar1);
			progressBar.setVisibility(View.GONE);
			refreshButton.setVisibility(holder.isExpanded() ? View.VISIBLE : View.GONE);
			// A manual refresh always downloads, even when lists exist, and then rebuilds through
			// refreshTask on the UI thread.
			refreshButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					final TrendListsHandler handler = new TrendListsHandler(activity);
					progressBar.setVisibility(View.VISIBLE);
					refreshButton.setVisibility(View.GONE);
					activity.newThread(new Runnable() {
						@Override
						public void run() {
							handler.execute(new BusyDialogTask.TaskCallback() {
								@Override
								public void onDone() {

									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											progressBar.setVisibility(View.GONE);
											refreshButton.setVisibility(View.VISIBLE);
											activity.runOnUiThread(refreshTask);
										}
									});
								}
							});
						}
					}, handler.getThreadName());
				}
			});
			return;
		}

		if (item instanceof ColumnRestorableTouit) {
			ColumnRestorableTouit restorableTouit = (ColumnRestorableTouit) item;
			tv.setText(restorableTouit.getDisplayName());
			final View itemView = holder.itemView;
			// Holders are reused, so the background is cleared for unselected rows; without this a
			// recycled row could keep the tint.
			if (selectedTouits.contains(restorableTouit))
				itemView.setBackgroundColor(Color.parseColor("#4033b5e5"));
			else
				itemView.setBackgroundDrawable(null);

			// This cast holds because column rows report typeTouit, which createItemViewHolder
			// builds as a TouitHolder.
			TouitHolder touitHolder = (TouitHolder) holder;
			touitHolder.touitRow.attachColumnData(restorableTouit);
		}

		// Only column rows and unrecognised items reach this point, and both use the
		// simple_expandable_list_item layout. That layout must therefore contain a
		// selectedBackground view.
		holder.itemView.findViewById(R.id.selectedBackground).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// a simple click collapses the groups
				setExpandedGroup(-1);
			}
		});
	}

	@Override
	public final void bindChildViewHolder(ExpandableRecyclerView.ExpandableViewHolder _holder, int groupPosition, int childPosition) {
		BaseHolder holder = (BaseHolder) _holder;
		Object item = items.get(groupPosition);

		if (item instanceof Holder) {
			// Children exist only under the list group, and getChildCount sizes them from this
			// same field, so childPosition stays in range.
			ColumnRestorableTwitterList list = restorableLists.get(childPosition);
			final View topline = holder.itemView.findViewById(R.id.expanded_topline);
			// The top line and gradient frame the first child only.
			topline.setVisibility((childPosition==0)?View.VISIBLE:View.GONE);
			holder.itemView.findViewById(R.id.expanded_top_gradient).setVisibility((childPosition==0)?View.VISIBLE:View.GONE);
			// Example: with three lists, child 2 satisfies 2 >= 3 - 1 and gets the bottom line.
			// With a single list, child 0 gets both the top and the bottom decorations.
			final boolean bottom = (childPosition>=getChildCount(groupPosition)-1);
			holder.itemView.findViewById(R.id.expanded_bottom_line).setVisibility(bottom?View.VISIBLE:View.GONE);
			holder.itemView.findViewById(R.id.expanded_bottom_gradient).setVisibility(bottom?View.VISIBLE:View.GONE);
			TextView tv = (TextView) holder.itemView.findViewById(android.R.id.text1);
			tv.setEllipsize(TextUtils.TruncateAt.END);
			tv.setTextSize(15 * activity.getTouitSettings().fontScale);
			tv.setText( list.getLoadingText(activity) );
			Touiteur.getFontManager().applyTo(FontManager.FontFamily.robotoMedium, tv);
			holder.itemView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					if (columnsListener!=null)
						columnsListener.loadList(list);
				}
			});
		}
	}

	@Override
	public final void onViewRecycled(RecyclerView.ViewHolder _holder) {
		releaseHolder((BaseHolder) _holder);
	}

	private void releaseHolder(BaseHolder holder) {
		// Calls the superclass version directly; calling this class's onHolderRecycled would
		// recurse back into releaseHolder.
		super.onHolderRecycled(holder);

		if (holder instanceof TouitHolder) {
			((TouitHolder) holder).touitRow.detachColumnData();
		}
	}

	@Override
	public final int getGroupType(int groupPosition) {
		// Type is chosen by the item's class. Anything not matched, such as a null entry, becomes
		// typeUnknown.
		Object object = items.get(groupPosition);
		if (object instanceof ApiWrapper) {
			// The minus one makes view types start at 0 so createItemViewHolder can index
			// ViewType.values().
			return ViewType.typeAccount - 1;
		}
		if (object instanceof Holder) {
			return ViewType.typeRefresh - 1;
		}
		if (object instanceof TextHolder) {
			return ViewType.typeSeparator - 1;
		}
		if (object instanceof PrimaryMenuItem) {
			return ViewType.typePrimaryMenu - 1;
		}
		if (object instanceof SecondaryMenuItem) {
			return ViewType.typeSecondaryMenu - 1;
		}
		if (object instanceof ColumnRestorableTouit) {
			return ViewType.typeTouit - 1;
		}
		return ViewType.typeUnknown - 1;
	}

	private void startSettings() {
		DrawerTool.startSettings(activity);
	}

	private void startSupport() {
		DrawerTool.startSupport(activity);
	}

	private void startSupportFeature() {
		DrawerTool.startFeatureRequest(activity);
	}

	private void startTrends() {
		activity.doTrends();
	}

	@Override
	public final void onMemoryDbChanged( final AsynchronousDbHelper helper ) {
		// Changes are ignored until both registries have loaded, so the drawer is never built from
		// half-loaded data.
		if (!networksStore.isDataLoaded() || !columnsStore.isDataLoaded()) {
			return;
		}
		// Forcing the refresh makes the list rebuild and notify even when the items compare equal,
		// since the contents of equal entries may have changed.
		pendingRefresh = true;
		refreshTask.run();
	}

	@Override
	public final void onThemeChanged(ViewTouitSettings touitSettings) {
		// Font size and family are read at bind time, so a full rebind picks up the new settings.
		refreshAll();
	}

	/**
	 * Binds every row again, e.g. with the colors of a new theme.
	 */
	private void refreshAll() {
		notifyDataSetChanged();
	}
}
