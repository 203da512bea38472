/*
 * Signs a member in by checking the entered username and password against a remote JSON API in
 * three HTTP GETs run one after another: fetch a nonce, exchange the nonce and credentials for a
 * user id, then look up that user's role. The login button starts a LoginAsyncTask, whose
 * doInBackground runs checkLogin off the UI thread. onPreExecute disables both buttons, hides the
 * old message and fades in the progress bar, and onPostExecute undoes this whatever the outcome. A
 * failing step writes its message to the failure TextView through runOnUiThread and returns early.
 * A member role stores the login in the "billingPreferences" shared preferences and opens
 * UserLoggedInActivity.
 */
package com.lorrono.eflhandbook.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lorrono.eflhandbook.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class WPLoginActivity extends AppCompatActivity {
    private ProgressBar progressBar;
    private Button loginButton, becomeMemberButton;
    private TextView loginFailureText;
    /**
     * Assigned in onCreate; setLoginFailureMessage logs through it, so it must be set before any
     * login attempt runs.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * The first line of this endpoint's reply must be a JSON object with a "nonce" key.
     */
    private static final String GET_NONCE_URL = "https://members.example/api/get_nonce/?controller=auth&method=generate_auth_cookie";
    /**
     * Nonce, username and password are sent as a query string appended to this URL by
     * getAuthorizedUser.
     */
    private static final String GET_AUTH_COOKIE_URL = "https://members.example/api/user/generate_auth_cookie/";
    private static final String GET_USER_ROLE_URL = "https://members.example/api/user/get_user_role/";

    /**
     * Runs on the AsyncTask worker thread, so the blocking network calls below do not stall the
     * UI. Returns true only when the fields are filled, a network is up, a nonce arrives, the
     * credentials resolve to a user id and that user has a member role.
     */
    private boolean checkLogin() {
        EditText username_entry = findViewById(R.id.login_enter_user_name);
        EditText password_entry = findViewById(R.id.login_enter_password);

        //check that there are values for both entries
        if (username_entry.getText().toString().isEmpty() || password_entry.getText().toString().isEmpty()) {
            setLoginFailureMessage("Please enter a username and password.");
            return false;
        }

        //check network connection exists
        if (!isNetworkAvailable()) {
            setLoginFailureMessage("No internet connection.");
            return false;
        }

        //get the nonce for this login session
        String nonce = generateNonce();

        //if no nonce was returned, return early
        if (TextUtils.isEmpty(nonce)) {
            setLoginFailureMessage("There is a problem with the connection. Please try again later.");
            return false;
        }

        //use the nonce and login details to see if this is a valid WordPress user
        String user_id = getAuthorizedUser(username_entry.getText().toString(), password_entry.getText().toString(), nonce);

        //if cookie generation error, return early
        if (user_id.contentEquals("error")) {
            return false;
        }

        //determine if user is a valid member
        boolean isMember = validateMember(user_id);

        //if member, this is a valid log in
        if (isMember) {
            // commit() writes synchronously, so the login is stored before loginInBackground opens
            // UserLoggedInActivity.
            setUserToLoggedIn(username_entry.getText().toString(), password_entry.getText().toString());
            return true;
        }

        //if there is any other error, return false
        return false;
    }

    /**
     * Only the first line of the body is read, so the JSON must arrive on one line. Any exception,
     * including the IOException getInputStream throws for an HTTP error status or a parse error,
     * is caught and turned into an empty string.
     */
    private String generateNonce() {
        try {
            URL url = new URL(GET_NONCE_URL);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String getNonceResponse = reader.readLine();
            reader.close();

            //read the nonce
            JSONObject response_json = new JSONObject(getNonceResponse);
            return response_json.getString("nonce");
        }
        catch (Exception e) {
            setLoginFailureMessage("Something went wrong. Please try again.");
            return "";
        }
    }

    /**
     * Returns the user's id as a string, or "error" when the call throws, the server reports an
     * error, or the status is neither "ok" nor "error".
     */
    private String getAuthorizedUser(String username, String password, String nonce) {
        try {
            // Encoding as UTF-8 keeps reserved characters intact: a password "a b&c" is sent as
            // "a+b%26c" rather than splitting the query at the ampersand. The nonce is inserted as
            // received.
            username = URLEncoder.encode(username, "utf-8");
            password = URLEncoder.encode(password, "utf-8");
            String query = "?nonce=" + nonce + "&username=" + username + "&password=" + password;
            URL url = new URL(GET_AUTH_COOKIE_URL + query);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String getAuthUserResponse = reader.readLine();
            reader.close();

            //read the response
            JSONObject response_json = new JSONObject(getAuthUserResponse);
            String status = response_json.getString("status");

            //read the ID
            if (status.contentEquals("ok")) {
                String user = response_json.getString("user");
                // getString on a nested object returns its JSON text, so it is parsed again. For
                // {"status":"ok","user":{"id":42}} this returns "42".
                JSONObject user_json = new JSONObject(user);
                return user_json.getString("id");
            }

            //if response contains an error, notify the user
            else if (status.contentEquals("error")) {

                String error = response_json.getString("error");
                // The error value is parsed the same way; each key maps to an array of messages.
                JSONObject error_json = new JSONObject(error);

                String error_str = " ";

                //if invalid password, notify user
                if (!error_json.isNull("incorrect_password")) {
                    // Takes the first message in the array; if it is not a string, the
                    // ClassCastException falls through to the outer catch.
                    error_str = (String) error_json.getJSONArray("incorrect_password").get(0);

                    //if the error is a html string
                    if (error_str.contains("the password you entered for")) {

                        //tell the user what is wrong
                        error_str = "Login Failed. The password you entered is incorrect.";
                        setLoginFailureMessage(error_str);
                    }
                    else {
                        //tell the user what is wrong
                        setLoginFailureHTML(error_str);
                    }
                }
                //if invalid username, notify user
                else if (!error_json.isNull("invalid_username")) {

                    //tell the user what is wrong
                    error_str = "Unknown username. Check again or try your email address.";
                    setLoginFailureMessage(error_str);
                }
                //log attempts from users who are logging in on > 3 devices
                else if (!error_json.isNull("max_simultaneous_logins")) {
                    Bundle bundle = new Bundle();
                    // Logged in addition to the general failure event that setLoginFailureMessage
                    // logs below.
                    mFirebaseAnalytics.logEvent("max_login_failure_from_login", bundle);

                    //tell the user what is wrong
                    error_str = "Login failed. You are currently logged in on 3 other devices. Please log out of one and try again.";
                    setLoginFailureMessage(error_str);
                }
                //if there is any other error, notify user
                else {
                    error_str = "Login Failed. Please check your credentials and try again.";
                    setLoginFailureMessage(error_str);
                    }
                return "error";
            }
            // Reached when status is neither "ok" nor "error"; no message is set on this path.
            return "error";
        }
        catch (Exception e) {
            setLoginFailureMessage("Something went wrong. Please try again.");
            return "error";
        }
    }

    /**
     * user_id is appended without encoding. Exactly four role strings count as members; any other
     * role shows the not-a-member message, and a reply without user_role throws into the catch.
     */
    private boolean validateMember(String user_id) {
        try {
            String query = "?user_id=" + user_id;
            URL url = new URL(GET_USER_ROLE_URL + query);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String get_user_role_response = reader.readLine();
            reader.close();

            //read the response
            JSONObject response_json = new JSONObject(get_user_role_response);
            String user_role = response_json.getString("user_role");

            //if member, log the success
            if (user_role.contentEquals("s2member_level1") ||
                    user_role.contentEquals("s2member_level2") ||
                    user_role.contentEquals("s2member_level3") ||
                    user_role.contentEquals("administrator")) {

                Bundle bundle = new Bundle();
                // Only successful logins log this event; failures are logged from
                // setLoginFailureMessage.
                mFirebaseAnalytics.logEvent("login_success_android", bundle);
                return true;
            }
            else {
                setLoginFailureMessage("You are not yet a member. Click below to view our membership options.");
                return false;
            }
        }
        catch (Exception e) {
            setLoginFailureMessage("Something went wrong. Please try again");
            return false;
        }
    }

    /**
     * Writes the flag, username and password into the app-private "billingPreferences" file for
     * other screens to read.
     */
    private void setUserToLoggedIn(String username, String password) {
        SharedPreferences sharedPreferences = getSharedPreferences("billingPreferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("isLoggedIn", true);
        editor.putString("userName", username);
        editor.putString("password", password);
        editor.commit();
    }

    /**
     * Visibility becomes INVISIBLE at once, so the view is hidden before the fade to 0 runs;
     * setProgressBarVisible resets alpha to 0 before fading back in.
     */
    private void setProgressBarInvisible() {
        progressBar.setAlpha(1.0f);
        progressBar.setVisibility(View.INVISIBLE);
        progressBar.animate().alpha(0.0f).setDuration(500);
    }

    /**
     * Called from onPreExecute on the UI thread, so it touches the view directly without
     * runOnUiThread.
     */
    private void setProgressBarVisible() {
        progressBar.setAlpha(0.0f);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.animate().alpha(1.0f).setDuration(500);
    }

    /**
     * Safe to call from the worker thread: the analytics event is logged on the calling thread,
     * while the text change and 500 ms fade-in are posted to the UI thread.
     */
    private void setLoginFailureMessage(final String errorText) {
        Bundle bundle = new Bundle();
        mFirebaseAnalytics.logEvent("login_failure_android", bundle);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loginFailureText.setText(errorText);
                loginFailureText.setAlpha(0.0f);
                loginFailureText.setVisibility(View.VISIBLE);
                loginFailureText.animate().alpha(1.0f).setDuration(500);
            }
        });
    }

    private void setLoginFailureHTML(final String htmlString) {
        // The HTML is parsed on the calling thread, and only the resulting Spanned is handed to
        // the UI thread.
        final Spanned html_text = Html.fromHtml(htmlString);

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                loginFailureText.setText(html_text);
                loginFailureText.setAlpha(0.0f);
                loginFailureText.setVisibility(View.VISIBLE);
                loginFailureText.animate().alpha(1.0f).setDuration(500);
            }
        });
    }

    /**
     * Reports only whether the active network says it is connected, not whether the server can be
     * reached; a null active network counts as offline.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        boolean isConnected = false;

        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
            isConnected = true;
        }

        return isConnected;
    }

    /**
     * An inner class, so it holds this activity; the Integer params, the progress type and the
     * returned string are not used by its callbacks.
     */
    public class LoginAsyncTask extends AsyncTask<Integer, Integer, String> {

        /**
         * Runs on the worker thread. Starting from the application context needs
         * FLAG_ACTIVITY_NEW_TASK; this activity is not finished, so it stays on the back stack.
         */
        public String loginInBackground() {
            if (attemptLogin(WPLoginActivity.this)) {
                Intent intent = new Intent(getApplicationContext(), UserLoggedInActivity.class);

                //required when starting an activity from the application context
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(intent);
                return "Task Completed.";
            }
            else {
                return "Task Failed.";
            }
        }

        /**
         * Runs for both results, so the buttons are re-enabled and the bar hidden after success or
         * failure alike.
         */
        public void onLoginFinished() {
            getLoginButton(WPLoginActivity.this).setEnabled(true);
            getBecomeMemberButton(WPLoginActivity.this).setEnabled(true);
            hideProgressBar(WPLoginActivity.this);
        }

        @Override
        public String doInBackground(Integer... params) {
            return loginInBackground();
        }

        @Override
        public void onPreExecute() {
            getLoginButton(WPLoginActivity.this).setEnabled(false);
            getBecomeMemberButton(WPLoginActivity.this).setEnabled(false);
            getLoginFailureText(WPLoginActivity.this).setVisibility(View.INVISIBLE);
            showProgressBar(WPLoginActivity.this);
        }

        @Override
        public void onPostExecute(String result) {
            onLoginFinished();
        }
    }

    /**
     * Thin static wrappers over private members; each needs an activity whose onCreate has already
     * run so the fields are set.
     */
    public static boolean attemptLogin(WPLoginActivity activity) {
        return activity.checkLogin();
    }

    public static TextView getLoginFailureText(WPLoginActivity activity) {
        return activity.loginFailureText;
    }

    public static Button getLoginButton(WPLoginActivity activity) {
        return activity.loginButton;
    }

    public static Button getBecomeMemberButton(WPLoginActivity activity) {
        return activity.becomeMemberButton;
    }

    public static void showProgressBar(WPLoginActivity activity) {
        activity.setProgressBarVisible();
    }

    public static void hideProgressBar(WPLoginActivity activity) {
        activity.setProgressBarInvisible();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Member log in");

        setContentView(R.layout.wp_login_layout);
        getSupportActionBar().setElevation(0);
        // The analytics instance is created before the listeners are attached, so no login can run
        // without it.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        loginButton = findViewById(R.id.login_button);
        becomeMemberButton = findViewById(R.id.login_become_member_button);
        progressBar = findViewById(R.id.login_progress_bar);
        loginFailureText = findViewById(R.id.login_failure_message);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new task is created per click, since an AsyncTask can be executed only once;
                // the argument 10 is ignored by doInBackground.
                new LoginAsyncTask().execute(10);
            }
        });

        becomeMemberButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //open the billing screen
                Intent intent = new Intent(getApplicationContext(), BillingActivity.class);

                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(intent);
            }
        });
    }
}
