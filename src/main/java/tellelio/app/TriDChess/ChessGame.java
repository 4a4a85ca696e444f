/*
 * Runs a three-dimensional chess game on Android, from building its engine, board and AI players
 * to turning touch input into moves, takebacks, pawn promotion and move review. advanceInit builds
 * the objects one step per call and must finish before update or draw run; createVbos then sets up
 * GL resources and the promotion menu. Each frame, update sends touch input to the header, ribbon
 * menu, review footer or promotion menu, then handleInput moves the game state machine forward one
 * step. Most boolean settings are one-element arrays shared by reference with the header, ribbon
 * buttons and sound player, and are saved to SharedPreferences on a background thread.
 */
package tellelio.app.TriDChess;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.SystemClock;
import android.util.Log;

import app.engine.AttackMap;
import app.engine.Engine;
import app.engine.GameState;
import app.engine.Move;
import app.engine.PieceHashValues;
import app.engine.TranspositionTable;

import javax.microedition.khronos.opengles.GL10;

public class ChessGame{
	/**
	 * One-element flag passed by reference to every collaborator built here, so changing debug[0]
	 * affects them all.
	 */
	private boolean[] debug; 
	private PieceHashValues.HashEntry[][][] boardHash;
	private TriDChessActivity.AppContext activity;
	
	private SceneState view;
	private GameListDialog gameManager;
	private SoundManager soundPlayer;
	
	private Board chessSet;
	private BoardRenderer chessBoard;
	private Board.Piece pickedPiece;
	/**
	 * Out-parameter handed to the player on each poll so it can leave a hint piece; clearHints and
	 * reset null it.
	 */
	private Board.Piece[] pendingHints = new Board.Piece[1];
	private GameSetupScreen.OptionList promotionMenu;
	private TurnHeaderRenderer header;
	private FooterBar reviewFooter;
	private DismissMessage spinBoard;
	private Engine shadowGame;
	private GameState gameState;
	
	/**
	 * Both fields point at the one table made in the constructor, so the two players share it.
	 */
	private TranspositionTable transTableZero, transTableOne;
	/**
	 * startGame gives index 1 the blackPlayer mode and index 0 the whitePlayer mode;
	 * gameState.sideToMove picks the one polled.
	 */
	private AiMoveSearch[] players = new AiMoveSearch[2];
	private TriDRibbon.RibbonMenu controlPanel;
	private Square hoveredSquare;
	/**
	 * Request code returned by update: 0 nothing, 1 leaving (searches cancelled, times saved), 2
	 * for ribbon selection 3, 3 review entered, 4 review left.
	 */
	private int action;
	/**
	 * timeFraction rises from 0 to 1 over 400 ms after startAnimation; animFraction is what draw
	 * passes on, scaled to 30% while the promotion menu is open.
	 */
	private float timeFraction, animFraction;
	private boolean animating, hasMove, pendingInput;
	/**
	 * Receives the mover's chosen move and keeps it after it is pushed, so state 13 can set its
	 * promotion piece and push it again.
	 */
	private Move[] bestMove = new Move[1];
	private boolean needsRebuild = false;
	/**
	 * Boolean options sit in one-element arrays so that components holding the array see changes
	 * without being told.
	 */
	public class GameSettings{
		boolean[] showThreats = {true};
		boolean[] playSound = {true};
		boolean[] showStars = {true};
		boolean[] showMoves = {true};
		boolean[] showCoordinates = {false};
		boolean[] showCaptures = {false};
		boolean[] showCapturedPieces = {true};
		float   boardAlpha = 0.8f;
		int playAsPlayer;
		int plies;
		int maxTime;
		int ruleSet;
	};
	private GameSettings settings = new GameSettings();
	/**
	 * Index of the next advanceInit step; incremented on every call.
	 */
	private int initStep;
	/**
	 * Zero means no timed animation is running, and timeFraction stays at 1.
	 */
	private long animStartTime = 0;
	private String statusText;
	/**
	 * handleInput state: 0 start, 1 wait for animation, 7 end-of-game check, 3 begin turn, 4 poll
	 * player, 6 show result, 5 idle after game end (no case), 8 enter review, 9 review idle, 10
	 * and 11 review steps, 12 and 13 promotion, 2 takeback.
	 */
	private int state = 0;
	/**
	 * One-element arrays used as out-parameters; plyHolder and timeHolder carry the search depth
	 * and time limit to the players and to saved games.
	 */
	private int[] plyHolder = new int[1], 
			countHolder = {0}, 
			outHolder = new int[1],
			selectionOut = new int[1], 
			moveOut = new int[1],
			plyOut = new int[1];
	private long[] timeHolder = new long[1], 
			elapsedHolder = new long[1];
	private boolean[] boolOut = new boolean[1], flagOut = new boolean[1];
	private boolean inReview = false,
			reviewPending = false, promotionOpen = false;
	/**
	 * pickedSquare receives pickSquare's result; lastHovered remembers the square coloured mode 2
	 * so it can be set back to mode 1 when another is highlighted.
	 */
	private Square lastHovered = null, pickedSquare[] = {null};
	private float[] fractionHolder = new float[1];
	/**
	 * 128 preallocated moves filled by generateMoves in state 7.
	 */
	private Move[] moveList = new Move[128], moveHolder = new Move[1];

	
	/**
	 * Writes every setting to the preferences file off the caller's thread. It starts itself in
	 * its constructor after the context field is set, so creating one is enough; finished turns
	 * true only after the commit.
	 */
	class SaveGameThread extends Thread{
		public boolean finished = false;
		// Taken before the thread starts, since cleanUp may drop activity while it runs.
		private Context context = activity.context;
		SaveGameThread(String name){
			super(name);
			start();
		}
		@Override
		public void run(){
			if(debug[0])
		    	Log.d("TriDChess","*****ChessGame.SaveGamePreferences.run()");

			// commit blocks until the write completes, which here holds up only this thread.
			SharedPreferences.Editor editor = context.getSharedPreferences("TriDChessGamePreferences", Context.MODE_PRIVATE).edit();
			editor.putBoolean("mShowThreats", settings.showThreats[0]);
			editor.putBoolean("mPlaySound", settings.playSound[0]);
			editor.putBoolean("mShowMoves", settings.showMoves[0]);
			editor.putBoolean("mShowStars", settings.showStars[0]);
			editor.putBoolean("mShowCoordinates", settings.showCoordinates[0]);
			editor.putFloat("mChessBoardAlpha", settings.boardAlpha);
			editor.putBoolean("mShowCaptures", settings.showCaptures[0]);
			editor.putBoolean("mShowCapturedPieces", settings.showCapturedPieces[0]);
			editor.putInt("mPlies", settings.plies);
			editor.putInt("mMaxTime", settings.maxTime);
			editor.putInt("mPlayAsPlayer", settings.playAsPlayer);
			editor.putInt("mRuleSet", settings.ruleSet);
			editor.commit();
			finished = true;
	    }
	}
	private SaveGameThread settingsSaver;
	
