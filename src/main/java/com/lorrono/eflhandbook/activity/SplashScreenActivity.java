/*
 * Shows the splash layout, then sends the user to MainActivity, either after a short timed delay
 * or after re-checking a saved login against a remote web service. When a network is present at
 * launch, in-app billing setup starts asynchronously. The billing helper's inventory query then
 * writes or clears the "isPremium" flag in the "billingPreferences" store, and a purchases-updated
 * broadcast runs that query again. For a logged-in user, a stored "validationCount" decides
 * whether this launch just waits out the timer or runs ValidateUserAsyncTask. That task fetches a
 * nonce, exchanges the saved credentials for a user id, then checks the user's role, and on a
 * handled failure it clears the saved login and shows a message with a continue button.
 */
package com.lorrono.eflhandbook.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.lorrono.eflhandbook.MainActivity;
import com.lorrono.eflhandbook.R;
import com.lorrono.eflhandbook.utility.IabBroadcastReceiver;
import com.lorrono.eflhandbook.utility.IabHelper;
import com.lorrono.eflhandbook.utility.IabResult;
import com.lorrono.eflhandbook.utility.Inventory;
import com.lorrono.eflhandbook.utility.Purchase;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Implements IabBroadcastListener so the receiver registered after billing setup can call
 * receivedBroadcast, which queries inventory again.
 */
public class SplashScreenActivity extends Activity implements IabBroadcastReceiver.IabBroadcastListener {

    /**
     * Holds the result of the latest inventory query; other screens read the persisted "isPremium"
     * preference instead, such as TopicListPopupActivity.
     */
    public boolean isPremium = false;
    /**
     * checkLogin calls these endpoints in this order: the nonce, then the auth cookie using that
     * nonce and the saved credentials, then the user role using the returned id.
     */
    private static final String GET_NONCE_URL = "https://service.example/api/get_nonce/?controller=auth&method=generate_auth_cookie";
    private static final String GET_AUTH_COOKIE_URL = "https://service.example/api/user/generate_auth_cookie/";
    private static final String GET_USER_ROLE_URL = "https://service.example/api/user/get_user_role/";
    /**
     * Assigned in onCreate and assigned again by userIsLoggedIn; holds the login flag, the saved
     * credentials and the validation counter.
     */
    private SharedPreferences billingPreferences;
    /**
     * Created only when a network is present at launch, so it stays null when offline and becomes
     * null again after onDestroy; the billing callbacks check it through getHelper.
     */
    private IabHelper mHelper;
    /**
     * Registered only after billing setup succeeds, which is why onDestroy unregisters it only
     * when non-null.
     */
    public IabBroadcastReceiver iabBroadcastReceiver;
    /**
     * Delay in milliseconds, passed to Handler.postDelayed, before the timed splash opens
     * MainActivity.
     */
    private static int SPLASH_TIME_OUT = 600;
    /**
     * Number of online launches by a logged-in user that skip remote validation; onCreate counts
     * it down by one per launch and validates when it reads 0.
     */
    private static final int VALIDATION_COUNTER_DEFAULT = 30;
    private ProgressBar progressBar;
    private TextView validationFailureMessage;
    private Button continueButton;
    private FirebaseAnalytics mFirebaseAnalytics;

