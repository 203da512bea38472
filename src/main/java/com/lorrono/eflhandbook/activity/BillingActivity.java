/*
 * Presents the upgrade screen with the action bar hidden: a cancel button finishes it, and the
 * yearly and lifetime buttons open their purchase activities. On creation it picks one of two
 * headings and one of four review images at random. On devices above KitKat it also fades the
 * review image in.
 */
package com.lorrono.eflhandbook.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrono.eflhandbook.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Random;

public class BillingActivity extends BaseActivity {
    public TextView heading;
    public ImageView reviewImage;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.billing_screen);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        getSupportActionBar().hide();

        ImageButton cancelBillingActivity = findViewById(R.id.billing_cancel_button);
        cancelBillingActivity.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        RelativeLayout yearAccessButton = findViewById(R.id.year_access_button);
        yearAccessButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Context context = getApplicationContext();
                Intent yearAccessIntent = new Intent(context, YearlyAccessActivity.class);
                // The intent starts from the application context, which is not an activity, and
                // Android requires FLAG_ACTIVITY_NEW_TASK in that case.
                yearAccessIntent.setFlags(yearAccessIntent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(yearAccessIntent);
            }
        });

        RelativeLayout lifetimeAccessButton = findViewById(R.id.lifetime_access_button);
        lifetimeAccessButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Context context = getApplicationContext();
                Intent lifetimeAccessIntent = new Intent(context, LifetimeAccessActivity.class);
                lifetimeAccessIntent.setFlags(lifetimeAccessIntent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(lifetimeAccessIntent);
            }
        });

        heading = findViewById(R.id.billing_heading_text);
        reviewImage = findViewById(R.id.review_promo_image);

        // setHeading also reads the reviewImage field, so both views must be looked up before
        // these calls.
        setHeading(heading);
        setPopupPromoImage(reviewImage);
    }

    private void setHeading(TextView target) {
        Random random = new Random();
        String headingText = "";

        int min = 0;
        int max = 2;
        // nextInt(2) returns 0 or 1, so min + nextInt(max) always hits one of the two cases; a
        // result of 1, for example, picks the second heading.
        int randomNum = min + random.nextInt(max);

        switch (randomNum) {
            case 0:
                headingText = "Spend less time planning.\nTeach more confidently.";
                target.setText(headingText);
                break;
            case 1:
                headingText = "Dramatically improve.\nthe way you teach";
                target.setText(headingText);
                break;
        }

        // SDK_INT above KITKAT means API 20 or later. Older devices skip the fade and keep the
        // image's alpha and visibility from the layout.
        boolean apiLevelSupportsAnimation = Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT;
        if (apiLevelSupportsAnimation) {
            reviewImage.setAlpha(0f);
            reviewImage.setVisibility(View.VISIBLE);
            reviewImage.animate().alpha(1f).setDuration(900);
        }
    }

    private void setPopupPromoImage(ImageView target) {
        Random random = new Random();
        int randomImageIndex;

        int min = 0;
        int max = 4;
        // nextInt(4) returns 0 to 3, one value per review drawable, so every draw sets an image.
        randomImageIndex = min + random.nextInt(max);

        switch (randomImageIndex) {
            case 0:
                target.setImageResource(R.drawable.review_1);
                break;
            case 1:
                target.setImageResource(R.drawable.review_2);
                break;
            case 2:
                target.setImageResource(R.drawable.review_3);
                break;
            case 3:
                target.setImageResource(R.drawable.review_4);
                break;
        }

        boolean apiLevelSupportsAnimation = Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT;
        if (apiLevelSupportsAnimation) {
            // Alpha goes to 0 before the view is made visible, so the view appears from fully
            // transparent and fades to opaque over 700 ms.
            target.setAlpha(0f);
            target.setVisibility(View.VISIBLE);
            target.animate().alpha(1f).setDuration(700);
        }
    }
}
