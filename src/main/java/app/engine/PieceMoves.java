/*
 * Base class for move generators of single piece types. Subclasses supply generateMoves and
 * getAttackTable. Every generator appends moves at count[0] in a shared Move array, growing it
 * when full and returning the array that may be new; the count is a one-element array, so the
 * caller's counter is updated. generateJumps uses addMoveOrCapture and reads lastMoveAdded right
 * after each call to decide whether to try a second square.
 */
package app.engine;

public abstract class PieceMoves {
	private tellelio.app.TriDChess.Board.Piece piece;
	private boolean lastMoveAdded = false;

	private Move[] addMoveOrCapture(Move[] moves, int[] count, tellelio.app.TriDChess.Square[][][] gameBoard, int s, int type, int f, int r, int l, int toFileRow, int toRowRow, int toLevel) {
		lastMoveAdded = false;
		// Hidden squares produce no move. An own piece produces nothing, and an enemy piece
		// produces a capture. Only an empty square sets lastMoveAdded, which lets the caller go on
		// past it.
		if (gameBoard[toFileRow][toRowRow][toLevel].visible) {
			piece = gameBoard[toFileRow][toRowRow][toLevel].getPiece();
			if (piece == null) {
				if (count[0] == moves.length)
					moves = Move.expandArray(moves, false);
				moves[count[0]].set(type, s, f, r, l,
						false, toFileRow, toRowRow, toLevel,
						false, false, 0,
						0, false, false);
				count[0]++;
				lastMoveAdded = true;
			} else if (piece.getSide() != s) {
				if (count[0] == moves.length)
					moves = Move.expandArray(moves, false);
				moves[count[0]].set(type, s, f, r, l,
						false, toFileRow, toRowRow, toLevel,
						false, true, piece.getType(),
						0, false, false);
				count[0]++;
			}
		}
		return moves;
	}

	public abstract Move[] generateMoves(Move[] moves, int[] count, GameState state, tellelio.app.TriDChess.Square[][][] gameBoard, int s, int type, int f, int r, int l, boolean hasMoved);

	public Move[] generateJumps(Move[] moves, int[] count, tellelio.app.TriDChess.Square[][][] gameBoard, int side, int type, int file, int rank, int level) {
		// files 2 and 3 reach files 6 and 7, files 6 and 7 reach files 3 and 2;
		// the second square is only tried when the first was an empty square
		switch (file) {
			case 2:
				// Jumping from file 2 also needs file 3 empty, and jumping from file 7 needs file
				// 6 empty. Example: from file 2 with files 3 and 6 empty, it adds the move to 6
				// and then tries file 7 on the same rank and level.
				if (gameBoard[3][rank][level].getPiece() != null)
					return moves;
				moves = addMoveOrCapture(moves, count, gameBoard, side, type, file, rank, level, 6, rank, level);
				if (lastMoveAdded)
					moves = addMoveOrCapture(moves, count, gameBoard, side, type, file, rank, level, 7, rank, level);
				return moves;
			case 3:
				moves = addMoveOrCapture(moves, count, gameBoard, side, type, file, rank, level, 6, rank, level);
				if (lastMoveAdded)
					moves = addMoveOrCapture(moves, count, gameBoard, side, type, file, rank, level, 7, rank, level);
				return moves;
			case 6:
				moves = addMoveOrCapture(moves, count, gameBoard, side, type, file, rank, level, 3, rank, level);
				if (lastMoveAdded)
					moves = addMoveOrCapture(moves, count, gameBoard, side, type, file, rank, level, 2, rank, level);
				return moves;
			case 7:
				if (gameBoard[6][rank][level].getPiece() != null)
					return moves;
				moves = addMoveOrCapture(moves, count, gameBoard, side, type, file, rank, level, 3, rank, level);
				if (lastMoveAdded)
					moves = addMoveOrCapture(moves, count, gameBoard, side, type, file, rank, level, 2, rank, level);
				return moves;
			// On other files no jump moves exist, and the array comes back unchanged.
			default:
				return moves;
		}
	}

	public abstract MoveNode[][][] getAttackTable();
}
