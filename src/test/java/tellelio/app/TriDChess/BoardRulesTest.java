/*
 * Drives the rule engine the way the game wires it, with no screen: a Board, its BoardRenderer and
 * a GameState whose parent is a shadow Engine, all sharing one flags array and the hash entries.
 * Each test either reads move targets from a piece's computeMoves or plays moves through
 * generateMoves and pushMove, and play checks that every move undoes back to the same squares and
 * hash. layout swaps rows of the static RuleSets.PieceTable.table and resets the game. The @After
 * method puts the saved rows and rule set 0 back, so no test leaks its position or rules into the
 * next.
 */
package tellelio.app.TriDChess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.engine.AlphaBetaSearch;
import app.engine.AttackMap;
import app.engine.Engine;
import app.engine.GameState;
import app.engine.Move;
import app.engine.PieceHashValues;
import app.engine.TranspositionTable;

import java.util.Arrays;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules through the engine as ChessGame joins it: the displayed set with its renderer and
 * GameState, whose parent is the shadow Engine that tests each move. Squares are {file, rank,
 * level}; layout rows are those of RuleSets.PieceTable.
 */
@RunWith(RobolectricTestRunner.class)
public class BoardRulesTest {
    /**
     * One array handed to the hash, renderer, engine and game state, so all of them see the same
     * flag.
     */
    private final boolean[] flags = { false };
    private PieceHashValues hash;
    private AttackMap attacks;
    private Board set;
    private BoardRenderer renderer;
    private Engine shadow;
    private GameState game;
    private Move[] moves = new Move[128];
    /**
     * Single-element holder into which the move generators write the number of moves found.
     */
    private final int[] count = { 0 };

    @Before
    public void buildTheGame() {
        Context context = RuntimeEnvironment.getApplication();
        TriDChessActivity.AppContext host = new TriDChessActivity().new AppContext();
        host.context = context;
        hash = new PieceHashValues(flags, context);
        set = new Board(Theme.PiecePalettes.piecePalettes[0], new MeshModel.Material(Theme.Materials.shinyWhite), null, host);
        renderer = new BoardRenderer(flags, set, hash.entries);
        attacks = new AttackMap();
        // The attack tables are built while rule set 1 is active, and the tests then start from
        // rule set 0; the engine and game state below both take these same tables.
        BitmapStorage.ruleSet = 1;
        set.findKingAttacks(attacks);
        BitmapStorage.ruleSet = 0;
        // The shadow engine starts from a snapshot of the set as just built, before resetGame runs
        // on the displayed game.
        shadow = new Engine(flags, attacks.pieceAttacks, set.getSnapshot(), hash.entries);
        game = new GameState(flags, set, renderer, attacks.pieceAttacks, shadow.getGameState(), false, null);
        // Places the pieces from RuleSets.PieceTable.table, so the default rows give the opening
        // position the first test reads.
        game.resetGame();
        for (int i = 0; i < moves.length; i++)
            moves[i] = new Move();
    }

    /**
     * Shallow copy taken by each test instance before any test edits the table; layout only
     * replaces row references, so copying the references back in startingSetupBack restores the
     * rows as they were.
     */
    private final int[][] start = RuleSets.PieceTable.table.clone();

    @After
    public void startingSetupBack() {
        // Restores the static table, which would otherwise hand this test's layout to the next
        // test.
        System.arraycopy(start, 0, RuleSets.PieceTable.table, 0, start.length);
        BitmapStorage.ruleSet = 0;
    }

    /** A new game from these rows; the other rows go to a square that does not exist. */
    private void layout(int[][] rows) {
        // Each row gives a square in its first three entries and the piece type in its fourth, as
        // the tests read them back; for example, {4, 9, 7, 5, 1, 0} puts a type-5 piece on file 4,
        // rank 9, level 7.
        for (int i = 0; i < start.length; i++)
            RuleSets.PieceTable.table[i] = i < rows.length ? rows[i] : new int[6];
        game.resetGame();
    }

    private Square at(int... s) {
        return renderer.getBoard()[s[0]][s[1]][s[2]];
    }