	/**
	 * Only stores collaborators; the board, engine, renderers and players are built later by
	 * advanceInit.
	 */
	ChessGame(boolean[] debugFlag, SceneState view_, PieceHashValues.HashEntry[][][] boardHash_, GameListDialog gameManager_, SoundManager soundPlayer_, TriDChessActivity.AppContext activity_){
	    if(debugFlag[0])
	    	Log.d("TriDChess","ChessGame() - start");
	    
	    debug = debugFlag;
		view = view_;
		gameManager = gameManager_;
		soundPlayer = soundPlayer_;
		// Passing the array rather than its value lets later loadSettings and setBoolSetting
		// changes switch sound on or off.
		soundPlayer.setEnabled(settings.playSound);
		activity = activity_;
		boardHash = boardHash_;
		transTableOne = transTableZero = new TranspositionTable(debug);
		initStep = 0;
        
		// generateMoves may return a different array, which replaces this one in state 7.
		for(int loop = 0; loop < moveList.length; loop++)
			moveList[loop] = new Move();
		
		if(debugFlag[0])
		    Log.d("TriDChess","ChessGame() - complete");
	}
	
	/**
	 * Only key 3 (board alpha) is known; any other key leaves value[0] as given and returns it.
	 */
	public float getFloatSetting(int which, float[] value){
		switch(which){
			case 3: // board alpha
				value[0] = settings.boardAlpha;
				break;
		}
		return value[0];
	}
	/**
	 * Uses the same keys as setIntSetting; an unknown key returns value[0] unchanged.
	 */
	public int getIntSetting(int which, int[] value){
		switch(which){
			case 6: value[0] = settings.playAsPlayer; break;
			case 7: value[0] = settings.plies; break;
			case 8: value[0] = settings.maxTime; break;
			case 11: value[0] = settings.ruleSet; break;
		}
		return value[0];
	}
	// runs one initialisation step per call and returns the progress, or -1 when done
	public float advanceInit(){
		float progress;
		switch(initStep){
		default:
			boardHash = null;
			kingAttack = null;
			progress = -1;
			break;
		case 9:
			loadSettings();
			gameState.loadGameState();
			progress = 1.00f;
			break;
		case 0:
			loadSettings();
			// Builds the ribbon menu without the rebuild flag, so its GL setup is left to
			// createVbos.
			init(false, soundPlayer); 
			progress = 0.0f;
			break;
		case 1:
			if(debug[0])
			    Log.d("TriDChess","ChessGame.initObjects() - new ChessSet");	
			chessSet = new Board(Theme.PiecePalettes.piecePalettes[0], new MeshModel.Material(Theme.Materials.shinyWhite), view, activity);
			progress = 0.44f;
			break;
		case 2: 
			if(debug[0])
			    Log.d("TriDChess","ChessGame.initObjects() - new ChessBoard");	
			chessBoard = new BoardRenderer(debug, chessSet, view, boardHash, activity.context);
			progress = 0.44f;
			break;
		case 3: 
			if(debug[0])
			    Log.d("TriDChess","ChessGame.initObjects() - new KingAttack");	
			kingAttack = new AttackMap();
			progress = 0.52f;
			break;
		case 4:
			BitmapStorage.ruleSet = 1;	    
			if(debug[0])
			    Log.d("TriDChess","ChessGame.initObjects() - mChessSet.findKingAttacks()");	
			chessSet.findKingAttacks(kingAttack);
			progress = 0.96f;
			break;
		case 5: 
			 if(debug[0])
			     Log.d("TriDChess","ChessGame.initObjects() - new ShadowGame");	
			 shadowGame = new Engine(debug, kingAttack.pieceAttacks, chessSet.getSnapshot(), boardHash);
			 progress = 0.96f;
			 break;
		case 6:
			if(debug[0])
	    	   Log.d("TriDChess","ChessGame.initObjects() - new GameState");	
			gameState = new GameState(debug, chessSet, chessBoard, kingAttack.pieceAttacks, shadowGame.getGameState(), true, activity);
			progress = 0.96f;
			break;
		case 7: 
			if(debug[0])
			    Log.d("TriDChess","ChessGame.initObjects() - new TriDGameHeader");	
			header = new TurnHeaderRenderer(debug, view, chessSet, settings.showCaptures, soundPlayer);
			if(debug[0])
			    Log.d("TriDChess","ChessGame.initObjects() - new TriDReviewFooter");	
			reviewFooter = new FooterBar(debug, view, soundPlayer);
			progress = 1.00f;
			break;
		case 8: 
			if(debug[0])
			    Log.d("TriDChess","ChessGame.initObjects() - new TriDPlayer");
			players[1] = new AiMoveSearch(kingAttack.pieceAttacks, boardHash, transTableOne, chessSet.getSnapshot(), 1, 1, soundPlayer);
			players[0] = new AiMoveSearch(kingAttack.pieceAttacks, boardHash, transTableZero, chessSet.getSnapshot(), 1, 0, soundPlayer);
			if(debug[0])
			    Log.d("TriDChess","ChessGame.initObjects() - new TriDSpinBoard");	
			spinBoard = new DismissMessage(debug, view, soundPlayer);
			progress = 1.00f;
			break;
		}
		initStep++;
		return progress;
	}
	/**
	 * Held here only during initialization; advanceInit's default case clears it.
	 */
	private AttackMap kingAttack;
	
