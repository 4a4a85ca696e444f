/*
 * Runs a negamax alpha-beta search with a transposition table over a private copy of the game,
 * then picks the move to play from the root results. search() waits for any running search, and
 * searchRoot() copies the caller's state and arms the shared timer thread. SearchNode.search()
 * then recurses through one reused node per ply, pushing and undoing moves on that private state.
 * With a time limit the root deepens one ply per pass, and a pass cut short by the timer is merged
 * into the last finished list by copyMoves(). pickMove() then flags checking moves that leave no
 * replies, sorts, and may choose at random among equally scored leading moves.
 */
package app.engine;

import android.os.SystemClock;

import tellelio.app.TriDChess.Board;
import tellelio.app.TriDChess.BoardRenderer;

import java.util.Arrays;
import java.util.Random;

public class AlphaBetaSearch
{
	private SearchNode root;
	private GameState gameState;
	public Move principalLine = new Move();
	private Board board;
	private BoardRenderer renderer;
	private Engine engine;
	/**
	 * Set by abort() from any thread and polled at every node; cleared only at the start of
	 * searchRoot().
	 */
	private volatile boolean aborted;
	public int depth;
	private int score;
	private MoveSorter sorter = new MoveSorter();
	private Move.PriorityComparator priorityComparator = new Move.PriorityComparator();
	private Move.FlagComparator flagComparator = new Move.FlagComparator();
	private Move.KeyComparator keyComparator = new Move.KeyComparator();
	private TranspositionTable transTable;
	private Random random = new Random();
	private TimerThread timer = new TimerThread("TriD-AiAlphaBeta:TimerThread");
	/**
	 * Written by the timer thread and read before each move in SearchNode.search(); reset by
	 * startTimer().
	 */
	private volatile boolean timedOut;
	/**
	 * Scratch list for pickMove's reply generation; generateMoves may return a larger array, which
	 * then replaces this one.
	 */
	private Move[] replyMoves = new Move[128];
	private int[] replyCount = new int[] {0};
	/**
	 * Root moves from the last completed pass, held in Move objects owned here and refilled by
	 * copyFrom rather than replaced.
	 */
	private Move[] rootMoves = new Move[128];
	private int moveCount;
	/**
	 * One node per ply, indexed by nodeDepth; starts with one entry and grows by one whenever
	 * recursion reaches past the end.
	 */
	private SearchNode[] searchNodes = new SearchNode[1];
	private int nodeDepth;
	private int[] rootCount = new int[] {0};
	private int moveIndex;
	/**
	 * True while searchRoot runs; search() spins on it after abort() until a running search
	 * returns.
	 */
	private volatile boolean searching = false;
	/**
	 * One shared element, so the game state, renderer and engine all see the same debug flag.
	 */
	private boolean[] debugFlags = new boolean[] {false};
	private Move scratchMove = new Move();
	/**
	 * These four are set on each call by search(); iterative is also turned off when no time limit
	 * is given.
	 */
	private boolean iterative = false;
	private boolean useTableMove = false;
	private boolean ttEarlyCut = false;
	private boolean useHintMove = false;

	/**
	 * Builds a private board, renderer, engine and game state that share debugFlags, while the
	 * transposition table is shared with the caller; every Move and SearchNode slot is allocated
	 * up front so the search reuses them.
	 */
	public AlphaBetaSearch(	AttackMap.PieceAttacks[][][] pieceAttacks, PieceMoves[][] moveGenerators,
							PieceHashValues.HashEntry[][][] hashEntries, TranspositionTable transTable)
	{
		this.transTable = transTable;
		board = new Board(moveGenerators);
		renderer = new BoardRenderer(debugFlags, board, hashEntries);
		engine = new Engine(debugFlags, pieceAttacks, board.getPieceMoves(), hashEntries);
		this.gameState = new GameState(debugFlags, board, renderer, pieceAttacks, engine.getGameState(), false, null);
		this.gameState.resetGame();
		this.principalLine.fromLevel = this.principalLine.fromRank = this.principalLine.fromFile = 0;
		for(int c = 0; c < searchNodes.length; c++)
		{
			searchNodes[c] = new SearchNode();
		}
		for(int c = 0; c < replyMoves.length; c++)
		{
			replyMoves[c] = new Move();
		}
		for(int c = 0; c < rootMoves.length; c++)
		{
			rootMoves[c] = new Move();
		}
	}

