/*
 * Shows a full-screen, four-page introduction in a ViewPager linked to a TabLayout that tracks the
 * page. Selecting the last tab swaps the swipe hint and tabs for a start button and slides the
 * children of the R.id.one layout in. Selecting the second-to-last tab brings the swipe controls
 * back. The start button opens MainActivity and finishes this screen, so back does not return to
 * it.
 */
package com.lorrono.eflhandbook.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.lorrono.eflhandbook.MainActivity;
import com.lorrono.eflhandbook.R;
import com.lorrono.eflhandbook.adapter.WalkthroughPageAdapter;
import com.lorrono.eflhandbook.pojo.WalkthroughItems;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class WelcomeActivity extends AppCompatActivity{
    public TextView swipeText;
    public Button startButton;
    public ViewPager viewPager;
    public WalkthroughPageAdapter pageAdapter;
    public TabLayout tabLayout;

    /**
     * Each child starts further right than the one before, because offset grows by 1.5 after each.
     * With an offset of 100 px, three children start at 100, 150 and 225 px, and all slide to 0
     * over 1000 ms, so later ones travel further in the same time. Alpha rises from 0.85 to 1.
     */
    private void animateViewIn() {
        swipeText.setVisibility(View.INVISIBLE);
        startButton.setVisibility(View.VISIBLE);
        tabLayout.setVisibility(View.INVISIBLE);
        ViewGroup layout = findViewById(R.id.one);
        int totalCount = layout.getChildCount();
        float offset = getResources().getDimensionPixelSize(R.dimen.offset);

        Interpolator sInterpolator = AnimationUtils.loadInterpolator(this, android.R.interpolator.linear_out_slow_in);

        for (int i = 0; i < totalCount; i++) {
            View view = layout.getChildAt(i);
            view.setVisibility(View.VISIBLE);
            view.setTranslationX(offset);
            view.setAlpha(0.85f);
            view.animate()
                    .translationX(0)
                    .translationY(0)
                    .alpha(1.0f)
                    .setInterpolator(sInterpolator)
                    .setDuration(1000)
                    .start();
            offset *= 1.5f;
        }
    }

    private void animateViewOut() {
        swipeText.setVisibility(View.VISIBLE);
        // GONE rather than INVISIBLE, so the button frees its layout space while the swipe hint
        // shows; this direction has no animation.
        startButton.setVisibility(View.GONE);
        tabLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Static entry points used by the tab listener to reach the private animation methods.
     */
    public static void showLastPageControls(WelcomeActivity walkthroughActivity) {
        walkthroughActivity.animateViewIn();
    }

    public static void showSwipeControls(WelcomeActivity walkthroughActivity) {
        walkthroughActivity.animateViewOut();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The action bar is hidden and the window set full screen before setContentView, so the
        // layout fills the whole display.
        getSupportActionBar().hide();

        //make the screen full screen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.walkthrough_activity);
        swipeText = findViewById(R.id.Swipe);
        startButton = findViewById(R.id.Start);
        tabLayout = findViewById(R.id.Tab);

        //create the pager items . . .
        final List<WalkthroughItems> items = new ArrayList<>();
        items.add(new WalkthroughItems("","Spend less time planning.\n Teach more confidently.", "A well-organised collection of English teaching materials for busy and under-resourced teachers.", R.drawable.walkthrough_1));
        items.add(new WalkthroughItems("","Reduce planning time","Spend less of your free time worrying\n about what to teach and how to teach it.", R.drawable.walkthrough_2));
        items.add(new WalkthroughItems("","Improve your skills", "Present complex grammar on the board with clarity and confidence.", R.drawable.walkthrough_3));
        items.add(new WalkthroughItems ("", "Over 10,000 teachers.\n In 100+ countries.", "We want busy and under-resourced English teachers to spend less of their free time planning lessons, and feel more confident in the classroom.", R.drawable.walkthrough_4));

        viewPager = findViewById(R.id.viewPager);
        pageAdapter = new WalkthroughPageAdapter(this, items);
        viewPager.setAdapter(pageAdapter);
        // setupWithViewPager creates one tab per adapter page and keeps the tab selection in step
        // with swiping.
        tabLayout.setupWithViewPager(viewPager);

        tabLayout.addOnTabSelectedListener(new TabLayout.BaseOnTabSelectedListener<TabLayout.Tab>() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // With four items, index 3 shows the start controls and index 2 restores the swipe
                // controls; selecting index 0 or 1 changes nothing, so the controls keep their
                // current state.
                if (tab.getPosition() == items.size()-1) {
                    showLastPageControls(WelcomeActivity.this);
                }
                else if (tab.getPosition() == items.size()-2) {
                    showSwipeControls(WelcomeActivity.this);
                }
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                //DO NOTHING
            }
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                //DO NOTHING
            }
        });

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(mainIntent);
                // finish() removes this screen, so back from MainActivity does not return to the
                // introduction.
                finish();
            }
        });
    }
}
