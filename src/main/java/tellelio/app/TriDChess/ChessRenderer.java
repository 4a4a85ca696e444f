/*
 * Runs a 3D chess app's screens on two threads that share this object's fields. A game thread,
 * started in the constructor, loops once per millisecond or so: it merges touch input, acts on
 * recognized touch sequences and advances a numbered state machine. The GL thread's onDrawFrame
 * reads the same state number and draws the matching scene. At startup, onSurfaceChanged sets up
 * the projection and the splash bar, and then state 1 frames run initObjects one step per frame
 * until it returns a negative value. After that, initDone passes control to the game thread, and a
 * second clearing of it signals that the splash has been released. The game thread asks for
 * redraws through dirty and frameRequested; onDrawFrame clears frameRequested when it finishes, so
 * each new request waits for the previous frame. onPause, onResume and cleanUp pause, wake and
 * stop the game thread.
 */
package tellelio.app.TriDChess;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.util.Log;

import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import app.engine.GameState;
import app.engine.PieceHashValues;
import tellelio.common.AppHelper;

/**
 * Serves as the GLSurfaceView renderer and owns the game thread that drives it; it also takes
 * ownership callbacks from BillingHelper for the no-ads product.
 */
public class ChessRenderer implements GLSurfaceView.Renderer, BillingHelper.OwnershipListener
{
    /**
     * Current state number of runStateMachine. The game thread writes it each tick and onResume
     * may also change it, while onDrawFrame reads it on the GL thread to choose what to draw.
     */
    private int state;
    /**
     * Sub-step of the GL thread's start-up in onDrawFrame state 1; it only counts up, from 0 to 3.
     */
    private int initStep;
    /**
     * Next case that initObjects runs. It moves up by one after each call except while step 6
     * reports more model loading to do.
     */
    private int initObjectStep;
    /**
     * One-element array passed to every menu update. It is set to 1 just before the first update
     * of a newly entered menu.
     */
    private int[] inputState;
    /**
     * Start-up handshake flag. The GL thread sets it at init step 2; the game thread sees it in
     * state 1 and moves to 2, then waits there until onDrawFrame state 2 releases the splash and
     * clears it again.
     */
    private boolean initDone;
    /**
     * Set by a state when the screen should be redrawn. It is consumed at the end of
     * runStateMachine only when no render is already outstanding, so a request is retried on later
     * ticks.
     */
    private boolean dirty;
    /**
     * True from a requestRender issued by runStateMachine until onDrawFrame finishes. While it is
     * true no further request is made, and state 16 waits for it to clear before closing.
     */
    private boolean frameRequested;
    private long lastTime;
    /**
     * The flags and output arrays hold one element each and serve as out-parameters of the menu
     * updates. onDrawFrame reads the flags, and state 15 reads optionOutput[0] as the value just
     * chosen.
     */
    private boolean[] mainFlags;
    private int[] mainOutput;
    private boolean[] playFlags;
    private int[] playOutput;
    private boolean[] optionFlags;
    private int[] optionOutput;
    private SplashScreen splash;
    private Stars stars;
    private MenuScene.MainMenu mainMenu;
    private MenuScene.PlayMenu playMenu;
    private MenuScene.OptionMenu optionMenu;
    private ColorPicker colorSelector;
    private MessageView messageBox;
    private TipsManager quickTips;
    private ChessGame chessGame;
    private GameListDialog gameManager;
    private GameThread gameThread;
    /**
     * Player kinds passed to startGame by state 9. State 20 sets each of them to 0 or 1 from the
     * start menu choice.
     */
    private int blackPlayer;
    private int whitePlayer;
    /**
     * Ply limit and time limit chosen in the start menu, or 99 and 4 on the aiVsAi path. State 9
     * reads them.
     */
    private int plies;
    private int maxTime;
    /**
     * Ensures that the splash is initialized only on the first onSurfaceChanged.
     */
    private boolean firstSurface;
    /**
     * False while onSurfaceChanged rebuilds the projection. In that case onDrawFrame skips all
     * drawing but still clears frameRequested.
     */
    private boolean surfaceReady;
    /**
     * Toggled by touch sequence 2 and set by play-menu selection 3. State 20 consumes it and
     * clears it when it builds an AI-only game.
     */
    private boolean aiVsAi;
    /**
     * Set when touch sequence 1 first enables debugging. onDrawFrame then reapplies the camera
     * once and clears it.
     */
    private boolean needsDisplayInit;
    /**
     * Timer for state 18. After stateDelay ms have passed since stateStartTime, the machine moves
     * to nextState.
     */
    private long stateStartTime;
    private long stateDelay;
    private int nextState;
    /**
     * State that the options screen returns to: 3 when opened from the main menu, 10 when opened
     * from a running game.
     */
    private int returnState;
    /**
     * State that the quick tips hand over to when they close: 3 from the main menu, or 13 before a
     * game.
     */
    private int afterTipsState;
    private GameSetupScreen startMenu;
    /**
     * Chosen by the play menu. It tells state 19 which start menu layout to use and state 20 which
     * settings to store.
     */
    private boolean onePlayer;
    /**
     * Last value returned by chessGame.update in state 12. Values 1 to 4 each trigger a transition
     * or a background change.
     */
    private int gameResult;
    /**
     * Draws the logger overlay in state 12, and only while debugFlags[0] is also true.
     */
    private boolean _debugOverlay;
    /**
     * While true, state 12 clears to a flat gray in place of the star field.
     */
    private boolean showBackground;
    /**
     * Idle counter for the board. 0 means draw normally. The game thread sets it to 1 after 20 s
     * without a touch in debug mode, and after that each skipped GL frame adds one. State 12 keeps
     * asking for frames only while it is at most 1, so redraws stop after one skipped frame.
     */
    private int pauseFrames;
    static boolean _gotMessage = true;
    static int _connectFailCount  = 0;

    /**
     * Shared app context holding the views, helpers and touch state. It stays null after cleanUp.
     */
    private TriDChessActivity.AppContext host;

    /**
     * Shared array whose element 0 switches on debug logging and the debug-only paths. Touch
     * sequence 1 can set it at run time.
     */
    private boolean[] debugFlags;

    /**
     * Sets every field to its default, then stores the collaborators and starts the game thread,
     * so the thread runs before any GL callback arrives. The first log check reads the debugFlags
     * parameter because the field is still null at that point.
     */
    ChessRenderer(GameListDialog gameManager, boolean[] debugFlags, TriDChessActivity.AppContext host) {
        this.state = 0;
        this.surfaceReady = false;
        this.inputState = new int[] { 0 };
        this.initDone = false;
        this.initStep = 0;
        this.initObjectStep = 0;
        this.dirty = false;
        this.frameRequested = false;

        this.mainFlags = new boolean[] { false };
        this.mainOutput = new int[] { 0 };
        this.playFlags = new boolean[] { false };
        this.playOutput = new int[] { 0 };
        this.optionFlags = new boolean[] { false };
        this.optionOutput = new int[] { 0 };
        this.blackPlayer = 1;
        this.whitePlayer = 1;
        this.firstSurface = true;
        this.needsDisplayInit = false;
        this.aiVsAi = false;
        this.messageBox = null;
        this.quickTips = null;
        this._debugOverlay = false;
        this.showBackground = false;
        this.pauseFrames = 0;

        this.host = null;
        this.debugFlags = null;

        if (debugFlags[0]) {
            Log.d("TriDChess", ("ChessRenderer()"));
        }

        this.host = host;
        this.debugFlags = debugFlags;
        this.gameManager = gameManager;
        this.lastTime = SystemClock.uptimeMillis();
        // debugFlags must already be stored here, because the GameThread constructor reads it
        // through the outer instance.
        this.gameThread = new GameThread("TriD-GameThread");
        // The splash only gets its bar sizes and drawables later, in the first onSurfaceChanged.
        this.splash = new SplashScreen();
    }

    /**
     * Background loop that owns input handling and state changes. It does no frame work until
     * markRendererSet is called, and it stops on lock while paused.
     */
    class GameThread extends Thread {
        /**
         * Cleared by cleanUp. The loop checks it once per pass and exits after the current frame.
         */
        private volatile boolean running =  true;
        /**
         * True while the loop is doing frame work. It turns false when the thread parks in the
         * pause wait or exits, and isThreadRunning reports it.
         */
        private volatile boolean inFrame  = false;
        private boolean rendererSet  =  false;
        private boolean paused  =  false;
        /**
         * Monitor guarding paused. setActive notifies on it and run waits on it.
         */
        private Object lock  = new Object();
        private long frameStart;
        private long lastFrameTime;
        private long frameDelta;
        /**
         * Set by applyTouchSequence for a recognized id and cleared again in its default case. It
         * decides whether the confirmation sound plays.
         */
        private boolean actionPending;

        GameThread(String name) {
            super(name);
            if (ChessRenderer.this.debugFlags[0])
                Log.d("TriDChess", ("ChessRenderer:GameThread()"));
            // Starts the thread from inside its constructor, so it is already running when the
            // renderer's constructor returns.
            this.start();
        }

