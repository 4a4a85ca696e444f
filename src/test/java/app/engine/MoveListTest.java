package app.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import org.junit.Test;

import tellelio.app.TriDChess.Square;

/**
 * The move lists the search walks: the trees they are read from and the order the search sorts
 * them in.
 */
public class MoveListTest {
    @Test
    public void aBranchRecordOfMinusOneLeavesNoChildToWalk() {
        // The first square's tree: its root (0,0,0) has two child records, -1 and a flagged node
        // at (0,0,1); every other square has no tree.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(new byte[] { 0, 0, 0, 0, 2, -1, 0, 0, 1, 1, 0 }, 0, 11);
        for (int i = 1; i < 10 * 14 * 11; i++)
            bytes.write(-1);
        MoveNode[][][] trees = MoveNode.readTrees(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertTrue(trees[0][0][0].containsSquare(0, 0, 1));
        assertFalse(trees[0][0][0].containsSquare(0, 0, 2));

        Square[][][] squares = new Square[10][14][11];
        squares[0][0][1] = new Square(0, 0, 0, 1, 1);
        squares[0][0][1].visible = true;
        int[] count = { 0 };
        MoveNode.collectMoves(new Move[1], count, 0, 1, 0, 0, 0, squares, trees);
        assertEquals(0, count[0]);
    }

    @Test
    public void moveOrderIsTheSameWhicheverMoveComesFirst() {
        Move.PriorityComparator order = new Move.PriorityComparator();
        Move[] a = new Move[4], b = new Move[4];
        for (int i = 0; i < 4; i++) {
            a[i] = new Move();
            b[i] = new Move();
        }
        // two moves of the node's last cutoff, two table moves, a forcing move against a check
        a[0].isHintMove = b[0].isHintMove = true;
        a[1].isTableMove = b[1].isTableMove = true;
        a[2].isForcing = true;
        a[2].score = 10;
        b[2].isCheck = true;
        b[2].score = 5;
        a[3].isForcing = b[3].isForcing = true;
        a[3].score = 10;
        b[3].score = 5;
        for (int i = 0; i < 4; i++)
            assertEquals("pair " + i, Integer.signum(order.compare(a[i], b[i])), -Integer.signum(order.compare(b[i], a[i])));
        assertEquals(-1, order.compare(a[3], b[3]));
    }
}