	/**
	 * Returns an index into rootMoves. Each move is tried on the game state, and if it leaves the
	 * opponent in check with zero generated replies it gets isDefended; the list is then ordered
	 * by flagComparator. forSide is the mover, opSide the side whose replies are counted.
	 */
	private int pickMove(boolean forAi, int forSide)
	{
		int opSide = forSide == 0 ? 1 : 0;
		int bestone = 0;

		for(int x = 0; x < moveCount; x++)
		{
			rootMoves[x].isDefended = false;
			gameState.pushMove(rootMoves[x]);
			if(gameState.inCheck)
			{
				replyMoves = board.generateMoves(replyMoves, replyCount, opSide, gameState, renderer.getBoard());
				rootMoves[x].isDefended = replyCount[0] == 0;
			}
			gameState.undoMove();
		}

		Arrays.sort(rootMoves, 0, moveCount, flagComparator);
		if(forAi)
		{
			// Walks bestone along a run of equal scores, stopping at an isDefended move or before
			// a move that is hanging, a sacrifice after a non-sacrifice, or piece type 6 after
			// another type. Example: scores 50, 50, 40 with no flags stop at 1, because 50 differs
			// from 40.
			for(; bestone < moveCount - 1 && 
				rootMoves[bestone].score == rootMoves[bestone + 1].score &&
				!rootMoves[bestone].isDefended &&
				!rootMoves[bestone + 1].isHanging &&
				(rootMoves[bestone].isSacrifice || !rootMoves[bestone + 1].isSacrifice) &&
				(rootMoves[bestone].pieceType == 6 || rootMoves[bestone + 1].pieceType != 6); bestone++);
			if(bestone > 0)
			{
				// nextInt(bestone + 1) yields 0..bestone: a run that stopped at index 2 gives
				// index 0, 1 or 2.
				bestone = random.nextInt(bestone + 1);
			}
		}
		return bestone;
	}

	/**
	 * Returns the chosen root move, or null when aborted or when no root move was loaded;
	 * outScore[0] receives a score only in iterative mode, from the last finished pass.
	 */
	private Move searchRoot(int side, GameState bd, int depth, long thinkMs, int alpha, int beta, int[] outScore)
	{
		searching = true;
		moveCount = 0;
		nodeDepth = 0;
		aborted = false;
		// All pushMove/undoMove calls below act on this.gameState, not on bd.
		gameState.copyFrom(bd);
		// thinkMs 0 makes the deadline unreachable, and below it also switches to a single
		// fixed-depth pass.
		timer.startTimer(thinkMs);

		if(thinkMs == 0)
		{
			iterative = false;
		}

		// Cutoff moves remembered from an earlier search are cleared; within this search they
		// carry over from one pass to the next.
		for(int x = 0; x < searchNodes.length; x++)
		{
			searchNodes[x].hintMove = -1;
		}

		if(iterative)
		{
			// Passes 1 to depth-1; only the first (x == 1) generates root moves, while later
			// passes re-sort the list left in searchNodes[0].
			for(int x = 1; x <= depth - 1; x++)
			{
				if(!aborted && !timedOut)
				{
					score = searchNodes[0].search(	x == 1, x, true, side, 1, alpha, beta,
													rootCount, side, scratchMove);
					if(!timedOut)
					{
						// A finished pass replaces the root list and records its depth; for depth
						// 4 this loop runs passes 1, 2 and 3 and leaves this.depth at 3.
						loadRootMoves(searchNodes[0].moves, rootCount[0]);
						outScore[0] = score;
						this.depth = x;
					}
					else
					{
						// The last counted root move may have been cut short by the timer, so
						// rootCount[0] - 1 leaves it out of the merge.
						copyMoves(searchNodes[0].moves, rootCount[0] - 1, side);
					}
				}
				else
				{
					break;
				}
			}
			if(!timedOut)
			{
				// Final pass at full depth; ++this.depth turns the 3 from the example above into
				// 4.
				score = searchNodes[0].search(depth <= 1, depth, true, side, 1, alpha, beta,
												rootCount, side, scratchMove);
				if(!timedOut)
				{
					++this.depth;
					loadRootMoves(searchNodes[0].moves, rootCount[0]);
					outScore[0] = score;
				}
				else
				{
					copyMoves(searchNodes[0].moves, rootCount[0] - 1, side);
				}
			}
		}
		else
		{
			// Fixed-depth mode runs one generating pass, and its list is loaded even if aborted,
			// though the null return below then discards it.
			score = searchNodes[0].search(true, depth, true, side, 1, alpha, beta, rootCount, side, scratchMove);
			loadRootMoves(searchNodes[0].moves, rootCount[0]);
			this.depth = depth;
		}

		Move ret;
		if(!aborted && moveCount != 0)
		{
			int m = pickMove(true, side);
			searching = false;
			ret = rootMoves[m];
		}
		else
		{
			searching = false;
			ret = null;
		}

		return ret;
	}

