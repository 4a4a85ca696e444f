package tellelio.app.TriDChess;

import android.content.Context;

import app.engine.AttackMap;
import app.engine.DiagonalMoveGen;
import app.engine.GameState;
import app.engine.KnightMoveGen;
import app.engine.LookupMoveGen;
import app.engine.Move;
import app.engine.PawnMoves;
import app.engine.PieceMoves;
import app.engine.QueenMoveGen;
import app.engine.QueenMoves;
import app.engine.RookMoves;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

/**
 * The chess set: the 36 pieces of RuleSets.PieceTable, their moves through the move generators,
 * check, evaluation and hashing, and the piece models that draw them. Engine copies are built from
 * the generators alone and have no models.
 */
public class Board
{
	private static final int MATE = 100000;
	private static final long WHITE_TO_MOVE = 0x5851F42D4C957F2DL;
	private static final int[][] MESHES = {
		{ R.raw.king_vertices, R.raw.king_normals, R.raw.king_indexes },
		{ R.raw.queen_vertices, R.raw.queen_normals, R.raw.queen_indexes },
		{ R.raw.bishop_vertices, R.raw.bishop_normals, R.raw.bishop_indexes },
		{ R.raw.knight_vertices, R.raw.knight_normals, R.raw.knight_indexes },
		{ R.raw.rook_vertices, R.raw.rook_normals, R.raw.rook_indexes },
		{ R.raw.pawn_vertices, R.raw.pawn_normals, R.raw.pawn_indexes },
		{ R.raw.attackboard_vertices, R.raw.attackboard_normals, R.raw.attackboard_indexes }
	};

	private Piece[] pieces = new Piece[RuleSets.PieceTable.table.length];
	private Piece[] attackBoards = new Piece[4];
	private Piece[] kings = new Piece[2];
	/**
	 * Generators by [type][side]; only the pawns differ per side. Engine copies share them, so
	 * every use holds the array's lock (the generators keep scratch fields).
	 */
	private PieceMoves[][] generators;
	private BoardPiece[][] models = null;
	private MeshBuffer[] meshes = null;
	private Move[] scratchMoves = new Move[64];
	private int[] scratchCount = { 0 };
	// counts changes of the position, so evaluate knows a mate/stalemate found by generateMoves
	private int changes = 0;
	private int noMovesStamp = -1;
	private int noMovesSide;
	// set by an attack board for the piece it carries, which moves next as a follow-up
	private boolean carryForward;
	private int carrySide;
	private String drawReason = null;
	private ArrayList<Square> highlights = new ArrayList<Square>();
	private GameState highlightState;
	private Square[][][] highlightSquares;
	private float[] position = new float[3];
	private ArrayList<DataInputStream> streams = new ArrayList<DataInputStream>();

