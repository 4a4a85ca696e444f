package tellelio.app.TriDChess;

import android.content.Context;
import android.util.Log;

import app.engine.GameState;
import app.engine.Move;
import app.engine.PieceHashValues;

import javax.microedition.khronos.opengles.GL10;

public class BoardRenderer
{
	
	private SceneState controller;
	private Board game;
	private Square[][][] board;
	
	private float boardHeight;
	private float cellSize;
	private MeshBuffer squareMesh;
	private MeshModel styleA = null;
	private MeshModel styleB = null;
	private Square.SquareLabel labelRenderer = null;
	private boolean[] debugFlags;
	
	private Square[] levelSquares;
	private MatrixHelper.Point3[] levelPickers;
	private float[] levelOffsets;
	/**
	 * One-element holders that Piece.move fills to request a follow-up move of another piece onto
	 * a target square.
	 */
	private Board.Piece[] selectedPiece = new Board.Piece[] { null };
	private Square[] targetSquare = new Square[] { null };
	private Move moveState = new Move(); // state passed to a follow-up move
	private boolean hasLayout;
	// working variables
	private int moveResult;
	private int xIndex, yIndex, zIndex; // indexes
	private int dimX, dimY, dimZ;
	private int cornerA, cornerB;
	private Board.Piece[] activePieces;
	private Square[] pieceSquares;
	
	/**
	 * Creates the board squares, which are 3D-buttons with pieces placed on
	 * them, together with the meshes and styles used to draw them.
	 * @param debugMode
	 * @param gameBoard
	 * @param focus
	 * @param layout
	 * @param appContext
	 */
	public BoardRenderer(boolean[] debugMode, Board gameBoard, SceneState focus,
			PieceHashValues.HashEntry[][][] layout, Context appContext) {
		debugFlags = debugMode;
		moveState.setUndoState(new Move.UndoState());
		hasLayout = true;
		
		controller = focus;
		game = gameBoard;
		
		MeshModel.Material material =
				new MeshModel.Material(Theme.Materials.plainMaterial);
		
		// create the basic geometry and styling of the board's square buttons
		cellSize = 3.4f;
		
		squareMesh =
				new MeshBuffer(R.raw.square_vertices, R.raw.square_normals,
						R.raw.square_indexes, appContext).alignYToTop()
						.center().scaleToWidth(cellSize);
		
		styleA =
				new MeshModel(squareMesh).setRgba(
						Theme.Colors.darkGray).setMaterial(material);
		styleB =
				new MeshModel(squareMesh).setRgba(
						Theme.Colors.lightGray).setMaterial(material);
		boardHeight = squareMesh.getDepth();
		
		// add material effects to basic style / geometry
		for (int i = 0; i < Theme.Materials.boardLights.length; i++) {
			MeshModel.Light highlight =
					new MeshModel.Light((i + GL10.GL_LIGHT0), Theme.Materials.boardLights[i]);
			styleB.addLight(highlight);
			styleA.addLight(highlight);
		}
		
		// build the board
		dimX = 10;
		dimY = 14;
		dimZ = 11;
		levelSquares = new Square[dimZ];
		levelPickers = new MatrixHelper.Point3[dimZ];
		for (int z = 0; z < dimZ; z++) {
			levelSquares[z] = null;
			levelPickers[z] = new MatrixHelper.Point3();
		}
		levelOffsets = new float[dimZ];
		// Squares only occupy files 2-7, ranks 2-11 and levels 2-8. The empty margin keeps the
		// file and rank +1/-1 lookups in drawLevel in bounds.
		board = new Square[dimX][dimY][dimZ];
		for (int z = 0; z < dimZ; z++) {
			// Levels are spaced twice the cell size apart and centred on level 5: z = 0 gives -34,
			// z = 5 gives 0, z = 10 gives 34.
			levelOffsets[z] = 6.8f * (z - 5);
		}
		
		BoardRenderer.buildBoard(board, cellSize, styleA, styleB, false);
		
		// set the current layout of the board
		if (layout != null)
			applyLayout(layout);
		
		// create the label-renderer to draw each button
		labelRenderer = new Square.SquareLabel(debugFlags);
	}
	
