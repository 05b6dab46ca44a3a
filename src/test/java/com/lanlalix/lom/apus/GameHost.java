/*
 * Drives UnityPlayerActivity from a script under Robolectric. run reads the calls file, splits
 * each line with split, and dispatches it to reflection (call), view lookup (find, firstEditText),
 * key handling, or the PNG renderer (shot, draw, colorOf). The screens list is the shared state:
 * index 0 is never removed and is the game that call targets, and the last entry is the top screen
 * that find, back and shot act on. After every line, settle pumps the main looper, watches other
 * threads through backgroundWork, and lets screens start and close activities.
 */
package com.lanlalix.lom.apus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.vending.billing.PlayBillingService;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInServer;

/**
 * Plays Unity's part, and no more: starts the stand-in server, builds UnityPlayerActivity (create,
 * start, resume), then runs a file of calls, one a line:
 * <pre>
 *   method arg ...        a public method of UnityPlayerActivity, by name, with its arguments
 *                         ("double quotes" keep spaces; null is a null String)
 *   type id-name text ... types text into the view of the top screen with that id name
 *   click id-name         clicks that view
 *   back                  presses back on the top screen
 *   shot file.png         saves a picture of the top screen
 *   wait ms               lets the program run that long
 *   # ...                 a comment
 * </pre>
 * After each line the main looper and the background work run until quiet; screens the program
 * starts are started, and their results handed back, as Android would. It prints each return value;
 * every message Unity would receive is printed by the UnityPlayer stand-in.
 * Not a test: run it with {@code mvn test -Dtest=GameHost -Dcalls=FILE}.
 */
@RunWith(RobolectricTestRunner.class)
public class GameHost {

    /** A screen the host started, with who started it and for which request code (-1: no result). */
    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        final Activity parent;
        /**
         * A negative code means the starter expects no result, so screens skips onActivityResult
         * for it. The game's own entry uses -1 with a null parent.
         */
        final int requestCode;

