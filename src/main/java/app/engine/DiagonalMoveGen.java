/*
 * Generates one piece's moves from precomputed MoveNode trees read from a stream, so load() must
 * run before generateMoves() or getAttackTable(). An optional second stream fills altTable, which
 * neither of those methods reads.
 */
package app.engine;

import tellelio.app.TriDChess.Square;

import java.io.DataInputStream;

public class DiagonalMoveGen extends PieceMoves
{
	MoveNode[][][] table;
	MoveNode[][][] altTable;
	private final int[][] directions = new int[][]
	{
		{1, 1, 0},
		{1, -1, 0},
		{-1, 1, 0},
		{-1, -1, 0}
	};

	public DiagonalMoveGen()
	{
	}

	/**
	 * Returns this so loading can be chained.
	 */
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
		// Delegates to collectMoves with the main table regardless of the rule set.
		return MoveNode.collectMoves(moves, moveCount, side, kind, f, r, l, board, table);
	}

	@Override
	public MoveNode[][][] getAttackTable()
	{
		return table;
	}
}
