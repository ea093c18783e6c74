/*
 * Keeps its own list of Robolectric activity controllers as the task stack and drives each
 * lifecycle by hand. A start or a key press hands work to deliver, and settle then loops: it idles
 * the main looper, delivers newly started intents and closes finished activities until nothing
 * changes or 100 rounds pass. Opens, closes and toasts queue up as events until describe prints
 * and clears them.
 */
package stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.media3.ui.PlayerView;

import com.tencent.smtt.sdk.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * TV STAND-IN: the TV box and its remote, on Robolectric. It gives the device an Android ID,
 * starts the manifest's launcher activity, and does the activity manager's part for the activities
 * the app starts or finishes (task stack, CLEAR_TOP / SINGLE_TOP reuse, NEW_TASK|CLEAR_TASK,
 * finish, finishAffinity). Keys go to the open dialog or the foreground activity; a direction key
 * nobody handles moves the focus, as the window would. Time on the main looper advances only in
 * waitSeconds, in 100 ms steps, each also given real time for background work.
 */
public final class TvBox {

    /** Records finishAffinity, which ends the whole task here. */
    @Implements(Activity.class)
    public static class AffinityShadow extends ShadowActivity {
        static boolean requested;

        @Override
        @Implementation
        protected void finishAffinity() {
            requested = true;
            super.finishAffinity();
        }
    }

    private static final class Entry {
        final ActivityController<? extends Activity> controller;
        boolean resumed = true;
        boolean stopped;

        Entry(ActivityController<? extends Activity> controller) {
            this.controller = controller;
        }

        Activity activity() {
            return controller.get();
        }
    }

    private static final long STEP_MS = 100;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Entry> stack = new ArrayList<>();
    private final List<String> events = new ArrayList<>();
    private int toastCount = ShadowToast.shownToastCount();
    private int screenshotCount;
    private long realMillisPerStep = 50;

    public TvBox(String androidId) {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        AffinityShadow.requested = false;
        // A TV has no touch screen: focus shows and the D-pad moves it.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
    }

    /** Real time given to background threads in each 100 ms step of the main looper. */
    public void setRealMillisPerStep(long millis) {
        realMillisPerStep = millis;
    }

    /** Starts the activity the manifest names as launcher, as the TV's launcher does. */
    public Activity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (intent == null) {
            throw new IllegalStateException("manifest names no launcher activity");
        }
        return start(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    /** What `am start` does: opens the activity on top of the task. */
    public Activity start(Intent intent) {
        deliver(intent);
        settle();
        return top();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).activity();
    }

    public List<Activity> activities() {
        List<Activity> list = new ArrayList<>();
        for (Entry entry : stack) {
            list.add(entry.activity());
        }
        return list;
    }

