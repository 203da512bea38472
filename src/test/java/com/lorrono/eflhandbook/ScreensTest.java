/*
 * Drives the app's screens under Robolectric by launching activities through AppHost and reading
 * the intent that each action starts. returningUser marks the first run as done, and tap selects a
 * drawer item, waits out the 350 ms close delay and returns the started intent, or null when the
 * item only swaps a fragment. The tests cover several areas: the walkthrough shown on first run,
 * the routing of the drawer items, and the way the login item chooses a screen from the stored
 * isPremium and isLoggedIn flags. They also cover the billing and checkout screens with their
 * "Learn more" dialogs, the resets on the upgraded and app info screens, and a few helper classes
 * used on their own.
 */
package com.lorrono.eflhandbook;

import static com.lorrono.eflhandbook.TestSupport.billingPreferences;
import static com.lorrono.eflhandbook.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.text.TextHelper;
import com.google.android.material.navigation.NavigationView;
import com.lorrono.eflhandbook.activity.AboutAppActivity;
import com.lorrono.eflhandbook.activity.AppInfoActivity;
import com.lorrono.eflhandbook.activity.BaseActivity;
import com.lorrono.eflhandbook.activity.BillingActivity;
import com.lorrono.eflhandbook.activity.FAQActivity;
import com.lorrono.eflhandbook.activity.GuaranteePopupActivity;
import com.lorrono.eflhandbook.activity.LifetimeAccessActivity;
import com.lorrono.eflhandbook.activity.PaymentSecurityPopup;
import com.lorrono.eflhandbook.activity.UserLoggedInActivity;
import com.lorrono.eflhandbook.activity.UserUpgradedActivity;
import com.lorrono.eflhandbook.activity.WPLoginActivity;
import com.lorrono.eflhandbook.activity.WelcomeActivity;
import com.lorrono.eflhandbook.activity.YearlyAccessActivity;
import com.lorrono.eflhandbook.adapter.BoardImageAdapter;
import com.lorrono.eflhandbook.adapter.LeftNavigationAdapter;
import com.lorrono.eflhandbook.fragments.FavouritesListFragment;
import com.lorrono.eflhandbook.fragments.LessonPlanListFragment;
import com.lorrono.eflhandbook.host.AppHost;
import com.lorrono.eflhandbook.pojo.BoardImageItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

