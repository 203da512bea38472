package com.lorrono.eflhandbook;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Helpers shared by the tests. */
public final class TestSupport {
    private TestSupport() {
    }

    public static SharedPreferences billingPreferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("billingPreferences", Context.MODE_PRIVATE);
    }

    /** Runs the main looper and its clock by the given milliseconds. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds, for work that other threads post to it. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle(10);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }
}
