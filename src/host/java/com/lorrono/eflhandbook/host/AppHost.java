package com.lorrono.eflhandbook.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The app's start. Robolectric is its host: this installs what the device would have (the Play
 * billing stand-in of stubs/), launches the manifest's launcher activity, runs the main looper and
 * clock, starts each activity that the app asks for, and prints the screen in front with its texts.
 * Run: mvn -B -q test-compile exec:exec@start
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(AppHost.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        installBillingService(new BillingServiceStandIn());
        Application app = RuntimeEnvironment.getApplication();
        print(launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())));
        for (int tick = 0; tick < 20; tick++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (Intent next = nextStartedActivity(); next != null; next = nextStartedActivity()) {
                if (next.getComponent() == null) {
                    System.out.println("== The app asks the system for: " + next);
                } else {
                    print(launch(next));
                }
            }
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== Dialog in front\n" + texts(dialog.getWindow().getDecorView()));
        }
    }

    /** Makes the billing service resolvable and bindable, as the Play Store makes it on a device. */
    public static void installBillingService(BillingServiceStandIn service) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.serviceInfo = new ServiceInfo();
        resolveInfo.serviceInfo.packageName = "com.android.vending";
        resolveInfo.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, resolveInfo);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(resolveInfo.serviceInfo.packageName, resolveInfo.serviceInfo.name), service);
    }

    /** Creates, starts and resumes the activity that the intent names, as the system would. */
    public static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    public static Intent nextStartedActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void print(Activity activity) {
        System.out.println("== Screen in front: " + activity.getClass().getSimpleName() + "\n"
                + texts(activity.getWindow().getDecorView()));
    }

    /** The texts of the shown text views under view, one a line. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view.isShown() && view instanceof TextView && ((TextView) view).length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }
}