	// returns 0, or a request code (1-4) for the caller
	public int update(long timeMsec, TouchController.TouchState inputState){
		action = 0;
		
		// Example: 200 ms after startAnimation timeFraction is 200/400 = 0.5; beyond 400 ms it is
		// clamped to 1 and the animation timer cleared.
		if(animStartTime != 0){
			timeFraction = (float)(SystemClock.uptimeMillis() - animStartTime) / 400; 
			if(timeFraction > 1f){
				animStartTime = 0;
				timeFraction = 1;
			}
		}else{
			timeFraction = 1;
		}
		
		animating = chessSet.animate(timeMsec);

		spinBoard.update(timeMsec, inputState);
		
		// A header tap flips showCaptures and saves it, except while the promotion menu is open.
		if(!promotionOpen && header.handleTouch(inputState)){
        	setBoolSetting(5, !settings.showCaptures[0], true);
        	header.requestRedraw();
        }
			
		if(!promotionOpen && inputState.menuPressed)
			controlPanel.requestAdvance();
		else if(!promotionOpen && controlPanel.update(timeMsec, inputState, moveOut, selectionOut, flagOut, fractionHolder)){
			
			spinBoard.setState(2);
			
			// The button that opens review needs more than one move; button 0, which leads to the
			// takeback state 2, needs at least one.
			controlPanel.setButtonEnabled(5, 
					!inReview && gameState.getMoveCount() > 1);
			controlPanel.setButtonEnabled(0,
					!inReview && gameState.getMoveCount() > 0);
			
			if(inputState.backPressed)
				controlPanel.requestAdvance();
			
			// Ribbon buttons 2 and 6 hold these same arrays (see init), so the current value is
			// written back with reset true only to start a save.
			if(selectionOut[0] == 2)
				setBoolSetting(4, settings.showCoordinates[0], true);
			else if(selectionOut[0] == 6) 
				setBoolSetting(10, settings.showCapturedPieces[0], true);
			else if(selectionOut[0] == 0)
				state = 2;
			else if(selectionOut[0] == 3)
				action = 2;
			else if(selectionOut[0] == 5){
				// State 8 runs on a later frame through handleInput. The right arrow starts greyed
				// because review begins at the last move.
				reviewPending = false;
				state = 8;
				action = 3;
	        	reviewFooter.setBitmap(R.raw.review_footer_right_greyed_bitmap, activity.context);
				inReview = true;
			}else if(selectionOut[0] == 4)
				action = 1;
			else if(moveOut[0] == 1)
				getFloatSetting(3, fractionHolder);
			else if(selectionOut[0] == 1 && !flagOut[0])
				setFloatSetting(3, 1, true);
			else if(selectionOut[0] == 1 &&  flagOut[0])
				setFloatSetting(3, fractionHolder[0], false);	
		}else if(!promotionOpen && inputState.backPressed)
			action = 1;
		else{			
			// Footer code 2 steps back (state 10), 1 steps forward (state 11), and 3 leaves review
			// and reloads the saved game through reset.
			if(inReview && reviewFooter.handleTouch(timeMsec, inputState, outHolder, boolOut)){
				if(outHolder[0] == 2)
					state = 10;
				else if(outHolder[0] == 1)
					state = 11;
				else if(outHolder[0] == 3){
					action = 4;
					inReview = false;
					reset();
				}
			}else if(inReview && reviewPending){
				startGame(players[1].getMode(), players[0].getMode(), plyHolder[0], timeHolder[0]);
				gameState.replaySavedMoves(players, plyHolder[0], timeHolder[0]);
				action = 4;
				inReview = false;
				reviewPending = false;
			}
			
			// The header is hidden only in review and when the footer reported true in boolOut.
			header.setVisible(!inReview || !boolOut[0]);
			// While the promotion menu is open it takes all touches and the camera does not move.
			if(promotionOpen)
				promotionMenu.handleTouch(timeMsec, inputState);
			else{
				view.handleTouch(inputState);
				view.animate(timeMsec);
			}
			handleInput(inputState);
		}

		// Searches are cancelled before times are saved, so the saved clocks do not include
		// further search time.
		if(action == 1){
			players[1].cancelSearch();
			players[0].cancelSearch();
			gameState.savePlayerTimes(players);
		}
		return action;
	}
	
