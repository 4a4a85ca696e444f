/*
 * Keeps the move history of a three-level board game and applies it to a Board and BoardRenderer.
 * It pushes moves, undoes them, and tracks the side to move, check, and the companion move left by
 * a two-square move of piece type 5. An optional parentState mirrors every push, undo and reset,
 * and filterMoves uses that mirror to test moves. Games persist in SharedPreferences: the
 * resumable game in "TriDChessGameMoves", fifteen numbered "TriDChessSavedGames" slots, and the
 * slot index and player times in "TriDChessGameState". Background threads post finished moves to a
 * server and fetch game lists and game moves from it.
 */
package app.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import tellelio.app.TriDChess.AiMoveSearch;
import tellelio.app.TriDChess.BitmapStorage;
import tellelio.app.TriDChess.Board;
import tellelio.app.TriDChess.BoardRenderer;
import tellelio.app.TriDChess.RuleSets;
import tellelio.app.TriDChess.GameListDialog;
import tellelio.app.TriDChess.Square;
import tellelio.app.TriDChess.TriDChessActivity;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owns a preallocated move list and the undo records inside it. Many scratch fields (currentMove,
 * srcSquare, dstSquare, capturedPiece, loopIndex) are shared between methods, so an instance must
 * be driven from one thread at a time.
 */
public class GameState
{
    // Base address of the game server's scripts; -Dtridchess.server points it elsewhere
    public static String serverUrl = System.getProperty("tridchess.server", "http://www.chess-games.example/files/");

    /**
     * Points at the undo record of the move being applied or undone; applyLastMove and undoMove
     * both reassign it before use.
     */
    private Move.UndoState undoInfo;
    private Move currentMove;
    private boolean debugFlags[];
    private Board board;
    private BoardRenderer renderer;
    private GameState parentState;
    /**
     * Indexed by a king's file, rank and level; getCellFlag picks the entry for one king and reads
     * per-square attack flags from it.
     */
    private AttackMap.PieceAttacks pieceAttacks[][][];
    private long gameStartTime;
    /**
     * Copies of both kings' coordinates, filled by setKingSquare, so getKing* and getCellFlag need
     * no calls on the squares.
     */
    private int kingFileA, kingRankA, kingLevelA, kingFileB, kingRankB, kingLevelB;
    private int moveResult;
    private Square kingA = null;
    private Square kingB = null;
    private int moveCount = 0;
    private Square srcSquare;
    private Square dstSquare;
    /**
     * Index into savedMoves of the last move shown during replay; snapshotMoves sets it to the
     * final index and the replay methods step it.
     */
    private int replayPos = 0;
    private Move[] savedMoves;
    private int replayIndex;
    public boolean whiteToMove;
    /**
     * Starts with 128 entries, each with its own UndoState. Entries are reused rather than
     * replaced, and only the first moveCount are live.
     */
    private Move[] moves = new Move[128];
    private int moveResultFlag;
    /**
     * Always set together with whiteToMove: 1 while whiteToMove is true, 0 otherwise.
     */
    public int sideToMove;
    /**
     * Companion move left by the most recent two-square move of piece type 5, or null. It always
     * points at scratchMove, so it is overwritten when scratchMove is rewritten.
     */
    public Move enPassantMove = null;
    private int singleMoveResult;
    public boolean inCheck = false;
    private MoveWriter moveWriter = null;
    /**
     * One reusable Move; computeEnPassantMove and undoMove both write into it and point
     * enPassantMove at it.
     */
    private Move scratchMove = new Move();
    private int loopIndex;
    private Board.Piece capturedPiece;
    /**
     * Index 0 to 14 of the "TriDChessSavedGames" slot that saveGame writes to; set by
     * startNewGame, loadSavedGame and loadGameState.
     */
    private int saveSlot;
    private TriDChessActivity.AppContext host;

    /**
     * flags[0] gates every debug log in this class and in MoveWriter. When recordMoves is true the
     * writer thread starts at once, because MoveWriter's constructor calls start.
     */
    public GameState(boolean flags[], Board board, BoardRenderer renderer, AttackMap.PieceAttacks pieceAttacks[][][], GameState parentState, boolean recordMoves, TriDChessActivity.AppContext host)
    {
        if (flags[0])
            Log.d("TriDChess", "GameState()");
        this.host = host;
        this.debugFlags = flags;
        this.board = board;
        this.renderer = renderer;
        this.parentState = parentState;
        this.pieceAttacks = pieceAttacks;

        // Fills every slot up front so pushMove can fill an existing entry instead of allocating
        // one per move.
        for (int i = 0; i < moves.length; ++i)
        {
            moves[i] = new Move();
            moves[i].setUndoState(new Move.UndoState());
        }

        if (recordMoves)
        moveWriter = new MoveWriter("TriD-MovesToDatabase");
    }

    /**
     * Pads s with spaces to width n for column output. When s is already n characters or longer, a
     * single space is appended so columns stay apart. Example: "abc" with n = 15 gets 12 spaces,
     * giving 15 characters.
     */
    private String padRight(String s, int n)
    {
        if (s.length() >= n)
            return s + " ";
        else
            return s + "                                                                                       ".substring(0, n - s.length());
    }

    /**
     * Replaces the whole "TriDChessGameMoves" store with one game: header keys plus mMove0 to
     * mMove(count-1), the same layout that saveGame writes and loadGameMoves reads. Clearing first
     * removes move keys left over from a longer game, and commit writes synchronously before
     * returning.
     */
    public static void saveMovesToPrefs(long startTime, int ruleSet, int mPlayer_Type_white, int mPlayer_Type_black, int mMaxAiPlys, long mMaxAiTime,
                                        ArrayList<String> movesList, Context context)
    {
        SharedPreferences movesPrefs = context.getSharedPreferences("TriDChessGameMoves", Context.MODE_PRIVATE);
        SharedPreferences.Editor movesPrefsEditor = movesPrefs.edit();

        // clear existing saved settings
        movesPrefsEditor.clear();

        int count = movesList.size();
        movesPrefsEditor.putLong("mGameStartTime", startTime);
        movesPrefsEditor.putInt("mRuleSet",ruleSet);
        movesPrefsEditor.putInt("mPlayer_Type_white", mPlayer_Type_white);
        movesPrefsEditor.putInt("mPlayer_Type_black", mPlayer_Type_black);
        movesPrefsEditor.putInt("mMaxAiPlys", mMaxAiPlys);
        movesPrefsEditor.putLong("mMaxAiTime", mMaxAiTime);
        movesPrefsEditor.putInt("mMoveCount", count);
        for (int i = 0; i < count; ++i)
            movesPrefsEditor.putString("mMove" + i,  movesList.get(i));

        movesPrefsEditor.commit();
    }

    /**
     * Queues move records and posts them one at a time from its own thread. The head record is
     * removed only after the server confirms it, so a failed send is retried on a later pass.
     * Pausing and stopping go through the lock monitor, while the queue methods synchronize on the
     * thread object.
     */
    class MoveWriter extends Thread
    {
        /**
         * Holds one queued move with every field already turned into the string that is sent as a
         * form value.
         */
        private class MoveRecord
        {
            public String user;
            public String gameId;
            public String moveNum;
            public String moveTime;
            public String moveStr;

            MoveRecord(String user, String gameId, String moveNum, String moveTime, String moveStr)
            {
                this.user = user;
                this.gameId = gameId;
                this.moveNum = moveNum;
                this.moveTime = moveTime;
                this.moveStr = moveStr;
            }
        }

        /**
         * Cleared by shutdown; run tests it once per pass, so the thread ends after its current
         * sleep.
         */
        private boolean running = true;
        private ArrayList<MoveRecord> pending = new ArrayList<MoveRecord>();
        /**
         * Reflects the last answer to the send_moves_to_database parameter and chooses between the
         * short and the long wait in run.
         */
        private boolean sendEnabled = true;
        /**
         * Separate monitor for paused and running, so a paused wait does not block enqueueMove,
         * which locks the thread object.
         */
        private Object lock = new Object();
        private boolean paused = false;

