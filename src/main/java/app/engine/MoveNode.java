package app.engine;

import tellelio.app.TriDChess.BitmapStorage;
import tellelio.app.TriDChess.Board;
import tellelio.app.TriDChess.Square;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One square in a precomputed move tree. Children continue the path past this square. A flagged
 * node records no move itself; only its children are walked.
 */
public class MoveNode {
    protected int file;
    protected int rank;
    protected int level;
    protected MoveNode[] children;
    protected int rootIndex;
    protected int maxLevel;
    protected boolean flagged;
    protected int childCount;
    protected MoveNode parent;

    public MoveNode()
    {
        this.flagged = false;
        this.childCount = 0;
        this.parent = null;
    }

    /**
     * Reads one node and its subtree in pre-order. Each record is: file byte (-1 means no node),
     * rank, level, flag byte (1 = flagged), child count. Each child links itself into
     * p_parent.children, so the return value matters only at a tree root.
     */
    private static MoveNode readNode(MoveNode p_parent, DataInputStream inputStream, int p_rootIndex, int p_maxLevel)
    {
        MoveNode newMoveNode = null;
        try
        {
            byte b = inputStream.readByte();

            if (b != -1)
            {
                newMoveNode = new MoveNode();

                if ((p_parent != null))
                {
                    // childCount counts the children actually read. It ends below children.length
                    // if a child record is -1.
                    p_parent.children[p_parent.childCount++] = newMoveNode;
                }
                newMoveNode.parent = p_parent;   // pointer to parent
                newMoveNode.rootIndex = p_rootIndex;   // root index of tree
                newMoveNode.file = b;
                newMoveNode.rank = inputStream.readByte();
                newMoveNode.level = inputStream.readByte();
                // maxLevel is the largest level on the path from the root down to this node.
                // E.g. p_maxLevel 3 and level 5 give 5, and its children then start from 5.
                newMoveNode.maxLevel = p_maxLevel;
                if (newMoveNode.level > p_maxLevel) {
                    newMoveNode.maxLevel = newMoveNode.level;
                }
                newMoveNode.flagged = (inputStream.readByte() == 1);
                // The count is a signed byte, so it ranges up to 127. A higher stored value reads
                // as negative and the array creation throws.
                byte l = inputStream.readByte();
                newMoveNode.children = new MoveNode[l];
                for (int i = 0; i < l; i++) {
                    readNode(newMoveNode, inputStream, p_rootIndex, newMoveNode.maxLevel);
                }
            } else {
                newMoveNode = null;   // b = -1 end of tree or end of branch
            }
        }
        catch (IOException ioexception)
        {
            // A read error is only printed. The caller gets the node as far as it was read, or
            // null.
            System.out.println("Error reading file");
        }
        return newMoveNode;
    }