	private void clearHints(){
		pendingHints[0] = null;
		chessBoard.updateAll();
	}

	/**
	 * Keeps the existing arrays and writes into them, so components sharing them see the loaded
	 * values. Defaults match the field initializers, plus playAsPlayer 2, plies 1, maxTime 10 and
	 * ruleSet 0.
	 */
	private void loadSettings(){
		SharedPreferences prefs = activity.context.getSharedPreferences("TriDChessGamePreferences", Context.MODE_PRIVATE);
		settings.showThreats[0] = prefs.getBoolean("mShowThreats", true);
		settings.playSound[0] = prefs.getBoolean("mPlaySound", true);
		settings.showMoves[0] = prefs.getBoolean("mShowMoves", true);
		settings.showStars[0] = prefs.getBoolean("mShowStars", true);
		settings.showCoordinates[0] = prefs.getBoolean("mShowCoordinates", false);
		settings.boardAlpha = prefs.getFloat("mChessBoardAlpha", 0.8f);
		settings.showCaptures[0] = prefs.getBoolean("mShowCaptures", false);
		settings.showCapturedPieces[0] = prefs.getBoolean("mShowCapturedPieces", true);
		settings.playAsPlayer = prefs.getInt("mPlayAsPlayer", 2);
		settings.plies = prefs.getInt("mPlies", 1);
		settings.maxTime = prefs.getInt("mMaxTime", 10);
		settings.ruleSet = prefs.getInt("mRuleSet", 0);
	}
	
