/*
 * Runs the app end to end on a 480x800 Device whose surface and font are shadowed, stepping it in
 * 20 ms slices and tapping the screen the way a user would. The renderer's and the game's private
 * fields are read by reflection through AppRun.field to tell which screen or turn state is
 * showing. until polls those readings and reports any failure the device caught. The helpers
 * chain: launch reaches the main menu, setupScreen the setup screen, startOnePlayer a running
 * one-player game, and tapSquare projects a board square to pixels so a test can pick pieces and
 * targets.
 */
package tellelio.app.TriDChess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static tellelio.app.TriDChess.AppRun.field;

import android.content.SharedPreferences;
import android.opengl.Matrix;
import android.view.ViewGroup;

import app.engine.GameState;
import app.engine.Move;

import com.google.android.gms.ads.AdView;

import device.Device;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of the start, played as a user plays them on a 480x800 screen: taps where the menus
 * lay out their buttons (main and play menu rows at y = 172 + 88 i, setup Play at 105,634, tip
 * "next" at 240,712), and on the squares where the camera shows them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Device.Surface.class, Device.Font.class })
public class GameFlowTest {
    private Device device;
    private ChessRenderer renderer;

    @After
    public void leave() {
        // A test that clears the device, or fails before one is made, leaves it null, and the quit
        // is skipped.
        if (device != null)
            device.quit();
    }

    private void until(String what, BooleanSupplier reached) {
        // At most 3000 steps of 20 ms, or 60 seconds of device time; the loop stops early once the
        // condition holds or the device records a failure.
        for (int i = 0; i < 3000 && !reached.getAsBoolean() && device.failure == null; i++)
            device.run(20);
        // The failure is checked first, so an exception inside the app is reported instead of a
        // bare timeout.
        assertNull(device.failure);
        assertTrue(what, reached.getAsBoolean());
    }

    private int screen() {
        // The renderer's private state field; the waits name its values, such as 4 with the main
        // menu, 20 the setup screen, 22 the quick tip and 12 the game.
        return (Integer) field(renderer, "state");
    }

    private ChessGame game() {
        return (ChessGame) field(renderer, "chessGame");
    }

    private int turn() {
        return (Integer) field(game(), "state");
    }

    private void tapRow(String menu, int row) {
        // The tap is held back until the named menu's state is 4, when it takes touches; row 5,
        // for example, is tapped at y = 172 + 88 * 5 = 612.
        until(menu + " waits for a touch", () -> ((MenuScene) field(renderer, menu)).getState() == 4);
        device.tap(240, 172 + 88 * row);
    }

    private void launch() throws Exception {
        device = new Device(480, 800);
        renderer = (ChessRenderer) device.renderer();
        until("main menu", () -> screen() == 4 && ((MenuScene) field(renderer, "mainMenu")).getState() == 4);
    }

    /** Play on the main menu, then the play menu's row, to the setup screen. */
    private void setupScreen(int playRow) throws Exception {
        launch();
        tapRow("mainMenu", 0);
        tapRow("playMenu", playRow);
        until("setup screen", () -> screen() == 20);
        device.run(800);
    }

    /** One player as Player 1 (White) with TDCL rules; the quick tip is dismissed. */
    private void startOnePlayer() throws Exception {
        setupScreen(1);
        // The player 1 and TDCL rule set controls of the setup screen, then Play.
        device.tap(348, 112);
        device.tap(132, 144);
        device.tap(105, 634);
        until("quick tip", () -> screen() == 22);
        device.run(1000);
        device.tap(240, 712);
        until("game", () -> screen() == 12 && turn() == 4);
    }

