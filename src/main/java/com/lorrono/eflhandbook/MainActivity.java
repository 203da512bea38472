/*
 * Hosts the app's main screen: a toolbar, a left navigation drawer and a content frame that shows
 * either the lesson plan list or the favourites list. A drawer tap checks the item, closes the
 * drawer and, after a 350 ms delay on a handler, runs navigate. navigate either swaps the fragment
 * or starts another activity, such as the about, FAQ, app info or account screens, the store page
 * or a mail chooser. Premium, login and first-run flags are read from the private
 * "billingPreferences" file. onCreate assigns the preference handle before building the drawer,
 * and the drawer setup opens the lesson list right away.
 */
package com.lorrono.eflhandbook;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.lorrono.eflhandbook.activity.AboutAppActivity;
import com.lorrono.eflhandbook.activity.AppInfoActivity;
import com.lorrono.eflhandbook.activity.FAQActivity;
import com.lorrono.eflhandbook.activity.UserLoggedInActivity;
import com.lorrono.eflhandbook.activity.UserUpgradedActivity;
import com.lorrono.eflhandbook.activity.WPLoginActivity;
import com.lorrono.eflhandbook.activity.WelcomeActivity;
import com.lorrono.eflhandbook.fragments.FavouritesListFragment;
import com.lorrono.eflhandbook.fragments.LessonPlanListFragment;
import com.google.android.material.navigation.NavigationView;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener  {

    /**
     * Handle on the "billingPreferences" file. userIsPremium reads it without reopening it, so it
     * must be assigned before that call, as onCreate does before any call.
     */
    private SharedPreferences billingPreferences;

    private DrawerLayout drawerLayout;
    private Toolbar toolbar;
    private NavigationView navigationView;
    private ActionBarDrawerToggle leftNavigationToggle;
    /**
     * Bound to the looper of the thread that creates the activity. It carries the delayed drawer
     * navigation and is emptied in onDestroy.
     */
    private final Handler drawerActionHandler = new Handler();
    /**
     * Item id of the latest drawer tap. The delayed runnable reads it when it runs, not when it is
     * posted, so two quick taps both navigate to the second item.
     */
    private int mNavItemId;
    private static final long DRAWER_CLOSE_DELAY_MS = 350;

    /**
     * Checks whether this is the first run of the app and clears the first-run flag.
     *
     * @param context a context used to read the preferences
     * @return true if the user is a first time user and the welcome screen should be shown, otherwise false
     */
    public static boolean isFirstTimeUser(final Context context) {
        final SharedPreferences sp = context.getSharedPreferences("billingPreferences", Context.MODE_PRIVATE);

        // A missing key counts as a first run. Because false is written with the synchronous
        // commit, the next call, even straight after, returns false, so the welcome screen comes
        // up once.
        if (sp.getBoolean("is_first", true)) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("is_first", false);
            editor.commit();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Items that map to a fragment replace the content frame. Every other handled item starts an
     * activity and unchecks itself, undoing the check set on tap. An unknown id only closes the
     * drawer.
     */
    private void navigate(final int itemId) {
        Intent intent;
        Fragment fragment = null;

        switch (itemId) {
            case R.id.nav_menu_lessons:
                fragment = new LessonPlanListFragment();
                break;
            case R.id.nav_menu_about:
                navigationView.getMenu().findItem(itemId).setChecked(false);
                intent = new Intent(getApplicationContext(), AboutAppActivity.class);
                startActivity(intent);
                break;
            case R.id.nav_menu_favourites:
                fragment = new FavouritesListFragment();
                break;
            case R.id.nav_menu_faq:
                navigationView.getMenu().findItem(itemId).setChecked(false);
                intent = new Intent(getApplicationContext(), FAQActivity.class);
                startActivity(intent);
                break;
            case R.id.nav_menu_rate_us:
                navigationView.getMenu().findItem(itemId).setChecked(false);
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.lorrono.eflhandbook"));
                startActivity(intent);
                break;
            case R.id.nav_menu_contact_us:
                navigationView.getMenu().findItem(itemId).setChecked(false);
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@company.example"});
                // Wrapping the send intent in a chooser lets the user pick which app sends the
                // mail.
                intent = Intent.createChooser(i, "Send mail...");
                startActivity(intent);
                break;
            case R.id.nav_menu_login:
                navigationView.getMenu().findItem(itemId).setChecked(false);
                // Premium wins over login: with isPremium true, the upgraded screen opens even if
                // isLoggedIn is false. The login screen opens only when both flags are false.
                if (userIsPremium()) {
                    intent = new Intent(getApplicationContext(), UserUpgradedActivity.class);
                } else if (userIsLoggedIn()) {
                    intent = new Intent(getApplicationContext(), UserLoggedInActivity.class);
                } else {
                    intent = new Intent(getApplicationContext(), WPLoginActivity.class);
                }
                startActivity(intent);
                break;
            case R.id.nav_menu_app_info:
                navigationView.getMenu().findItem(itemId).setChecked(false);
                intent = new Intent(getApplicationContext(), AppInfoActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }

        if (fragment != null) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, fragment);
            // A drawer tap runs after the close delay, when the activity may have stopped and saved
            // its state.
            fragmentTransaction.commitAllowingStateLoss();
        }
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    private void setupLeftNavigation(Toolbar toolbar, Bundle savedInstanceState) {
        drawerLayout = findViewById(R.id.drawer_layout);
        leftNavigationToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.open, R.string.close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Hides any open soft keyboard when the drawer opens, using the drawer's window
                // token.
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
                        INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(drawerView.getWindowToken(), 0);
            }
        };
        drawerLayout.setDrawerListener(leftNavigationToggle);
        // Syncs the toolbar indicator with the drawer's current open or closed state.
        leftNavigationToggle.syncState();

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // The first screen loads straight away rather than through the delayed handler, and its
        // item is checked to match.
        navigate(R.id.nav_menu_lessons);
        navigationView.setCheckedItem(R.id.nav_menu_lessons);

        leftNavigationToggle.setDrawerIndicatorEnabled(true);
    }

    private boolean userIsLoggedIn() {
        // Reopens the preferences and reassigns the shared field. A missing isLoggedIn key reads
        // as logged out.
        billingPreferences = getSharedPreferences("billingPreferences", Context.MODE_PRIVATE);
        if (billingPreferences.getBoolean("isLoggedIn", false)) {
            return true;
        }
        return false;
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    private boolean userIsPremium() {
        if (billingPreferences.getBoolean("isPremium", false)) {
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back closes an open drawer first, and leaves the activity only when the drawer is
        // already shut.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        billingPreferences = getSharedPreferences("billingPreferences", Context.MODE_PRIVATE);
        setupLeftNavigation(toolbar, savedInstanceState);

        // Nested so that premium users never call isFirstTimeUser, which leaves their is_first
        // flag untouched. A non-premium first run opens the welcome screen over the lesson list.
        if (!userIsPremium()) {
            if (isFirstTimeUser(getApplicationContext())) {
                Intent intent = new Intent(getApplicationContext(), WelcomeActivity.class);
                startActivity(intent);
            }
        }
    }

    @Override
    public boolean onNavigationItemSelected(final MenuItem item) {

        // Checked at once so the selection shows while the drawer slides shut, before the delayed
        // navigation runs.
        item.setChecked(true);
        mNavItemId = item.getItemId();

        drawerLayout.closeDrawer(GravityCompat.START);

        drawerActionHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                navigate(mNavItemId);
            }
        }, DRAWER_CLOSE_DELAY_MS);

        // Returning true tells the NavigationView to show the item as selected.
        return true;
    }

    @Override
    protected void onDestroy() {
        // A drawer tap still waiting for the close delay must not run on a destroyed activity.
        drawerActionHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Lets the toggle handle the toolbar's drawer button first, and other items fall through
        // to the default handling.
        if (leftNavigationToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