	/**
	 * Copies amt moves into rootMoves, growing the array first; moveCount is set so pickMove sees
	 * exactly these moves.
	 */
	private void loadRootMoves(Move[] moves, int amt)
	{
		for(; rootMoves.length < amt;)
		{
			rootMoves = Move.expandArray(rootMoves, false);
		}

		moveCount = amt;
		moveIndex = 0;
		for(; moveIndex < amt; moveIndex++)
		{
			rootMoves[moveIndex].copyFrom(moves[moveIndex]);
		}
	}

	/**
	 * Merges the first amt moves of an interrupted pass into the root list by key, keeping the
	 * older entry for any move flagged hanging or absent from src.
	 */
	private void copyMoves(Move[] src, int amt, int pSide)
	{
		// A first pass cut short leaves no root list; its generated moves stand in for one.
		if(moveCount == 0) loadRootMoves(src, searchNodes[0].moveCount[0]);
		// Root keys are re-encoded for pSide so they match keys the interrupted pass encoded the
		// same way.
		for(int x = 0; x < moveCount; x++)
		{
			rootMoves[x].encode(pSide == 0);
		}

		for(int x = 0; x < amt; x++)
		{
			for(int c = 0; c < moveCount; c++)
			{
				if(src[x].key == rootMoves[c].key)
				{
					if(!src[x].isHanging)
					{
						rootMoves[c].copyFrom(src[x]);
					}
					break;
				}
			}
		}
	}

	/**
	 * Public entry point: enables hint and table move ordering and deepening, optionally early
	 * table cutoffs, stops and waits for any running search, then searches the window -99999999 to
	 * 99999999.
	 */
	public Move search(int side, GameState bd, int depth, long thinkMs, boolean earlyTT)
	{
		useHintMove = true;
		useTableMove = true;
		ttEarlyCut = earlyTT;
		iterative = true;
		abort();
		while(searching);
		this.depth = 0;
		return searchRoot(side, bd, depth, thinkMs, -99999999, 99999999, new int[1]);
	}

	public void abort()
	{
		aborted = true;
	}

	/**
	 * Polls the clock every 100 ms and raises timedOut once the deadline passes, so a timeout can
	 * be noticed up to about 100 ms late; it starts on construction and loops until stopTimer().
	 */
	class TimerThread extends Thread
	{
		// attributes
		private long startTime, deadline;
		private boolean armed = false;
		private boolean mainLoop = true;

		TimerThread(String name)
		{
			super(name);
			start();
		}

		/**
		 * Milliseconds since the last startTimer(), on the uptime clock, which does not advance
		 * during deep sleep.
		 */
		public long elapsedMillis()
		{
			return SystemClock.uptimeMillis() - startTime;
		}

		public void startTimer(long milliseconds)
		{
			startTime = SystemClock.uptimeMillis();
			if(milliseconds == 0)
			{
				deadline = Long.MAX_VALUE;
			}
			else
			{
				deadline = startTime + milliseconds;
			}
			timedOut = false;
			armed = true;
		}

		public void stopTimer()
		{
			mainLoop = false;
		}

