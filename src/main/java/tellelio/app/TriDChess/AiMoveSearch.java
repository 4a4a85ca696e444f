/*
 * Plays one side of a game, either by running an alpha-beta search on a background worker or by
 * turning a human's square taps into a move. beginTurn starts each turn, and the caller then polls
 * update until it returns true, reading the chosen move from its out-array. release ends the
 * worker and drops every shared reference. In AI mode the worker writes bestMove and searchDone
 * while update reads them on the calling thread, so both are volatile. In human mode update runs a
 * two-step pick: phase 0 selects a piece and fills moveBuffer with its moves, and phase 1 matches
 * a tapped square against them.
 */
package tellelio.app.TriDChess;

import android.os.SystemClock;

import app.engine.AlphaBetaSearch;
import app.engine.AttackMap;
import app.engine.GameState;
import app.engine.Move;
import app.engine.PieceHashValues;
import app.engine.PieceMoves;
import app.engine.TranspositionTable;

public class AiMoveSearch
{
	private AlphaBetaSearch searchEngine = null;
    /**
     * True while no search is pending, and update reports it as moveReady. It starts true and
     * startSearch lowers it until the worker publishes a result.
     */
    private volatile boolean searchDone = true;
    private int mode;
    private int side;
    private int phase = 0;
    private volatile Move bestMove;
    private long startTime;
    private long elapsedMillis;
    /**
     * One-element holder through which computeMoves reports how many entries of moveBuffer are
     * valid; the find calls scan only that many.
     */
    private int[] moveCount = {0};
    /**
     * Filled with Move objects in the constructor; applyMove keeps whatever array computeMoves
     * returns in its place.
     */
    private Move[] moveBuffer = new Move[128];
    /**
     * Set by setElapsed so that the next human beginTurn keeps the restored clock instead of
     * zeroing it.
     */
    private boolean timerReset = false;
    private AttackMap.PieceAttacks[][][] pieceAttacks;
    private PieceHashValues.HashEntry[][][] hashEntries;
    private TranspositionTable transTable;
    private PieceMoves[][] moveGenerators;
    private Move pendingMove;
    private boolean moveReady;
    private BoardRenderer renderer;
    //Sound
    private SoundManager soundPlayer;
    //Thread
    private SearchThread aiThread;
    
    /**
     * Long-lived worker that polls for a job posted by startSearch and runs one engine search per
     * job. It starts itself on construction and loops until clearJob lowers running.
     */
    class SearchThread extends Thread
    {
    		private boolean stopRequested = false;
    		private volatile boolean hasJob = false;
    		private volatile boolean running = false;
        	private int depth;
        	private long timeBudget = 0;
        	private GameState position;
        	private boolean maximizing;
        
        	SearchThread(String name)
        	{
        		super(name);
        		running = true;
        		this.start();
        	}
            public void stopSearch()
            {
            		// After the abort, the worker publishes whatever the search returns, unless a
            		// newer job has been posted in the meantime.
            		stopRequested = true;
            		searchEngine.abort();
            }
        	/**
        	 * May be called while the worker is mid-search; the new job is picked up on the
        	 * worker's next poll after the current search returns.
        	 */
        	public synchronized void startSearch(int plies, long maxMillis, GameState position, boolean maximizing)
        	{
        		this.depth = plies;
        		this.timeBudget = maxMillis;
        		this.position = position;
        		// bestMove is cleared and searchDone lowered before hasJob is raised; a search still
        		// running then drops its result (see run), so update() cannot report it as the new
        		// move.
        		bestMove = null;
        		searchDone = false;
        		hasJob = true;
        		stopRequested = false;
        		this.maximizing = maximizing;
        	}
        	public long getTimeBudget()
        	{
        		return this.timeBudget;
        	}
        	/**
        	 * Lowering running lets run leave its loop after the current search and sleep; release
        	 * then joins the thread.
        	 */
        	public void clearJob()
        	{
        		this.position = null;
        		running = false;
        	}
            @Override
            public void run()
            {
                while(running)
                {
                		if(hasJob)
                		{
                			hasJob = false;
                			// hasJob is cleared before searching, so a startSearch call made
                			// during the search queues another run, and this result is dropped.
                			Move result = searchEngine.search(side, this.position, depth, timeBudget, maximizing);
                			synchronized(this)
                			{
                				// This check runs under the same lock as startSearch, so the
                				// result is either stored before a new job clears bestMove, or the
                				// new job is seen and searchDone stays false.
                				if(!hasJob)
                				{
                					bestMove = result;
                					searchDone = true;
                				}
                			}
                		}
                		try
                		{
                			// Polling interval: a posted job can wait up to about 100 ms before
                			// its search begins.
                			sleep(100);
                		}
                		catch(InterruptedException e)
                		{
                			e.printStackTrace();
                		}
                }
            }
    }
    
