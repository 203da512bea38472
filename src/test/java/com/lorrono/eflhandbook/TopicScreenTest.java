/*
 * Drives the topic screen, its print popup, the board view and the app's icon buttons through
 * Robolectric, starting either from the lesson list or from an intent that openTopic builds. Each
 * test presses real views, then reads what the app left behind: the intent AppHost reports as
 * started next, the download requests and dialogs recorded by Robolectric's shadows, the billing
 * preferences and the saved favourites. Screens opened by a click are launched with launchNext,
 * and idle runs the main looper's posted work and animations on its clock before anything is
 * checked. As the assertions show, topic index 0 is the alphabet and spelling lesson and index 1
 * is present simple.
 */
package com.lorrono.eflhandbook;

import static com.lorrono.eflhandbook.TestSupport.billingPreferences;
import static com.lorrono.eflhandbook.TestSupport.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorrono.eflhandbook.activity.BillingActivity;
import com.lorrono.eflhandbook.activity.BoardViewActivity;
import com.lorrono.eflhandbook.activity.DisplayLessonContentActivity;
import com.lorrono.eflhandbook.activity.GrammarTopicActivity;
import com.lorrono.eflhandbook.activity.LifetimeAccessActivity;
import com.lorrono.eflhandbook.activity.PrintLessonPopupActivity;
import com.lorrono.eflhandbook.activity.YearlyAccessActivity;
import com.lorrono.eflhandbook.facade.TopicFacade;
import com.lorrono.eflhandbook.host.AppHost;
import com.lorrono.eflhandbook.pojo.TopicListItem;
import com.lorrono.eflhandbook.utility.FavouritesUtility;
import com.lorrono.eflhandbook.utility.TouchImageView;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;

/** The topic screen, printing and the board view; the words on the icon buttons. */
@RunWith(RobolectricTestRunner.class)
public class TopicScreenTest {
    /**
     * Robolectric's application, used as the context for every intent, system service, asset read
     * and content resolver in these tests.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A click only records the activity the app wants to start, so the test must launch that
     * recorded intent itself to get a live screen it can inspect.
     */
    private Activity launchNext() throws Exception {
        return AppHost.launch(AppHost.nextStartedActivity());
    }

    /**
     * Builds the same extras the lesson list would send, taken from the facade's topic at this
     * index, so a test can open a topic without going through MainActivity. For example, index 1
     * gives the present simple topic, whose favourite id is "2".
     */
    private GrammarTopicActivity openTopic(int index) throws Exception {
        TopicListItem item = new TopicFacade().getTopicList().get(index);
        // longFormLevel is read from the first entry of getTopicLevels, so a topic with an empty
        // level list would fail here.
        Intent intent = new Intent(app, GrammarTopicActivity.class).putExtra("topicListItem", item)
                .putExtra("topicHeading", item.getTopicDescription()).putExtra("contentPath", item.getContentPath())
                .putExtra("topicLevel", item.getDisplayLevel()).putExtra("lessonSequence", item.getLessonSeqNo())
                .putExtra("longFormLevel", item.getTopicLevels().get(0).getLevel()).putExtra("unit", item.getUnit());
        return (GrammarTopicActivity) AppHost.launch(intent);
    }