    /** Targets "f,r,l" (x marks a capture) of the piece on a square, all or legal only. */
    private TreeSet<String> targets(int[] from, boolean legal) {
        // computeMoves reports its count through count[0], so the count starts at zero for each
        // query.
        count[0] = 0;
        Board.Piece piece = at(from).getPiece();
        // The legal flag chooses between every move the piece has and only those that pass the
        // legality test, the two lists kingAvoidsAttackedSquaresAndAPinnedPieceStays compares.
        moves = piece.computeMoves(moves, count, piece.getSide(), game, renderer.getBoard(), legal);
        TreeSet<String> found = new TreeSet<String>();
        for (int i = 0; i < count[0]; i++)
            found.add(moves[i].toFile + "," + moves[i].toRank + "," + moves[i].toLevel + (moves[i].isCapture ? "x" : ""));
        // The TreeSet collapses repeats, so a target generated twice leaves the set smaller than
        // count[0] and fails here; a capture carries a trailing x, as in 5,3,3x.
        assertEquals("each target once", count[0], found.size());
        return found;
    }

    private TreeSet<String> set(String... items) {
        return new TreeSet<String>(Arrays.asList(items));
    }

    /** Every square's visibility, contents and marker, and the hash. */
    private String position() {
        StringBuilder sb = new StringBuilder();
        // Walks every file, rank and level; each non-null square adds + or - for its visibility,
        // then its piece, its two side pieces and its marker, so any change to contents or
        // visibility changes the string.
        for (Square[][] file : renderer.getBoard())
            for (Square[] rank : file)
                for (Square s : rank)
                    if (s != null)
                        sb.append(s.visible ? '+' : '-').append(name(s.getPiece())).append(name(s.getSidePiece(true)))
                                .append(name(s.getSidePiece(false))).append(name(s.getMarker()));
        int[] key = { 0 };
        long[] lock = { 0 };
        // Only the lock goes into the result; the key is computed alongside it but not compared.
        set.computeHash(key, lock, game);
        return sb.append(lock[0]).append(' ').append(game.sideToMove).toString();
    }

    private String name(Board.Piece p) {
        // An empty slot prints '.', and a piece prints its symbol and side, with an apostrophe
        // once it has moved, so a moved side-1 piece ends in 1'.
        return p == null ? "." : "" + RuleSets.PieceTypeValue.symbols[p.getType()] + p.getSide() + (p.hasMoved ? "'" : "");
    }

    /** Plays a legal move of side given by from and to squares (and board slot); checks its undo. */
    private Move play(int side, int[] from, int[] to, boolean front) {
        // Generates the side's legal moves, then searches them for the requested squares.
        moves = set.generateMoves(moves, count, side, game, renderer.getBoard());
        for (int i = 0; i < count[0]; i++) {
            Move m = moves[i];
            if (m.fromFile == from[0] && m.fromRank == from[1] && m.fromLevel == from[2] && m.toFile == to[0]
                    && m.toRank == to[1] && m.toLevel == to[2] && (m.pieceType != 6 || m.isSafeTo == front)) {
                // Push, undo and push again: the position string from before the move must come
                // back after undoMove, and the second push must reproduce the first one's squares,
                // hash and side to move.
                String before = position();
                game.pushMove(m);
                String after = position();
                game.undoMove();
                assertEquals("undo restores position and hash", before, position());
                game.pushMove(m);
                assertEquals(after, position());
                return m;
            }
        }
        // No generated move matched, so the requested move is not legal for that side.
        throw new AssertionError("no legal move " + Arrays.toString(from) + "-" + Arrays.toString(to));
    }

    private static int[] sq(int f, int r, int l) {
        return new int[] { f, r, l };
    }

    @Test
    public void openingPawnAndKnightTargetsAndAKnightChangesLevel() {
        // c2 pawn: one or two ranks forward, on level 3 or 5 (the attack-board files stay hidden)
        assertEquals(set("4,5,3", "4,5,5", "4,6,3", "4,6,5"), targets(sq(4, 4, 3), true));
        // b1 knight: c3 on both levels; a3 is on a hidden attack-board square, d2 holds a pawn
        assertEquals(set("4,5,3", "4,5,5"), targets(sq(3, 3, 3), true));
        // Side 1 moves first here; the knight goes to 4,5,5, the level-5 target of the two listed
        // above.
        play(1, sq(3, 3, 3), sq(4, 5, 5), false);
        assertEquals(3, at(4, 5, 5).getPiece().getType());
        assertEquals(null, at(3, 3, 3).getPiece());
    }

