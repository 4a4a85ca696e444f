/*
 * Steps through a fixed sequence of eight quick tips in a MessageView and keeps, in shared
 * preferences under quickTipCounter, the index of the next tip to show. hasTipsLeft loads the
 * stored counter into tipIndex, show renders the tip at tipIndex, advance handles button presses
 * each frame, and incrementTipIndex bumps the counter and saves it on a background thread. With
 * show(true) every tip is walked from the first one; with show(false) a single tip appears and a
 * button 6 press ends it.
 */
package tellelio.app.TriDChess;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Log;

import javax.microedition.khronos.opengles.GL10;

import tellelio.app.TriDChess.TriDChessActivity.AppContext;

public class TipsManager
{
	/**
	 * Shown in this order; tipIndex indexes into it, and the saved counter is compared against its
	 * length.
	 */
	private static final Theme.MessageInfo[] tips = { Theme.Messages.howToSelect, Theme.Messages.howToCurrentPlayer,
														Theme.Messages.howToOpenRibbon, Theme.Messages.howToZoomOut,
														Theme.Messages.howToSquareColors, Theme.Messages.howToSelectAb,
														Theme.Messages.howToToggleHeader, Theme.Messages.howToAiVsAi };

	private boolean showing;
	private boolean[] loggingFlags;
	private String tipText;
	private int tipIndex;

	private MessageView tipRenderer;


	TipsManager(boolean[] loggingFlags, MessageView tipRenderer)
	{
		this.loggingFlags = loggingFlags;
		this.tipRenderer = tipRenderer;
	}


	public void draw(GL10 gl)
	{
		tipRenderer.draw(gl);		
	}


	/**
	 * When show is false, tipIndex keeps the stored value, so hasTipsLeft must have returned true
	 * first or tips[tipIndex] throws ArrayIndexOutOfBoundsException.
	 */
	public void show(boolean show, AppContext activity)
	{
		if (loggingFlags[0]) Log.d("TriDChess", "TriDTips.init()");

		showing = show;
		tipText = "";

		if (showing)
		{
			tipIndex = 0;

			tipText = "Touch Back button to exit";
		}

		// Get next tip
		tipRenderer.loadBitmap(tips[tipIndex], activity.context);
		// Text is centred on the midpoint of the first region: a region from 0.2 to 0.6 centres it
		// at 0.4.
		tipRenderer.drawText(tipText, Color.GREEN, (tips[tipIndex].regions[0].left + tips[tipIndex].regions[0].right)/2f, 0.99f, 0.4f);
		tipRenderer.setButtons(tips[tipIndex].regions, activity);
		tipRenderer.start(1);		

		if (loggingFlags[0]) Log.d("TriDChess", "TriDTips.init() - finished after loading tip "+tipIndex);
	}


	public boolean isShowing()
	{
		return showing;
	}


	public boolean hasTipsLeft(Context context)
	{
		boolean hasTipsLeft = false;
		if (loggingFlags[0]) Log.d("TriDChess", "TriDTips.readNextTipIndex()");

		// Get next tip to show
		SharedPreferences savedPrefs = context.getSharedPreferences("TriDChessGamePreferences", Activity.MODE_PRIVATE);
		tipIndex = savedPrefs.getInt("quickTipCounter", 0);
		if (tipIndex < tips.length)
			hasTipsLeft = true;

		return hasTipsLeft;
	}


	public boolean advance(long elapsedTime, AppContext activity)
	{
		boolean exitTips = false;
		boolean[] pendingAction = new boolean[1];

		// A non-negative result is the index of a pressed region; only button id 6 is acted on.
		int index = tipRenderer.update(elapsedTime, activity);
		if (index >= 0)
		{
			int buttonId = tipRenderer.getButtonId(index, pendingAction);
			switch (buttonId)
			{
			case 6:

				if (showing)
				{
					// Get next tip to show
					tipIndex++;
					if (tipIndex < tips.length)
					{
						tipRenderer.loadBitmap(tips[tipIndex], activity.context);		
						tipRenderer.drawText(tipText, Color.GREEN, (tips[tipIndex].regions[0].left + tips[tipIndex].regions[0].right)/2f, 0.99f, 0.4f);
		
						tipRenderer.invalidate();
						tipRenderer.setButtons(tips[tipIndex].regions, activity);
						tipRenderer.start(1);
					}
					else
					{
						exitTips = true;
					}
				}
				else
				{
					exitTips = true;
				}
				break;
			}
		}
		
		return exitTips;
	}


	public void release()
	{
		tipRenderer = null;
	}
	
	
	public void incrementTipIndex(Context context)
	{
		if (loggingFlags[0]) Log.d("TriDChess", "TriDTips.incrementNextTipIndex()");
		// The thread reads this field when it runs, not when it is created, so a change made
		// before it runs is the value saved.
		tipIndex++;

		// Save this value
		new SaveTipThread("SaveNextTipThread", context);
	}
	
	
	class SaveTipThread extends Thread
	{
		private Context context;
		
		SaveTipThread(String name, Context context)
        {
            super(name);
            this.context = context;
            start();
        }		

		@Override
		public void run()
		{
			if (loggingFlags[0]) Log.d("TriDChess", "TriDTips.SaveNextTipThread.run()");
						
			// Use preferences
			SharedPreferences settings = context.getSharedPreferences("TriDChessGamePreferences", Activity.MODE_PRIVATE);
			SharedPreferences.Editor prefsEditor = settings.edit();
			prefsEditor.putInt("quickTipCounter", tipIndex);
			// commit blocks until the value is written, and here it does so on this thread rather
			// than the caller's.
			prefsEditor.commit();
		}
	}

}