    /**
     * Fails with a ClassCastException if the id is not a TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void topicFromLessonListShowsItsContentAndBoard() throws Exception {
        // is_first is set to false before MainActivity starts; the test then relies on the list
        // already having rows after 100 ms.
        billingPreferences().edit().putBoolean("is_first", false).commit();
        Activity main = AppHost.launch(new Intent(app, MainActivity.class));
        idle(100);
        RecyclerView list = main.findViewById(R.id.topic_list);
        // The first row is the alphabet and spelling topic, which gives the title, level, sequence
        // and unit asserted below.
        list.getChildAt(0).performClick();
        GrammarTopicActivity topic = (GrammarTopicActivity) launchNext();
        assertEquals("Alphabet and spelling", text(topic, R.id.lesson_title));
        assertEquals("A1 Elementary", text(topic, R.id.lesson_level_text));
        // The A1 level label is expected in the colour resource display_label_1, parsed the same
        // way the colour string would be.
        assertEquals(Color.parseColor(app.getString(R.color.display_label_1)),
                ((TextView) topic.findViewById(R.id.lesson_level_text)).getCurrentTextColor());
        assertEquals("1", text(topic, R.id.lesson_sequence));
        assertEquals("Unit 1", text(topic, R.id.unit_title));
        assertNotNull(((ImageView) topic.findViewById(R.id.lesson_thumbnail)).getDrawable());
        assertNotNull(((ImageView) topic.findViewById(R.id.lesson_board_image)).getDrawable());

        topic.findViewById(R.id.activities_button).performClick();
        Activity content = launchNext();
        assertTrue(content instanceof DisplayLessonContentActivity);
        assertEquals("Activities", text(content, R.id.content_type));
        // Activities and games load HTML from the lesson's asset folder, a1mid/alphabet_spelling,
        // which is the topic's content path.
        assertEquals("file:///android_asset/a1mid/alphabet_spelling/activities.html",
                shadowOf((WebView) content.findViewById(R.id.lesson_content_web_view)).getLastLoadedUrl());
        topic.findViewById(R.id.games_button).performClick();
        content = launchNext();
        assertEquals("file:///android_asset/a1mid/alphabet_spelling/games.html",
                shadowOf((WebView) content.findViewById(R.id.lesson_content_web_view)).getLastLoadedUrl());

        topic.findViewById(R.id.boardwork_fab).performClick();
        // The board intent is only checked here and not launched; openBoard launches it in the
        // tests that need the board screen.
        Intent board = AppHost.nextStartedActivity();
        assertEquals(BoardViewActivity.class.getName(), board.getComponent().getClassName());
        assertEquals("a1mid/alphabet_spelling", board.getStringExtra("contentDirectory"));

        topic.findViewById(R.id.lesson_back_button).performClick();
        // The back button finishes the topic activity instead of starting another screen.
        assertTrue(topic.isFinishing());
    }

    @Test
    public void printingForPremiumQueuesTheLessonPdfDownload() throws Exception {
        // With isPremium set, pressing print should queue a download and must not open the upsell
        // popup.
        billingPreferences().edit().putBoolean("isPremium", true).commit();
        openTopic(0).findViewById(R.id.lesson_print_button).performClick();
        // The download URL arrives as a task result, so the looper has to run for the request to
        // be queued.
        idle(10);
        DownloadManager downloads = (DownloadManager) app.getSystemService(Application.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        // The storage path pdfs/a1mid/alphabet_spelling.pdf is encoded as one URI segment, so each
        // slash appears as %2F after /o/.
        assertEquals("https://firebasestorage.googleapis.com/v0/b/eflhandbook-lessons.example/o/"
                + "pdfs%2Fa1mid%2Falphabet_spelling.pdf?alt=media", shadowOf(request).getUri().toString());
        // The PDF is saved under the app's external Downloads directory, keeping the same
        // pdfs/level/lesson layout as the storage path.
        assertEquals(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getPath() + "/pdfs/a1mid/alphabet_spelling.pdf",
                shadowOf(request).getDestination().getPath());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void printForLoggedInUserDownloadsAndForBasicUserShowsPopup() throws Exception {
        // Being logged in is enough for a download even without isPremium; the present simple
        // topic is used so that the request URL differs from topic 0's.
        billingPreferences().edit().putBoolean("isLoggedIn", true).commit();
        GrammarTopicActivity topic = openTopic(1);
        topic.findViewById(R.id.lesson_print_button).performClick();
        idle(10);
        DownloadManager downloads = (DownloadManager) app.getSystemService(Application.DOWNLOAD_SERVICE);
        assertTrue(shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString().contains("pdfs%2Fa1mid%2Fpresent_simple.pdf"));
        assertNull(ShadowDialog.getLatestDialog());

        // The flag is read again on each press, so clearing it on the open activity switches the
        // next press to the popup.
        billingPreferences().edit().putBoolean("isLoggedIn", false).commit();
        topic.findViewById(R.id.lesson_print_button).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof PrintLessonPopupActivity);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The count is still 1, which shows that the basic user's press queued no second download.
        assertEquals(1, shadowOf(downloads).getRequestCount());
    }

    @Test
    public void printPopupBackProAndSamplePdfThroughFileProvider() throws Exception {
        // No billing flag is set in this test, so print is expected to open the popup, and the
        // latest dialog is that popup.
        openTopic(0).findViewById(R.id.lesson_print_button).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        popup.findViewById(R.id.pro_popup_print).performClick();
        // The popup's pro button leads to BillingActivity.
        assertEquals(BillingActivity.class.getName(), AppHost.nextStartedActivity().getComponent().getClassName());

        popup.findViewById(R.id.view_sample_pdf).performClick();
        Intent view = AppHost.nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Without the read grant, the viewer app could not open the content URI.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = view.getData();
        // The authority is expected to be the package name, which is where the content provider
        // that shares the sample is registered.
        assertEquals("com.lorrono.eflhandbook", uri.getAuthority());
        byte[] asset = IOUtils.toByteArray(app.getAssets().open("a1mid/alphabet_spelling/lessonPlan.pdf"));
        // A query with a null projection reports every column; the display name is built from the
        // level and the topic title ("A1_" plus "Alphabet and spelling"), and the size must equal
        // the asset's byte length.
        try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("A1_Alphabet and spelling.pdf", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(asset.length, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
            // The _data column exists but is null, as the cursor wrapper adds it for viewers that
            // ask for it.
            assertTrue(cursor.isNull(cursor.getColumnIndexOrThrow("_data")));
        }
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            // The bytes served through the URI must equal the packaged lessonPlan.pdf asset.
            assertArrayEquals(asset, IOUtils.toByteArray(in));
        }

        // From here on, Robolectric throws ActivityNotFoundException for an intent that no
        // activity can handle, so the view intent now fails the way it would on a device with no
        // PDF viewer.
        shadowOf(app).checkActivities(true);
        popup.findViewById(R.id.view_sample_pdf).performClick();
        assertEquals("Please install a pdf viewer on your device", ShadowToast.getTextOfLatestToast());
        // The failed start leaves no recorded intent; the app only shows the toast.
        assertNull(AppHost.nextStartedActivity());
        // The popup's back button dismisses the dialog itself.
        popup.findViewById(R.id.back_popup_print).performClick();
        assertFalse(popup.isShowing());
    }

    @Test
    public void starOnTopicScreenAddsAndRemovesTheFavourite() throws Exception {
        FavouritesUtility favourites = new FavouritesUtility();
        GrammarTopicActivity topic = openTopic(1);
        ImageView star = topic.findViewById(R.id.lesson_fav_button);
        assertEquals(R.drawable.baseline_star_border_white_36, shadowOf(star.getDrawable()).getCreatedFromResId());
        star.performClick();
        // Topic 1's id is "2", and it becomes the only saved favourite.
        assertEquals("2", favourites.getFavorites(app).get(0).getId());
        assertEquals(R.drawable.baseline_star_white_36, shadowOf(star.getDrawable()).getCreatedFromResId());

        // A fresh topic screen has to read the saved favourite to start with the filled star,
        // which shows the state outlives the first activity.
        star = openTopic(1).findViewById(R.id.lesson_fav_button);
        assertEquals(R.drawable.baseline_star_white_36, shadowOf(star.getDrawable()).getCreatedFromResId());
        star.performClick();
        assertTrue(favourites.getFavorites(app).isEmpty());
        assertEquals(R.drawable.baseline_star_border_white_36, shadowOf(star.getDrawable()).getCreatedFromResId());
    }

    private BoardViewActivity openBoard() throws Exception {
        openTopic(0).findViewById(R.id.boardwork_fab).performClick();
        BoardViewActivity board = (BoardViewActivity) launchNext();
        // Lets the board screen finish its posted setup before the tests read the overlay and the
        // image matrix.
        idle(10);
        return board;
    }

    @Test
    public void boardViewTogglesItsText() throws Exception {
        // At first the board text overlay is fully opaque and the image under it is disabled, so
        // it takes no gestures.
        BoardViewActivity board = openBoard();
        View overlay = board.findViewById(R.id.board_overlay);
        View toggle = board.findViewById(R.id.board_text_show_hide);
        assertTrue(text(board, R.id.board_text_view).contains("Board work for this lesson."));
        assertNotNull(((ImageView) board.findViewById(R.id.board_image)).getDrawable());
        assertEquals(1f, overlay.getAlpha(), 0f);
        assertFalse(board.findViewById(R.id.board_image).isEnabled());
        toggle.performClick();
        // The alpha changes by animation; idling 1000 ms of looper clock lets it finish before
        // alpha is read.
        idle(1000);
        assertEquals(0f, overlay.getAlpha(), 0f);
        assertTrue(board.findViewById(R.id.board_image).isEnabled());
        toggle.performClick();
        idle(1000);
        assertEquals(1f, overlay.getAlpha(), 0f);
        assertFalse(board.findViewById(R.id.board_image).isEnabled());
    }

    /**
     * Builds one touch event with a finger pointer for each x, y pair in xy, ids counting up from
     * 0, and sends it straight to the view. For example, four floats give a two-finger event. Down
     * time and event time are both the current uptime.
     */
    private static void touch(View view, int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // The arguments after the coordinates are meta state 0, button state 0, x and y precision
        // 1, device 0, edge flags 0, a touchscreen source and flags 0.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    /**
     * Two fingers start `from` pixels apart around x 160, y 200, then spread or close to `to` in
     * eight even moves. For example, 200 to 6000 gives spans of 925, 1650 and so on up to 6000.
     */
    private static void pinch(View view, float from, float to) {
        touch(view, MotionEvent.ACTION_DOWN, 160 - from / 2, 200);
        // The pointer index is shifted into the action, so this is the second finger, pointer 1,
        // going down.
        touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 160 - from / 2, 200, 160 + from / 2, 200);
        for (int step = 1; step <= 8; step++) {
            float span = from + (to - from) * step / 8;
            touch(view, MotionEvent.ACTION_MOVE, 160 - span / 2, 200, 160 + span / 2, 200);
        }
        touch(view, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 160 - to / 2, 200, 160 + to / 2, 200);
        touch(view, MotionEvent.ACTION_UP, 160 - to / 2, 200);
    }

