/*
 * A dialog promoting the Pro upgrade. It shows one of three promo images picked at random, a back
 * button that dismisses it, and a pro button that starts BillingActivity from the hosting
 * activity. The hosting Activity is kept for starting intents and for reading the "isPremium" flag
 * that SplashScreenActivity writes to "billingPreferences".
 */
package com.lorrono.eflhandbook.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import com.lorrono.eflhandbook.R;

import java.util.Random;

public class TopicListPopupActivity extends Dialog
        implements View.OnClickListener {

    public Activity context;
    public Dialog dialog;
    public Button backButton, proButton;
    public ImageView popupImage;
    public String popupID;

    public TopicListPopupActivity(Activity context, String popupID) {
        super(context);
        this.context = context;
        this.popupID = popupID;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, because Android rejects window
        // features requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.topic_list_dialogue);
        backButton = findViewById(R.id.back_popup);
        proButton = findViewById(R.id.pro_popup);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        // Always opens BillingActivity, whatever the stored premium flag, and does not dismiss the
        // dialog.
        proButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(context, BillingActivity.class);
                context.startActivity(i);
            }
        });
        popupImage = findViewById(R.id.popup_promo_image);
        setPopupPromoImage(popupImage);
    }

    private void setPopupPromoImage(ImageView view) {
        // nextInt(3) yields 0, 1 or 2, and each value maps to one image, so the switch covers
        // every result.
        int n = 0 + new Random().nextInt(3);
        switch (n) {
            case 0:
                view.setImageResource(R.drawable.popup_image_1);
                break;
            case 1:
                view.setImageResource(R.drawable.popup_image_2);
                break;
            case 2:
                view.setImageResource(R.drawable.popup_image_3);
                break;
        }
    }

    private boolean userIsPremium() {
        // Reads the flag persisted by SplashScreenActivity's inventory check; a missing key counts
        // as not premium.
        SharedPreferences billingPreferences = context.getSharedPreferences("billingPreferences", Context.MODE_PRIVATE);
        if (billingPreferences.getBoolean("isPremium", false)) {
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        Intent i;
        switch (v.getId()) {
            case R.id.pro_popup:
                if (userIsPremium()) {
                    i = new Intent(context, UserUpgradedActivity.class);
                } else {
                    i = new Intent(context, BillingActivity.class);
                }
                context.startActivity(i);
                break;
            case R.id.back_popup:
                dismiss();
            default:
                break;
        }
        dismiss();
    }
}
