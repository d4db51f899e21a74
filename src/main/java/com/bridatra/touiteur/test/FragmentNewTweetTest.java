/*
 * Instrumentation test that launches TouiteurMain, shows a FragmentNewTweet dialog in
 * direct-message mode over it during setUp, and checks that the activity and its support fragment
 * manager exist.
 */
package com.bridatra.touiteur.test;

import androidx.fragment.app.FragmentActivity;
import android.test.ActivityInstrumentationTestCase2;

import com.bridatra.touiteur.FragmentNewTweet;
import com.bridatra.touiteur.TouiteurMain;

public class FragmentNewTweetTest extends ActivityInstrumentationTestCase2<TouiteurMain> {

	public FragmentNewTweetTest() {
		super(TouiteurMain.class);
	}

	private FragmentActivity activity;

	@Override
	protected void setUp() throws Exception {
		// getActivity launches the activity on first call.
		this.activity = getActivity();
		FragmentNewTweet fnt = new FragmentNewTweet();
		fnt.showDMRecipient();
		fnt.show(this.activity.getSupportFragmentManager(), "newTweet");
		fnt.getActivity();
		super.setUp();
	}

	public void testPreConditions() {
		assertNotNull(this.activity);
		assertNotNull(this.activity.getSupportFragmentManager());
	}

}