        /**
         * These buffers are reused by readDbConfigParameter and run, and both run only on this
         * thread.
         */
        private ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        private InputStream inStream = null;
        private byte [] bbuffer = new byte[256];
        private MoveRecord mr;

        /**
         * Starts itself, so records can be queued immediately; run waits 10 s before the first
         * send.
         */
        MoveWriter(String name)
        {
            super(name);
            this.start();
        }

        /**
         * Drops the head record; run calls it only after the record returned by peekPending has
         * been confirmed by the server.
         */
        public synchronized void removePending()
        {
            pending.remove(0);
        }

        public synchronized void addPending(MoveRecord moveRecord)
        {
            this.pending.add(moveRecord);
        }

        /************************************
         * public void enqueueMove
         *
         * Fills in record with move data and calls addPending to add to queue
         *
         */
        public void enqueueMove(Long gameStartTime, int moveNum, String moveStr)
        {
            // Builds a local timestamp as zero-padded "YYYY-MM-DD HH:MM:SS". The month gets +1
            // because Calendar.MONTH counts from 0, so month index 2 becomes "03".
            Calendar cal = Calendar.getInstance();
            String dateStr = String.format("%04d", cal.get(Calendar.YEAR))+"-";
            dateStr = dateStr + String.format("%02d", cal.get(Calendar.MONTH)+1)+"-";
            dateStr = dateStr + String.format("%02d", cal.get(Calendar.DAY_OF_MONTH))+" ";
            dateStr = dateStr + String.format("%02d", cal.get(Calendar.HOUR_OF_DAY))+":";
            dateStr = dateStr + String.format("%02d", cal.get(Calendar.MINUTE))+":";
            dateStr = dateStr + String.format("%02d", cal.get(Calendar.SECOND));

            // The user field is BitmapStorage.installId and the game field is the game's start
            // time in milliseconds, so the moves of one game share a key.
            this.addPending(new MoveRecord(
                    String.valueOf(BitmapStorage.installId),   // User ID
                    String.valueOf(gameStartTime),  // Game ID
                    String.valueOf(moveNum),    // Move Number
                    dateStr,                    // Current Date Time
                    moveStr));                  // The Move
        }

        /************************************
         * public void setActive
         *
         * If active = true, resumes thread
         * If active = false, pauses thread
         *
         */
        public void setActive(boolean active)
        {
            if (active)
            {
                synchronized (lock)
                {
                    // notifyAll is needed only when the thread was actually paused and may be
                    // waiting on lock.
                    boolean wasPaused = this.paused;
                    this.paused = false;
                    if (wasPaused)
                    {
                        lock.notifyAll();
                    }
                }
            }
            else
            {
                synchronized (lock)
                {
                    this.paused = true;
                }
            }
        }

        /**
         * Returns the oldest record without removing it, or null on an empty queue.
         */
        public synchronized MoveRecord peekPending()
        {
            return( pending.size() > 0 ? pending.get(0) : null);
        }

        /**
         * Clears paused and notifies as well, so a thread waiting in the pause loop wakes, leaves
         * it, and then sees running false. A thread that is sleeping still finishes that sleep
         * first, which can take up to 60 s.
         */
        public void shutdown()
        {
            synchronized (lock)
            {
                running = false;
                paused = false;
                lock.notifyAll();
            }
        }

        /**
         * Posts parameter_name to read_config_parm.php, reads the whole reply, and returns its
         * "parameter_value" as a string. Returns null on a connection, read or JSON failure, or
         * when the reply does not contain "parameter_value".
         */
        private String readDbConfigParameter(String paramName)
        {
            String stringRet = null;
            boolean errorFound = false;
            HttpResponse response = null;
            String fullStr = "";        // Holds results of entire http connection buffer
            JSONObject json = null;

            nameValuePairs.clear();
            nameValuePairs.add(new BasicNameValuePair("parameter_name", paramName));
            try
            {
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(serverUrl + "read_config_parm.php");
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                // Execute HTTP Post Request
                response = httpclient.execute(httppost);

                HttpEntity entity = response.getEntity();
                inStream = entity.getContent();
            }
            catch (Exception e)
            {
                errorFound = true;
                if (debugFlags[0])
                    Log.d("TriDChess", "readDbConfigParmameter(): Error in http connection " + e.toString());
            }

            if (!errorFound)
            try
            {
                if (inStream != null)
                {
                    // Read JSON values into placeholders
                    int num = inStream.read(bbuffer);
                    // Appends each chunk of up to 256 bytes to fullStr until read returns -1 at
                    // end of stream.
                    while (num != -1)
                    {
                        fullStr += new String(bbuffer, 0, num); // Build string buffer
                        num = inStream.read(bbuffer);
                    }
                }
            }
            catch (IOException e)
            {
                errorFound = true;
                if (debugFlags[0])
                    Log.d("TriDChess", "readDbConfigParmameter(): Error reading http connection results " + e.toString());
            }

            if (!errorFound)
            {
                // The substring test turns a reply without the expected key into the null result
                // before any JSON parsing is tried.
                if (fullStr.indexOf("parameter_value", 0) != -1)  //Found
                {
                    try
                    {
                        json = new JSONObject(fullStr);
                    }
                    catch (JSONException e)
                    {
                        errorFound = true;
                        if (debugFlags[0])
                            Log.d("TriDChess", "readDbConfigParmameter(): Error parsing JSON string " + fullStr + "  " + e.toString());
                    }
                    if (!errorFound && json != null)
                    {
                        try
                        {
                            stringRet = json.getString("parameter_value");
                            if (debugFlags[0])
                            Log.d("TriDChess", "readDbConfigParmameter(): Parameter " + paramName + " = " + stringRet);
                        }
                        catch (JSONException e)
                        {
                            stringRet = null;
                            if (debugFlags[0])
                                Log.d("TriDChess", "readDbConfigParmameter(): Error parsing JSON string " + fullStr + "  " + e.toString());
                        }
                    }
                }
                else
                {
                    stringRet = null;
                    if (debugFlags[0])
                        Log.d("TriDChess", "readDbConfigParmameter(): Invalid return when reading database config table: **>" + fullStr + "<**");
                }
            }
            return stringRet;
        }