    public SplashScreenActivity() {
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    public IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // getHelper returns null once onDestroy has disposed the helper, so a late callback
            // exits here without touching stored state.
            if (getHelper() == null) return;

            // On failure the stored premium flag is left unchanged and only a dialog is shown.
            if (result.isFailure()) {
                showErrorDialog("Failed to query inventory: " + result);
                return;
            }

            // Do we have the premium upgrade?
            Purchase premiumPurchase = inventory.getPurchase("premium");
            // Owning the "premium" item sets the field to true; if that purchase is absent the
            // field becomes false.
            if (premiumPurchase != null) {
                premiumPurchase.getDeveloperPayload();
                isPremium = true;
            } else {
                isPremium = false;
            }
            // Call method to upgrade user
            if (isPremium) {
                setPremiumUser();
            } else if (getSharedPreferences("billingPreferences", Context.MODE_PRIVATE).getBoolean("isPremium", false)) {
                Bundle params = new Bundle();
                params.putString(FirebaseAnalytics.Param.ITEM_NAME, "User Downgraded");
                getFirebaseAnalytics().logEvent("Downgrade", params);
                setUserToBasic();
            }
        }
    };

    @NonNull
    private String buildPublicKey() {
        // Concatenates three string resources in this order; IabHelper verifies purchase
        // signatures with the result, so both the order and the content of each part matter.
        return getResources().getString(R.string.goose1)
                + getResources().getString(R.string.goose2)
                + getResources().getString(R.string.goose3);
    }

    /**
     * Makes three network calls in sequence on the calling thread and returns true only when every
     * step succeeds; it is run from ValidateUserAsyncTask.doInBackground, off the UI thread.
     */
    private boolean checkLogin() {
        //If the network is not available try again another day
        if (isNetworkAvailable()) {
            String nonce = generateNonce();
            // User is logged in, call getAuthorizedUser with saved user values
            if (!TextUtils.isEmpty(nonce)) {
                // Missing entries default to empty strings, which are still URL-encoded and sent.
                String username = billingPreferences.getString("userName", "");
                String password = billingPreferences.getString("password", "");
                String authCookie = getAuthorizedUser(username, password, nonce);
                //No authCookie so the attempt failed..
                if (authCookie.contentEquals("error")) {
                    return false;
                } else {
                    //User is Authenticated, now see who they are!
                    return validateMember(authCookie);
                }
            } else {
                return false;
            }
        } else {
            return false;
        }

    }

    private void hideProgressBar() {
        // Wrapped in runOnUiThread so it can be called from any thread, like the other view
        // updates in this class.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //Hide the Progress Bar
                progressBar.setAlpha(1f);
                progressBar.setVisibility(View.INVISIBLE);
                progressBar.animate().alpha(0.0f).setDuration(500);
            }
        });
    }

    /**
     * Starts the bar fully transparent, makes it visible, then fades it in over 500 ms on the UI
     * thread.
     */
    private void showProgressBar() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //Show the Progress Bar
                progressBar.setAlpha(0f);
                progressBar.setVisibility(View.VISIBLE);
                progressBar.animate().alpha(1.0f).setDuration(500);
            }
        });
    }

    /**
     * Reads only the first line of the response and parses it as JSON. Any exception, such as no
     * connection, invalid JSON or a missing "nonce" key, is swallowed, and the method returns
     * "error".
     */
    private String generateNonce() {
        String nonce = "error";
        try {
            URL getNonceURL = new URL(GET_NONCE_URL);
            HttpURLConnection conn = (HttpURLConnection) getNonceURL.openConnection();
            BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String response = rd.readLine();

            JSONObject jObject = new JSONObject(response);
            nonce = jObject.getString("nonce");
        } catch (Exception e) {
        }

        return nonce;
    }

    /**
     * Sends the nonce and the URL-encoded credentials as query parameters. When "status" is "ok",
     * it returns the "id" of the nested "user" object; every other outcome returns "error".
     */
    private String getAuthorizedUser(String username, String password, String nonce) {
        String authCookie = "error";
        try {
            String getAuthCookieString = "?nonce=" + nonce + "&username=" + URLEncoder.encode(username, "utf-8") + "&password=" + URLEncoder.encode(password, "utf-8");
            URL getAuthCookieURL = new URL(GET_AUTH_COOKIE_URL + getAuthCookieString);
            HttpURLConnection conn = (HttpURLConnection) getAuthCookieURL.openConnection();
            BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String response = rd.readLine();

            JSONObject jObject = new JSONObject(response);
            String status = jObject.getString("status");
            if (status.contentEquals("ok")) {
                String user = jObject.getString("user");
                // The "user" value is read as text and parsed again, which yields the nested
                // object's fields.
                JSONObject userObject = new JSONObject(user);
                authCookie = userObject.getString("id");
            } else if (status.contentEquals("error")) {
                String error = jObject.getString("error");
                JSONObject errorObject = new JSONObject(error);
                String errorMessage;
                Bundle params;
                //User's login info was not correct
                if (!errorObject.isNull("incorrect_password")) {
                    errorMessage = "Login failed. Your password may have been updated. Please login again to access Pro features.";
                }
                //User is logged in on 3 other devices
                else if (!errorObject.isNull("max_simultaneous_logins")) {
                    errorMessage = "Login failed. You are currently logged in on 3 other devices. Please log out of one and try again.";
                    params = new Bundle();
                    getFirebaseAnalytics().logEvent("max_login_failure_from_splash", params);
                } else {
                    return authCookie;
                }
                // Shows the message and the continue button, then wipes the saved login so that
                // userIsLoggedIn is false on the next launch.
                setLoginFailureMessage(errorMessage);
                setUserToLoggedOut();
                return authCookie;
            }

        } catch (Exception e) {
        }

        return authCookie;
    }

    /**
     * Treats only the three "s2member_level" roles and "administrator" as Pro. On success it logs
     * an event and opens MainActivity itself, so the caller only receives true. A network or parse
     * error returns false without showing any message.
     */
    private boolean validateMember(String user_id) {
        try {
            String getUserRoleString = "?user_id=" + user_id;
            URL getUserRoleURL = new URL(GET_USER_ROLE_URL + getUserRoleString);
            HttpURLConnection conn = (HttpURLConnection) getUserRoleURL.openConnection();
            BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String response = rd.readLine();

            JSONObject jObject = new JSONObject(response);
            String userRole = jObject.getString("user_role");
            //User is no longer a Pro member
            if (!userRole.contentEquals("s2member_level1") &&
                    !userRole.contentEquals("s2member_level2") &&
                    !userRole.contentEquals("s2member_level3") &&
                    !userRole.contentEquals("administrator")
                    ) {
                // A role outside the accepted set shows the message and clears the saved login,
                // just like a rejected password.
                setLoginFailureMessage("This account no longer has access to Pro features. Please update your membership.");
                setUserToLoggedOut();
                return false;
            }
            Bundle params = new Bundle();
            getFirebaseAnalytics().logEvent("validation_success_android", params);
            Intent i = new Intent(SplashScreenActivity.this, MainActivity.class);
            SplashScreenActivity.this.startActivity(i);
            //Everything is fine, you're still a pro!
            return true;

        } catch (Exception e) {
        }

        return false;
    }

    private void launchTimedSplashScreen() {
        // The Handler binds to the looper of the calling thread, here the main thread from
        // onCreate. Finishing the splash after starting MainActivity keeps Back from returning to
        // it.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                // This method will be executed once the timer is over
                // Start your app main activity
                Intent i = new Intent(SplashScreenActivity.this, MainActivity.class);
                SplashScreenActivity.this.startActivity(i);

                // close this activity
                SplashScreenActivity.this.finish();
            }
        }, SPLASH_TIME_OUT);
    }

    /**
     * True only when an active network exists and reports itself connected; the endpoints
     * themselves are not probed.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Billing setup below runs asynchronously and independently of the login branch. Users who
        // are not logged in always get the timed splash.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        billingPreferences = getApplication().getSharedPreferences("billingPreferences", Context.MODE_PRIVATE);
        progressBar = (ProgressBar) findViewById(R.id.splash_progress_bar);
        validationFailureMessage = (TextView) findViewById(R.id.splash_failure_message);
        continueButton = (Button) findViewById((R.id.splash_continue_button));
        // The button is made visible by setLoginFailureMessage after a handled validation failure;
        // tapping it opens MainActivity.
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(SplashScreenActivity.this, MainActivity.class);
                SplashScreenActivity.this.startActivity(i);
            }
        });
        // Start the in-app Billing steps
        if (isNetworkAvailable()) {
            setupInAppBilling();
        }

        if (userIsLoggedIn()) {
            // Offline logged-in users skip validation, and the counter is left untouched.
            if (!isNetworkAvailable()) {
                launchTimedSplashScreen();
                return;
            }

            if (billingPreferences.contains("validationCount")) {
                // Example: a stored 1 is decremented to 0, the timed splash runs and 0 is saved;
                // on the next launch the 0 selects validation and 30 is saved instead.
                Integer validationCounter = billingPreferences.getInt("validationCount", 0);
                if (validationCounter > 0) {
                    validationCounter--;
                    launchTimedSplashScreen();
                } else {
                    //Reset the Validation Counter
                    validationCounter = VALIDATION_COUNTER_DEFAULT;
                    // This branch has no timed launch; navigation comes from validateMember on
                    // success or from the continue button.
                    validateUserRole();
                }
                SharedPreferences.Editor editor = billingPreferences.edit();
                editor.putInt("validationCount", validationCounter);
                // commit writes synchronously, so the new counter is stored before onCreate
                // returns.
                editor.commit();
                return;
            } else {
                //Create the Validation Counter
                SharedPreferences.Editor editor = billingPreferences.edit();
                editor.putInt("validationCount", VALIDATION_COUNTER_DEFAULT);
                editor.commit();
            }
        }
        launchTimedSplashScreen();
    }

    // Validates the saved login in the background
    public class ValidateUserAsyncTask extends AsyncTask {

        private ValidateUserAsyncTask() {
        }

        /**
         * Turns checkLogin's boolean into a status string, which is returned from doInBackground
         * and passed to onPostExecute.
         */
        public String runLoginValidation() {
            if (checkLogin()) {
                return "Task Completed.";
            } else {
                return "Task Failed.";
            }
        }

        public void hideProgress() {
            hideProgressBar();
        }

        // Runs the login check off the UI thread
        @Override
        public Object doInBackground(Object[] params) {
            return runLoginValidation();
        }

        @Override
        public void onPostExecute(Object result) {
            String resultString = (String)result;
            hideProgress();
        }

        @Override
        public void onPreExecute() {
            showProgressBar();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters first, then disposes the helper and sets it to null, so pending billing
        // callbacks see getHelper() == null and stop.
        if (iabBroadcastReceiver != null) {
            unregisterReceiver(iabBroadcastReceiver);
        }
        if (mHelper != null) {
            mHelper.disposeWhenFinished();
            mHelper = null;
        }
    }

    @Override
    public void receivedBroadcast() {
        try {
            mHelper.queryInventoryAsync(inventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            showErrorDialog("Error querying inventory. Another async operation in progress.");
        }
    }

    /**
     * Logs a failure event, then fades in the message and the continue button; runOnUiThread is
     * needed because the caller runs inside the background task.
     */
    private void setLoginFailureMessage(final String message) {
        Bundle params = new Bundle();
        getFirebaseAnalytics().logEvent("validation_failure_android", params);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                validationFailureMessage.setText(message);
                validationFailureMessage.setAlpha(0f);
                validationFailureMessage.setVisibility(View.VISIBLE);
                validationFailureMessage.animate().alpha(1.0f).setDuration(500);
                continueButton.setAlpha(0f);
                continueButton.setVisibility(View.VISIBLE);
                continueButton.animate().alpha(1.0f).setDuration(500);
            }
        });
    }

    /**
     * Writes only the isPremium flag, synchronously via commit; login keys are untouched.
     */
    private void setUserToBasic() {
        SharedPreferences billingPreferences = getSharedPreferences("billingPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = billingPreferences.edit();
        editor.putBoolean("isPremium", false);
        editor.commit();
    }

    /**
     * Writes only the isPremium flag, synchronously via commit; called when inventory contains the
     * "premium" purchase.
     */
    private void setPremiumUser() {
        SharedPreferences billingPreferences = getSharedPreferences("billingPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = billingPreferences.edit();
        editor.putBoolean("isPremium", true);
        editor.commit();
    }

    /**
     * Clears the login flag and the saved credentials; isPremium and validationCount are left as
     * they are.
     */
    public void setUserToLoggedOut() {
        SharedPreferences billingPreferences = getSharedPreferences("billingPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = billingPreferences.edit();
        editor.putBoolean("isLoggedIn", false);
        editor.putString("userName", "");
        editor.putString("password", "");
        editor.commit();
    }

    /**
     * Called from onCreate only when online. On success it registers the purchases receiver before
     * the first inventory query, so later purchase updates also reach inventoryListener.
     */
    private void setupInAppBilling() {
        // Assemble the public key used to verify purchase signatures
        String base64EncodedPublicKey = buildPublicKey();

        // Create the helper, passing it our context and the public key to verify signatures with
        mHelper = new IabHelper(this, base64EncodedPublicKey);

        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(false);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    showErrorDialog("Problem setting up in-app billing: " + result);
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (getHelper() == null) return;

                // Dynamically register for broadcast updates for purchases, so that purchases
                // made outside the app (in the Play store) are detected as well.
                iabBroadcastReceiver = new IabBroadcastReceiver(SplashScreenActivity.this);
                IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                registerReceiver(iabBroadcastReceiver, broadcastFilter);

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                try {
                    getHelper().queryInventoryAsync(inventoryListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    showErrorDialog("Error querying inventory. Another async operation in progress.");
                }
            }
        });
    }

    private boolean userIsLoggedIn() {
        // Also assigns the billingPreferences field as a side effect; a missing "isLoggedIn" key
        // counts as logged out.
        billingPreferences = getSharedPreferences("billingPreferences", Context.MODE_PRIVATE);
        if (billingPreferences.getBoolean("isLoggedIn", false)) {
            return true;
        }
        return false;
    }

    private void validateUserRole() {
        // Creates a new task on each call, because an AsyncTask instance can be executed only
        // once.
        new ValidateUserAsyncTask().execute();
    }

    //Simple OK Dialog that returns nothing
    public void showErrorDialog(String error) {
        // Prefixes "Error: " to the text; the OK button has no listener, so tapping it only
        // dismisses the dialog.
        String fullError = "Error: " + error;
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(fullError);
        bld.setNeutralButton("OK", null);
        bld.create().show();
    }

    /**
     * Set in onCreate; every caller in this class runs after that.
     */
    public FirebaseAnalytics getFirebaseAnalytics() { return mFirebaseAnalytics; }

    /**
     * Null before billing setup, when offline at launch, and after onDestroy.
     */
    private IabHelper getHelper() {
        return mHelper;
    }
}
