/*
 * Precomputes, for every visible square of a 10 by 14 by 11 grid built by
 * BoardRenderer.buildBoard, a full grid of per-square flags recording which piece types of each
 * side relate to it. update() takes one piece type's move table and, for each origin square and
 * each target square, sets the flag when the table entry at the target contains the origin. side
 * selects the dark flags (0), light flags (1), both (2) or none.
 */
package app.engine;

import tellelio.app.TriDChess.BoardRenderer;
import tellelio.app.TriDChess.RuleSets;
import tellelio.app.TriDChess.Square;

public class AttackMap
{
	public PieceAttacks[][][] pieceAttacks;

	/**
	 * Only visible squares get entries; the rest stay null and are skipped by update().
	 */
	public AttackMap()
	{
		Square[][][] board = new Square[10][14][11];
		BoardRenderer.buildBoard(board, 0, null, null, true);
		pieceAttacks = new PieceAttacks[10][14][11];
		for(Square[][] f: board)
		{
			for(Square[] r: f)
			{
				for(Square l: r)
				{
					if(l != null && l.visible)
					{
						pieceAttacks[l.getFile()][l.getRank()][l.getLevel()] = new PieceAttacks(board, l);
					}
				}
			}
		}
	}

	/**
	 * Cost grows with the square of the visible square count, since every origin scans every
	 * target.
	 */
	public void update(MoveNode[][][] table, int piece, int side)
	{
		for(PieceAttacks[][] f: pieceAttacks)
		{
			for(PieceAttacks[] r: f)
			{
				for(PieceAttacks l: r)
				{
					if(l != null)
					{
						l.update(table, piece, side);
					}
				}
			}
		}
	}

	public class PieceAttacks
	{
		public SquareAttacks[][][] squares;
		private int fileIndex, rankIndex, levelIndex;

		PieceAttacks(Square[][][] board, Square from)
		{
			fileIndex = from.getFile();
			rankIndex = from.getRank();
			levelIndex = from.getLevel();
			squares = new SquareAttacks[10][14][11];
			for(Square[][] f: board)
			{
				for(Square[] r: f)
				{
					for(Square l: r)
					{
						if(l != null && l.visible)
						{
							squares[l.getFile()][l.getRank()][l.getLevel()] = new SquareAttacks(l);
						}
					}
				}
			}
		}

		/**
		 * fileIndex, rankIndex and levelIndex are the origin; the flag at index piece is
		 * overwritten, so a later update for the same piece replaces earlier results.
		 */
		public void update(MoveNode[][][] table, int piece, int side)
		{
			for(SquareAttacks[][] f: squares)
			{
				for(SquareAttacks[] r: f)
				{
					for(SquareAttacks l: r)
					{
						if(l != null)
						{
							switch(side)
							{
							case 0:
								l.attackedByDark[piece] = table[l.squareFile][l.squareRank][l.squareLevel].containsSquare(fileIndex, rankIndex, levelIndex);
								break;

							case 1:
								l.attackedByLight[piece] = table[l.squareFile][l.squareRank][l.squareLevel].containsSquare(fileIndex, rankIndex, levelIndex);
								break;

							case 2:
								l.attackedByDark[piece] = table[l.squareFile][l.squareRank][l.squareLevel].containsSquare(fileIndex, rankIndex, levelIndex);
								l.attackedByLight[piece] = table[l.squareFile][l.squareRank][l.squareLevel].containsSquare(fileIndex, rankIndex, levelIndex);
								break;

							default:
								break;
							}
						}
					}
				}
			}
		}
	}

	public class SquareAttacks
	{
		public boolean[] attackedByLight;
		public boolean[] attackedByDark;
		private int squareFile, squareRank, squareLevel;

		/**
		 * Both flag arrays hold one entry per piece type symbol and start false.
		 */
		SquareAttacks(Square onsquare)
		{
			attackedByLight = new boolean[RuleSets.PieceTypeValue.symbols.length];
			attackedByDark = new boolean[RuleSets.PieceTypeValue.symbols.length];
			squareFile = onsquare.getFile();
			squareRank = onsquare.getRank();
			squareLevel = onsquare.getLevel();

			for(boolean v: attackedByLight)
			{
			}
			for(boolean v: attackedByDark)
			{
			}
		}
	}
}