    /** Taps the square where the camera shows it (SceneState.updateCursor run forwards). */
    private void tapSquare(Square s) {
        // Rebuilds the camera transform from the view's current pose: translate, turn by angleX
        // about the y axis, then by angleY about the axis (cos angleX, 0, sin angleX), where
        // 57.2957795 converts degrees to radians.
        SceneState view = (SceneState) field(game(), "view");
        Object pose = field(view, "current");
        float ax = (Float) field(pose, "angleX"), ay = (Float) field(pose, "angleY");
        float[] m = new float[16], v = new float[4];
        Matrix.setIdentityM(m, 0);
        Matrix.translateM(m, 0, (Float) field(pose, "x"), (Float) field(pose, "y"), (Float) field(pose, "z"));
        Matrix.rotateM(m, 0, ax, 0, 1, 0);
        Matrix.rotateM(m, 0, ay, (float) Math.cos(ax / 57.2957795), 0, (float) Math.sin(ax / 57.2957795));
        Matrix.multiplyMV(v, 0, m, 0, new float[] { s.posX, s.posY, s.posZ, 1 }, 0);
        // Perspective divide onto the plane at view.depth; the camera looks down negative z, hence
        // -v[2].
        float x = v[0] * view.depth / -v[2], y = v[1] * view.depth / -v[2];
        // Maps frustum coordinates to pixels, flipping y because screen rows grow downward; a
        // point at the frustum centre lands at half the screen width and half the height.
        device.tap((x - view.frustumLeft) / (view.frustumRight - view.frustumLeft) * view.screenWidth,
                (view.frustumTop - y) / (view.frustumTop - view.frustumBottom) * view.screenHeight);
    }

    private List<String> legalMoves() {
        // Reads the game's current move list and its count holder and turns each counted move into
        // the notation the assertions compare.
        Move[] moves = (Move[]) field(game(), "moveList");
        List<String> list = new ArrayList<>();
        for (int i = 0; i < ((int[]) field(game(), "countHolder"))[0]; i++)
            list.add(moves[i].toNotation(false));
        return list;
    }

    @Test
    public void launchRunsTheSplashStepsThenShowsTheMainMenuWithTheAdBanner() throws Exception {
        launch();
        assertNull(field(renderer, "splash"));
        // Both init step counters are past 11 and 9 and the game state exists, so setup finished
        // before the menu showed.
        assertTrue((Integer) field(renderer, "initObjectStep") > 11);
        assertTrue((Integer) field(game(), "initStep") > 9);
        assertNotNull(game().getGameState());
        ViewGroup layout = device.activity.findViewById(R.id.mainLayout);
        // The main layout holds two children, the second one wrapping the ad banner.
        assertEquals(2, layout.getChildCount());
        assertTrue(((ViewGroup) layout.getChildAt(1)).getChildAt(0) instanceof AdView);
    }

    @Test
    public void setupScreenStartsTheGameWithItsSettingsRuleSetToastAndQuickTip() throws Exception {
        startOnePlayer();
        assertTrue(ShadowToast.showedToast("TDCL Rule Set"));
        assertEquals(1, BitmapStorage.ruleSet);
        AiMoveSearch[] players = (AiMoveSearch[]) field(game(), "players");
        assertEquals(1, players[1].getMode());
        assertEquals(0, players[0].getMode());
        assertEquals(1, game().getGameState().sideToMove);
        // The saved quick tip counter has counted this one showing.
        assertEquals(1, RuntimeEnvironment.getApplication().getSharedPreferences("TriDChessGamePreferences", 0).getInt("quickTipCounter", 0));
    }

