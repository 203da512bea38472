/*
 * Runs the member login flows under Robolectric against a MembersSite that is started for each
 * test from a temporary member file, with a BillingServiceStandIn installed in AppHost. Each test
 * drives WPLoginActivity, UserLoggedInActivity or SplashScreenActivity through their views. It
 * then checks the billing preferences and the class of the next activity that AppHost reports as
 * started. The splash's saved-login recheck depends on the stored validationCount. With a saved
 * login, a count of 0 and a connection, a start checks the login with the site and sets the count
 * to 30. Other starts only count down and open the main screen after the splash delay.
 */
package com.lorrono.eflhandbook;

import static com.lorrono.eflhandbook.TestSupport.await;
import static com.lorrono.eflhandbook.TestSupport.billingPreferences;
import static com.lorrono.eflhandbook.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;
import com.google.android.material.navigation.NavigationView;
import com.lorrono.eflhandbook.activity.SplashScreenActivity;
import com.lorrono.eflhandbook.activity.UserLoggedInActivity;
import com.lorrono.eflhandbook.activity.WPLoginActivity;
import com.lorrono.eflhandbook.host.AppHost;

import membersite.MembersSite;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

/** Member login, the logged-in screen and the splash's saved-login check. */
@RunWith(RobolectricTestRunner.class)
public class MemberLoginTest {
    /**
     * Started in startSite and stopped in stopSite, so each test gets its own running site.
     */
    private MembersSite site;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startSite() throws Exception {
        Path members = Files.createTempFile("members", ".txt");
        // Each line gives a user name, a password and the user's levels. The tests expect the
        // first line to log in, the second (which has the extra "max" field) to hit the device
        // limit, and the third to be refused as not a member.
        Files.write(members, List.of("ann secret s2member_level1", "bob pw2 s2member_level1 max", "cat pw3 subscriber"));
        // The site uses the trust store named by the javax.net.ssl.trustStore system property,
        // which is the same store the JVM's TLS clients read by default.
        site = new MembersSite(members, Paths.get(System.getProperty("javax.net.ssl.trustStore")), "changeit".toCharArray());
        site.start();
        // Without an installed billing service the splash shows a billing error dialog (see
        // SplashBillingTest), so every test here installs one first.
        AppHost.installBillingService(new BillingServiceStandIn());
    }

    @After
    public void stopSite() {
        site.stop();
    }