	/**
	 * Runs one state-machine step per call. A single tap picks a square and piece for the player
	 * to use, except in review (state 9).
	 */
	private void handleInput(TouchController.TouchState inputState){

		pendingInput = true;
		pickedSquare[0] = null;
		pickedPiece = null;
		
		if(inputState.singleTap && state != 9){
			hasMove = chessBoard.pickSquare(pickedSquare);
			if(pickedSquare[0] != null)
				pickedPiece = pickedSquare[0].getPiece();
		}else if(pendingInput){
			// A double tap never selects. The pick only decides whether the tap hit empty space,
			// which sends the view home.
			if(inputState.doubleTap){
				chessBoard.pickSquare(pickedSquare);
				if(pickedSquare[0] == null)
					view.computeSpeeds();
				pickedSquare[0] = null;
			}
		}
		
		switch (state){
		case 0:
			state = 1;
			break;
		// Leaving this state is held up while pieces animate; if both players have mode 0 the wait
		// is skipped.
		case 1:
			// waits while pieces animate, unless both players have mode 0
			if (animating && (players[1].getMode() != 0 || players[0].getMode() != 0))
				break;
			state = 7;
			break;
		case 7:
			// refresh the display and check for the end of the game
			chessSet.refreshDisplay(gameState, chessBoard.getBoard(), header);
			// generateMoves may return a new array, which replaces moveList. Sides are passed as
			// whiteToMove ? 1 : 0.
			moveList = chessSet.generateMoves(moveList, countHolder, gameState.whiteToMove ? 1 : 0, 
					gameState, gameState.getRenderer().getBoard());
			// No legal moves ends the game: checkmate if in check, otherwise stalemate. Otherwise
			// a draw reason ends it, and if there is none the turn starts in state 3.
			if(countHolder[0] == 0){
				statusText = gameState.inCheck ? "Checkmate" : "Stalemate";
				state = 6;	
			}else if(chessSet.getDrawReason() != null){
		        statusText = chessSet.getDrawReason()+ " - Draw";
		        state = 6;	
			}else
				state = 3;
			break;
		case 3:
			// start the turn of the side to move
			players[gameState.sideToMove].beginTurn(plyHolder[0], timeHolder[0], gameState, 
	        		chessBoard, chessSet, settings);
			header.setActiveSide(gameState.sideToMove);
			state = 4;
			break;
		case 4:
			// poll the side to move for its move
			header.updateTimes(gameState.sideToMove, 
	        		players[gameState.sideToMove].getElapsed(elapsedHolder), elapsedHolder[0]);
			// A true return means the player is done. bestMove null then means no move, which ends
			// the game with starred status text. A false return may still leave the move being
			// considered in moveHolder, whose from-square gets highlighted.
			if(players[gameState.sideToMove].update(chessSet, bestMove,	
						gameState, pickedSquare[0], pickedPiece, pendingHints,
						settings, hasMove, moveHolder, plyOut) == true){
				if(debug[0] && players[gameState.sideToMove].getMode() == 0){
					SceneState.log("Last AI Ply: " + plyOut[0]);
					if(players[gameState.sideToMove].getElapsed(elapsedHolder) > 20000)
						 activity.soundPlayer.playNow(9);
				}
				if(bestMove[0] != null){
					clearHints();	

					// The mover is recorded before pushing, because pushMoveAndPlay changes
					// sideToMove.
					int mover = gameState.sideToMove;
					int result = gameState.pushMoveAndPlay(bestMove[0], true, true, true, 
							players, plyHolder[0], timeHolder[0]);
					// Result 1 checked against the mover, or 2 checked against the side now to
					// move, with that player in mode 1, goes to state 12, where the move is undone
					// and a promotion piece offered.
					if((result == 1 && players[mover].getMode() == 1) ||
							(result == 2 && players[gameState.sideToMove].getMode() == 1)){
						state = 12;
					}else{
						header.updateLabel(mover, gameState.getLastMove().toNotation(false), 0);
						int value = chessSet.evaluate(gameState, 0);
						// A non-negative score is logged for Black, a negative one as its absolute
						// value for White.
						SceneState.log("Board Value for " + (value >= 0 ? "Black " : "White ") + Math.abs(value));
						state = 1;
					}
				}else{
					statusText = gameState.inCheck ? "*Checkmate*" : "*Stalemate*";
					state = 6;
				}
			}else if(moveHolder[0] != null){
				if(debug[0])	    	
					header.updateLabel(gameState.sideToMove, null, plyOut[0]);
				if((hoveredSquare = chessBoard.getSquare(moveHolder[0].fromFile, moveHolder[0].fromRank, 
						moveHolder[0].fromLevel)) != null && hoveredSquare.visible){
					if(lastHovered != null)
						lastHovered.setColorMode(1);
        			hoveredSquare.setColorMode(2);
        			lastHovered = hoveredSquare;
				}
			}
			break;
		case 8:
			// enter review mode
			gameState.snapshotMoves();
			players[1].cancelSearch();
			players[0].cancelSearch();
			gameState.savePlayerTimes(players);
			header.updateTimes(0, 0, 0);
			header.updateTimes(1, 0, 0);
			setBoolSetting(5, false, true);
			header.updateLabel(gameState.sideToMove == 1 ? 0 : 1, 
					gameState.getLastMove().toNotation(false), gameState.getMoveCount());
			state = 9;
			break;
		case 9:
			break;
		case 10:
			// step back one move in review mode
	    	if(gameState.replayBackward())
	    		reviewFooter.setBitmap(R.raw.review_footer_left_greyed_bitmap, activity.context);
	    	else
	    		reviewFooter.setBitmap(R.raw.review_footer_bitmap, activity.context);
			chessSet.clearHighlights();
			chessSet.updateHighlights(gameState.sideToMove, gameState, chessBoard.getBoard());
			if(settings.showThreats[0])
				chessSet.showThreatsFor(gameState.sideToMove);
			header.setActiveSide(gameState.sideToMove);
			header.updateLabel(gameState.sideToMove == 1 ? 0 : 1, 
					gameState.getLastMove().toNotation(false), gameState.getMoveCount());
			chessSet.refreshDisplay(gameState, chessBoard.getBoard(), header);
			state  = 9;
			break;
		case 11:
			// step forward one move in review mode
	    	if(gameState.replayForward())
	    		reviewFooter.setBitmap(R.raw.review_footer_right_greyed_bitmap, activity.context);
	    	else
	    		reviewFooter.setBitmap(R.raw.review_footer_bitmap, activity.context);
			chessSet.updateHighlights(gameState.sideToMove, gameState, chessBoard.getBoard());
			if(settings.showThreats[0])
				chessSet.showThreatsFor(gameState.sideToMove);
			header.setActiveSide(gameState.sideToMove);
			header.updateLabel(gameState.sideToMove == 1 ? 0 : 1, 
					gameState.getLastMove().toNotation(false), gameState.getMoveCount());
			chessSet.refreshDisplay(gameState, chessBoard.getBoard(), header);
			state = 9;
			break;
		case 6:
			// show the result of the game
			header.setActiveSide(gameState.sideToMove);
			setBoolSetting(5, false, false);
	        // The two index expressions always give 0 and 1 in some order, so both header labels
	        // show the result.
	        header.updateLabel(gameState.sideToMove == 1 ? 0 : 1, statusText, 0);
	        header.updateLabel(gameState.sideToMove == 0 ? 0 : 1, statusText, 0);
			spinBoard.drawText(statusText,  Color.RED, 0.5f, 0.5f, 0.9f, true);
        	spinBoard.showText(Color.GREEN);
        	spinBoard.setState(1);
        	// The finished-game counter is not raised when both players have mode 0.
        	if(players[0].getMode() != 0 || 
					players[1].getMode() != 0){
        		SharedPreferences prefs = activity.context.getSharedPreferences("TriDChessGamePreferences", Context.MODE_PRIVATE);
        		
        		int count = prefs.getInt("gameFinishedCount", 0);
        		prefs.edit().putInt("gameFinishedCount", ++count).commit();
				
        	}
			// State 5 has no case, so nothing happens until startGame or reset sets state 0.
			state = 5;
			break;
		case 12:
			// take the move back and let the player pick the promotion piece
			gameState.undoMove();
			gameState.saveGame(players, plyHolder[0], timeHolder[0]);
	        promotionMenu.setSelectedIndex(-1);
			promotionOpen = true;
			state = 13;
			break;
		case 13:
			if(promotionMenu.getSelectedIndex() != -1){
				// The chosen index maps through Promotions.order to the piece, and the same move
				// is pushed again with it.
				bestMove[0].promotionPiece = RuleSets.Promotions.order[promotionMenu.getSelectedIndex()];
				gameState.pushMoveAndPlay(bestMove[0], true, true, true, players, 
    					plyHolder[0], timeHolder[0]);
				header.updateLabel(gameState.sideToMove == 1 ? 0 : 1, 
						gameState.getLastMove().toNotation(false), 0);
				int value = chessSet.evaluate(gameState, 0);
				SceneState.log("Board Value for " + (value >= 0 ? "Black " : "White ") + Math.abs(value));
				promotionOpen = false;
				state = 1;
			}
			break;
		case 2:
			// take back the last move, and one more if the side to move has mode 0
			players[1].cancelSearch();
			players[0].cancelSearch();
			gameState.undoMove();
			if(players[gameState.sideToMove].getMode() == 0)
				gameState.undoMove();
			clearHints();
			if(gameState.getLastMove() != null){
				chessBoard.getSquare(gameState.getLastMove().fromFile, gameState.getLastMove().fromRank, 
					gameState.getLastMove().fromLevel).setColorMode(7);
				chessBoard.getSquare(gameState.getLastMove().toFile, gameState.getLastMove().toRank, 
					gameState.getLastMove().toLevel).setColorMode(7);
			}
			gameState.saveGame(players, plyHolder[0], timeHolder[0]);
	        chessSet.clearHighlights();
	        header.setGame(gameState.getLastMove());
			state = 1;
			break;
		}
	}

