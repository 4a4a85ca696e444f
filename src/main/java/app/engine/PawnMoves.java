/*
 * Builds the list of pawn moves for one side. generateMoves first takes candidate moves from the
 * attack table that load filled in, so load must run before it. It then drops the moves a pawn may
 * not make at that moment, marks en passant captures, and for an unmoved pawn on file 2 or 7 adds
 * extra moves through addPawnMoves. The fields piece2, currentMove, swapMove, startIndex and the
 * deltas are scratch state that each call overwrites.
 */
package app.engine;

import java.io.DataInputStream;

public class PawnMoves extends PieceMoves {
	private final int[][] whiteDirections = new int[][] {
			{0, 1, 2},
			{-1, 1, 1},
			{1, 1, 1}
	};
	private final int[][] blackDirections = new int[][] {
			{0, -1, 2},
			{-1, -1, 1},
			{1, -1, 1}
	};
	private final int[][] directions;
	private tellelio.app.TriDChess.Board.Piece piece2;
	private Move currentMove;
	private int startIndex;
	private int fileDelta;
	private int rankDelta;
	private Move swapMove;
	MoveNode[][][] attackTable;
	MoveNode[][][] attackTableAlt;
	
	public PawnMoves(int side) {
		// Side 0 takes the black table, with negative rank steps; any other side takes the white
		// table.
		directions = side == 0 ? blackDirections : whiteDirections;
	}
	
	/**
	 * step is +1 or -1 along the file index. Adds a one-file step, a two-file step
	 * one level lower when the first step is empty, a one-file step one level lower, and the
	 * diagonal captures.
	 */
	private Move[] addPawnMoves(Move[] moves, int[] count, tellelio.app.TriDChess.Square[][][] gameBoard, int step, int f, int r, int l, int s) {
		// The two-file step at one level lower is only tried when this first one-file square is
		// empty.
		if (gameBoard[f+step][r][l].getPiece() == null) {
			// expandArray can return a new array, so every call site must keep and return the
			// array it gets back.
			if (count[0] == moves.length)
				moves = Move.expandArray(moves, false);
			moves[count[0]].set(5, s,
					f, r, l,
					false, f+step, r, l,
					false, false, 0,
					0, false, false);
			count[0]++;
			if (gameBoard[f+step*2][r][l-1].getPiece() == null) {
				if (count[0] == moves.length)
					moves = Move.expandArray(moves, false);
				moves[count[0]].set(5, s,
						f, r, l,
						false, f+step*2, r, l-1,
						false, false, 0,
						0, false, false);
				count[0]++;
			}
		}
		if (gameBoard[f+step][r][l-1].getPiece() == null) {
			if (count[0] == moves.length)
				moves = Move.expandArray(moves, false);
			moves[count[0]].set(5, s,
					f, r, l,
					false, f+step, r, l-1,
					false, false, 0,
					0, false, false);
			count[0]++;
		}
		if (gameBoard[f+step][r-1][l] != null && gameBoard[f+step][r-1][l].visible) {
			piece2 = gameBoard[f+step][r-1][l].getPiece();
			// Sides are compared against the piece standing on the source square rather than
			// against s.
			if (piece2 != null && piece2.getSide() != gameBoard[f][r][l].getPiece().getSide()) {
				if (count[0] == moves.length)
					moves = Move.expandArray(moves, false);
				moves[count[0]].set(5, s,
						f, r, l,
						false, f+step, r-1, l,
						false, true, piece2.getType(),
						0, false, false);
				count[0]++;
			}
		}
		if (gameBoard[f+step][r+1][l] != null && gameBoard[f+step][r+1][l].visible) {
			piece2 = gameBoard[f+step][r+1][l].getPiece();
			if (piece2 != null && piece2.getSide() != gameBoard[f][r][l].getPiece().getSide()) {
				if (count[0] == moves.length)
					moves = Move.expandArray(moves, false);
				moves[count[0]].set(5, s,
						f, r, l,
						false, f+step, r+1, l,
						false, true, piece2.getType(),
						0, false, false);
				count[0]++;
			}
		}
		return moves;
	}

