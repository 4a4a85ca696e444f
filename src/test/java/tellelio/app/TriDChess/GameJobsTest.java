/*
 * Exercises the game's screens and controls from a cold start through helpers inherited from
 * AppRun, tapping fixed screen coordinates and waiting on screen and turn states. The colour tests
 * read each piece model's rgba back and compare it channel by channel with ARGB colours. The rest
 * check what reaches the board, the saved preferences and move record, the AI searchers, dialogs,
 * intents and a drawn canvas. One test quits and starts the app again to read back the game it
 * saved.
 */
package tellelio.app.TriDChess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;

import app.engine.Move;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;

/** The player colours and the game's own screens and controls, run from the start. */
public class GameJobsTest extends AppRun {
    /**
     * Names of the two SharedPreferences files: the settings and the saved move record.
     */
    static final String PREFS = "TriDChessGamePreferences", MOVES = "TriDChessGameMoves";

    static void assertColour(int argb, Board.BoardPiece model) {
        // Only red, green and blue are compared, each within 0.01 on the 0-1 scale, about 2.5
        // steps of 255; alpha is not checked.
        float[] rgba = new float[4];
        model.getRgba(rgba);
        assertEquals(Color.red(argb) / 255f, rgba[0], 0.01f);
        assertEquals(Color.green(argb) / 255f, rgba[1], 0.01f);
        assertEquals(Color.blue(argb) / 255f, rgba[2], 0.01f);
    }

    static void assertColours(int white, int black, Board.BoardPiece[][] models) {
        // Each row of models holds one piece type, with index 1 for White and index 0 for Black.
        for (Board.BoardPiece[] type : models) {
            assertColour(white, type[1]);
            assertColour(black, type[0]);
        }
    }

    @Test
    public void playerColoursApplyAndCancelLeavesThem() throws Exception {
        start();
        tap(X, row(1));
        shown(15);
        tap(X, row(4));
        shown(8);
        // The preset step moves to palette 1, which the assertions below expect on every model.
        tap(400, 198);      // next preset
        tap(120, 670);      // apply
        shown(15);
        Board.BoardPiece[][] models = game().getBoardCells();
        MeshModel.Appearance preset = Theme.PiecePalettes.piecePalettes[1];
        assertColours(preset.whiteColor, preset.blackColor, models);
        tap(X, row(4));
        shown(8);
        tap(360, 75);       // Black's tab
        tap(240, 450);      // a new hue
        tap(120, 284);      // the lighting slider at a quarter: diffuse and specular 0.5
        tap(120, 670);      // apply
        shown(15);
        float[] rgba = new float[4];
        models[3][0].getRgba(rgba);
        // Rebuilds the chosen Black colour from a model's rgba, rounding each channel to 0-255, so
        // the later checks compare against what was applied.
        int black = Color.rgb(Math.round(rgba[0] * 255), Math.round(rgba[1] * 255), Math.round(rgba[2] * 255));
        // Alpha is masked off, so only the RGB must differ from the preset.
        assertNotEquals(preset.blackColor & 0xffffff, black & 0xffffff);
        assertColours(preset.whiteColor, black, models);
        for (Board.BoardPiece[] type : models)
            assertEquals(0.5f, type[0].getLight(GL10.GL_LIGHT1).params[1][0], 0);
        for (int leave = 0; leave < 2; leave++) {
            tap(X, row(4));
            shown(8);
            tap(240, 520);  // a new hue for White's sample
            models[3][1].getRgba(rgba);
            // The new hue reaches White's model at once, before any apply or leave.
            assertNotEquals(Color.red(preset.whiteColor) / 255f, rgba[0], 0.01f);
            if (leave == 0)
                tap(360, 670);  // cancel
            else
                d.back();
            shown(15);
            // Whether the screen is left by cancel or by Back, the models return to the applied
            // colours.
            assertColours(preset.whiteColor, black, models);
        }
    }

