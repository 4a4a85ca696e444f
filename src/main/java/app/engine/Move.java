package app.engine;

import tellelio.app.TriDChess.RuleSets.PieceTypeValue;
import tellelio.app.TriDChess.RuleSets.Labels;

import java.util.Comparator;

/**
 * A single move between two squares given as file, rank and level indexes. It is parsed from and
 * written back to text notation, and it carries flag and key fields that the comparators below
 * sort on.
 */
public class Move implements Comparable {
	public boolean isSafeFrom;
	public boolean isSafeTo;
	public int fromFile = -1;
	public int fromRank;
	public int fromLevel;
	public int toFile;
	public int toRank;
	public int toLevel;
	public boolean isCapture = false;
	public int pieceType;
	public int side; //0 = Black, otherwise White
	public int capturedType;
	public int castling; //1 = Kingside, 2 = Queenside, 0 = no castling
	public boolean isCheck = false;
	public boolean isPromotion = false;
	public int promotionPiece = 1;

	public int score; //used for misc calculations
	public boolean isHintMove = false; //used for misc calculations
	public boolean isTableMove = false; //used for misc calculations
	public boolean isForcing = false; //used for misc calculations
	public boolean isDefended = false; //used for misc calculations
	public boolean isSacrifice = false; //used for misc calculations
	public boolean isHanging = false; //used for misc calculations
	public int key; //key value for sorting, see encode()

	public UndoState undoState = null;

	public Move() {
	}

	public Move(Move copyMove) {
		copyFrom(copyMove);
	}

	/**
	 * Parses the form produced by toNotation(false): piece letter(s), from square, optional "*",
	 * separator or "x" plus captured letter, to square, optional "*", optional "=" plus piece
	 * letter, optional "+". Trailing side letters are not read. A string shorter than the required
	 * parts throws StringIndexOutOfBoundsException.
	 */
	public Move(String move, int side) {
		this.side = side;
		int count = 0;
		// Castling strings carry no squares, so they are filled from fixed coordinates per side.
		if (move.equals("O-O") || move.equals("O-O-O")) {
			pieceType = 4;
			if (side == 0) {
				fromRank = 11;
				fromLevel = 8;
				toRank = 11;
				toLevel = 8;
			} else {
				fromRank = 2;
				fromLevel = 4;
				toRank = 2;
				toLevel = 4;
			}
			if (move.equals("O-O")) { //Kingside Castle
				castling = 1;
				fromFile = 7;
				toFile = 6;
			} else if (move.equals("O-O-O")) { //Queenside Castle
				castling = 2;
				fromFile = 2;
				toFile = 6;
			}
		} else {
			castling = 0;

			// Type 6 is written with a two-letter prefix whose first letter depends on the from
			// file. Either first letter is accepted here, and the from square alone decides the
			// file.
			if (move.startsWith("" + PieceTypeValue.symbols[0] + PieceTypeValue.symbols[6])) {
				pieceType = 6;
				count = 2;
			} else if (move.startsWith("" + PieceTypeValue.symbols[1] + PieceTypeValue.symbols[6])) {
				pieceType = 6;
				count = 2;
			} else {
				pieceType = parsePieceLetter(move.substring(0, 1).toCharArray());
				count = 1;
			}
			// Each square is five characters as written by formatSquare; parseCoordinate reads
			// offsets 0, 1 and 3.
			fromFile = parseCoordinate(move.substring(count, count+5), 0);
			fromRank = parseCoordinate(move.substring(count, count+5), 1);
			fromLevel = parseCoordinate(move.substring(count, count+5), 2);
			count += 5;
			if (pieceType == 6) {
				isSafeFrom = true;
				// For type 6 only, a "*" right after the square clears isSafeFrom; without it the
				// flag is true.
				if (move.substring(count, count+1).equals("*")) {
					isSafeFrom = false;
					count++;
				}
			}
			// Any character other than "x" is taken as the one-character separator and skipped.
			if (move.substring(count, count+1).equals("x")) {
				isCapture = true;
				capturedType = parsePieceLetter(move.substring(count+1, count+2).toCharArray());
				count += 2;
			} else {
				count++;
			}
			toFile = parseCoordinate(move.substring(count, count+5), 0);
			toRank = parseCoordinate(move.substring(count, count+5), 1);
			toLevel = parseCoordinate(move.substring(count, count+5), 2);
			count += 5;
			if (pieceType == 6) {
				isSafeTo = true;
				// The parts after the destination are optional, so each is read only while
				// characters remain.
				if (count < move.length()) {
					if (move.substring(count, count+1).equals("*")) {
						isSafeTo = false;
						count++;
					}
				}
			}
			if (count < move.length()) {
				if (move.substring(count, count+1).equals("=")) {
					isPromotion = true;
					promotionPiece = parsePieceLetter(move.substring(count+1, count+2).toCharArray());
					count += 2;
				}
			}
			if (count < move.length()) {
				if (move.substring(count, count+1).equals("+")) {
					isCheck = true;
				}
			}
		}
	}

