/*
 * Generates rook moves for one square, then adds castling moves and jump-gate moves. The base
 * moves come from one of two preloaded sets of move trees, chosen by BitmapStorage.ruleSet. load
 * must run before generateMoves, and the second tree set exists only when load was given a second
 * stream. Each move is written into the caller's array at moveCount[0], which then advances. The
 * array is grown through Move.expandArray when full, and the possibly new array is returned.
 */
package app.engine;

import tellelio.app.TriDChess.BitmapStorage;
import tellelio.app.TriDChess.Board;
import tellelio.app.TriDChess.Square;

import java.io.DataInputStream;

public class RookMoves extends PieceMoves
{
    MoveNode[][][] normalTrees;
    MoveNode[][][] altTrees;
    private Board.Piece occupant;
    private int[][] directions = { {    1, 0, 0 }, {    0, -1, 0 }, { -1, 0, 0 },
            {    0, 1, 0 } };

    public PieceMoves load(DataInputStream inputStream, DataInputStream inputStream2)
    {
        this.normalTrees = MoveNode.readTrees(inputStream);
        if (inputStream2 != null) {
            this.altTrees = MoveNode.readTrees(inputStream2);
        }
        return this;
    }

    @Override
    public Move[] generateMoves(Move[] moves, int[] moveCount, GameState state, Square[][][] boardSquares, int side, int pieceType, int pieceFile, int pieceRow, int pieceLayer, boolean hasMoved)
    {
        moves = MoveNode.collectMoves(moves, moveCount, side, pieceType, pieceFile, pieceRow, pieceLayer, boardSquares, BitmapStorage.ruleSet == 0 ? this.normalTrees : this.altTrees);

        // The square must hold this rook, because its hasMoved flag and side are read without a
        // null check. The field keeps it for the castle moves below.
        this.occupant = boardSquares[pieceFile][pieceRow][pieceLayer].getPiece();
        // Castling needs an unmoved rook and no check. When ruleSet is 2, it is also barred
        // until the game's move count exceeds 1.
        if ((!this.occupant.hasMoved) && (!state.inCheck) && ((BitmapStorage.ruleSet != 2) || (state.getMoveCount() > 1)))
        {
            // left castle
            if ((pieceFile == 7) && (boardSquares[(pieceFile - 1)][pieceRow][pieceLayer].getPiece() != null) && (!boardSquares[(pieceFile - 1)][pieceRow][pieceLayer].getPiece().hasMoved))
            {
                // Left castle: from file 7 with an unmoved piece on file 6, the move targets file
                // 6 with move type 1 and piece type 4. Growing the array first keeps moveCount[0]
                // a valid index.
                if (moveCount[0] == moves.length) {
                    moves = Move.expandArray(moves, false);
                }
                moves[moveCount[0]].set(
                        4,//pieceType
                        this.occupant.getSide(),
                        pieceFile,
                        pieceRow,
                        pieceLayer,
                        false,
                        pieceFile - 1,
                        pieceRow,
                        pieceLayer,
                        false,
                        false,
                        0,
                        1,//moveType
                        false,
                        false);
                moveCount[0] += 1;
            }
            else if ((pieceFile == 2) && (boardSquares[(pieceFile + 1)][pieceRow][pieceLayer].getPiece() == null) && (boardSquares[(pieceFile + 4)][pieceRow][pieceLayer].getPiece() != null) && (!boardSquares[(pieceFile + 4)][pieceRow][pieceLayer].getPiece().hasMoved))
            {
                // Right castle: from file 2, with file 3 empty and an unmoved piece on file 6 (2 +
                // 4), the move also targets file 6, here with move type 2. At most one castle is
                // added per call, since this is an else branch.
                if (moveCount[0] == moves.length) {
                    moves = Move.expandArray(moves, false);
                }
                moves[moveCount[0]].set(
                        4,//pieceType
                        this.occupant.getSide(),
                        pieceFile,
                        pieceRow,
                        pieceLayer,
                        false,
                        pieceFile + 4,
                        pieceRow,
                        pieceLayer,
                        false,
                        false,
                        0,
                        2,//moveType
                        false,
                        false);
                moveCount[0] += 1;
            }
        }
        // The gate squares are the same as for the queen. For example, row 7 layer 6 gets jump
        // moves, while row 7 layer 8 and row 9 layer 3 do not.
        if ((BitmapStorage.ruleSet != 0) &&
                (((pieceRow == 11) || (pieceRow == 9) || ((pieceRow == 7) && (pieceLayer != 8)) || (pieceRow == 2)) && (pieceLayer % 2 == 0))) {
            moves = generateJumps(moves, moveCount, boardSquares, side, pieceType, pieceFile, pieceRow, pieceLayer);
        }
        return moves;
    }

    @Override
    public MoveNode[][][] getAttackTable()
    {
        // Returns the trees for the active ruleSet. altTrees is null if load had no second stream.
        return BitmapStorage.ruleSet == 0 ? this.normalTrees : this.altTrees;
    }
}
