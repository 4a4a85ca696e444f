package app.engine;

import tellelio.app.TriDChess.Board;
import tellelio.app.TriDChess.BoardRenderer;

public class Engine {

    public Board board;   // the current board position
    public BoardRenderer evaluator;
    public GameState search;

    /**
     * The board is built first because the renderer and GameState take it. resetGame runs only
     * after all three exist.
     */
    public Engine(boolean[] args, AttackMap.PieceAttacks[][][] cells, PieceMoves[][] pieceMoves, PieceHashValues.HashEntry[][][] mapCells)
    {
        this.board = new Board(pieceMoves);
        this.evaluator = new BoardRenderer(args, this.board, mapCells);
        this.search = new GameState(args, this.board, evaluator, cells, null, false, null);
        this.search.resetGame();
    }

    public GameState getSearch()
    {
        return search;
    }

    /**
     * Releases each part and drops its reference; the engine cannot be used afterwards.
     */
    public void release()
    {
        this.board.release();
        this.board = null;
        this.evaluator.release();
        this.evaluator = null;
        this.search.release();
        this.search = null;
    }


}
