/*
 * Holds fixed game tables as static arrays: a starting layout of 36 rows, label characters,
 * promotion choices, faction names, and per-type values with symbols. No code runs here, so other
 * classes depend on the order and length of each array.
 */
package tellelio.app.TriDChess;

public class RuleSets {
	
	/**
	 * Each of the 36 rows has six integers; the last is 0 in every row and the fifth is 0 or 1.
	 */
	public static class PieceTable {
		// initial setup, one row per piece
		public final static int[][] table = { 
			{ 3, 10, 7, 6, 0, 0 },
			{ 6, 10, 7, 6, 0, 0 },
			{ 3, 3, 3, 6, 1, 0 },
			{ 6, 3, 3, 6, 1, 0 },
			{ 6, 11, 8, 0, 0, 0 },
			{ 6, 2, 4, 0, 1, 0 },
			{ 3, 11, 8, 1, 0, 0 },
			{ 2, 10, 8, 5, 0, 0 },
			{ 3, 10, 8, 5, 0, 0 },
			{ 6, 10, 8, 5, 0, 0 },
			{ 7, 10, 8, 5, 0, 0 },
			{ 3, 9, 7, 5, 0, 0 },
			{ 4, 9, 7, 5, 0, 0 },
			{ 5, 9, 7, 5, 0, 0 },
			{ 6, 9, 7, 5, 0, 0 },
			{ 4, 10, 7, 2, 0, 0 },
			{ 5, 10, 7, 2, 0, 0 },
			{ 3, 10, 7, 3, 0, 0 },
			{ 6, 10, 7, 3, 0, 0 },
			{ 2, 11, 8, 4, 0, 0 },
			{ 7, 11, 8, 4, 0, 0 },
			{ 3, 2, 4, 1, 1, 0 },
			{ 2, 3, 4, 5, 1, 0 },
			{ 3, 3, 4, 5, 1, 0 },
			{ 6, 3, 4, 5, 1, 0 },
			{ 7, 3, 4, 5, 1, 0 },
			{ 3, 4, 3, 5, 1, 0 },
			{ 4, 4, 3, 5, 1, 0 },
			{ 6, 4, 3, 5, 1, 0 },
			{ 5, 4, 3, 5, 1, 0 },
			{ 4, 3, 3, 2, 1, 0 },
			{ 5, 3, 3, 2, 1, 0 },
			{ 3, 3, 3, 3, 1, 0 },
			{ 6, 3, 3, 3, 1, 0 },
			{ 2, 2, 4, 4, 1, 0 },
			{ 7, 2, 4, 4, 1, 0 },
		};
	}
	
	/**
	 * Indexes 0 and 1 hold '_' in all three arrays, so real labels start at index 2: FILES[2] is
	 * 'a', RANKS[2] is '1', DIGITS[2] is '0' and DIGITS[11] is '9'.
	 */
	public static class Labels {
		public final static char FILES[] = new char[] { '_','_','a','b','c','d','e','f' };
		public final static char DIGITS[] = new char[] { '_','_','0','1','2','3','4','5','6','7','8','9' };
		public final static char RANKS[] = new char[] { '_','_','1','2','3','4','5','6','7' };
	}

	/**
	 * The constants equal the indexes of the same letters in PieceTypeValue.symbols (Q 1, B 2, N
	 * 3, R 4); order and names run in parallel, so names[i] labels order[i].
	 */
	public static class Promotions {
		public final static int Q = 1;
		public final static int N = 3;
		public final static int R = 4;
		public final static int B = 2;
		public final static int[] order = new int[] { Q, N, R, B };
		public final static String names[] = new String[] { "Queen", "Knight", "Rook", "Bishop" };
	}

	public static class Factions {
		public final static String names[] = new String[] { "Federation", "TDCL", "Meder" };
	}

	/**
	 * values and symbols are parallel, seven entries each: index 4 pairs 'R' with 510, and 'P' and
	 * 'L' both score 100.
	 */
	public static class PieceTypeValue {
		public final static int values[] = new int[] {1000,880,333,320,510,100,100};
		public final static char symbols[] = new char[] { 'K', 'Q', 'B', 'N', 'R', 'P', 'L' };
	}
	
}
