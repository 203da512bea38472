/*
 * Shows a lesson board image full screen with an HTML text overlay, both read from assets under
 * the folder given by the "contentDirectory" extra, and keeps the screen on. A toggle button
 * switches between two states. In one, the overlay shows and the image view is disabled. In the
 * other, the overlay is faded out and the image view is enabled.
 */
package com.lorrono.eflhandbook.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrono.eflhandbook.R;
import com.lorrono.eflhandbook.utility.TouchImageView;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class BoardViewActivity extends Activity {
    private TouchImageView imageView;
    private String contentDirectory;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.board_details_activity);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        imageView = findViewById(R.id.board_image);
        // Starts disabled to match the shown-overlay state, which the toggle treats as unselected.
        imageView.setEnabled(false);

        if(getIntent().getExtras() != null) {
            contentDirectory = getIntent().getStringExtra("contentDirectory");
        }

        // One try block covers both reads. An IOException from the image skips both full screen
        // and the text, and any failure is only printed.
        try {
            // A folder of lessons/food, for example, reads lessons/food/boards/board.jpg here and
            // lessons/food/board_text.html below.
            InputStream inputStream = getAssets().open(contentDirectory + "/boards/board.jpg");
            Bitmap boardImage = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
            imageView.setImageBitmap(boardImage);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

            InputStream is = getResources().getAssets().open(contentDirectory + "/board_text.html");
            // Reads the whole stream into one string for Html.fromHtml.
            String boardText = IOUtils.toString(is);
            is.close();
            TextView textView = findViewById(R.id.board_text_view);
            textView.setText(Html.fromHtml(boardText));

        } catch (IOException e) {
            e.printStackTrace();
        }

        ImageButton showHideBoardText = findViewById(R.id.board_text_show_hide);
        showHideBoardText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selection flips on each tap and selected means hidden, so the first tap hides
                // the text and the second tap shows it again.
                v.setSelected(!v.isSelected());
                if(v.isSelected()) {
                    hideBoardText();
                } else {
                    showBoardText();
                }
            }
        });
    }

    public void showBoardText() {
        RelativeLayout relativeLayout = findViewById(R.id.board_overlay);
        ImageButton removeBoardIcon = findViewById(R.id.board_text_show_hide);
        // A fully transparent tint undoes the black tint that hideBoardText puts on the button's
        // background.
        removeBoardIcon.getBackground().setColorFilter(Color.argb(0, 255, 255, 255), PorterDuff.Mode.SRC_ATOP);
        removeBoardIcon.setAlpha(1.0f);
        relativeLayout.animate().alpha(1f);
        imageView.setEnabled(false);
    }

    public void hideBoardText() {
        RelativeLayout relativeLayout = findViewById(R.id.board_overlay);
        ImageButton showBoardIcon = findViewById(R.id.board_text_show_hide);
        showBoardIcon.getBackground().setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
        showBoardIcon.setAlpha(0.3f);
        // Only alpha changes: the overlay stays in the layout while the image view is enabled
        // beneath it.
        relativeLayout.animate().alpha(0f);
        imageView.setEnabled(true);
    }
}
