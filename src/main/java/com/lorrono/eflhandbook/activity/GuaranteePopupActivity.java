/*
 * A dialog with no title bar that shows the guarantee_popup layout and closes itself when its
 * close button is tapped.
 */
package com.lorrono.eflhandbook.activity;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.lorrono.eflhandbook.R;

/**
 * Dialog that explains the risk-free guarantee of the checkout screens.
 */
public class GuaranteePopupActivity extends Dialog {

    public GuaranteePopupActivity(Activity context) {
        super(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature has to be requested before setContentView adds the content, because
        // the window takes no feature requests after that.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.guarantee_popup);
        findViewById(R.id.guarantee_close_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