	public PieceMoves load(DataInputStream dataInputStream, DataInputStream dataInputStreamAlt) {
		// The alternate table is only read when a second stream is given; otherwise attackTableAlt
		// keeps its old value.
		attackTable = MoveNode.readTrees(dataInputStream);
		if (dataInputStreamAlt != null)
			attackTableAlt = MoveNode.readTrees(dataInputStreamAlt);
		return this;
	}

	@Override
	public MoveNode[][][] getAttackTable() {
		return attackTable;
	}

	@Override
	public Move[] generateMoves(Move[] moves, int[] count, GameState state, tellelio.app.TriDChess.Square[][][] gameBoard, int s, int type, int f, int r, int l, boolean hasMoved) {
		// Remembers where this call's moves begin, so the filter below leaves moves added earlier
		// in the list untouched.
		startIndex = count[0];
		moves = MoveNode.collectMoves(moves, count, s, type, f, r, l, gameBoard, attackTable);
		piece2 = gameBoard[f][r][l].getPiece();
		// drop generated moves that are not legal for a pawn, moving them past the end of the list
		for (int x=startIndex; x < count[0]; x++) {
			currentMove = moves[x];
			rankDelta = Math.abs(currentMove.toRank - currentMove.fromRank);
			fileDelta = Math.abs(currentMove.toFile - currentMove.fromFile);

			// A rank step of 2 is dropped once the pawn has moved or when the target square is
			// occupied.
			if (rankDelta == 2 && (piece2.hasMoved || gameBoard[currentMove.toFile][currentMove.toRank][currentMove.toLevel].getPiece() != null)) {
				// Removal swaps the move with the last live entry and shrinks count. The x-- makes
				// the swapped-in move be checked next. Example: startIndex 2, count 5, removing
				// x=3 moves entry 4 into slot 3, count becomes 4, and slot 3 is tested again.
				// Removed Move objects stay past count, so those slots are reused later by set().
				swapMove = moves[x];
				moves[x] = moves[count[0] - 1];
				moves[count[0] - 1] = swapMove;
				count[0]--;
				x--;
			} else if (rankDelta == 1 && fileDelta == 0 && gameBoard[currentMove.toFile][currentMove.toRank][currentMove.toLevel].getPiece() != null) {
				swapMove = moves[x];
				moves[x] = moves[count[0] - 1];
				moves[count[0] - 1] = swapMove;
				count[0]--;
				x--;
			} else if (rankDelta == 1 && fileDelta == 1) {
				if (gameBoard[currentMove.toFile][currentMove.toRank][currentMove.toLevel].getPiece() == null) {
					// diagonal move to an empty square is only kept as an en passant capture
					if (state.enPassantMove != null && state.enPassantMove.side != currentMove.side &&
							state.enPassantMove.fromFile == currentMove.toFile &&
							state.enPassantMove.fromRank == currentMove.toRank &&
							state.enPassantMove.fromLevel == currentMove.toLevel
					) {
						// The target matches the from-square of the other side's en passant move,
						// so the move is marked as capturing type 5, the type these pawn moves are
						// created with.
						currentMove.isCapture = true;
						currentMove.capturedType = 5;
					} else {
						swapMove = moves[x];
						moves[x] = moves[count[0] - 1];
						moves[count[0] - 1] = swapMove;
						count[0]--;
						x--;
					}
				}
			}
		}
		// The extra moves are added only for an unmoved pawn and only when BitmapStorage.ruleSet is
		// 0.
		if (!piece2.hasMoved && tellelio.app.TriDChess.BitmapStorage.ruleSet == 0) {
			// File 7 steps toward lower file indexes and file 2 toward higher ones. These added
			// moves come after the filter, so it does not check them.
			if (f == 7) {
				moves = addPawnMoves(moves, count, gameBoard, -1, f, r, l, s);
			} else if (f == 2) {
				moves = addPawnMoves(moves, count, gameBoard, 1, f, r, l, s);
			}
		}
		return moves;
	}
}
