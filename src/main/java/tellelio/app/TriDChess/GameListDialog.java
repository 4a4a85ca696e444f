/*
 * Shows the two game-picking dialogs, one for saved games (id 1) and one for recent matches (id
 * 2), and keeps the user's choice in public fields for the caller to read after the dialog closes.
 * Another thread can call postDialog, which hands the id through DialogHandler so that
 * activity.activity.showDialog runs on the handler's thread. Before a dialog is shown, games must
 * be filled for id 1 and gamesJson for id 2. The saved-games buttons only record pendingAction,
 * selectedGame and gameId, while Load in the recent list starts a GameMovesLoader itself.
 */
package tellelio.app.TriDChess;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import tellelio.app.TriDChess.TriDChessActivity.AppContext;
import app.engine.GameState.GameMovesLoader;
import app.engine.GameState.SavedGame;

public class GameListDialog
{
	/**
	 * Set by the saved-games buttons: 1 after Load and 2 after Share, each only when a row is
	 * chosen; clearSelection(1) puts it back to 0.
	 */
	public int pendingAction;
	/**
	 * Zero-based positions in the saved and recent lists, -1 once cleared.
	 */
	public int selectedGame, selectedRecent;
	/**
	 * Slot of the chosen saved game, copied from games[selectedGame].slot.
	 */
	public int gameId;
	/**
	 * Read from index 0 up to the first entry whose startTime is 0; entries after that are not
	 * listed.
	 */
	public SavedGame[] games;
	/**
	 * Recent matches keyed by the strings "1" to "n", each value holding "game" and "move_cnt"
	 * fields. Either button in the recent dialog sets it to null, so it must be set again before
	 * the next showDialog(2).
	 */
	public JSONObject gamesJson;
	private AppContext activity;
	/**
	 * A Handler built with no Looper argument binds to the Looper of the thread that constructs
	 * this object, so posted ids are handled on that thread.
	 */
	private DialogHandler handler = new DialogHandler();

	
	public class DialogHandler extends Handler
	{	
		@Override public void handleMessage(Message msg)
		{
			// Ids other than 1 and 2 are dropped.
			int messageId = msg.getData().getInt("messageId");
	
			switch (messageId)
			{
			case 1:
	
				activity.activity.showDialog(messageId);	
				break;
				
			case 2:
	
				activity.activity.showDialog(messageId);
				break;
			}
		}
	}
	
	
	GameListDialog(AppContext activity)
	{
		this.activity = activity;
	}
	

	/**
	 * After this, postDialog and showDialog would dereference null fields, so neither may be
	 * called again.
	 */
	public void release()
	{
		handler = null;
		activity = null;
	}
	
	
	public void clearSelection(int dialogId)
	{
		switch (dialogId)
		{
		case 1:
			pendingAction = 0;
			selectedGame = -1;
			gameId = -1;
			break;

		case 2:
			selectedRecent = -1;
			break;
		}
	}
	

	public void postDialog(int dialogId)
	{
    	Bundle msgData = new Bundle();
		msgData.clear();
		msgData.putInt("messageId", dialogId);
		// obtainMessage takes a Message from the handler's pool, and sendMessage queues it for
		// handleMessage on the handler's thread.
		Message msg = handler.obtainMessage();		
		msg.setData(msgData);		
		handler.sendMessage(msg);
	}
	
	
	public void showDialog(int dialogId)
	{		
		switch (dialogId)
		{
		// Saved games
		case 1:

			AlertDialog.Builder savedGameBuilder = new AlertDialog.Builder(activity.activity);
			savedGameBuilder.setIcon(R.drawable.small_icon);
			savedGameBuilder.setTitle("  Last 15 Matches");
			savedGameBuilder.setCancelable(false);
			savedGameBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					activity.activity.removeDialog(1);
				}
			});
			savedGameBuilder.setPositiveButton("Share", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					if (selectedGame > -1)
					{
						pendingAction = 2;
					}
					activity.activity.removeDialog(1);
				}
			});
			savedGameBuilder.setNeutralButton("Load", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					if (selectedGame > -1)
					{
						pendingAction = 1;
					}
					activity.activity.removeDialog(1);
				}
			});

			// Populate entries using saved array
			int gameCount = 0;
			// Counts leading entries with a non-zero startTime: for startTimes 5, 7, 0, 9 it stops
			// at index 2 and lists two games.
			for (int i=0; i < games.length; i++)
			{
				if (games[i].startTime != 0)
					gameCount++;
				else
					break;
			}			
			CharSequence[] gameOptions = new CharSequence[gameCount];		
			for (int n=0; n < gameOptions.length; n++)
			{
				gameOptions[n] = games[n].displayDate;
			}
			
			savedGameBuilder.setSingleChoiceItems(gameOptions, -1, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					if (which > -1)
					{
						// Choosing a row enables Load and Share, which start disabled.
						selectedGame = which;
						gameId = games[which].slot;
						((AlertDialog)dialog).getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(true);
						((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
					}
				}
			});			

			// getButton returns null until the dialog is shown, so the buttons are disabled only
			// after show().
			AlertDialog savedGameDialog = savedGameBuilder.show();
			// Disable buttons
			savedGameDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(false);
			savedGameDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
			savedGameDialog.getListView().setBackgroundColor(Color.rgb(153,153,255));
			break;
			
		// Recent games
		case 2:
			
			AlertDialog.Builder recentGameBuilder = new AlertDialog.Builder(activity.activity);
			recentGameBuilder.setIcon(R.drawable.small_icon);
			recentGameBuilder.setTitle("  Recent Matches");
			recentGameBuilder.setCancelable(false);
			recentGameBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					gamesJson = null;
					activity.activity.removeDialog(2);
				}
			});
			recentGameBuilder.setPositiveButton("Load", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					if (selectedRecent > -1)
					{
						try
						{
							// Keys start at "1" while list positions start at 0, so row 0 reads
							// key "1". A JSONException here is only printed, and the dialog still
							// closes.
							new GameMovesLoader("ReadGameMovesFromDatabase", true, gamesJson.getJSONObject(""+(selectedRecent+1)).getString("game"), activity);
						} catch (JSONException e)
						{
							e.printStackTrace();
						}
					}
					gamesJson = null;
					activity.activity.removeDialog(2);
				}
			});

			// gamesJson is read without a null check, so it must be set before this dialog is
			// shown.
			Log.d("TriDChess", "mGameListJsonObject LENGTH = "+gamesJson.length());			
			CharSequence[] recentGameOptions = new CharSequence[gamesJson.length()];		
			
			// An entry that fails to parse leaves its option null; a missing field is left empty.
			for (int i=1; i <= gamesJson.length(); i++)
			{
				try
				{
					recentGameOptions[i-1] = gamesJson.getJSONObject(""+i).optString("game") + "  "+
											gamesJson.getJSONObject(""+i).optString("move_cnt");
				} catch (JSONException e1)
				{
					e1.printStackTrace();
				}
			}						
			recentGameBuilder.setSingleChoiceItems(recentGameOptions, -1, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					if (which > -1)
					{
						selectedRecent = which;
						((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
					}
				}
			});
			AlertDialog recentGameDialog = recentGameBuilder.show();
			recentGameDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
			recentGameDialog.getListView().setBackgroundColor(Color.rgb(153,153,255));
			break;
		}
	}
}