        /**
         * Lets the loop begin frame work. Before this call each pass only checks the pause flag.
         */
        public void markRendererSet()
        {
            if (ChessRenderer.this.debugFlags[0]) {
                Log.d("TriDChess", ("ChessRenderer:GameThread:rendererIsSet()"));
            }
            this.rendererSet  =  true;
        }

        // true wakes the thread up, false makes it wait
        public void setActive(boolean active) {
            if (active) {
                synchronized(this.lock) {
                    boolean wasPaused = this.paused;
                    this.paused  =  false;
                    if (wasPaused)
                        this.lock.notifyAll();
                }
            }
            else {
                synchronized(this.lock) {
                    this.paused  =  true;
                }
            }
        }

        public boolean isInFrame() {
            return this.inFrame;
        }

        /**
         * Handles a recognized touch sequence. touchGestures.sequenceId holds the id the sequence was
         * registered with in step 11 of initObjects, so these cases must stay in step with those
         * ids. Every listed id plays sound 9; an unlisted id plays nothing.
         */
        private void applyTouchSequence() {
            this.actionPending = true;
            switch (ChessRenderer.this.host.touchGestures.sequenceId) {
                // The first match turns debug mode on, starts the logger, and asks onDrawFrame to
                // reapply the camera. Each later match only toggles the overlay. Message 2 is
                // posted whenever the overlay ends up visible.
                case 1: {
                    if (ChessRenderer.this.debugFlags[0]) {
                        ChessRenderer.this._debugOverlay = !ChessRenderer.this._debugOverlay;
                    }
                    else {
                        ChessRenderer.this.debugFlags[0] = true;
                        ChessRenderer.this.host.sceneState.initLogger();
                        SceneState.log("Setting mDebugBuild True");
                        ChessRenderer.this.needsDisplayInit = true;
                        ChessRenderer.this._debugOverlay = true;
                    }
                    if (ChessRenderer.this._debugOverlay)
                        ChessRenderer.this.host.messageHandler.postMessage(2, null);
                    break;
                }
                // Ids 6 to 14 pass setPlyTime an argument one to nine lower than the id, each with
                // the same large value. For example, id 10 calls setPlyTime(5, ...).
                case 6: {
                    ChessRenderer.this.chessGame.setPlyTime(1, 99999999999L);
                    break;
                }
                case 7: {
                    ChessRenderer.this.chessGame.setPlyTime(2, 99999999999L);
                    break;
                }
                case 8: {
                    ChessRenderer.this.chessGame.setPlyTime(3, 99999999999L);
                    break;
                }
                case 9: {
                    ChessRenderer.this.chessGame.setPlyTime(4, 99999999999L);
                    break;
                }
                case 10: {
                    ChessRenderer.this.chessGame.setPlyTime(5, 99999999999L);
                    break;
                }
                case 11: {
                    ChessRenderer.this.chessGame.setPlyTime(6, 99999999999L);
                    break;
                }
                case 12: {
                    ChessRenderer.this.chessGame.setPlyTime(7, 99999999999L);
                    break;
                }
                case 13: {
                    ChessRenderer.this.chessGame.setPlyTime(8, 99999999999L);
                    break;
                }
                case 14: {
                    ChessRenderer.this.chessGame.setPlyTime(9, 99999999999L);
                    break;
                }
                case 2: {
                    ChessRenderer.this.aiVsAi = !ChessRenderer.this.aiVsAi;
                    break;
                }
                // Ids 15 to 17 select rule set 0, 1 or 2. The new value is used when state 13 next
                // posts the rule set name.
                case 15: {
                    BitmapStorage.ruleSet = 0;
                    break;
                }
                case 16: {
                    BitmapStorage.ruleSet = 1;
                    break;
                }
                case 17: {
                    BitmapStorage.ruleSet = 2;
                    break;
                }
                case 18: {
                    new GameState.GameListLoader(ChessRenderer.this.debugFlags[0], ChessRenderer.this.gameManager, ChessRenderer.this.host);
                    break;
                }
                case 3: {
                    ChessRenderer.this.host.surfaceView.toggleOrientation();
                    break;
                }
                case 4: {
                    ChessRenderer.this.chessGame.requestReview();
                    break;
                }
                case 5: {
                    BitmapStorage.gzipEnabled = true;
                    ChessRenderer.this.host.messageHandler.postMessage(2, null);
                    break;
                }
                // An id with no case clears actionPending, so no sound plays for it.
                default: {
                    this.actionPending = false;
                    break;
                }
            }
            if (this.actionPending)
                ChessRenderer.this.host.soundPlayer.playNow(9);
        }

        @Override
        public void run() {
            // Seeds the frame clock so that the first delta counts from thread start.
            this.lastFrameTime = SystemClock.uptimeMillis();
            while (this.running) {
                if (this.rendererSet) {
                    this.inFrame  =  true;
                    this.frameStart = SystemClock.uptimeMillis();
                    this.frameDelta = this.frameStart - this.lastFrameTime;
                    this.lastFrameTime = this.frameStart;

                    // Pulls the latest touch data into touchGestures before the idle check, the
                    // sequence check and the state machine read it.
                    ChessRenderer.this.host.touchController.mergeState(ChessRenderer.this.host.touchGestures, null);

                    // debug builds stop redrawing the board after 20 s without a touch
                    if (ChessRenderer.this.debugFlags[0] && ChessRenderer.this.pauseFrames == 0 && this.frameStart - ChessRenderer.this.host.touchGestures.eventTime > 20000L)
                    {
                        ChessRenderer.this.pauseFrames = 1;
                    }
                    else if (!ChessRenderer.this.debugFlags[0] || this.frameStart - ChessRenderer.this.host.touchGestures.eventTime < 20000L) {
                        ChessRenderer.this.pauseFrames = 0;
                    }
                    if (ChessRenderer.this.host.touchGestures.sequenceMatched)
                        this.applyTouchSequence();
                    // frameDelta is the time since the previous frame start, which includes the 1
                    // ms sleep and any paused time.
                    ChessRenderer.this.runStateMachine(this.frameDelta);
                    // A frame that took more than 100 ms moves lastFrameTime to the present, so
                    // the next delta leaves out the slow frame. Example: a frame starts at t and
                    // ends at t+250; the next delta is measured from t+250, so it is not about 250
                    // ms.
                    if (SystemClock.uptimeMillis() - this.frameStart > 100L) {
                        this.lastFrameTime = SystemClock.uptimeMillis();
                    }
                    try {
                        Thread.sleep(1L);
                    }
                    catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
                // Runs even before rendererSet is true. Interrupts are ignored and the loop checks
                // paused again, so only setActive(true) releases the thread.
                synchronized(this.lock) {
                    while (this.paused) {
                        this.inFrame  =  false;
                        try {
                            if (ChessRenderer.this.debugFlags[0]) {
                                Log.d("TriDChess", ("Pausing thread GameThread"));
                            }
                            this.lock.wait();
                            if (ChessRenderer.this.debugFlags[0]) {
                                Log.d("TriDChess", ("Resuming thread GameThread"));
                            }
                        }
                        catch (InterruptedException ex2) {}
                    }
                }
            }
            // Reports not running once the loop has ended, for example after cleanUp.
            this.inFrame  =  false;
        }
    }