    @Test
    public void sliderStopsAtItsOwnPieceAndTakesTheFirstEnemy() {
        layout(new int[][] { { 3, 3, 3, 4, 1, 0 }, { 3, 4, 3, 5, 1, 0 }, { 5, 3, 3, 3, 0, 0 }, { 6, 3, 3, 5, 0, 0 },
                { 6, 7, 5, 0, 1, 0 }, { 3, 8, 5, 0, 0, 0 } });
        // Federation: hidden squares end a path; TDCL and Meder: the alt trees and line of sight
        for (int rules = 2; rules >= 0; rules--) {
            BitmapStorage.ruleSet = rules;
            // Every rule set gives the same answer from this layout: one empty square, then the
            // enemy on 5,3,3 as a capture, while the own piece on 3,4,3 adds no target in its
            // direction.
            assertEquals(set("4,3,3", "5,3,3x"), targets(sq(3, 3, 3), true));
        }
        // The loop leaves rule set 0 in place, so this capture is played under it.
        play(1, sq(3, 3, 3), sq(5, 3, 3), false);
        assertEquals(4, at(5, 3, 3).getPiece().getType());
    }

    @Test
    public void attackBoardMovesWithItsOnePiece() {
        layout(new int[][] { { 3, 10, 7, 6, 0, 0 }, { 6, 10, 7, 6, 0, 0 }, { 3, 3, 3, 6, 1, 0 }, { 6, 3, 3, 6, 1, 0 },
                { 6, 11, 8, 0, 0, 0 }, { 6, 2, 4, 0, 1, 0 }, { 2, 3, 4, 5, 1, 0 } });
        // The side piece read with true is the attack board under 3,3,3; it is kept to check that
        // the same object arrives at the destination.
        Square pin = at(3, 3, 3);
        Board.Piece board = pin.getSidePiece(true);
        // A board move from 3,3,3 to 3,6,3 with front set to true, which play matches against
        // isSafeTo.
        play(1, sq(3, 3, 3), sq(3, 6, 3), true);
        assertEquals(board, at(3, 6, 3).getSidePiece(true));
        assertEquals(5, at(2, 7, 4).getPiece().getType());
        // After the move the carried piece and its new squares are visible and the level-4 square
        // it left is hidden; the board also becomes the marker on 2,6,4.
        assertTrue(at(2, 7, 4).visible && at(3, 6, 4).visible);
        assertFalse(at(2, 3, 4).visible);
        assertEquals(board, at(2, 6, 4).getMarker());
        // in the Federation rules Black may not move a board that carries a White piece
        count[0] = 0;
        // Side 0 asks for the board's legal moves while the side-1 piece rides on it, and gets
        // none.
        moves = board.computeMoves(moves, count, 0, game, renderer.getBoard(), true);
        assertEquals(0, count[0]);
    }

    @Test
    public void castlingSwapsKingAndRook() {
        assertTrue(targets(sq(7, 2, 4), true).contains("6,2,4"));
        Move castle = play(1, sq(7, 2, 4), sq(6, 2, 4), false);
        // The move is flagged as castling, and the pieces left on 7,2,4 and 6,2,4 are checked by
        // type.
        assertEquals(1, castle.castling);
        assertEquals(0, at(7, 2, 4).getPiece().getType());
        assertEquals(4, at(6, 2, 4).getPiece().getType());
        // Meder: not before each side has moved
        game.undoMove();
        // With the move undone neither side has moved, so under rule set 2 the same target is not
        // offered.
        BitmapStorage.ruleSet = 2;
        assertFalse(targets(sq(7, 2, 4), true).contains("6,2,4"));
    }

    @Test
    public void pawnPromotesOnItsLastRank() {
        layout(new int[][] { { 4, 9, 7, 5, 1, 0 }, { 3, 3, 3, 0, 1, 0 }, { 6, 7, 7, 0, 0, 0 } });
        // The step onto rank 10 sets isPromotion, and play pushes it with its default promotion
        // type, 1.
        Move step = play(1, sq(4, 9, 7), sq(4, 10, 7), false);
        assertTrue(step.isPromotion);
        assertEquals(1, at(4, 10, 7).getPiece().getType());
        game.undoMove();
        // Pushing the same Move again with promotionPiece 3 places a type-3 piece, the type the
        // opening test reads for a knight.
        step.promotionPiece = 3;
        assertEquals(1, game.pushMove(step));
        assertEquals(3, at(4, 10, 7).getPiece().getType());
    }

