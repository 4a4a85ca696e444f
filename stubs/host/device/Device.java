package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;

import javax.microedition.khronos.opengles.GL11;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPaint;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

/**
 * Stands in for the device around the app under Robolectric: the screen (a portrait GL surface
 * whose renderer is called on a GL thread of its own, once created and sized, then once per
 * requested render), the clock and the main looper (kept running in step with real time), and
 * the user's fingers and keys. It prints the app's log, its toasts, its dialogs and the activities
 * it starts.
 * Runs inside a Robolectric test whose @Config lists Device.Surface and Device.Font among its
 * shadows.
 */
public class Device {
    public static final String ACTIVITY = "tellelio.app.TriDChess.TriDChessActivity";
    public final Activity activity;
    public final ActivityController<? extends Activity> controller;
    public volatile Throwable failure;
    /** The activities the app started, in order. */
    public final java.util.List<Intent> started = new java.util.ArrayList<>();
    private Thread glThread;
    private boolean surfaceGone;
    private AlertDialog dialog;
    private int toasts;
    private boolean gone;
    private long realTime;

    /**
     * Stands in for GLSurfaceView's GL thread: keeps the renderer and marks each requested render;
     * the Device's GL thread does the drawing.
     */
    @Implements(GLSurfaceView.class)
    public static class Surface extends ShadowSurfaceView {
        static GLSurfaceView.Renderer renderer;
        static boolean requested;
        static final Object lock = new Object();

        @Implementation
        protected void setRenderer(GLSurfaceView.Renderer r) {
            renderer = r;
        }

        @Implementation
        protected void setRenderMode(int mode) {
        }

        @Implementation
        protected void requestRender() {
            synchronized (lock) {
                requested = true;
                lock.notifyAll();
            }
        }

        @Implementation
        protected void onPause() {
        }

        @Implementation
        protected void onResume() {
        }
    }

    /**
     * Stands in for the device's font where Robolectric's own graphics measure a text by its
     * length alone: a glyph is 0.6 of the text size wide, so a text grows with its size.
     */
    @Implements(android.graphics.Paint.class)
    public static class Font extends ShadowPaint {
        @Implementation
        protected float measureText(String text) {
            return text.length() * getTextSize() * 0.6f;
        }

        @Implementation
        protected float measureText(String text, int start, int end) {
            return (end - start) * getTextSize() * 0.6f;
        }

        @Implementation
        protected float measureText(CharSequence text, int start, int end) {
            return (end - start) * getTextSize() * 0.6f;
        }

        @Implementation
        protected float measureText(char[] text, int index, int count) {
            return count * getTextSize() * 0.6f;
        }
    }