    /**
     * Advances the state machine by one tick; elapsed is the frame delta in ms. The states are: 0
     * start; 1 waiting for GL init; 2 leaving init; 3 main menu entry and pending notices; 4 main
     * menu; 5 and 6 play menu; 7 and 8 color selector; 9 game start and 10 game reset; 11 and 13
     * pre-game; 12 game running; 14 and 15 options; 16 and 17 exit and idle; 18 timed delay; 19
     * and 20 start menu; 21 message box; 22 quick tips. Setting dirty asks for one redraw at
     * the end.
     */
    private void runStateMachine(long elapsed) {
        switch (this.state) {
            case 0: {
                this.state = 1;
                break;
            }
            case 1: {
                // initDone is set on the GL thread by onDrawFrame once initObjects reports
                // completion.
                if (this.initDone)
                    this.state = 2;
                break;
            }
            case 2: {
                // Stays here, requesting renders, until onDrawFrame state 2 has released the
                // splash and cleared initDone. Only then does it post message 1, mark start-up
                // finished and go to the main menu entry.
                if (!this.initDone) {
                    BitmapStorage.startupFinished = true;
                    this.host.messageHandler.postMessage(1, null);
                    this.state = 3;
                }
                this.host.surfaceView.requestRender();
                break;
            }
            // Pending notices are checked in a fixed order: ready, then askForReview, then
            // showLnLlap. Only one is shown per pass, and each one clears its own flag, so every
            // later return to state 3 shows the next notice. When none is pending, control goes to
            // the main menu.
            case 3: {
                    if (BitmapStorage.ready) {
                        this.host.messageHandler.postMessage(2, null);
                        BitmapStorage.ready = false;
                        // The beta notice loads its bitmap and button regions and starts the box.
                        // The version line is drawn onto it afterwards.
                        this.messageBox.loadBitmap(Theme.Messages.betaVersionMessage, this.host.context);
                        this.messageBox.setButtons(Theme.Messages.betaVersionMessage.regions, this.host);
                        this.messageBox.start(2);
                        this.messageBox.drawText("Version " + BitmapStorage.versionName + "  Expires June 1, 2016", -16711936, 0.5f, 0.88f, 0.90f);
                        this.state = 21;
                        break;
                    }
                    if (BitmapStorage.askForReview) {
                        BitmapStorage.askForReview = false;
                        // Each review prompt increases the stored gameFinishedCount by one, for
                        // example from 4 to 5. commit writes the change before the box opens.
                        final SharedPreferences prefs = this.host.context.getSharedPreferences("TriDChessGamePreferences", Context.MODE_PRIVATE);
                        final int gameCount = prefs.getInt("gameFinishedCount", 0);
                        prefs.edit().putInt("gameFinishedCount", gameCount + 1).commit();
                        this.messageBox.loadBitmap(Theme.Messages.leaveReviewMessage, this.host.context);
                        this.messageBox.setButtons(Theme.Messages.leaveReviewMessage.regions, this.host);
                        this.messageBox.start(2);
                        this.state = 21;
                        break;
                    }
                    if (BitmapStorage.showLnLlap) {
                        this.host.messageHandler.postMessage(2, null);
                        BitmapStorage.showLnLlap = false;
                        // Storing false in the preferences keeps this notice from being offered
                        // again on later launches.
                        this.host.context.getSharedPreferences("TriDChessGamePreferences", Context.MODE_PRIVATE).edit().putBoolean("showLnLlap", false).commit();
                        this.messageBox.loadBitmap(Theme.Messages.lnLlapMessage, this.host.context);
                        this.messageBox.setButtons(Theme.Messages.lnLlapMessage.regions, this.host);
                        this.messageBox.start(3);
                        this.state = 21;
                        break;
                    }
                    this.host.messageHandler.postMessage(1, null);
                    // Marks the menu as newly entered before its first update.
                    this.inputState[0] = 1;
                    this.mainMenu.update(elapsed, this.host.touchGestures, this.inputState, this.mainFlags, this.mainOutput);
                    this.state = 4;
                    this.dirty = true;
                    break;
            }
            case 4: {
                // Back on the main menu leads to the exit path in state 16.
                if (this.host.touchGestures.backPressed) {
                    this.state = 16;
                    break;
                }
                final int selected = this.mainMenu.update(elapsed, this.host.touchGestures, this.inputState, this.mainFlags, this.mainOutput);
                if (selected == MenuScene.MainMenu.MenuIds.OPTIONS) {
                    // The options screen is reached through a 100 ms delay in state 18.
                    // returnState 3 makes it come back here when closed.
                    this.stateStartTime = SystemClock.uptimeMillis();
                    this.stateDelay = 100L;
                    this.returnState = 3;
                    this.nextState = 14;
                    this.state = 18;
                    break;
                }
                if (selected == MenuScene.MainMenu.MenuIds.PLAY) {
                    this.stateStartTime = SystemClock.uptimeMillis();
                    this.stateDelay = 100L;
                    this.nextState = 5;
                    this.state = 18;
                    break;
                }
                if (selected == MenuScene.MainMenu.MenuIds.NO_ADS) {
                    // The no-ads box has purchase buttons. Pressing one is handled by action 2 in
                    // state 21.
                    this.messageBox.loadBitmap(Theme.Messages.noAdMessage, this.host.context);
                    this.messageBox.setButtons(Theme.Messages.noAdMessage.regions, this.host);
                    this.messageBox.start(2);
                    this.state = 21;
                    break;
                }
                if (selected == MenuScene.MainMenu.MenuIds.QUICK_TIPS) {
                    this.host.messageHandler.postMessage(2, null);
                    // Tips opened from the menu return to the main menu entry (state 3) when they
                    // close.
                    this.quickTips.show(true, this.host);
                    this.afterTipsState = 3;
                    this.state = 22;
                    break;
                }
                if (selected == MenuScene.MainMenu.MenuIds.HELP) {
                    this.messageBox.loadBitmap(Theme.Messages.helpMessage, this.host.context);
                    this.messageBox.setButtons(Theme.Messages.helpMessage.regions, this.host);
                    this.messageBox.drawText("Version " + BitmapStorage.versionName, -16711936, 0.5f, 0.88f, 0.3f);
                    this.messageBox.start(2);
                    this.state = 21;
                    break;
                }
                if (selected == MenuScene.MainMenu.MenuIds.EXIT) {
                    this.state = 16;
                    break;
                }
                // No selection this tick, so the menu is only redrawn.
                this.dirty = true;
                break;
            }
            case 5: {
                this.inputState[0] = 1;
                this.playMenu.update(elapsed, this.host.touchGestures, this.inputState, this.playFlags, this.playOutput);
                // Clears any earlier dialog choice before the play menu is used again.
                this.gameManager.clearSelection(1);
                // Row 0, which continues play, is enabled only when the game state has saved moves
                // to go back to.
                this.playMenu.setRowEnabled(0, this.chessGame.getGameState().hasSavedMoves());
                this.dirty = true;
                this.state = 6;
                break;
            }
            case 6: {
                if (this.host.touchGestures.backPressed) {
                    this.state = 3;
                    break;
                }
                final int selected = this.playMenu.update(elapsed, this.host.touchGestures, this.inputState, this.playFlags, this.playOutput);
                // Selection 0 goes to state 10, which resets the game. Selections 1 and 2 open the
                // start menu with onePlayer true or false. Selection 3 does the same with
                // aiVsAi set, which state 20 treats specially.
                if (selected == 0) {
                    this.state = 10;
                    break;
                }
                if (selected == 1) {
                    this.onePlayer = true;
                    this.state = 19;
                    break;
                }
                if (selected == 2) {
                    this.onePlayer = false;
                    this.state = 19;
                    break;
                }
                if (selected == 3) {
                    this.aiVsAi = true;
                    this.onePlayer = false;
                    this.state = 19;
                    break;
                }
                if (selected == 4) {
                    // Lists the saved games and posts dialog 1. The state stays 6, and the user's
                    // choice comes back through gameManager.pendingAction on later ticks.
                    this.gameManager.games = this.chessGame.getGameState().listSavedGames();
                    this.gameManager.postDialog(1);
                    break;
                }
                if (selected == 5) {
                    this.stateStartTime = SystemClock.uptimeMillis();
                    this.stateDelay = 100L;
                    this.nextState = 3;
                    this.state = 18;
                    break;
                }
                // The dialog results are checked only on ticks with no menu selection. Action 1
                // loads the chosen game and continues it through state 10.
                if (this.gameManager.pendingAction == 1) {
                    this.chessGame.getGameState().loadSavedGame(this.gameManager.gameId);
                    this.state = 10;
                    break;
                }
                if (this.gameManager.pendingAction == 2) {
                    // Action 2 opens a chooser for a SENDTO mailto intent whose body is the text
                    // that describeSavedGame returns.
                    final String text = this.chessGame.getGameState().describeSavedGame(this.gameManager.gameId);
                    this.gameManager.clearSelection(1);
                    final Intent emailIntent = new Intent("android.intent.action.SENDTO", Uri.fromParts("mailto", "games@mail.example", null));
                    emailIntent.putExtra("android.intent.extra.SUBJECT", "TriD Chess Game, Version " + BitmapStorage.versionName);
                    emailIntent.putExtra("android.intent.extra.TEXT", text);
                    this.host.activity.startActivity(Intent.createChooser(emailIntent, "Send Chess Game..."));
                    break;
                }
                this.dirty = true;
                break;
            }
            case 7: {
                // Starts the color picker's animation and moves straight into the picker's touch
                // loop.
                this.colorSelector.startAnimation(false);
                this.state = 8;
                this.dirty = true;
                break;
            }
            case 8: {
                // onTouch returns true when the picker is done. The chosen colors are then applied
                // to the chess set, and the options screen is re-entered so that it reloads its
                // selections.
                if (this.colorSelector.onTouch(this.host.touchGestures)) {
                    this.chessGame.getChessSet().applyColors();
                    this.state = 14;
                }
                this.dirty = true;
                break;
            }
            case 9: {
                // maxTime is multiplied by 1000 before it is passed on, so a maxTime of 4
                // reaches startGame as 4000.
                this.chessGame.startGame(this.blackPlayer, this.whitePlayer, this.plies, this.maxTime * 1000);
                this.state = 11;
                this.dirty = true;
                break;
            }
            case 10: {
                // Continues from the current game state, whether it is a loaded save or the
                // ongoing game, and does not start a new one.
                this.chessGame.reset();
                this.state = 11;
                this.dirty = true;
                break;
            }
            case 14: {
                // Rows map to settings as follows: row 0 to setting 0, row 1 to 1, row 3 to 2 and
                // row 2 to 9. A true setting shows selection 0 and a false one shows selection 1.
                // Example: with setting 9 true, row 2 starts on selection 0.
                final boolean[] b = new boolean[1];
                this.inputState[0] = 1;
                this.optionMenu.setSelection(0, this.chessGame.getBoolSetting(0, b) ? 0 : 1);
                this.optionMenu.setSelection(1, this.chessGame.getBoolSetting(1, b) ? 0 : 1);
                this.optionMenu.setSelection(3, this.chessGame.getBoolSetting(2, b) ? 0 : 1);
                this.optionMenu.setSelection(2, this.chessGame.getBoolSetting(9, b) ? 0 : 1);
                this.optionMenu.update(elapsed, this.host.touchGestures, this.inputState, this.optionFlags, this.optionOutput);
                this.state = 15;
                this.dirty = true;
                break;
            }
            case 15: {
                // Update runs before the back check, so the menu still sees this tick's touches.
                final int selected = this.optionMenu.update(elapsed, this.host.touchGestures, this.inputState, this.optionFlags, this.optionOutput);
                if (this.host.touchGestures.backPressed) {
                    this.stateStartTime = SystemClock.uptimeMillis();
                    this.stateDelay = 100L;
                    this.nextState = this.returnState;
                    this.state = 18;
                    break;
                }
                if (selected == 4) {
                    this.state = 7;
                    break;
                }
                if (selected == 5) {
                    this.stateStartTime = SystemClock.uptimeMillis();
                    this.stateDelay = 100L;
                    this.nextState = this.returnState;
                    this.state = 18;
                    break;
                }
                // optionOutput[0] holds the value chosen for the row. A value of 0 stores true and
                // any other value stores false. Example: choosing index 1 on row 2 calls
                // setBoolSetting(9, false, true).
                if (selected == 0) {
                    this.chessGame.setBoolSetting(0, this.optionOutput[0] == 0, true);
                    break;
                }
                if (selected == 1) {
                    this.chessGame.setBoolSetting(1, this.optionOutput[0] == 0, true);
                    break;
                }
                if (selected == 3) {
                    this.chessGame.setBoolSetting(2, this.optionOutput[0] == 0, true);
                    break;
                }
                if (selected == 2) {
                    this.chessGame.setBoolSetting(9, this.optionOutput[0] == 0, true);
                    break;
                }
                this.dirty = true;
                break;
            }
            case 16: {
                // Closing waits until no redraw is pending or in flight, so the last requested
                // frame finishes first.
                if (this.dirty || this.frameRequested) {
                    break;
                }
                // State 17 does nothing until onResume moves it back toward the main menu.
                this.state = 17;
                this.host.surfaceView.requestClose();
                break;
            }
            case 18: {
                // Example: with stateStartTime 1000 and stateDelay 100, a tick at 1050 stays here
                // and a tick at 1100 switches. dirty stays set so that frames keep coming during
                // the wait.
                if (SystemClock.uptimeMillis() - this.stateStartTime >= this.stateDelay) {
                    this.state = this.nextState;
                }
                this.dirty = true;
                break;
            }
            case 19: {
                final int[] value = new int[1];
                // Start menu defaults come from settings 7, 8, 6 and 11. State 20 writes the same
                // ids back when the choice is confirmed: 6 for side, 7 for ply limit, 8 for
                // time limit and 11 for rule set.
                this.startMenu.start(this.chessGame.getIntSetting(7, value), this.chessGame.getIntSetting(8, value), this.chessGame.getIntSetting(6, value), this.chessGame.getIntSetting(11, value), this.onePlayer, this.host);
                this.dirty = true;
                this.state = 20;
                break;
            }
            case 21: {
                // getButtonId fills flag. When flag is still false after the switch, the state is
                // forced back to 21 and the transition set inside the switch is dropped, so the
                // box stays up.
                final boolean[] flag = new boolean[1];
                // Back leaves the box at once for the main menu entry.
                if (this.host.touchGestures.backPressed) {
                    this.state = 3;
                }
                else {
                    // A negative index means no button was pressed this tick.
                    final int idx = this.messageBox.update(elapsed, this.host);
                    if (idx >= 0) {
                        final int actionId = this.messageBox.getButtonId(idx, flag);
                        switch (actionId) {
                            case 0: {
                                this.stateStartTime = SystemClock.uptimeMillis();
                                this.stateDelay = 100L;
                                this.nextState = 3;
                                this.state = 18;
                                break;
                            }
                            case 3: {
                                final SharedPreferences prefs = this.host.context.getSharedPreferences("TriDChessGamePreferences", Context.MODE_PRIVATE);
                                // Stores dontAskForReview, then returns to the main menu after
                                // 1500 ms and posts message 4 with the button's label.
                                prefs.edit().putBoolean("dontAskForReview", true).commit();
                                this.stateStartTime = SystemClock.uptimeMillis();
                                this.stateDelay = 1500L;
                                this.nextState = 3;
                                this.state = 18;
                                this.host.messageHandler.postMessage(4, this.messageBox.getButtonLabel(idx));
                                break;
                            }
                            case 2: {
                                // A result of 2 posts a note that the item is already owned. A
                                // result of 4 posts nothing. Any other result posts its code. In
                                // every case the machine returns to the main menu after 1500 ms.
                                final int result = this.host.billingHelper.startPurchase("no_in_app_ads");
                                if (this.debugFlags[0]) {
                                    Log.d("Billing_TriD_Chess", ("ChessRenderer.stateMachine()  Purchase return: " + result));
                                }
                                if (result == 2) {
                                    this.host.messageHandler.postMessage(6, "THANK YOU\n\nYou have already purchased No Ads!");
                                }
                                else if (result != 4) {
                                    this.host.messageHandler.postMessage(6, ("Purchase not started: " + result));
                                }
                                this.stateStartTime = SystemClock.uptimeMillis();
                                this.stateDelay = 1500L;
                                this.nextState = 3;
                                this.state = 18;
                                break;
                            }
                            case 1: {
                                this.stateStartTime = SystemClock.uptimeMillis();
                                this.stateDelay = 1500L;
                                this.nextState = 3;
                                this.state = 18;
                                this.host.messageHandler.postMessage(4, this.messageBox.getButtonLabel(idx));
                                break;
                            }
                            case 4: {
                                this.stateStartTime = SystemClock.uptimeMillis();
                                this.stateDelay = 1500L;
                                this.nextState = 3;
                                this.state = 18;
                                this.host.messageHandler.postMessage(3, null);
                                break;
                            }
                            case 5: {
                                this.stateStartTime = SystemClock.uptimeMillis();
                                this.stateDelay = 1500L;
                                this.nextState = 3;
                                this.state = 18;
                                this.host.messageHandler.postMessage(7, "");
                                break;
                            }
                            default: {
                                flag[0] = true;
                                this.state = 3;
                                break;
                            }
                        }
                        if (!flag[0]) {
                            this.state = 21;
                        }
                    }
                }
                this.dirty = true;
                break;
            }
            case 22: {
                // The quick tips close on back or when advance returns true. If they are no
                // longer showing at that point, the tip index moves on so the next showing uses
                // the next tip. The state then returns to afterTipsState after 100 ms.
                if (this.host.touchGestures.backPressed || this.quickTips.advance(elapsed, this.host)) {
                    if (!this.quickTips.isShowing()) {
                        this.quickTips.incrementTipIndex(this.host.context);
                    }
                    this.stateStartTime = SystemClock.uptimeMillis();
                    this.stateDelay = 100L;
                    this.nextState = this.afterTipsState;
                    this.host.messageHandler.postMessage(1, null);
                    this.state = 18;
                }
                this.dirty = true;
                break;
            }
            case 11: {
                // A tip panel is shown before a game unless bothPlayersAi is true or no tips are
                // left. afterTipsState 13 makes the tips screen continue into the game when
                // it closes.
                if (!this.chessGame.bothPlayersAi() && this.quickTips.hasTipsLeft(this.host.context)) {
                    this.host.messageHandler.postMessage(2, null);
                    this.quickTips.show(false, this.host);
                    this.afterTipsState = 13;
                    this.state = 22;
                }
                else {
                    this.state = 13;
                }
                this.dirty = true;
                break;
            }
            // RuleSets.Factions.names is indexed by BitmapStorage.ruleSet, so the rule set must be
            // a valid index. The shown code only assigns 0, 1, 2 or a start menu value to it.
            case 13: {
                this.host.messageHandler.postMessage(6, RuleSets.Factions.names[BitmapStorage.ruleSet] + " Rule Set");
                this.host.messageHandler.postMessage(1, null);
                this.showBackground = false;
                this.chessGame.startAnimation();
                this.state = 12;
                this.dirty = true;
                break;
            }
            case 12: {
                // Result 1 returns to the play menu. Results 3 and 4 switch between the gray
                // background and the star field. Result 2 opens the options screen with
                // returnState 10, so closing it continues the game.
                this.gameResult = this.chessGame.update(elapsed, this.host.touchGestures);
                if (this.gameResult == 1) {
                    this.state = 5;
                }
                else if (this.gameResult == 3) {
                    this.showBackground = true;
                    this.host.messageHandler.postMessage(2, null);
                }
                else if (this.gameResult == 4) {
                    this.showBackground = false;
                    this.host.messageHandler.postMessage(1, null);
                }
                else if (this.gameResult == 2) {
                    this.returnState = 10;
                    this.state = 14;
                }
                // Any state change restores the star background and posts message 1.
                if (this.state != 12) {
                    this.showBackground = false;
                    this.host.messageHandler.postMessage(1, null);
                }
                // Once pauseFrames reaches 2, the game stops asking for frames until a touch
                // resets the counter.
                this.dirty = (this.pauseFrames <= 1);
                break;
            }
            case 17:
                break;
            case 20: {
                final int[] side = new int[1];
                final int[] rule = new int[1];
                final int[] plies = new int[1];
                final int[] maxTime = new int[1];
                // update fills side, plies, rule and maxTime. A nonzero result, or back, ends the
                // start menu after 100 ms.
                final int selected = this.startMenu.update(elapsed, side, plies, rule, maxTime, this.host);
                if (selected != 0 || this.host.touchGestures.backPressed) {
                    this.stateStartTime = SystemClock.uptimeMillis();
                    this.stateDelay = 100L;
                    this.state = 18;
                    if (selected == 1) {
                        // The path for play-menu selection 1 stores the chosen side, ply limit
                        // and time limit. Side 1 maps to blackPlayer 1 and whitePlayer 0; any other
                        // side maps to 0 and 1. The aiVsAi path sets both sides to 0 with ply
                        // limit 99 and time limit 4, and clears aiVsAi. The remaining path
                        // sets both sides to 1.
                        if (this.onePlayer) {
                            this.chessGame.setIntSetting(6, side[0], false);
                            this.chessGame.setIntSetting(7, plies[0], false);
                            this.chessGame.setIntSetting(8, maxTime[0], false);
                            this.plies = plies[0];
                            this.maxTime = maxTime[0];
                            this.blackPlayer = ((side[0] == 1) ? 1 : 0);
                            this.whitePlayer = ((side[0] == 1) ? 0 : 1);
                        }
                        else if (this.aiVsAi) {
                            this.aiVsAi = false;
                            this.whitePlayer = (this.blackPlayer = 0);
                            this.plies = 99;
                            this.maxTime = 4;
                        }
                        else {
                            this.whitePlayer = (this.blackPlayer = 1);
                        }
                        // The rule set is saved on all three paths and applied to BitmapStorage
                        // before the game starts.
                        this.chessGame.setIntSetting(11, rule[0], true);
                        BitmapStorage.ruleSet = rule[0];
                        this.nextState = 9;
                    }
                    else {
                        this.nextState = 5;
                    }
                    // The start menu is detached on every exit path, whether or not a game starts.
                    this.startMenu.detach(this.host);
                }
                this.dirty = true;
                break;
            }
        }
        // Asks for a render only when none is outstanding. Otherwise dirty stays set and the
        // request is made on a later tick.
        if (this.dirty && !this.frameRequested) {
            this.dirty = false;
            this.frameRequested = true;
            this.host.surfaceView.requestRender();
        }
    }