    @Test
    public void ribbonControlsInAGame() throws Exception {
        start();
        newGame(1);
        move("d2(2)", "d4(2)", true);
        d.menu();           // the menu key opens the ribbon
        pause(800);
        tap(31, 112);       // undo: the AI moved last, so both plies go
        until("undo", () -> moveCount() == 0 && field(game(), "state").equals(4));
        assertTrue(square("d2(2)").getPiece() != null && square("d4(2)").getPiece() == null);
        // The undo also rewrites the saved move record, which is now empty.
        assertEquals(0, prefs(MOVES).getInt("mMoveCount", -1));
        tap(31, 31);        // the top icon opens it too
        pause(800);
        tap(31, 274);       // coordinates on; a switch keeps the ribbon open
        tap(31, 598);       // captured pieces off
        tap(31, 679);       // help labels
        TriDRibbon ribbon = (TriDRibbon) field(game(), "controlPanel");
        assertTrue(ribbon.getButton(0).isHighlighted());
        d.hold(31, 193, 650);   // board transparency slides up
        pause(300);
        float alpha = game().getSettings().boardAlpha;
        // Holding 650 ms on the transparency control leaves the alpha strictly between 0.83 and
        // 0.99.
        assertTrue(alpha > 0.83f && alpha < 0.99f);
        tap(31, 31);
        pause(800);
        tap(31, 193);       // a tap makes the board opaque
        pause(300);
        // The switches are saved: board opaque, coordinates on, captured pieces off.
        assertEquals(1f, prefs(PREFS).getFloat("mChessBoardAlpha", 0), 0);
        assertTrue(prefs(PREFS).getBoolean("mShowCoordinates", false));
        assertFalse(prefs(PREFS).getBoolean("mShowCapturedPieces", true));
        tap(270, 31);       // the header shows the captures
        pause(300);
        assertTrue(prefs(PREFS).getBoolean("mShowCaptures", false));

        SceneState view = host().sceneState;
        Object home = field(view, "cameraView");
        d.drag(240, 400, 400, 400);
        pause(200);
        // A horizontal drag turns the camera more than 5 degrees from its home angle.
        assertNotEquals((Float) field(home, "angleX"), view.getAngleX(), 5);
        d.pinch(240, 400, 100, 300);
        pause(200);
        // The pinch moves the zoom more than 20 past the home z.
        assertTrue(view.getZoom() > (Float) field(home, "z") + 20);
        d.tap(240, 150);
        d.tap(240, 150);    // a double tap on empty space goes home
        until("home", () -> view.getZoom() == (Float) field(home, "z") && view.getAngleX() == (Float) field(home, "angleX"));

        move("d2(2)", "d4(2)", true);
        tap(31, 31);
        pause(800);
        tap(31, 355);       // options, and Done comes back to the game
        shown(15);
        tap(X, row(5));
        toGame();
        // Back from options, the game still has its two plies: the move and the AI's answer.
        assertEquals(2, moveCount());
        pause(500);
        tap(31, 31);
        pause(800);
        tap(31, 436);       // the menu
        shown(6);
    }

    @Test
    public void reviewStepsThroughTheMovesAndTheSequenceResumesThere() throws Exception {
        start();
        newGame(1);
        move("d2(2)", "d4(2)", true);
        move("c2(2)", "c3(2)", true);
        d.menu();
        pause(800);
        tap(31, 517);       // review
        until("review", () -> field(game(), "state").equals(9));
        tap(38, 762);       // a move back
        // Stepping starts at the last of four plies, and each arrow tap moves one ply.
        until("back", () -> moveCount() == 3);
        tap(441, 762);      // and forward
        until("forward", () -> moveCount() == 4);
        tap(240, 762);      // the centre leaves review
        until("play", () -> field(game(), "state").equals(4) && !(Boolean) field(game(), "inReview"));
        assertEquals(4, moveCount());
        d.menu();
        pause(800);
        tap(31, 517);
        until("review", () -> field(game(), "state").equals(9));
        d.hold(38, 762, 1500);  // held, the arrow repeats back to the first move
        until("first move", () -> moveCount() == 1);
        // r = 4, 5 and 6 give x = 79, 237 and 395, three columns 158 apart, all at y = 396.
        for (int r : new int[] { 4, 5, 6, 6, 6, 6, 6, 6, 6, 6 })
            d.tap(79 + 158 * ((r - 1) % 3), 396);
        // play goes on from the first move: the AI answers it
        until("resumed", () -> moveCount() == 2 && field(game(), "state").equals(4));
        assertFalse((Boolean) field(game(), "inReview"));
        // The saved record is cut back to the first move plus the new answer.
        assertEquals("Pd2(2)-d4(2)", prefs(MOVES).getString("mMove0", ""));
        assertEquals(2, prefs(MOVES).getInt("mMoveCount", 0));
    }

    @Test
    public void aNewTurnReportsNoMoveFromTheSearchStillRunningBeforeIt() throws Exception {
        start();
        newGame(1);
        AiMoveSearch ai = ((AiMoveSearch[]) field(game(), "players"))[0];
        // The two turns start 300 ms apart, with 1500 and 4000 as the second argument, so the
        // second begins while the first still runs.
        ai.beginTurn(9, 1500, game().getGameState(), null, null, null);
        pause(300);
        ai.beginTurn(9, 4000, game().getGameState(), null, null, null);
        pause(2500);        // the first search has ended, the second has not
        Move[] move = new Move[1];
        // update returns false: the finished first search must not deliver its move into the new
        // turn.
        assertFalse(ai.update(null, move, null, null, null, null, null, false, new Move[1], new int[1]));
        until("the second search", () -> ai.update(null, move, null, null, null, null, null, false, new Move[1], new int[1]));
        assertNotNull(move[0]);
    }