	/**
	 * Creates the board squares without any graphics.
	 * @param debugMode
	 * @param gameBoard
	 * @param layout
	 */
	public BoardRenderer(boolean[] debugMode, Board gameBoard, PieceHashValues.HashEntry[][][] layout) {
		if (debugMode[0])
			Log.d("TriDChess", "TriDChessActivity:onCreateDialog()");
		debugFlags = debugMode;
		moveState.setUndoState(new Move.UndoState());
		// Without a layout flag, move never animates; this constructor builds squares with zero
		// cell size and no styles.
		hasLayout = false;
		
		game = gameBoard;
		
		dimX = 10;
		dimY = 14;
		dimZ = 11;
		board = new Square[dimX][dimY][dimZ];
		
		BoardRenderer.buildBoard(board, 0.0f, null, null, false);
		
		// set the current layout of the board
		if (layout!=null)
			applyLayout(layout);
	}
	
	private static void placeSquare(int file, int rank, int level, boolean pickable, int uniqueId,
			Square[][][] themeBoard, float cell, MeshModel darkStyle, MeshModel lightStyle)
	{
		// uniqueId 0 selects the dark style and any other value the light style.
		themeBoard[file][rank][level] =
				new Square(file, rank, level, cell, 6.8f).configure(pickable, uniqueId,
						((uniqueId == 0) ? darkStyle : lightStyle));
	}
	
	// draws the four corner squares of a level's frame
	private void drawFrame(GL10 gl, float bound, int sqLevel)
	{
		// For sqLevel 3 this gives cornerA 7 and cornerB 2, so the corners sit on files 2 and 7 at
		// ranks sqLevel - 1 and sqLevel + 4.
		cornerA = sqLevel + 4;
		cornerB = sqLevel - 1;
		
		drawLabel(gl, bound, 7, cornerA, sqLevel, false, true);
		drawLabel(gl, bound, 2, cornerB, sqLevel, false, true);
		drawLabel(gl, bound, 7, cornerB, sqLevel, false, true);
		drawLabel(gl, bound, 2, cornerA, sqLevel, false, true);
	}
	
	private void drawLabel(GL10 gl, float bound, int file, int rank, int level,
			boolean isRank, boolean isLevel)
	{
		// Missing squares are created here while drawing, as non-pickable dark squares. They stay
		// in board, so later drawAll, pickSquare and reset passes include them.
		if (board[file][rank][level] == null) {
			placeSquare(file, rank, level, false, 0, board, cellSize, styleA, styleB);
		}
		labelRenderer.drawLabel(gl, bound, board[file][rank][level], isRank, isLevel);
	}
	
