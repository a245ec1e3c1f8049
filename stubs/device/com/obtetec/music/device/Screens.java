/*
 * Stand-in for a user looking at the device's screen, under Robolectric: runs the main looper,
 * waits for background work, follows the activities the app starts, and reads (title, texts) and
 * pictures (PNG) the screen. Pictures need the test class annotated @GraphicsMode(NATIVE).
 */
package com.obtetec.music.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

public final class Screens {

    public static final int WIDTH = 720;
    public static final int HEIGHT = 1280;
    /** Robolectric qualifiers of a WIDTH x HEIGHT px screen, for @Config(qualifiers = ...). */
    public static final String QUALIFIERS = "w360dp-h640dp-xhdpi";
    /** Where show() saves its pictures. */
    public static final File DIR = new File("target/screens");
    /** Device time that passes in one step of waitFor. */
    private static final long STEP_MS = 50;

    private Screens() {
    }

    /** Runs what the main looper has due now. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets device time pass in small steps (running the main looper) and gives background threads
     * real time between them, until done is true or timeoutMs of real time has passed.
     */
    public static boolean waitFor(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // Device time moves only here, by STEP_MS per step. Real time between steps is about
            // 10 ms plus the looper's work, so the device clock and the real clock drift apart,
            // unlike on a device.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            sleep();
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets ms of device time pass in small steps, with a little real time for background threads. */
    public static void pass(long ms) {
        for (long t = 0; t < ms; t += STEP_MS) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
            sleep();
        }
    }

    /** True when the app has asked to start an activity that is not followed yet. */
    public static boolean hasNext() {
        // Under Robolectric an activity the app starts is only recorded, not launched as the
        // system would launch it. It stays here until next takes it and opens it.
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
    }

    /**
     * Waits for the next activity the app starts and opens it as the system would: the current
     * one pauses, the next is created and resumed, the current one stops (and is destroyed if it
     * finished). Returns null if no activity is started within timeoutMs.
     */
    public static ActivityController<? extends Activity> next(ActivityController<? extends Activity> current, long timeoutMs) {
        if (!waitFor(Screens::hasNext, timeoutMs)) {
            return null;
        }
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Class<? extends Activity> type;
        try {
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("No activity " + intent.getComponent(), e);
        }
        if (current != null) {
            current.pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        if (current != null) {
            current.stop();
            if (current.get().isFinishing()) {
                current.destroy();
            }
        }
        return controller;
    }

    /** Presses the back key on the activity, as a user would. */
    public static void back(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    /** The action bar title, or the activity's title when it has no action bar. */
    public static String title(Activity activity) {
        if (activity instanceof AppCompatActivity) {
            ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
            if (bar != null && bar.getTitle() != null) {
                return bar.getTitle().toString();
            }
        }
        return String.valueOf(activity.getTitle());
    }

    /**
     * The non-empty texts of the TextViews shown in the activity's window (visible and at least
     * partly on screen, so a closed drawer or another pager page does not count), in view order.
     */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && view.getGlobalVisibleRect(new Rect())) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Draws the activity's window at WIDTH x HEIGHT and saves it as a PNG file. */
    public static File picture(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, WIDTH, HEIGHT);
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = file.getAbsoluteFile().getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        bitmap.recycle();
        return file;
    }

    /**
     * Prints screen number n: its activity, title and texts, and saves its picture as
     * target/screens/<n>-<ActivityName>.png.
     */
    public static File show(int n, Activity activity) throws IOException {
        String name = activity.getClass().getSimpleName();
        File file = picture(activity, new File(DIR, n + "-" + name + ".png"));
        System.out.println("== Screen " + n + ": " + name + " | title: " + title(activity));
        for (String text : texts(activity)) {
            System.out.println("   " + text.replace('\n', ' '));
        }
        System.out.println("   picture: " + file.getPath());
        return file;
    }
}