	/**
	 * Ribbon buttons 2 and 6 get the settings arrays themselves. rebuild true defers GL setup to
	 * the next draw, which runs on the GL thread.
	 */
	public void init(boolean rebuild, SoundManager soundPlayer_){
		controlPanel = new TriDRibbon.RibbonMenu(debug, view, soundPlayer_);
	    controlPanel.getButton(2).getToggleState().toggled = settings.showCoordinates;
	    controlPanel.getButton(6).getToggleState().toggled = settings.showCapturedPieces;
	    needsRebuild = rebuild;
	}
	
	/**
	 * Keys 0, 1, 2, 4, 5, 9 and 10 match setBoolSetting; an unknown key returns value[0]
	 * unchanged.
	 */
	public boolean getBoolSetting(int which, boolean[] value){
		switch(which){
			case 9:
				value[0] = settings.showThreats[0];
				break;	
			case 0:
				value[0] = settings.playSound[0];
				break;
			case 1:
				value[0] = settings.showMoves[0];
				break;
			case 2:
				value[0] = settings.showStars[0];
				break;
			case 4:
				value[0] = settings.showCoordinates[0];
				break;
			case 5:
				value[0] = settings.showCaptures[0];
				break;
			case 10:
				value[0] = settings.showCapturedPieces[0];
				break;
		}
		return value[0];
	}
	/**
	 * Synchronized with reset, so a reset never happens halfway through a frame.
	 */
	public synchronized void draw(GL10 gl, TriDChessActivity.AppContext activity_){
		
		if(needsRebuild){
			needsRebuild = false;
			controlPanel.initGL(gl);
		    controlPanel.loadResources(gl, activity.context);
		    
		}
		
		// Example: with the menu open and timeFraction 1, the scene draws at 0.3 while the menu
		// itself gets the full 1.
		if(promotionOpen)
			animFraction = (float)(timeFraction * 0.3);
		else
			animFraction = timeFraction;
		
		// At a Y angle of 90 the board draws at fixed alpha 0.3 without coordinates. Otherwise
		// pieces are drawn before and after the board, the second pass with the flag set to true.
		if(view.getAngleY() == 90){
			chessSet.drawLayer(gl, view.getAngleX(), animFraction, false, settings.showCapturedPieces[0]);
			chessBoard.drawAll(gl, view.getAngleX(), 0.3f, animFraction, false);
		}else{
			chessSet.drawLayer(gl, view.getAngleX(), animFraction, false, settings.showCapturedPieces[0]);
			chessBoard.drawAll(gl, view.getAngleX(), settings.boardAlpha, animFraction, 
					settings.showCoordinates[0]);
			chessSet.drawLayer(gl, view.getAngleX(), animFraction, true, false);
		}
		
		controlPanel.draw(gl, animFraction); 
		header.draw(gl, animFraction); 
		spinBoard.draw(gl); 

		if(promotionOpen)
			promotionMenu.draw(gl, timeFraction, activity_);
		if(inReview)
			reviewFooter.draw(gl);
	}
  	public Board.BoardPiece[][] getBoardCells(){
		return chessSet.getCells();
	}
	public GameState getGameState(){
		return gameState;
	}
	public Board getChessSet(){
		return chessSet;
	}

