package com.alvotro.torba;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.server.Stubs;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts the stand-ins once, points the app at them and waits for the app's background work. */
public final class TestEnv {
    private static Stubs stubs;

    private TestEnv() {
    }

    public static synchronized Stubs stubs() {
        if (stubs == null) {
            try {
                stubs = Stubs.start();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return stubs;
    }

    /** The preferences that point the app at the stand-ins, with the given connection type (null: the default). */
    public static void pointApp(String connType) {
        SharedPreferences.Editor editor = App.get().prefs().edit();
        for (Map.Entry<String, String> e : stubs().prefs().entrySet()) editor.putString(e.getKey(), e.getValue());
        if (connType != null) editor.putString("conn_type", connType);
        editor.commit();
    }

    /** Runs the main looper until the condition holds, while the app's tasks work in the background. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        fail("condition not met in time");
    }

    /** Starts the activity that the given activity asked for, as Android would. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName()))
            fail("expected " + type.getSimpleName() + " to start, got " + intent);
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        return controller.setup().get();
    }
}
