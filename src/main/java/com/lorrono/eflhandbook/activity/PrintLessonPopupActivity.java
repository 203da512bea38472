/*
 * Upsell dialog shown when printing is not unlocked. Back closes it, and the pro button starts
 * BillingActivity from the host activity. The sample button copies a bundled lesson-plan PDF from
 * assets into internal storage. It then opens that PDF in an external viewer through a
 * FileProvider content URI with read permission granted.
 */
package com.lorrono.eflhandbook.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.lorrono.eflhandbook.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PrintLessonPopupActivity extends Dialog {

    public Activity context;
    public Dialog dialog;
    public Button backButton;
    public Button proButton;
    public Button viewSamplePdfButton;
    private static final String AUTHORITY = "com.lorrono.eflhandbook";
    /**
     * The host Activity is kept because launching activities, reading assets and the files
     * directory all go through it.
     */
    public PrintLessonPopupActivity(Activity context) {
        super(context);
        this.context = context;
    }

    /**
     * Public entry point for the private copy routine, with the same contract.
     */
    public static void copyStream(InputStream in, File dst) throws IOException {
        copy(in, dst);
    }

    /**
     * Reads until -1 at end of stream and overwrites dst. Both streams are closed, also when the
     * copy throws.
     */
    private static void copy(InputStream in, File dst) throws IOException {
        FileOutputStream out = new FileOutputStream(dst);

        try {
            // "The number of bytes actually read is returned as an integer."
            byte[] buffer = new byte[1024];
            int count;
            // The loop stops on -1 at end of stream, and also on a read that returns 0, which a
            // non-empty buffer does not get from a blocking stream.
            while( (count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features are fixed once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.print_lesson_popup);
        backButton = findViewById(R.id.back_popup_print);
        proButton = findViewById(R.id.pro_popup_print);
        viewSamplePdfButton = findViewById(R.id.view_sample_pdf);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });
        proButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(context, BillingActivity.class);
                context.startActivity(intent);
            }
        });
        viewSamplePdfButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The copy overwrites the same file on each tap, so repeated taps do not
                // accumulate files.
                File pdfFile = new File(context.getFilesDir(), "A1_Alphabet and spelling.pdf");
                try {
                    copyStream(context.getAssets().open("a1mid/alphabet_spelling/lessonPlan.pdf"), pdfFile);
                } catch (IOException e) {
                    // A failed copy is logged and shown, and the viewer is not launched.
                    Log.e("FileProvider", "Exception copying from assets", e);
                    Toast.makeText(context, "The sample PDF could not be opened", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The authority must match a FileProvider declared by the app, with the files
                // directory among its paths. Otherwise getUriForFile throws
                // IllegalArgumentException.
                Uri contentUri = FileProvider.getUriForFile(context, AUTHORITY, pdfFile);
                Intent intent = new Intent(Intent.ACTION_VIEW, contentUri);
                // Grants the receiving viewer temporary read access to the content URI. Without
                // it, the viewer could not open a file in the app's private storage.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(context, "Please install a pdf viewer on your device", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        });

    }
}