		@Override
		public void run()
		{
			while(mainLoop)
			{
				// armed is cleared after firing, so timedOut is raised once per startTimer().
				if(armed && SystemClock.uptimeMillis() > deadline)
				{
					timedOut = true;
					armed = false;
				}
				try
				{
					sleep(100);
				}
				catch(InterruptedException ex)
				{
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Drops every reference and ends the timer loop; the instance cannot search afterwards.
	 */
	public void release()
	{
		for(int c = 0; c < rootMoves.length; c++)
		{
			rootMoves[c] = null;
		}
		for(int c = 0; c < replyMoves.length; c++)
		{
			replyMoves[c] = null;
		}
		for(int c = 0; c < searchNodes.length; c++)
		{
			searchNodes[c].release();
			searchNodes[c] = null;
		}
		searchNodes = null;
		board.release();
		board = null;
		renderer.release();
		renderer = null;
		gameState.release();
		gameState = null;
		engine.release();
		engine = null;
		transTable = null;
		timer.stopTimer();
		timer = null;
	}

	public long elapsedTime()
	{
		return timer.elapsedMillis();
	}

	/**
	 * State for one ply; fields are reused across calls, so hintMove and the move list persist
	 * between visits at the same depth.
	 */
	private class SearchNode
	{
		private Move[] moves = new Move[128];
		private byte bound;
		private int nodeScore, bestScore, bestMove, childSign, childSide, tableMove;
		private byte resultBound;
		private int storedScore;
		private boolean cutoff;
		private int scanIndex;
		/**
		 * Single-element arrays act as out parameters for computeHash and generateMoves.
		 */
		private int[] hashKey = new int[1], moveCount = new int[] {0};
		private long hashFull[] = new long[1];
		private int hintMove = -1;
		private int[] childCounts = new int[1];

		SearchNode()
		{
			for(int h = 0; h < moves.length; h++)
			{
				moves[h] = new Move();
			}
		}

		// methods
		private SearchNode[] growNodes(SearchNode[] array, Board board, BoardRenderer renderer)
		{
			SearchNode[] narr = new SearchNode[array.length + 1];
			System.arraycopy(array, 0, narr, 0, array.length);
			for(int x = array.length; x < narr.length; x++)
			{
				narr[x] = new SearchNode();
			}
			return narr;
		}

		/**
		 * Negamax: returns the score from the mover's view, with sign flipping between plies, and
		 * sets outCount[0] to the number of moves searched. pv false reuses the existing move list
		 * instead of generating one, and children are always called with true. prevMove is the
		 * parent's move, which this node flags.
		 */
		public int search(
			boolean pv, int depth, boolean root, int side, int sign, int alpha, int beta, int[] outCount,
			int aiSide, Move prevMove)
		{
			int score;

			if(aborted)
			{
				score = 0;
			}
			else
			{
				outCount[0] = 0;
				if(depth == 0)
				{
					// Leaf: the evaluation is from aiSide's view, and sign turns it into the
					// mover's view.
					score = board.evaluate(gameState, aiSide) * sign;
				}
				else
				{
					board.computeHash(hashKey, hashFull, gameState);
					if(pv)
					{
						moves = board.generateMoves(moves, moveCount, side, gameState, renderer.getBoard());
					}
					if(moveCount[0] != 0)
					{
						tableMove = 0;
						// The shallow probe only supplies an ordering move; the deep probe below
						// may end the node.
						if(transTable.probeShallow(hashKey[0], hashFull[0], depth))
						{
							tableMove = transTable.current.move;
						}

						for(scanIndex = 0; scanIndex < moveCount[0]; scanIndex++)
						{
							moves[scanIndex].encode(side == 0);
							moves[scanIndex].isForcing = !pv;
							// The node's last cutoff move and the table's move are flagged before
							// sorting with priorityComparator.
							moves[scanIndex].isHintMove = useHintMove && hintMove != -1 && hintMove == moves[scanIndex].key;
							moves[scanIndex].isTableMove = useTableMove && tableMove != 0 && tableMove == moves[scanIndex].key;
						}

						sorter.sort(moves, moveCount[0], priorityComparator);
						storedScore = -99999999;
						cutoff = false;
						if(transTable.probeDeep(hashKey[0], hashFull[0], depth) && ttEarlyCut)
						{
							// Table scores are stored from side 0's view, so side 1 negates them
							// back.
							nodeScore = (side == 0 ? 1 : -1) * transTable.current.score;
							// stored bound: 0 exact, 1 failed high, 2 failed low
							if(transTable.current.bound == 0)
							{
								cutoff = true;
							}
							else if(!root && transTable.current.bound == 2 && nodeScore <= alpha)
							{
								cutoff = true;
							}
							else if(!root && transTable.current.bound == 1 && nodeScore >= beta)
							{
								cutoff = true;
								// A fail-high table hit marks the parent's move as refuted, as a
								// fail-high found by searching does.
								prevMove.isHanging = true;
							}
						}
						if(cutoff)
						{
							resultBound = transTable.current.bound;
							storedScore = nodeScore;
							// At the root the node returns only if the table's move is among the
							// generated ones, moving it to slot 0 with outCount 1 so the caller
							// loads just that move; otherwise the full search runs.
							if(root)
							{
								for(scanIndex = 0; scanIndex < moveCount[0]; scanIndex++)
								{
									if(transTable.current.move != 0 &&
										transTable.current.move == moves[scanIndex].key)
									{
										Move hit = moves[scanIndex];
										moves[scanIndex] = moves[0];
										moves[0] = hit;
										outCount[0] = 1;
										return nodeScore;
									}
								}
							}
							else
							{
								outCount[0] = 1;
								return nodeScore;
							}
						}

						outCount[0] = 0;
						bound = 2;
						score = -99999999;
						childSign = sign * -1;
						childSide = side == 0 ? 1 : 0;
						bestMove = 0;
						// nodeDepth indexes the child's node; the early returns above come before
						// this increment, so it stays balanced.
						nodeDepth++;
						if(nodeDepth >= searchNodes.length)
						{
							searchNodes = growNodes(searchNodes, board, renderer);
						}
						// Timeout and abort are checked before each move, so a child already
						// running finishes through its own checks and returns a partial score.
						for(scanIndex = 0; scanIndex < moveCount[0] && !aborted && !timedOut; scanIndex++)
						{
							if(root)
							{
								// principalLine tracks the root move currently being searched.
								principalLine.copyFrom(moves[scanIndex]);
							}
							moves[scanIndex].isSacrifice = false;
							moves[scanIndex].isHanging = false;
							gameState.pushMove(moves[scanIndex]);
							moves[scanIndex].score = -searchNodes[nodeDepth].search(
								true, depth - 1, false, childSide, childSign, -beta, -alpha, childCounts, aiSide, moves[scanIndex]);
							gameState.undoMove();
							outCount[0]++;
							// The parent's move takes isSacrifice from whichever reply was
							// searched last.
							prevMove.isSacrifice = moves[scanIndex].isCapture;
							if(moves[scanIndex].score > score)
							{
								score = moves[scanIndex].score;
								bestMove = moves[scanIndex].key;
							}
							// If no move raises alpha, bound stays 2.
							if(moves[scanIndex].score > alpha)
							{
								alpha = moves[scanIndex].score;
								bound = 0;
							}
							// Fail high: the refuting move becomes this node's hint for its next
							// visit at this ply, and the parent's move is flagged hanging.
							if(score >= beta)
							{
								hintMove = moves[scanIndex].key;
								bound = 1;
								prevMove.isHanging = true;
								break;
							}
						}
						// A timed-out or aborted score is partial, so it is not stored.
						if(!timedOut && !aborted)
						{
							// Stored from side 0's view, with bestMove 0 when no move scored above
							// -99999999.
							transTable.store(hashKey[0], hashFull[0],
											(side == 0 ? 1 : -1) * score,
											depth, bestMove, bound, false);
						}
						nodeDepth--;
					}
					else
					{
						// No generated moves: the position is evaluated statically from aiSide's
						// view.
						score = board.evaluate(gameState, aiSide) * sign;
					}
				}
			}

			return score;
		}

		public void release()
		{
			moves = null;
		}
	}
}
