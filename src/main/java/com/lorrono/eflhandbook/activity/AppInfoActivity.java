/*
 * Gives a button that rewrites the shared "billingPreferences" flags to their fresh-install
 * values, so the app behaves as for a new, free, logged-out user.
 */
package com.lorrono.eflhandbook.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.lorrono.eflhandbook.R;

public class AppInfoActivity extends BaseActivity {

    public Button resetSharedPrefs;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_info);
        getSupportActionBar().setElevation(0);

        resetSharedPrefs = findViewById(R.id.reset_shared_prefs);
        resetSharedPrefs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final SharedPreferences sp = getApplicationContext().getSharedPreferences("billingPreferences", Context.MODE_PRIVATE);
                sp.getBoolean("is_first", true);
                SharedPreferences.Editor editor;

                    // Setting is_first to true makes MainActivity.isFirstTimeUser report a first
                    // run again. Clearing isPremium and isLoggedIn sends the drawer's account item
                    // back to the login screen. commit writes before the click returns.
                    editor = sp.edit();
                    editor.putBoolean("is_first", true);
                    editor.putBoolean("isPremium", false);
                    editor.putBoolean("isLoggedIn", false);
                    editor.commit();
            }
        });
    }
}