    /**
     * Runs one initialization step per call on the GL thread and returns the splash progress for
     * that step. Step 6 repeats until the model loader is done. After step 11 no case matches and
     * -1 is returned, which onDrawFrame takes as completion. Steps run in numeric order, so step 3
     * (message box and quick tips) precedes step 4 whatever their order in the switch.
     */
    public float initObjects(GL10 gl) {
        // Stays -1 when no case matches. That is how the completion signal comes back after step
        // 11.
        float progress = -1.0f;
        boolean hadMore = false;
        if (this.debugFlags[0] && this.initObjectStep == 0) {
            Log.d("TriDChess", "ChessRenderer:initObjects()");
        }
        switch (this.initObjectStep) {
            case 0: {
                if (this.debugFlags[0]) {
                    Log.d("TriDChess", "@@@@ PieceHashValues; ChessGame; TriDSecurity; TriDInAppBilling");
                }
                final PieceHashValues piecehashvalues = new PieceHashValues(this.debugFlags, this.host.context);
                // The chess game, the app helper and the billing helper are all built first
                // because later steps call the game. The billing helper is given this renderer as
                // its ownership listener.
                this.chessGame = new ChessGame(this.debugFlags, this.host.sceneState, piecehashvalues.entries, this.gameManager, this.host.soundPlayer, this.host);
                this.host.appHelper = new AppHelper(piecehashvalues.buffer);

                this.host.billingHelper = new BillingHelper(this.debugFlags, "Billing_TriD_Chess", this, this.host);
                this.host.billingHelper.addPurchasable("no_in_app_ads");
                // Restoring ownership here lets step 10 ask isOwned when it lays out the main
                // menu. Later changes arrive through onOwnershipChanged.
                this.host.billingHelper.restoreOwnership();
                progress = 0.096f;
                break;
            }
            case 1: {
                if (this.debugFlags[0]) {
                    Log.d("TriDChess", "@@@@ TriDMenuPlay");
                }
                this.playMenu = new MenuScene.PlayMenu(
                        this.debugFlags,
                        this.host.sceneState,
                        0.64f, 0.12f, 0.05f, 0.065f, 0.07f, 0.0f, this.host.soundPlayer);
                // The play and option menus use the same layout values. Each allocates GL objects
                // and loads textures, so both must run on the GL thread.
                this.playMenu.allocateGl(gl);
                this.playMenu.loadTextures(gl, this.host.context);
                progress = 0.12f;
                break;
            }
            case 2: {
                if (this.debugFlags[0]) {
                    Log.d("TriDChess", "@@@@ TriDMenuOption");
                }
                this.optionMenu = new MenuScene.OptionMenu(
                        this.debugFlags,
                        this.host.sceneState,
                        0.64f, 0.12f, 0.05f, 0.065f, 0.07f, 0.0f, this.host.soundPlayer);
                this.optionMenu.allocateGl(gl);
                this.optionMenu.loadTextures(gl, this.host.context);
                progress = 0.16f;
                break;
            }
            case 4: {
                if (this.debugFlags[0]) {
                    Log.d("TriDChess", "@@@@ ColorPiece");
                }
                this.colorSelector = new ColorPicker(
                        this.debugFlags,
                        this.host.sceneState,
                        tellelio.app.TriDChess.R.raw.white_selected_color_bitmap,
                        tellelio.app.TriDChess.R.raw.black_selected_color_bitmap,
                        this.host.soundPlayer);
                this.colorSelector.createTextures(gl);
                this.colorSelector.loadTextures(gl, this.host.context);
                progress = 0.24f;
                break;
            }
            case 3: {
                if (this.debugFlags[0]) {
                    Log.d("TriDChess", "@@@@ TriDStartMenu");
                }
                this.startMenu = new GameSetupScreen(this.debugFlags);
                this.startMenu.initViews(gl, this.host);
                if (this.debugFlags[0]) {
                    Log.d("TriDChess", "@@@@ TriDMessage");
                }
                this.messageBox = new MessageView(this.debugFlags, this.host.soundPlayer);
                this.messageBox.drawPlane(gl, this.host);
                // The message box is preloaded with the bitmap of the notice that state 3 will
                // show first, or the no-ads message when none is pending.
                if (BitmapStorage.askForReview) {
                    this.messageBox.loadBitmap(Theme.Messages.leaveReviewMessage, this.host.context);
                }
                else if (BitmapStorage.showLnLlap) {
                    this.messageBox.loadBitmap(Theme.Messages.lnLlapMessage, this.host.context);
                }
                else {
                    this.messageBox.loadBitmap(Theme.Messages.noAdMessage, this.host.context);
                }
                // The quick tips draw through the same message box, so they share its plane.
                this.quickTips = new TipsManager(this.debugFlags, this.messageBox);
                progress = 0.224f;
                break;
            }
            case 5: {
                // Does no work and only reports progress.
                progress = 0.24f;
                break;
            }
            case 6: {
                if (this.debugFlags[0]) {
                    Log.d("TriDChess", "@@@@ mChessGame");
                }
                // the game loads its models in steps; stay on this step until it reports done
                final float loaded = this.chessGame.advanceInit();
                if (loaded >= 0.0f) {
                    hadMore = true;
                    // Maps the loader's value onto the splash from 0.24 to 0.512. Example: 0.5
                    // gives 0.5 × 34 / 125 + 0.24 = 0.376, and 1.0 gives 0.512, the same value
                    // reported when loading ends.
                    progress = loaded * 34.0f / 125.0f + 0.24f;
                    break;
                }
                progress = 0.512f;
                break;
            }
            case 7: {
                if (this.debugFlags[0]) {
                    Log.d("TriDChess", "@@@@ mChessGame.createVbos");
                }
                // Runs after model loading in step 6 has finished, since it builds GL buffers for
                // the loaded models.
                this.chessGame.createVbos(gl, this.host);
                progress = 0.696f;
                break;
            }
            case 8: {
                if (this.debugFlags[0]) {
                    Log.d("TriDChess", "@@@@ Stars");
                }
                // The star field is drawn only while the "show stars" setting is on.
                this.stars = new Stars(this.debugFlags, 75.0, this.chessGame.getSettings().showStars, this.host.context);
                this.stars.uploadBuffers(gl);
                progress = 0.768f;
                break;
            }
            case 9: {
                if (this.debugFlags[0]) {
                    Log.d("TriDChess", "@@@@ mColorSelector.setPieceModels");
                }
                // Needs the chess game's board cells, so it must follow the game's loading steps.
                this.colorSelector.setPieces(this.chessGame.getBoardCells());
                progress = 0.768f;
                break;
            }
            case 10: {
                if (this.debugFlags[0]) {
                    Log.d("TriDChess", "@@@@ TriDMenuMain");
                }
                // Uses ownership as known at this step. A wider spacing value replaces 0.07 with
                // 0.13 when the ads row is left out.
                final boolean showAds = !this.host.billingHelper.isOwned("no_in_app_ads");
                this.mainMenu = new MenuScene.MainMenu(
                        this.debugFlags,
                        this.host.sceneState,
                        0.64f, 0.12f, 0.05f, 0.065f, showAds ? 0.07f : 0.13f, 0.0f, this.host.soundPlayer, showAds);
                this.mainMenu.allocateGl(gl);
                this.mainMenu.loadTextures(gl, this.host.context);
                progress = 0.92f;
                break;
            }
            case 11: {
                if (this.debugFlags[0]) {
                    Log.d("TriDChess", "@@@@ mGesture; mChessGame.allocateTranspositionMemory");
                }
                // Reserves the game's transposition memory before the first game starts.
                this.chessGame.allocateTranspositionMemory();

                // Divides the screen into a 3×3 grid numbered 1 to 9 row by row from the top left,
                // with cuts at 0.33 and 0.66 of each side. Example on 1080×1920: region 1 spans
                // (0,0) to (356,633) and region 5 spans (356,633) to (712,1267). onSurfaceChanged
                // does not rebuild the grid.
                this.host.touchController.getSequenceDetector().addRegion(1, new android.graphics.Rect(0, 0, (int)(this.host.sceneState.screenWidth * 0.33f), (int)(this.host.sceneState.screenHeight * 0.33f)));
                this.host.touchController.getSequenceDetector().addRegion(2, new android.graphics.Rect((int)(this.host.sceneState.screenWidth * 0.33f), 0, (int)(this.host.sceneState.screenWidth * 0.66f), (int)(this.host.sceneState.screenHeight * 0.33f)));
                this.host.touchController.getSequenceDetector().addRegion(3, new android.graphics.Rect((int)(this.host.sceneState.screenWidth * 0.66f), 0, (int)(this.host.sceneState.screenWidth * 1.0f), (int)(this.host.sceneState.screenHeight * 0.33f)));
                this.host.touchController.getSequenceDetector().addRegion(4, new android.graphics.Rect(0, (int)(this.host.sceneState.screenHeight * 0.33f), (int)(this.host.sceneState.screenWidth * 0.33f), (int)(this.host.sceneState.screenHeight * 0.66f)));
                this.host.touchController.getSequenceDetector().addRegion(5, new android.graphics.Rect((int)(this.host.sceneState.screenWidth * 0.33f), (int)(this.host.sceneState.screenHeight * 0.33f), (int)(this.host.sceneState.screenWidth * 0.66f), (int)(this.host.sceneState.screenHeight * 0.66f)));
                this.host.touchController.getSequenceDetector().addRegion(6, new android.graphics.Rect((int)(this.host.sceneState.screenWidth * 0.66f), (int)(this.host.sceneState.screenHeight * 0.33f), (int)(this.host.sceneState.screenWidth * 1.0f), (int)(this.host.sceneState.screenHeight * 0.66f)));
                this.host.touchController.getSequenceDetector().addRegion(7, new android.graphics.Rect(0, (int)(this.host.sceneState.screenHeight * 0.66f), (int)(this.host.sceneState.screenWidth * 0.33f), (int)(this.host.sceneState.screenHeight * 1.0f)));
                this.host.touchController.getSequenceDetector().addRegion(8, new android.graphics.Rect((int)(this.host.sceneState.screenWidth * 0.33f), (int)(this.host.sceneState.screenHeight * 0.66f), (int)(this.host.sceneState.screenWidth * 0.66f), (int)(this.host.sceneState.screenHeight * 1.0f)));
                this.host.touchController.getSequenceDetector().addRegion(9, new android.graphics.Rect((int)(this.host.sceneState.screenWidth * 0.66f), (int)(this.host.sceneState.screenHeight * 0.66f), (int)(this.host.sceneState.screenWidth * 1.0f), (int)(this.host.sceneState.screenHeight * 1.0f)));

                // Sequence ids match the sequenceId cases in applyTouchSequence. Each sequence is
                // paired with a duration in ms.
                final int[] backSequence = { 1, 1, 1, 2, 3, 3, 3, 3, 1, 2, 2, 2, 2, 2 };
                this.host.touchController.getSequenceDetector().addPattern(1, backSequence, 4000L);
                final int[] aiVsAiSequence = { 7, 7, 8, 8, 8, 8, 8, 8, 8, 9, 7, 7, 7, 7, 7, 7, 7, 7 };
                this.host.touchController.getSequenceDetector().addPattern(2, aiVsAiSequence, 4000L);
                final int[] menuSequence = { 4, 4, 4, 5, 6, 6, 6, 6 };
                this.host.touchController.getSequenceDetector().addPattern(3, menuSequence, 2000L);
                final int[] saveSequence = { 4, 5, 6, 6, 6, 6, 6, 6, 6, 6 };
                this.host.touchController.getSequenceDetector().addPattern(4, saveSequence, 3000L);
                final int[] enableSequence = { 3, 5, 5, 7, 7, 7, 9 };
                this.host.touchController.getSequenceDetector().addPattern(5, enableSequence, 2000L);
                // The debug-only patterns are registered only when debugging was on at this step.
                // Turning it on later through sequence 1 does not add them.
                if (this.debugFlags[0]) {
                    final int[] debugSequence = { 5, 4, 6, 4, 6, 4, 6 };
                    this.host.touchController.getSequenceDetector().addPattern(18, debugSequence, 2000L);
                    final int[] ruleSet0Sequence = { 2, 2, 2, 4 };
                    this.host.touchController.getSequenceDetector().addPattern(15, ruleSet0Sequence, 2000L);
                    final int[] ruleSet1Sequence = { 2, 2, 2, 5 };
                    this.host.touchController.getSequenceDetector().addPattern(16, ruleSet1Sequence, 2000L);
                    final int[] ruleSet2Sequence = { 2, 2, 2, 6 };
                    this.host.touchController.getSequenceDetector().addPattern(17, ruleSet2Sequence, 2000L);
                    this.host.touchController.getSequenceDetector().addPattern(6, new int[] { 5, 5, 5, 1 }, 1500L);
                    this.host.touchController.getSequenceDetector().addPattern(7, new int[] { 5, 5, 5, 2 }, 1500L);
                    this.host.touchController.getSequenceDetector().addPattern(8, new int[] { 5, 5, 5, 3 }, 1500L);
                    this.host.touchController.getSequenceDetector().addPattern(9, new int[] { 5, 5, 5, 4 }, 1500L);
                    this.host.touchController.getSequenceDetector().addPattern(10, new int[] { 5, 5, 5, 5 }, 1500L);
                    this.host.touchController.getSequenceDetector().addPattern(11, new int[] { 5, 5, 5, 6 }, 1500L);
                    this.host.touchController.getSequenceDetector().addPattern(12, new int[] { 5, 5, 5, 7 }, 1500L);
                    this.host.touchController.getSequenceDetector().addPattern(13, new int[] { 5, 5, 5, 8 }, 1500L);
                    this.host.touchController.getSequenceDetector().addPattern(14, new int[] { 5, 5, 5, 9 }, 1500L);
                }
                // Final initialization of the game, done after all of its resources exist.
                this.chessGame.init(true, this.host.soundPlayer);
                progress = 1.0f;
                break;
            }
        }
        // Step 6 holds the counter in place until the model loader reports done.
        if (!hadMore)
            ++this.initObjectStep;
        return progress;
    }

