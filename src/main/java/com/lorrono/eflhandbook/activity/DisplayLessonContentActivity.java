/*
 * Shows a lesson's activities or games page in a WebView loaded from the app's assets, with the
 * title, type and long level name taken from intent extras. The short level code picks a theme
 * colour for the level label and the back button. Link taps are passed to other apps through
 * ACTION_VIEW. The content container fades in after each page load, and the back button finishes
 * with a slide animation.
 */
package com.lorrono.eflhandbook.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import app.text.TextHelper;

import com.lorrono.eflhandbook.R;

public class DisplayLessonContentActivity extends BaseActivity {
    private String assetPathPrefix;
    private String topicHeading;
    private String topicLevel;
    private String longFormLevel;
    private String contentType;
    private String colorString;
    /**
     * A colour resource id, not a colour value. colorString holds that resource's text form, which
     * Color.parseColor turns into the colour int.
     */
    private int selectedLevelThemeColour;

    private void setDisplayLevelColours(String topicLevel) {
        // An unknown level keeps the previously resolved colour.
        switch (topicLevel) {
            case "A1":
                this.selectedLevelThemeColour = R.color.display_label_1;
                // getString returns the colour resource as text, which the lines after this switch
                // parse into the actual colour.
                this.colorString = this.getResources().getString(this.selectedLevelThemeColour);
                break;
            case "A2":
                this.selectedLevelThemeColour = R.color.display_label_3;
                this.colorString = this.getResources().getString(this.selectedLevelThemeColour);
                break;
            case "B1":
                this.selectedLevelThemeColour = R.color.display_label_5;
                this.colorString = this.getResources().getString(this.selectedLevelThemeColour);
                break;
            case "B2":
                this.selectedLevelThemeColour = R.color.display_label_6;
                this.colorString = this.getResources().getString(this.selectedLevelThemeColour);
                break;
            case "C1":
                this.selectedLevelThemeColour = R.color.display_label_7;
                this.colorString = this.getResources().getString(this.selectedLevelThemeColour);
                break;
            case "BEGINNER":
                this.selectedLevelThemeColour = R.color.display_label_8;
                this.colorString = this.getResources().getString(this.selectedLevelThemeColour);
                break;
            case "A1+":
                this.selectedLevelThemeColour = R.color.display_label_2;
                this.colorString = this.getResources().getString(this.selectedLevelThemeColour);
                break;
            case "A2+":
                this.selectedLevelThemeColour = R.color.display_label_4;
                this.colorString = this.getResources().getString(this.selectedLevelThemeColour);
                break;
        }
        TextView levelLabel = findViewById(R.id.lesson_level_text);
        // The label and the back button share one colour, so both follow the lesson's level.
        levelLabel.setTextColor(Color.parseColor(this.colorString));

        ImageView backButton = findViewById(R.id.content_back_button);
        backButton.setColorFilter(Color.parseColor(this.colorString));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enter animation for opening this screen; the back button plays its own slide pair when
        // finishing.
        overridePendingTransition(
                R.anim.enter, R.anim.exit );
        setContentView(R.layout.display_lesson_content);
        Bundle extras = getIntent().getExtras();
        // Without extras every field stays null, so the labels below are given null text.
        if (extras != null) {
            topicHeading = extras.getString("topicHeading");
            assetPathPrefix = extras.getString("contentPath");
            topicLevel = extras.getString("topicLevel");
            longFormLevel = extras.getString("longFormLevel");
            contentType = extras.getString("contentType");
        }

        TextView contentTypeLabel = findViewById(R.id.content_type);
        contentTypeLabel.setText(contentType);

        TextView lessonTitleText = findViewById(R.id.lesson_title);
        lessonTitleText.setText(topicHeading);

        TextView levelLabel = findViewById(R.id.lesson_level_text);
        levelLabel.setText(longFormLevel);

        setDisplayLevelColours(topicLevel);

        ImageButton backButton = findViewById(R.id.content_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.left_to_right,
                        R.anim.right_to_left);
            }
        });

        String contentFile;
        String contentAsset;
        WebView lessonContentWebView = findViewById(R.id.lesson_content_web_view);
        lessonContentWebView.setLongClickable(false);
        // The literal comes first, so a null contentType cannot throw and selects games. Case is
        // ignored, so "ACTIVITIES" loads activities.html and "Games" loads games.html.
        if ("Activities".equalsIgnoreCase(contentType)) {
            contentFile = "activities";
        } else {
            contentFile = "games";
        }

        // Builds the asset path from prefix, file and extension: contentPath lessons/food with
        // type Games reads lessons/food/games.html from the assets.
        contentAsset = TextHelper.newBuilder("file:///android_asset/").append(assetPathPrefix).append("/").append(contentFile).append(".html").toString();
        lessonContentWebView.loadUrl(contentAsset);
        // Returning true consumes every long press, so the WebView's own long-press handling does
        // not run.
        lessonContentWebView.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View view) {
                return true;
            }
        });

        lessonContentWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                RelativeLayout curtainArea = findViewById(R.id.lesson_content_container);
                // The container goes from alpha 0 to 1 over 500 ms each time a page finishes, so
                // content appears only once it has loaded.
                curtainArea.setAlpha(0f);
                curtainArea.setVisibility(View.VISIBLE);
                curtainArea.animate().alpha(1f).setDuration(500);
            }

            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Each link tap opens in an app that handles ACTION_VIEW. Returning true stops the
                // WebView from loading the link itself.
                Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
                view.getContext().startActivity(intent);

                return true;
            }
        });
    }
}