	/**
	 * Creates the squares of all board levels with alternating colours.
	 * @param board
	 * @param cell
	 * @param darkStyle
	 * @param lightStyle
	 * @param animate flag passed to the squares of levels 2, 4, 6 and 8
	 */
	public static void buildBoard(Square[][][] board, float cell, MeshModel darkStyle,
			MeshModel lightStyle, boolean animate)
	{
		
		// side-frame pieces
		int idColor = 0;
		// Side-frame squares sit on files 2, 3, 6 and 7 in rank pairs on levels 2, 4, 6 and 8.
		// Their pickable flag is the animate argument.
		for (int i = 2; i <= 7; i++) {
			if (i == 2 || i == 3 || i == 6 || i == 7) // side-frame files only
			{
				for (int j = 10; j <= 11; j++)
				{
					// Both squares at one file and rank share a colour, because idColor changes
					// only after the pair is placed.
					placeSquare(i, j, 8, animate, idColor, board, cell, darkStyle, lightStyle);
					placeSquare(i, j, 6, animate, idColor, board, cell, darkStyle, lightStyle);
					idColor = ((idColor == 0) ? 1 : 0);
				}
				for (int j = 6; j <= 7; j++)
				{
					placeSquare(i, j, 8, animate, idColor, board, cell, darkStyle, lightStyle);
					placeSquare(i, j, 6, animate, idColor, board, cell, darkStyle, lightStyle);
					idColor = ((idColor == 0) ? 1 : 0);
				}
				for (int j = 8; j <= 9; j++)
				{
					placeSquare(i, j, 6, animate, idColor, board, cell, darkStyle, lightStyle);
					placeSquare(i, j, 4, animate, idColor, board, cell, darkStyle, lightStyle);
					idColor = ((idColor == 0) ? 1 : 0);
				}
				for (int j = 4; j <= 5; j++)
				{
					placeSquare(i, j, 6, animate, idColor, board, cell, darkStyle, lightStyle);
					placeSquare(i, j, 4, animate, idColor, board, cell, darkStyle, lightStyle);
					idColor = ((idColor == 0) ? 1 : 0);
				}
				for (int j = 6; j <= 7; j++)
				{
					placeSquare(i, j, 4, animate, idColor, board, cell, darkStyle, lightStyle);
					placeSquare(i, j, 2, animate, idColor, board, cell, darkStyle, lightStyle);
					idColor = ((idColor == 0) ? 1 : 0);
				}
				for (int j = 2; j <= 3; j++)
				{
					placeSquare(i, j, 4, animate, idColor, board, cell, darkStyle, lightStyle);
					placeSquare(i, j, 2, animate, idColor, board, cell, darkStyle, lightStyle);
					idColor = ((idColor == 0) ? 1 : 0);
				}
				// Each file toggles the colour 12 times (an even number), so this extra toggle
				// makes the next file start on the opposite colour and keeps the checkerboard. The
				// same rule applies to the 12 toggles per file of levels 3, 5 and 7.
				idColor = ((idColor == 0) ? 1 : 0);
			}
		}
		// levels 3, 5 and 7
		for (int i = 3; i <= 6; i++)
		{
			// Main levels are 4x4 grids on files 3-6, with ranks shifted up by 2 per level: 3-6,
			// 5-8, 7-10.
			for (int j = 3; j <= 6; j++)
			{
				placeSquare(i, j, 3, true, idColor, board, cell, darkStyle, lightStyle);
				idColor = ((idColor == 0) ? 1 : 0);
			}
			for (int j = 5; j <= 8; j++)
			{
				placeSquare(i, j, 5, true, idColor, board, cell, darkStyle, lightStyle);
				idColor = ((idColor == 0) ? 1 : 0);
			}
			for (int j = 7; j <= 10; j++)
			{
				placeSquare(i, j, 7, true, idColor, board, cell, darkStyle, lightStyle);
				idColor = ((idColor == 0) ? 1 : 0);
			}
			idColor = ((idColor == 0) ? 1 : 0);
		}
	}
	
	private void applyLayout(PieceHashValues.HashEntry[][][] layout)
	{
		for (int i = 0; i < board.length; i++) {
			for (int j = 0; j < board[i].length; j++) {
				for (int k = 0; k < board[i][j].length; k++) {
					if (board[i][j][k] != null) {
						// layout must be at least as large as board and hold an entry wherever a
						// square exists. The values array is assigned by reference, not copied.
						board[i][j][k].cells = layout[i][j][k].values;
					}
				}
			}
		}
	}
	