	private int parseCoordinate(String move, int coordinate) {
		char[] myMove;
		switch (coordinate) {
			case 0: //file, falls through to the next coordinate when not found
				myMove = move.substring(0, 1).toCharArray();
				for (int i=0; i<Labels.FILES.length; i++) {
					if (Labels.FILES[i] == myMove[0])
						return i;
				}
			case 1: //rank, falls through to the next coordinate when not found
				myMove = move.substring(1, 2).toCharArray();
				for (int i=0; i<Labels.DIGITS.length; i++) {
					if (Labels.DIGITS[i] == myMove[0])
						return i;
				}
			case 2: //level
				myMove = move.substring(3, 4).toCharArray();
				for (int i=0; i<Labels.RANKS.length; i++) {
					if (Labels.RANKS[i] == myMove[0])
						return i;
				}
			default:
				return 0;
		}
	}

	/**
	 * The last matching symbol index wins, and a letter matching no symbol gives 0.
	 */
	private int parsePieceLetter(char[] myMove) {
		int i, pieceType = 0;
		for (i=0; i<PieceTypeValue.symbols.length; i++) {
			if (PieceTypeValue.symbols[i] == myMove[0]) {
				pieceType = i;
			}
		}
		return pieceType;
	}

	/**
	 * Compares only the destination of the first size entries and returns the first match. Returns
	 * null when the array is null or nothing matches.
	 */
	public static Move findMove(Move[] moves, int size, int toFile, int toRank, int toLevel) {
		if (moves != null) {
			for (int i = 0; i < size; i++) {
				if (moves[i].toFile == toFile &&
						moves[i].toRank == toRank &&
						moves[i].toLevel == toLevel) {
					return moves[i];
				}
			}
		}
		return null;
	}

	/**
	 * Like findMove, but isSafeTo must also match, so two moves to the same square that differ
	 * only in that flag are told apart.
	 */
	public static Move findMoveWithSide(Move[] moves, int size, int toFile, int toRank, int toLevel, boolean isSafeTo) {
		if (moves != null) {
			for (int i = 0; i < size; i++) {
				if (moves[i].isSafeTo == isSafeTo && moves[i].toFile == toFile &&
						moves[i].toRank == toRank &&
						moves[i].toLevel == toLevel) {
					return moves[i];
				}
			}
		}
		return null;
	}

	/**
	 * Always five characters: file, rank digit, "(", level, ")". This is the layout the string
	 * constructor expects.
	 */
	private String formatSquare(int file, int rank, int level) {
		return "" + Labels.FILES[file] + 
				Labels.DIGITS[rank] + "(" + Labels.RANKS[level] + ")";
	}
	
	/**
	 * Grows by 128 slots and fills every new slot with a fresh Move, so callers can call set() on
	 * any index below the length. The old Move objects are carried over, and callers must use the
	 * returned array.
	 */
	static Move[] expandArray(Move[] moveArray, boolean flagUndo) {
		Move[] moves = new Move[moveArray.length + 128];
		System.arraycopy(moveArray, 0, moves, 0, moveArray.length);
		for (int i=moveArray.length; i<moves.length; i++) {
			moves[i] = new Move();
			if (flagUndo)
				moves[i].setUndoState(new UndoState());
		}
		return moves;
	}

	public UndoState getUndoState() {
		return undoState;
	}

	/**
	 * includeSideToMove appends the one-letter side name from sideName(false).
	 */
	public String toNotation(boolean includeSideToMove) {
		String notation = "";
		if (castling == 1) {
			notation = "O-O";
		} else if (castling == 2) {
			notation = "O-O-O";
		} else {
			if (pieceType == 6) {
				notation += "" + (fromFile == 6 ? PieceTypeValue.symbols[0] : PieceTypeValue.symbols[1]) +
						PieceTypeValue.symbols[pieceType];
			} else {
				notation += PieceTypeValue.symbols[pieceType];
			}
			notation += formatSquare(fromFile, fromRank, fromLevel);
			notation += (pieceType == 6 && !isSafeFrom ? "*" : "");
			notation += (isCapture ? "x" + PieceTypeValue.symbols[capturedType] : "-");
			notation += formatSquare(toFile, toRank, toLevel);
			notation += (pieceType == 6 && !isSafeTo ? "*" : "");
			notation += (isPromotion ? "=" + PieceTypeValue.symbols[promotionPiece] : "");
			notation += (isCheck ? "+" : "");
		}
		if (includeSideToMove) {
			notation += sideName(false);
		}
		return notation;
	}

