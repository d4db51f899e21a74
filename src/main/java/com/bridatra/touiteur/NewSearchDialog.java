/*
 * Search dialog built on the composer base, where the user types a query and a switch picks text
 * search or user search, each opened as a new column in the host activity. The switch also swaps
 * the autocomplete adapter. In user mode it slides in a button that opens the typed profile, shown
 * and hidden through the two animation listener classes. The host must implement ColumnHost, and
 * the saved-search buttons also need it to be a ThreadCreator. submit trims the query, hides the
 * keyboard, opens the column and dismisses the dialog.
 */
package com.bridatra.touiteur;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bridatra.preferences.FontScale;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.touiteur.columns.ColumnRestorableTwitterSearchText;
import com.bridatra.touiteur.columns.ColumnRestorableTwitterSearchUser;
import com.bridatra.touiteur.log.PlumeLog;

/**
 * dialog to start a text search or a user search
 */
public class NewSearchDialog extends ComposerDialogFragment {

	private ProgressBar mProgressBar;
	private Thread searchThread;
	private CompoundButton switchOnOff;
	private TextView switchTextOff;
	private TextView switchTextOn;
	/**
	 * Package-visible so the show and hide animation listeners can change its visibility and
	 * enabled state.
	 */
	Button openProfileButton;
	