	/**
	 * Pauses the game-state writer; if a player is being polled (state 4), its time is saved too.
	 * finishMove resumes the writer.
	 */
	public void refresh(){
		if(gameState != null){
			gameState.pauseWriter();
			if(state == 4)
				gameState.savePlayerTimes(players);
		}
	}	
	public void finishMove(){
		gameState.resumeWriter();
	}
	/**
	 * Both players share this one table, so allocating through transTableZero covers both.
	 */
	public void allocateTranspositionMemory(){
		transTableZero.allocate();
	}
	public void startAnimation(){
		animStartTime = SystemClock.uptimeMillis();
		timeFraction = 0;
	}
	/**
	 * Reloads the saved game's moves and fills plyHolder and timeHolder from it, then restores the
	 * clock of the side to move; state 0 restarts the flow.
	 */
	public synchronized void reset(){
		inReview = false;
		promotionOpen = false;
		chessBoard.updateAll();
	    pendingHints[0] = null;
	    gameState.resetGame();
        gameState.loadGameMoves(players, plyHolder, timeHolder);
        header.setGame(gameState.getLastMove());
        gameState.restorePlayerTime(players, gameState.sideToMove);
        controlPanel.reset();
        spinBoard.setState(0);
        state = 0;
	}
	
	/**
	 * True only when both players have mode 0.
	 */
	public boolean bothPlayersAi(){
		return players[0].getMode() == 0 &&
				players[1].getMode() == 0;
	}
	/**
	 * Only works in review idle (state 9); update acts on the flag on its next frame.
	 */
	public void requestReview(){
		if(state == 9)
			reviewPending = true;
	}
	public GameSettings getSettings(){
		return settings;
	}
	/**
	 * Releases players before what their searches use. A running save thread keeps its own
	 * context, so clearing activity and settingsSaver here leaves it able to finish.
	 */
	public void cleanUp(){
    	if(debug[0])
    		Log.d("TriDChess","ChessGame.cleanUp()");
    	settingsSaver = null;
	    activity = null;
	    gameManager = null;
	    soundPlayer = null;
		// The players' searches have returned before what they use is released.
		if(this.players != null && this.players[1] != null)
			players[1].release();
		if(this.players != null && this.players[0] != null)
			players[0].release();
		players[1] = null;
		players[0] = null;
		players = null ;
		if(this.promotionMenu != null)
			promotionMenu.release(null);
		promotionMenu = null;
		if(this.header != null)
			header.release(null);
		header = null;
		if(this.reviewFooter != null)
			reviewFooter.release(null);
		reviewFooter = null;	
		if(this.spinBoard != null)
			spinBoard.release();
		spinBoard = null;			
		if(this.controlPanel != null)
			controlPanel.release(null);
		controlPanel = null;
		if(this.chessSet != null)
			chessSet.release();
		chessSet = null;	
		if(this.chessBoard != null)
			chessBoard.release();
		chessBoard = null;		
		if(this.shadowGame != null)
			shadowGame.release();
		shadowGame = null;
		if(this.gameState != null)
			gameState.release();
		gameState = null;	
		view = null;
		if(this.transTableZero != null)
			transTableZero.clear();
		// Both fields point at the same table, so it is cleared twice.
		if(this.transTableOne != null)
			transTableOne.clear();
		transTableZero = null;
		transTableOne = null;

	}
	/**
	 * reset true starts a save thread; false changes the value only in memory, as when the ribbon
	 * reports alpha with flagOut set.
	 */
	public void setFloatSetting(int which, float value, boolean reset){
		switch(which){
			case 3: // board alpha
				settings.boardAlpha = value;
				break;
		}
		if(reset)
    		settingsSaver = new SaveGameThread("TriD-SaveGamePreferences");
	}
	
