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

/**
 * Builds the saved-games (id 1) and recent-matches (id 2) dialogs. Choices are left in public
 * fields: pendingAction 1 means load selectedGame and 2 means share it.
 */
public class GameListDialog
{
	public int pendingAction;
	public int selectedGame, selectedRecent;
	public int gameId;
	public SavedGame[] games;
	public JSONObject gamesJson;
	private AppContext activity;
	private DialogHandler handler = new DialogHandler();

	
	/**
	 * Dialogs are shown through this Handler so that callers on any thread reach the thread that
	 * built this object. Other ids are ignored.
	 */
	public class DialogHandler extends Handler
	{	
		@Override public void handleMessage(Message msg)
		{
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
	

	public void release()
	{
		handler = null;
		activity = null;
	}
	
	
	/**
	 * Call this before showing a dialog so that a stale choice is not acted on.
	 */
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

			AlertDialog.Builder builder2 = new AlertDialog.Builder(activity.activity);
			builder2.setIcon(R.drawable.small_icon);
			builder2.setTitle("  Last 15 Matches");
			builder2.setCancelable(false);
			builder2.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					activity.activity.removeDialog(1);
				}
			});
			builder2.setPositiveButton("Share", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					// Share and Load set pendingAction only after an item is picked; the dialog is
					// removed either way.
					if (selectedGame > -1)
					{
						pendingAction = 2;
					}
					activity.activity.removeDialog(1);
				}
			});
			builder2.setNeutralButton("Load", new DialogInterface.OnClickListener()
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
			// Only the leading entries with a nonzero startTime are listed; the first zero ends
			// the list.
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
			
			builder2.setSingleChoiceItems(gameOptions, -1, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					if (which > -1)
					{
						selectedGame = which;
						// gameId is the storage slot, which need not equal the list position.
						gameId = games[which].slot;
						((AlertDialog)dialog).getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(true);
						((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
					}
				}
			});			

			AlertDialog alertDialog2 = builder2.show();
			// Disable buttons
			alertDialog2.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(false);
			alertDialog2.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
			alertDialog2.getListView().setBackgroundColor(Color.rgb(153,153,255));
			break;
			
		// Recent games
		case 2:
			
			AlertDialog.Builder builder3 = new AlertDialog.Builder(activity.activity);
			builder3.setIcon(R.drawable.small_icon);
			builder3.setTitle("  Recent Matches");
			builder3.setCancelable(false);
			builder3.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					gamesJson = null;
					activity.activity.removeDialog(2);
				}
			});
			builder3.setPositiveButton("Load", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					if (selectedRecent > -1)
					{
						try
						{
							// JSON keys are the strings "1" to "n", so list position which maps to
							// key which+1.
							new GameMovesLoader("ReadGameMovesFromDatabase", true, gamesJson.getJSONObject(""+(selectedRecent+1)).getString("game"), activity);
						} catch (JSONException e)
						{
							e.printStackTrace();
						}
					}
					// gamesJson is dropped on both Load and Cancel, so it must be set again before
					// dialog 2 is shown.
					gamesJson = null;
					activity.activity.removeDialog(2);
				}
			});

			Log.d("TriDChess", "mGameListJsonObject LENGTH = "+gamesJson.length());			
			CharSequence[] recentGameOptions = new CharSequence[gamesJson.length()];		
			
			// An entry that fails to parse leaves its option null; a missing field is left empty.
			for (int i=1; i <= gamesJson.length(); i++)
			{
				try
				{
					// The label is the game string, two spaces, then the move count.
					recentGameOptions[i-1] = gamesJson.getJSONObject(""+i).optString("game") + "  "+
											gamesJson.getJSONObject(""+i).optString("move_cnt");
				} catch (JSONException e1)
				{
					e1.printStackTrace();
				}
			}						
			builder3.setSingleChoiceItems(recentGameOptions, -1, new DialogInterface.OnClickListener()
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
			AlertDialog recentGameDialog = builder3.show();
			recentGameDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
			recentGameDialog.getListView().setBackgroundColor(Color.rgb(153,153,255));
			break;
		}
	}
}