	/**
	 * The displayed set: loads the move trees and the piece meshes.
	 */
	public Board(MeshModel.Appearance palette, MeshModel.Material material, SceneState view, TriDChessActivity.AppContext host)
	{
		Context context = host.context;
		PieceMoves king = new QueenMoveGen().load(open(context, R.raw.tree_king), null);
		PieceMoves queen = new QueenMoves().load(open(context, R.raw.tree_queen), open(context, R.raw.tree_queen_alt));
		PieceMoves bishop = new DiagonalMoveGen().load(open(context, R.raw.tree_bishop), null);
		PieceMoves knight = new KnightMoveGen().load(open(context, R.raw.tree_knight), null);
		PieceMoves rook = new RookMoves().load(open(context, R.raw.tree_rook), open(context, R.raw.tree_rook_alt));
		PieceMoves attackBoard = new LookupMoveGen().load(open(context, R.raw.tree_board), open(context, R.raw.tree_board_alt));
		generators = new PieceMoves[][] {
			{ king, king }, { queen, queen }, { bishop, bishop }, { knight, knight }, { rook, rook },
			{ new PawnMoves(0).load(open(context, R.raw.tree_pawn_black), null),
			  new PawnMoves(1).load(open(context, R.raw.tree_pawn_white), null) },
			{ attackBoard, attackBoard }
		};
		for (DataInputStream stream : streams) {
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		streams = null;
		createPieces();

		models = new BoardPiece[MESHES.length][2];
		meshes = new MeshBuffer[MESHES.length];
		for (int type = 0; type < MESHES.length; type++) {
			meshes[type] = new MeshBuffer(MESHES[type][0], MESHES[type][1], MESHES[type][2], context)
					.alignYToBottom().center();
			models[type][0] = new BoardPiece(meshes[type], material, palette.blackColor,
					palette.blackAmbient, palette.blackDiffuse, palette.blackSpecular);
			models[type][1] = new BoardPiece(meshes[type], material, palette.whiteColor,
					palette.whiteAmbient, palette.whiteDiffuse, palette.whiteSpecular);
		}
	}

	/**
	 * A copy for the engine, without models, using the given generators.
	 */
	public Board(PieceMoves[][] generators)
	{
		this.generators = generators;
		createPieces();
	}

	private DataInputStream open(Context context, int id)
	{
		DataInputStream stream = new DataInputStream(new BufferedInputStream(context.getResources().openRawResource(id)));
		streams.add(stream);
		return stream;
	}

	private void createPieces()
	{
		for (int i = 0; i < scratchMoves.length; i++)
			scratchMoves[i] = new Move();
		int boards = 0;
		for (int i = 0; i < pieces.length; i++) {
			pieces[i] = new Piece(RuleSets.PieceTable.table[i][3], RuleSets.PieceTable.table[i][4], i);
			if (pieces[i].baseType == 6)
				attackBoards[boards++] = pieces[i];
			else if (pieces[i].baseType == 0)
				kings[pieces[i].side] = pieces[i];
		}
	}

	public PieceMoves[][] getSnapshot()
	{
		return generators;
	}

	public PieceMoves[][] getPieceMoves()
	{
		return generators;
	}

	/**
	 * Records which squares each K, Q, B, N and R (both sides) and each side's pawns can reach,
	 * for GameState.getCellFlag. Attack boards capture nothing and are left out.
	 */
	public void findKingAttacks(AttackMap attackMap)
	{
		for (int type = 0; type < 5; type++)
			attackMap.update(generators[type][0].getAttackTable(), type, 2);
		attackMap.update(generators[5][1].getAttackTable(), 5, 1);
		attackMap.update(generators[5][0].getAttackTable(), 5, 0);
	}

	/**
	 * All legal moves of side. count[0] is reset first; a count of 0 is mate or stalemate.
	 */
	public Move[] generateMoves(Move[] moves, int[] count, int side, GameState state, Square[][][] squares)
	{
		count[0] = 0;
		synchronized (generators) {
			for (Piece piece : pieces) {
				if (piece.square != null && (piece.baseType == 6 ? piece.mayMove(side) : piece.side == side))
					moves = piece.generate(moves, count, side, state, squares);
			}
		}
		state.filterMoves(moves, count, 0, side);
		if (count[0] == 0) {
			noMovesStamp = changes;
			noMovesSide = side;
		}
		return moves;
	}

	/**
	 * Material from side's view; a position just found without moves scores as mate or stalemate.
	 */
	public int evaluate(GameState state, int side)
	{
		if (noMovesStamp == changes && noMovesSide == state.sideToMove) {
			if (!state.inCheck)
				return 0;
			return (state.sideToMove == side ? -1 : 1) * (MATE - state.getMoveCount());
		}
		int score = 0;
		for (Piece piece : pieces) {
			if (piece.square != null)
				score += (piece.side == side ? 1 : -1) * RuleSets.PieceTypeValue.values[piece.type];
		}
		return score;
	}

	public void computeHash(int[] hashKey, long[] lockKey, GameState state)
	{
		long lock = state.sideToMove == 1 ? WHITE_TO_MOVE : 0;
		for (Piece piece : pieces) {
			if (piece.square != null) {
				long value = piece.square.cells[piece.type][piece.side];
				lock ^= (piece.baseType == 6 && !piece.front) ? Long.rotateLeft(value, 17) : value;
			}
		}
		lockKey[0] = lock;
		hashKey[0] = (int) (lock ^ (lock >>> 32));
	}

	/**
	 * True if side's king can be taken. GameState's attack flags skip the pieces that cannot reach
	 * the king's square from where they stand; jump gates and the side steps of unmoved pawns are
	 * not in those flags.
	 */
	public boolean isInCheck(int side, GameState state, Square[][][] squares)
	{
		Square target = kings[side].square;
		return target != null && attacks(side == 0 ? 1 : 0, target, state, squares);
	}

	/**
	 * With a target: whether a piece of side by can take it. Without one: marks every square on
	 * which by can capture.
	 */
	private boolean attacks(int by, Square target, GameState state, Square[][][] squares)
	{
		if (target != null)
			state.setKingSquare(target, by == 0 ? 1 : 0);
		synchronized (generators) {
			for (Piece piece : pieces) {
				if (piece.side != by || piece.square == null || piece.baseType == 6)
					continue;
				Square from = piece.square;
				boolean jumps = BitmapStorage.ruleSet != 0 && (piece.type == 1 || piece.type == 4);
				boolean sideSteps = BitmapStorage.ruleSet == 0 && piece.type == 5 && !piece.hasMoved
						&& (from.file == 2 || from.file == 7);
				if (target != null && !jumps && !sideSteps && !state.getCellFlag(piece.type, by, from.file, from.rank, from.level))
					continue;
				scratchCount[0] = 0;
				scratchMoves = generators[piece.type][by].generateMoves(scratchMoves, scratchCount, state, squares,
						by, piece.type, from.file, from.rank, from.level, piece.hasMoved);
				for (int i = 0; i < scratchCount[0]; i++) {
					Move move = scratchMoves[i];
					if (!move.isCapture)
						continue;
					if (target == null)
						mark(squares[move.toFile][move.toRank][move.toLevel], 5);
					else if (squares[move.toFile][move.toRank][move.toLevel] == target)
						return true;
				}
			}
		}
		return false;
	}

	/**
	 * Why the game is drawn, or null (set by refreshDisplay): no side has enough material to mate,
	 * or fifty moves on each side passed without a capture or a pawn move.
	 */
	public String getDrawReason()
	{
		return drawReason;
	}

	public Piece getPiece(int side, int index)
	{
		return pieces[index];
	}

	public Piece getPieceAt(int type, int side)
	{
		for (Piece piece : pieces) {
			if (!piece.placed && piece.baseType == type && piece.side == side) {
				piece.placed = true;
				return piece;
			}
		}
		return null;
	}

	/** The attack boards. */
	public Piece[] getPieces()
	{
		return attackBoards;
	}

	public BoardPiece[][] getCells()
	{
		return models;
	}

	public void reset(BoardRenderer renderer, GameState state)
	{
		for (Piece piece : pieces)
			piece.reset();
		changes++;
		drawReason = null;
		highlights.clear();
	}

	public boolean animate(long timeMsec)
	{
		boolean running = false;
		for (Piece piece : pieces) {
			if (piece.animLength > 0) {
				// timeMsec is the frame's elapsed time (ChessGame.update's delta); animStart sums it
				piece.animStart = Math.max(piece.animStart, 0) + timeMsec;
				piece.animFraction = (float) piece.animStart / piece.animLength;
				if (piece.animFraction >= 1)
					piece.animLength = 0;
				else
					running = true;
			}
		}
		return running;
	}

	/**
	 * Updates the draw reason and the captures shown in the header (each side's captured enemy
	 * pieces, White on the first header).
	 */
	public void refreshDisplay(GameState state, Square[][][] squares, TurnHeaderRenderer header)
	{
		String[] captures = { "", "" };
		int[] minors = { 0, 0 };
		boolean mating = false;
		for (Piece piece : pieces) {
			if (piece.captured) {
				captures[piece.side] += RuleSets.PieceTypeValue.symbols[piece.type];
			} else if (piece.square != null) {
				if (piece.type == 2 || piece.type == 3)
					minors[piece.side]++;
				else if (piece.type == 1 || piece.type == 4 || piece.type == 5)
					mating = true;
			}
		}
		drawReason = null;
		if (!mating && minors[0] + minors[1] < 2) {
			drawReason = "Insufficient material";
		} else {
			int[] count = { 0 };
			Move[] moves = state.getMoves(count);
			int quiet = 0;
			while (quiet < count[0] && moves[count[0] - 1 - quiet].pieceType != 5 && !moves[count[0] - 1 - quiet].isCapture)
				quiet++;
			if (quiet >= 100)
				drawReason = "Fifty-move rule";
		}
		if (header != null) {
			header.setCaptures(new String[] { captures[0], captures[1] });
			header.requestRedraw();
		}
	}

	public void clearHighlights()
	{
		for (Square square : highlights)
			square.setColorMode(1);
		highlights.clear();
	}

	private void mark(Square square, int mode)
	{
		square.setColorMode(mode);
		highlights.add(square);
	}

	/**
	 * Marks the king of side when it is in check.
	 */
	public void updateHighlights(int side, GameState state, Square[][][] squares)
	{
		clearHighlights();
		highlightState = state;
		highlightSquares = squares;
		if (isInCheck(side, state, squares))
			mark(kings[side].square, 6);
	}

	/**
	 * Marks the pieces of side that the other side can take (position of the last
	 * updateHighlights).
	 */
	public void showThreatsFor(int side)
	{
		if (highlightState != null)
			attacks(side == 0 ? 1 : 0, null, highlightState, highlightSquares);
	}

	/**
	 * Draws the pieces on the board, and in the first pass the captured ones beside it if asked.
	 */
	public void drawLayer(GL10 gl, float angleX, float alpha, boolean secondPass, boolean showCaptured)
	{
		if (models == null)
			return;
		int[] shown = { 0, 0 };
		for (Piece piece : pieces) {
			if (piece.square != null) {
				piece.getPosition(position);
			} else if (piece.captured && showCaptured && !secondPass) {
				// in a row along the long side of the board, one side each
				position[0] = -15.3f + 1.9f * shown[piece.side]++;
				position[1] = -13.6f;
				position[2] = piece.side == 0 ? 13.6f : -13.6f;
			} else {
				continue;
			}
			gl.glPushMatrix();
			gl.glTranslatef(position[0], position[1], position[2]);
			models[piece.type][piece.side].draw(gl, angleX, alpha);
			gl.glPopMatrix();
		}
	}

	public void createBuffers(GL10 gl)
	{
		for (MeshBuffer mesh : meshes)
			mesh.upload(gl);
	}

	/**
	 * Gives every model of a side the colour and light of that side's knight, the sample the
	 * colour picker edits.
	 */
	public void applyColors()
	{
		float[] rgba = new float[4];
		for (int side = 0; side < 2; side++) {
			models[3][side].getRgba(rgba);
			for (int type = 0; type < models.length; type++) {
				if (type == 3)
					continue;
				models[type][side].setRgba(rgba);
				models[type][side].getLight(GL10.GL_LIGHT1).copyFrom(models[3][side].getLight(GL10.GL_LIGHT1));
			}
		}
	}

	public void release()
	{
		if (models != null) {
			for (BoardPiece[] row : models)
				for (BoardPiece model : row)
					model.release();
		}
		models = null;
		meshes = null;
		generators = null;
		pieces = null;
		attackBoards = null;
		kings = null;
		highlights = null;
		highlightState = null;
		highlightSquares = null;
	}

	/**
	 * One piece. Attack boards (type 6) sit in a side slot of a main-level pin square and show the
	 * four squares they cover.
	 */
	public class Piece
	{
		public boolean hasMoved;
		/** Attack boards: last moved by the other side, which then owns it while it is empty. */
		public boolean hasCastled;
		private final int side;
		private final int baseType;
		private final int index;
		private int type;
		private Square square;
		private Square[] squares;
		private boolean front;
		private boolean placed;
		private boolean captured;
		private Square animFrom;
		private long animStart;
		private long animLength;
		private float animFraction;

		Piece(int type, int side, int index)
		{
			this.baseType = type;
			this.type = type;
			this.side = side;
			this.index = index;
			squares = new Square[type == 6 ? 4 : 1];
		}

		private void reset()
		{
			type = baseType;
			square = null;
			for (int i = 0; i < squares.length; i++)
				squares[i] = null;
			front = false;
			placed = false;
			captured = false;
			hasMoved = false;
			hasCastled = false;
			animLength = 0;
		}

		public int getSide()
		{
			return side;
		}

		public int getType()
		{
			return type;
		}

		/** 6 for an attack board, else 1 when captured and 0 otherwise. */
		public int getStatus()
		{
			return baseType == 6 ? 6 : (captured ? 1 : 0);
		}

		/**
		 * The side that may move this attack board in the Federation rules: that of the one piece
		 * it carries, else the side that moved it last.
		 */
		public int getOwnerSide()
		{
			if (baseType != 6)
				return side;
			Piece carried = carried();
			if (carried != null && carried != this)
				return carried.side;
			return hasCastled ? 1 - side : side;
		}

		public Square getSquare()
		{
			return square;
		}

		public Square[] getSquares()
		{
			return squares;
		}

		/** The one piece on this attack board, null when empty, or this board when it holds more. */
		private Piece carried()
		{
			Piece found = null;
			for (Square s : squares) {
				if (s != null && s.getPiece() != null) {
					if (found != null)
						return this;
					found = s.getPiece();
				}
			}
			return found;
		}

		/** An attack board moves with at most one piece; in the Federation rules only by its owner. */
		private boolean mayMove(int mover)
		{
			return carried() != this && (BitmapStorage.ruleSet != 0 || getOwnerSide() == mover);
		}

		private Move[] generate(Move[] moves, int[] count, int mover, GameState state, Square[][][] board)
		{
			int start = count[0];
			moves = generators[type][baseType == 6 ? mover : side].generateMoves(moves, count, state, board, mover, type,
					square.file, square.rank, square.level, baseType == 6 ? front : hasMoved);
			// the same target reached over two level paths is kept once
			for (int i = start + 1; i < count[0]; i++) {
				for (int j = start; j < i; j++) {
					if (moves[i].toFile == moves[j].toFile && moves[i].toRank == moves[j].toRank && moves[i].toLevel == moves[j].toLevel
							&& moves[i].isSafeTo == moves[j].isSafeTo && moves[i].castling == moves[j].castling) {
						Move duplicate = moves[i];
						moves[i] = moves[count[0] - 1];
						moves[count[0] - 1] = duplicate;
						count[0]--;
						i--;
						break;
					}
				}
			}
			return moves;
		}

		/**
		 * This piece's moves for side, appended from count[0]; legal ones only if asked.
		 */
		public Move[] computeMoves(Move[] moves, int[] count, int side, GameState state, Square[][][] board, boolean legalOnly)
		{
			int start = count[0];
			if (square == null || (baseType == 6 ? !mayMove(side) : this.side != side))
				return moves;
			synchronized (generators) {
				moves = generate(moves, count, side, state, board);
			}
			if (legalOnly)
				state.filterMoves(moves, count, start, side);
			return moves;
		}

		/** A pawn on the last rank it can reach: no square is shown further on its file. */
		private boolean promotes(Square at, Square[][][] board)
		{
			if (side == 1 ? at.rank < 10 : at.rank > 3)
				return false;
			int ahead = at.rank + (side == 1 ? 1 : -1);
			for (int l = 2; l <= 8; l++) {
				if (board[at.file][ahead][l] != null && board[at.file][ahead][l].visible)
					return false;
			}
			return true;
		}

		/**
		 * Sets this piece on dest (already placed in the square by BoardRenderer). Returns 1 when a
		 * pawn of the side that moved was promoted, 2 when one of the other side was (carried on an
		 * attack board), else 0. A promotion and the state it replaces go into the undo record.
		 */
		public int move(Move cleanState, BoardRenderer renderer, GameState state, Square dest, boolean front,
				Square[][][] board, boolean layoutPlacement, Piece[] followPiece, Square[] followTarget, boolean isFollowUp)
		{
			changes++;
			placed = true;
			captured = false;
			if (baseType == 6)
				return moveBoard(cleanState, dest, front, board, layoutPlacement, followPiece, followTarget);
			square = dest;
			squares[0] = dest;
			animFrom = dest;
			if (cleanState != null)
				cleanState.undoState.savedIsCheck = hasMoved;
			hasMoved = !layoutPlacement;
			if (type == 5 && (isFollowUp ? carryForward : cleanState != null) && promotes(dest, board)) {
				if (isFollowUp)
					cleanState.undoState.savedFromRank = type;
				else
					cleanState.undoState.savedIsRoot = type;
				type = cleanState.promotionPiece;
				return (isFollowUp && carrySide != side) ? 2 : 1;
			}
			return 0;
		}

		/**
		 * Moves an attack board to the front or back slot of the pin dest: hides its old squares,
		 * shows the new ones, and asks for the piece it carries to follow onto the matching square.
		 */
		private int moveBoard(Move cleanState, Square dest, boolean front, Square[][][] board,
				boolean layoutPlacement, Piece[] followPiece, Square[] followTarget)
		{
			Piece carried = null;
			int slot = 0;
			for (int i = 0; i < squares.length; i++) {
				if (squares[i] != null) {
					if (squares[i].getPiece() != null) {
						carried = squares[i].getPiece();
						slot = i;
					}
					squares[i].visible = false;
					squares[i].setMarker(null);
				}
			}
			int file = dest.file == 3 ? 2 : 6;
			int rank = dest.rank == dest.level ? dest.rank - 1 : dest.rank;
			int level = dest.level + (front ? 1 : -1);
			for (int i = 0; i < squares.length; i++) {
				squares[i] = board[file + i / 2][rank + i % 2][level];
				squares[i].visible = true;
				squares[i].setMarker(this);
			}
			square = dest;
			this.front = front;
			int result = 0;
			if (cleanState != null) {
				Move.UndoState undo = cleanState.undoState;
				undo.savedPieceType = side;
				undo.savedFromFile = index;
				undo.savedIsCheck = hasMoved;
				undo.savedFlagR = hasCastled;
				undo.savedFromLevel = carried == null ? -1 : carried.side;
				undo.savedToFile = carried == null ? 0 : carried.index;
				undo.savedIsCapture = carried != null && carried.hasMoved;
				hasCastled = cleanState.side != side;
				if (carried != null && carried.type == 5 && carried.side != cleanState.side && carried.promotes(squares[slot], board))
					result = 2;
			}
			hasMoved = !layoutPlacement;
			carryForward = cleanState != null;
			carrySide = cleanState != null ? cleanState.side : side;
			if (carried != null && followPiece != null) {
				followPiece[0] = carried;
				followTarget[0] = squares[slot];
			}
			return result;
		}

		public void animate(Square from, long ms)
		{
			if (baseType != 6) {
				animFrom = from;
				animStart = -1;
				animFraction = 0;
				animLength = ms;
			}
		}

		/** Where the piece is drawn; an attack board's stub hangs under the middle of its squares. */
		private void getPosition(float[] out)
		{
			if (baseType == 6) {
				out[0] = (squares[0].posX + squares[3].posX) / 2;
				out[1] = squares[0].posY - 1.0f;
				out[2] = (squares[0].posZ + squares[3].posZ) / 2;
				return;
			}
			float t = animLength > 0 ? animFraction : 1;
			out[0] = animFrom.posX + t * (square.posX - animFrom.posX);
			out[1] = animFrom.posY + t * (square.posY - animFrom.posY);
			out[2] = animFrom.posZ + t * (square.posZ - animFrom.posZ);
		}

		/**
		 * Taken off the board by a capture. A promoted pawn goes back to a pawn; the undo record
		 * keeps what undo needs to bring it back.
		 */
		public void removeFromSquare(boolean notify, Move.UndoState undo)
		{
			changes++;
			undo.savedCastling = side;
			undo.savedToRank = index;
			undo.savedFlagO = hasMoved;
			if (type != baseType) {
				undo.savedFlagT = side;
				undo.savedFlagU = index;
				undo.savedPromotionPiece = type;
				type = baseType;
			} else {
				undo.savedFlagT = -1;
			}
			square = null;
			squares[0] = null;
			captured = true;
			animLength = 0;
		}

		/** Undo of a promotion: back to the saved type. */
		public void restoreState(Move unused, int state, boolean followUp)
		{
			changes++;
			type = state;
		}

		public void restorePromotion(int promotionPiece)
		{
			changes++;
			type = promotionPiece;
		}

		/** After an undo: no animation is left running. */
		public void refresh()
		{
			animLength = 0;
		}

		public void reportMissing()
		{
			System.out.println("Missing piece " + RuleSets.PieceTypeValue.symbols[baseType] + " " + side);
		}
	}

	/**
	 * The model of one piece type and side: a MeshModel with the two piece lights.
	 */
	public static class BoardPiece
	{
		private MeshModel model;

		BoardPiece(MeshBuffer mesh, MeshModel.Material material, int color, float ambient, float diffuse, float specular)
		{
			MeshModel.Light light = new MeshModel.Light(GL10.GL_LIGHT1, Theme.Materials.pieceLights[1]);
			light.setParamValue(0, ambient);
			light.setParamValue(1, diffuse);
			light.setParamValue(2, specular);
			model = new MeshModel(mesh).setColor(color).setMaterial(material)
					.addLight(new MeshModel.Light(GL10.GL_LIGHT0, Theme.Materials.pieceLights[0]))
					.addLight(light);
		}

		public void draw(GL10 gl, float angleDeg, float alpha)
		{
			model.draw(gl, null, angleDeg, alpha);
		}

		/** The model's height. */
		public float getSize()
		{
			return model.getHeight();
		}

		public void getRgba(float[] rgba)
		{
			model.getRgba(rgba);
		}

		public void setRgba(float[] rgba)
		{
			model.setRgba(rgba);
		}

		public void setColor(int argb)
		{
			model.setColor(argb);
		}

		public MeshModel.Light getLight(int glLightId)
		{
			return model.getLight(glLightId);
		}

		void release()
		{
			model.release();
		}
	}
}
