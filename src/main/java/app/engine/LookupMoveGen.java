/*
 * Generates moves for piece type 6 from precomputed MoveNode trees, choosing the main or alternate
 * tree by BitmapStorage.ruleSet. Each child of the origin's node leads to one target square. A
 * move is added for each of the two getSidePiece slots that is empty there, so one target can
 * yield two moves that differ only in that flag.
 */
package app.engine;

import tellelio.app.TriDChess.BitmapStorage;
import tellelio.app.TriDChess.Square;

import java.io.DataInputStream;

public class LookupMoveGen extends PieceMoves
{
	MoveNode[][][] table;
	MoveNode[][][] altTable;
	MoveNode root, neighbor;

	public LookupMoveGen()
	{
	}

	public PieceMoves load(DataInputStream main, DataInputStream alt)
	{
		table = MoveNode.readTrees(main);
		if(alt != null)
		{
			altTable = MoveNode.readTrees(alt);
		}
		return this;
	}

	@Override
	public Move[] generateMoves(
		Move[] moves, int[] moveCount,
		GameState game,
		Square[][][] board, int side, int kind,
		int f, int r, int l, boolean hasMoved)
	{
		// altTable must be loaded whenever ruleSet is non-zero.
		root = (BitmapStorage.ruleSet == 0) ? table[f][r][l] : altTable[f][r][l];
		// Moves are written into existing Move objects at moveCount[0], growing the array when
		// full, so the caller must keep the returned array.
		for(int x = 0; x < root.children.length; x++)
		{
			neighbor = root.children[x].children[0];
			if(board[neighbor.file][neighbor.rank][neighbor.level].getSidePiece(true) == null)
			{
				if(moveCount[0] == moves.length)
				{
					moves = Move.expandArray(moves, false);
				}
				moves[moveCount[0]].set(
					6,
					side, f, r, l, hasMoved,
					neighbor.file, neighbor.rank, neighbor.level, true, false, 0, 0, false, false);
				moveCount[0]++;
			}
			if(board[neighbor.file][neighbor.rank][neighbor.level].getSidePiece(false) == null)
			{
				if(moveCount[0] == moves.length)
				{
					moves = Move.expandArray(moves, false);
				}
				moves[moveCount[0]].set(
					6,
					side, f, r, l, hasMoved,
					neighbor.file, neighbor.rank, neighbor.level, false, false, 0, 0, false, false);
				moveCount[0]++;
			}
		}

		return moves;
	}

	@Override
	public MoveNode[][][] getAttackTable()
	{
		// Matches the table chosen in generateMoves.
		return BitmapStorage.ruleSet == 0 ? table : altTable;
	}
}