    @Test
    public void aPawnTakingOnTheSquareATwoStepPassedTakesThePieceThere() {
        // c2(2)-c4(2) passes c3 on level 4, beside the knight on c3(2); b4(2)xc3(2) takes the knight
        layout(new int[][] { { 4, 4, 3, 5, 1, 0 }, { 4, 5, 3, 3, 1, 0 }, { 3, 6, 3, 5, 0, 0 }, { 6, 3, 3, 0, 1, 0 },
                { 3, 10, 7, 0, 0, 0 } });
        play(1, sq(4, 4, 3), sq(4, 6, 3), false);
        // Side 0's pawn captures diagonally onto 4,5,3, the square the two-step passed; the
        // captured type is the knight's 3, and the pawn on 4,6,3 stays.
        assertEquals(3, play(0, sq(3, 6, 3), sq(4, 5, 3), false).capturedType);
        assertEquals(5, at(4, 5, 3).getPiece().getType());
        assertEquals(5, at(4, 6, 3).getPiece().getType());
    }

    @Test
    public void kingAvoidsAttackedSquaresAndAPinnedPieceStays() {
        layout(new int[][] { { 4, 3, 3, 0, 1, 0 }, { 4, 4, 3, 3, 1, 0 }, { 4, 6, 3, 4, 0, 0 }, { 3, 6, 3, 2, 0, 0 },
                { 6, 10, 7, 0, 0, 0 } });
        // Without the legality filter the king may step to 5,4,3; with the filter that attacked
        // square is dropped.
        assertTrue(targets(sq(4, 3, 3), false).contains("5,4,3"));
        assertFalse(targets(sq(4, 3, 3), true).contains("5,4,3"));
        // The piece on 4,4,3 has moves of its own, but the legality test removes every one of
        // them, as it does for a pinned piece.
        assertFalse(targets(sq(4, 4, 3), false).isEmpty());
        assertTrue(targets(sq(4, 4, 3), true).isEmpty());
    }

    /**
     * Shared by the checkmate test and the AI test: side 1 has a mating move from 5,7,7 to 5,10,7.
     */
    private static final int[][] MATE_IN_ONE = { { 5, 7, 7, 4, 1, 0 }, { 6, 9, 7, 4, 1, 0 }, { 6, 3, 3, 0, 1, 0 },
            { 3, 10, 7, 0, 0, 0 } };

    @Test
    public void checkmateStalemateAndADrawByMaterial() {
        layout(MATE_IN_ONE);
        play(1, sq(5, 7, 7), sq(5, 10, 7), false);
        moves = set.generateMoves(moves, count, 0, game, renderer.getBoard());
        // Side 0 has no legal move while in check, and evaluate scores the position above 50000
        // for side 1.
        assertEquals(0, count[0]);
        assertTrue(game.inCheck);
        assertTrue(set.evaluate(game, 1) > 50000);

        layout(new int[][] { { 6, 8, 7, 1, 1, 0 }, { 6, 3, 3, 0, 1, 0 }, { 3, 10, 7, 0, 0, 0 } });
        play(1, sq(6, 8, 7), sq(4, 8, 7), false);
        moves = set.generateMoves(moves, count, 0, game, renderer.getBoard());
        // No legal move and no check, so this stalemate scores exactly 0.
        assertEquals(0, count[0]);
        assertFalse(game.inCheck);
        assertEquals(0, set.evaluate(game, 1));

        // refreshDisplay on the stalemate gives no draw reason; the next layout, with two type-0
        // pieces and one type-2 piece, does give one.
        set.refreshDisplay(game, renderer.getBoard(), null);
        assertEquals(null, set.getDrawReason());
        layout(new int[][] { { 4, 8, 7, 2, 1, 0 }, { 6, 3, 3, 0, 1, 0 }, { 3, 10, 7, 0, 0, 0 } });
        set.refreshDisplay(game, renderer.getBoard(), null);
        assertNotNull(set.getDrawReason());
    }

    @Test
    public void aiPlaysTheMateInOne() {
        // The searcher takes the attack tables, a snapshot of the opening set, the hash entries
        // and its own transposition table on the shared flags; the layout is set after it is
        // built.
        AlphaBetaSearch ai = new AlphaBetaSearch(attacks.pieceAttacks, set.getSnapshot(), hash.entries, new TranspositionTable(flags));
        layout(MATE_IN_ONE);
        // Searches for side 1 with the arguments 2, 0 and false; depth then reads 2, and release
        // runs before the move is pushed.
        Move best = ai.search(1, game, 2, 0, false);
        assertEquals(2, ai.depth);
        ai.release();
        game.pushMove(best);
        moves = set.generateMoves(moves, count, 0, game, renderer.getBoard());
        // The chosen move is judged by its effect: side 0 is left in check with no moves, so it is
        // the mate.
        assertEquals(0, count[0]);
        assertTrue(game.inCheck);
    }
}