    /** The newest shown dialog of the foreground activity, if any. */
    public Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Context context = shown.get(i).getContext();
            while (context instanceof ContextWrapper && !(context instanceof Activity)) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            if (shown.get(i).isShowing() && context == top()) {
                return shown.get(i);
            }
        }
        return null;
    }

    /** Presses and releases one remote key. */
    public void key(int keyCode) {
        Dialog dialog = dialog();
        Activity activity = top();
        if (dialog == null && activity == null) {
            return;
        }
        View decor = dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
        boolean handled = dialog != null ? dialog.dispatchKeyEvent(down) : activity.dispatchKeyEvent(down);
        if (!handled) {
            moveFocus(decor, keyCode);
        }
        settle();
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, keyCode);
        dialog = dialog();
        activity = top();
        if (dialog != null) {
            dialog.dispatchKeyEvent(up);
        } else if (activity != null) {
            activity.dispatchKeyEvent(up);
        }
        settle();
    }

    private static void moveFocus(View decor, int keyCode) {
        int direction;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP: direction = View.FOCUS_UP; break;
            case KeyEvent.KEYCODE_DPAD_DOWN: direction = View.FOCUS_DOWN; break;
            case KeyEvent.KEYCODE_DPAD_LEFT: direction = View.FOCUS_LEFT; break;
            case KeyEvent.KEYCODE_DPAD_RIGHT: direction = View.FOCUS_RIGHT; break;
            default: return;
        }
        View focused = decor.findFocus();
        View next = focused != null ? focused.focusSearch(direction) : null;
        if (next != null) {
            next.requestFocus(direction);
        } else if (focused == null) {
            decor.requestFocus(direction);
        }
    }

    /** Lets seconds pass on the main looper, in 100 ms steps, while background work runs. */
    public void waitSeconds(double seconds) {
        long steps = Math.round(seconds * 1000 / STEP_MS);
        for (long i = 0; i < steps; i++) {
            try {
                Thread.sleep(realMillisPerStep);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            // Background threads get only realMillisPerStep of wall time for each 100 ms of looper
            // time, unlike a real TV whose clock is the wall clock. With the default 50, wait 2
            // makes 20 steps and about 1 s of real sleep.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
            settle();
        }
    }

    /** Runs what is due on the main looper and carries out the activity starts and finishes. */
    public void settle() {
        // At most 100 rounds run; starts or finishes still pending after that wait for the next
        // settle call.
        for (int guard = 0; guard < 100; guard++) {
            ShadowLooper.idleMainLooper();
            noteToasts();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                deliver(next);
                continue;
            }
            if (closeFinished()) {
                continue;
            }
            return;
        }
    }

    private void noteToasts() {
        if (ShadowToast.shownToastCount() != toastCount) {
            toastCount = ShadowToast.shownToastCount();
            events.add("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private void deliver(Intent intent) {
        ComponentName component = intent.getComponent();
        // Unlike Android, an intent with no explicit component, or one naming another package, is
        // never resolved or started here; it only becomes an event.
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            events.add("system: " + intent + " (no such app on this TV)");
            return;
        }
        Class<? extends Activity> type;
        try {
            type = Class.forName(component.getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // Only the intent's flags choose reuse or clearing. A launchMode such as singleTask or
        // singleInstance declared in the manifest is ignored here, whereas Android applies it.
        int flags = intent.getFlags();
        if ((flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0 && (flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) {
                close(stack.remove(stack.size() - 1));
            }
        }
        int existing = indexOf(type);
        if (existing >= 0 && (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            while (stack.size() - 1 > existing) {
                close(stack.remove(stack.size() - 1));
            }
            if ((flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                reuse(stack.get(existing), intent);
                return;
            }
            close(stack.remove(existing));
        } else if (existing >= 0 && existing == stack.size() - 1
                && (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
            reuse(stack.get(existing), intent);
            return;
        }
        Entry previous = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (previous != null && previous.resumed) {
            previous.controller.pause();
            previous.resumed = false;
        }
        stack.add(new Entry(Robolectric.buildActivity(type, intent).setup()));
        events.add("open: " + type.getSimpleName());
        if (previous != null && !previous.stopped) {
            previous.controller.stop();
            previous.stopped = true;
        }
    }

    private void reuse(Entry entry, Intent intent) {
        entry.controller.newIntent(intent);
        resumeTop();
    }

    private boolean closeFinished() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).activity().isFinishing()) {
                // finishAffinity empties the whole stack here. Android finishes only the
                // activities in the current task that share the affinity, which gives the same
                // result while the stack holds this one app.
                if (AffinityShadow.requested) {
                    AffinityShadow.requested = false;
                    while (!stack.isEmpty()) {
                        close(stack.remove(stack.size() - 1));
                    }
                } else {
                    close(stack.remove(i));
                }
                resumeTop();
                return true;
            }
        }
        return false;
    }

    private void resumeTop() {
        if (stack.isEmpty()) {
            return;
        }
        Entry top = stack.get(stack.size() - 1);
        if (top.stopped) {
            top.controller.restart();
            top.stopped = false;
        }
        if (!top.resumed) {
            top.controller.resume();
            top.resumed = true;
        }
    }

    private void close(Entry entry) {
        if (entry.resumed) {
            entry.controller.pause();
        }
        if (!entry.stopped) {
            entry.controller.stop();
        }
        entry.controller.destroy();
        events.add("close: " + entry.activity().getClass().getSimpleName());
    }

    private int indexOf(Class<?> type) {
        for (int i = 0; i < stack.size(); i++) {
            if (stack.get(i).activity().getClass() == type) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The foreground activity, what it and an open dialog show, and the events since the last
     * call (activities opened and closed, toasts).
     */
    public String describe() {
        StringBuilder out = new StringBuilder();
        Activity activity = top();
        out.append("screen: ").append(activity != null ? activity.getClass().getSimpleName() : "(app closed)");
        for (String event : events) {
            out.append("\n  ").append(event);
        }
        events.clear();
        if (activity != null) {
            appendTexts(activity.getWindow().getDecorView(), out, "  ");
        }
        Dialog dialog = dialog();
        if (dialog != null) {
            out.append("\n  dialog:");
            appendTexts(dialog.getWindow().getDecorView(), out, "    ");
        }
        return out.toString();
    }

    private static void appendTexts(View view, StringBuilder out, String indent) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof ViewGroup && !(view instanceof WebView) && !(view instanceof PlayerView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                appendTexts(group.getChildAt(i), out, indent);
            }
            return;
        }
        if (!view.getGlobalVisibleRect(new Rect())) {
            return; // off screen, e.g. a pager's neighbouring page
        }
        String focus = view.isFocused() ? " (focused)" : "";
        if (view instanceof WebView) {
            out.append('\n').append(indent).append("[web] ").append(((WebView) view).getUrl());
        } else if (view instanceof PlayerView) {
            Player player = ((PlayerView) view).getPlayer();
            out.append('\n').append(indent).append("[video] ").append(player == null ? "no player"
                    : player.getCurrentMediaItem() == null ? "loading"
                    : player.getCurrentMediaItem().localConfiguration.uri + " state=" + player.getPlaybackState());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append('\n').append(indent).append(((TextView) view).getText()).append(focus);
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            ImageView image = (ImageView) view;
            out.append('\n').append(indent).append("[image] ")
                    .append(image.getContentDescription() != null ? image.getContentDescription() : "")
                    .append(' ').append(image.getDrawable().getIntrinsicWidth()).append('x')
                    .append(image.getDrawable().getIntrinsicHeight());
        }
    }

    /** Draws the foreground activity, and an open dialog centred over it, into a PNG. */
    public File screenshot(File dir) throws IOException {
        Activity activity = top();
        if (activity == null) {
            return null;
        }
        View decor = activity.getWindow().getDecorView();
        if (decor.getWidth() <= 0 || decor.getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        decor.draw(canvas);
        Dialog dialog = dialog();
        if (dialog != null) {
            View dialogDecor = dialog.getWindow().getDecorView();
            canvas.drawColor(0x99000000);
            canvas.save();
            canvas.translate((decor.getWidth() - dialogDecor.getWidth()) / 2f,
                    (decor.getHeight() - dialogDecor.getHeight()) / 2f);
            dialogDecor.draw(canvas);
            canvas.restore();
        }
        dir.mkdirs();
        File file = new File(dir, String.format("%03d-%s.png", ++screenshotCount,
                activity.getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