	/**
	 * Overwrites only the board fields and resets promotionPiece to 1. The sort fields, key and
	 * undoState keep whatever the reused slot held before.
	 */
	public void set(int pieceType, int side, int fromFile, int fromRank, int fromLevel,
					boolean isSafeFrom, int toFile, int toRank, int toLevel, boolean isSafeTo,
					boolean isCapture, int capturedType, int castling, boolean isCheck,
					boolean isPromotion) {
		this.isSafeFrom = isSafeFrom;
		this.isSafeTo = isSafeTo;
		this.fromFile = fromFile;
		this.fromRank = fromRank;
		this.fromLevel = fromLevel;
		this.toFile = toFile;
		this.toRank = toRank;
		this.toLevel = toLevel;
		this.isCapture = isCapture;
		this.pieceType = pieceType;
		this.side = side;
		this.capturedType = capturedType;
		this.castling = castling;
		this.isCheck = isCheck;
		this.isPromotion = isPromotion;
		this.promotionPiece = 1;
	}

	public void setUndoState(UndoState undoState) {
		this.undoState = undoState;
	}

	/**
	 * Copies every field except undoState, so the copy constructor leaves it null.
	 */
	public void copyFrom(Move copyMove) {
		isSafeFrom = copyMove.isSafeFrom;
		isSafeTo = copyMove.isSafeTo;
		fromFile = copyMove.fromFile;
		fromRank = copyMove.fromRank;
		fromLevel = copyMove.fromLevel;
		toFile = copyMove.toFile;
		toRank = copyMove.toRank;
		toLevel = copyMove.toLevel;
		isCapture = copyMove.isCapture;
		pieceType = copyMove.pieceType;
		side = copyMove.side;
		capturedType = copyMove.capturedType;
		castling = copyMove.castling;
		isCheck = copyMove.isCheck;
		isPromotion = copyMove.isPromotion;
		promotionPiece = copyMove.promotionPiece;
		score = copyMove.score;
		isHintMove = copyMove.isHintMove;
		isTableMove = copyMove.isTableMove;
		isForcing = copyMove.isForcing;
		isDefended = copyMove.isDefended;
		isSacrifice = copyMove.isSacrifice;
		isHanging = copyMove.isHanging;
		key = copyMove.key;
	}

	/**
	 * Always returns 0, so the natural ordering through compareTo treats all moves as equal. Order
	 * moves with the comparators below.
	 */
	public int sortFallback(Move compareMove) {
		System.out.println("**********************");
		System.out.println("***** SHOULD NOT BE CALLING THIS SORT!!!! *****************");
		System.out.println("**********************");
		return 0;
	}

	/**
	 * true gives the full side name, false the one-letter form used in notation.
	 */
	public String sideName(boolean fullName) {
		return fullName ?
				this.side == 0 ? "Black" : "White" :
				this.side == 0 ? "B" : "W";
	}

	/**
	 * Each coordinate minus 2 must fit in 0..15, and pieceType must fit in 0..15. A coordinate
	 * below 2 sign-extends and overwrites the higher fields. A top nibble of 8 or more makes key
	 * negative. Example: from (7,2,4) to (6,2,4), pieceType 4, both safe flags set gives
	 * 0x50240243.
	 */
	public int encode(boolean isBlack) { //for encoded sortable move-key value
		//format: fromFile-2, fromRank-2, fromLevel-2, toFile-2, toRank-2, toLevel-2 in 4 bits each from bit 28 down to bit 8,
		//pieceType from bit 4, isBlack:0x4, isSafeFrom:0x2, isSafeTo:0x1
		key = 0;
		key = ((fromFile-2) << 28);
		key |= ((fromRank-2) << 24);
		key |= ((fromLevel-2) << 20);
		key |= ((toFile-2) << 16);
		key |= ((toRank-2) << 12);
		key |= ((toLevel-2) << 8);
		key |= (pieceType<<4);
		key |= (isSafeFrom ? 0x2 : 0);
		key |= (isSafeTo ? 0x1 : 0);
		key |= (isBlack ? 0x4 : 0);
		return key;
	}

	@Override
	public int compareTo(Object moveObject) {
		return sortFallback((Move)moveObject);
	}

