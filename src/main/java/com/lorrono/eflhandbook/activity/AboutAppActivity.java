/*
 * Shows the about screen layout under an action bar titled "About us", with zero elevation so the
 * bar casts no shadow.
 */
package com.lorrono.eflhandbook.activity;

import android.os.Bundle;

import com.lorrono.eflhandbook.R;

public class AboutAppActivity extends BaseActivity  {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_screen);
        getSupportActionBar().setTitle("About us");
        getSupportActionBar().setElevation(0);
    }
}
