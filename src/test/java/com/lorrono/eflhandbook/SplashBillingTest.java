/*
 * Launches the app from its launcher intent into SplashScreenActivity and checks the splash's
 * premium check as it runs over the billing service installed in AppHost. startApp waits until
 * billing setup has ended, either with the splash's broadcast receiver set or with an error
 * dialog. The tests cover several outcomes: the 600 ms delay before the main screen, downgrading a
 * stored premium flag that has no purchase behind it, and a purchase whose signature fails the
 * check. They also cover the error shown when no billing service is installed and a
 * purchases-updated broadcast that arrives while a query is still running.
 */
package com.lorrono.eflhandbook;

import static com.lorrono.eflhandbook.TestSupport.billingPreferences;
import static com.lorrono.eflhandbook.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.BillingServiceStandIn;
import com.lorrono.eflhandbook.activity.SplashScreenActivity;
import com.lorrono.eflhandbook.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.CountDownLatch;

/** The splash and its premium check through IabHelper and the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SplashBillingTest {
    /**
     * A new instance for each test, installed only by the tests that need a working billing
     * service.
     */
    private final BillingServiceStandIn billing = new BillingServiceStandIn();

    private SplashScreenActivity startApp() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.lorrono.eflhandbook");
        SplashScreenActivity splash = (SplashScreenActivity) AppHost.launch(launch);
        // A set receiver means billing setup succeeded and a shown dialog means it failed, so
        // waiting for either covers both outcomes.
        TestSupport.await(() -> splash.iabBroadcastReceiver != null || ShadowAlertDialog.getLatestAlertDialog() != null);
        return splash;
    }

    @Test
    public void splashOpensMainScreenAfterItsDelay() throws Exception {
        AppHost.installBillingService(billing);
        startApp();
        // Nothing has started after 500 ms, and another 100 ms opens the main screen, so the
        // splash waits 600 ms.
        idle(500);
        assertNull(AppHost.nextStartedActivity());
        idle(100);
        assertEquals(MainActivity.class.getName(), AppHost.nextStartedActivity().getComponent().getClassName());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void storedPremiumWithoutPurchaseIsDowngraded() throws Exception {
        // A stored premium flag with no matching purchase is set back to false once the purchase
        // query finishes.
        billingPreferences().edit().putBoolean("isPremium", true).commit();
        AppHost.installBillingService(billing);
        SplashScreenActivity splash = startApp();
        TestSupport.await(() -> !billingPreferences().getBoolean("isPremium", true));
        assertFalse(splash.isPremium);
    }

    @Test
    public void purchaseWhoseSignatureDoesNotVerifyLeavesUserBasic() throws Exception {
        // A premium purchase whose signature does not pass the app's verification must not make
        // the user premium.
        billing.addPurchase("{\"productId\":\"premium\",\"developerPayload\":\"\"}", "c2lnbmF0dXJl");
        AppHost.installBillingService(billing);
        SplashScreenActivity splash = startApp();
        idle(600);
        assertFalse(splash.isPremium);
        assertFalse(billingPreferences().getBoolean("isPremium", false));
    }

    @Test
    public void deviceWithoutBillingServiceShowsErrorDialog() throws Exception {
        // No billing service is installed here, so setup fails and the splash shows its error
        // dialog.
        startApp();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString()
                .startsWith("Error: Problem setting up in-app billing: IabResult: Billing service unavailable on device."));
    }

    @Test
    public void purchasesUpdatedDuringAQueryShowsInProgressError() throws Exception {
        // The latch holds the first purchase query inside getPurchases, so that query is still
        // running when the broadcast arrives.
        CountDownLatch queryRuns = new CountDownLatch(1);
        AppHost.installBillingService(new BillingServiceStandIn() {
            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
                try {
                    queryRuns.await();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that await cleared, then lets the query go on.
                    Thread.currentThread().interrupt();
                }
                return super.getPurchases(apiVersion, packageName, type, token);
            }
        });
        SplashScreenActivity splash = startApp();
        // The broadcast asks for a second query while the first is still running, which yields the
        // "another async operation in progress" error dialog.
        splash.iabBroadcastReceiver.onReceive(splash, new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        assertEquals("Error: Error querying inventory. Another async operation in progress.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Releases the held query so its thread does not stay blocked after the test.
        queryRuns.countDown();
    }
}