        /************************************
         * public void run
         *
         * Runs thread to send moves to database to record play
         *
         * Checks to see if current move in queue should be sent to database
         * and if so, sends it to the server script that records it
         *
         */
        public void run()
        {
            String sendMovesParam;
            String validateStr;

            boolean errorFound = false;
            HttpResponse response = null;
            String fullStr = "";        // Holds results of connection

            try
            {
                // Initial 10 s delay before the first check of the queue.
                Thread.sleep(10000);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }

            while (running)
            {
                // Check if anything in queue
                errorFound = false;

                // The head is only peeked, so it stays queued through every failure path below.
                mr = peekPending();
                if (mr != null)
                {
                    // The server setting is asked again for each pass that finds a queued record;
                    // any answer other than exactly "yes", including null, disables sending for
                    // this pass.
                    sendMovesParam = readDbConfigParameter("send_moves_to_database");
                    if (sendMovesParam != null && sendMovesParam.equals("yes"))
                    {
                        sendEnabled = true;

                        // Write move to database
                        if (debugFlags[0])
                            Log.d("TriDChess", "Sending Move To Database " + mr.moveStr);

                        inStream = null;
                        fullStr = "";
                        nameValuePairs.clear();

                        // The first parameter is the key that must match between the server and client
                        // in order to validate the transaction.
                        validateStr = host.appHelper.computeSignature("VALIDATION_KEY_PLACEHOLDER", mr.moveStr, false);

                        nameValuePairs.add(new BasicNameValuePair("validation_str", validateStr));
                        nameValuePairs.add(new BasicNameValuePair("user", mr.user));
                        nameValuePairs.add(new BasicNameValuePair("game", mr.gameId));
                        nameValuePairs.add(new BasicNameValuePair("move_num", mr.moveNum));
                        nameValuePairs.add(new BasicNameValuePair("move_time", mr.moveTime));
                        nameValuePairs.add(new BasicNameValuePair("move_str", mr.moveStr));

                        try
                        {
                            HttpClient httpclient = new DefaultHttpClient();
                            HttpPost httppost = new HttpPost(serverUrl + "player_move_log.php");
                            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                            // Execute HTTP Post Request
                            response = httpclient.execute(httppost);

                            HttpEntity entity = response.getEntity();
                            inStream = entity.getContent();
                        } catch (Exception e) {
                            errorFound = true;
                            if (debugFlags[0])
                            Log.d("TriDChess", "Error in http connection " + e.toString());
                        }

                        if (!errorFound)
                        {
                            try
                            {
                                if (inStream != null)
                                {
                                    // Read JSON values into placeholders
                                    int num = inStream.read(bbuffer);
                                    while (num != -1)
                                    {
                                        fullStr += new String(bbuffer, 0, num); // Build string buffer
                                        num = inStream.read(bbuffer);
                                    }
                                }
                            } catch (IOException e) {
                                errorFound = true;
                                if (debugFlags[0])
                                Log.d("TriDChess", "Error reading http connection results " + e.toString());
                            }

                            // Counts as sent only when the reply contains "SuccessInsert". A
                            // failed read leaves fullStr empty and lands in the else branch,
                            // keeping the record for the next pass.
                            if (fullStr.indexOf("SuccessInsert", 0) != -1)  //Found
                            {
                                // Remove move from queue
                                this.removePending();
                                if (debugFlags[0])
                                Log.d("TriDChess", "Sent Move To Database " + mr.moveStr);
                            }
                            else
                            {
                                errorFound = true;
                                if (debugFlags[0])
                                Log.d("TriDChess", "Did not find SuccessInsert after sending move to database.  " + fullStr);
                            }
                        }
                    }
                    else
                        sendEnabled = false;
                }

                try
                {
                    // Waits 2 s after a successful send or an empty queue while sending is
                    // enabled, and 60 s after any error or while the server disables sending. An
                    // empty queue keeps the previous sendEnabled value.
                    if (sendEnabled && !errorFound)
                        Thread.sleep(2000);
                    else
                        Thread.sleep(60000);

                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }

                // Pausing is checked only after the sleep. The loop re-tests paused after every
                // wake-up and ignores interrupts, so only setActive(true) or shutdown lets it
                // continue.
                synchronized (lock)
                {
                    while (paused)
                    {
                        try
                        {
                            if (debugFlags[0])
                            Log.d("TriDChess", "Pausing thread WriteMoveToDatabase");
                            lock.wait();
                            if (debugFlags[0])
                            Log.d("TriDChess", "Resuming thread WriteMoveToDatabase");
                        }
                        catch (InterruptedException e)
                        {}
                    }
                }
            }
        }
    }

    /**
     * Fills scratchMove with the side and destination of lastMove, chooses its from square by
     * lastMove.toRank, and points enPassantMove at it. applyLastMove later treats this from square
     * as the landing square of a capture and the to square as where the captured piece stands.
     */
    private void computeEnPassantMove(Move lastMove)
    {
        // Builds the companion move that belongs to a two-square move
        scratchMove.side = lastMove.side;
        scratchMove.toFile = lastMove.toFile;
        scratchMove.toRank = lastMove.toRank;
        scratchMove.toLevel = lastMove.toLevel;

        switch(lastMove.toRank)
        {
            case 3:
            case 10:
                // Example: toRank 3, toFile 4 and fromFile 4 give a from square of file 5, with
                // the rank and level of lastMove's from square; a toFile other than 4 steps one
                // file down instead.
                if (lastMove.toFile == 4)
                {
                    scratchMove.fromFile = lastMove.fromFile+1;
                    scratchMove.fromRank = lastMove.fromRank;
                    scratchMove.fromLevel = lastMove.fromLevel;
                }
                else
                {
                    scratchMove.fromFile = lastMove.fromFile-1;
                    scratchMove.fromRank = lastMove.fromRank;
                    scratchMove.fromLevel = lastMove.fromLevel;
                }
                break;

            case 5:
                scratchMove.fromFile = lastMove.fromFile;
                scratchMove.fromRank = lastMove.fromRank+1;
                scratchMove.fromLevel = lastMove.fromLevel-1;
                break;

            // Unlike the other cases, this one is derived from the destination square: one rank
            // below it at the same file and level.
            case 6:
                scratchMove.fromFile = lastMove.toFile;
                scratchMove.fromRank = lastMove.toRank-1;
                scratchMove.fromLevel = lastMove.toLevel;
                break;

            case 7:
                scratchMove.fromFile = lastMove.fromFile;
                scratchMove.fromRank = lastMove.fromRank-1;
                scratchMove.fromLevel = lastMove.fromLevel;
                break;

            case 8:
                scratchMove.fromFile = lastMove.fromFile;
                scratchMove.fromRank = lastMove.fromRank-1;
                scratchMove.fromLevel = lastMove.fromLevel-1;
                break;

            // For any other rank the from fields keep whatever scratchMove held before.
            default:
        }

        enPassantMove = scratchMove;
    }

    /*************************************
     * public int pushMove(Move move)
     *
     * Adds a new move and reports move result
     *
     */
    public int pushMove(Move move)
    {
        if (moveCount == moves.length)
            moves = Move.expandArray(moves, true);

        // Fills the preallocated entry from move with copyFrom; the caller's object is never
        // stored in moves, so the entry keeps its own UndoState.
        moves[moveCount].copyFrom(move);
        moveCount += 1;

        singleMoveResult = applyLastMove(false);

        return singleMoveResult;
    }


    /*************************************
     * public int pushMoveAndPlay(Move move, boolean animate, boolean saveToFile, boolean highlight, ...)
     *
     * Adds a new move and reports move result
     *
     * animate - passed on to applyLastMove
     * saveToFile - true to save the game after this move
     * highlight - true to refresh the board and highlight the move's squares
     */
    public int pushMoveAndPlay(Move move, boolean animate, boolean saveToFile, boolean highlight, AiMoveSearch[] aiMoveSearch, int mMaxAiPlys, long mMaxAiTime)
    {
        if (moveCount == moves.length)
            moves = Move.expandArray(moves, true);

        moves[moveCount].copyFrom(move);
        moveCount += 1;

        // Applied before saving, so saveGame sees moveCount and the last entry that include this
        // move.
        moveResultFlag = applyLastMove(animate);

        if (saveToFile)
            saveGame(aiMoveSearch, mMaxAiPlys, mMaxAiTime);

        // The refresh runs first, then both squares of the move get color mode 0x07.
        if (highlight)
        {
            renderer.updateAll();
            renderer.getSquare(move.fromFile, move.fromRank, move.fromLevel).setColorMode(0x07);
            renderer.getSquare(move.toFile, move.toRank, move.toLevel).setColorMode(0x07);
        }

        return moveResultFlag;
    }

