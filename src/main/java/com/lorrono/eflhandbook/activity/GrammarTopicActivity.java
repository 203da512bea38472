/*
 * Shows one grammar lesson, built from the Intent extras: heading, level, sequence number,
 * optional unit, a thumbnail and a board image read from the assets folder named by contentPath.
 * The topicLevel extra picks one theme colour, which tints the level text and the action buttons.
 * The print button checks two flags in the "billingPreferences" store; if either is set, it
 * resolves a Firebase Storage download URL and queues the PDF with DownloadManager, and otherwise
 * it shows PrintLessonPopupActivity. The star button adds or removes the lesson from
 * FavouritesUtility, matching on numeric id. The activities and games buttons open
 * DisplayLessonContentActivity with the same extras plus a content type.
 */
package com.lorrono.eflhandbook.activity;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.lorrono.eflhandbook.R;
import com.lorrono.eflhandbook.pojo.TopicListItem;
import com.lorrono.eflhandbook.utility.FavouritesUtility;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class GrammarTopicActivity extends BaseActivity {

    private String topicHeading;
    private String topicLevel;
    /**
     * Relative asset folder for this lesson, such as "a1mid/alphabet_spelling". Image paths, the
     * board viewer extra, the lesson-content extra and the remote PDF path are all built from it.
     */
    private String assetPathPrefix;
    private FirebaseStorage firebaseStorage;
    private StorageReference storageReference;
    private FloatingActionButton fab;
    private TopicListItem grammarTopicListItem;
    private Context activityContext;
    private static final String AUTHORITY  = "com.lorrono.eflhandbook";
    public FavouritesUtility favouritesUtility = new FavouritesUtility();
    private String lessonSequenceNo;
    private String longFormLevel;
    /**
     * Colour resource id chosen by setDisplayLevelColours. colorString holds the same colour as
     * text, so Color.parseColor can turn it into a colour int.
     */
    private int selectedLevelThemeColour;
    private String colorString;
    private String unit;
    private TextView unitTextView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.enter,R.anim.exit);

        setContentView(R.layout.display_grammar_topic);

        activityContext = getApplicationContext();
        // Root of the default Firebase Storage bucket. The print handler reads it back through
        // getStorageReference and resolves PDF paths under it.
        storageReference = FirebaseStorage.getInstance()
                .getReference();

        // Must be assigned before setDisplayLevelColours runs, because that method tints the fab.
        fab = findViewById(R.id.boardwork_fab);

        Bundle extras = getIntent().getExtras();
        // Without extras every lesson field stays null. The switch in setDisplayLevelColours and
        // the asset path concatenations then run on null values.
        if (extras != null) {

            grammarTopicListItem = (TopicListItem) extras.getSerializable("topicListItem");
            topicHeading = extras.getString("topicHeading");
            assetPathPrefix = extras.getString("contentPath");
            topicLevel=extras.getString("topicLevel");
            lessonSequenceNo = extras.getString("lessonSequence");
            longFormLevel = extras.getString("longFormLevel");

            // The unit title is only set when the extra is non-empty. Otherwise unit stays null
            // and is forwarded as null by launchContentIntent.
            if(!TextUtils.isEmpty(extras.getString("unit"))) {
                unit = extras.getString("unit");
                unitTextView = findViewById(R.id.unit_title);
                unitTextView.setText (unit);
            }
        }

        TextView topicHeadingTextView = findViewById(R.id.lesson_title);
        topicHeadingTextView.setText(topicHeading);

        TextView topicLevelTextView = findViewById(R.id.lesson_level_text);
        topicLevelTextView.setText(longFormLevel);

        TextView seqNoTextView = findViewById(R.id.lesson_sequence);
        seqNoTextView.setText(lessonSequenceNo);

        // Runs after the level TextView has its text, and recolours that view together with the
        // buttons.
        setDisplayLevelColours(topicLevel);

        ImageView thumbnailImageView = findViewById(R.id.lesson_thumbnail);

        try {

            // A missing thumbnail raises IOException, which is printed, and the ImageView keeps
            // its layout default.
            InputStream thumbnailStream = getAssets().open(assetPathPrefix + "/thumbnail/thumbnail.jpg");
            Bitmap myBitmap = BitmapFactory.decodeStream(thumbnailStream);
            thumbnailStream.close();
            thumbnailImageView.setImageBitmap(myBitmap);
            thumbnailImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        } catch (IOException e) {
            e.printStackTrace();
        }

        ImageView boardImageView = findViewById(R.id.lesson_board_image);

        try {

            InputStream boardStream = getAssets().open(assetPathPrefix + "/boards/board.jpg");
            Bitmap myBitmap = BitmapFactory.decodeStream(boardStream);
            boardStream.close();

            boardImageView.setImageBitmap(myBitmap);
            boardImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        } catch (IOException e) {
            e.printStackTrace();
        }

        ImageButton backButton = findViewById(R.id.lesson_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.left_to_right,R.anim.right_to_left);
            }
        });

        ImageButton printButton = findViewById(R.id.lesson_print_button);
        printButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Mode 0 is Context.MODE_PRIVATE. The two boolean flags default to false when they
                // were never written.
                SharedPreferences sharedPreferences = getApplicationContext()
                        .getSharedPreferences("billingPreferences", 0);

                boolean isPremiumUser = sharedPreferences.getBoolean("isPremium", false);
                boolean isLoggedIn = sharedPreferences.getBoolean("isLoggedIn", false);

                // Either flag unlocks the download. A user with neither flag gets the upsell
                // dialog.
                if (isPremiumUser || isLoggedIn) {

                            String[] parsedPath = assetPathPrefix.split("/");
                            // Needs at least two segments in assetPathPrefix, or indexing
                            // parsedPath[1] throws. For example, "a1mid/alphabet_spelling" becomes
                            // "pdfs/a1mid/alphabet_spelling.pdf".
                            String pdfFileName = "pdfs/" + parsedPath[0] + "/" + parsedPath[1] + ".pdf";

                            System.out.println(pdfFileName);

                            // getDownloadUrl is asynchronous, so the download is queued only in
                            // the success callback. Any failure, such as a missing object or no
                            // network, ends in a toast.
                            getStorageReference(GrammarTopicActivity.this)
                                    .child(pdfFileName)
                                    .getDownloadUrl()
                                    .addOnSuccessListener(new OnSuccessListener<Uri>() {
                                        @Override
                                        public void onSuccess(Uri result) {

                                            String pdfUrl = result.toString();

                                            // The storage path is reused as the local sub-path.
                                            // The file therefore lands under the app's external
                                            // Downloads directory in pdfs/<level>/<topic>.pdf.
                                            downloadPDF(getApplicationContext(), pdfFileName, Environment.DIRECTORY_DOWNLOADS, pdfUrl);

                                        }
                                    }).addOnFailureListener(new OnFailureListener() {

                                @Override
                                public void onFailure(@NonNull Exception exception) {
                                    Toast.makeText(getApplicationContext(), "Download Unsuccessful", Toast.LENGTH_LONG).show();
                                }
                            });

                }

                        else {

                    // A plain Dialog subclass, made transparent so only the layout's own shape
                    // shows.
                    Dialog dialog = new PrintLessonPopupActivity(GrammarTopicActivity.this);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.show();

                }
           }
        });

        final ImageButton favoriteButton = findViewById(R.id.lesson_fav_button);


            int favColor = 0;

            // Sets the initial star from stored favourites: filled and tinted display_label_7 when
            // present, outlined and grey when absent.
            if (checkFavoriteItem(grammarTopicListItem)) {
                favoriteButton.setImageResource(R.drawable.baseline_star_white_36);
                favColor = R.color.display_label_7;
            } else {
                favoriteButton.setImageResource(R.drawable.baseline_star_border_white_36);
                // Get the color for non-favorite
                favColor = R.color.grey ;
            }

            // MULTIPLY blends the tint with the white star drawables, so the result takes the tint
            // colour.
            favoriteButton.setColorFilter(ContextCompat.getColor(this, favColor), android.graphics.PorterDuff.Mode.MULTIPLY);

           favoriteButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                                // Favourites are re-read on every tap rather than cached. The
                                // toggle therefore follows the stored list, even if it changed
                                // elsewhere.
                                if (!checkFavoriteItem(getGrammarTopicListItem(GrammarTopicActivity.this))) {
                                    favouritesUtility.addFavorite(getApplicationContext(), getGrammarTopicListItem(GrammarTopicActivity.this));
                                    favoriteButton.setImageResource(R.drawable.baseline_star_white_36);

                                    int color = ContextCompat.getColor(getApplicationContext(), R.color.display_label_7);
                                    favoriteButton.setColorFilter(color, android.graphics.PorterDuff.Mode.MULTIPLY);
                                } else {
                                    favouritesUtility.removeFavorite(getApplicationContext(), getGrammarTopicListItem(GrammarTopicActivity.this));
                                    favoriteButton.setImageResource(R.drawable.baseline_star_border_white_36);

                                    int color = ContextCompat.getColor(getApplicationContext(), R.color.lesson_icon_grey);
                                    favoriteButton.setColorFilter(color, android.graphics.PorterDuff.Mode.MULTIPLY);
                                }
                            }

           });


        ImageButton activitiesButton = findViewById(R.id.activities_button);
        activitiesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                launchContentIntent("Activities");
            }
        });

        ImageButton gamesButton = findViewById(R.id.games_button);
        gamesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                launchContentIntent("Games");
            }
        });

    }

    /**
     * levelCode must be non-null. The eight codes below have their own colour; any other value
     * takes grey.
     */
    private void setDisplayLevelColours(String levelCode) {

        // A switch on a String calls levelCode.hashCode(), which is why a null code throws
        // NullPointerException before the default case is reached.
        switch (levelCode) {

            case "BEGINNER":
                selectedLevelThemeColour = R.color.display_label_8;
                colorString = getResources().getString(selectedLevelThemeColour);
                break;
            case "A1":
                selectedLevelThemeColour = R.color.display_label_1;
                colorString = getResources().getString(selectedLevelThemeColour);
                break;
            case "A1+":
                selectedLevelThemeColour = R.color.display_label_2;
                colorString = getResources().getString(selectedLevelThemeColour);
                break;
            case "A2":
                selectedLevelThemeColour = R.color.display_label_3;
                colorString = getResources().getString(selectedLevelThemeColour);
                break;
            case "A2+":
                selectedLevelThemeColour = R.color.display_label_4;
                colorString = getResources().getString(selectedLevelThemeColour);
                break;
            case "B1":
                selectedLevelThemeColour = R.color.display_label_5;
                colorString = getResources().getString(selectedLevelThemeColour);
                break;
            case "B2":
                selectedLevelThemeColour = R.color.display_label_6;
                colorString = getResources().getString(selectedLevelThemeColour);
                break;
            case "C1":
                selectedLevelThemeColour = R.color.display_label_7;
                colorString = getResources().getString(selectedLevelThemeColour);
                break;
            default:
                selectedLevelThemeColour = R.color.grey;
                colorString = getResources().getString(selectedLevelThemeColour);
        }

        TextView levelTextView = findViewById(R.id.lesson_level_text);
        // Color.parseColor throws IllegalArgumentException if the resource text is not a #RRGGBB
        // or #AARRGGBB form.
        levelTextView.setTextColor(Color.parseColor(colorString));

        // The fab keeps a fixed grey background, and only its icon takes the level colour.
        fab.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.list_item_background_grey)));
        fab.setColorFilter(Color.parseColor(colorString));

        ImageView backImageView = findViewById(R.id.lesson_back_button);
        backImageView.setColorFilter(Color.parseColor(colorString));

        ImageView printImageView = findViewById(R.id.lesson_print_button);
        printImageView.setColorFilter(Color.parseColor(colorString));

        ImageButton activityButton = findViewById(R.id.activities_button);
        activityButton.setColorFilter(Color.parseColor(colorString));

        ImageButton gamesButton = findViewById(R.id.games_button);
        gamesButton.setColorFilter(Color.parseColor(colorString));


    }

    public boolean checkFavoriteItem(TopicListItem checkItem) {
        boolean check = false;
        // A null list is treated as no favourites, and the method returns false.
        ArrayList<TopicListItem> favorites = favouritesUtility.getFavorites(this);
        if (favorites != null) {
            for (TopicListItem item : favorites) {
                // Ids are compared as integers, so "07" matches "7". A non-numeric id on either
                // side throws NumberFormatException.
                if (Integer.parseInt(item.getId()) == Integer.parseInt(checkItem.getId())) {
                    check = true;
                    break;
                }
            }
        }
        return check;
    }

    /**
     * Passes the lesson's asset folder as "contentDirectory" so BoardViewActivity reads the same
     * board as the one shown here.
     */
    public void displayBoard(View view) {

        Intent intent = new Intent(this, BoardViewActivity.class);
        intent.putExtra("contentDirectory", assetPathPrefix);
        startActivity(intent);

    }

    public void downloadPDF(Context context, String fileName, String destinationDirectory, String url) {

        DownloadManager downloadmanager = (DownloadManager) context.getSystemService(DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(url);

        DownloadManager.Request request = new DownloadManager.Request(uri);
        // The system notification stays visible after completion, so the user can open the file
        // from it.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        // The destination is app-specific external storage. fileName may contain slashes, which
        // become subdirectories, as with the "pdfs/..." paths from the print handler.
        request.setDestinationInExternalFilesDir(context,
                destinationDirectory, fileName);

        // enqueue returns at once. Progress and completion are handled by the system download
        // service, not by this activity.
        downloadmanager.enqueue(request);

    }

    /**
     * contentType is "Activities" or "Games" from the two buttons. Every other extra is forwarded
     * unchanged from what this activity received.
     */
    public void launchContentIntent(String contentType) {

        Intent intent = new Intent(getApplicationContext(), DisplayLessonContentActivity.class);
        intent.putExtra("contentType", contentType);
        intent.putExtra("topicHeading", topicHeading);
        intent.putExtra("contentPath",assetPathPrefix);
        intent.putExtra("topicLevel",topicLevel);
        intent.putExtra("lessonSequence",lessonSequenceNo);
        intent.putExtra("longFormLevel",longFormLevel);
        intent.putExtra("unit", unit);
        // The start goes through the application context, which is not an Activity, so
        // FLAG_ACTIVITY_NEW_TASK is required for startActivity to succeed.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplication().startActivity(intent);

    }

    private static void copy(InputStream in, File dst) throws IOException {
        FileOutputStream out = new FileOutputStream(dst);

        // "The number of bytes actually read is returned as an integer."
        byte[] buffer = new byte[1024];
        int count;
        while( (count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
        in.close();
        out.close();
    }

    /**
     * The static accessors let anonymous listeners read fields through GrammarTopicActivity.this.
     */
    public static String getAssetPathPrefix(GrammarTopicActivity activity)
    {
        return activity.assetPathPrefix;
    }

    public static StorageReference getStorageReference(GrammarTopicActivity activity)
    {
        return activity.storageReference;
    }

   public static TopicListItem getGrammarTopicListItem(GrammarTopicActivity activity)
    {
        return activity.grammarTopicListItem;
    }


}
