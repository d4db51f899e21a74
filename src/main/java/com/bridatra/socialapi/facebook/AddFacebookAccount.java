/*
 * Adds a Facebook account to the app through the Facebook SDK login flow, then saves it through
 * the shared account provider. Callers start it with an intent from getAddIntent carrying the
 * permissions to request. onStart consumes those permissions once and starts the login.
 * onActivityResult feeds the login result back through the callback manager into onSuccess.
 * onSuccess checks the token against the Graph user on a background thread. It fills resultData
 * with the user or a failure reason and finishes with RESULT_OK only once the account is stored.
 */
package com.bridatra.socialapi.facebook;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import co.tophe.HttpException;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.bridatra.AppLifecycle;
import com.bridatra.facebook.FacebookServerException;
import com.bridatra.socialapi.AccountAuthActivity;
import com.bridatra.socialapi.SocialApi;
import com.bridatra.socialapi.AppLogger;
import com.bridatra.touiteur.R;

import java.util.Arrays;

public class AddFacebookAccount extends AccountAuthActivity implements FacebookCallback<LoginResult> {

    /**
     * Intent extra key for the String[] of requested permissions; onStart removes it after
     * starting the login.
     */
    private static final String EXTRA_PERMISSIONS = "permissions";
    
    public static Intent getAddIntent(Context context, String[] permissions) {
        Intent intent = new Intent(context, AddFacebookAccount.class);
        intent.putExtra(EXTRA_PERMISSIONS, permissions);
        return intent;
    }

    /**
     * Requests every permission in FacebookPermissions.ALL.
     */
    public static Intent getAddIntent(Context context) {
        Intent intent = new Intent(context, AddFacebookAccount.class);
        intent.putExtra(EXTRA_PERMISSIONS, FacebookPermissions.ALL);
        return intent;
    }