    /**
     * Applies moves[moveCount-1] to the renderer and fills its undo record. It toggles the side,
     * handles a plain capture, a capture of the piece named by enPassantMove, and the two castling
     * forms, then updates enPassantMove and check, and mirrors the move into parentState. Returns
     * the renderer's result for a non-castling move, and 0 for castling.
     */
    public int applyLastMove(boolean animate)
    {

        moveResult = 0;

        currentMove = moves[moveCount-1];
        undoInfo = currentMove.getUndoState();

        // The side before the move goes into the undo record; undoMove restores it from
        // savedFlagS.
        undoInfo.savedFlagS = whiteToMove;
        // Toggles sides: if sideToMove was 1, whiteToMove becomes false and sideToMove becomes 0.
        whiteToMove = sideToMove == 0;
        sideToMove = whiteToMove ? 1 : 0;

        srcSquare = renderer.getSquare(currentMove.fromFile, currentMove.fromRank, currentMove.fromLevel);
        dstSquare = renderer.getSquare(currentMove.toFile, currentMove.toRank, currentMove.toLevel);

        if (currentMove.isCapture)
        {
            // This branch is taken only for a capture by piece type 5 whose destination is
            // enPassantMove's from square and is empty; the piece removed stands on
            // enPassantMove's to square.
            if ((enPassantMove != null) && (currentMove.pieceType == 5) && (enPassantMove.fromFile == currentMove.toFile) && (enPassantMove.fromRank == currentMove.toRank) && (enPassantMove.fromLevel == currentMove.toLevel) && (dstSquare.getPiece() == null))
            {
                capturedPiece = renderer.getSquare(enPassantMove.toFile, enPassantMove.toRank, enPassantMove.toLevel).getPiece();
                // savedIsPromotion marks this kind of capture. The next three fields hold the
                // file, rank and level of the captured piece's square, which undoMove reads back
                // to put that piece on the right square.
                undoInfo.savedIsPromotion = true;
                undoInfo.savedToLevel = enPassantMove.toFile;
                undoInfo.savedCapturedType = enPassantMove.toRank;
                undoInfo.savedSide = enPassantMove.toLevel;

                renderer.getSquare(enPassantMove.toFile, enPassantMove.toRank, enPassantMove.toLevel).releasePiece(undoInfo, animate);
            }
            else
            {
                undoInfo.savedIsPromotion = false;

                dstSquare.releasePiece(undoInfo, animate);
            }
        }

        // undoMove restores piece state only when these are 0 or more; resetting them to -1 stops
        // values from an earlier use of this reused entry from carrying over.
        undoInfo.savedFromRank = -1;
        undoInfo.savedIsRoot = -1;

        if (currentMove.castling == 0)	//no castling
        {
            moveResult = renderer.move(currentMove, currentMove.pieceType == 6, currentMove.isSafeFrom, currentMove.isSafeTo, this, srcSquare, dstSquare, null, animate, false);
        }
        else if (currentMove.castling == 1)
        {
            // Castling form 1 swaps two pieces: the piece on the destination is lifted, the moving
            // piece goes to the destination, and the lifted piece is placed on the source square.
            capturedPiece = dstSquare.getPiece();
            dstSquare.removePiece(capturedPiece);
            renderer.move(null, false, false, false, this, srcSquare, dstSquare, null, animate, false);
            renderer.move(null, false, false, false, this, null, srcSquare, capturedPiece, animate, false);
        }
        else if (currentMove.castling == 2)
        {
            // Castling form 2 moves the piece on the destination to the square one file above the
            // source, then moves the source piece onto the destination.
            renderer.move(null, false, false, false, this, dstSquare, renderer.getSquare(currentMove.fromFile + 1, currentMove.fromRank, currentMove.fromLevel),null, animate, false);
            renderer.move(null, false, false, false, this, srcSquare, dstSquare, null, animate, false);
        }

        // The companion move in force before this move is kept in the undo record's own Move, so
        // undoMove can restore it after enPassantMove is overwritten below.
        if (enPassantMove != null)
        {
            undoInfo.scratchMove.copyFrom(enPassantMove);
            undoInfo.savedMove = undoInfo.scratchMove;
        }
        else
            undoInfo.savedMove = null;

        // A two-square move of piece type 5 leaves a companion move behind
        if (currentMove.pieceType == 5 && (Math.abs(currentMove.toRank - currentMove.fromRank) == 2 || Math.abs(currentMove.toFile - currentMove.fromFile) == 2))
            computeEnPassantMove(currentMove);
        else
            enPassantMove = null;

        // Tests the opponent of the side that moved: side 0 tests side 1 and vice versa; the
        // result is stored on the move and in inCheck.
        inCheck = currentMove.isCheck = board.isInCheck(currentMove.side == 0 ? 1 : 0, this, renderer.getBoard());

        // A move of piece type 6 also tests the mover's own side, and marks check if that side is
        // in check.
        if (currentMove.pieceType == 6)
            if (board.isInCheck(currentMove.side == 0 ? 0 : 1, this, renderer.getBoard()))
            {
                currentMove.isCheck = true;
                inCheck = true;
            }

        // The parent receives the same move through pushMove, so a chain of states is kept in step
        // one level at a time.
        if (parentState != null)
            parentState.pushMove(currentMove);

        return moveResult;
    }

    /**
     * Rebuilds this state by resetting it and replaying every live move of other through pushMove,
     * with no animation, saving or highlighting; parentState follows through the usual mirroring.
     */
    public void copyFrom(GameState other)
    {
        int replayCount[] = new int[1];
        Move[] replayMoves = other.getMoves(replayCount);

        resetGame();
        replayIndex = 0;
        while (replayIndex < replayCount[0])
        {
            pushMove(replayMoves[replayIndex]);
            replayIndex += 1;
        }
    }

    /**
     * Prints two moves per line, with the first move of each pair followed by three spaces.
     */
    public void printMoves(String title)
    {
        System.out.println(title);
        System.out.println("MOVE COUNT = " + moveCount);
        for (int i = 0; i < moveCount; i++)
        {
            System.out.print(moves[i].toNotation(true));
            if (i%2 == 0)
                System.out.print("   ");
            else
                System.out.println("");
        }
        System.out.println("");
    }

    /**
     * Index 1 holds the white player and index 0 the black player, matching the keys written;
     * apply stores asynchronously.
     */
    public void savePlayerTimes(AiMoveSearch[] aiMoveSearch)
    {
        SharedPreferences statePrefs = host.context.getSharedPreferences("TriDChessGameState", Context.MODE_PRIVATE);
        SharedPreferences.Editor stateEditor = statePrefs.edit();

        long milliseconds[] = new long[1];

        long whiteMoveTime = aiMoveSearch[1].getElapsed(milliseconds);
        stateEditor.putLong("whitePlayerMoveTime", whiteMoveTime);

        long blackMoveTime = aiMoveSearch[0].getElapsed(milliseconds);
        stateEditor.putLong("blackPlayerMoveTime", blackMoveTime);

        stateEditor.apply();
    }

    /**
     * Restores only one side's elapsed time, defaulting to 0 when no value was saved.
     */
    public void restorePlayerTime(AiMoveSearch[] aiMoveSearch, int side)
    {
        SharedPreferences statePrefs = host.context.getSharedPreferences("TriDChessGameState", Context.MODE_PRIVATE);

        if (side == 0) // black player
            aiMoveSearch[0].setElapsed(statePrefs.getLong("blackPlayerMoveTime", 0));
        else // white player
            aiMoveSearch[1].setElapsed(statePrefs.getLong("whitePlayerMoveTime", 0));
    }

    /**
     * Replays savedMoves[0] to savedMoves[replayPos] inclusive, with animation, saving and
     * highlighting; with replayPos 3 that is four moves. snapshotMoves must have run first.
     */
    public void replaySavedMoves(AiMoveSearch[] aiMoveSearch, int mMaxAiPlys, long mMaxAiTime)
    {
        for (int i = 0; i <= replayPos; ++i)
            pushMoveAndPlay(savedMoves[i], true, true, true, aiMoveSearch, mMaxAiPlys, mMaxAiTime);
    }