    /**
     * A one-finger drag of 30 pixels right and 40 pixels down.
     */
    private static void drag(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        touch(view, MotionEvent.ACTION_MOVE, 130, 140);
        touch(view, MotionEvent.ACTION_UP, 130, 140);
    }

    /**
     * Copies the image's current 3x3 matrix into nine floats, indexed by Matrix constants such as
     * MSCALE_X and MTRANS_X.
     */
    private static float[] values(ImageView view) {
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        return values;
    }

    @Test
    public void boardImageZoomsAndPansOnlyWhileTextIsHidden() throws Exception {
        BoardViewActivity board = openBoard();
        TouchImageView image = board.findViewById(R.id.board_image);
        View toggle = board.findViewById(R.id.board_text_show_hide);
        // Records the fitted matrix before any gesture, as the baseline for all the checks below.
        float[] fit = values(image);
        pinch(image, 200, 6000);
        drag(image);
        // While the text overlay is shown, neither the pinch nor the drag may change the matrix.
        assertArrayEquals(fit, values(image), 1e-4f);

        toggle.performClick();
        pinch(image, 200, 6000);
        // The fingers spread thirtyfold, yet the scale is expected to stop at five times the
        // fitted scale.
        assertEquals(5 * fit[Matrix.MSCALE_X], values(image)[Matrix.MSCALE_X], 1e-4f);
        pinch(image, 6000, 200);
        // Pinching back from 6000 to 200 is expected to stop at the fitted scale rather than
        // shrink below it.
        assertEquals(fit[Matrix.MSCALE_X], values(image)[Matrix.MSCALE_X], 1e-4f);
        float[] before = values(image);
        drag(image);
        // At the fitted scale the drag is expected to move the image by its full 30 and 40 pixels.
        assertEquals(before[Matrix.MTRANS_X] + 30, values(image)[Matrix.MTRANS_X], 1e-3f);
        assertEquals(before[Matrix.MTRANS_Y] + 40, values(image)[Matrix.MTRANS_Y], 1e-3f);
    }

