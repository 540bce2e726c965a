package com.zenlafen.gre;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the app's activities under Robolectric as the system would: each activity an activity starts is
 * created on top of it, a finished one is destroyed and its result handed back to the one below. The main
 * looper is idled while network replies and background work arrive.
 */
public class AppDriver {
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Deque<Integer> requestCodes = new ArrayDeque<>();
    /** Intents for other apps (store page, browser, settings, camera...), which are not run here. */
    public final List<Intent> outsideIntents = new ArrayList<>();

    public AppDriver start(Class<? extends Activity> launcher) {
        return start(new Intent(Intent.ACTION_MAIN).setClassName("com.zenlafen.gre", launcher.getName()));
    }

    public AppDriver start(Intent intent) {
        // A device has an id; Robolectric's has none until one is set.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "robolectric-device");
        push(intent, -1);
        settle();
        return this;
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    public boolean isEmpty() {
        return stack.isEmpty();
    }

    @SuppressWarnings("unchecked")
    private void push(Intent intent, int requestCode) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            if (!stack.isEmpty()) stack.peek().pause().stop();
            requestCodes.push(requestCode);
            stack.push(Robolectric.buildActivity(type, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Moves the app on by one step: launches a started activity or unwinds a finished one. */
    private boolean step() {
        shadowOf(Looper.getMainLooper()).idle();
        if (stack.isEmpty()) return false;
        Activity activity = stack.peek().get();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        if (started != null) {
            if (started.intent.getComponent() == null || !started.intent.getComponent().getPackageName().equals("com.zenlafen.gre")) {
                outsideIntents.add(started.intent);
            } else {
                push(started.intent, started.requestCode);
            }
            return true;
        }
        if (activity.isFinishing()) {
            ActivityController<? extends Activity> finished = stack.pop();
            int requestCode = requestCodes.pop();
            finished.pause().stop().destroy();
            if (!stack.isEmpty()) {
                ActivityController<? extends Activity> below = stack.peek();
                below.restart();
                if (requestCode >= 0) {
                    shadowOf(below.get()).callOnActivityResult(requestCode, shadow.getResultCode(), shadow.getResultIntent());
                }
                below.resume();
            }
            return true;
        }
        return false;
    }

    /** Steps and idles until nothing moves for a while (replies from the backend included). */
    public AppDriver settle() {
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 500) {
            if (step()) quietSince = System.currentTimeMillis();
            else sleep(20);
        }
        return this;
    }

    /** Steps and idles until the condition holds; fails after 30 s. */
    public AppDriver waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out; top activity: " + top());
            if (!step()) sleep(20);
        }
        return this;
    }

    /** Recreates the top activity, as a rotation does. */
    public AppDriver recreate() {
        stack.peek().recreate();
        return this;
    }

    public AppDriver waitForActivity(Class<? extends Activity> type) {
        return waitFor(() -> type.isInstance(top()));
    }

    /** The texts of the visible TextViews of the top activity's window, in layout order. */
    public List<String> visibleTexts() {
        return texts(top().getWindow().getDecorView());
    }

    /** The texts of the visible TextViews under a view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