	/**
	 * Order: hint moves, then table moves, then promotions, then captures by descending
	 * captured piece value, then forcing moves by descending score, then checks.
	 */
	public static class PriorityComparator implements Comparator<Object> {
		public int compareMoves(Move move1, Move move2) {
			// All hint moves first
			if (move1.isHintMove && !move2.isHintMove) return -1;
			else if (!move1.isHintMove && move2.isHintMove) return 1;
			// All table moves first
			else if (move1.isTableMove && !move2.isTableMove) return -1;
			else if (!move1.isTableMove && move2.isTableMove) return 1;

			// All Promotion moves first
			else if (!move1.isPromotion && move2.isPromotion) return 1;
			else if (move1.isPromotion && !move2.isPromotion) return -1;
			else if (move1.isPromotion && move2.isPromotion) return 0;

			// All Capture moves before all non-Capture moves, higher-valued captures first
			else if (move1.isCapture && move2.isCapture)
				return PieceTypeValue.values[move1.capturedType] <= PieceTypeValue.values[move2.capturedType] ?
						(PieceTypeValue.values[move1.capturedType] < PieceTypeValue.values[move2.capturedType] ? 1 : 0) :
						-1;
			else if (move1.isCapture && !move2.isCapture) return -1;
			else if (!move1.isCapture && move2.isCapture) return 1;

			// Forcing moves ordered by higher score first
			if (move1.isForcing && move2.isForcing) {
				if (move1.score > move2.score) return -1;
				else if (move1.score < move2.score) return 1;
			}

			// All Check moves next
			if (move1.isCheck && !move2.isCheck) return -1;
			else if (!move1.isCheck && move2.isCheck) return 1;
			else return 0;
		}

		@Override
		public int compare(Object moveObject1, Object moveObject2) {
			return compareMoves((Move) moveObject1, (Move) moveObject2);
		}
	}

	/**
	 * Order: defended moves first, hanging moves last, then descending score, then sacrifices after
	 * others, then type 6 after other types.
	 */
	public static class FlagComparator implements Comparator<Object> {
		public int compareMoves(Move move1, Move move2) {
			// All Defended moves first
			if (move1.isDefended && !move2.isDefended) return -1;
			else if (!move1.isDefended && move2.isDefended) return 1;
			// All Hanging moves after all non-Hanging moves
			else if (move1.isHanging && !move2.isHanging) return 1;
			else if (!move1.isHanging && move2.isHanging) return -1;
			// Higher score values are higher priority
			else if (move1.score > move2.score) return -1;
			else if (move1.score < move2.score) return 1;
			// All Sacrifice moves after all non-Sacrifice moves
			else if (move1.isSacrifice && !move2.isSacrifice) return 1;
			else if (!move1.isSacrifice && move2.isSacrifice) return -1;
			// Piece type 6 moves after all other types of moves
			else if (move1.pieceType == 6 && move2.pieceType != 6) return 1;
			else if (move1.pieceType != 6 && move2.pieceType == 6) return -1;
			else return 0;
		}

		@Override
		public int compare(Object moveObject1, Object moveObject2) {
			return compareMoves((Move) moveObject1, (Move) moveObject2);
		}
	}

	/**
	 * Sorts by descending signed key. key is only set by encode(), so it must be refreshed before
	 * sorting.
	 */
	public static class KeyComparator implements Comparator<Object> {
		public int compareMoves(Move move1, Move move2) {
			// Higher key values are higher priority
			if (move1.key > move2.key) return -1;
			if (move1.key < move2.key) return 1;
			return 0;
		}

		@Override
		public int compare(Object moveObject1, Object moveObject2) {
			return compareMoves((Move) moveObject1, (Move) moveObject2);
		}
	}

	/**
	 * Saved move and flag values. The constructor always gives each UndoState its own scratchMove.
	 */
	public static class UndoState {
		public Move scratchMove;
		public int savedCastling;

		public int savedSide;
		public int savedPieceType;
		public int savedFromFile;
		public int savedFromRank;
		public int savedFromLevel;
		public int savedToFile;
		public int savedToRank;
		public int savedToLevel;
		public boolean savedIsCapture;
		public int savedCapturedType;
		public boolean savedIsCheck;
		public boolean savedIsPromotion;
		public int savedPromotionPiece;
		public int savedIsRoot = -1;
		public boolean savedFlagO;
		public boolean savedFlagR;
		public boolean savedFlagS;
		public int savedFlagT = -1;
		public int savedFlagU;
		public Move savedMove;

		public UndoState() {
			scratchMove = new Move();
		}
	}
}