    /**
     * Created in onCreate and used by onStart, onActivityResult and onDestroy, so it must exist
     * before any of them runs.
     */
    CallbackManager callbackManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLogger.getLogger().d("PlumeSocial", "onCreate facebook account");
        super.onCreate(savedInstanceState);
        AppLifecycle.register(this);

        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.addfbaccount);

        // Clears all WebView cookies, so the login starts without a browser session left from an
        // earlier sign-in.
        CookieSyncManager cookieSyncMngr=CookieSyncManager.createInstance(this);
        CookieManager.getInstance().removeAllCookie();
        CookieManager.getInstance().setAcceptCookie(true);
        cookieSyncMngr.sync();
        
        callbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {

                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // A null result is ignored. Otherwise a new LoginResult keeping only the
                        // access token, with null permission sets, goes to the activity's own
                        // onSuccess.
                        if (loginResult != null) {
                            AddFacebookAccount.this.onSuccess(new LoginResult(loginResult.getAccessToken(), null, null));
                        }
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onError(FacebookException exception) {
                    }
                });
    }
    
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so the next onStart sees the permissions of the newest
        // request.
        setIntent(intent);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getIntent()!=null && getIntent().hasExtra(EXTRA_PERMISSIONS)) {
            String[] permissions = getIntent().getStringArrayExtra(EXTRA_PERMISSIONS);

            // Registers this activity as the login callback on the same manager just before
            // logging in.
            LoginManager.getInstance().registerCallback(callbackManager,
                    this);

            // Any permission starting with "publish" switches to a login that takes publish
            // permissions; the served SDK refuses read ones in a publish-only login, logIn takes both.
            boolean wantsPublish = false;
            // For example, {"email", "publish_actions"} sets wantsPublish, while {"email"} alone
            // leads to logInWithReadPermissions.
            for (String permission : permissions) {
                if (permission.startsWith("publish")) {
                    wantsPublish = true;
                }
            }
            if (wantsPublish)
                LoginManager.getInstance().logIn(this, Arrays.asList(permissions));
            else
                LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList(permissions));

            // Removing the extra keeps a later onStart, such as when the login screen returns,
            // from starting a second login.
            getIntent().removeExtra(EXTRA_PERMISSIONS);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Without this forwarding the login result never reaches the registered callback, so
        // onSuccess would not run.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
    
	@Override
	public void onDestroy() {
		super.onDestroy();
		AppLifecycle.unregister(this);
        // Detaches the callback manager from the process-wide LoginManager when the activity goes
        // away.
        LoginManager.getInstance().unregisterCallback(callbackManager);
    }
	
	/**
	 * Shows the R.string.auth_fb_failed message through the touit helper and closes the activity.
	 */
	private void exitWithError() {
		SocialApi.getTouitHelper().perform(AddFacebookAccount.this, R.string.auth_fb_failed);
		finish();
	}

    @Override
    public void onSuccess(final LoginResult values) {
        final String token = values.getAccessToken().getToken();
        // Runs on its own thread because getLocalUser makes an HTTP call, which can throw
        // HttpException.
        new Thread() {
            @Override
            public void run() {
                try {
                    if (TextUtils.isEmpty(token)) {
                        AppLogger.getLogger().d("PlumeSocial", "missing facebook token");
                        resultData.putExtra("com.bridatra.socialapi.account.extra.reason", "fb_empty_token");
                        return;
                    }

                    // Builds a temporary account with no user, only to sign the Graph request with
                    // the new token.
                    FacebookAccount account = new FacebookAccount(null, null, token);
                    account.setAuthorized(true);
                    AppLogger.getLogger().v("PlumeSocial", "got temp facebook account "+account);
                    FacebookUser me = account.client.getLocalUser();
                    // A missing user or a user with an empty id is reported as "fb_user_failed".
                    // No account is saved in that case.
                    if (me==null || TextUtils.isEmpty(me.id)) {
                        AppLogger.getLogger().v("PlumeSocial", "facebook gave no user "+me);
                        resultData.putExtra("com.bridatra.socialapi.account.extra.reason", "fb_user_failed");
                    } else {
                        UserFacebook meUser = new UserFacebook(me, null);
                        AppLogger.getLogger().v("PlumeSocial", "facebook gave user "+meUser);
                        resultData.putExtra("com.bridatra.socialapi.account.extra.user", meUser);
                        // Stores the account under the user's screen name with the token. A null
                        // return means the database write failed, which is recorded as
                        // "fb_db_failed".
                        FacebookAccount savedAccount = (FacebookAccount) SocialApi.getAccountProvider().addAccount(meUser, meUser.getScreenName(), token);
                        if (savedAccount!=null) {
                            setResult(RESULT_OK, resultData);
                            finish();
                        } else {
                            AppLogger.getLogger().v("PlumeSocial", "facebook could not set user in DB");
                            resultData.putExtra("com.bridatra.socialapi.account.extra.reason", "fb_db_failed");
                        }
                    }

                } catch (FacebookServerException e) {
                    // Temporary server failures are only logged at info level and set no reason.
                    // Other failures record Facebook's error type, or "fb_error" when it is empty.
                    if (e.isTemporaryFailure()) {
                        AppLogger.getLogger().i("PlumeSocial", "FacebookError getting the authorized account", e);
                    } else {
                        AppLogger.getLogger().e("PlumeSocial", "FacebookError getting the authorized account", e);
                        String errorType = e.getFacebookError().getErrorType();
                        if (!TextUtils.isEmpty(errorType))
                            resultData.putExtra("com.bridatra.socialapi.account.extra.reason", errorType);
                        else
                            resultData.putExtra("com.bridatra.socialapi.account.extra.reason", "fb_error");
                    }
                    exitWithError();
                } catch (HttpException e) {
                    // HTTP failures are logged by severity but add no reason extra before exiting.
                    if (e.isTemporaryFailure()) {
                        AppLogger.getLogger().i("PlumeSocial", "HTTP error getting the authorized account", e);
                    } else {
                        AppLogger.getLogger().e("PlumeSocial", "HTTP error getting the authorized account", e);
                    }
                    exitWithError();
                }
            }
        }.start();
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onError(FacebookException e) {
    }
}
