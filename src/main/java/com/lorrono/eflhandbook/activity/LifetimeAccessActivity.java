/*
 * Presents the lifetime-access checkout screen. The checkout button logs a "checkout_lifetime"
 * analytics event and opens the checkout web page in a browser through ACTION_VIEW. Two sentences
 * carry a tappable "Learn more." span, which opens the guarantee dialog or the payment-security
 * dialog. The back button finishes the activity with the reverse slide transition.
 */
package com.lorrono.eflhandbook.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.lorrono.eflhandbook.R;
import com.google.firebase.analytics.FirebaseAnalytics;

public class LifetimeAccessActivity extends BaseActivity {

    public Button checkoutButton;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Static accessor for the analytics instance created in onCreate. It returns null if called
     * before onCreate.
     */
    public static FirebaseAnalytics getFirebaseAnalytics(LifetimeAccessActivity activity) {
        return activity.mFirebaseAnalytics;
    }

    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Created before the click listener is attached, because the listener logs through this
        // field.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        setContentView(R.layout.display_lifetime_checkout);

        getSupportActionBar().setElevation(0);
        getSupportActionBar().hide();

        overridePendingTransition(R.anim.enter,R.anim.exit);

        checkoutButton = findViewById(R.id.lifetime_checkout_button);
        checkoutButton.setOnClickListener(new View.OnClickListener(){

           public void onClick(View v) {

                Bundle params = new Bundle();
                // Logs with an empty parameter bundle, so only the event name is recorded.
                mFirebaseAnalytics.logEvent("checkout_lifetime", params);

               Uri uri = Uri.parse("https://classtoolkit.example/membership/checkout-lifetime/");
               Intent intent = new Intent(Intent.ACTION_VIEW, uri);
               startActivity(intent);

           }

        });

        TextView riskFreeText = findViewById(R.id.feature_text_4);

        // A transparent highlight keeps a tap on the span from painting a selection background.
        riskFreeText.setHighlightColor(Color.TRANSPARENT);
        Spannable spannable = new SpannableString("Risk-free guarantee. Learn more.");
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                Dialog dialog = new GuaranteePopupActivity(LifetimeAccessActivity.this);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.show();
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {

                super.updateDrawState(ds);
                // Link text takes the display_label_1 colour without an underline, instead of the
                // default link style.
                ds.setColor(getResources().getColor(R.color.display_label_1));
                ds.setUnderlineText(false);
            }

        };
        // The offsets are character positions in the literal above: "Learn" starts at index 21,
        // and 32 is the string length, so the span covers "Learn more.". Any edit to the sentence
        // requires recounting them.
        spannable.setSpan(clickableSpan, 21, 32, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        riskFreeText.setText(spannable);
        // LinkMovementMethod is required for ClickableSpan.onClick to receive taps at all.
        riskFreeText.setMovementMethod(LinkMovementMethod.getInstance());

        TextView lifetimeCheckoutSecurityText = findViewById(R.id.lifetime_checkout_security_message);

        lifetimeCheckoutSecurityText.setHighlightColor(Color.TRANSPARENT);
        Spannable securityPaymentSpannable = new SpannableString("Payments are handled securely through the Class Toolkit website. Learn more.");
        ClickableSpan clickableSecuritySpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                Dialog dialog = new PaymentSecurityPopup(LifetimeAccessActivity.this);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.show();
                // Redraws the text view so the span returns to its normal drawn state after the
                // tap.
                widget.invalidate();
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {

                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.display_label_1));
                ds.setUnderlineText(false);
            }

        };
        // Like the span above, these offsets are tied to the exact sentence and its length of 76
        // characters, and must be recounted whenever the text changes.
        securityPaymentSpannable.setSpan(clickableSecuritySpan, 64, 75, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        lifetimeCheckoutSecurityText.setText(securityPaymentSpannable);
        lifetimeCheckoutSecurityText.setMovementMethod(LinkMovementMethod.getInstance());

        ImageButton backButton = findViewById(R.id.lifetime_checkout_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
            }
        });

    }
}