    /** Launches the activity and starts its screen of width x height pixels. */
    @SuppressWarnings("unchecked")
    public Device(int width, int height) throws Exception {
        ShadowLog.stream = System.out;
        Thread.setDefaultUncaughtExceptionHandler(this::crash);
        Surface.renderer = null;
        Surface.requested = true;   // a new surface is drawn once unasked
        controller = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(ACTIVITY)).setup();
        activity = controller.get();
        final GLSurfaceView.Renderer renderer = Surface.renderer;
        final GL11 gl = PlainGL.create();
        realTime = System.nanoTime();
        run(16);    // the surface comes a frame after the window shows
        glThread = new Thread(() -> {
            renderer.onSurfaceCreated(gl, null);
            renderer.onSurfaceChanged(gl, width, height);
            try {
                while (true) {
                    synchronized (Surface.lock) {
                        while (!Surface.requested && !surfaceGone)
                            Surface.lock.wait();
                        if (surfaceGone)
                            return;
                        Surface.requested = false;
                    }
                    renderer.onDrawFrame(gl);
                }
            } catch (InterruptedException e) {
                // the surface is gone
            } catch (Throwable e) {
                crash(Thread.currentThread(), e);
            }
        }, "GLThread");
        glThread.start();
    }

    /** An exception no one caught: on a device the app would stop here. */
    private void crash(Thread t, Throwable e) {
        failure = e;
        System.out.println("Exception in " + t.getName() + ": " + e);
        e.printStackTrace(System.out);
    }

    /** Lets ms milliseconds pass, handling the main looper's messages and reporting what shows. */
    public void run(long ms) {
        long end = SystemClock.uptimeMillis() + ms;
        do {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return;
            }
            long now = System.nanoTime();
            long step = Math.max(1, Math.min((now - realTime) / 1000000, end - SystemClock.uptimeMillis()));
            realTime = now;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            report();
        } while (SystemClock.uptimeMillis() < end);
    }

    private void report() {
        if (ShadowToast.shownToastCount() != toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        if (shown != dialog && shown != null && shown.isShowing()) {
            dialog = shown;
            System.out.println("Dialog: " + shadowOf(shown).getTitle().toString().trim());
            for (int i = 0; i < shown.getListView().getCount(); i++)
                System.out.println("  item " + i + ": " + shown.getListView().getItemAtPosition(i));
            String buttons = "";
            for (int which : BUTTONS)
                if (shown.getButton(which).getVisibility() == View.VISIBLE)
                    buttons += " [" + shown.getButton(which).getText() + "]";
            System.out.println("  buttons:" + buttons);
        }
        for (Intent i; activity != null && (i = shadowOf(activity).getNextStartedActivity()) != null && started.add(i); )
            System.out.println("Started: " + i + (i.getExtras() != null ? " " + i.getExtras() : ""));
        // An activity sent to the back or finished is stopped by the system, a finished one destroyed.
        if (!gone && (shadowOf(activity).isTaskMovedToBack() || activity.isFinishing()))
            leave();
    }

    private static final int[] BUTTONS = { DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_POSITIVE };

    /** The user leaves: as on a device, the GL thread finishes its frame and draws no more before the stop. */
    private void leave() {
        gone = true;
        System.out.println("The activity leaves the screen");
        controller.pause();
        synchronized (Surface.lock) {
            surfaceGone = true;
            Surface.lock.notifyAll();
        }
        try {
            glThread.join();
        } catch (InterruptedException e) {
            // the user is gone
        }
        controller.stop();
        if (activity.isFinishing())
            controller.destroy();
    }

    /** The dialog on the screen, or null. */
    private AlertDialog openDialog() {
        if (dialog == null || !dialog.isShowing()) {
            System.out.println("No dialog is open");
            return null;
        }
        return dialog;
    }

    /** A finger on item i of the open dialog's list. */
    public void item(int i) {
        if (openDialog() != null)
            shadowOf(dialog).clickOnItem(i);
    }

    /** A finger on the open dialog's button with this label; a disabled one does nothing. */
    public void button(String label) {
        if (openDialog() == null)
            return;
        for (int which : BUTTONS)
            if (dialog.getButton(which).getVisibility() == View.VISIBLE && dialog.getButton(which).getText().toString().equals(label)) {
                if (dialog.getButton(which).isEnabled())
                    dialog.getButton(which).performClick();
                else
                    System.out.println("The button " + label + " is disabled");
                return;
            }
        System.out.println("The dialog has no button " + label);
    }

    /** The renderer the app handed to its GL view. */
    public GLSurfaceView.Renderer renderer() {
        return Surface.renderer;
    }

    /** The GL view the user touches. */
    public View screen() {
        return find(activity.getWindow().getDecorView());
    }

    private static View find(View v) {
        if (v instanceof GLSurfaceView)
            return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }

    private void touch(long down, int action, float x, float y) {
        if (gone)
            return;
        MotionEvent ev = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        screen().dispatchTouchEvent(ev);
        ev.recycle();
    }

    public void tap(float x, float y) {
        drag(x, y, x, y);
    }

    /** A finger down at (x1,y1), moved to (x2,y2) and lifted; 100 ms, or 400 ms when it moves. */
    public void drag(float x1, float y1, float x2, float y2) {
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, x1, y1);
        int steps = (x1 == x2 && y1 == y2) ? 1 : 8;
        for (int i = 1; i <= steps; i++) {
            run(50);
            touch(down, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / steps, y1 + (y2 - y1) * i / steps);
        }
        run(50);
        touch(down, MotionEvent.ACTION_UP, x2, y2);
    }

    /** A finger held still at (x,y) for ms milliseconds, then lifted. */
    public void hold(float x, float y, long ms) {
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, x, y);
        run(ms);
        touch(down, MotionEvent.ACTION_UP, x, y);
    }

    /** Two fingers about (x,y), d1 pixels apart, spread (or closed) to d2 apart in 400 ms and lifted. */
    public void pinch(float x, float y, float d1, float d2) {
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, x - d1 / 2, y);
        for (int i = 0; i <= 8; i++) {
            run(50);
            fingers(down, i == 0 ? MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT
                    : MotionEvent.ACTION_MOVE, (d1 + (d2 - d1) * i / 8) / 2, x, y);
        }
        run(50);
        fingers(down, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, d2 / 2, x, y);
        run(50);
        touch(down, MotionEvent.ACTION_UP, x - d2 / 2, y);
    }

    private void fingers(long down, int action, float half, float x, float y) {
        if (gone)
            return;
        MotionEvent.PointerProperties[] p = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
        MotionEvent.PointerCoords[] c = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
        for (int i = 0; i < 2; i++) {
            p[i].id = i;
            c[i].x = x + (i == 0 ? -half : half);
            c[i].y = y;
        }
        MotionEvent ev = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 2, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
        screen().dispatchTouchEvent(ev);
        ev.recycle();
    }

    public void back() {
        key(KeyEvent.KEYCODE_BACK);
    }

    public void menu() {
        key(KeyEvent.KEYCODE_MENU);
    }

    /** A key pressed for 50 ms, delivered to the window as the device delivers it. */
    private void key(int code) {
        if (gone)
            return;
        long down = SystemClock.uptimeMillis();
        activity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(down, down, KeyEvent.ACTION_DOWN, code, 0));
        run(50);
        activity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0));
    }

    /** The user leaves: the activity is paused, stopped and destroyed and the surface goes. */
    public void quit() {
        if (!gone)
            leave();
        if (!activity.isDestroyed())
            controller.destroy();
        run(50);
    }

    /** True once the activity has left the screen. */
    public boolean gone() {
        return gone;
    }

    /** Runs one typed line; false for quit. */
    public boolean command(String line) {
        String[] w = line.trim().split("\\s+");
        if (w[0].equals("button")) {
            button(line.trim().substring(6).trim());
            return true;
        }
        float[] a = new float[w.length];
        for (int i = 1; i < w.length; i++)
            a[i] = Float.parseFloat(w[i]);
        switch (w[0]) {
            case "tap": tap(a[1], a[2]); break;
            case "drag": drag(a[1], a[2], a[3], a[4]); break;
            case "hold": hold(a[1], a[2], (long) a[3]); break;
            case "pinch": pinch(a[1], a[2], a[3], a[4]); break;
            case "back": back(); break;
            case "menu": menu(); break;
            case "item": item((int) a[1]); break;
            case "wait": run((long) a[1]); break;
            case "quit": quit(); return false;
            case "": break;
            default: System.out.println("Commands: tap X Y, drag X1 Y1 X2 Y2, hold X Y MS, pinch X Y D1 D2, back, menu, item N, button LABEL, wait MS, quit");
        }
        return true;
    }
}
