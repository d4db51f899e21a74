/*
 * Builds AlertDialogs in the Plume dialog style and scales their text by the user's font scale.
 * create wraps the context in the theme and returns a ThemedDialogBuilder whose setters forward to
 * an inner AlertDialog.Builder. show and createDialog both install an OnShowListener. Once the
 * dialog's views exist, that listener resizes the title, message, buttons and list rows to an
 * integer resource times FontScale.getScale. show displays the dialog at once and returns null if
 * the window token is rejected. createDialog returns the dialog unshown and switches later show
 * calls on that builder to the unscaled builder.show path.
 */
package com.bridatra;

import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.os.Build;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bridatra.preferences.FontScale;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.UserPreferences;

public final class ThemedDialogs extends Object {

	public static ThemedDialogBuilder create(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.Plume_Activity_Dialog));
		
		// The raw context is kept only below Honeycomb. On newer versions null is stored and
		// getContext falls back to the builder's themed context.
		return new ThemedDialogBuilder(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? context : null, builder);
	}

    /**
     * Fluent wrapper; each setter returns this so calls chain as on AlertDialog.Builder.
     */
    public static final class ThemedDialogBuilder {
        /**
         * Either the unwrapped pre-Honeycomb context or null; read through getContext, never
         * directly.
         */
        private final Context context;

        public ThemedDialogBuilder(Context context, AlertDialog.Builder builder) {
            this.builder = builder;
            this.context = context;
        }

        /**
         * Public so callers can reach builder options this wrapper does not forward.
         */
        public final AlertDialog.Builder builder;
        /**
         * Once createDialog sets this, show no longer builds a scaled dialog and calls
         * builder.show instead.
         */
        private boolean directShow = false;

        /**
         * Returns the dialog now on screen, or null when the window manager throws
         * BadTokenException because the window token is not valid.
         */
        public final AlertDialog show() {
            try {
                if (!directShow) {
                    final AlertDialog d = builder.create();
                    // Sizing waits for onShow because the title, message and buttons only exist
                    // after the dialog's content is built.
                    d.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public final void onShow(DialogInterface dialog) {
                            TextView title = (TextView) d.findViewById(androidx.appcompat.R.id.alertTitle);
                            if (title != null) {
                                // Text size in sp is the integer resource times the font scale.
                                // For example, a resource of 20 with scale 1.2 gives 24 sp.
                                float size = getContext().getResources().getInteger(R.integer.alert_title_text_size);
                                UserPreferences.getInstance();
                                size *= FontScale.getScale();
                                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
                                title.invalidate();
                            }

                            TextView message = (TextView) d.findViewById(android.R.id.message);
                            if (message != null) {
                                float size = getContext().getResources().getInteger(R.integer.alert_message_text_size);
                                UserPreferences.getInstance();
                                size *= FontScale.getScale();
                                message.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
                            }

                            Button positive = d.getButton(DialogInterface.BUTTON_POSITIVE);
                            // Both buttons use the button-size resource; the value is recomputed
                            // for the negative button.
                            float size = getContext().getResources().getInteger(R.integer.alert_buttons_text_size);
                            UserPreferences.getInstance();
                            size *= FontScale.getScale();
                            positive.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);

                            Button negative = d.getButton(DialogInterface.BUTTON_NEGATIVE);
                            size = getContext().getResources().getInteger(R.integer.alert_buttons_text_size);
                            UserPreferences.getInstance();
                            size *= FontScale.getScale();
                            negative.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);

                            // wrap the list adapter to scale the item text
                            final ListView listView = d.getListView();
                            // Only item dialogs, made with setAdapter or setMultiChoiceItems, have
                            // a list here; other dialogs skip the wrapping.
                            if (null != listView) {
                                // Captured once, so the wrapper always delegates to the adapter
                                // that was in place when the dialog was shown.
                                final ListAdapter adapter = listView.getAdapter();
                                // Every method forwards to the original adapter unchanged except
                                // getView, which also resizes rows.
                                ListAdapter myAdap = new ListAdapter() {

                                    @Override
                                    public boolean areAllItemsEnabled() {
                                        return adapter.areAllItemsEnabled();
                                    }

                                    @Override
                                    public boolean isEnabled(int position) {
                                        return adapter.isEnabled(position);
                                    }

                                    @Override
                                    public void registerDataSetObserver(DataSetObserver observer) {
                                        adapter.registerDataSetObserver(observer);
                                    }

                                    @Override
                                    public void unregisterDataSetObserver(DataSetObserver observer) {
                                        adapter.unregisterDataSetObserver(observer);
                                    }

                                    @Override
                                    public int getCount() {
                                        return adapter.getCount();
                                    }

                                    @Override
                                    public Object getItem(int position) {
                                        return adapter.getItem(position);
                                    }

                                    @Override
                                    public long getItemId(int position) {
                                        return adapter.getItemId(position);
                                    }

                                    @Override
                                    public boolean hasStableIds() {
                                        return adapter.hasStableIds();
                                    }

                                    @Override
                                    public View getView(int position, View convertView, ViewGroup parent) {
                                        View view = adapter.getView(position, convertView, parent);
                                        // Rows that are not TextViews, such as custom row layouts,
                                        // are returned without resizing.
                                        if (view instanceof TextView) {
                                            TextView t = (TextView) view;
                                            // List rows take the title size resource, not the
                                            // message size.
                                            float size = getContext().getResources().getInteger(R.integer.alert_title_text_size);
                                            UserPreferences.getInstance();
                                            size *= FontScale.getScale();
                                            t.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
                                        }
                                        return view;
                                    }

                                    @Override
                                    public int getItemViewType(int position) {
                                        return adapter.getItemViewType(position);
                                    }

                                    @Override
                                    public int getViewTypeCount() {
                                        return adapter.getViewTypeCount();
                                    }

                                    @Override
                                    public boolean isEmpty() {
                                        return adapter.isEmpty();
                                    }
                                };
                                // Swapping in the wrapper makes the list fetch its rows again
                                // through getView, so visible rows are resized too.
                                listView.setAdapter(myAdap);
                            }

                        }
                    });
                    // The listener is set before show so that onShow fires for this display.
                    d.show();
                    return d;
                }
                // Reached only after createDialog has run on this builder; this dialog gets no
                // text scaling.
                return builder.show();
            } catch (WindowManager.BadTokenException e) {
                return null;
            }
        }
		/**
		 * Builds the dialog without showing it. When the caller shows it, onShow applies the same
		 * title, message, button and list-row sizing as in show. It also sets directShow, so a
		 * later show() on this builder skips scaling.
		 */
		public final AlertDialog createDialog() {
            directShow = true;
			final AlertDialog d = builder.create();
			d.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public final void onShow(DialogInterface dialog) {
					TextView title = (TextView) d.findViewById(androidx.appcompat.R.id.alertTitle);
					if (title!=null) {
						float size = getContext().getResources().getInteger(R.integer.alert_title_text_size);
						UserPreferences.getInstance();
						size *= FontScale.getScale();
						title.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
						title.invalidate();
					}
					
					TextView message = (TextView) d.findViewById(android.R.id.message);
					if (message!=null) {
						float size = getContext().getResources().getInteger(R.integer.alert_message_text_size);
						UserPreferences.getInstance();
						size *= FontScale.getScale();
						message.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
					}
					
					Button positive = d.getButton(DialogInterface.BUTTON_POSITIVE);
					float size = getContext().getResources().getInteger(R.integer.alert_buttons_text_size);
					UserPreferences.getInstance();
					size *= FontScale.getScale();
					positive.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
					
					Button negative = d.getButton(DialogInterface.BUTTON_NEGATIVE);
					size = getContext().getResources().getInteger(R.integer.alert_buttons_text_size);
					UserPreferences.getInstance();
					size *= FontScale.getScale();
					negative.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);

					// wrap the list adapter to scale the item text
					final ListView listView = d.getListView();
					// As in show, only dialogs with items have a list to wrap.
					if (null != listView) {
						final ListAdapter adapter = listView.getAdapter();
						ListAdapter myAdap = new ListAdapter() {

							@Override
							public boolean areAllItemsEnabled() {
								return adapter.areAllItemsEnabled();
							}

							@Override
							public boolean isEnabled(int position) {
								return adapter.isEnabled(position);
							}

							@Override
							public void registerDataSetObserver(DataSetObserver observer) {
								adapter.registerDataSetObserver(observer);
							}

							@Override
							public void unregisterDataSetObserver(DataSetObserver observer) {
								adapter.unregisterDataSetObserver(observer);
							}

							
							@Override
							public int getCount() {
								return adapter.getCount();
							}

							@Override
							public Object getItem(int position) {
								return adapter.getItem(position);
							}

							@Override
							public long getItemId(int position) {
								return adapter.getItemId(position);
							}

							@Override
							public boolean hasStableIds() {
								return adapter.hasStableIds();
							}

							@Override
							public View getView(int position, View convertView, ViewGroup parent) {
								View view = adapter.getView(position, convertView, parent);
								if (view instanceof TextView) {
									TextView t = (TextView) view;
									// Rows here also use the title size resource.
									float size = getContext().getResources().getInteger(R.integer.alert_title_text_size);
									UserPreferences.getInstance();
									size *= FontScale.getScale();
									t.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
								}
								return view;
							}

							@Override
							public int getItemViewType(int position) {
								return adapter.getItemViewType(position);
							}

							@Override
							public int getViewTypeCount() {
								return adapter.getViewTypeCount();
							}

							@Override
							public boolean isEmpty() {
								return adapter.isEmpty();
							}
						};
						listView.setAdapter(myAdap);
					}

				}
			});
			return d;
		}
		
		
		/**
		 * The int goes to the builder's setTitle(int), which reads it as a string resource id.
		 */
		public final ThemedDialogBuilder setTitle(int iconId) {
			builder.setTitle(iconId);
			return this;
		}
	
		public final ThemedDialogBuilder setTitle(CharSequence message) {
			builder.setTitle(message);
			return this;
		}

		public final ThemedDialogBuilder setIcon(int icon) {
			builder.setIcon(icon);
			return this;
		}
		
		/**
		 * The int is passed to the builder's setMessage(int) as a string resource id.
		 */
		public final ThemedDialogBuilder setMessage(int iconId) {
			builder.setMessage(iconId);
			return this;
		}

		public final ThemedDialogBuilder setMessage(CharSequence message) {
			builder.setMessage(message);
			return this;
		}
	
		/**
		 * There is no way to set cancelable back to true here; without this call the builder's
		 * default applies.
		 */
		public final ThemedDialogBuilder setNotCancelable() {
			builder.setCancelable(false);
			return this;
		}

		/**
		 * This adapter is the one the wrapper later delegates to for text scaling.
		 */
		public final ThemedDialogBuilder setAdapter(ListAdapter adapter, DialogInterface.OnClickListener listener) {
			builder.setAdapter(adapter, listener);
			return this;
		}
		
		public final ThemedDialogBuilder setView(View custom) {
			builder.setView(custom);
			return this;
		}

		public final ThemedDialogBuilder setPositiveButton(int iconId, DialogInterface.OnClickListener listener) {
			builder.setPositiveButton(iconId, listener);
			return this;
		}
	
		public final ThemedDialogBuilder setNegativeButton(int iconId, DialogInterface.OnClickListener listener) {
			builder.setNegativeButton(iconId, listener);
			return this;
		}
	
		/**
		 * len gives the initial checked state of each item, matched to items by index.
		 */
		public final ThemedDialogBuilder setMultiChoiceItems(CharSequence[] items, boolean[] len, DialogInterface.OnMultiChoiceClickListener listener) {
			builder.setMultiChoiceItems(items, len, listener);
			return this;
		}
	
		/**
		 * Context used to read the size resources: the stored pre-Honeycomb context when present,
		 * otherwise the builder's themed wrapper.
		 */
		public final Context getContext() {
            if (null != context) return context;
			return builder.getContext();
		}
		public final ThemedDialogBuilder setOnDismissListener(DialogInterface.OnDismissListener listener) {
			builder.setOnDismissListener(listener);
			return this;
		}
	}

}