    // Load game moves from the TriDChessGameMoves prefs and replay them
    public void loadGameMoves(AiMoveSearch[] aiMoveSearch, int[] mMaxAiPlys, long[] mMaxAiTime)
    {
        // Reads the settings into the single-element output arrays and the static ruleSet, then
        // rebuilds the game from the stored move strings. Defaults when keys are missing: player
        // type 1, one ply, 1000 ms.
        ArrayList<String> movesList = new ArrayList<String>();

        SharedPreferences movesPrefs = host.context.getSharedPreferences("TriDChessGameMoves", Context.MODE_PRIVATE);

        gameStartTime = movesPrefs.getLong("mGameStartTime", 0);
        BitmapStorage.ruleSet = movesPrefs.getInt("mRuleSet", 0);
        aiMoveSearch[1].setMode(movesPrefs.getInt("mPlayer_Type_white", 1), 1);
        aiMoveSearch[0].setMode(movesPrefs.getInt("mPlayer_Type_black", 1), 0);
        int count = movesPrefs.getInt("mMoveCount", 0);
        mMaxAiPlys[0] = movesPrefs.getInt("mMaxAiPlys", 1);
        mMaxAiTime[0] = movesPrefs.getLong("mMaxAiTime", 1000);

        for (int i = 0; i < count; ++i)
        {
            movesList.add(movesPrefs.getString("mMove" + i, ""));
        }

        resetGame();

        // The side is taken from the move's position: index 0, 2, 4 and so on get side 1, odd
        // indexes get side 0, matching the reset state where side 1 moves first.
        for (int i = 0; i < count; ++i)
        {
            pushMoveAndPlay(new Move(movesList.get(i), (i % 2 == 0 ? 1 : 0)), false, false, true, aiMoveSearch, mMaxAiPlys[0], mMaxAiTime[0]);
        }
    }

    /************************************
     * public void filterMoves(Move[] moves, int[] count, int start, int checkSide)
     *
     * Plays each move from the given start index on the parent state and
     * removes the moves after which checkSide meets the end condition
     *
     */
    public void filterMoves(Move[] moves, int[] count, int start, int checkSide)
    {
        if (parentState != null)
        {
            loopIndex = start;
            while (loopIndex < count[0])
            {
                // Each candidate is played on the parent, and isPromotion records whether the
                // parent's pushMove returned a nonzero result.
                moves[loopIndex].isPromotion = parentState.pushMove(moves[loopIndex])!= 0;

                if (parentState.checkEndCondition(checkSide))
                {
                    // Move the rejected move to the end of the list and shrink the count
                    currentMove = moves[count[0] - 1];
                    moves[count[0] - 1] = moves[loopIndex];
                    moves[loopIndex] = currentMove;
                    count[0] -= 1;
                    // Stepping back one makes the loop test the move just swapped into this slot.
                    // Example: count 5 and move 1 rejected: moves[1] and moves[4] swap, count
                    // becomes 4, and index 1 is tested again.
                    loopIndex -= 1;
                }
                // The parent is undone after every test, rejected or not, so it is back at its
                // starting position for the next candidate.
                parentState.undoMove();

                loopIndex += 1;
            }
        }
    }

    public boolean checkEndCondition(int side)
    {
        return board.isInCheck(side, this, renderer.getBoard());
    }

    /**
     * sideId 0 reads king B's attack entry for the given square and index from attackedByDark; any
     * other side reads king A's entry from attackedByLight. setKingSquare must have stored both
     * kings first.
     */
    public boolean getCellFlag(int index, int sideId, int x, int y, int z)
    {
        if (sideId == 0)
            return pieceAttacks[kingFileB][kingRankB][kingLevelB].squares[x][y][z].attackedByDark[index];
        else
            return pieceAttacks[kingFileA][kingRankA][kingLevelA].squares[x][y][z].attackedByLight[index];
    }

    /**
     * Returns the live internal array, not a copy; only the first count[0] entries are current,
     * and later pushes or undos change them.
     */
    public Move[] getMoves(int[] count)
    {
        count[0] = moveCount;
        return moves;
    }

    /**
     * sideId 0 fills the A slots and any other value fills the B slots.
     */
    public void setKingSquare(Square king, int sideId)
    {
        if (sideId == 0)
        {
            kingA = king;
            kingFileA = king.getFile();
            kingRankA = king.getRank();
            kingLevelA = king.getLevel();
        }
        else
        {
            kingB = king;
            kingFileB = king.getFile();
            kingRankB = king.getRank();
            kingLevelB = king.getLevel();
        }
    }

    public int getKingFile(int sideId)
    {
        return sideId == 0 ? kingFileA : kingFileB;
    }

    /**
     * Stops the writer thread and drops all references; the object cannot be used for moves
     * afterwards.
     */
    public void release()
    {
        if (moveWriter != null)
        {
            moveWriter.shutdown();
            moveWriter = null;
        }
        host = null;
        enPassantMove = null;
        scratchMove = null;
        board = null;
        renderer = null;
        parentState = null;
        pieceAttacks = null;
        kingA = null;
        kingB = null;
        moves = null;
        capturedPiece = null;
        srcSquare = null;
        dstSquare = null;
    }

    /**
     * Both writer controls do nothing when moves are not being recorded.
     */
    public void pauseWriter()
    {
        if (moveWriter != null)
        moveWriter.setActive(false);
    }

    public void resumeWriter()
    {
        if (moveWriter != null)
        moveWriter.setActive(true);
    }

    public int getKingRank(int sideId)
    {
        return sideId == 0 ? kingRankA : kingRankB;
    }

    public int getKingLevel(int sideId)
    {
        return sideId == 0 ? kingLevelA : kingLevelB;
    }

    /**
     * Writes the full move list and settings twice: to "TriDChessGameMoves" for resuming, and to
     * the current slot. Both are cleared first, so a shorter list leaves no stale mMove keys. Then
     * it queues the last move for the server, but only when there is one and at least one of the
     * two player modes is not 0.
     */
    public void saveGame(AiMoveSearch[] aiMoveSearch, int mMaxAiPlys, long mMaxAiTime)
    {
        // Saved with no moves too, so a move taken back to the start does not come back on resume.
        {
            SharedPreferences movesPrefs = host.context.getSharedPreferences("TriDChessGameMoves", Context.MODE_PRIVATE);
            SharedPreferences.Editor movesPrefsEditor = movesPrefs.edit();

            movesPrefsEditor.clear();

            SharedPreferences newSavedPrefs = host.context.getSharedPreferences("TriDChessSavedGames" + saveSlot, Context.MODE_PRIVATE);
            SharedPreferences.Editor newSavedPrefsEditor = newSavedPrefs.edit();

            newSavedPrefsEditor.clear();

            movesPrefsEditor.putInt("mMoveCount", moveCount);
            newSavedPrefsEditor.putInt("mMoveCount", moveCount);
            movesPrefsEditor.putInt("mMaxAiPlys", mMaxAiPlys);
            movesPrefsEditor.putLong("mMaxAiTime", mMaxAiTime);
            newSavedPrefsEditor.putInt("mMaxAiPlys", mMaxAiPlys);
            newSavedPrefsEditor.putLong("mMaxAiTime", mMaxAiTime);

            for (int i = 0; i < moveCount; ++i)
            {
                movesPrefsEditor.putString("mMove" + i, moves[i].toNotation(false));
                newSavedPrefsEditor.putString("mMove" + i, moves[i].toNotation(false));
            }

            movesPrefsEditor.putInt("mPlayer_Type_white", aiMoveSearch[1].getMode());
            movesPrefsEditor.putInt("mPlayer_Type_black", aiMoveSearch[0].getMode());
            newSavedPrefsEditor.putInt("mPlayer_Type_white", aiMoveSearch[1].getMode());
            newSavedPrefsEditor.putInt("mPlayer_Type_black", aiMoveSearch[0].getMode());

            movesPrefsEditor.putLong("mGameStartTime", gameStartTime);
            newSavedPrefsEditor.putLong("mGameStartTime", gameStartTime);
            movesPrefsEditor.putInt("mRuleSet", BitmapStorage.ruleSet);
            newSavedPrefsEditor.putInt("mRuleSet", BitmapStorage.ruleSet);

            // commit writes synchronously, so both stores are on disk before the move is queued.
            movesPrefsEditor.commit();
            newSavedPrefsEditor.commit();

            if (moveWriter != null && moveCount > 0 && (aiMoveSearch[1].getMode() != 0 || aiMoveSearch[0].getMode() != 0))
            moveWriter.enqueueMove(Long.valueOf(gameStartTime), moveCount, moves[moveCount-1].toNotation(false));
        }
    }

