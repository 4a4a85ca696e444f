package app.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Saved games, resumed games and the server's move log hold moves as notation: squares are written
 * with the rule tables' labels (files 2-7 a-f, ranks 2-11 0-9, levels 2-8 1-7) and read back.
 */
public class MoveNotationTest {
    @Test
    public void capturingPromotionWithCheckReadsBack() {
        Move move = new Move();
        // White pawn b8(6) takes a knight on c9(7), promotes to a queen, gives check.
        move.set(5, 1, 3, 10, 7, false, 4, 11, 8, false, true, 3, 0, true, true);
        String text = move.toNotation(false);
        assertEquals("Pb8(6)xNc9(7)=Q+", text);

        Move read = new Move(text, 1);
        assertEquals(5, read.pieceType);
        assertEquals(3, read.fromFile);
        assertEquals(10, read.fromRank);
        assertEquals(7, read.fromLevel);
        assertEquals(4, read.toFile);
        assertEquals(11, read.toRank);
        assertEquals(8, read.toLevel);
        assertTrue(read.isCapture);
        assertEquals(3, read.capturedType);
        assertTrue(read.isPromotion);
        assertEquals(1, read.promotionPiece);
        assertTrue(read.isCheck);
        assertEquals(text, read.toNotation(false));
    }

    @Test
    public void attackBoardMoveKeepsItsSlots() {
        Move move = new Move();
        // Black attack board from the back slot of pin e8(6) to the front slot of pin e6(4).
        move.set(6, 0, 6, 10, 7, false, 6, 8, 5, true, false, 0, 0, false, false);
        String text = move.toNotation(false);
        assertEquals("KLe8(6)*-e6(4)", text);

        Move read = new Move(text, 0);
        assertEquals(6, read.pieceType);
        assertFalse(read.isSafeFrom);
        assertTrue(read.isSafeTo);
        assertEquals(6, read.fromFile);
        assertEquals(8, read.toRank);
        assertEquals(5, read.toLevel);
        assertEquals(text, read.toNotation(false));
    }
}
