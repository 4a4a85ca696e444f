package app.engine;

import tellelio.app.TriDChess.BitmapStorage;
import tellelio.app.TriDChess.Square;

import java.io.DataInputStream;

public class QueenMoves extends PieceMoves
{
    MoveNode[][][] normalTrees;
    MoveNode[][][] altTrees;
    private int[][] directions = { {    1, 0, 0 }, {    0, -1, 0 }, { -1, 0, 0 },
            {    0, 1, 0 }, {    1, 1, 0 }, {    1, -1, 0 },  {    -1, 1, 0 }, {    -1, -1, 0 }};


    /**
     * altTrees is read only from a second stream and stays null without one. It is selected
     * whenever ruleSet is nonzero.
     */
    public PieceMoves load(DataInputStream inputStream, DataInputStream inputStream2)
    {
        normalTrees = MoveNode.readTrees(inputStream);
        if (inputStream2 != null) {
            altTrees = MoveNode.readTrees(inputStream2);
        }
        return this;
    }

    @Override
    public Move[] generateMoves(Move[] moves, int[] moveCount, GameState state, Square[][][] boardSquares, int side, int pieceType, int pieceFile, int pieceRow, int pieceLayer, boolean hasMoved)
    {
        moves = MoveNode.collectMoves(moves, moveCount, side, pieceType, pieceFile, pieceRow, pieceLayer, boardSquares, BitmapStorage.ruleSet == 0 ? this.normalTrees : this.altTrees);

        // generate moves for jump gates
        if ((BitmapStorage.ruleSet != 0) &&
                (((pieceRow == 11) || (pieceRow == 9) || ((pieceRow == 7) && (pieceLayer != 8)) || (pieceRow == 2)) && (pieceLayer % 2 == 0))) {
            // Jump-gate moves are added only when ruleSet is nonzero and the piece is on an
            // even layer. The piece must also be in row 2, 9 or 11, or in row 7 on any layer but
            // 8.
            moves = generateJumps(moves, moveCount, boardSquares, side, pieceType, pieceFile, pieceRow, pieceLayer);
        }
        return moves;
    }

    @Override
    public MoveNode[][][] getAttackTable()
    {
        return BitmapStorage.ruleSet == 0 ? this.normalTrees : this.altTrees;
    }
}