    /**
     * Sets white to move, clears check and the companion move, and empties the list without
     * freeing its entries. The renderer gets the layout from RuleSets.PieceTable.table, and the
     * parent is reset too. gameStartTime and saveSlot are left unchanged.
     */
    public void resetGame()
    {
        enPassantMove = null;
        sideToMove = 1;
        whiteToMove = true;
        inCheck = false;
        moveCount = 0;
        renderer.setLayout(this, RuleSets.PieceTable.table);

        if (parentState != null)
            parentState.resetGame();
    }

    public int getMoveCount()
    {
        return moveCount;
    }

    public Move getLastMove()
    {
        return (moveCount > 0 ? moves[moveCount-1] : null);
    }

    /**
     * Implements the raw Comparable, so compareTo casts its argument and throws ClassCastException
     * for anything that is not a SavedGame.
     */
    public class SavedGame implements Comparable
    {
        public long startTime;
        public String slotName;
        public int slot;
        public String displayDate;

        SavedGame(long startTime, String slotName, int slot)
        {
            this.startTime = startTime;
            this.slotName = slotName;
            this.slot = slot;
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(this.startTime);

            // Create display string
            this.displayDate = "";
            // A start time of 0 marks an empty slot and leaves displayDate as an empty string;
            // otherwise it reads "MM/DD/YYYY  HH:MM:SS" in local time.
            if (this.startTime != 0)
            {
                this.displayDate = String.format("%02d", cal.get(Calendar.MONTH) + 1) + "/";
                this.displayDate = this.displayDate + String.format("%02d", cal.get(Calendar.DAY_OF_MONTH)) + "/";
                this.displayDate = this.displayDate + String.format("%04d", cal.get(Calendar.YEAR)) + "  ";
                this.displayDate = this.displayDate + String.format("%02d", cal.get(Calendar.HOUR_OF_DAY)) + ":";
                this.displayDate = this.displayDate + String.format("%02d", cal.get(Calendar.MINUTE)) + ":";
                this.displayDate = this.displayDate + String.format("%02d", cal.get(Calendar.SECOND));
            }
        }

        // Newest games first, empty slots last
        public int compareStartTime(SavedGame v)
        {
            // Example: times 9 and 5 sort 9 first, and 0 sorts after 5, so listSavedGames puts the
            // newest game first and empty slots at the end.
            if ((this.startTime == 0) && (v.startTime != 0))
                return 1;
            else if ((this.startTime != 0) && (v.startTime == 0))
                return -1;
            else if (this.startTime > v.startTime)
                return -1;
            else if (this.startTime < v.startTime)
                return 1;
            else
                return 0;
        }

        @Override
        public int compareTo(Object o)
        {
            return (compareStartTime((SavedGame) o));
        }
    }

    /**
     * Builds a text listing of one slot: the start time in the default locale's format, a blank
     * line, then two moves per row, each padded to 15 characters and separated by four spaces.
     * With an odd count, the missing second move of the last row reads as "", so it shows as
     * padding.
     */
    public String describeSavedGame(int slotId)
    {
        char[] chars = new char[2];
        // Carriage return and line feed form the line break used between rows.
        chars[0] = 13;
        chars[1] = 10;

        String lineBreak = String.valueOf(chars);
        String resultStr = "";
        SharedPreferences slotPrefs = host.context.getSharedPreferences("TriDChessSavedGames" + slotId, Context.MODE_PRIVATE);

        long startTime = slotPrefs.getLong("mGameStartTime", 0);
        Date dateObj = new Date(startTime);
        resultStr = "Game Start Time:  " + DateFormat.getDateTimeInstance().format(dateObj) + lineBreak + lineBreak;

        int count = slotPrefs.getInt("mMoveCount", 0);
        for (int i = 0; i < count; i = i + 2)
            resultStr += padRight(slotPrefs.getString("mMove" + i, ""), 15) + "    " + padRight(slotPrefs.getString("mMove" + (i+1), ""),15) + lineBreak;

        return resultStr;
    }

    public BoardRenderer getRenderer()
    {
        return renderer;
    }

    /**
     * Copies one slot into "TriDChessGameMoves" and makes it the current slot, persisting the
     * index so later saves go back into it. It does not change the board; loadGameMoves reads the
     * same keys and replays them.
     */
    public void loadSavedGame(int saveSlot)
    {
        SharedPreferences movesPrefs = host.context.getSharedPreferences("TriDChessGameMoves", Context.MODE_PRIVATE);
        SharedPreferences.Editor movesPrefsEditor = movesPrefs.edit();

        // Editor.clear is applied before the puts when commit runs, so the copied keys survive it.
        movesPrefsEditor.clear();

        this.saveSlot = saveSlot;
        saveGameState();

        SharedPreferences slotPrefs = host.context.getSharedPreferences("TriDChessSavedGames" + saveSlot, Context.MODE_PRIVATE);

        movesPrefsEditor.putLong("mGameStartTime", slotPrefs.getLong("mGameStartTime", 0));
        movesPrefsEditor.putInt("mRuleSet", slotPrefs.getInt("mRuleSet", 0));
        movesPrefsEditor.putInt("mPlayer_Type_white", slotPrefs.getInt("mPlayer_Type_white", 1));
        movesPrefsEditor.putInt("mPlayer_Type_black", slotPrefs.getInt("mPlayer_Type_black", 1));
        movesPrefsEditor.putInt("mMaxAiPlys", slotPrefs.getInt("mMaxAiPlys", 1));
        movesPrefsEditor.putLong("mMaxAiTime", slotPrefs.getLong("mMaxAiTime", 1000));

        int count = slotPrefs.getInt("mMoveCount", 0);
        movesPrefsEditor.putInt("mMoveCount", count);

        for (int i = 0; i < count; ++i)
            movesPrefsEditor.putString("mMove" + i, slotPrefs.getString("mMove" + i, ""));

        movesPrefsEditor.commit();
    }