	// draws the missing or hidden squares next to the squares of each piece
	// on the given level
	private void drawLevel(GL10 gl, float bound, int level)
	{
		// pieces on this level
		activePieces = game.getPieces();
		for (int p = 0; p < activePieces.length; p++) {
			pieceSquares = activePieces[p].getSquares();
			// Only a piece's first square decides which level it belongs to.
			if (pieceSquares[0] != null && pieceSquares[0].level == level) {
				for (int f = 0; f < pieceSquares.length; f++) {
					// check each active square of the piece
					if (board[pieceSquares[f].file + 1][pieceSquares[f].rank][pieceSquares[f].level] == null
							|| !board[pieceSquares[f].file + 1][pieceSquares[f].rank][pieceSquares[f].level].visible) {
						drawLabel(gl, bound, pieceSquares[f].file + 1,
								pieceSquares[f].rank, pieceSquares[f].level, true, false);
					}
					if (board[pieceSquares[f].file - 1][pieceSquares[f].rank][pieceSquares[f].level] == null
							|| !board[pieceSquares[f].file - 1][pieceSquares[f].rank][pieceSquares[f].level].visible) {
						drawLabel(gl, bound, pieceSquares[f].file - 1,
								pieceSquares[f].rank, pieceSquares[f].level, true, false);
					}
					if (board[pieceSquares[f].file][pieceSquares[f].rank + 1][pieceSquares[f].level] == null
							|| !board[pieceSquares[f].file][pieceSquares[f].rank + 1][pieceSquares[f].level].visible) {
						drawLabel(gl, bound, pieceSquares[f].file,
								pieceSquares[f].rank + 1, pieceSquares[f].level, false, false);
					}
					if (board[pieceSquares[f].file][pieceSquares[f].rank - 1][pieceSquares[f].level] == null
							|| !board[pieceSquares[f].file][pieceSquares[f].rank - 1][pieceSquares[f].level].visible) {
						drawLabel(gl, bound, pieceSquares[f].file,
								pieceSquares[f].rank - 1, pieceSquares[f].level, false, false);
					}
				}
			}
		}
	}
	
	// MOVE PIECES
	//
	public int move(Move cleanState, boolean isSecondaryMove, boolean usingSelectPiece, boolean isVisualMove,
			GameState engineMove, Square fromSquare, Square destinationSquare, Board.Piece setPiece, boolean animate, boolean doVisualMove)
	{
		moveResult = 0;
		
		// With no origin square the piece comes from setPiece. A secondary move takes the side
		// piece of the origin square instead of its main piece.
		Board.Piece movingPiece =
				(fromSquare != null) ? (isSecondaryMove ? fromSquare.getSidePiece(usingSelectPiece) : fromSquare.getPiece()) : setPiece;
				
		if (movingPiece != null)
		{
			if (fromSquare != null) {
				fromSquare.removePiece(movingPiece);
			}

			// destinationSquare must be non-null whenever a piece is found.
			destinationSquare.assignPiece(movingPiece, isVisualMove);
			moveResult = movingPiece.move(cleanState, this, engineMove, destinationSquare,
					isVisualMove, board, doVisualMove, selectedPiece, targetSquare, false);

			// animate the move
			if (hasLayout && animate && fromSquare != null) {
				movingPiece.animate(fromSquare, 400L);
			}
		}
		
		// complete the follow-up move requested by the first move
		if (selectedPiece[0] != null)
		{
			// savedFromRank is reset so that a value from an earlier follow-up is not copied into
			// the caller's undo state.
			moveState.undoState.savedFromRank = -1;
			if (cleanState!=null)
				moveState.promotionPiece = cleanState.promotionPiece;
			
			// The follow-up piece is removed from its current square before it is assigned to the
			// target square, the same order as the main move.
			selectedPiece[0].getSquare().removePiece(selectedPiece[0]);
			targetSquare[0].assignPiece(selectedPiece[0],false);
			
			// Passing null holders and true means the follow-up cannot request another follow-up.
			// Either move returning 1 makes the result 1.
			if (selectedPiece[0].move(moveState, this, engineMove, targetSquare[0],
					isVisualMove, board, doVisualMove, null, null, true) == 1)
				moveResult = 1;
			if (cleanState!=null && cleanState.undoState!=null)
				cleanState.undoState.savedFromRank = moveState.undoState.savedFromRank;
			
			// Cleared so the next call does not replay this follow-up. targetSquare[0] keeps its
			// old value.
			selectedPiece[0] = null;
		}
		
		return moveResult;
	}
	
	public Square getSquare(int file, int rank, int level)
	{
		return board[file][rank][level];
	}
	
	public void updateAll()
	{
		for (int i = 0; i < dimX; i++) {
			for (int j = 0; j < dimY; j++) {
				for (int k = 0; k < dimZ; k++) {
					if (board[i][j][k] != null) {
						board[i][j][k].setColorMode(1);
					}
				}
			}
		}
	}
	