    /**
     * The game thread stops at its next pause check. chessGame can still be null when the pause
     * comes before init step 0 has run.
     */
    public void onPause() {
        this.gameThread.setActive(false);
        if (this.chessGame != null)
            this.chessGame.refresh();
    }

    @Override
    public void onOwnershipChanged(final String productId, final boolean isOwned) {
        if (productId.equals("no_in_app_ads")) {
            if (isOwned) {
                this.host.messageHandler.postMessage(2, null);
            }
            else if (this.splash == null) {
                this.host.messageHandler.postMessage(1, null);
            }
        }
    }

    /**
     * Wakes the game thread. A renderer left idle in state 17 after an exit request returns to the
     * main menu entry after 500 ms.
     */
    public void onResume() {
        this.gameThread.setActive(true);
        if (this.chessGame != null)
            this.chessGame.finishMove();
        if (this.state == 17) {
            this.stateStartTime = SystemClock.uptimeMillis();
            this.stateDelay = 500L;
            this.nextState = 3;
            this.state = 18;
        }
    }

    /**
     * Called once the renderer is attached, so the game thread starts frame work only after that.
     */
    public void markRendererSet() {
        this.gameThread.markRendererSet();
    }

    /**
     * Reports the thread's inFrame flag, which is false while the thread is paused or after its
     * loop has ended.
     */
    public boolean isThreadRunning() {
        return this.gameThread.isInFrame();
    }