    private static String started() {
        Intent next = AppHost.nextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /**
     * Returns null for a view that is not VISIBLE, so assertNull on a message means the message is
     * hidden, not empty.
     */
    private static String text(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /**
     * Fills both fields and presses the button. The button turns disabled at once while the
     * request runs, and waiting for it to be enabled again marks the request as finished. The
     * return value is the failure message, or null when that message is hidden, which the tests
     * treat as success.
     */
    private static String logIn(WPLoginActivity login, String user, String password) throws Exception {
        ((EditText) login.findViewById(R.id.login_enter_user_name)).setText(user);
        ((EditText) login.findViewById(R.id.login_enter_password)).setText(password);
        Button button = login.findViewById(R.id.login_button);
        button.performClick();
        assertFalse(button.isEnabled());
        await(button::isEnabled);
        return text(login, R.id.login_failure_message);
    }

    /**
     * A null count leaves validationCount unset, so the splash's own default applies on the next
     * start.
     */
    private void saveLogin(String user, String password, Integer count) {
        billingPreferences().edit().putBoolean("isLoggedIn", true).putString("userName", user)
                .putString("password", password).commit();
        if (count != null) {
            billingPreferences().edit().putInt("validationCount", count).commit();
        }
    }

    private SplashScreenActivity startSplash() throws Exception {
        return (SplashScreenActivity) AppHost.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /**
     * Starts the splash and waits for either outcome of an online recheck: an activity is started
     * or the failure message is shown. In both cases the count must then be 30. For example, a
     * saved count of 0 becomes 30 whether the recheck passes or fails.
     */
    private SplashScreenActivity recheck() throws Exception {
        SplashScreenActivity splash = startSplash();
        // peekNextStartedActivity looks at Robolectric's queue of started intents without taking
        // the intent off it.
        await(() -> shadowOf(app).peekNextStartedActivity() != null || text(splash, R.id.splash_failure_message) != null);
        assertEquals(30, billingPreferences().getInt("validationCount", -1));
        return splash;
    }

    private void goOffline() {
        // With no active network the login screen answers "No internet connection." without
        // contacting the site.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @Test
    public void memberLogsInFromTheDrawerAndLogsOut() throws Exception {
        // is_first set to false keeps MainActivity from opening the first-run walkthrough.
        billingPreferences().edit().putBoolean("is_first", false).commit();
        MainActivity main = (MainActivity) AppHost.launch(new Intent(app, MainActivity.class));
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_menu_login));
        // Drawer items act only after a 350 ms close delay; ScreensTest shows that 349 ms is not
        // enough.
        idle(350);
        WPLoginActivity login = (WPLoginActivity) AppHost.launch(AppHost.nextStartedActivity());
        // Null means no failure message is shown, so the login succeeded and the details below
        // were stored.
        assertNull(logIn(login, "ann", "secret"));
        assertTrue(billingPreferences().getBoolean("isLoggedIn", false));
        assertEquals("ann", billingPreferences().getString("userName", null));
        assertEquals("secret", billingPreferences().getString("password", null));
        UserLoggedInActivity loggedIn = (UserLoggedInActivity) AppHost.launch(AppHost.nextStartedActivity());
        assertEquals("ann", text(loggedIn, R.id.logged_in_username));
        loggedIn.findViewById(R.id.user_log_out_button).performClick();
        // Logging out stores false and empty strings rather than removing the keys.
        assertFalse(billingPreferences().getBoolean("isLoggedIn", true));
        assertEquals("", billingPreferences().getString("userName", null));
        assertEquals("", billingPreferences().getString("password", null));
        assertEquals(MainActivity.class.getName(), started());
        assertTrue(loggedIn.isFinishing());
    }

    @Test
    public void savedLoginIsRecheckedWhenTheCountRunsOut() throws Exception {
        saveLogin("ann", "secret", 0);
        // The saved count of 0 forces an online recheck, which passes here because the saved
        // password matches the site.
        SplashScreenActivity splash = recheck();
        assertEquals(MainActivity.class.getName(), started());
        assertNull(text(splash, R.id.splash_failure_message));
        assertTrue(billingPreferences().getBoolean("isLoggedIn", false));
        // Idling past the splash delay shows that a passed recheck does not start the main screen
        // a second time.
        idle(600);
        assertNull(started());
    }

    @Test
    public void refusedLoginsShowTheirMessageAndStoreNothing() throws Exception {
        // The same login screen is reused for every attempt, so each attempt must leave the button
        // enabled again for logIn to return.
        WPLoginActivity login = (WPLoginActivity) AppHost.launch(new Intent(app, WPLoginActivity.class));
        assertEquals("Please enter a username and password.", logIn(login, "ann", ""));
        assertEquals("Unknown username. Check again or try your email address.", logIn(login, "zed", "secret"));
        assertEquals("Login Failed. The password you entered is incorrect.", logIn(login, "ann", "wrong"));
        assertEquals("Login failed. You are currently logged in on 3 other devices. Please log out of one and try again.",
                logIn(login, "bob", "pw2"));
        assertEquals("You are not yet a member. Click below to view our membership options.", logIn(login, "cat", "pw3"));
        goOffline();
        assertEquals("No internet connection.", logIn(login, "ann", "secret"));
        // No refused attempt, including the offline one, writes the isLoggedIn key at all.
        assertFalse(billingPreferences().contains("isLoggedIn"));
        assertNull(started());
    }

    @Test
    public void loggedInScreenContinueKeepsTheLogin() throws Exception {
        saveLogin("ann", "secret", null);
        UserLoggedInActivity loggedIn = (UserLoggedInActivity) AppHost.launch(new Intent(app, UserLoggedInActivity.class));
        loggedIn.findViewById(R.id.logged_in_continue_button).performClick();
        assertEquals(MainActivity.class.getName(), started());
        assertTrue(loggedIn.isFinishing());
        assertTrue(billingPreferences().getBoolean("isLoggedIn", false));
    }

    @Test
    public void failedRecheckShowsMessageAndContinueAndLogsOut() throws Exception {
        // Each case gives the user, the saved password and the message the splash must show. The
        // first case uses a password the site rejects, the second hits the device limit, and the
        // third is an account without the member level.
        String[][] cases = {
                {"ann", "old", "Login failed. Your password may have been updated. Please login again to access Pro features."},
                {"bob", "pw2", "Login failed. You are currently logged in on 3 other devices. Please log out of one and try again."},
                {"cat", "pw3", "This account no longer has access to Pro features. Please update your membership."}};
        for (String[] c : cases) {
            saveLogin(c[0], c[1], 0);
            SplashScreenActivity splash = recheck();
            // The user name is passed as the assertion message, so a failure points to the case
            // that broke.
            assertEquals(c[0], c[2], text(splash, R.id.splash_failure_message));
            // A failed recheck logs the user out, clearing the password to an empty string.
            assertFalse(billingPreferences().getBoolean("isLoggedIn", true));
            assertEquals("", billingPreferences().getString("password", null));
            // After a failure the splash does not go on by itself; only its continue button opens
            // the main screen.
            idle(600);
            assertNull(started());
            Button continueButton = splash.findViewById(R.id.splash_continue_button);
            assertEquals(View.VISIBLE, continueButton.getVisibility());
            continueButton.performClick();
            assertEquals(MainActivity.class.getName(), started());
        }
    }

    @Test
    public void otherStartsOnlyCountDownAndOpenTheMainScreen() throws Exception {
        // The saved password does not match the site, yet the login is kept below. This shows that
        // these starts never contact the site.
        saveLogin("ann", "changed", null);
        startSplash();
        // With no stored count the first start leaves 30, and the next start below leaves 29.
        assertEquals(30, billingPreferences().getInt("validationCount", -1));
        idle(600);
        assertEquals(MainActivity.class.getName(), started());
        startSplash();
        assertEquals(29, billingPreferences().getInt("validationCount", -1));
        idle(600);
        assertEquals(MainActivity.class.getName(), started());
        assertTrue(billingPreferences().getBoolean("isLoggedIn", false));
        // A count of 0 would force a recheck, but offline the splash skips it, keeps the count at
        // 0 and still opens the main screen after its delay.
        billingPreferences().edit().putInt("validationCount", 0).commit();
        goOffline();
        startSplash();
        idle(600);
        assertEquals(MainActivity.class.getName(), started());
        assertEquals(0, billingPreferences().getInt("validationCount", -1));
        assertTrue(billingPreferences().getBoolean("isLoggedIn", false));
    }
}
