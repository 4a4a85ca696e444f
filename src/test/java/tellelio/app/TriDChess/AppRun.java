package tellelio.app.TriDChess;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.Matrix;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.engine.Move;
import device.Device;

/**
 * Runs the app from its start on the stand-in device (stubs/host) in a 480x800 screen, as the
 * user does, and reads what the app itself produced.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Device.Surface.class, Device.Font.class })
public abstract class AppRun {
    /** Centre of the main, play and option menus' rows. */
    static final int X = 240;
    Device d;

    static int row(int r) {
        return 172 + 88 * r;
    }

    void start() throws Exception {
        d = new Device(480, 800);
        shown(4);
    }

    @After
    public void quit() {
        if (d != null)
            d.quit();
        assertNull(d == null ? null : d.failure);
    }

    static Object field(Object o, String name) {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // declared further up
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    int state() throws Exception {
        return (Integer) field(d.renderer(), "state");
    }

    interface Check {
        boolean holds() throws Exception;
    }

    /** Lets time pass until check holds (at most 30 s). */
    void until(String what, Check check) throws Exception {
        for (int t = 0; !check.holds(); t += 100) {
            assertTrue(what + " (state " + state() + ")", t < 30000 && d.failure == null);
            d.run(100);
        }
    }

    void waitFor(int state) throws Exception {
        until("state " + state, () -> state() == state);
    }

    /** Waits for a menu or message state, then for its entrance to end. */
    void shown(int state) throws Exception {
        waitFor(state);
        pause(1300);
    }

    /** A tap, then time for the game thread to see the finger lifted before the next touch. */
    void tap(float x, float y) {
        d.tap(x, y);
        pause(200);
    }

    void pause(long ms) {
        d.run(ms);
    }

    TriDChessActivity.AppContext host() throws Exception {
        return (TriDChessActivity.AppContext) field(d.renderer(), "host");
    }

    ChessGame game() throws Exception {
        return (ChessGame) field(d.renderer(), "chessGame");
    }

    static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Main menu Play, the play menu's row, Player 1 in the start menu and Play, then the game. */
    void newGame(int playRow) throws Exception {
        tap(X, row(0));
        shown(6);
        tap(X, row(playRow));
        shown(20);
        tap(348, 112);
        tap(105, 634);
        toGame();
    }

    /** Waits for the game, closing the tip shown before it. */
    void toGame() throws Exception {
        until("the game", () -> {
            if (state() == 22)
                d.back();
            return state() == 12;
        });
    }

    int moveCount() throws Exception {
        return game().getGameState().getMoveCount();
    }

    /** The square named as in the moves' notation ("d2(2)"). */
    Square square(String name) throws Exception {
        Move m = new Move("P" + name + "-" + name, 1);
        return game().getGameState().getRenderer().getBoard()[m.fromFile][m.fromRank][m.fromLevel];
    }

    /** Taps a square where the camera shows it. */
    void tapSquare(String name) throws Exception {
        Square s = square(name);
        SceneState v = host().sceneState;
        Object pose = field(v, "current");
        float[] e = new float[4], mv = new float[16];
        Matrix.setIdentityM(mv, 0);
        Matrix.translateM(mv, 0, (Float) field(pose, "x"), (Float) field(pose, "y"), v.getZoom());
        Matrix.rotateM(mv, 0, v.getAngleX(), 0, 1, 0);
        Matrix.rotateM(mv, 0, v.getAngleY(), (float) Math.cos(v.getAngleX() / 57.2957795), 0, (float) Math.sin(v.getAngleX() / 57.2957795));
        Matrix.multiplyMV(e, 0, mv, 0, new float[] { s.posX, s.posY, s.posZ, 1 }, 0);
        tap(v.screenWidth * (e[0] * v.depth / -e[2] - v.frustumLeft) / (v.frustumRight - v.frustumLeft),
                v.screenHeight * (v.frustumTop - e[1] * v.depth / -e[2]) / (v.frustumTop - v.frustumBottom));
    }

    /**
     * The human's move by two taps, then time for the AI's answer when aiMoves. The first tap
     * waits, so that it does not make a double tap with the last one.
     */
    void move(String from, String to, boolean aiMoves) throws Exception {
        int count = moveCount() + (aiMoves ? 2 : 1);
        pause(500);
        tapSquare(from);
        pause(500);
        tapSquare(to);
        until("move " + count, () -> moveCount() == count && field(game(), "state").equals(4));
    }

    String lastMove() throws Exception {
        Move m = game().getGameState().getLastMove();
        return m == null ? null : m.toNotation(false);
    }
}