    /**
     * Ends the game thread and waits for it, then drops references and releases the objects built
     * during init. host is cleared first, so nothing after this may go through it, and the
     * renderer is not usable afterwards.
     */
    public void cleanUp() {
        if (this.debugFlags[0]) {
            Log.d("TriDChess", ("ChessRenderer:cleanUp()"));
        }
        // running is cleared before the wake-up, so a thread parked in the pause wait sees the
        // flag and leaves its loop. join then waits for the current frame to end.
        this.gameThread.running = false;
        this.gameThread.setActive(true);
        try {
            this.gameThread.join();
        }
        catch (InterruptedException ex) {}
        this.host = null;
        this.gameThread = null;
        this.gameManager = null;

        if (this.splash != null) {
            this.splash.release();
            this.splash = null;
        }
        if (this.stars != null) {
            this.stars.release();
            this.stars = null;
        }
        if (this.optionMenu != null) {
            this.optionMenu.releaseGl(null);
            this.optionMenu = null;
        }
        if (this.mainMenu != null) {
            this.mainMenu.releaseGl(null);
            this.mainMenu = null;
        }
        if (this.playMenu != null) {
            this.playMenu.releaseGl(null);
            this.playMenu = null;
        }
        if (this.messageBox != null) {
            this.messageBox.destroy();
            this.messageBox = null;
        }
        if (this.quickTips != null) {
            this.quickTips.release();
            this.quickTips = null;
        }
        if (this.startMenu != null) {
            this.startMenu.release(null);
            this.startMenu = null;
        }
        if (this.colorSelector != null) {
            this.colorSelector.release(null);
            this.colorSelector = null;
        }
        if (this.chessGame != null) {
            this.chessGame.cleanUp();
            this.chessGame = null;
        }

    }

