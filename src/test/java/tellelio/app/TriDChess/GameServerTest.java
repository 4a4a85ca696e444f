package tellelio.app.TriDChess;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tellelio.app.TriDChess.AppRun.field;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.widget.ListView;

import app.engine.GameState;
import app.engine.Move;

import device.Device;
import gameserver.GameServer;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The game server's jobs run from the start: the app on the stand-in device, talking to the
 * stand-in server (stubs/gameserver) on a free local port. Touches go where the menus lay their
 * buttons on the 480x800 screen. The human plays Black (the saved default), so the AI's first
 * move is the first move of a game with a human.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.Surface.class, Device.Font.class})
public class GameServerTest {
    private GameServer server;
    private Device device;

    @After
    public void tearDown() {
        if (device != null)
            device.quit();
        wakeWriters();
        if (server != null)
            server.stop();
    }

    @Test
    public void movesOfAGameWithAHumanReachTheServerOnlyWhileLoggingIsOn() throws Exception {
        startServer(0);
        server.setParameter("send_moves_to_database", "no");
        startApp(false);
        startOnePlayerGame();
        GameState game = gameState();
        waitFor(() -> server.requests("read_config_parm.php") > 0, 20000);
        device.run(500);    // a send would follow the setting's answer at once
        assertEquals(1, moveCount(game));
        assertEquals(0, server.requests("player_move_log.php"));

        server.setParameter("send_moves_to_database", "yes");
        wakeWriters();
        long id = RuntimeEnvironment.getApplication().getSharedPreferences("TriDChessGameMoves", 0).getLong("mGameStartTime", 0);
        waitFor(() -> !server.moves(id).isEmpty(), 10000);
        assertEquals(Arrays.asList(game.getMoves(new int[1])[0].toNotation(false)), server.moves(id));
        assertNull(device.failure);
    }

    @Test
    public void recentMatchesLoadAGameThatResumeShows() throws Exception {
        startServer(0);
        server.putMove(1700000000000L, 1, "Pc2(2)-c3(2)");
        server.putMove(1700000005000L, 1, "Pb2(2)-b3(2)");
        server.putMove(1700000005000L, 2, "Pb7(6)-b6(6)");
        startApp(true);
        enterRecentMatchesSequence();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.getListView();
        assertArrayEquals(new Object[] { "1700000005000  2", "1700000000000  1" },
                new Object[] { list.getAdapter().getItem(0), list.getAdapter().getItem(1) });
        shadowOf(dialog).clickOnItem(0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Game Loaded!".equals(ShadowToast.getTextOfLatestToast()), 5000);

        device.tap(240, 172);   // Play
        waitForMenu(device.renderer(), "playMenu");
        device.tap(240, 172);   // Resume
        GameState game = gameState();
        waitFor(() -> moveCount(game) == 2, 5000);
        assertNull(game.getRenderer().getSquare(3, 4, 3).getPiece());   // b2(2) left
        assertPiece(game, 3, 5, 3, 5, 1);   // white pawn on b3(2)
        assertPiece(game, 3, 8, 7, 5, 0);   // black pawn on b6(6)
        assertEquals(1, game.sideToMove);
        assertNull(device.failure);
    }

    @Test
    public void aRecentMatchWithoutItsMoveCountIsListed() throws Exception {
        startApp(false);
        GameListDialog lists = (GameListDialog) field(device.activity, "gameManager");
        lists.gamesJson = new JSONObject("{\"1\":{\"game\":\"1700000000000\"}}");
        lists.postDialog(2);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
        device.run(500);
        assertEquals("1700000000000  ", ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(0));
        assertNull(device.failure);
    }

    @Test
    public void withTheServerDownTheGameGoesOnAndTheMoveIsSentWhenItIsBack() throws Exception {
        startServer(0);
        int port = Integer.parseInt(server.baseUrl().replaceAll(".*:(\\d+)/.*", "$1"));
        server.stop();
        server = null;
        startApp(true);
        enterRecentMatchesSequence();
        waitFor(() -> "ReadGameListFromDatabase HTTP Post failed".equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        startOnePlayerGame();
        GameState game = gameState();
        waitFor(() -> moveCount(game) == 1, 20000);
        device.run(4000);   // the writer has tried and failed by now: it polls every 2 s
        assertEquals(0, game.sideToMove);   // the human's turn

        startServer(port);
        server.setParameter("send_moves_to_database", "yes");
        wakeWriters();
        long id = RuntimeEnvironment.getApplication().getSharedPreferences("TriDChessGameMoves", 0).getLong("mGameStartTime", 0);
        waitFor(() -> server.moves(id).size() == 1, 10000);
        assertNull(device.failure);
    }

    private void startServer(int port) throws Exception {
        server = new GameServer(port);
        server.start();
        GameState.serverUrl = server.baseUrl();
    }

    /** Launches the app, a debug build if debug is true, and waits for the main menu. */
    private void startApp(boolean debug) throws Exception {
        if (debug)
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .getInternalMutablePackageInfo("tellelio.app.TriDChess").applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        device = new Device(480, 800);
        waitFor(() -> device.renderer() != null && (Integer) field(device.renderer(), "state") == 4, 60000);
        waitForMenu(device.renderer(), "mainMenu");
    }

    /** Waits until the named menu has come in and takes touches. */
    private void waitForMenu(Object owner, String name) {
        waitFor(() -> (Integer) field(field(owner, name), "state") == 4, 5000);
    }

    /** Hidden sequence 18: screen regions 5,4,6,4,6,4,6 (centre, left, right), the first touches. */
    private void enterRecentMatchesSequence() {
        int[] xs = { 240, 60, 420, 60, 420, 60, 420 };
        for (int x : xs)
            device.tap(x, 400);
    }

    /** Play -> One player -> Play on the setup screen; back closes the tip shown before the game. */
    private void startOnePlayerGame() {
        device.tap(240, 172);
        waitForMenu(device.renderer(), "playMenu");
        device.tap(240, 260);
        waitFor(() -> (Integer) field(device.renderer(), "state") == 20, 5000);
        waitForMenu(field(device.renderer(), "startMenu"), "playMenu");
        device.tap(105, 634);
        waitFor(() -> (Integer) field(device.renderer(), "state") == 22, 5000);
        device.back();
    }

    /** Cuts short the move writer's sleep (10 s at start, 60 s after a failed or disabled send). */
    private static void wakeWriters() {
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().equals("TriD-MovesToDatabase"))
                t.interrupt();
    }

    private GameState gameState() {
        return ((ChessGame) field(device.renderer(), "chessGame")).getGameState();
    }

    private static int moveCount(GameState game) {
        int[] count = new int[1];
        game.getMoves(count);
        return count[0];
    }

    private static void assertPiece(GameState game, int file, int rank, int level, int type, int side) {
        Board.Piece piece = game.getRenderer().getSquare(file, rank, level).getPiece();
        assertEquals(type, piece.getType());
        assertEquals(side, piece.getSide());
    }

    private void waitFor(BooleanSupplier condition, long ms) {
        for (long waited = 0; !condition.getAsBoolean(); waited += 100) {
            assertTrue("timed out", waited < ms);
            device.run(100);
        }
    }
}
