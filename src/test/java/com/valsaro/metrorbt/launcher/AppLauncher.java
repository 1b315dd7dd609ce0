/*
 * Runs the app's launcher activity under Robolectric, moves its activity stack by hand, then
 * reports the screen it reaches. start installs a security manager that turns System.exit into an
 * exception, starts the app through the base class, resolves the MAIN/LAUNCHER intent to a class
 * and opens it. The loop then advances the main looper in 200 ms steps, opening each activity the
 * app starts and destroying each one that finished, until the time bound or ten quiet seconds run
 * out. stack holds one controller per open activity, top last, and open, dropFinished, top and
 * controllerOf all work on it. Finally the top screen's visible texts, and those of any showing
 * dialog, are printed and drawn into a PNG.
 */
package com.valsaro.metrorbt.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.valsaro.metrorbt.jobs.AppTestBase;
import com.valsaro.metrorbt.jobs.PlayServices;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as a device would, with Robolectric as the host: the stand-in server runs,
 * DEFAULT_SERVER_ADDR, TTS_SERVER_ADDR and MAPS_SERVER_ADDR point at it (written into the app's settings before the app starts),
 * Robolectric creates the manifest's application, and the launcher activity is the one the
 * manifest's MAIN/LAUNCHER intent resolves to. The launcher then follows the activities the app
 * starts for a bounded time, prints the screen reached with its visible texts and saves a PNG.
 *
 * <p>Not run by default (the name matches no surefire pattern):
 * <pre>mvn -B -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false</pre>
 * Options: -Dlauncher.seconds=60 (app time to follow), -Dlauncher.png=target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h533dp-hdpi")
public class AppLauncher extends AppTestBase {
    /**
     * 480 by 800 pixels is what the configured 320dp by 533dp screen measures at hdpi's 1.5 scale,
     * so the bitmap matches the laid-out window.
     */
    private static final int WIDTH = 480;
    private static final int HEIGHT = 800;
    /**
     * Main-looper time advanced per loop step, and the unit both step counts are divided by.
     */
    private static final long STEP_MS = 200;

    /**
     * Controllers of the open activities in start order; the last entry is the one on top.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

    @Test
    public void start() throws Exception {
        long seconds = Long.getLong("launcher.seconds", 60);
        File png = new File(System.getProperty("launcher.png", "target/screen.png"));
        System.out.println("[launcher] stand-in server at " + server.baseUrl());

        // Kept so that the finally block restores it, whether the app exits or not.
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new ExitBlocker());
        boolean exited = false;
        try {
            Application app = startApp();
            PlayServices.install(); // as LaunchTest's device has them, so the start registers for push
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(app.getPackageName());
            ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
            if (launcher == null) throw new IllegalStateException("the manifest has no MAIN/LAUNCHER activity");
            main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
            open(main);

            // Follow the app until nothing new has opened for a while, within the time bound.
            long steps = seconds * 1000 / STEP_MS;
            // With the defaults, 60 s gives 300 steps and the quiet limit is 50 steps, that is 10
            // s of looper time with nothing opened or finished.
            long quietSteps = 10000 / STEP_MS;
            long lastChange = 0;
            for (long i = 0; i < steps && i - lastChange < quietSteps; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                // The single bar evaluates both calls on every step; with || a step that opened
                // something would skip destroying finished activities.
                if (followStartedActivities() | dropFinished()) lastChange = i;
                // A real-time pause that lets work on other threads progress before the looper
                // clock moves on.
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
            }
        } catch (ExitException e) {
            exited = true;
            System.out.println("[launcher] the app ended its process (System.exit(" + e.status + "))");
        } finally {
            System.setSecurityManager(before);
        }

        Activity top = top();
        if (top == null) {
            System.out.println("[launcher] no screen is open" + (exited ? "" : " (all activities finished)"));
            return;
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed; only a showing one is reported and drawn.
        if (dialog != null && !dialog.isShowing()) dialog = null;

        System.out.println("[launcher] screen: " + top.getClass().getName());
        List<String> texts = new ArrayList<>();
        collectTexts(top.getWindow().getDecorView(), texts);
        for (String t : texts) System.out.println("    " + t);
        if (dialog != null) {
            System.out.println("[launcher] dialog on top:");
            texts.clear();
            collectTexts(dialog.getWindow().getDecorView(), texts);
            for (String t : texts) System.out.println("    " + t);
        }
        savePng(top, dialog, png);
        System.out.println("[launcher] picture: " + png.getAbsolutePath());
    }

    /** Opens the activities the app asked for since the last look; true when any opened. */
    private boolean followStartedActivities() throws Exception {
        boolean opened = false;
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            // An implicit intent has no component, so it is resolved and kept only when it lands
            // in this app's package; otherwise it is printed and skipped.
            if (next.getComponent() == null) {
                ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(next, 0);
                if (ri == null || !ri.activityInfo.packageName.equals(RuntimeEnvironment.getApplication().getPackageName())) {
                    System.out.println("[launcher] the app asked another app for: " + next);
                    continue;
                }
                next.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
            }
            open(next);
            opened = true;
        }
        return opened;
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) throws Exception {
        // The intent must name its class by now; both the launcher intent and resolved implicit
        // ones get setClassName before reaching here.
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        System.out.println("[launcher] opening " + cls.getName());
        Activity below = top();
        // This follows the device order: the old top pauses, setup creates and resumes the new
        // one, and then the old one stops unless it is finishing, a case dropFinished handles.
        if (below != null) controllerOf(below).pause();
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
        stack.add(c);
        c.setup();
        if (below != null && !below.isFinishing()) controllerOf(below).stop();
    }

    /** Destroys finished activities and resumes the one that comes back on top; true when any ended. */
    private boolean dropFinished() {
        boolean changed = false;
        // Walks from the top down, so removing entry i leaves the indexes still to visit
        // unchanged; wasTop is taken before the removal.
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (c.get().isFinishing()) {
                boolean wasTop = i == stack.size() - 1;
                System.out.println("[launcher] " + c.get().getClass().getName() + " finished");
                stack.remove(i);
                try {
                    c.pause().stop().destroy();
                } catch (RuntimeException ignored) {
                    // already past that stage
                }
                if (wasTop && !stack.isEmpty()) {
                    // The activity that comes back on top goes through restart, start and resume,
                    // like one returning from the stopped state.
                    stack.get(stack.size() - 1).restart().start().resume();
                }
                changed = true;
            }
        }
        return changed;
    }

    private Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    private ActivityController<? extends Activity> controllerOf(Activity a) {
        for (ActivityController<? extends Activity> c : stack) if (c.get() == a) return c;
        throw new IllegalStateException();
    }

    /** Visible TextViews (buttons and fields among them), in layout order. */
    private static void collectTexts(View v, List<String> out) {
        // isShown is false when the view or any ancestor is not visible, so hidden subtrees are
        // skipped whole.
        if (!v.isShown()) return;
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            String text = tv.getText() == null ? "" : tv.getText().toString().trim();
            // An empty field is listed by its hint in parentheses, so blank inputs still show up.
            if (text.isEmpty() && v instanceof EditText && tv.getHint() != null) text = "(" + tv.getHint() + ")";
            // Each entry is one printed line: the class's simple name, the id's resource name if
            // any, then the text with line breaks turned into spaces.
            if (!text.isEmpty()) out.add("[" + v.getClass().getSimpleName() + idOf(v) + "] " + text.replace('\n', ' '));
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collectTexts(g.getChildAt(i), out);
        }
    }

    private static String idOf(View v) {
        if (v.getId() == View.NO_ID) return "";
        try {
            // Ids given at runtime have no resource entry and make the lookup throw; they print no
            // name.
            return " " + v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }

    private static void savePng(Activity top, Dialog dialog, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        draw(top.getWindow().getDecorView(), canvas, WIDTH, HEIGHT, true);
        if (dialog != null) {
            // Darkens the whole screen with black at alpha 0x99, which is 153 of 255, before the
            // dialog is drawn on top.
            canvas.drawARGB(0x99, 0, 0, 0);
            View decor = dialog.getWindow().getDecorView();
            // The dialog takes 90% of the width, 432 of 480 pixels, and as much height as it
            // needs, up to 800.
            int w = WIDTH * 9 / 10;
            decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.AT_MOST));
            int h = decor.getMeasuredHeight();
            canvas.save();
            // Centres the dialog: for a 400 pixel tall dialog the offset is 24 across and 200
            // down.
            canvas.translate((WIDTH - w) / 2f, (HEIGHT - h) / 2f);
            // measure is false because the decor was already measured above with an exact width
            // and an at-most height.
            draw(decor, canvas, w, h, false);
            canvas.restore();
        }
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null) dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Lays the view out from the canvas origin at w by h and draws it; for dialogs the caller
     * translates the canvas first.
     */
    private static void draw(View view, Canvas canvas, int w, int h, boolean measure) {
        if (measure) {
            view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        }
        view.layout(0, 0, w, h);
        view.draw(canvas);
    }

    /** Ends the launch when the app ends its process, instead of ending the host's JVM. */
    private static final class ExitException extends SecurityException {
        final int status;

        ExitException(int status) {
            super("System.exit(" + status + ")");
            this.status = status;
        }
    }

    private static final class ExitBlocker extends SecurityManager {
        @Override
        public void checkExit(int status) {
            // Throwing here stops System.exit before the JVM ends; the exception reaches start's
            // catch when the exit call runs on the test thread.
            throw new ExitException(status);
        }

        /**
         * These empty overrides allow every other permission check, so exiting is the only thing
         * blocked.
         */
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkPermission(Permission perm, Object context) {
        }
    }
}
