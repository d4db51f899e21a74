/*
 * A search dialog built on the autocomplete base, with a switch that chooses between text search
 * (off) and user search (on). The switch sets the suggestion adapter, the label colors and whether
 * an "open profile" button slides in or out. doAction turns the trimmed text into a text or user
 * search column and passes it to the host activity as an OutputColumnHandler, then dismisses the
 * dialog. Two buttons open saved-search or delete-search lists when the activity is a
 * BackgroundRunner. The host activity must implement OutputColumnHandler, which is checked once
 * the activity is created.
 */
package com.bridatra.touiteur;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.touiteur.columns.ColumnRestorableTwitterSearchText;
import com.bridatra.touiteur.columns.ColumnRestorableTwitterSearchUser;
import com.bridatra.touiteur.log.TouiteurLog;

public class FragmentNewSearch extends FragmentAutoComplete {

	private Thread searchThread;

	private CompoundButton searchSwitch;
	private ProgressBar progressBar;
	private TextView labelOff;
	private TextView labelOn;
	private Button openProfileButton;

    @Override
    @LayoutRes
    protected int getAutocompleteLayout() {
        return R.layout.new_search;
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// doAction casts the activity to OutputColumnHandler, so a host without that interface is
		// rejected here rather than at the first search.
		if (!(getActivity() instanceof OutputColumnHandler))
			throw new IllegalStateException("FragmentNewSearch can only work with an activity providing OutputFragmentHandler: "
					+ getActivity());
	}