	public void reset(GameState engine)
	{
		for (int i = 0; i < dimX; i++)
		{
			for (int j = 0; j < dimY; j++)
			{
				for (int k = 0; k < dimZ; k++)
				{
					if (board[i][j][k] != null)
					{
						board[i][j][k].removePiece(null);
						// Odd-level squares are hidden on reset, so setLayout skips them until
						// something makes them visible again.
						if (board[i][j][k].oddLevel) {
							board[i][j][k].visible = false;
						}
					}
				}
			}
		}
		// The board squares are emptied before the game model resets, so the game can place its
		// pieces on empty squares.
		game.reset(this, engine);
	}
	
	public void setLayout(GameState engine, int[][] layout)
	{
		reset(engine);
		
		for (int i = 0; i < layout.length; i++)
		{
			// Columns 0-2 of each row give file, rank and level. Columns 3 and 4 select the piece,
			// and column 5 equal to 0 makes the move visual.
			final Square targetCell = board[layout[i][0]][layout[i][1]][layout[i][2]];
			if (targetCell == null || !targetCell.visible)
				continue;
			
			Board.Piece piece = game.getPieceAt(layout[i][3], layout[i][4]);
			if (piece != null) {
				// Pieces of type 6 are placed as secondary moves. No origin square is given and
				// animation is off.
				move(null, (piece.getType() == 6), false, (layout[i][5] == 0), engine, null, targetCell, piece, false, true);
			}
			else {
				System.out.println("==== NO PIECE RETURNED WHEN SETTING LAYOUT  "
						+ RuleSets.PieceTypeValue.symbols[layout[i][3]]
						+ "  " + layout[i][4]);
				((Board.Piece) null).reportMissing();
			}
		}
	}
	
	public void drawScene(GL10 gl) {
		// The mesh is uploaded before the label renderer prepares its paint.
		squareMesh.upload(gl); // load any unloaded meshes and buffers
		if (labelRenderer != null)
			labelRenderer.initPaint(gl);
	}
	
	public void drawAll(GL10 gl, float bound, float alpha, float animFraction, boolean showCoordinates)
	{
		// Only the interior index range 2..dim-3 is drawn; the two-index margins hold no built
		// squares.
		xIndex = 2;
		while( xIndex < (dimX-2) )
		{
		yIndex = 2;
		while(yIndex < (dimY-2) )
			{
			zIndex = 2;
			while( zIndex < (dimZ-2) )
				{
				if( board[xIndex][yIndex][zIndex] != null )
					{
					board[xIndex][yIndex][zIndex].draw( gl, bound, alpha, animFraction );
					}
				zIndex++;
				}
			yIndex++;
			}
		xIndex++;
		}

		if (showCoordinates)
		{
			// draw the frame squares of each level
			drawLevel(gl, animFraction, 2);
			drawFrame(gl, animFraction, 3);
			for (xIndex = 3; xIndex <= 6; xIndex += 1)
			{
				drawLabel(gl, animFraction, 2, xIndex, 3, true, false);
				drawLabel(gl, animFraction, 7, xIndex, 3, true, false);
			}
			for (xIndex = 3; xIndex <= 6; xIndex += 1)
			{
				drawLabel(gl, animFraction, xIndex, 7, 3, false, false);
				drawLabel(gl, animFraction, xIndex, 2, 3, false, false);
			}
			drawLevel(gl, animFraction, 4);
			drawFrame(gl, animFraction, 5);
			for (xIndex = 5; xIndex <= 8; xIndex += 1)
			{
				drawLabel(gl, animFraction, 2, xIndex, 5, true, false);
				drawLabel(gl, animFraction, 7, xIndex, 5, true, false);
			}
			for (xIndex = 3; xIndex <= 6; xIndex += 1)
			{
				drawLabel(gl, animFraction, xIndex, 9, 5, false, false);
				drawLabel(gl, animFraction, xIndex, 4, 5, false, false);
			}
			drawLevel(gl, animFraction, 6);
			drawFrame(gl, animFraction, 7);
			for (xIndex = 7; xIndex <= 10; xIndex += 1)
			{
				drawLabel(gl, animFraction, 2, xIndex, 7, true, false);
				drawLabel(gl, animFraction, 7, xIndex, 7, true, false);
			}
			for (xIndex = 3; xIndex <= 6; xIndex += 1)
			{
				drawLabel(gl, animFraction, xIndex, 11, 7, false, false);
				drawLabel(gl, animFraction, xIndex, 6, 7, false, false);
			}
			drawLevel(gl, animFraction, 8);
		}
	}
	
