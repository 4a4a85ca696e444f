package tellelio.app.TriDChess;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import app.engine.Move;

import javax.microedition.khronos.opengles.GL10;

public class TurnHeaderRenderer
{
    // OpenGL Variables
    private BitmapTexture               playerOneTexture;
    private BitmapTexture               playerTwoTexture;
    private Canvas                      playerOneCanvas;
    private Canvas                      playerTwoCanvas;
    // Player Variables
    private String[]                    captures = { "", "" };
    private String                      secondNotation = "";
    private String                      firstNotation = "";
    private String                      turnText = "";
    // Paint Variables
    private Paint                       paint = new Paint();
    private String                      firstTime = "";
    private String                      secondTime = "";
    private int                         redrawRequests = 0;
    private int                         touchState = 1;
    // Layout Variables
    private Rect                        touchRect = new Rect();
    private boolean[]                   options;
    private float                       playerOnePieceX;
    private float                       playerTwoPieceX;
    private float                       pieceY;
    private float                       pieceZ;
    private float                       pieceAngle;
    private float                       textSize;
    private float                       capturesTextSize;
    private float                       playerTwoHeaderX;
    private float                       playerOneHeaderX;
    private float                       textX;
    private float                       textY;
    private float                       labelX;
    private float                       labelY;
    private float                       turnX;
    private float                       lowerTextY;
    private long                        firstSeconds;
    private long                        secondSeconds;
    // Game Variables
    private boolean                     piecesVisible;
    private int                         secondPieceType = 3;
    private int                         firstPieceType = 3;
    private int                         activeSide;
    // Object Variables
    private Board.BoardPiece[][] pieces;
    private Board                       board;
    private SceneState                  layout;
    private SoundManager        sounds;
    private long                        elapsedMillis;
    private long                        startMillis;
    // Text Variables
    private char[] playerTwoLabel = { 'P', 'L', 'A', 'Y', 'E', 'R', ' ', '2' };
    private char[] playerOneLabel = { 'P', 'L', 'A', 'Y', 'E', 'R', ' ', '1' };
    private char[] capturesLabel = { 'C', 'A', 'P', 'T', 'U', 'R', 'E', 'S' };
    // Touch Variables
    private boolean      touchHandled;
    private boolean      labelChanged;
    // Scene Variables
    private Drawable    selectedHeader;
    private Drawable    unselectedHeader;
    // Notation Variables
    private int lastTurn = -1;

    // This constructor stores the shared objects and creates the two header textures
    TurnHeaderRenderer(boolean[] debugFlags, SceneState layout, Board board, boolean[] options, SoundManager sounds)
    {
        this.board = board;
        this.layout = layout;
        this.options = options;
        this.sounds = sounds;
        // Get the pieces so one can be spun next to the active header
        pieces = this.board.getCells();
        // Create the textures the headers are drawn into
        playerOneTexture = new BitmapTexture(debugFlags, 512, 256);
        playerTwoTexture = new BitmapTexture(debugFlags, 512, 256);
        playerOneCanvas = playerOneTexture.getCanvas();
        playerTwoCanvas = playerTwoTexture.getCanvas();
    }

    // This function formats a "long" value into a hh:mm:ss time format, which
    // is returned as a string
    private String formatTime(long value)
    {
        String tempString = "";
        // If there are hours
        if (value / 3600 > 0)
        {
            // Set the temporary string equal to format hh and ":"
            tempString = String.format("%02d", value/3600) + ":";
            // Strip out the hours, now that we have used them
            value -= value/3600*3600;
        }
        // If there are minutes, or hours before them
        if (value / 60 > 0 || tempString.length() > 0)
        {
            // Set the temporary string equal to whatever was before plus
            // format mm and ":"
            tempString += String.format("%02d", value/60) + ":";
            // Strip out the minutes, now that we have used them
            value -= value/60*60;
        }
        // Set the temporary string equal to whatever was before plus
        // format ss
        tempString += String.format("%02d", value);
        // Return the formatted string
        return tempString;
    }