        Screen(ActivityController<? extends Activity> controller, Activity parent, int requestCode) {
            this.controller = controller;
            this.parent = parent;
            this.requestCode = requestCode;
        }
    }

    /**
     * Ordered like a stack: new screens are appended, finished ones are removed from above index
     * 0, and the game entry stays first.
     */
    private final List<Screen> screens = new ArrayList<Screen>();
    /**
     * Holds the service that bindBilling set up.
     */
    PlayBillingService billing;

    @Test
    public void run() throws Exception {
        // Checked before anything starts, so a missing property fails without building the
        // activity.
        String calls = System.getProperty("calls");
        if (calls == null) {
            throw new IllegalArgumentException("name the calls file: -Dcalls=FILE");
        }
        start();

        BufferedReader in = new BufferedReader(new FileReader(calls));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            // Blank lines and comment lines are skipped without printing and without a settle.
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            List<String> words = split(line);
            // The first word is the command, and what remains in words are its arguments.
            String cmd = words.remove(0);
            if (cmd.equals("wait")) {
                // settle returns only after this many milliseconds pass with nothing happening, or
                // after its 30 s cap, and the settle(700) below still follows.
                settle(Integer.parseInt(words.get(0)));
            } else if (cmd.equals("type")) {
                View view = find(words.remove(0));
                if (!(view instanceof EditText)) {
                    // When the id names a container, the text goes to an EditText inside it.
                    view = firstEditText(view);
                }
                ((EditText) view).setText(join(words));
            } else if (cmd.equals("click")) {
                // performClick runs the click listener synchronously; whatever it queues runs in
                // the settle that follows.
                find(words.get(0)).performClick();
            } else if (cmd.equals("back")) {
                Activity top = top();
                // onKeyDown runs first so the activity's own key handling can consume back. When
                // it returns false, onBackPressed is called directly, since the event is not
                // routed through a window.
                if (!top.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))) {
                    top.onBackPressed();
                }
            } else if (cmd.equals("shot")) {
                shot(words.get(0));
            } else {
                Object result = call(cmd, words);
                if (result != null) {
                    System.out.println("= " + result);
                }
            }
            // Runs after every command, wait included, so the next line always sees the results of
            // this one.
            settle(700);
        }
        in.close();
        System.out.println("top screen: " + top().getClass().getName());
    }

    /** Starts the stand-in server and the game's activity (create, start, resume), and lets it settle. */
    UnityPlayerActivity start() throws Exception {
        // The server is started before the activity is built, so requests made while it is created
        // find it running.
        StandInServer.start();
        // Bound before the activity is created, so a billing connection opened during creation
        // resolves to this service.
        billing = bindBilling();
        // This becomes entry 0, with no parent and request code -1; call and top rely on it being
        // there.
        screens.add(new Screen(Robolectric.buildActivity(UnityPlayerActivity.class).create().start().resume().visible(), null, -1));
        settle(700);
        return (UnityPlayerActivity) screens.get(0).controller.get();
    }

    /** Serves the Play billing stand-in to the billing client, as the Play Store would. */
    static PlayBillingService bindBilling() {
        Application app = RuntimeEnvironment.getApplication();
        PlayBillingService billing = Robolectric.setupService(PlayBillingService.class);
        Intent bind = new Intent(PlayBillingService.BIND_ACTION).setPackage("com.android.vending");
        // Registers the binder with the shadow application, so bindService with this action and
        // package connects to the service built above.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", PlayBillingService.class.getName()), billing.onBind(bind));
        return billing;
    }

    private Object call(String name, List<String> args) throws Exception {
        UnityPlayerActivity game = (UnityPlayerActivity) screens.get(0).controller.get();
        // getMethods includes inherited public methods. The first one with the right name and
        // argument count is used, so among overloads of equal count the choice follows the JVM's
        // unspecified order.
        for (Method m : UnityPlayerActivity.class.getMethods()) {
            if (!m.getName().equals(name) || m.getParameterTypes().length != args.size()) {
                continue;
            }
            Class<?>[] types = m.getParameterTypes();
            Object[] values = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                String a = args.get(i);
                if (types[i] == int.class) {
                    values[i] = Integer.parseInt(a);
                } else if (types[i] == long.class) {
                    values[i] = Long.parseLong(a);
                } else if (types[i] == boolean.class) {
                    // parseBoolean gives true only for "true" in any case; any other word is
                    // false.
                    values[i] = Boolean.parseBoolean(a);
                } else if (types[i] == float.class) {
                    values[i] = Float.parseFloat(a);
                } else {
                    // Any other parameter type gets the raw word, so a double or object parameter
                    // makes invoke throw. The word null becomes a null reference, for example
                    // "setName null".
                    values[i] = "null".equals(a) ? null : a;
                }
            }
            // An exception thrown by the game method surfaces as InvocationTargetException and
            // ends the run.
            return m.invoke(game, values);
        }
        throw new IllegalArgumentException("UnityPlayerActivity has no public " + name + " with " + args.size() + " arguments");
    }

    /** Runs the main looper and the screens until nothing has happened for quietMs (at most 30 s). */
    void settle(long quietMs) throws Exception {
        // The 30 s cap bounds each settle even when some thread never goes quiet.
        long end = System.currentTimeMillis() + 30000;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < quietMs) {
            // isIdle is read before idling, so queued main-looper tasks count as activity. When
            // the looper is busy, the thread scan is skipped by short-circuit evaluation.
            boolean busy = !ShadowLooper.shadowMainLooper().isIdle() || backgroundWork();
            ShadowLooper.idleMainLooper();
            // screens runs every pass, so activities started or finished by the work just run are
            // handled before the quiet time can expire. With quietMs 700, about 35 empty passes of
            // 20 ms end the loop.
            busy |= screens();
            if (busy) {
                quietSince = System.currentTimeMillis();
            }
            Thread.sleep(20);
        }
    }

    /**
     * Class-name prefixes that mark a thread as doing the program's work. The network prefixes
     * count because a thread blocked in a socket read still reports RUNNABLE.
     */
    private static final String[] WORKING = {"com.lanvavik.", "com.telnevel.", "com.velmedex.", "com.wasp.",
            "org.ralvitix.", "org.obvabex.", "unnamed.", "standin.", "com.android.volley.toolbox.", "java.net.", "sun.net.www."};

    /** True while another thread runs the program's code or waits on the network for it. */
    private static boolean backgroundWork() {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            // Waiting, sleeping and blocked threads, such as idle pool workers, are not work. The
            // current thread is skipped because it is the one settling.
            if (e.getKey() == Thread.currentThread() || e.getKey().getState() != Thread.State.RUNNABLE) {
                continue;
            }
            // Every frame is checked, not only the top one, so JDK code running on behalf of
            // program code still counts.
            for (StackTraceElement frame : e.getValue()) {
                for (String prefix : WORKING) {
                    if (frame.getClassName().startsWith(prefix)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Starts the screens the program asked for and ends those that finished; true when any did. */
    private boolean screens() throws Exception {
        boolean changed = false;
        ShadowActivity.IntentForResult next;
        // Each iteration reads the current top's queue, so once a new screen is added, further
        // requests from the screen beneath it wait until that screen is on top again.
        while ((next = shadowOf(top()).getNextStartedActivityForResult()) != null) {
            changed = true;
            Intent intent = next.intent;
            ComponentName component = intent.getComponent();
            if (component == null) {
                // Implicit intents are resolved through the package manager. An intent that
                // resolves nowhere leaves component null and is reported below.
                ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
                if (info != null) {
                    component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
                }
            }
            Class<?> cls = null;
            try {
                cls = component != null ? Class.forName(component.getClassName()) : null;
            } catch (ClassNotFoundException e) {
                cls = null;
            }
            // Classes that cannot be loaded, or that are not activities, are printed and dropped,
            // so their starter never gets a result.
            if (cls == null || !Activity.class.isAssignableFrom(cls)) {
                System.out.println("(no screen here for " + intent + ")");
                continue;
            }
            System.out.println("[screen " + cls.getSimpleName() + "]");
            @SuppressWarnings("unchecked")
            ActivityController<? extends Activity> c = Robolectric.buildActivity((Class<? extends Activity>) cls, intent);
            // The parent is the top screen at the moment of the request, and it is the one that
            // later receives onActivityResult.
            Activity parent = top();
            screens.add(new Screen(c, parent, next.requestCode));
            c.create().start().resume().visible();
        }
        // Walks down from the end so removing entry i does not shift the entries still to visit,
        // and stops before 0 so the game is never closed.
        for (int i = screens.size() - 1; i > 0; i--) {
            Screen s = screens.get(i);
            Activity a = s.controller.get();
            if (!a.isFinishing()) {
                continue;
            }
            changed = true;
            screens.remove(i);
            ShadowActivity shadow = shadowOf(a);
            System.out.println("[screen " + a.getClass().getSimpleName() + " closed, result " + shadow.getResultCode() + "]");
            // The closed screen is taken through pause, stop and destroy before its result is
            // handed to the parent.
            s.controller.pause().stop().destroy();
            if (s.requestCode >= 0) {
                // Looked up on Activity with setAccessible because onActivityResult is protected.
                // The result code and intent come from what the closed screen set through
                // setResult.
                Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                m.setAccessible(true);
                m.invoke(s.parent, s.requestCode, shadow.getResultCode(), shadow.getResultIntent());
            }
        }
        return changed;
    }

    Activity top() {
        // Never empty after start, because entry 0 is never removed.
        return screens.get(screens.size() - 1).controller.get();
    }

    /** The top screen's window, or the dialog shown over it. */
    private View topWindow() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog counts only if it is the latest one, is still showing and is owned by the top
        // screen. A dialog built on another context is ignored and the screen's own window is
        // used.
        if (dialog != null && dialog.isShowing() && dialog.getOwnerActivity() == top()) {
            return dialog.getWindow().getDecorView();
        }
        return top().getWindow().getDecorView();
    }

    private View find(String idName) {
        View found = find(topWindow(), idName);
        if (found == null) {
            throw new IllegalArgumentException("no view " + idName + " on " + top().getClass().getSimpleName());
        }
        return found;
    }

    private static View find(View v, String idName) {
        // Skips views without an id (NO_ID is -1). getResourceEntryName throws for ids made at run
        // time, which the catch treats as no match.
        if (v.getId() > 0) {
            try {
                // Requires isShown, so a view that is hidden or sits under a hidden ancestor is
                // passed over. Because the search is depth-first, the first visible match in child
                // order wins.
                if (v.getResources().getResourceEntryName(v.getId()).equals(idName) && v.isShown()) {
                    return v;
                }
            } catch (RuntimeException e) {
                // an id without a name
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = find(g.getChildAt(i), idName);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    private static View firstEditText(View v) {
        // A view that is itself an EditText is returned before any children are searched.
        if (v instanceof EditText) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = firstEditText(g.getChildAt(i));
                if (f != null) {
                    return f;
                }
            }
        }
        throw new IllegalArgumentException("no text field in " + v);
    }

    // ---------------------------------------------------------------- picture

    /** Draws the window's views (backgrounds, text, field lines) into a PNG. */
    private void shot(String file) throws Exception {
        View root = topWindow();
        // Clamped to 1 because BufferedImage rejects a zero width or height, which a window not
        // yet laid out can report.
        int w = Math.max(root.getWidth(), 1);
        int h = Math.max(root.getHeight(), 1);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);
        int[] origin = new int[2];
        // Positions are taken relative to the root's own window location, so the root lands at 0,0
        // in the picture.
        root.getLocationInWindow(origin);
        draw(g, root, origin);
        g.dispose();
        File out = new File(file);
        // A bare file name has no parent, so directories are made only when the path names one.
        if (out.getParentFile() != null) {
            out.getParentFile().mkdirs();
        }
        ImageIO.write(image, "png", out);
        System.out.println("(picture of " + top().getClass().getSimpleName() + " in " + out.getPath() + ")");
    }

    private static void draw(Graphics2D g, View v, int[] origin) {
        // Returning here also skips the view's whole subtree, so children of a hidden or empty
        // parent are never drawn.
        if (v.getVisibility() != View.VISIBLE || v.getWidth() == 0 || v.getHeight() == 0) {
            return;
        }
        int[] at = new int[2];
        v.getLocationInWindow(at);
        int x = at[0] - origin[0];
        int y = at[1] - origin[1];
        Integer fill = colorOf(v.getBackground());
        if (fill != null) {
            // The true flag reads the int as ARGB, so translucent backgrounds blend over what was
            // drawn before.
            g.setColor(new Color(fill, true));
            g.fillRect(x, y, v.getWidth(), v.getHeight());
        } else if (v.isClickable() && v.getBackground() != null && !(v instanceof EditText)) {
            // a background drawn from a picture: outline the control
            g.setColor(Color.LIGHT_GRAY);
            // Drawn one pixel inside the view's bounds, from x to x+w-1.
            g.drawRect(x, y, v.getWidth() - 1, v.getHeight() - 1);
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            if (v instanceof EditText) {
                g.setColor(Color.GRAY);
                g.setStroke(new BasicStroke(1));
                // An EditText's underline is drawn 2 px above the view's bottom edge.
                g.drawLine(x, y + v.getHeight() - 2, x + v.getWidth(), y + v.getHeight() - 2);
            }
            CharSequence text = t.getText();
            if (t.getTransformationMethod() != null && text != null) {
                // Applies the transformation, such as password dots, and copies it char by char
                // into a plain string, so the picture shows what the screen shows.
                CharSequence shown = t.getTransformationMethod().getTransformation(text, t);
                StringBuilder b = new StringBuilder();
                for (int i = 0; i < shown.length(); i++) {
                    b.append(shown.charAt(i));
                }
                text = b;
            }
            int color = t.getCurrentTextColor();
            if (text == null || text.length() == 0) {
                // Empty text falls back to the hint in the hint colour; if both are empty, nothing
                // is written.
                text = t.getHint();
                color = t.getCurrentHintTextColor();
            }
            if (text != null && text.length() > 0) {
                g.setColor(new Color(color, true));
                // At least 8 px, so tiny or zero text sizes stay legible.
                int size = Math.max(8, (int) t.getTextSize());
                g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, size));
                int textWidth = g.getFontMetrics().stringWidth(text.toString());
                int tx = x + t.getPaddingLeft();
                // Centers only when the horizontal gravity is exactly CENTER_HORIZONTAL; any other
                // gravity starts at the left padding.
                if ((t.getGravity() & android.view.Gravity.HORIZONTAL_GRAVITY_MASK) == android.view.Gravity.CENTER_HORIZONTAL) {
                    tx = x + (v.getWidth() - textWidth) / 2;
                }
                // The baseline sits at about the middle: a 48 px view with 16 px text gets y + 30.
                g.drawString(text.toString(), tx, y + (v.getHeight() + size) / 2 - 2);
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children are drawn after their parent, in child order, so they paint over it.
                draw(g, group.getChildAt(i), origin);
            }
        }
    }

    private static Integer colorOf(Drawable d) {
        if (d == null) {
            return null;
        }
        // getCurrent resolves a state-list drawable to the drawable for its current state before
        // the type checks.
        Drawable current = d.getCurrent();
        if (current instanceof ColorDrawable) {
            return ((ColorDrawable) current).getColor();
        }
        if (current instanceof GradientDrawable && ((GradientDrawable) current).getColor() != null) {
            // A GradientDrawable with a solid colour gives that colour's default. Gradients
            // without one, pictures and other drawables give null.
            return ((GradientDrawable) current).getColor().getDefaultColor();
        }
        return null;
    }

    // ---------------------------------------------------------------- words

    private static List<String> split(String line) {
        List<String> words = new ArrayList<String>();
        StringBuilder word = null;
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            // A quote switches quoting and always starts a word, so "" yields an empty word and
            // ab"c d" yields the single word abc d.
            if (c == '"') {
                quoted = !quoted;
                if (word == null) {
                    word = new StringBuilder();
                }
            } else if (c == ' ' && !quoted) {
                // Runs of spaces add no empty words. Only the space character splits words; a tab
                // stays inside the word.
                if (word != null) {
                    words.add(word.toString());
                    word = null;
                }
            } else {
                if (word == null) {
                    word = new StringBuilder();
                }
                word.append(c);
            }
        }
        // Text after an unclosed quote, spaces included, ends up as the last word.
        if (word != null) {
            words.add(word.toString());
        }
        return words;
    }

    private static String join(List<String> words) {
        StringBuilder b = new StringBuilder();
        for (String w : words) {
            // Puts one space between words only; an empty list gives an empty string.
            if (b.length() > 0) {
                b.append(' ');
            }
            b.append(w);
        }
        return b.toString();
    }
}