    @Test
    public void humanMovesByTappingPieceThenTargetAndTheAiAnswersWithALegalMove() throws Exception {
        startOnePlayer();
        Square[][][] board = game().getGameState().getRenderer().getBoard();
        Square from = board[5][4][3], to = board[5][6][5];
        assertTrue(legalMoves().contains("Pd2(2)-d4(4)"));
        TurnHeaderRenderer header = (TurnHeaderRenderer) field(game(), "header");
        until("White's clock runs", () -> field(header, "secondTime").equals("01"));
        tapSquare(from);
        // The first tap selects the pawn: its square turns yellow and its legal target d4(4) red.
        until("piece selected", () -> field(from, "activeColor") == Theme.Colors.yellow);
        assertSame(Theme.Colors.red, field(to, "activeColor"));
        device.run(500);   // two taps within 400 ms make a double tap, which picks nothing
        tapSquare(to);
        GameState state = game().getGameState();
        until("move made", () -> state.getMoveCount() == 1);
        assertEquals("Pd2(2)-d4(4)", state.getLastMove().toNotation(false));
        // The human move empties 5,4,3 and puts a side-1 type-5 piece on 5,6,5.
        assertNull(from.getPiece());
        assertEquals(5, to.getPiece().getType());
        assertEquals(1, to.getPiece().getSide());
        until("AI answer", () -> state.getMoveCount() == 2);
        String answer = state.getLastMove().toNotation(false);
        assertTrue(answer + " among " + legalMoves(), legalMoves().contains(answer));
        // Once the AI has answered, the header shows the answer first with side 1 active again,
        // and the human move second.
        until("answer in the header", () -> answer.equals(field(header, "firstNotation")) && (Integer) field(header, "activeSide") == 1);
        assertEquals("Pd2(2)-d4(4)", field(header, "secondNotation"));
    }

    @Test
    public void fiftyQuietMovesEndTheResumedGameWithTheDrawOnTheResultPanel() throws Exception {
        String[] cycle = { "Nb1(2)-c3(2)", "Ne8(6)-d6(4)", "Nc3(2)-b1(2)", "Nd6(4)-e8(6)" };
        SharedPreferences.Editor saved = RuntimeEnvironment.getApplication().getSharedPreferences("TriDChessGameMoves", 0).edit();
        // 100 plies of two knights going out and back; every four plies restore the start, so with
        // no capture or pawn move the resumed game ends by the fifty-move rule.
        for (int i = 0; i < 100; i++)
            saved.putString("mMove" + i, cycle[i % 4]);
        saved.putInt("mMoveCount", 100).commit();
        launch();
        tapRow("mainMenu", 0);
        // Play, then the play menu's first row, resumes the saved moves.
        tapRow("playMenu", 0);
        until("quick tip", () -> screen() == 22);
        device.run(1000);
        device.tap(240, 712);
        // Turn state 5 is the result; the header then names the draw.
        until("result", () -> turn() == 5);
        assertEquals(100, game().getGameState().getMoveCount());
        assertEquals("Fifty-move rule - Draw", field(field(game(), "header"), "firstNotation"));
        DismissMessage panel = (DismissMessage) field(game(), "spinBoard");
        until("panel settled", () -> (Integer) field(panel, "state") == 4);
        // A tap on the settled panel dismisses it, and its state returns to 0.
        device.tap(240, 340);
        until("panel dismissed", () -> (Integer) field(panel, "state") == 0);
    }

    @Test
    public void leavingWhileTheAiSearchesThrowsNothingAfterwards() throws Exception {
        setupScreen(3);     // AI vs AI
        device.tap(105, 634);
        // Waits until the searcher for the side to move reports searching, so the quit below lands
        // during a search.
        until("an AI searching", () -> screen() == 12 && game().getGameState().getMoveCount() > 0
                && (Boolean) field(field(((AiMoveSearch[]) field(game(), "players"))[game().getGameState().sideToMove], "searchEngine"), "searching"));
        device.quit();
        // The device keeps running after the quit, so a late callback from the stopped search
        // would show up in failure.
        device.run(500);
        assertNull(device.failure);
    }

    @Test
    public void leavingEndsTheGameThread() throws Exception {
        launch();
        Thread thread = (Thread) field(renderer, "gameThread");
        device.quit();
        // The check follows at once, so quit must have stopped the game thread before it returns.
        assertFalse(thread.isAlive());
    }

    @Test
    public void exitAndBackLeaveTheAppWithoutAThrow() throws Exception {
        launch();
        tapRow("mainMenu", 5);
        until("left by Exit", device::gone);
        assertTrue(device.activity.isDestroyed());
        // The first device has left; clearing it keeps leave from quitting it again if the
        // relaunch fails.
        device = null;
        launch();
        device.back();
        until("left by Back", device::gone);
        assertTrue(device.activity.isDestroyed());
    }
}