	/**
	 * Plies and time are stored before the players get their modes; state 0 then starts the turn
	 * flow on the next handleInput.
	 */
	public void startGame(int blackPlayer, int whitePlayer, int plies, long time){
		SceneState.log("Init Game: plys=" + plies + "  time=" + time);
		inReview = false;
		setPlyTime(plies, time);
		chessBoard.updateAll();
		pendingHints[0] = null;
		gameState.resetGame();
		players[1].setMode(blackPlayer, 1);
		players[0].setMode(whitePlayer, 0);
		gameState.startNewGame();
		header.setGame(null);
		controlPanel.reset();
		spinBoard.setState(0);
		state = 0;
	}
	
	/**
	 * Keys 6, 7, 8 and 11; reset true starts a save thread with all settings.
	 */
	public void setIntSetting(int which, int value, boolean reset){
		switch(which){
		case 11:
			settings.ruleSet = value;	
			break;
		case 6: 
			settings.playAsPlayer = value; 
			break;
		case 7: 
			settings.plies = value; 
			break;
		case 8: 
			settings.maxTime = value; 
			break;
		}
		if(reset)
    		settingsSaver = new SaveGameThread("TriD-SaveGamePreferences");
	}
			
	/**
	 * Ply depth and time limit passed to each player's beginTurn and used when saving and
	 * replaying games.
	 */
	public void setPlyTime(int ply, long timeRemain){
		plyHolder[0] = ply;
		timeHolder[0] = timeRemain;
	}

	/**
	 * An unknown key changes nothing, but reset true still saves all settings.
	 */
	public void setBoolSetting(int which, boolean value, boolean reset){
		switch(which){
			case 0: 
				settings.playSound[0] = value; 
				break;
	        case 1:      
	        	settings.showMoves[0] = value;
	        	break;
	        case 2:      
	        	settings.showStars[0] = value;
	        	break;
			case 9:    
				settings.showThreats[0] = value;     
				break;
			case 4:   
				settings.showCoordinates[0] = value;   
				break;
			case 5:      
				settings.showCaptures[0] = value;      
				break;
			case 10: 
				settings.showCapturedPieces[0] = value; 
				break;
		}
		
    	if(reset)
    		settingsSaver = new SaveGameThread("TriD-SaveGamePreferences");
	}
	/**
	 * Needs the GL thread and a finished advanceInit, since every object used here comes from
	 * those steps.
	 */
	public void createVbos(GL10 gl, TriDChessActivity.AppContext context){
		if(debug[0])
			Log.d("TriDChess","ChessGame.createVbos() - start");
		chessSet.createBuffers(gl);
		chessBoard.drawScene(gl);
		controlPanel.initGL(gl);
	    controlPanel.loadResources(gl, activity.context);
	    header.initLayout(gl, 1.0f - controlPanel.getWidth(), activity.context);
		spinBoard.layout(gl, 0.9f, 0.25f, 0.5f, 0.5f, activity);
		reviewFooter.init(gl, activity.context);
		// The promotion menu exists only after this call. Its four options follow Promotions.names,
		// matching the index used in state 13.
		promotionMenu = new GameSetupScreen.OptionList(debug, activity.sceneState, 1024, 512, 
				R.drawable.radio_button_green_1, R.drawable.radio_button_gray_1a, activity.context);
		promotionMenu.setTitle("Pawn Promotion", Color.WHITE);
		promotionMenu.addOption(RuleSets.Promotions.names[0], 0xffff00ff);
		promotionMenu.addOption(RuleSets.Promotions.names[1], 0xffff00ff);
		promotionMenu.addOption(RuleSets.Promotions.names[2], 0xffff00ff);
		promotionMenu.addOption(RuleSets.Promotions.names[3], 0xffff00ff);
		promotionMenu.layout(gl, 0.6f, 0.06f, 0.75f, 0.06f, 0.2f, 0.15f, context);
		if(debug[0])
			Log.d("TriDChess","ChessGame.createVbos() - complete");
	}
	public void setPaused(boolean value){
		if(!debug[0]){
		}
	}

}