	boolean hasSearched = false;
	String lastQuery;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Dialog dlg = super.onCreateDialog(savedInstanceState);
		dlg.setTitle(android.R.string.search_go);
		return dlg;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Fails at attach time, because submit and the saved-search buttons cast the activity to
		// ColumnHost.
		if (!(getActivity() instanceof ColumnHost))
			throw new IllegalStateException("FragmentNewSearch can only work with an activity providing OutputFragmentHandler: "+getActivity());
	}
	
	@Override
	public final View createContentView(LayoutInflater inflater, Bundle savedInstanceState, ViewGroup container) {

		// The base class creates composer here, so every use of composer below must come after
		// this call.
		final View v = super.createContentView(inflater, savedInstanceState, container);

		mProgressBar = (ProgressBar) v.findViewById(R.id.search_progressBar);

		v.findViewById(R.id.ButtonSearchDo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NewSearchDialog.this.submit();
			}
		});

		v.findViewById(R.id.ButtonSearchDo).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				if (getActivity()!=null)
					showToast(getActivity(), view, getString(android.R.string.search_go));
				return true;
			}
		});

		TextView tv = (TextView) v.findViewById(R.id.buttonSavedSearch);
		UserPreferences.getInstance();
		// The size is the integer resource times the user's font scale, in sp. For example, 14
		// with scale 1.2 gives 16.8 sp.
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, getContext().getApplicationContext().getResources().getInteger(R.integer.search_view_type_text_size) * FontScale.getScale());
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PlumeLog.logInfo(NewSearchDialog.class, "present a list of all the saved searches");
				// The saved-search list is built in a busy dialog only when the host can run
				// background work, and this dialog is dismissed either way.
				if (getActivity() instanceof ThreadCreator) {
					hasSearched = true;
					BusyDialogs.buildBusyDialog(getActivity(), (ThreadCreator)getActivity(), new SavedSearchesColumn(v.getContext(), (ColumnHost)getActivity()));
				}
				NewSearchDialog.this.dismiss();
			}
		});

		View deleteButton = v.findViewById(R.id.buttonDelSavedSearch);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PlumeLog.logInfo(NewSearchDialog.class, "present a list of all the saved searches");
				if (getActivity() instanceof ThreadCreator) {
					BusyDialogs.buildBusyDialog(getActivity(), (ThreadCreator)getActivity(), new DeleteSearchAction(v.getContext(), (ColumnHost)getActivity()));
				}
				NewSearchDialog.this.dismiss();
			}
		});
		deleteButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				if (getActivity()!=null)
					showToast(getActivity(), view, getString(R.string.btn_delete_search));
				return true;
			}
		});

		// This replaces any send listener the base class set, so the keyboard's search action
		// submits here.
		composer.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId==EditorInfo.IME_ACTION_SEARCH) {
					NewSearchDialog.this.submit();
					return true;
				}
				return false;
			}
		});
		
		UserPreferences.getInstance();
		composer.setTextSize(TypedValue.COMPLEX_UNIT_SP, getContext().getApplicationContext().getResources().getInteger(R.integer.search_view_hint_text_size) * FontScale.getScale());
		composer.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) { /* do nothing */ }
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) { /* do nothing */ }

			@Override
			public void afterTextChanged(Editable s) {
				// Text can change after the dialog has left its activity, when getString would
				// fail, so the method returns early.
				if (getActivity()==null)
					return;

				if(s.length() > 0) {
					// An @ is prefixed only when the text has none. For example, bob shows the
					// label plus @bob, while @bob is shown as typed.
					if(s.toString().indexOf("@") < 0)
						openProfileButton.setText(getString(R.string.btn_search_open_profile) + " @" + s.toString());
					else
						openProfileButton.setText(getString(R.string.btn_search_open_profile) + " " + s.toString());
					// The button slides in from 1000 px to the left only in user mode and only if
					// it is not already visible. The show listener makes it visible when the
					// animation starts.
					if(openProfileButton.getVisibility() != View.VISIBLE) {
						if(switchOnOff.isChecked()) {
							Animation anim = new TranslateAnimation(-1000,0,0,0);
							anim.setDuration(500);
							anim.setFillBefore(true);
							anim.setAnimationListener(new ProfileButtonShowListener(NewSearchDialog.this));
							openProfileButton.startAnimation(anim);
						}
					}
				} else {
					// Emptied text slides a visible button off to the right by the display width,
					// and the hide listener sets it GONE and disabled when the animation ends.
					if(openProfileButton.getVisibility() == View.VISIBLE) {
						final Display display = getActivity().getWindow().getWindowManager().getDefaultDisplay();
						Animation anim = new TranslateAnimation(0,display.getWidth(),0,0);
						anim.setDuration(500);
						anim.setFillAfter(true);
						anim.setFillBefore(true);
						anim.setAnimationListener(new ProfileButtonHideListener(NewSearchDialog.this));
						openProfileButton.startAnimation(anim);
					}
				}
			}
		});
		
		composer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {			    
				// In user mode, a picked suggestion row is turned into text through the cursor
				// adapter, written into the composer and used to open that profile. In the other
				// branch, the composer text is used as it stands.
				if(switchOnOff.isChecked()) {				
					Intent i;
					if(createAdapter() instanceof PeerCursorAdapter) {
						CharSequence lookup = ((PeerCursorAdapter) createAdapter()).convertToString((Cursor) parent.getItemAtPosition(position));
						composer.setText(lookup.toString());
						i = ProfileTwitter.intentForScreenName(getActivity(), lookup.toString()); 
					}
					else {
						i = ProfileTwitter.intentForScreenName(getActivity(), composer.getText().toString()); 
					}
					
					if (i!=null)
						startActivity(i);
				}			
			}
		});

		// These views are looked up after the listeners above were attached, which works because
		// those listeners read them only when an event fires later.
		switchTextOff = (TextView) v.findViewById(R.id.switchTextOff);
		switchTextOn = (TextView) v.findViewById(R.id.switchTextOn);
		openProfileButton = (Button) v.findViewById(R.id.ButtonSearchOpenProfile);
		UserPreferences.getInstance();
		switchTextOff.setTextSize(TypedValue.COMPLEX_UNIT_SP, getContext().getApplicationContext().getResources().getInteger(R.integer.search_view_type_text_size) * FontScale.getScale());
		UserPreferences.getInstance();
		switchTextOn.setTextSize(TypedValue.COMPLEX_UNIT_SP, getContext().getApplicationContext().getResources().getInteger(R.integer.search_view_type_text_size) * FontScale.getScale());
		UserPreferences.getInstance();
		openProfileButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, getContext().getApplicationContext().getResources().getInteger(R.integer.search_view_type_text_size) * FontScale.getScale());
		
		openProfileButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {		
				
				Intent i = ProfileTwitter.intentForScreenName(getActivity(), composer.getText().toString()); 
				if (i!=null)
					startActivity(i);
			}		
		});
		
		switchOnOff = (CompoundButton) v.findViewById(R.id.SwitchSearch);
		switchOnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				if (getActivity()==null)
					return;
											
				// Checked means user search: the label colours swap, and if text is already
				// present the profile button slides in with an @ label.
				if(isChecked) {
					switchTextOff.setTextColor(getResources().getColor(R.color.plume_switch_newsearch_off));
					switchTextOn.setTextColor(getResources().getColor(R.color.plume_switch_newsearch_on));
					if(composer.getText().length() > 0) {
						openProfileButton.setText(getString(R.string.btn_search_open_profile) + " @" + composer.getText().toString());
						Animation anim = new TranslateAnimation(-1000,0,0,0);
						anim.setDuration(500);
						anim.setFillBefore(true);					
						anim.setAnimationListener(new ProfileButtonShowListener(NewSearchDialog.this));
						openProfileButton.startAnimation(anim);
					}
				} else {
					switchTextOff.setTextColor(getResources().getColor(R.color.plume_switch_newsearch_on));
					switchTextOn.setTextColor(getResources().getColor(R.color.plume_switch_newsearch_off));
					if(openProfileButton.getVisibility() == View.VISIBLE) {
						final Display display = getActivity().getWindow().getWindowManager().getDefaultDisplay();
						Animation anim = new TranslateAnimation(0,display.getWidth(),0,0);
						anim.setDuration(500);
						anim.setFillAfter(true);
						anim.setFillBefore(true);	
						anim.setAnimationListener(new ProfileButtonHideListener(NewSearchDialog.this));
						openProfileButton.startAnimation(anim);
					}
				}
				// The adapter is rebuilt on every toggle so that suggestions match the new mode.
				composer.setAdapter(createAdapter());				
			}
		});

		composer.setAdapter(createAdapter());
		composer.setDropDownBackgroundResource(R.drawable.popup_background);
		// Tablets get a transparent window background, and other devices get the grey one.
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Touiteur.isTablet?Color.TRANSPARENT:Touiteur.appContext.getResources().getColor(R.color.plume_grey_bg)));
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		return v;
	}

	@Override
	public void onDestroyView() {
		// Clears this dialog's editor listener before the base class releases the composer, and
		// interrupts any search thread still held.
		if (composer!=null)
			composer.setOnEditorActionListener(null);

		if (searchThread!=null) {
			searchThread.interrupt();
			searchThread = null;
		}

		super.onDestroyView();
	}

	@Override
	protected final int getLayoutId() {
		return R.layout.new_search;
	}

	private<T extends ListAdapter & Filterable> T createAdapter() {
		// Returns a new adapter on each call: cursor-backed peer suggestions in user mode,
		// otherwise Twitter peer suggestions. The intersection type lets the result go straight
		// into setAdapter.
		if(switchOnOff.isChecked())
			return (T) new PeerCursorAdapter<>(getHostActivity(), TwitterNetwork.class, null);
		else
			return (T) new TwitterPeerAdapter(getHostActivity());
	}

	@Override
	protected final void submit() {
		
		// A blank query does nothing. For example, three spaces trim to empty and return before
		// the progress bar appears.
		if (composer!=null && TextUtils.isEmpty(composer.getText().toString().trim()))
			return;
		
		if (getActivity()!=null) {
			final InputMethodManager keyboard = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			keyboard.hideSoftInputFromWindow(composer.getWindowToken(), 0);
		}
		
		mProgressBar.setVisibility(View.VISIBLE);
		
		if (composer!=null) {
			final String query = composer.getText().toString().trim();
			if (TextUtils.isEmpty(query))
				return;
			
			lastQuery = query;
			
			// The switch state is read from the view again: off opens a text search column with
			// token -1, on opens a user search column for the query.
			if(!((CompoundButton) getView().findViewById(R.id.SwitchSearch)).isChecked()) {
				ColumnRestorableTwitterSearchText searchFragment = new ColumnRestorableTwitterSearchText(new SearchToken(query, -1L));
				((ColumnHost) getActivity()).openColumn(searchFragment);
			} else {
				ColumnRestorableTwitterSearchUser searchFragment = new ColumnRestorableTwitterSearchUser(query);
				((ColumnHost) getActivity()).openColumn(searchFragment);
			}

			// On Android 8.0 and later, dismissal and hiding the progress bar wait 800 ms. Earlier
			// versions dismiss at once.
			if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						NewSearchDialog.this.dismiss();
						mProgressBar.setVisibility(View.GONE);
					}
				}, 800);
			} else {
				dismiss();
			}
		}
	}
}
