/*
 * Shows the yearly membership checkout screen with the action bar hidden. One feature label is
 * struck through, and the "Learn more." text in two labels becomes a coloured, non-underlined
 * clickable span that opens an information dialog. The back arrow closes the screen with a slide
 * animation. The checkout button logs an analytics event and opens the yearly checkout page in the
 * browser.
 */
package com.lorrono.eflhandbook.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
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

public class YearlyAccessActivity extends BaseActivity {

    public Button checkoutButton;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Returns null if called before onCreate has set the field.
     */
    public static FirebaseAnalytics getAnalytics(YearlyAccessActivity activity) {
        return activity.mFirebaseAnalytics;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        setContentView(R.layout.display_yearly_checkout);
        getSupportActionBar().setElevation(0);
        getSupportActionBar().hide();
        // Called in onCreate so the enter animation applies to this screen's arrival.
        overridePendingTransition(R.anim.enter, R.anim.exit);

        //Add a strike-thru line to this label
        TextView highlight = findViewById(R.id.feature_text_5);
        // OR-ing keeps the label's existing paint flags and adds only the strike-through.
        highlight.setPaintFlags(highlight.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        //make 'Learn more' open the guarantee popup
        TextView riskFreeText = findViewById(R.id.feature_text_4);
        // A transparent highlight keeps the span's background from flashing when it is tapped.
        riskFreeText.setHighlightColor(Color.TRANSPARENT);

        SpannableString ss = new SpannableString("Risk-free guarantee. Learn more.");

        ClickableSpan foot_clickable_1 = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                Dialog dialog = new GuaranteePopupActivity(YearlyAccessActivity.this);
                // The transparent window background lets only the dialog's own layout show, not
                // the default dialog frame.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.show();
                view.invalidate();
            }
            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                // Draws the span in the label colour and without the default link underline.
                ds.setColor(getResources().getColor(R.color.display_label_7));
                ds.setUnderlineText(false);
            }
        };

        // Offsets are character indices with an exclusive end: "Risk-free guarantee. " is 21
        // characters long, so 21 to 32 covers the 11 characters of "Learn more.".
        ss.setSpan(foot_clickable_1, 21, 32, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        riskFreeText.setText(ss);
        // Without LinkMovementMethod the TextView does not pass taps on to ClickableSpan.onClick.
        riskFreeText.setMovementMethod(LinkMovementMethod.getInstance());

        //make 'Learn more' open the payment security popup
        TextView securityMessage = findViewById(R.id.yearly_checkout_security_message);
        securityMessage.setHighlightColor(Color.TRANSPARENT);

        SpannableString ss2 = new SpannableString("Payments are handled securely through the Acme Learning website. Learn more.");

        ClickableSpan foot_clickable_2 = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                Dialog dialog = new PaymentSecurityPopup(YearlyAccessActivity.this);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.show();
                view.invalidate();
            }
            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.display_label_7));
                ds.setUnderlineText(false);
            }
        };

        // Character indices into ss2 with an exclusive end; they must be changed whenever the
        // message text changes.
        ss2.setSpan(foot_clickable_2, 64, 75, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        securityMessage.setText(ss2);
        securityMessage.setMovementMethod(LinkMovementMethod.getInstance());

        ImageButton backArrow = findViewById(R.id.yearly_checkout_back_button);
        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                YearlyAccessActivity.this.finish();
                // Called right after finish() so this transition replaces the default exit
                // animation.
                YearlyAccessActivity.this.overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
            }
        });

        checkoutButton = findViewById(R.id.yearly_checkout_button);

        //setup the purchase button. . .
        checkoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                mFirebaseAnalytics.logEvent("checkout_1_year", bundle);

                //open the yearly checkout page in the browser
                Uri link = Uri.parse("https://members.example/membership/checkout-1-year/");
                // ACTION_VIEW hands the link to whatever app handles web links, normally the
                // browser.
                Intent intent = new Intent(Intent.ACTION_VIEW, link);
                startActivity(intent);
            }
        });
    }
}