    private static Bitmap sharedBitmap = null;
    private static int[] pixels = null;
    private static int[] pixelsCopy = null;

    private static IntBuffer pixelBuffer = null;


    @Override
    public void onDrawFrame(final GL10 gl) {
        // Frames that arrive while the projection is being rebuilt draw nothing. frameRequested is
        // still cleared below so that the game thread can ask again.
        if (this.surfaceReady) {
            gl.glClearColor(Theme.blackColor[0], Theme.blackColor[1], Theme.blackColor[2], Theme.blackColor[3]);
            gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

            gl.glMatrixMode(GL10.GL_MODELVIEW);
            gl.glLoadIdentity();

            // Lighting, color material, smooth shading and the blend function are set again on
            // every frame before the scene for the current state is drawn.
            gl.glEnable(GL10.GL_LIGHTING);
            gl.glEnable(GL10.GL_COLOR_MATERIAL);
            gl.glShadeModel(GL10.GL_SMOOTH);
            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);


            // States 0, 11, 13, 16 and 17 have no case and show only the cleared screen. Most
            // other states draw the star field, and some add a menu, a dialog or the board on top.
            switch (this.state) {

                case 1: {
                    // Start-up runs here because GL objects must be created on the GL thread. Step
                    // 0 draws an empty progress bar. Step 1 calls initObjects once per frame
                    // until it returns a negative value. Step 2 draws the game once and sets
                    // initDone for the game thread.
                    switch (this.initStep) {
                        case 0: {
                            if (this.debugFlags[0]) {
                                Log.d("TriDChess", ("onDrawFrame() INIT state 0"));
                            }
                            this.splash.drawProgress(0.0f);
                            this.splash.drawSplash(gl);
                            ++this.initStep;
                            break;
                        }
                        case 1: {
                            if (this.debugFlags[0]) {
                                Log.d("TriDChess", ("onDrawFrame() INIT state 1"));
                            }
                            final float progress = this.initObjects(gl);
                            if (progress < 0.0) ++this.initStep;
                            else this.splash.drawProgress(progress);
                            this.splash.drawSplash(gl);
                            break;
                        }
                        case 2: {
                            if (this.debugFlags[0]) {
                                Log.d("TriDChess", ("onDrawFrame() INIT state 2"));
                            }
                            this.chessGame.startAnimation();
                            this.chessGame.draw(gl, this.host);
                            this.initDone = true;
                            this.splash.drawSplash(gl);
                            ++this.initStep;
                            break;
                        }
                    }
                    // Start-up frames are requested here directly, apart from the dirty mechanism,
                    // until init finishes.
                    this.host.surfaceView.requestRender();
                    break;
                }

                case 2: {
                    this.host.sceneState.debugDraw(gl);

                    stars.drawStars(gl, 0.5f, 400L);

                    // Runs only once per start-up. The splash is freed and initDone is cleared,
                    // which lets the game thread's state 2 move on.
                    if (this.initDone) {
                        this.splash.release();
                        System.gc();
                        this.splash = null;
                        this.initDone = false;
                        break;
                    }
                    break;
                }
                case 7: {
                    this.host.sceneState.debugDraw(gl);

                    stars.drawStars(gl, 0.5f, 400L);

                    break;
                }
                case 3: {
                    this.host.sceneState.debugDraw(gl);

                    stars.drawStars(gl, 0.5f, 400L);

                    break;
                }
                case 19: {
                    this.host.sceneState.debugDraw(gl);

                    stars.drawStars(gl, 0.5f, 400L);

                    break;
                }
                case 14: {
                    this.host.sceneState.debugDraw(gl);

                    stars.drawStars(gl, 0.5f, 400L);

                    break;
                }
                case 18: {
                    this.host.sceneState.debugDraw(gl);

                    stars.drawStars(gl, 0.5f, 400L);

                    break;
                }
                case 5: {
                    this.host.sceneState.debugDraw(gl);

                    stars.drawStars(gl, 0.5f, 400L);

                    break;
                }
                case 6: {
                    this.host.sceneState.debugDraw(gl);

                    if (this.playFlags[0]) {
                        stars.drawStars(gl, 0.5f, 400L);
                    }
                    else {
                        stars.drawStars(gl, 0.5f, 400L);
                    }
                    this.playMenu.draw(gl);
                    break;
                }
                case 22: {
                    this.host.sceneState.debugDraw(gl);

                    stars.drawStars(gl, 0.5f, 400L);

                    this.quickTips.draw(gl);
                    break;
                }
                case 20: {
                    this.host.sceneState.debugDraw(gl);

                    stars.drawStars(gl, 0.5f, 400L);

                    this.startMenu.draw(gl, this.host);
                    break;
                }
                case 4: {
                    this.host.sceneState.debugDraw(gl);

                    if (this.mainFlags[0]) {
                        stars.drawStars(gl, 0.5f, 400L);
                    }
                    else {
                        stars.drawStars(gl, 0.5f, 400L);
                    }
                    this.mainMenu.draw(gl);
                    break;
                }
                case 10: {
                    this.host.sceneState.debugDraw(gl);

                    stars.drawStars(gl, 0.5f, 400L);

                    break;
                }
                case 8: {
                    this.host.sceneState.debugDraw(gl);

                    stars.drawStars(gl, 0.5f, 400L);

                    this.colorSelector.draw(gl);
                    break;
                }
                case 21: {
                    this.host.sceneState.debugDraw(gl);

                    stars.drawStars(gl, 0.5f, 400L);

                    this.messageBox.draw(gl);
                    break;
                }
                case 15: {
                    this.host.sceneState.debugDraw(gl);

                    if (this.optionFlags[0]) {
                        stars.drawStars(gl, 0.5f, 400L);
                    }
                    else {
                        stars.drawStars(gl, 0.5f, 400L);
                    }
                    this.optionMenu.draw(gl);
                    break;
                }
                case 9: {
                    this.host.sceneState.debugDraw(gl);

                    stars.drawStars(gl, 0.5f, 400L);

                    break;
                }
                case 12: {
                    // Board frames are skipped while the idle counter is running. Each skipped
                    // frame raises the counter, which makes state 12 stop asking for frames.
                    if (this.pauseFrames > 0) {
                        ++this.pauseFrames;
                        break;
                    }
                    this.host.sceneState.debugDraw(gl);

                    if (this.showBackground) {
                        gl.glClearColor(0.15f, 0.15f, 0.15f, 0.0f);
                        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
                    }
                    else {
                        stars.drawStars(gl, 0.5f, 400L);

                    }
                    // Resets the modelview that the star field may have changed, then applies the
                    // scene's model transform before the board is drawn.
                    gl.glLoadIdentity();
                    this.host.sceneState.applyModelGL(gl);
                    this.chessGame.draw(gl, this.host);

                    break;
                }
            }
            // Runs once after debugging is turned on through a touch sequence, so that the camera
            // is applied again on the GL thread.
            if (this.needsDisplayInit) {
                this.needsDisplayInit = false;
                this.host.sceneState.applyCameraGL(gl);

            }
            // The logger overlay is prepared only in the game state, and only while debug mode and
            // the overlay are both on.
            if (this.debugFlags[0] && this.state == 12 && this._debugOverlay) {
                SceneState.logger.prepareGl(gl);
            }
        }
        // Cleared on every frame, including skipped ones, so the game thread can always request
        // the next frame.
        this.frameRequested = false;
    }