    @Override
	public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState, ViewGroup container) {
        // The base call creates mAutoCompleteText; the Search listener set below replaces any Send
        // listener it installed, since a view holds only one editor action listener.
        View dialogView = super.onCreateView(inflater, savedInstanceState, container);

		progressBar = (ProgressBar) dialogView.findViewById(R.id.search_progressBar);

		dialogView.findViewById(R.id.ButtonSearchDo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doAction();
			}
		});
		// A long press shows the button's label as a toast beside it and consumes the event, so no
		// click follows.
		dialogView.findViewById(R.id.ButtonSearchDo).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
                if( getActivity()!=null ) {
                    showButtonToast(getActivity(), v, getString(android.R.string.search_go));
                }
				return true;
			}
		});

		dialogView.findViewById(R.id.buttonSavedSearch).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TouiteurLog.i(FragmentNewSearch.class, "present a list of all the saved searches");
				// The saved-search list opens only under a BackgroundRunner activity, but this
				// dialog is dismissed in either case.
				if (FragmentNewSearch.this.getActivity() instanceof BackgroundRunner) {
					DialogWithRefresh.display(FragmentNewSearch.this.getActivity(), (BackgroundRunner) FragmentNewSearch.this.getActivity(),
							new SavedSearchDWR(v.getContext(), (OutputColumnHandler) FragmentNewSearch.this.getActivity()));
				}
				FragmentNewSearch.this.dismiss();
			}
		});
		final View btnDeleteSearch = dialogView.findViewById(R.id.buttonDelSavedSearch);
		btnDeleteSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TouiteurLog.i(FragmentNewSearch.class, "present a list of all the saved searches");
				// Same flow as the saved-search button, but shows the list for deleting saved
				// searches.
				if (FragmentNewSearch.this.getActivity() instanceof BackgroundRunner) {
					DialogWithRefresh.display(FragmentNewSearch.this.getActivity(), (BackgroundRunner) FragmentNewSearch.this.getActivity(),
							new DeleteSearchDWR(v.getContext(), (OutputColumnHandler) FragmentNewSearch.this.getActivity()));
				}
				FragmentNewSearch.this.dismiss();
			}
		});
		btnDeleteSearch.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
                if( getActivity()!=null ) {
                    showButtonToast(getActivity(), v, getString(R.string.btn_delete_search));
                }
				return true;
			}
		});
        mAutoCompleteText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int i, KeyEvent event) {
                boolean result = false;
                // Only the Search action is handled; any other action returns false and keeps the
                // default handling.
                if( i==EditorInfo.IME_ACTION_SEARCH ) {
                    doAction();
                    result = true;
                }
                return result;
            }
        });
        mAutoCompleteText.addTextChangedListener(new TextWatcher(){
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // openProfileButton and searchSwitch are assigned further down in onCreateView,
                // and text changes only arrive once it has returned. Example: typing "bob" with
                // the switch on labels the button with the open-profile text plus " @bob" and
                // slides it in; clearing the field slides it out.
                if (getActivity()!=null) {
                    if (editable.length() > 0) {
                        openProfileButton.setText(getString(R.string.btn_search_open_profile)+" @"+editable.toString());
                        if (openProfileButton.getVisibility()!=View.VISIBLE && searchSwitch.isChecked()) {
                            showOpenProfileButton();
                        }
                    } else if (openProfileButton.getVisibility() == View.VISIBLE) {
                        hideOpenProfileButton();
                    }
                }
            }
        });
        mAutoCompleteText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With the switch on, createSuggestionAdapter builds a fresh PeerAdapter here,
                // used only to convert the clicked cursor row to a name. That name replaces the
                // field text and its profile is opened if an intent can be built.
                if (searchSwitch.isChecked()) {
                    Intent intentView;
                    if (createSuggestionAdapter() instanceof PeerAdapter) {
                        String name = ((PeerAdapter) createSuggestionAdapter()).convertToString((Cursor) parent.getItemAtPosition(position)).toString();
                        mAutoCompleteText.setText(name);
                        intentView = ProfileTwitter.getIntentView(getActivity(), name);
                    } else {
                        intentView = ProfileTwitter.getIntentView(getActivity(), mAutoCompleteText.getText().toString());
                    }
                    if (intentView != null)
                        startActivity(intentView);
                }
            }

        });

		labelOff = (TextView) dialogView.findViewById(R.id.switchTextOff);
		labelOn = (TextView) dialogView.findViewById(R.id.switchTextOn);
        openProfileButton = (Button)dialogView.findViewById(R.id.ButtonSearchOpenProfile);
        openProfileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the profile named by the whole field text; with no intent nothing starts.
                Intent intentView = ProfileTwitter.getIntentView(getActivity(), mAutoCompleteText.getText().toString());
                if (intentView!=null)
                    startActivity(intentView);
            }
        });

		searchSwitch = (CompoundButton) dialogView.findViewById(R.id.SwitchSearch);
		searchSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (getActivity()!=null) {
                    // On swaps the label colors to highlight user mode and shows the button only
                    // when there is text; off swaps them back and slides the button out if it is
                    // visible.
                    if (isChecked) {
                        labelOff.setTextColor(getResources().getColor(R.color.plume_switch_newsearch_off));
                        labelOn.setTextColor(getResources().getColor(R.color.plume_switch_newsearch_on));
                        if (mAutoCompleteText.getText().length()>0) {
                            openProfileButton.setText(getString(R.string.btn_search_open_profile)+" @"+mAutoCompleteText.getText().toString());
                            showOpenProfileButton();
                        }
                    } else {
                        labelOff.setTextColor(getResources().getColor(R.color.plume_switch_newsearch_on));
                        labelOn.setTextColor(getResources().getColor(R.color.plume_switch_newsearch_off));
                        if (openProfileButton.getVisibility() == View.VISIBLE)
                            hideOpenProfileButton();
                    }
                    // The adapter is rebuilt on every toggle so suggestions match the new mode.
                    mAutoCompleteText.setAdapter(createSuggestionAdapter());
                }
			}
		});

		// Must come after searchSwitch is assigned, because createSuggestionAdapter reads its
		// checked state.
		mAutoCompleteText.setAdapter(createSuggestionAdapter());
		mAutoCompleteText.setDropDownBackgroundResource(R.drawable.popup_background);
		return dialogView;
	}

    private void showOpenProfileButton() {
        // Slides in from 1000 px to the left over 500 ms. The button is made visible before the
        // animation starts so it is drawn during it, and it is enabled again in onAnimationStart.
        final TranslateAnimation slidein = new TranslateAnimation(-1000, 0, 0, 0);
        slidein.setDuration(500);
        slidein.setFillBefore(true);
        slidein.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                openProfileButton.setVisibility(View.VISIBLE);
                openProfileButton.setEnabled(true);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        openProfileButton.setVisibility(View.VISIBLE);
        openProfileButton.startAnimation(slidein);
    }

    private void hideOpenProfileButton() {
        // Slides right by the display width over 500 ms. Fill-after keeps it off screen until
        // onAnimationEnd sets it GONE and disables it.
        final TranslateAnimation slideout = new TranslateAnimation(0, getActivity().getWindow().getWindowManager().getDefaultDisplay().getWidth(), 0, 0);
        slideout.setDuration(500);
        slideout.setFillAfter(true);
        slideout.setFillBefore(true);
        slideout.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                openProfileButton.setVisibility(View.GONE);
                openProfileButton.setEnabled(false);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        openProfileButton.startAnimation(slideout);
    }

    @Override
	@NonNull
	public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(android.R.string.search_go);
		return dialog;
	}

    @Override
	public void onDestroyView() {
        // The editor listener is removed here; the base class then clears the other listeners, the
        // tokenizer, the adapter and the field itself.
        if( mAutoCompleteText!=null ) {
            mAutoCompleteText.setOnEditorActionListener(null);
        }

		if (searchThread != null) {
			searchThread.interrupt();
			searchThread = null;
		}
		super.onDestroyView();
	}

    @SuppressWarnings("unchecked")
    private <T extends ListAdapter & Filterable> T createSuggestionAdapter() {
		// Requires searchSwitch to be set. On gives a PeerAdapter over TwitterNetwork peers; off
		// gives a PeerAndHashtagAdapter. The type bound lets the result go straight to setAdapter.
		if (this.searchSwitch.isChecked()) {
			return (T) new PeerAdapter<>(getDialogActivity(), TwitterNetwork.class, null);
		}
		return (T) new PeerAndHashtagAdapter(getDialogActivity(), null);
	}

    @Override
	protected void doAction() {
        if (getActivity()!=null) {
            // The keyboard is hidden only while attached, since the activity supplies the input
            // method service.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mAutoCompleteText.getWindowToken(), 0);
        }
        progressBar.setVisibility(View.VISIBLE);
        if (mAutoCompleteText!=null) {
            // Example: "  cats " becomes "cats". Whitespace-only input becomes empty, so no column
            // is created and the dialog stays open.
            final String search = mAutoCompleteText.getText().toString().trim();

            if (!TextUtils.isEmpty(search)) {

                CompoundButton sw = (CompoundButton) getView().findViewById(R.id.SwitchSearch);
                // Off builds a text search column from SearchInfo(search, -1); on builds a user
                // search column for the same text.
                if (!sw.isChecked()) {
                    ColumnRestorableTwitterSearchText col = new ColumnRestorableTwitterSearchText(new SearchInfo(search, -1));
                    ((OutputColumnHandler) getActivity()).handleOutputColumn(col);
                } else {
                    ColumnRestorableTwitterSearchUser col = new ColumnRestorableTwitterSearchUser(search);
                    ((OutputColumnHandler) getActivity()).handleOutputColumn(col);
                }

                // On API 26 and up the dismiss waits 800 ms, and the progress bar is hidden at
                // that point; on older versions the dialog is dismissed at once.
                if (Build.VERSION.SDK_INT>=26) {
                    Handler dismissHandler = new Handler();
                    dismissHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dismiss();
                            progressBar.setVisibility(View.GONE);
                        }
                    }, 800);
                } else
                    dismiss();
            }
        }
    }
}
