/*
 * Drives MainActivity's lesson list through Robolectric and checks it against the six topics of
 * the bundled asset. Each test commits billing flags to billingPreferences before launching with
 * AppHost.launch. It then reads the RecyclerView after forcing a layout pass, finding rows by
 * their sequence-number text. Filters are driven through the toolbar search item and the level
 * spinner, the drawer through onNavigationItemSelected, and opening a topic by clicking a row and
 * taking the next started activity intent. Stars are stored between launches, so a second start
 * within a test sees the stars set by the first.
 */
package com.lorrono.eflhandbook;

import static com.lorrono.eflhandbook.TestSupport.billingPreferences;
import static com.lorrono.eflhandbook.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.lorrono.eflhandbook.activity.BillingActivity;
import com.lorrono.eflhandbook.activity.GrammarTopicActivity;
import com.lorrono.eflhandbook.activity.TopicListPopupActivity;
import com.lorrono.eflhandbook.adapter.TopicListAdapter;
import com.lorrono.eflhandbook.facade.TopicFacade;
import com.lorrono.eflhandbook.fragments.FavouritesListFragment;
import com.lorrono.eflhandbook.host.AppHost;
import com.lorrono.eflhandbook.pojo.TopicListItem;
import com.lorrono.eflhandbook.utility.ApplicationContextProvider;
import com.lorrono.eflhandbook.utility.FavouritesUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The lesson list, its level spinner and search, favourites, and opening a topic. */
@RunWith(RobolectricTestRunner.class)
public class LessonListTest {

    /**
     * Commits is_first as false and the given flag as true before the activity exists, so the
     * activity reads them when it is created; tests pass "none" for a user who is neither premium
     * nor logged in.
     */
    private MainActivity start(String flag) throws Exception {
        billingPreferences().edit().putBoolean("is_first", false).putBoolean(flag, true).commit();
        MainActivity main = (MainActivity) AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        idle(100);
        return main;
    }

    private static RecyclerView list(Activity activity) {
        idle(10);
        RecyclerView list = activity.findViewById(R.id.topic_list);
        // A RecyclerView creates no child views without a measure and layout pass; the 5000-pixel
        // height leaves room for all six rows, so the children match the whole filtered list.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        return list;
    }