    // This function draws the headers to the internal canvas' for rendering
    private void drawHeaders()
    {
        // Clear the canvas' where the headers are going to be draw
        playerTwoTexture.clearCanvas();
        playerOneTexture.clearCanvas();
        // Prepare the paint object for drawing text
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.RIGHT);
        // If side 0 is the active side
        if (activeSide == 0)
        {
            // Draw the selected background on the player 2 header and the other one on the player 1 header
            selectedHeader.draw(playerTwoCanvas);
            unselectedHeader.draw(playerOneCanvas);
            // If we're not displaying captures
            if (!options[0])
            {
                // Display the time on one header and the notation on the other
                playerTwoCanvas.drawText(firstTime, textX, textY, paint);
                playerOneCanvas.drawText(secondNotation, textX, textY, paint);
            }
            // Align the text to the left of the canvas and display the turn #
            paint.setTextAlign(Paint.Align.LEFT);
            playerOneCanvas.drawText(turnText, 0, turnText.length(), turnX, labelY, paint);
        }
        else // if side 1 is the active side
        {
            // Draw the selected background on the player 1 header and the other one on the player 2 header
            unselectedHeader.draw(playerTwoCanvas);
            selectedHeader.draw(playerOneCanvas);
            // If we're not displaying captures
            if (!options[0])
            {
                // Display the notation on one header and the time on the other
                playerTwoCanvas.drawText(firstNotation, textX, textY, paint);
                playerOneCanvas.drawText(secondTime, textX, textY, paint);
            }
            // Align the text to the left of the canvas and display the turn #
            paint.setTextAlign(Paint.Align.LEFT);
            playerTwoCanvas.drawText(turnText, 0, turnText.length(), turnX, labelY, paint);
        }
        // Align the text to the right of the canvas
        paint.setTextAlign(Paint.Align.RIGHT);
        // If we're displaying captures
        if (options[0])
        {
            // Set the text size to be slightly smaller, for displaying captures
            paint.setTextSize(capturesTextSize);
            // Display each side's captures that are on the header (depending on
            // the perspective)
            playerTwoCanvas.drawText(captures[1], textX, textY, paint);
            playerOneCanvas.drawText(captures[0], textX, textY, paint);
        }
        // Set the text size back to normal for drawing the player labels
        paint.setTextSize(textSize);
        // Display the player label on each header
        playerTwoCanvas.drawText(playerTwoLabel, 0, playerTwoLabel.length, labelX, labelY, paint);
        playerOneCanvas.drawText(playerOneLabel, 0, playerOneLabel.length, labelX, labelY, paint);
        // Mark both textures so the redraw gets uploaded
        playerTwoTexture.markDirty();
        playerOneTexture.markDirty();
    }

    // This function notifies the renderer that a redraw needs to happen
    public void requestRedraw()
    {
        redrawRequests += 1;
    }

    // This function establishes which side is the active side, so that the
    // right header will be highlighted
    public void setActiveSide(int side)
    {
        // Store the active side
        this.activeSide = side;
        // Set the redraw flag
        redrawRequests += 1;
    }

    // This function accepts the player index, the amount of time that has
    // passed, and the total time the game can run as long as.  Then it sets
    // the time text for that player, if the player's time changes.
    public void updateTimes(int player, long elapsed, long timeLimit)
    {
        // Establish if there is no time limit to the game or not, and set the
        // right time limit in milliseconds
        long limit = (timeLimit != Long.MAX_VALUE) ? timeLimit : 0;
        // Convert both values from milliseconds to seconds
        limit /= 1000;
        elapsed /= 1000;
        // If we are dealing with player 1 (or 0 for an array)
        if (player == 0)
        {
            // If the current elapsed time doesn't match what we have stored
            if (firstSeconds != elapsed)
            {
                // Update the elapsed time we have stored
                firstSeconds = elapsed;
                // If the game has started
                if (elapsed != 0)
                {
                    // Store the formatted elapsed time
                    firstTime = formatTime(elapsed);
                    // If the game has a time limit
                    if (limit != 0)
                    {
                        // Add the time limit in the display header
                        firstTime += " / " + formatTime(limit);
                    }
                }
                else // If the game hasn't started
                {
                    // Set the time display to nothing at all
                    firstTime = "";
                }
                // Set the redraw flag (again, this only happens if the time
                // passed has changed)
                redrawRequests += 1;
            }
        }
        else // If we are dealing with player 2 (or 1 for an array)
        {
            // If the current elapsed time doesn't match what we have stored
            if (secondSeconds != elapsed)
            {
                // Update the elapsed time we have stored
                secondSeconds = elapsed;
                // If the game has started
                if (elapsed != 0)
                {
                    // Store the formatted elapsed time
                    secondTime = formatTime(elapsed);
                    // If the game has a time limit
                    if (limit != 0)
                    {
                        // Add the time limit in the display header
                        secondTime += " / " + formatTime(limit);
                    }
                }
                else // If the game hasn't started
                {
                    // Set the time display to nothing at all
                    secondTime = "";
                }
                // Set the redraw flag (again, this only happens if the time
                // passed has changed)
                redrawRequests += 1;
            }
        }
    }

    // This function accepts the player side that appears in the header, the
    // notation that needs to be displayed, and the turn number
    public void updateLabel(int player, String notation, int turn)
    {
        // Reset the "text is dirty" state
        this.labelChanged = false;
        // If the current turn number doesn't match what we have stored
        if (turn != lastTurn)
        {
            // Mark dirty, because we're going the change the header anyway
            labelChanged = true;
            // Store the turn number
            lastTurn = turn;
            // Format the text we have so we can put it in a header
            if (lastTurn == 0)
            {
                turnText = "";
            }
            else
            {
                turnText = lastTurn + ":";
            }
        }
        // If there is notation to display
        if (notation != null)
        {
            // Mark dirty, because we're going to set the notation
            labelChanged = true;
            // If it's for player 1
            if (player == 0)
            {
                // Buffer the notation for player 1 to the appropriate player
                firstNotation = notation;
            }
            else // if it's for player 2
            {
                // Buffer the notation for player 2 to the appropriate player
                secondNotation = notation;
            }
        }
        // If either the notation or turn number has changed
        if (labelChanged)
        {
            // Set the redraw flags
            redrawRequests += 1;
        }
    }

    // This function resets the headers for a game, showing the given move if there is one
    public void setGame(Move move)
    {
        // Set the active side to side 1
        activeSide = 1;
        // Establish blank notation for both players and no turn number
        firstNotation = secondNotation = turnText = "";
        lastTurn = 0;
        // Set the informational text if there is a move
        if (move != null)
        {
            // Update the game header text
            updateLabel(move.side, move.toNotation(false), 0);
            // If move side is side 0, set the active side to side 1, else it's 0
            setActiveSide(move.side != 0 ? 0 : 1);
        }
        // Request a redraw
        redrawRequests += 1;
        // Set the start time for the spin animation
        startMillis = SystemClock.uptimeMillis();
    }

    // This function releases the variables that would have had resources requested and
    // releases them.
    public void release(GL10 gl)
    {
        // Clear the canvases because in theory we're finished with the object
        playerOneCanvas = playerTwoCanvas = null;
        // Release the OpenGL resources for these textures
        playerOneTexture.release(gl);
        playerTwoTexture.release(gl);
        // Nullify the rest of the variables
        paint = null;
        board = null;
        layout = null;
        selectedHeader = null;
        unselectedHeader = null;
        sounds = null;
    }

    // This function draws the TurnHeader element.
    public void draw(GL10 gl, float phaseScale)
    {
        // If a redraw has been requested
        if (redrawRequests > 0)
        {
            // If neither texture is still waiting for its last redraw to be uploaded
            if (!playerTwoTexture.isDirty() && !playerOneTexture.isDirty())
            {
                // Use up one request
                redrawRequests -= 1;
                // Redraw the headers
                drawHeaders();
            }
        }
        // Get the time passed since the game was set, to do animations with
        elapsedMillis = SystemClock.uptimeMillis() - startMillis;
        // Calculate the angle of rotation we will use for the spinning animation
        pieceAngle = (((120.0f) * elapsedMillis) / 1000.0f);
        // If the spinning pieces are supposed to be visible
        if (piecesVisible)
        {
            // Reset back to center of the world
            gl.glLoadIdentity();
            // If side 0 is the active side
            if (activeSide == 0)
            {
                // Move to the spinning piece's position
                gl.glTranslatef(playerTwoPieceX, pieceY, pieceZ);
                // Spin the element around the Y axis
                pieceAngle += 180.0f;
                gl.glRotatef(pieceAngle, 0.0f, 1.0f, 0.0f);
                // Draw the spinning piece
                pieces[firstPieceType][0].draw(gl, pieceAngle, phaseScale);
            }
            // If side 1 is the active side
            else
            {
                // Move to the spinning piece's position
                gl.glTranslatef(playerOnePieceX, pieceY, pieceZ);
                // Spin the element around the Y axis
                gl.glRotatef(pieceAngle, 0.0f, 1.0f, 0.0f);
                // Draw the spinning piece
                pieces[secondPieceType][1].draw(gl, pieceAngle, phaseScale);
            }
        }
        // Reset back to center of the world
        gl.glLoadIdentity();
        // Move to the player 1 header
        gl.glTranslatef(playerOneHeaderX, layout.frustumTop, -layout.depth);
        // Draw the header texture
        playerOneTexture.draw(gl, phaseScale, GL10.GL_CCW);
        // Reset back to center of the world
        gl.glLoadIdentity();
        // Move to the player 2 header
        gl.glTranslatef(playerTwoHeaderX, layout.frustumTop, -layout.depth);
        // Draw the header texture
        playerTwoTexture.draw(gl, phaseScale, GL10.GL_CCW);
    }

    // This function calculates the initial layout for the particular object,
    // and only redoes those calculations when a resize event happens.
    public void initLayout(GL10 gl, float widthFraction, Context contextRef)
    {
        // Fraction of the scene width taken by each header
        float headerFraction = (widthFraction - 0.089999996F) / 2.0F;
        // Width of the scene in world units
        float sceneWidth = layout.frustumRight - layout.frustumLeft;
        // Header size in world units
        float headerWidth = sceneWidth * headerFraction;
        float headerHeight = sceneWidth * 0.13F;

        // Set the rect that dictates the clickable area
        touchRect.set((int)(layout.screenWidth * (1.0F - widthFraction)), 0, layout.screenWidth, (int)(0.13F * layout.screenWidth));
        // Set up the header textures
        playerOneTexture.init(gl, headerWidth, headerHeight, null, true);
        playerTwoTexture.init(gl, headerWidth, headerHeight, null, true);
        // Calculate the position of each header
        playerOneHeaderX = layout.frustumRight - (2.0F * headerFraction + 0.06F) * sceneWidth;
        playerTwoHeaderX = layout.frustumRight - (0.03F + headerFraction) * sceneWidth;
        // Set the header align values
        textX = playerOneTexture.drawnWidth - playerOneTexture.drawnHeight * 0.03F;
        textY = playerOneTexture.drawnHeight * 0.94F;
        labelX = playerOneTexture.drawnWidth - playerOneTexture.drawnHeight * 0.03F;
        labelY = 0.06F + playerOneTexture.drawnHeight * 0.35F;
        turnX = playerOneTexture.drawnHeight * 0.03F;
        lowerTextY = textY - playerOneTexture.drawnHeight * 0.35F;
        textSize = playerOneTexture.drawnHeight * 0.35F;
        capturesTextSize = playerOneTexture.drawnHeight * 0.28F;
        // Set the paint styles for the header drawings
        paint.setAlpha(255);
        paint.setAntiAlias(true);
        paint.setLinearText(true);
        paint.setFakeBoldText(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(Typeface.SANS_SERIF);
        paint.setColor(0xFFFFFFFF);
        // Set the bitmaps for each of the backgrounds
        selectedHeader = contextRef.getResources().getDrawable(R.drawable.header_selected);
        unselectedHeader = contextRef.getResources().getDrawable(R.drawable.header_not_selected);
        selectedHeader.setBounds(0, 0 , playerOneTexture.drawnWidth, playerOneTexture.drawnHeight);
        unselectedHeader.setBounds(0, 0 , playerOneTexture.drawnWidth, playerOneTexture.drawnHeight);
        // Half the header height
        float halfHeaderHeight = headerHeight / 2.0F;
        // Calculate the depth that makes the piece fit the header height
        pieceZ = -pieces[secondPieceType][1].getSize() * layout.depth / halfHeaderHeight;
        // Establish the positions of the pieces next to the headers
        float pieceTop = layout.frustumTop - halfHeaderHeight;
        float playerOneOffsetX = playerOneHeaderX + 0.12F * headerWidth;
        float playerTwoOffsetX = headerWidth * 0.12F + playerTwoHeaderX;
        // Calculate the Y offset for the pieces
        pieceY = pieceTop * -pieceZ / layout.depth;
        // Calculate the X offset for the player 1 piece
        playerOnePieceX = -pieceZ * playerOneOffsetX / layout.depth;
        // Calculate the X offset for the player 2 piece
        playerTwoPieceX = -pieceZ * playerTwoOffsetX / layout.depth;
        // Set the header objects so they know to be redrawn
        redrawRequests += 1;
    }

    // This function sets whether the spinning pieces are shown.
    public void setVisible(boolean visible)
    {
        piecesVisible = visible;
    }

    // This function sets the captures displayed on the object.
    public void setCaptures(String[] captures)
    {
        this.captures = captures;
    }

    // This function handles all the touches that go off as inputEvents.
    public boolean handleTouch(TouchController.TouchState input)
    {
        // Set what should be returned here to false by default
        touchHandled = false;
        // Decide the response according to the current status
        switch (touchState)
        {
            // This state is the default state, where nothing is happening...
            case 1:
                // If a down event has occurred in this state
                if (input.pointer1Down)
                {
                    // If the event occurred on the object
                    if (touchRect.contains((int)input.currentX, (int)input.currentY))
                    {
                        // Change the state to the pressed state
                        touchState = 2;
                    }
                }
                break;
            // This state is when the item is pressed
            case 2:
                // If an up event has occurred in this state
                if (input.pointer1Up)
                {
                    // If the event occurred on the object
                    if (touchRect.contains((int)input.currentX, (int)input.currentY))
                    {
                        // Change the state back
                        touchState = 1;
                        // Set the return value to true
                        touchHandled = true;
                        // Play sound
                        sounds.play(0);
                        break;
                    }
                }
                // If the touch is no longer held
                if (!input.pointerHeld)
                {
                    // Change the state back
                    touchState = 1;
                }
                break;
        }
        // Return the value that tells the game whether the object is being
        // touched/clicked
        return touchHandled;
    }
}