    /**
     * Reverses moves[moveCount-1] using its undo record and does nothing on an empty list. Order
     * matters: piece state is restored, the moved piece goes back, a captured piece returns to its
     * square, then the companion move, count, check and side are restored, pieces are refreshed,
     * and finally the parent is undone.
     */
    public void undoMove()
    {
        if (moveCount != 0)
        {
            currentMove = moves[moveCount-1];
            srcSquare = renderer.getSquare(currentMove.fromFile, currentMove.fromRank, currentMove.fromLevel);
            dstSquare = renderer.getSquare(currentMove.toFile, currentMove.toRank, currentMove.toLevel);
            undoInfo = currentMove.undoState;

            if (currentMove.castling == 0)
            {
                // Restores piece state saved during the move; a move of type 6 finds its piece
                // through board.getPiece with savedPieceType and savedFromFile instead of the
                // destination square.
                if (undoInfo.savedIsRoot >= 0)
                {
                    if (currentMove.pieceType != 6)
                        dstSquare.getPiece().restoreState(null, undoInfo.savedIsRoot, false);
                    else
                        board.getPiece(undoInfo.savedPieceType, undoInfo.savedFromFile).restoreState(null, undoInfo.savedIsRoot, false);
                }

                if (undoInfo.savedFromRank >= 0)
                    board.getPiece(undoInfo.savedFromLevel, undoInfo.savedToFile).restoreState(null, undoInfo.savedFromRank, true);

                // The moving piece goes from destination back to source; isSafeTo and isSafeFrom
                // are passed in the reverse order from applyLastMove.
                renderer.move(null, currentMove.pieceType == 6, currentMove.isSafeTo, currentMove.isSafeFrom, this, dstSquare, srcSquare, null, false, false);

                if (currentMove.pieceType == 6)
                {
                    // For piece type 6 the hasMoved and hasCastled flags come back from
                    // savedIsCheck and savedFlagR; when savedFromLevel is set, a second piece's
                    // hasMoved is restored from savedIsCapture as well.
                    srcSquare.getSidePiece(currentMove.isSafeFrom).hasMoved = undoInfo.savedIsCheck;
                    srcSquare.getSidePiece(currentMove.isSafeFrom).hasCastled = undoInfo.savedFlagR;

                    if (undoInfo.savedFromLevel != -1)
                    {
                        capturedPiece = board.getPiece(undoInfo.savedFromLevel, undoInfo.savedToFile);
                        capturedPiece.hasMoved = undoInfo.savedIsCapture;
                        capturedPiece.refresh();
                    }
                }
                else
                {

                    if (srcSquare == null)
                        System.out.println("gcSrcSquare is null");
                    // Dumps the move list and the square to standard output when the moved piece
                    // is not back on the source square.
                    if (srcSquare.getPiece() == null)
                    {
                        printMoves("");
                        System.out.println("gcSrcSquare.getPiece() is null.  Move =   " + currentMove.toNotation(true));
                        System.out.println("gcSrcSquare = " + srcSquare.toString());
                    }
                    if (undoInfo == null)
                        System.out.println("gcUndoPackage is null");
                    {
                        srcSquare.getPiece().hasMoved = undoInfo.savedIsCheck;
                    }
                }
            }
            else if (currentMove.castling == 1)
            {
                // Reverses castling form 1 by swapping the two pieces back; both pieces then have
                // hasMoved set to false.
                capturedPiece = srcSquare.getPiece();
                srcSquare.removePiece(capturedPiece);
                renderer.move(null, false, false, false, this, dstSquare, srcSquare, null, false, false);
                renderer.move(null, false, false, false, this, null, dstSquare, capturedPiece, false, false);
                srcSquare.getPiece().hasMoved = false;
                dstSquare.getPiece().hasMoved = false;
            }
            else if (currentMove.castling == 2)
            {
                // Reverses castling form 2: the moving piece returns to the source, and the piece
                // one file above the source returns to the destination; both then have hasMoved
                // set to false.
                renderer.move(null, false, false, false, this, dstSquare, srcSquare, null, false, false);
                renderer.move(null, false, false, false, this, renderer.getSquare(currentMove.fromFile + 1, currentMove.fromRank, currentMove.fromLevel), dstSquare, null, false, false);
                srcSquare.getPiece().hasMoved = false;
                dstSquare.getPiece().hasMoved = false;
            }

            if (currentMove.isCapture)
            {
                // Runs after the moved piece has left the destination, so the captured piece can
                // be placed there. When savedIsPromotion is set it goes instead to the square
                // whose coordinates applyLastMove stored.
                capturedPiece = board.getPiece(undoInfo.savedCastling, undoInfo.savedToRank);

                if (undoInfo.savedIsPromotion)
                    renderer.move(null, false, false, false, this, null, renderer.getSquare(undoInfo.savedToLevel, undoInfo.savedCapturedType, undoInfo.savedSide), capturedPiece, false, false);
                else
                    renderer.move(null, false, false, false, this, null, dstSquare, capturedPiece, false, false);

                capturedPiece.hasMoved = undoInfo.savedFlagO;

                // A value other than -1 means a promotion is to be restored on the piece that
                // savedFlagT and savedFlagU identify.
                if (undoInfo.savedFlagT != -1)
                    board.getPiece(undoInfo.savedFlagT, undoInfo.savedFlagU).restorePromotion(undoInfo.savedPromotionPiece);
            }

            // The companion move saved before this move is copied back into scratchMove.
            if (undoInfo.savedMove != null)
            {
                scratchMove.copyFrom(undoInfo.savedMove);
                enPassantMove = scratchMove;
            }
            else
                enPassantMove = null;

            moveCount -= 1;

            // Check comes from the isCheck flag that applyLastMove stored on the move now last, or
            // false when no moves remain.
            if (moveCount > 0)
                inCheck = moves[moveCount-1].isCheck;
            else
                inCheck = false;

            whiteToMove = undoInfo.savedFlagS;
            sideToMove = whiteToMove ? 1 : 0;

            // capturedPiece serves only as a temporary here, to refresh whichever pieces now stand
            // on the two squares.
            if ( (capturedPiece = srcSquare.getPiece()) != null)
                capturedPiece.refresh();
            if ( (capturedPiece = dstSquare.getPiece()) != null)
                capturedPiece.refresh();

            if (currentMove.pieceType == 6)
                srcSquare.getSidePiece(currentMove.isSafeFrom).refresh();

            if (parentState != null)
                parentState.undoMove();
        }
    }

    /**
     * Goes back one move: it undoes two moves, then replays savedMoves[replayPos-1]. Example: with
     * moves 0 to 3 shown, two undos leave 0 and 1, and replaying index 2 leaves 0 to 2. Returns
     * true once replayPos reaches 0.
     */
    public boolean replayBackward()
    {
        if (replayPos > 0)
        {
            undoMove();
            undoMove();
            replayPos -= 1;
            pushMoveAndPlay(savedMoves[replayPos], false, false, true, null, 0, 0);
        }
        return replayPos == 0;
    }

    /**
     * Shows the next snapshot move with animation and returns true once the last one is shown.
     */
    public boolean replayForward()
    {
        if (replayPos < savedMoves.length-1)
        {
            replayPos += 1;
            pushMoveAndPlay(savedMoves[replayPos], true, false, true, null, 0, 0);
        }
        return replayPos == savedMoves.length-1;
    }

    /**
     * Builds a new array of new Move objects, one per live entry, as the source for replay, and
     * sets replayPos to the last index, which is -1 for an empty game.
     */
    public void snapshotMoves()
    {
        savedMoves = new Move[moveCount];
        for (int i = 0; i < moveCount; ++i)
            savedMoves[i] = new Move(moves[i]);

        replayPos = moveCount-1;
    }

    /**
     * Stamps a new start time and claims the slot that sorts last, which is an empty slot or the
     * oldest game, persisting its index; it does not reset the board.
     */
    public void startNewGame()
    {
        gameStartTime = System.currentTimeMillis();

        // Use the last slot after sorting: an empty one or the oldest game
        SavedGame[] games = this.listSavedGames();
        saveSlot = games[games.length-1].slot;

        saveGameState();
    }

    public boolean hasSavedMoves()
    {
        SharedPreferences movesPrefs = host.context.getSharedPreferences("TriDChessGameMoves", Context.MODE_PRIVATE);

        int count = movesPrefs.getInt("mMoveCount", 0);

        return (count != 0);
    }

    /**
     * Always returns 15 entries, one per slot, sorted newest first with empty slots last.
     */
    public SavedGame[] listSavedGames()
    {
        SavedGame[] games = new SavedGame[15];

        for (int i = 0; i < 15; ++i)
        {
            SharedPreferences slotPrefs = host.context.getSharedPreferences("TriDChessSavedGames" + i, Context.MODE_PRIVATE);
            games[i] = new SavedGame(slotPrefs.getLong("mGameStartTime", 0), "TriDChessSavedGames" + i, i);
        }

        Arrays.sort(games);
        return games;
    }

    /**
     * saveSlot is stored under "mGameSaveCounter", which loadGameState reads back with a default
     * of 0.
     */
    public void saveGameState()
    {
        SharedPreferences gamePrefs = host.context.getSharedPreferences("TriDChessGameState", Context.MODE_PRIVATE);
        SharedPreferences.Editor gamePrefsEditor = gamePrefs.edit();

        gamePrefsEditor.putInt("mGameSaveCounter", saveSlot);
        gamePrefsEditor.commit();
    }