	/**
	 * setMode runs before the worker is created, so in AI mode the engine exists before any job
	 * can reach run.
	 */
	AiMoveSearch(AttackMap.PieceAttacks[][][] pieceRegister, PieceHashValues.HashEntry[][][] boardHash, TranspositionTable transTable, PieceMoves[][] moveGenRegister, int modeSet, int sideSet, SoundManager soundPlayerSet)
	{
		this.pieceAttacks=pieceRegister;
		this.hashEntries=boardHash;
		this.transTable = transTable;
		this.moveGenerators=moveGenRegister;
		this.soundPlayer = soundPlayerSet;
		this.setMode(modeSet, sideSet);
		this.aiThread = new SearchThread("TriD-GetAiMove");
		for(int i=0; i<moveBuffer.length; i++)
		{
			this.moveBuffer[i] = new Move();
		}
	}
	public int getMode()
	{
		return this.mode;
	}
	/**
	 * Fills millisMax[0] with the search time budget in AI mode and with 0 otherwise. The returned
	 * time comes from the engine in AI mode and from the clock that update accumulates in human
	 * mode.
	 */
	public long getElapsed(long[] millisMax)
	{
		millisMax[0] = 0;
		if(this.mode==0)
		{
			millisMax[0] = aiThread.getTimeBudget();
			elapsedMillis = this.searchEngine.elapsedTime();
		}
		return this.elapsedMillis;
	}
	public void setMode(int modeSet, int sideSet)
	{
		this.mode = modeSet;
		this.side = sideSet;
		switch(this.mode)
		{
		case 0:
			// The engine is built once and kept across later mode switches; only release nulls it.
			if(searchEngine==null) searchEngine = new AlphaBetaSearch(this.pieceAttacks, this.moveGenerators, this.hashEntries, this.transTable);
			break;
		case 1:
			break;//Human player
		}
	}
	public void beginTurn(int depth, long timeLimit, GameState gameState, BoardRenderer renderer, Board board, ChessGame.GameSettings settings)
	{
		this.renderer = renderer;
		// The clock restarts each turn, except for a human turn right after setElapsed, which
		// resumes from the restored value. For example, setElapsed(4000) followed by beginTurn in
		// mode 1 continues from 4000 ms, and the cleared flag makes the following turn start at 0.
		if(!timerReset || this.mode==0)
		{
			elapsedMillis = 0;
			startTime = SystemClock.uptimeMillis();
		}
		timerReset = false;
		if(this.mode==0)
		{
			//AI
			aiThread.startSearch(depth, timeLimit, gameState, true);
		}
		else if(this.mode==1)
		{
			//Human
			phase = 0;
			// Highlights are refreshed for this side before the first tap of phase 0.
			board.updateHighlights(this.side, gameState, renderer.getBoard());
			if(settings.showThreats[0]) board.showThreatsFor(this.side);
		}
	}
	public void setElapsed(long value)
	{
		timerReset = true;
		elapsedMillis = value;
		startTime = SystemClock.uptimeMillis();
	}
	public boolean update(Board board, Move[] move, GameState gameState, Square currentSquare, Board.Piece currentPiece, Board.Piece[] selectedPiece, ChessGame.GameSettings settings, boolean multiCapture, Move[] searchTree, int[] depthReached)
	{
		moveReady = false;
		searchTree[0] = null;
		if(this.mode==0)
		{
			//AI
			moveReady = searchDone;
			// bestMove stays null and searchDone false from startSearch until the worker
			// publishes, so callers get moveReady false and no move while the search runs.
			move[0] = bestMove;
			if(bestMove != null) soundPlayer.play((bestMove.isCapture) ? 2 : 4);
			// These are read on every poll, including while the search is still running.
			searchTree[0] = searchEngine.principalLine;
			depthReached[0] = searchEngine.depth;
		}
		else if(this.mode==1)
		{
			//Human
			if(SystemClock.uptimeMillis() - startTime > 1000)
			{
				//Pause detected, remove interval for keeping 1 second intervals
				startTime = SystemClock.uptimeMillis();
			}
			// A gap above 1000 ms since the last update is treated as a pause and not counted.
			// With a last update at 10,000, a call at 12,500 restarts startTime at 12,500 and adds
			// almost nothing, while a call at 10,016 adds 16 ms.
			elapsedMillis += SystemClock.uptimeMillis() - startTime;
			startTime = SystemClock.uptimeMillis();
			// Phase 0 waits for a tap that selects a piece. Phase 1 waits for a tap on one of that
			// piece's move targets, or for a tap that re-selects.
			switch(phase)
			{
			case 0:
				if(currentSquare != null)
				{
					if(currentPiece != null && currentPiece.getSide()==this.side)
					{
						this.applyMove(board, gameState, currentSquare, currentPiece, settings, selectedPiece);
						soundPlayer.play(0);
						phase = 1;
					}
					else if(currentSquare.oddLevel && currentPiece == null)
					{
						Board.Piece tmpPiece = currentSquare.getMarker();
						// An empty square on an odd level may carry a marker piece, which can be
						// selected when this side owns it or when BitmapStorage.ruleSet is not 0.
						if(tmpPiece != null && (tmpPiece.getOwnerSide()==this.side || BitmapStorage.ruleSet != 0))
						{
							this.applyMove(board, gameState, currentSquare, tmpPiece, settings, selectedPiece);
							soundPlayer.play(0);
							phase = 1;
						}
					}
				}
				break;
			case 1:
				if(currentSquare != null)
				{
					// Type 6 pieces are matched with findMoveWithSide, which also takes the
					// multiCapture flag; every other type is matched by target file, rank and
					// level alone.
					if(selectedPiece[0].getType() != 6)
					{
						// Only the first moveCount[0] entries of moveBuffer, filled by the last
						// applyMove, are searched.
						pendingMove = Move.findMove(moveBuffer, moveCount[0], currentSquare.getFile(), currentSquare.getRank(), currentSquare.getLevel());
						if(pendingMove != null)
    						{
    							//Chosen one of the moves
    							move[0] = pendingMove;
    							moveReady = true;
    							soundPlayer.play((pendingMove.isCapture) ? 2 : 1);
    							phase = 0;
    						}
    						else
    						{
    							// A tap that matches no move re-selects instead: another piece of
    							// the side to move, or an owned marker, replaces the current
    							// selection and its move list while phase stays 1.
    							if(currentPiece != null && currentPiece.getSide()==gameState.sideToMove)
    							{
    								soundPlayer.play(0);
    								this.applyMove(board, gameState, currentSquare, currentPiece, settings, selectedPiece);
    							}
    							else if(currentSquare.oddLevel && currentPiece == null)
    							{
    								Board.Piece tmpPiece = currentSquare.getMarker();
    								if(tmpPiece != null && (tmpPiece.getOwnerSide()==this.side || BitmapStorage.ruleSet != 0))
    								{
    									soundPlayer.play(0);
    									this.applyMove(board, gameState, currentSquare, tmpPiece, settings, selectedPiece);
    								}
    							}
    						}
					}
					else
					{
						pendingMove = Move.findMoveWithSide(moveBuffer, moveCount[0], currentSquare.getFile(), currentSquare.getRank(), currentSquare.getLevel(), multiCapture);
						if(pendingMove != null)
    						{
    							move[0] = pendingMove;
    							moveReady = true;
    							soundPlayer.play((pendingMove.isCapture) ? 2 : 1);
    							phase = 0;
    						}
						else
						{
							if(currentPiece != null && currentPiece.getSide() == gameState.sideToMove)
							{
								soundPlayer.play(0);
								this.applyMove(board, gameState, currentSquare, currentPiece, settings, selectedPiece);
							}
							else if(currentSquare.oddLevel && currentPiece == null)
							{
								Board.Piece tmpPiece = currentSquare.getMarker();
								if(tmpPiece != null && (tmpPiece.getOwnerSide()==this.side || BitmapStorage.ruleSet != 0))
								{
									soundPlayer.play(0);
									this.applyMove(board, gameState, currentSquare, tmpPiece, settings, selectedPiece);
								}
							}
						}
					}
				}
				break;
			}
		}
		return moveReady;
	}
	/**
	 * Records the piece as selected, redraws the board without highlights and marks the piece with
	 * color mode 2. It then computes the piece's moves into moveBuffer and, when showMoves is on,
	 * marks each target with mode 3, or mode 4 for a capture.
	 */
	private void applyMove(Board board, GameState gameState, Square currentSquare, Board.Piece currentPiece, ChessGame.GameSettings settings, Board.Piece[] selectedPiece)
	{
		//Set selection to the current piece
		selectedPiece[0] = currentPiece;
		//Remove highlights
		renderer.updateAll();
		if(settings.showThreats[0]) board.showThreatsFor(this.side);
		//Highlight selected piece
		if(currentPiece.getType() != 6)
    		{
			currentSquare.setColorMode(2);
		}
		else
		{
			// A type 6 piece covers every square returned by getSquares, so each non-null one is
			// marked.
			for(Square square : currentPiece.getSquares())
			{
				if(square != null) square.setColorMode(2);
			}
		}
		//Compute all possible moves
		moveCount[0] = 0;
		// moveCount is zeroed first so computeMoves fills from the start, and the returned array
		// is kept because it may not be the one passed in.
		moveBuffer = currentPiece.computeMoves(moveBuffer, moveCount, this.side, gameState, renderer.getBoard(), true);
		//Highlight possible move targets
		if(settings.showMoves[0])
		{
			for(int p=0; p<moveCount[0]; p++)
			{
				renderer.getBoard()[moveBuffer[p].toFile][moveBuffer[p].toRank][moveBuffer[p].toLevel].setColorMode((moveBuffer[p].isCapture) ? 4 : 3);
			}
		}
	}
	public void cancelSearch()
	{
		if(this.mode==0)
		{
			aiThread.stopSearch();
		}
	}
	public void release()
	{
		// Ends the worker loop, aborts a search in progress and waits for the worker to return
		// before the engine is freed.
		aiThread.clearJob();
		// abort is repeated on each 10 ms wait, since a search may still be running or may start
		// after clearJob; the loop exits only once the thread has died.
		while(aiThread.isAlive())
		{
			if(searchEngine != null) searchEngine.abort();
			try
			{
				aiThread.join(10);
			}
			catch(InterruptedException e)
			{
				e.printStackTrace();
			}
		}
		if(searchEngine != null) searchEngine.release();
		searchEngine = null;
		aiThread = null;
		pieceAttacks = null;
		hashEntries = null;
		transTable = null;
		moveGenerators = null;
		renderer = null;
		soundPlayer = null;
	}
}