	/**
	 * Picks the visible square nearest to the pick point of each level and
	 * returns the one of the level nearest to the focus point.
	 * @param pickedSquare receives the picked square, or null
	 * @return whether the point one board-height below the pick point is
	 *         farther from the focus point
	 */
	public boolean pickSquare(Square[] pickedSquare)
	{
		// The point one board-height below the chosen pick point, used for the return value.
		MatrixHelper.Point3 obscured = new MatrixHelper.Point3();

		controller.intersectPoints(levelPickers, levelOffsets);
		float nearDistance = 0.0f;

		// check each level
		for (int j = 2; j < (dimZ - 2); j++) {
			// find the nearest square to the pick point on level j
			levelSquares[j] = null;
			for (int x = 2; x < (dimX - 2); ++x) {
				for (int y = 2; y < (dimY - 2); ++y)
				{
					if (board[x][y][j] != null) {
						if (board[x][y][j].visible
								&& (levelSquares[j] == null
									|| board[x][y][j].distanceTo(levelPickers[j]) < nearDistance))
						{
							nearDistance = board[x][y][j]
									.distanceTo(levelPickers[j]);
							levelSquares[j] = board[x][y][j];
						}
					}
				}
			}

			// reject the selection if the nearest square does not actually
			// contain the pick point
			if (levelSquares[j] != null && !levelSquares[j].isNear(levelPickers[j])) {
				levelSquares[j] = null;
			}
		}

		// choose the level whose pick point is nearest to the focus point
		boolean occLinear = true;
		Square picked = null;
		for (int k = 2; k < dimZ - 2; ++k)
		{
			if (levelSquares[k] != null)
			{
				// picked == null forces the first level with a hit to win, whatever distance is
				// left from the square search.
				if (picked == null || levelPickers[k].distanceTo(controller.focusPoint) < nearDistance)
				{
					nearDistance = levelPickers[k].distanceTo(controller.focusPoint);
					picked = levelSquares[k];

					// compare with the point one board-height below
					obscured.set(levelPickers[k].coords[0],
							levelPickers[k].coords[1] - boardHeight,
							levelPickers[k].coords[2]);
					occLinear =
							levelPickers[k].distanceTo(controller.focusPoint) < obscured
									.distanceTo(controller.focusPoint);
				}
			}
		}
		pickedSquare[0] = picked;
		return occLinear;
	}

	public Square[][][] getBoard()
	{
		return board;
	}

	/**
	 * Frees the renderer, meshes, styles and squares. The object is not usable afterwards.
	 */
	public void release()
	{
		activePieces = null;
		// board-view pieces and graphics
		if (labelRenderer != null)
			labelRenderer.release(null);
		labelRenderer = null;
		// board styles
		if (squareMesh != null)
			squareMesh.release();
		squareMesh = null;
		if (styleA != null)
			styleA.release();
		styleA = null;
		if (styleB != null)
			styleB.release();
		styleB = null;
		if (board != null)
		{	for (int i = 0; i < board.length; i++)
			{for (int j = 0; j < board[i].length; j++)
				{	for (int k = 0; k < board[i][j].length; k++)
					{if (board[i][j][k] != null)
						board[i][j][k].release();
						// Runs for every index, whether or not a square was released.
						board[i][j][k] = null;
					}
				}
			}
		}
		board = null;
		
		// gameboard model
		game = null;
		
		// temporaries and buffers
		levelSquares = null;
		
		// active views
		controller = null;
	}
}