    @Test
    public void resumeBringsBackTheSavedGameAfterARestart() throws Exception {
        start();
        tap(X, row(0));
        shown(6);
        tap(X, row(0));     // resume is off while nothing is saved
        pause(800);
        // With nothing saved, the resume row does nothing and the screen stays at state 6.
        assertEquals(6, state());
        tap(X, row(1));
        shown(20);
        tap(348, 112);      // player 1
        tap(132, 144);      // the TDCL rule set
        tap(105, 634);
        toGame();
        move("d2(2)", "d4(2)", true);
        String last = lastMove();
        // Quitting and starting again leaves the saved preferences in place for resume to read.
        d.quit();
        start();
        tap(X, row(0));
        shown(6);
        tap(X, row(0));     // resume
        toGame();
        assertEquals(2, moveCount());
        assertEquals(last, lastMove());
        AiMoveSearch[] players = (AiMoveSearch[]) field(game(), "players");
        // Resume restores the player modes and the rule set as well as the moves.
        assertEquals(1, players[1].getMode());
        assertEquals(0, players[0].getMode());
        assertEquals(1, BitmapStorage.ruleSet);
    }

    @Test
    public void pastMatchesLoadAndShareAGame() throws Exception {
        start();
        newGame(1);
        move("d2(2)", "d4(2)", true);
        String last = lastMove();
        d.back();
        shown(6);
        tap(X, row(1));     // a newer game
        shown(20);
        tap(105, 634);
        toGame();
        move("c2(2)", "c4(2)", true);
        d.back();
        shown(6);
        tap(X, row(4));     // past matches
        pause(500);
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        // Both games are listed; item 1 is the older one, the game with the d2 move.
        assertEquals(2, list.getListView().getCount());
        shadowOf(list).clickOnItem(1);
        list.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();     // load the older game
        toGame();
        assertEquals(2, moveCount());
        assertEquals(last, lastMove());
        d.back();
        shown(6);
        tap(X, row(4));
        pause(500);
        list = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(list).clickOnItem(1);
        list.getButton(DialogInterface.BUTTON_POSITIVE).performClick();    // share it
        // Share starts one activity whose EXTRA_INTENT is the SENDTO e-mail carrying the game's
        // moves.
        until("the e-mail", () -> d.started.size() == 1);
        Intent email = d.started.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("Pd2(2)-d4(2)"));
    }

    @Test
    public void pawnPromotesToTheChosenPiece() throws Exception {
        start();
        tap(X, row(0));
        shown(6);
        tap(X, row(2));     // two players
        shown(20);
        tap(105, 634);
        toGame();
        String[] moves = { "c2(2)", "c4(2)", "b8(6)", "c6(4)", "c4(2)", "c5(4)", "c6(4)", "b8(6)", "c5(4)", "c6(4)",
                "b8(6)", "c6(6)", "c6(4)", "d7(6)", "c6(6)", "b8(6)" };
        // Each pair is a from and a to square for the two sides in turn, eight moves in all,
        // walking White's c-pawn to d7(6) while Black's knight goes out and back.
        for (int i = 0; i < moves.length; i += 2)
            move(moves[i], moves[i + 1], false);
        pause(500);
        tapSquare("d7(6)");
        pause(500);
        tapSquare("c8(6)");
        until("the promotion list", () -> (Boolean) field(game(), "promotionOpen"));
        pause(500);
        tap(240, 240);      // knight
        until("the promotion", () -> moveCount() == 9);
        // The pawn takes on c8(6) and becomes the knight picked from the list, making the ninth
        // ply.
        assertTrue(lastMove().startsWith("Pd7(6)xBc8(6)=N"));
        assertEquals(RuleSets.Promotions.N, field(square("c8(6)").getPiece(), "type"));
    }

    @Test
    public void pauseHoldsTheGameThreadAndSoundsAndResumeGoesOn() throws Exception {
        start();
        newGame(1);
        tapSquare("d2(2)");
        pause(500);
        tapSquare("d4(2)");
        until("the move", () -> moveCount() == 1);
        d.controller.pause();
        pause(300);
        ChessRenderer renderer = (ChessRenderer) d.renderer();
        Object sounds = field(host().soundPlayer, "thread");
        assertFalse(renderer.isThreadRunning());
        // Pausing stops the renderer's thread and marks the sound thread paused.
        assertTrue((Boolean) field(sounds, "paused"));
        pause(3000);
        assertEquals(1, moveCount());   // the AI's answer waits
        d.controller.resume();
        until("the answer", () -> moveCount() == 2);
        // Resuming restarts both, and the AI's held-back answer arrives.
        assertTrue(renderer.isThreadRunning());
        assertFalse((Boolean) field(sounds, "paused"));
    }

    @Test
    public void dismissHintIsCentredOnTheResultPlane() throws Exception {
        start();
        DismissMessage message = (DismissMessage) field(game(), "spinBoard");
        message.showText(Color.GREEN);
        ShadowCanvas canvas = shadowOf((Canvas) field(message, "canvas"));
        ShadowCanvas.TextHistoryEvent text = canvas.getDrawnTextEvent(canvas.getTextHistoryCount() - 1);
        assertEquals("Touch to dismiss", text.text);
        assertEquals(256, text.x, 0);
        // The hint is centred at x 256, and its width measures 0.8 of 512, which is 409.6, within
        // one pixel.
        assertEquals(0.8f * 512, text.paint.measureText(text.text), 1);
    }
}