    /** The numbers of the rows shown, e.g. "2 3". */
    private static String shown(Activity activity) {
        // Children are read in layout order, so the string gives the list's display order, such as
        // "4 2" in the starred view.
        RecyclerView list = list(activity);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.append(i == 0 ? "" : " ").append(((TextView) list.getChildAt(i).findViewById(R.id.lessonSeqNo)).getText());
        }
        return out.toString();
    }

    /**
     * Throws when no laid-out row has that number, so a missing row fails the test with the number
     * in the message.
     */
    private static View row(Activity activity, String number) {
        RecyclerView list = list(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.lessonSeqNo)).getText().toString().equals(number)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + number);
    }

    private static MenuItem searchItem(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
    }

    /** Picks a spinner option; an open search box hides the spinner, so it is closed first. */
    private static void pickLevel(Activity activity, int option) {
        searchItem(activity).collapseActionView();
        ((Spinner) activity.findViewById(R.id.filter_topic_spinner)).setSelection(option);
        idle(10);
    }

    private static void search(Activity activity, String text) {
        // Expanding the action view first opens the SearchView; the query is set without
        // submitting, and the list filters on that text alone.
        searchItem(activity).expandActionView();
        ((SearchView) searchItem(activity).getActionView()).setQuery(text, false);
        idle(10);
    }

    private static void drawer(MainActivity main, int itemId) {
        // Calls the activity's drawer callback directly with the real menu item, instead of
        // opening the drawer and tapping it.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(itemId));
        idle(350);
    }

    private static boolean starred(View row) {
        ImageView star = row.findViewById(R.id.favouriteButton);
        // A filled star is recognised by the drawable resource it was created from, read through
        // Robolectric's shadow of the drawable.
        return shadowOf(star.getDrawable()).getCreatedFromResId() == R.drawable.baseline_star_white_36;
    }

    private static int colour(int res) {
        return RuntimeEnvironment.getApplication().getColor(res);
    }

    private static Intent opened(Activity activity, String number) {
        row(activity, number).performClick();
        // Returns null when the click started no activity, as for a locked or coming-soon topic.
        return AppHost.nextStartedActivity();
    }

    @Test
    public void listShowsEveryTopicOfTheAsset() throws Exception {
        MainActivity main = start("none");
        // With no filter, all six topics show in sequence-number order.
        assertEquals("1 2 3 4 5 6", shown(main));
        String[] titles = {"Alphabet and spelling", "Present simple", "Past simple", "Present perfect", "Greetings",
                "Conditionals - Coming soon"};
        String[] levels = {"A1", "A1", "A2", "B1", "BEGINNER", "B1"};
        int[] colours = {R.color.display_label_1, R.color.display_label_1, R.color.display_label_3,
                R.color.display_label_5, R.color.display_label_8, R.color.display_label_5};
        // Null where the unit label is expected to be hidden.
        String[] units = {"Unit 1", "Unit 1", null, "Unit 2", null, null};
        Boolean[] keys = {null, false, true, true, true, false}; // row 1 opens free but isFree is "no": not pinned
        BitmapFactory.Options raw = new BitmapFactory.Options();
        raw.inScaled = false;
        // inScaled false keeps the bitmap at the resource's own pixel size for the sameAs
        // comparison; only row 6 is expected to show the placeholder.
        Bitmap placeholder = BitmapFactory.decodeResource(main.getResources(), R.drawable.thumb_placeholder, raw);
        for (int i = 0; i < 6; i++) {
            View row = row(main, String.valueOf(i + 1));
            TextView badge = row.findViewById(R.id.displayLevel);
            TextView unit = row.findViewById(R.id.unit_text);
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.topicName)).getText().toString());
            assertEquals(levels[i], badge.getText().toString());
            assertEquals(colour(colours[i]), ((GradientDrawable) badge.getBackground()).getColor().getDefaultColor());
            assertEquals(units[i] != null, unit.getVisibility() == View.VISIBLE);
            if (units[i] != null) {
                assertEquals(units[i], unit.getText().toString());
            }
            Bitmap thumb = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.thumbnail)).getDrawable()).getBitmap();
            assertEquals(i == 5, thumb.sameAs(placeholder));
            // Rows whose key is null are not checked for the lock indicator.
            if (keys[i] != null) {
                assertEquals(keys[i], row.findViewById(R.id.exclusiveIndicator).getVisibility() == View.VISIBLE);
            }
        }
    }

    @Test
    public void unreadableTopicAssetGivesAnEmptyList() throws Exception {
        // An AssetManager made with its public constructor holds no asset files, so the topic XML
        // cannot be read from it.
        AssetManager noAssets = AssetManager.class.getConstructor().newInstance();
        Field context = ApplicationContextProvider.class.getDeclaredField("context");
        context.setAccessible(true);
        // Replaces the static context that ApplicationContextProvider stored, so code that reads
        // it gets the empty assets while the activity keeps the real application.
        context.set(null, new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public AssetManager getAssets() {
                return noAssets;
            }
        });
        // The list must come out empty rather than the launch failing.
        assertEquals("", shown(start("none")));
    }

    @Test
    public void levelSpinnerAndSearchFilterTheList() throws Exception {
        MainActivity main = start("none");
        // Option 4 leaves rows 2 and 3. Searching narrows within that level, and "PAST" matches
        // only row 3's "Past simple", so the search ignores case.
        pickLevel(main, 4);
        assertEquals("2 3", shown(main));
        search(main, "PAST");
        assertEquals("3", shown(main));
        // Clearing the query brings back the spinner's filter, not the full list.
        search(main, "");
        assertEquals("2 3", shown(main));
        pickLevel(main, 2);
        assertEquals("5", shown(main));
        // Option 1 lists only starred topics; with none starred, the list is empty and a toast
        // says so.
        pickLevel(main, 1);
        assertEquals("", shown(main));
        assertEquals("You have no favourites to show.", ShadowToast.getTextOfLatestToast());
        pickLevel(main, 0);
        // Back on option 0, the search covers every topic: "present" matches rows 2 and 4.
        search(main, "present");
        assertEquals("2 4", shown(main));
    }

    @Test
    public void starOnRowIsKeptAndStarredListsIt() throws Exception {
        MainActivity main = start("none");
        // Starring row 4 before row 2 sets the order that the starred view shows later.
        row(main, "4").findViewById(R.id.favouriteButton).performClick();
        row(main, "2").findViewById(R.id.favouriteButton).performClick();
        assertTrue(starred(row(main, "4")));
        // A second launch reads the stars back from storage, so they outlive the first activity.
        MainActivity again = start("none");
        assertTrue(starred(row(again, "2")));
        assertFalse(starred(row(again, "3")));
        drawer(again, R.id.nav_menu_favourites);
        // The drawer item swaps the content frame to FavouritesListFragment and retitles the
        // screen.
        assertTrue(again.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof FavouritesListFragment);
        assertEquals("Starred", again.getTitle().toString());
        assertEquals("4 2", shown(again));
        // Unstarring in the starred view is stored, so option 1 on the lesson list then shows only
        // row 2.
        row(again, "4").findViewById(R.id.favouriteButton).performClick();
        assertFalse(starred(row(again, "4")));
        drawer(again, R.id.nav_menu_lessons);
        pickLevel(again, 1);
        assertEquals("2", shown(again));
    }

    @Test
    public void openingATopicFollowsFreeLockedAndComingRules() throws Exception {
        MainActivity main = start("none");
        // Row 2 is free: the click starts GrammarTopicActivity with the topic's fields as extras,
        // and the topic screen stays open once launched.
        Intent topic = opened(main, "2");
        assertEquals(GrammarTopicActivity.class.getName(), topic.getComponent().getClassName());
        assertEquals("Present simple", topic.getStringExtra("topicHeading"));
        assertEquals("a1mid/present_simple", topic.getStringExtra("contentPath"));
        assertEquals("A1", topic.getStringExtra("topicLevel"));
        assertEquals("2", topic.getStringExtra("lessonSequence"));
        assertEquals("A1 Elementary", topic.getStringExtra("longFormLevel"));
        assertEquals("Unit 1", topic.getStringExtra("unit"));
        assertEquals("2", ((TopicListItem) topic.getSerializableExtra("topicListItem")).getId());
        assertFalse(AppHost.launch(topic).isFinishing());
        assertEquals("Alphabet and spelling", opened(main, "1").getStringExtra("topicHeading"));

        // Row 3 is locked for this user, so no activity starts and TopicListPopupActivity shows
        // instead.
        assertNull(opened(main, "3"));
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup instanceof TopicListPopupActivity && popup.isShowing());
        // The popup's pro button starts BillingActivity, which is launched here to show it opens;
        // the back button then dismisses the popup.
        popup.findViewById(R.id.pro_popup).performClick();
        Intent billing = AppHost.nextStartedActivity();
        assertEquals(BillingActivity.class.getName(), billing.getComponent().getClassName());
        AppHost.launch(billing);
        popup.findViewById(R.id.back_popup).performClick();
        assertFalse(popup.isShowing());

        // Row 6 is coming soon, so clicking it only raises a toast.
        assertNull(opened(main, "6"));
        assertEquals("Coming soon", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void premiumOrLoggedInUserOpensLockedTopicsWithoutKeys() throws Exception {
        for (String flag : new String[] {"isPremium", "isLoggedIn"}) {
            // Cleared on each pass so that the previous flag does not carry over into the next
            // launch.
            billingPreferences().edit().clear().commit();
            MainActivity main = start(flag);
            for (String number : new String[] {"1", "3", "4", "5"}) {
                // No lock indicator shows on any of these rows for a premium or logged-in user.
                assertEquals(View.GONE, row(main, number).findViewById(R.id.exclusiveIndicator).getVisibility());
            }
            Intent topic = opened(main, "5");
            assertEquals("Greetings", topic.getStringExtra("topicHeading"));
            // Row 5 has no unit, so the intent carries no unit extra.
            assertFalse(topic.hasExtra("unit"));
            // A coming-soon topic still opens nothing, whatever the flags.
            assertNull(opened(main, "6"));
        }
    }

    @Test
    public void everyLevelCodeHasItsColourAndOthersGrey() throws Exception {
        // C2 has no colour of its own and is expected to fall back to grey; every other code maps
        // to one display_label colour.
        String[] codes = {"C2", "A1", "A1+", "A2", "A2+", "B1", "B2", "C1", "BEGINNER"};
        int[] colours = {R.color.grey, R.color.display_label_1, R.color.display_label_2, R.color.display_label_3, R.color.display_label_4,
                R.color.display_label_5, R.color.display_label_6, R.color.display_label_7, R.color.display_label_8};
        List<TopicListItem> items = new ArrayList<>();
        for (int i = 0; i < codes.length; i++) {
            // The first item is a real topic from TopicFacade with its level overridden, so it can
            // also be opened; the others are bare items.
            TopicListItem item = i == 0 ? new TopicFacade().getTopicList().get(1) : new TopicListItem("Topic " + i);
            item.displayLevel = codes[i];
            item.id = String.valueOf(i + 1);
            items.add(item);
        }
        // A plain activity hosts the adapter, so this checks TopicListAdapter on its own, outside
        // MainActivity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView parent = new RecyclerView(activity);
        parent.setLayoutManager(new LinearLayoutManager(activity));
        TopicListAdapter adapter = new TopicListAdapter(activity, items);
        for (int i = 0; i < codes.length; i++) {
            TopicListAdapter.TopicListViewHolder holder = adapter.onCreateViewHolder(parent, 0);
            adapter.onBindViewHolder(holder, i);
            // The badge background and the unit text both take the level colour; the code is the
            // assertion message, so a failure names the level.
            assertEquals(codes[i], colour(colours[i]), ((GradientDrawable) holder.displayLevel.getBackground()).getColor().getDefaultColor());
            assertEquals(colour(colours[i]), holder.unit.getCurrentTextColor());
            if (i == 0) {
                // Opening the C2 topic shows the topic screen's level text in grey as well.
                holder.itemView.performClick();
                Activity topic = AppHost.launch(AppHost.nextStartedActivity());
                assertEquals(colour(R.color.grey), ((TextView) topic.findViewById(R.id.lesson_level_text)).getCurrentTextColor());
            }
        }
    }

    @Test
    public void favouritesMatchByNumericIdAndSearchWithinThem() throws Exception {
        FavouritesUtility favourites = new FavouritesUtility();
        Context app = RuntimeEnvironment.getApplication();
        TopicListItem seven = new TopicListItem("Seven");
        seven.id = "7";
        TopicListItem padded = new TopicListItem("Padded");
        padded.id = "07";
        favourites.addFavorite(app, seven);
        favourites.addFavorite(app, padded);
        // Ids are compared as numbers, so "07" counts as the same favourite as "7" and is not
        // added a second time.
        assertEquals(1, favourites.getFavorites(app).size());
        assertTrue(new TopicListAdapter(app, new ArrayList<>()).checkFavoriteItem(padded));
        // Removing by "07" removes the entry stored for "7".
        favourites.removeFavorite(app, padded);
        assertTrue(favourites.getFavorites(app).isEmpty());

        MainActivity main = start("none");
        row(main, "3").findViewById(R.id.favouriteButton).performClick();
        row(main, "4").findViewById(R.id.favouriteButton).performClick();
        // Option 1 combined with search: the search narrows within the starred rows, and clearing
        // it brings both back.
        pickLevel(main, 1);
        assertEquals("3 4", shown(main));
        search(main, "perfect");
        assertEquals("4", shown(main));
        search(main, "");
        assertEquals("3 4", shown(main));
    }
}
