package com.renvanex.examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvanex.ymnsdk.feature.YmnPluginWrapper;
import com.renvanex.ymnsdk.feature.protocol.YFunction;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Plays the plug-in host under Robolectric: calls a plug-in function by its @YFunction name,
 * choosing among same-named overloads by argument count, opens the activities that a plug-in
 * starts, runs the main looper, and reads or draws what a screen shows.
 */
public class Host {

    /**
     * Every code and result that sendResult delivers, in arrival order. The listener adds under
     * this list's own lock, so readers should hold that lock too.
     */
    public static final List<String> results = new ArrayList<>();

    /**
     * Controllers of the activities that openStarted opened, so destroy can drive their lifecycle.
     * An entry leaves with destroy.
     */
    private static final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();
    /**
     * Request codes, kept only for activities started for a result. returnResult takes them out.
     */
    private static final Map<Activity, Integer> requestCodes = new HashMap<>();

    /**
     * Installs the result listener, then gives the plug-in a set-up bare Activity as its host
     * through onInit.
     */
    public static Activity hostActivity(YmnPluginWrapper plugin) {
        YmnPluginWrapper.setResultListener((code, result) -> {
            synchronized (results) {
                results.add(code + " " + result);
            }
            System.out.println("sendResult: " + code + " " + result);
        });
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        plugin.onInit(activity);
        return activity;
    }

    /**
     * Only public methods are searched, inherited ones included. Arguments are passed as Strings,
     * so the method must take only Strings. If two overloads share a name and count, which one
     * runs is not fixed, because getMethods has no set order. An exception thrown inside the
     * function arrives wrapped in InvocationTargetException.
     */
    public static void call(YmnPluginWrapper plugin, String name, String... args) throws Exception {
        for (Method m : plugin.getClass().getMethods()) {
            YFunction f = m.getAnnotation(YFunction.class);
            if (f != null && f.name().equals(name) && m.getParameterCount() == args.length) {
                m.invoke(plugin, (Object[]) args);
                return;
            }
        }
        throw new IllegalArgumentException("no function " + name + " with " + args.length + " arguments");
    }

    /** Opens the activity that the given one started last, as the system would; null if none. */
    public static Activity openStarted(Activity from) {
        // A start for a result is looked for first, so its request code can be kept for
        // returnResult.
        ShadowActivity.IntentForResult forResult = shadowOf(from).getNextStartedActivityForResult();
        Intent intent = forResult != null ? forResult.intent : shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        try {
            // Only explicit intents can be opened, because the class is loaded by the component's
            // name.
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            controllers.put(controller.get(), controller);
            if (forResult != null) {
                requestCodes.put(controller.get(), forResult.requestCode);
            }
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Leaves an activity that openStarted opened, as the system does when it goes away. */
    public static void destroy(Activity activity) {
        // Throws NullPointerException for an activity that openStarted did not open, or that is
        // already destroyed.
        controllers.remove(activity).pause().stop().destroy();
    }

    /**
     * Closes an activity that openStarted opened and has finished, and hands its result back to
     * the one that started it, as the system does.
     */
    public static void returnResult(Activity from, Activity opened) {
        destroy(opened);
        // Only for activities opened from a start for a result. For any other activity there is no
        // request code, and unboxing the null throws.
        shadowOf(from).callOnActivityResult(requestCodes.remove(opened), shadowOf(opened).getResultCode(),
                shadowOf(opened).getResultIntent());
    }

    /** Runs the main looper along with real time until the condition holds or the time is up. */
    public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        // The condition is checked after each 50 ms of looper time, so even with millis 0 it is
        // checked once. The final check may come about 100 ms past the deadline.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(50);
        }
    }

    /** The texts of the visible text views of a view tree, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A hidden or gone view hides its whole subtree, so its children are not walked.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Text views with empty text are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** The root views of all open windows (activities, dialogs, floating panels), bottom first. */
    public static List<View> windows() {
        return WindowManagerGlobal.getInstance().getWindowViews();
    }

    /**
     * Lays the screen out at a phone's size and draws it into a PNG file: the activity's window,
     * then the given windows over it where their gravity puts them.
     */
    public static void snapshot(View screen, List<View> over, String file) throws Exception {
        // 720 x 1280 pixels stands for the phone screen. The same size bounds each window drawn
        // over it.
        screen.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        for (View window : over) {
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) window.getLayoutParams();
            // MATCH_PARENT fills the screen in that direction. WRAP_CONTENT or a fixed size lets
            // the window choose any size up to the screen size.
            int wSpec = lp.width == ViewGroup.LayoutParams.MATCH_PARENT
                    ? View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY)
                    : View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.AT_MOST);
            int hSpec = lp.height == ViewGroup.LayoutParams.MATCH_PARENT
                    ? View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY)
                    : View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.AT_MOST);
            window.measure(wSpec, hSpec);
            Rect at = new Rect();
            // Gravity 0 means none was set, and such windows are centred. Gravity.apply places the
            // measured size inside the screen, shifted by lp.x and lp.y, and writes the result
            // into at.
            Gravity.apply(lp.gravity == 0 ? Gravity.CENTER : lp.gravity, window.getMeasuredWidth(),
                    window.getMeasuredHeight(), new Rect(0, 0, 720, 1280), lp.x, lp.y, at);
            // The window is laid out at its own origin. The translation puts it in place, and
            // save/restore keeps the shift from reaching the next window.
            window.layout(0, 0, at.width(), at.height());
            canvas.save();
            canvas.translate(at.left, at.top);
            window.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
