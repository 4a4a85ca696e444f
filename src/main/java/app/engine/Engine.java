/*
 * Builds a board from the per-piece move generators, a renderer over that board and a game state
 * that shares both, then resets the game. release frees the board, the renderer and the game state
 * in that order and nulls each field, so getGameState returns null afterwards.
 */
package app.engine;

import tellelio.app.TriDChess.Board;
import tellelio.app.TriDChess.BoardRenderer;

public class Engine {

    public Board board;   // the current board position
    public BoardRenderer renderer;
    public GameState gameState;

    public Engine(boolean[] debugFlags, AttackMap.PieceAttacks[][][] pieceAttacks, PieceMoves[][] pieceMoves, PieceHashValues.HashEntry[][][] hashEntries)
    {
        this.board = new Board(pieceMoves);
        this.renderer = new BoardRenderer(debugFlags, this.board, hashEntries);
        this.gameState = new GameState(debugFlags, this.board, renderer, pieceAttacks, null, false, null);
        this.gameState.resetGame();
    }

    public GameState getGameState()
    {
        return gameState;
    }

    public void release()
    {
        this.board.release();
        this.board = null;
        this.renderer.release();
        this.renderer = null;
        this.gameState.release();
        this.gameState = null;
    }


}
