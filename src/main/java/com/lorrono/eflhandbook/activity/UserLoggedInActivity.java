/*
 * A screen for a user with a saved login: it shows the stored user name and offers two ways back
 * to MainActivity. Continue keeps the login as it is. Log out clears the "isLoggedIn" flag and the
 * saved credentials in "billingPreferences", the same keys SplashScreenActivity reads to decide
 * whether to validate. Both paths finish this activity, so it leaves the back stack.
 */
package com.lorrono.eflhandbook.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorrono.eflhandbook.MainActivity;
import com.lorrono.eflhandbook.R;

public class UserLoggedInActivity extends BaseActivity {

    private TextView usernameTextView;

    public void continueAsLoggedInUser() {
        Intent i = new Intent(UserLoggedInActivity.this, MainActivity.class);
        UserLoggedInActivity.this.startActivity(i);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sharedPref =
                getSharedPreferences("billingPreferences", Context.MODE_PRIVATE);
        // Defaults to an empty string, so the label shows blank when no name is stored.
        String username = sharedPref.getString("userName", "");
        getSupportActionBar().setElevation(0);
        setContentView(R.layout.activity_user_logged_in);
        usernameTextView = findViewById(R.id.logged_in_username);
        usernameTextView.setText(username);
        Button continueButtons = findViewById(R.id.logged_in_continue_button);
        continueButtons.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                continueAsLoggedInUser();
            }
        });
        Button log_out_button = findViewById(R.id.user_log_out_button);
        log_out_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userLogOut();
            }
        });
    }

    /**
     * Clears the same keys as SplashScreenActivity.setUserToLoggedOut, leaving isPremium and
     * validationCount unchanged, then returns to MainActivity.
     */
    public void userLogOut() {
        SharedPreferences billingPreferences = getSharedPreferences("billingPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = billingPreferences.edit();
        editor.putBoolean("isLoggedIn", false);
        editor.putString("userName", "");
        editor.putString("password", "");
        editor.commit();
        Intent i = new Intent(UserLoggedInActivity.this, MainActivity.class);
        UserLoggedInActivity.this.startActivity(i);
        finish();
    }
}
