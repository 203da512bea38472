/*
 * A confirmation screen for a Pro user. The continue button returns to MainActivity and finishes
 * this activity. The reset button clears the stored premium and trial state in
 * "billingPreferences" but does not leave the screen or touch the login keys.
 */
package com.lorrono.eflhandbook.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.lorrono.eflhandbook.MainActivity;
import com.lorrono.eflhandbook.R;

public class UserUpgradedActivity extends AppCompatActivity {

    public void continueAsProUser() {
        Intent i = new Intent(UserUpgradedActivity.this, MainActivity.class);
        UserUpgradedActivity.this.startActivity(i);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_upgraded);
        Button continueButtons = findViewById(R.id.user_continue);
        continueButtons.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                continueAsProUser();
            }
        });
        Button reset_button = findViewById(R.id.user_reset);
        reset_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetUserFromActivity(UserUpgradedActivity.this);
            }
        });
    }

    /**
     * A static entry point that only forwards to the private resetUser on the given instance.
     */
    public static void resetUserFromActivity(UserUpgradedActivity instance) {
        instance.resetUser();
    }

    private void resetUser() {
        // Sets isPremium false, marks the trial as not finished, removes InstallDate (putString
        // with null acts as remove), sets is_first true, and commits synchronously.
        SharedPreferences settings = this.getSharedPreferences("billingPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("isPremium", false);
        editor.putBoolean("isTrialPeriodFinished", false);
        editor.putString("InstallDate", null);
        editor.putBoolean("is_first", true);
        editor.commit();
    }
}
