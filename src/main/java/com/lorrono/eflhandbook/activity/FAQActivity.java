/*
 * Shows the frequently asked questions layout under an action bar titled "FAQs", with zero
 * elevation so the bar casts no shadow.
 */
package com.lorrono.eflhandbook.activity;

import android.os.Bundle;

import com.lorrono.eflhandbook.R;

public class FAQActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frequent_questions);
        getSupportActionBar().setTitle("FAQs");
        getSupportActionBar().setElevation(0);
    }
}
