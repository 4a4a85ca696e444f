/*
 * Builds a table of long hash values for each visible board square. It lays out the board with
 * BoardRenderer and gives each visible square a HashEntry holding two longs per piece symbol. It
 * then fills them from the hashvalues raw resource in a fixed order. The first values read are
 * also copied into buffer.
 */
package app.engine;

import android.content.Context;
import android.util.Log;

import tellelio.app.TriDChess.BoardRenderer;
import tellelio.app.TriDChess.RuleSets.PieceTypeValue;
import tellelio.app.TriDChess.R;
import tellelio.app.TriDChess.Square;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.LongBuffer;

public class PieceHashValues {
	public HashEntry[][][] entries;
    public byte[] buffer = new byte[1024];
    private int entryCount = 0;

    public class HashEntry {
        public long[][] values;
        HashEntry() {
            // One row per piece symbol with two longs each, so the row index matches the index
            // into PieceTypeValue.symbols.
            values = new long[PieceTypeValue.symbols.length][2];
        }
    }

    public PieceHashValues(boolean[] debugArray, Context context) {
		if (debugArray[0]) Log.d("TriDChess", "PieceHashValues() - start");

		// These sizes must stay equal to those of entries, because square coordinates index
		// straight into entries.
		Square[][][] gameBoard = new Square[10][14][11];
        BoardRenderer.buildBoard(gameBoard, 0f, null, null, true);
        
        entries = new HashEntry[10][14][11];
        for (Square[][] file : gameBoard) {
        	for (Square[] rank : file) {
	        	for (Square square : rank) {
	        		if (square != null && square.visible) {
		        		entries[square.getFile()][square.getRank()][square.getLevel()] = new HashEntry();
                        entryCount++;
	        		}
	        	}
        	}
        }
        loadHashValues(context);
		if (debugArray[0]) Log.d("TriDChess", "PieceHashValues() - complete");
	}

    private void loadHashValues(Context context) {
		ByteBuffer bbHashValues = ByteBuffer.wrap(buffer);
		bbHashValues.order(ByteOrder.nativeOrder());
    	LongBuffer lbHashValues = bbHashValues.asLongBuffer();
    	lbHashValues.position(0);
		// Values are read in file, rank, level, symbol and slot order, skipping null squares. So
		// the resource's layout must follow the visible squares in exactly this order.
		try (DataInputStream dataHashValues = new DataInputStream(context.getResources().openRawResource(R.raw.hashvalues))) {
            // count starts at -1 and is raised before the test. The first value therefore gets
            // index 0, and the 1024-byte buffer keeps the first 128 longs in native byte order.
            int count = -1;
	    	for (int i=0; i<entries.length; i++) {
	    		for (int j=0; j<entries[i].length; j++) {
	    			for (int k=0; k<entries[i][j].length; k++) {
		    			if (entries[i][j][k] != null) {
			    			for (int m=0; m<entries[i][j][k].values.length; m++) {
			    				for (int n=0; n<entries[i][j][k].values[m].length; n++) {
			    					long val = dataHashValues.readLong();
			    					entries[i][j][k].values[m][n] = val;
                                    count++;
			    					if (count < lbHashValues.capacity())
			    						lbHashValues.put(val);
			    				}
			    			}
		    			}
	    			}
	    		}
	    	}
    	} catch (IOException e) {
    		// If the read fails, the stack trace is printed and any values not yet read stay 0.
    		e.printStackTrace();
    	}
    }
}