    /**
     * Runs on every surface change, and surfaceReady is false while the projection is rebuilt. The
     * frustum spans -aspect to aspect in x, -1 to 1 in y, near 10 and far 3000. These bounds are
     * kept in sceneState as frustumLeft, frustumRight, frustumBottom, frustumTop and depth, which the
     * splash layout reads. Example: 1920×1080 gives an aspect of 1.778 and an x range of -1.778 to
     * 1.778.
     */
    @Override
    public void onSurfaceChanged(final GL10 gl, final int w, final int h) {
        if (this.debugFlags[0])
            Log.d("TriDChess", ("ChessRenderer:onSurfaceChanged()  W=" + w + " h=" + h));

        // Guards onDrawFrame for the duration of this method.
        this.surfaceReady = false;

        this.host.sceneState.setScreenSize(w, h);

        gl.glViewport(0, 0, w, h);
        final float aspectRatio = w / (float) h;
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();

        this.host.sceneState.frustumLeft = -aspectRatio;
        this.host.sceneState.frustumRight = aspectRatio;
        this.host.sceneState.frustumBottom = -1.0f;
        this.host.sceneState.frustumTop = 1.0f;
        this.host.sceneState.depth = 10.0f;

        gl.glFrustumf(this.host.sceneState.frustumLeft, this.host.sceneState.frustumRight, this.host.sceneState.frustumBottom, this.host.sceneState.frustumTop, this.host.sceneState.depth, 3000.0f);


        // Only the first surface builds the splash. Later surface changes keep the bar sizes
        // computed from the first frustum.
        if (this.firstSurface) {
            this.firstSurface = false;
            this.splash.initSplash(gl, w, h);

        }
        this.surfaceReady = true;
    }

    @Override
    public void onSurfaceCreated(final GL10 gl, final EGLConfig eglConfig) {
        if (this.debugFlags[0])
            Log.d("TriDChess", ("ChessRenderer:onSurfaceCreated()"));
        gl.glDisable(GL10.GL_DITHER);
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
        gl.glEnable(GL10.GL_CULL_FACE);
        gl.glShadeModel(GL10.GL_SMOOTH);
        gl.glEnable(GL10.GL_DEPTH_TEST);
        gl.glDepthMask(true);
    }

    /**
     * Start-up splash: a full-screen picture mesh plus a progress-bar texture. It lives from the
     * constructor until onDrawFrame state 2 releases it.
     */
    private class SplashScreen
    {
        private ViewTexture splashMesh;
        private BitmapTexture splashTexture;
        private Canvas splashCanvas;
        private Drawable greenBar;
        private Drawable grayBar;
        private float barX;
        private float barY;

        /**
         * The bar texture is 512×64 pixels. Its canvas is used by drawProgress to paint the bars.
         */
        SplashScreen() {
            if (ChessRenderer.this.debugFlags[0]) {
                Log.d("TriDChess", ("ChessRenderer:SplashScreen()"));
            }
            this.splashMesh = new ViewTexture();
            this.splashTexture = new BitmapTexture(ChessRenderer.this.debugFlags, 512, 64);
            this.splashCanvas = this.splashTexture.getCanvas();
        }

        /**
         * Frees the mesh and the texture and drops the drawables. Any drawProgress or drawSplash
         * call after this would find null fields.
         */
        public void release() {
            this.greenBar = null;
            this.grayBar = null;
            this.splashCanvas = null;
            if (this.splashMesh != null) {
                this.splashMesh.release(null);
                this.splashMesh = null;
            }
            if (this.splashTexture != null) {
                this.splashTexture.release(null);
                this.splashTexture = null;
            }
        }

        /**
         * Draws the gray bar over the whole texture, then the green bar clipped to progress times
         * the width. Example: progress 0.25 on the 512-wide bitmap shows 128 pixels of green.
         * The clip is undone after the green bar, so each call starts unclipped. initSplash must
         * have run first, since it creates both bars.
         */
        public void drawProgress(final float progress) {
            this.splashTexture.clearCanvas();
            this.grayBar.draw(this.splashCanvas);
            this.splashCanvas.save();
            this.splashCanvas.clipRect(0.0f, 0.0f, (int)(this.splashTexture.bitmapWidth * progress), this.splashTexture.bitmapHeight, Region.Op.INTERSECT);
            this.greenBar.draw(this.splashCanvas);
            this.splashCanvas.restore();
            this.splashTexture.markDirty();
        }

        /**
         * The bar is placed at z = -depth, on the near plane. There the visible width in world
         * units is frustumRight - frustumLeft, which is the unit initSplash uses to size the bar.
         */
        public void drawSplash(final GL10 gl) {
            gl.glLoadIdentity();
            gl.glTranslatef(0.0f, 0.0f, -ChessRenderer.this.host.sceneState.depth * 0.01f);
            this.splashMesh.draw(gl);
            gl.glLoadIdentity();
            gl.glTranslatef(this.barX, this.barY, -ChessRenderer.this.host.sceneState.depth);
            this.splashTexture.draw(gl, 1.0f, GL10.GL_CCW);
        }

        public void initSplash(final GL10 gl, final int w, final int h){

            // Bar sizes are in world units at the near plane: 80% of the frustum width wide and 5%
            // of it high. Example at 1920×1080: the frustum width is 3.556, so the bar is 2.844 by
            // 0.178, barX is -1.422, and barY is 0.5, a quarter of the height of 2 above center.
            final float barWidth = (ChessRenderer.this.host.sceneState.frustumRight - ChessRenderer.this.host.sceneState.frustumLeft) * 0.8f;
            final float barHeight = (ChessRenderer.this.host.sceneState.frustumRight - ChessRenderer.this.host.sceneState.frustumLeft) * 0.05f;
            this.splashTexture.init(gl, barWidth, barHeight, null, true);
            this.barX = -barWidth / 2.0f;
            this.barY = (ChessRenderer.this.host.sceneState.frustumTop - ChessRenderer.this.host.sceneState.frustumBottom) * 0.25f;
            this.greenBar = ChessRenderer.this.host.surfaceView.getResources().getDrawable(R.drawable.progress_green);
            // Both bars cover the texture's drawn area. drawProgress then clips the green one to
            // show progress.
            this.greenBar.setBounds(0, 0, this.splashTexture.drawnWidth, this.splashTexture.drawnHeight);
            this.grayBar = ChessRenderer.this.host.surfaceView.getResources().getDrawable(R.drawable.progress_gray);
            this.grayBar.setBounds(0, 0, this.splashTexture.drawnWidth, this.splashTexture.drawnHeight);
			
			/*
			 *  Draw splash screen into bitmap
			 */
            this.splashMesh.init(gl, w, h, ChessRenderer.this.host.sceneState);
            this.splashMesh.prepare();
            Drawable splashBar;

            if (h > 1000) {
                splashBar = ChessRenderer.this.host.surfaceView.getResources().getDrawable(R.drawable.splash_lowres);
            } else {
                splashBar = ChessRenderer.this.host.surfaceView.getResources().getDrawable(R.drawable.splash_lowres);
            }

            float scale;

            float screenRatio = (float)splashMesh.getWidth() / (float)splashMesh.getHeight();
            float splashRatio;
            float right;
            int hOffset, vOffset;

            // crop the splash image to fit the screen's aspect ratio
            splashRatio = (splashBar.getIntrinsicWidth() * .61f) / (splashBar.getIntrinsicHeight() * .54f);
            if (splashRatio > screenRatio) {
                right = splashBar.getIntrinsicWidth() * .61f;
                scale = right / (float)splashMesh.getWidth();
                hOffset = ((int)((splashBar.getIntrinsicWidth() - right) / 2.0F / scale)) * -1;
                vOffset = ((int)((splashBar.getIntrinsicHeight() - (right / screenRatio)) / 2.0F / scale)) * -1;
                splashBar.setBounds(hOffset, vOffset, hOffset + (int)(splashBar.getIntrinsicWidth() / scale), vOffset + (int)(splashBar.getIntrinsicHeight() / scale));
            } else {
                right = splashBar.getIntrinsicHeight() * .54f;
                scale = right / (float)splashMesh.getHeight();
                vOffset = ((int)((splashBar.getIntrinsicHeight() - right) / 2.0F / scale)) * -1;
                hOffset = ((int)((splashBar.getIntrinsicWidth() - (right * screenRatio)) / 2.0F / scale)) * -1;
                splashBar.setBounds(hOffset, vOffset, hOffset + (int)(splashBar.getIntrinsicWidth() / scale), vOffset + (int)(splashBar.getIntrinsicHeight() / scale));
            }

            // Paints the scaled picture onto the mesh's canvas and marks the mesh for upload.
            splashBar.draw(splashMesh.getCanvas());
            this.splashMesh.markDirty();
        }


    }
}