/** First run, drawer, member, billing, checkout and info screens, spare parts. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private static Activity open(Class<?> type) throws Exception {
        return AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), type));
    }

    private static Intent next() {
        return AppHost.nextStartedActivity();
    }

    /**
     * Null-safe, so a test can use assertNull when no activity was started.
     */
    private static String cls(Intent intent) {
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private static Menu menu(MainActivity main) {
        return ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
    }

    /**
     * is_first set to false skips the walkthrough, so MainActivity opens straight to its content.
     */
    private static MainActivity returningUser() throws Exception {
        billingPreferences().edit().putBoolean("is_first", false).commit();
        return (MainActivity) open(MainActivity.class);
    }

    /**
     * performIdentifierAction runs the item's action as a tap would. The 350 ms idle covers the
     * drawer's close delay before the started intent is read.
     */
    private static Intent tap(MainActivity main, int itemId) {
        menu(main).performIdentifierAction(itemId, 0);
        idle(350);
        return next();
    }

    private static Activity follow(Intent intent) throws Exception {
        return AppHost.launch(intent);
    }

    @Test
    public void firstRunShowsWalkthroughWhoseLastPageStarts() throws Exception {
        // Fresh preferences count as a first run, so MainActivity starts WelcomeActivity.
        open(MainActivity.class);
        WelcomeActivity welcome = (WelcomeActivity) follow(next());
        assertEquals(4, welcome.pageAdapter.getCount());
        assertEquals(4, welcome.tabLayout.getTabCount());
        // On the last of the four pages (index 3) the start button is visible and the swipe hint
        // is invisible.
        welcome.tabLayout.getTabAt(3).select();
        assertEquals(3, welcome.viewPager.getCurrentItem());
        assertEquals(View.VISIBLE, welcome.startButton.getVisibility());
        assertEquals(View.INVISIBLE, welcome.swipeText.getVisibility());
        // Moving back to page 2 reverses this: the hint shows again and the start button is GONE,
        // not only invisible.
        welcome.viewPager.setCurrentItem(2);
        assertEquals(View.VISIBLE, welcome.swipeText.getVisibility());
        assertEquals(View.VISIBLE, welcome.tabLayout.getVisibility());
        assertEquals(View.GONE, welcome.startButton.getVisibility());
        // The test returns to the last page first, because the start button is shown only there.
        welcome.tabLayout.getTabAt(3).select();
        welcome.startButton.performClick();
        assertEquals(MainActivity.class.getName(), cls(next()));
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void drawerItemsActAfterTheCloseDelay() throws Exception {
        MainActivity main = returningUser();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof LessonPlanListFragment);
        // After 349 ms nothing has started, and one more millisecond starts the about screen, so
        // the delay is exactly 350 ms.
        menu(main).performIdentifierAction(R.id.nav_menu_about, 0);
        idle(349);
        assertNull(cls(next()));
        idle(1);
        assertEquals(AboutAppActivity.class.getName(), cls(next()));
        // The item is not left checked after its screen opens.
        assertFalse(menu(main).findItem(R.id.nav_menu_about).isChecked());
        assertEquals(FAQActivity.class.getName(), cls(tap(main, R.id.nav_menu_faq)));
        // "Rate us" opens a VIEW intent on the store listing for the app's own package.
        Intent rate = tap(main, R.id.nav_menu_rate_us);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.lorrono.eflhandbook", rate.getDataString());
        // "Contact us" wraps a SEND intent in a chooser. The SEND intent is read from the
        // chooser's EXTRA_INTENT and carries a single address.
        Intent mail = tap(main, R.id.nav_menu_contact_us);
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
        Intent send = mail.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("[support@company.example]", Arrays.toString(send.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        assertEquals(WPLoginActivity.class.getName(), cls(tap(main, R.id.nav_menu_login)));
        assertEquals(AppInfoActivity.class.getName(), cls(tap(main, R.id.nav_menu_app_info)));
        // Favourites and Lessons start no activity; they replace the fragment in content_frame
        // instead.
        assertNull(tap(main, R.id.nav_menu_favourites));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof FavouritesListFragment);
        assertNull(tap(main, R.id.nav_menu_lessons));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof LessonPlanListFragment);
    }

    @Test
    public void upgradedScreenContinuesAndResets() throws Exception {
        // With isPremium stored, the login item opens the upgraded screen instead of the login
        // screen.
        billingPreferences().edit().putBoolean("isPremium", true).commit();
        UserUpgradedActivity upgraded = (UserUpgradedActivity) follow(tap(returningUser(), R.id.nav_menu_login));
        upgraded.findViewById(R.id.user_continue).performClick();
        assertEquals(MainActivity.class.getName(), cls(next()));
        assertTrue(upgraded.isFinishing());
        // The reset button still works after continue has finished the activity. It clears
        // isPremium and sets is_first back to true.
        upgraded.findViewById(R.id.user_reset).performClick();
        assertFalse(billingPreferences().getBoolean("isPremium", true));
        assertTrue(billingPreferences().getBoolean("is_first", false));
    }

    @Test
    public void billingScreenOffersBothAccessKindsAndCancels() throws Exception {
        // A returning user without premium reaches the login screen, and "become member" leads on
        // to the billing screen.
        WPLoginActivity login = (WPLoginActivity) follow(tap(returningUser(), R.id.nav_menu_login));
        login.findViewById(R.id.login_become_member_button).performClick();
        BillingActivity billing = (BillingActivity) follow(next());
        // The heading is one of two texts and the review image is one of four drawables, so the
        // test accepts any of them.
        assertTrue(Arrays.asList("Spend less time planning.\nTeach more confidently.", "Dramatically improve.\nthe way you teach")
                .contains(billing.heading.getText().toString()));
        int review = shadowOf(billing.reviewImage.getDrawable()).getCreatedFromResId();
        assertTrue(Arrays.asList(R.drawable.review_1, R.drawable.review_2, R.drawable.review_3, R.drawable.review_4).contains(review));
        assertEquals(View.VISIBLE, billing.reviewImage.getVisibility());
        billing.findViewById(R.id.year_access_button).performClick();
        Intent yearly = next();
        assertEquals(YearlyAccessActivity.class.getName(), cls(yearly));
        // The yearly screen is started with FLAG_ACTIVITY_NEW_TASK set.
        assertTrue((yearly.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        billing.findViewById(R.id.lifetime_access_button).performClick();
        assertEquals(LifetimeAccessActivity.class.getName(), cls(next()));
        billing.findViewById(R.id.billing_cancel_button).performClick();
        assertTrue(billing.isFinishing());
    }

    /**
     * Takes the first ClickableSpan in the text, checks that it covers "Learn more", and calls its
     * onClick directly. It then expects the latest dialog to be the given type and showing, and
     * the close button to dismiss it.
     */
    private static void learnMoreOpens(Activity screen, int textId, Class<?> dialogType, int closeId) {
        TextView text = screen.findViewById(textId);
        Spanned spanned = (Spanned) text.getText();
        ClickableSpan link = spanned.getSpans(0, spanned.length(), ClickableSpan.class)[0];
        assertTrue(spanned.subSequence(spanned.getSpanStart(link), spanned.getSpanEnd(link)).toString().contains("Learn more"));
        link.onClick(text);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialogType.isInstance(dialog) && dialog.isShowing());
        dialog.findViewById(closeId).performClick();
        assertFalse(dialog.isShowing());
    }

    /**
     * Checks both popups, then checks that the buy button opens the given site with a VIEW intent
     * and that back finishes the screen.
     */
    private static void checkout(Activity screen, int feature, int security, int buy, int back, String site) {
        learnMoreOpens(screen, feature, GuaranteePopupActivity.class, R.id.guarantee_close_button);
        learnMoreOpens(screen, security, PaymentSecurityPopup.class, R.id.payment_security_close_button);
        screen.findViewById(buy).performClick();
        Intent view = next();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(site, view.getDataString());
        screen.findViewById(back).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void checkoutsExplainThemselvesAndOpenTheSite() throws Exception {
        BillingActivity billing = (BillingActivity) open(BillingActivity.class);
        billing.findViewById(R.id.year_access_button).performClick();
        YearlyAccessActivity yearly = (YearlyAccessActivity) follow(next());
        // The fifth feature line on the yearly screen is drawn with strike-through.
        TextView strike = yearly.findViewById(R.id.feature_text_5);
        assertTrue((strike.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        checkout(yearly, R.id.feature_text_4, R.id.yearly_checkout_security_message, R.id.yearly_checkout_button,
                R.id.yearly_checkout_back_button, "https://members.example/membership/checkout-1-year/");
        billing.findViewById(R.id.lifetime_access_button).performClick();
        LifetimeAccessActivity lifetime = (LifetimeAccessActivity) follow(next());
        checkout(lifetime, R.id.feature_text_4, R.id.lifetime_checkout_security_message, R.id.lifetime_checkout_button,
                R.id.lifetime_checkout_back_button, "https://classtoolkit.example/membership/checkout-lifetime/");
    }

    @Test
    public void aboutFaqTitlesAndAppInfoResetMakeAFirstRun() throws Exception {
        MainActivity main = returningUser();
        assertEquals("About us", ((AboutAppActivity) follow(tap(main, R.id.nav_menu_about))).getSupportActionBar().getTitle());
        assertEquals("FAQs", ((FAQActivity) follow(tap(main, R.id.nav_menu_faq))).getSupportActionBar().getTitle());
        AppInfoActivity info = (AppInfoActivity) follow(tap(main, R.id.nav_menu_app_info));
        // Sets both flags so the test can show that the app info reset clears each of them.
        billingPreferences().edit().putBoolean("isPremium", true).putBoolean("isLoggedIn", true).commit();
        info.resetSharedPrefs.performClick();
        assertFalse(billingPreferences().getBoolean("isPremium", true));
        assertFalse(billingPreferences().getBoolean("isLoggedIn", true));
        // After the reset the next launch of MainActivity opens the walkthrough again, so the
        // reset also makes the app count as a first run.
        open(MainActivity.class);
        assertEquals(WelcomeActivity.class.getName(), cls(next()));
    }

    @Test
    public void unusedPartsStillWork() throws Exception {
        // The about screen only supplies a Context, and grid serves as the parent for inflating
        // rows and cells.
        Activity activity = open(AboutAppActivity.class);
        FrameLayout grid = new FrameLayout(activity);
        LeftNavigationAdapter nav = new LeftNavigationAdapter(new String[] {"Lessons", "About"},
                new int[] {R.drawable.review_1, R.drawable.thumb_placeholder});
        // Binding position 1 must show the second title and the second icon.
        LeftNavigationAdapter.ViewHolder row = nav.onCreateViewHolder(grid, nav.getItemViewType(1));
        nav.onBindViewHolder(row, 1);
        assertEquals("About", row.title.getText().toString());
        assertEquals(R.drawable.thumb_placeholder, shadowOf(row.icon.getDrawable()).getCreatedFromResId());
        ArrayList<BoardImageItem> items = new ArrayList<>(Arrays.asList(new BoardImageItem("a1mid/board.png", "Board")));
        BoardImageAdapter board = new BoardImageAdapter(activity, R.layout.navigation_list_item, items);
        // With no view to reuse the adapter inflates a cell and tags it with its ViewHolder.
        // Passing that cell back returns the same view instead of inflating a new one.
        View cell = board.getView(0, null, grid);
        assertTrue(cell.findViewById(R.id.left_nav_text) != null && cell.getTag() instanceof BoardImageAdapter.ViewHolder);
        assertSame(cell, board.getView(0, cell, grid));
        // The dummy list holds 100 entries, and the last one, at index 99, is "Item 100".
        assertEquals(100, BaseActivity.getDummyData().size());
        assertEquals("Item 100", BaseActivity.getDummyData().get(99));
        // appendViewText appends to the builder's existing text, which starts with the view's
        // class name here.
        assertTrue(TextHelper.appendViewText(new RecyclerView(activity), new StringBuilder("view: "))
                .startsWith("view: androidx.recyclerview.widget.RecyclerView"));
        assertEquals(10f, TextHelper.scaleOffset(5, 2, 3, 1), 0f);
        assertEquals(4, TextHelper.lengthWithOffset(null, 0));
    }

    @Test
    public void welcomeShowsOnceAndNeverForPremium() throws Exception {
        // With isPremium stored, MainActivity starts nothing and does not even write is_first.
        billingPreferences().edit().putBoolean("isPremium", true).commit();
        open(MainActivity.class);
        assertNull(cls(next()));
        assertFalse(billingPreferences().contains("is_first"));
        // Once premium is off, the first launch shows the walkthrough and stores is_first as
        // false, so the third launch starts nothing.
        billingPreferences().edit().putBoolean("isPremium", false).commit();
        open(MainActivity.class);
        assertEquals(WelcomeActivity.class.getName(), cls(next()));
        assertFalse(billingPreferences().getBoolean("is_first", true));
        open(MainActivity.class);
        assertNull(cls(next()));
        assertFalse(MainActivity.isFirstTimeUser(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void memberLoginGoesByPremiumThenLoginAndResetsDifferInLogin() throws Exception {
        billingPreferences().edit().putBoolean("isPremium", true).putBoolean("isLoggedIn", true).commit();
        MainActivity main = returningUser();
        UserUpgradedActivity upgraded = (UserUpgradedActivity) follow(tap(main, R.id.nav_menu_login));
        // The upgraded screen's reset clears isPremium but leaves isLoggedIn, so the login item
        // now goes to the logged-in screen.
        upgraded.findViewById(R.id.user_reset).performClick();
        assertEquals(UserLoggedInActivity.class.getName(), cls(tap(main, R.id.nav_menu_login)));
        AppInfoActivity info = (AppInfoActivity) follow(tap(main, R.id.nav_menu_app_info));
        // The app info reset also clears isLoggedIn, so the login item falls back to the login
        // screen.
        info.resetSharedPrefs.performClick();
        assertEquals(WPLoginActivity.class.getName(), cls(tap(main, R.id.nav_menu_login)));
    }
}