    public void loadGameState()
    {
        SharedPreferences gamePrefs = host.context.getSharedPreferences("TriDChessGameState", Context.MODE_PRIVATE);
        saveSlot = gamePrefs.getInt("mGameSaveCounter", 0);
    }

    /************************************
     * public static class GameListLoader extends Thread
     *
     * A utility class to read list of games from database using PHP script
     *
     */
    public static class GameListLoader extends Thread
    {
        /**
         * Each loader runs once: its constructor starts the thread, and results reach the app only
         * through host.messageHandler and listHolder.
         */
        private TriDChessActivity.AppContext host;
        private GameListDialog listHolder;
        private boolean verbose;
        private boolean error = false;
        private String fullStr = "";        // Holds results of entire http connection buffer

        public GameListLoader(boolean verboseDebug, GameListDialog holder, TriDChessActivity.AppContext hostRef)
        {
            this.verbose = verboseDebug;
            this.listHolder = holder;
            this.host = hostRef;
            this.start();
        }

        public void run()
        {
            HttpResponse response = null;
            byte [] bbuffer = new byte[1024];
            InputStream inStream = null;
            JSONObject json;

            try
            {
                HttpClient httpclient = new DefaultHttpClient();
                // The post carries no form fields.
                HttpPost httppost = new HttpPost(serverUrl + "most_recent_games.php");

                // Execute HTTP Post Request
                response = httpclient.execute(httppost);

                HttpEntity entity = response.getEntity();
                inStream = entity.getContent();

            } catch (Exception e) {
                error = true;
                host.messageHandler.postMessage(6, "ReadGameListFromDatabase HTTP Post failed");
                if (verbose)
                    Log.d("TriDChess", "ReadGameListFromDatabase(): Error in http connection " + e.toString());
            }

            if (!error)
            try
            {
                if (inStream != null)
                {
                    // Read JSON values into placeholders
                    int num = inStream.read(bbuffer);

                    while (num != -1)
                    {
                        fullStr += new String(bbuffer, 0, num); // Build string buffer
                        num = inStream.read(bbuffer);
                    }
                }
            }
            catch (IOException e)
            {
                error = true;
                host.messageHandler.postMessage(6, "ReadGameListFromDatabase inStream failed");
                if (verbose)
                    Log.d("TriDChess", "ReadGameListFromDatabase(): Error reading http connection results " + e.toString());
            }

            if (!error)
            {
                // The reply is accepted only if it contains the key "1" followed by a colon. Then
                // the whole JSON object goes to listHolder.gamesJson and postDialog(2) is called;
                // every failure posts message code 6 with a description instead.
                if (fullStr.indexOf("\"1\":", 0) != -1)   // Successful return found
                {
                    try
                    {
                        json = new JSONObject(fullStr);
                    }
                    catch (JSONException e)
                    {
                        error = true;
                        json = null;
                        host.messageHandler.postMessage(6, "ReadGameListFromDatabase JSON object failed");
                        if (verbose)
                            Log.d("TriDChess", "ReadGameListFromDatabase(): Error parsing JSON string " + fullStr + "  " + e.toString());
                    }
                    if (!error && json != null)
                    {
                        this.listHolder.gamesJson = json;
                        this.listHolder.postDialog(2);

                    }
                }
                else
                {
                    host.messageHandler.postMessage(6, "ReadGameListFromDatabase JSON string invalid");
                    if (verbose)
                        Log.d("TriDChess", "ReadGameListFromDatabase(): Error parsing JSON string " + fullStr);
                }
            }
        }
    }

    /************************************
     * public static class GameMovesLoader extends Thread
     *
     * A utility class to read a games moves from database using PHP script
     *
     */
    public static class GameMovesLoader extends Thread
    {
        private TriDChessActivity.AppContext host;
        boolean verbose;
        private boolean error = false;
        private long gameStartTime;
        private ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        private ArrayList<String> moves = new ArrayList<String>();

        public GameMovesLoader(String threadName, boolean verboseDebug, String recordStr, TriDChessActivity.AppContext hostRef)
        {
            super(threadName);

            this.host = hostRef;
            // A recordStr that is not a number throws NumberFormatException here, back to the
            // caller, before the thread starts.
            this.gameStartTime = Long.parseLong(recordStr);
            verbose = verboseDebug;
            this.start();
        }

        public void run()
        {
            HttpResponse response = null;
            String fullStr = "";        // Holds results of entire http connection buffer
            byte [] bbuffer = new byte[1024];
            JSONObject json = null;
            InputStream inStream = null;

            nameValuePairs.clear();
            nameValuePairs.add(new BasicNameValuePair("game_id", gameStartTime+""));
            try
            {
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(serverUrl + "get_game_moves.php");
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                // Execute HTTP Post Request
                response = httpclient.execute(httppost);

                HttpEntity entity = response.getEntity();
                inStream = entity.getContent();

            } catch (Exception e) {
                error = true;
                host.messageHandler.postMessage(6, "ReadGameMovesFromDatabase HTTP Post failed");
                if (verbose)
                Log.d("TriDChess", "ReadGameMovesFromDatabase(): Error in http connection " + e.toString());
            }

            if (!error)
            try
            {
                if (inStream != null)
                {
                    // Read JSON values into placeholders
                    int num = inStream.read(bbuffer);

                    while (num != -1)
                    {
                        fullStr += new String(bbuffer, 0, num); // Build string buffer
                        num = inStream.read(bbuffer);
                    }
                }
            }
            catch (IOException e)
            {
                error = true;
                host.messageHandler.postMessage(6, "ReadGameMovesFromDatabase inStream failed");
                if (verbose)
                Log.d("TriDChess", "ReadGameMovesFromDatabase(): Error reading http connection results " + e.toString());
            }

            if (!error)
            {
                String validateFlag = "1";
                // This test only requires a "1" anywhere in the reply; a reply that is not a JSON
                // object is still caught by the parse below.
                if (fullStr.indexOf(validateFlag, 0) != -1)   // Successful return found
                {
                    try
                    {
                        json = new JSONObject(fullStr);
                    }
                    catch (JSONException e)
                    {
                        error = true;
                        json = null;
                        host.messageHandler.postMessage(6, "ReadGameMovesFromDatabase JSON object failed");
                        if (verbose)
                        Log.d("TriDChess", "ReadGameMovesFromDatabase(): Error parsing JSON string " + fullStr + "  " + e.toString());
                    }
                    if (!error && json != null)
                    {
                        try
                        {
                            // Reads "count" and then the keys "1" to "count". Example: a count of
                            // 2 reads keys "1" and "2", which saveMovesToPrefs stores as mMove0
                            // and mMove1. A missing key aborts the loop before anything is saved.
                            int count = Integer.parseInt(json.getString("count"));
                            for(int i = 1; i <= count; ++i)
                            {
                                String val = json.getString(String.valueOf(i));
                                moves.add(val);
                            }
                            // Save Moves to TriDChessGameMoves prefs
                            saveMovesToPrefs(gameStartTime, 1, 1, 1, 1, 1000, moves, this.host.context);
                            host.messageHandler.postMessage(6, "Game Loaded!");
                            if (verbose)
                            Log.d("TriDChess", "ReadGameMovesFromDatabase(): Success reading game moves");
                        }
                        catch (JSONException e)
                        {
                            host.messageHandler.postMessage(6, "ReadGameMovesFromDatabase JSON string value missing");
                            if (verbose)
                            Log.d("TriDChess", "ReadGameMovesFromDatabase(): Error parsing JSON string " + fullStr + "  " + e.toString());
                        }
                    }
                }
                else
                {
                    host.messageHandler.postMessage(6, "ReadGameMovesFromDatabase JSON string invalid");
                    if (verbose)
                    Log.d("TriDChess", "ReadGameMovesFromDatabase(): Error parsing JSON string " + fullStr );
                }
            }
        }
    }
}