    /**
     * Appends moves for one node and its subtree. The array may be replaced when full, so callers
     * must keep the returned array; p_moveCount[0] holds the count. A return here ends only this
     * branch, and the caller still walks the siblings.
     */
    private static Move[] addNodeMoves(//[move pass by reference]
                                 Move[] move,
                                 int[] p_moveCount,//int pass by reference
                                 MoveNode node,
                                 int p_pieceFile,
                                 int p_pieceRow,
                                 int p_pieceLayer,
                                 Square[][][] boardSquares,
                                 int side,
                                 int pieceType,
                                 MoveNode p_parentNode)
    {
        //-----get move node square -----
        Square moveSquare = boardSquares[node.file][node.rank][node.level];
        Square aSquare;
        // When ruleSet is 0, a hidden square prunes the node and its whole subtree. Otherwise
        // hidden squares are still walked.
        if ((BitmapStorage.ruleSet != 0) || (moveSquare.visible))
        {
            if (!node.flagged)
            {
                //filter nodes - move must go - right - left - right - left
                //- right-left- right-left
                if (node.level > node.parent.level) {
                    //Node on right
                    //check all parent => grandparent => great-grandparent etc... / column crossing algorithm
                    for (MoveNode parentNode = node.parent; parentNode.parent.parent != null; parentNode = parentNode.parent) {
                        // Checks each ancestor from the parent upward, stopping before the one
                        // whose grandparent is null. Any visible square on that ancestor's file
                        // and rank, from this node's level down to just above the ancestor's
                        // level, ends the branch before this node is recorded.
                        for (int i = node.level; i > parentNode.level; i--)           //check all nodes
                        {
                            aSquare = boardSquares[parentNode.file][parentNode.rank][i];
                            if (aSquare != null)
                            {
                                if (aSquare.visible) {
                                    return move;       // exit out
                                }
                            }
                        }
                    }
                } else if (node.level <= node.parent.level) {
                    //filter nodes - move can go - left - right
                    //left
                    MoveNode parentNode = node.parent;

                    // For a leftward or same-level step only the parent is checked, from its
                    // maxLevel down to just above its level. E.g. parent level 3 and maxLevel
                    // 6 test levels 6, 5 and 4.
                    int i = parentNode.maxLevel;
                    while ((i > parentNode.level))           //check all nodes
                    {
                        aSquare = boardSquares[parentNode.file][parentNode.rank][i];
                        if (aSquare != null)
                        {
                            if (aSquare.visible) {
                                return move;       // exit out
                            }
                        }
                        i--;
                    }
                }   //end left-right filtering
                     //end of node filtering

                //------ draw move or exit out-------
                Board.Piece piece = moveSquare.getPiece();
                // A piece of the mover's side gives no move; a piece of another side gives a
                // capture.
                if (piece != null)
                {
                    //-----draw if captured square------
                    //if square has other side piece on it - show capturable
                    if (piece.getSide() != side)
                    {
                        //--- draw capture move - red circle
                        if (p_moveCount[0] == move.length)
                        {
                            // set() is called on the existing element, so every slot up to the
                            // array length must hold a Move.
                            move = Move.expandArray(move, false);
                        }
                        move[p_moveCount[0]].set(
                            pieceType,//piece type
                            side,   //player
                            p_pieceFile,
                            p_pieceRow,
                            p_pieceLayer,
                            false,//flagged
                            node.file,
                            node.rank,
                            node.level,
                            false,//knight
                            true,//capture
                            piece.getType(),
                            0,//move type
                            false,//proxyCapture*
                            false //enPassant* square
                        );
                        p_moveCount[0]++;
                    }
                    // an occupied square blocks the rest of the line
                    return move;
                }
                else
                {
                    //-------draw square - blue circle---------
                    if (moveSquare.visible)
                    {
                        if (p_moveCount[0] == move.length)
                        {
                            move = Move.expandArray(move, false);
                        }
                        move[p_moveCount[0]].set(
                            pieceType,//var pieceType
                            side,   //player
                            p_pieceFile,
                            p_pieceRow,
                            p_pieceLayer,
                            false,//flagged
                            node.file,
                            node.rank,
                            node.level,
                            false,//knight
                            false,//capture
                            0,//piece type
                            0,//move type
                            false,//proxyCapture*
                            false //enPassant* square
                        );
                        p_moveCount[0]++;
                    }

                    //------ for 4D shadows (line of sight)------
                    if (BitmapStorage.ruleSet != 0) {
                        // Line-of-sight rule: any visible occupied square in levels 2 to 8 of
                        // this node's file and rank stops the walk below this node. The node's own
                        // move is already recorded by then.
                        for (int i = 2; i <= 8; i++) {
                            aSquare = boardSquares[node.file][node.rank][i];
                            if (aSquare != null) {
                                if ((aSquare.visible) && !(aSquare.getPiece() == null)) {
                                    return move;
                                }
                            }


                        }
                    }
                }
                //---draw child nodes recursively----
                for (int i = 0; i < node.childCount; i++) {
                    // Each child gets the array returned by the previous call, since that array
                    // may have been replaced.
                    move = addNodeMoves(move, p_moveCount, node.children[i], p_pieceFile, p_pieceRow, p_pieceLayer, boardSquares, side, pieceType, node);
                }
            }
            else //begin Node or Default Node (first expanded move of piece)
            {
                if (node.children.length > 0) {
                    for (int i = 0; i < node.childCount; i++) {
                        move = addNodeMoves(move, p_moveCount, node.children[i], p_pieceFile, p_pieceRow, p_pieceLayer, boardSquares, side, pieceType, null);
                    }
                }
            }
        }
        return move;
    }

    /**
     * Walks every child of the tree at moveNodes[pieceFile][pieceRow][pieceLayer]. The root square
     * itself gives no move. New moves are appended starting at pMoveCount[0].
     */
    public static Move[] collectMoves(Move[] move, int[] pMoveCount, int side, int pieceType, int pieceFile, int pieceRow, int pieceLayer, Square[][][] boardSquares, MoveNode[][][] moveNodes)
    {
        for (int w = 0; w < moveNodes[pieceFile][pieceRow][pieceLayer].childCount; w++) {
            move = addNodeMoves(move, pMoveCount, moveNodes[pieceFile][pieceRow][pieceLayer].children[w], pieceFile, pieceRow, pieceLayer, boardSquares, side, pieceType, null);
        }
        return move;
    }

    /**
     * True if this node or any descendant is on the given square. The search stops at the
     * first match.
     */
    public boolean containsSquare(int file, int rank, int level)
    {
        boolean isContain = false;
        if ((this.file == file) && (this.rank == rank) && (this.level == level))
        {
            isContain = true;
        }
        else
        {
            for (int i = 0; i < this.childCount; i++) {
                if (this.children[i].containsSquare(file, rank, level)) {
                    isContain = true;
                    break;
                }
            }
        }
        return isContain;
    }

    /**
     * Reads 10 × 14 × 11 = 1540 trees with the last index varying fastest, so the stream must list
     * them in that order. k is passed as both the root index and the starting maxLevel. A tree
     * record that starts with -1 leaves a null entry.
     */
    public static MoveNode[][][] readTrees(DataInputStream inputStream)
    {
        MoveNode[][][] arrayOfMoveNode = new MoveNode[10][14][11];
        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 14; j++) {
                for (int k = 0; k < 11; k++) {
                    arrayOfMoveNode[i][j][k] = readNode(null, inputStream, k, k);
                }
            }
        }
        return arrayOfMoveNode;
    }
}