    /** The button's word art is drawn whole, at its own size or larger, inside the button's padding. */
    private static void showsWholeWord(Activity activity, int id) {
        // Maps the drawable's bounds through the image matrix to where the art is drawn, then
        // checks that it lies inside the view's size less its padding and has not been shrunk
        // below its intrinsic width. On failure, the message names the button's resource entry and
        // the mapped rectangle.
        ImageView button = activity.findViewById(id);
        RectF art = new RectF(button.getDrawable().getBounds());
        button.getImageMatrix().mapRect(art);
        assertTrue(activity.getResources().getResourceEntryName(id) + " " + art, art.left >= 0 && art.top >= 0
                && art.right <= button.getWidth() - button.getPaddingLeft() - button.getPaddingRight()
                && art.bottom <= button.getHeight() - button.getPaddingTop() - button.getPaddingBottom()
                && art.width() >= button.getDrawable().getIntrinsicWidth());
    }

    @Test
    public void iconButtonsShowTheirWholeWordInEachState() throws Exception {
        billingPreferences().edit().putBoolean("is_first", false).commit();
        Activity main = AppHost.launch(new Intent(app, MainActivity.class));
        idle(100);
        View row = ((RecyclerView) main.findViewById(R.id.topic_list)).getChildAt(0);
        // findViewById returns the first favourite button it finds, so the check covers one row's
        // star before and after it is toggled.
        showsWholeWord(main, R.id.favouriteButton);
        row.findViewById(R.id.favouriteButton).performClick();
        idle(10);
        showsWholeWord(main, R.id.favouriteButton);

        GrammarTopicActivity topic = openTopic(1);
        // Every icon button on the topic screen is checked in its first state.
        for (int id : new int[] {R.id.lesson_back_button, R.id.lesson_print_button, R.id.lesson_fav_button,
                R.id.activities_button, R.id.games_button, R.id.boardwork_fab}) {
            showsWholeWord(topic, id);
        }
        topic.findViewById(R.id.lesson_fav_button).performClick();
        idle(10);
        // The favourite star swaps its drawable, so the new art is checked as well.
        showsWholeWord(topic, R.id.lesson_fav_button);
        topic.findViewById(R.id.activities_button).performClick();
        showsWholeWord(launchNext(), R.id.content_back_button);

        BoardViewActivity board = openBoard();
        showsWholeWord(board, R.id.board_text_show_hide);
        board.findViewById(R.id.board_text_show_hide).performClick();
        idle(1000);
        // The board toggle is checked again after its animation, in its second state.
        showsWholeWord(board, R.id.board_text_show_hide);

        // The billing and checkout screens are launched directly, since only their back buttons
        // are under test.
        showsWholeWord(AppHost.launch(new Intent(app, BillingActivity.class)), R.id.billing_cancel_button);
        showsWholeWord(AppHost.launch(new Intent(app, YearlyAccessActivity.class)), R.id.yearly_checkout_back_button);
        showsWholeWord(AppHost.launch(new Intent(app, LifetimeAccessActivity.class)), R.id.lifetime_checkout_back_button);
    }
}
