/*
 * A dialog with no title bar that shows the payment_security_popup layout and closes itself when
 * its close button is tapped.
 */
package com.lorrono.eflhandbook.activity;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.lorrono.eflhandbook.R;

/**
 * Dialog that explains how the checkout screens' payments are kept secure.
 */
public class PaymentSecurityPopup extends Dialog {

    public PaymentSecurityPopup(Activity context) {
        super(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested before setContentView, because once content is added the window no longer
        // accepts feature requests and would throw.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.payment_security_popup);
        findViewById(R.id.payment_security_close_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
