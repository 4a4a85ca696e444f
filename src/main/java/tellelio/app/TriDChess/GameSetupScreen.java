/*
 * Runs the new-game setup screen: two spinner wheels for a ply limit and a time limit, a player
 * list, a rule-set list, and Play and Cancel buttons, all drawn with OpenGL. The constructor
 * builds the spinners, initViews builds the buttons and lists with their textures, and start then
 * lays out for one or two players, binds touch input and seeds every control from the caller's
 * values. Each frame, update advances an opening or closing transition, writes the current choices
 * into the caller's one-element arrays, and returns 1 for Play or 2 for Cancel once the closing
 * transition reports it, else 0. draw renders with the progress value update computes.
 */
package tellelio.app.TriDChess;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import tellelio.app.TriDChess.RuleSets.Factions;
import tellelio.app.TriDChess.TriDChessActivity.AppContext;

public class GameSetupScreen implements TouchController.TouchListener
{	
	/**
	 * Values and labels pair by index, so each pair of arrays must keep the same length.
	 */
	private final static int[]      plyValues = {1,2,3,4,5,6,7,8,9,10};
	private final static String[]   plyLabels = {"1","2","3","4","5","6","7","8","9","10"};
	private final static int[]   timeValues   = {1,5,10,15,30,60,120,240,300,600,1200};
	private final static String[] timeLabels  = {"1","5","10","15","30","60","120","240","300","600","1200"};
	
	/**
	 * One-element arrays passed to MenuScene.update, so state and wait/result values are held by
	 * reference and shared across calls.
	 */
	private int[] menuState   = { 0 };
	private boolean[] p1wait  = { false };
	private boolean[] cancelWait   = { false };
	private int[] cancelResult = { 0 };
	private boolean[] playWait = { false };
	private int[] playResult = { 0 };
	
	private boolean[] loggingFlags;
	
	private long startTime;
	private float progress;
	/**
	 * 0 while the menu waits for a press, 1 during the closing transition.
	 */
	private int phase = 0;
	private int selectedOutcome;
	/**
	 * 1 for Play, 2 for Cancel; held until the closing transition lets update return it.
	 */
	private int outcome;
	private boolean onePlayer;
	
	private SpinnerWheel plySpinner;
	private SpinnerWheel timeSpinner;
	private OptionList playerList;
	private OptionList ruleSetList;
	private CancelMenu cancelMenu;
	private PlayMenu playMenu;
	private float menuOffset;
	private float itemGap;

	GameSetupScreen(boolean[] loggingFlags)
	{
		this.loggingFlags = loggingFlags;
		
		// Create spinners already populated
		plySpinner  = new SpinnerWheel(loggingFlags, plyValues, plyLabels);
		timeSpinner = new SpinnerWheel(loggingFlags, timeValues, timeLabels);
	}
	
	
	public int update(long elapsedTime, int[] playerNumber, int[] initialPlyLimit, 
			          int[] selectedRuleSetIndex, int[] selectedTimeLimit, AppContext activity)
	{
		// Cleared each frame, so 0 is returned unless the closing-transition check below sets it.
		selectedOutcome = 0;

		switch (phase)
		{
			// Menu showing - waiting for a button press
			case 0:
			{
				
				// Opening progress ramps from 0 to 1 over 700 ms, so 350 ms gives 0.5. It uses
				// uptimeMillis rather than the frame's elapsedTime so that it matches startTime.
				progress = (SystemClock.uptimeMillis() - startTime) / 700f;
				if (progress > 1)
					progress = 1;
		
				// Check for cancel button press
				if (cancelMenu.update(elapsedTime, activity.touchGestures, menuState, cancelWait, cancelResult) == 0)
				{
					outcome = 2;
					phase = 1;
				}
						
				// Check for button presses to start game
				if (playMenu.update(elapsedTime, activity.touchGestures, menuState, playWait, playResult) == 0)
				{
					outcome = 1;
					phase = 1;
				}
				
				ruleSetList.handleTouch(elapsedTime, activity.touchGestures);
				playerList.handleTouch(elapsedTime, activity.touchGestures);
				
				// When phase changes, do preparation for the closing transition
				if (phase == 1)
				{
					// Both menus share menuState, so it is set to 2 again before the second call
					// in case the first changed it.
					menuState[0] = 2;
					playMenu.update(0, activity.touchGestures, menuState, playWait, playResult);
					menuState[0] = 2;
					cancelMenu.update(0, activity.touchGestures, menuState, cancelWait, cancelResult);
					startTime = SystemClock.uptimeMillis();
				}								
				break;					
			}
			
			// Closing transition
			case 1:
			{
				// Closing runs twice as fast as opening: progress drops from 1 to 0 in 350 ms, so
				// 175 ms gives 0.5.
				progress = 1 - ((SystemClock.uptimeMillis() - startTime) / 700f) * 2;
				if (progress < 0)
					progress = 0;
				
				ruleSetList.handleTouch(elapsedTime, activity.touchGestures);
				playerList.handleTouch(elapsedTime, activity.touchGestures);
				playMenu.update(elapsedTime, activity.touchGestures, menuState, playWait, playResult);
				cancelMenu.update(elapsedTime, activity.touchGestures, menuState, cancelWait, cancelResult);
							
				// Check selection
				if (playMenu.getState() == 0)
				{
					selectedOutcome = outcome;
				}

				break;					
			}

			default:
				break;
		}
		
		plySpinner.animate(elapsedTime);
		timeSpinner.animate(elapsedTime);

		// Written every frame whatever the phase. playerNumber is the list index plus 1, so a list
		// with nothing checked gives 0.
		selectedRuleSetIndex[0] = ruleSetList.getSelectedIndex();
		initialPlyLimit[0] = plySpinner.getSelectedValue();
		selectedTimeLimit[0] = timeSpinner.getSelectedValue();
		playerNumber[0] = playerList.getSelectedIndex()+1;
		
		return selectedOutcome;
	}


	public void start(int selectedInitialPlyLimit, int selectedTimeLimit, int selectedPlayerNumber,
			          int selectedRuleSetIndex, boolean onePlayer, AppContext activity)
	{
		// For two players only the rule-set list and the buttons are drawn, so the list moves from
		// itemGap (0.1) to (1 - 0.35)/2 = 0.325. A null GL reuses the texture built in initViews,
		// so initViews must run first.
		this.onePlayer = onePlayer;		
		if (onePlayer)
			ruleSetList.layout(null, menuOffset, 0.05f, 0.75f, 0.04f, itemGap , 0.07f, activity);
		else
			ruleSetList.layout(null, menuOffset, 0.05f, 0.75f, 0.04f, (1f - menuOffset)/2 , 0.07f, activity);

		// Spinners get raw MotionEvents through onTouch; the lists and menus read
		// activity.touchGestures in update instead.
		activity.touchController.setListener(this);

		// A player number of 0 gives -1, which leaves no player checked; a number above 2 makes
		// setSelectedIndex throw IndexOutOfBoundsException.
		playerList.setSelectedIndex(selectedPlayerNumber-1);
		ruleSetList.setSelectedIndex(selectedRuleSetIndex);

		// State 1 starts each menu's opening transition; the shared array is reset before each
		// call.
		menuState[0] = 1;
		cancelMenu.update(0, activity.touchGestures, menuState, cancelWait, cancelResult);

		menuState[0] = 1;
		playMenu.update(0, activity.touchGestures, menuState, playWait, playResult);
		
		// Set spinner selection
		plySpinner.selectValue(selectedInitialPlyLimit);
		timeSpinner.selectValue(selectedTimeLimit);
				
		// startTime must use the same clock as update, which measures the 700 ms ramp from it.
		startTime = SystemClock.uptimeMillis();
		progress = 0f;			
		phase = 0;
	}


	@Override
	public void onTouch(MotionEvent e)
	{
		plySpinner.onTouch(e);
		timeSpinner.onTouch(e);
	}


	/**
	 * Stops this screen receiving MotionEvents; start binds it again.
	 */
	public void detach(AppContext activity)
	{
		activity.touchController.setListener(null);
	}
	
	
	public void initViews(GL10 gl, AppContext activity)
	{
		// Scene extents derived from the sceneState bounds. Fractions below are scaled by these.
		float viewportWidth = activity.sceneState.frustumRight - activity.sceneState.frustumLeft;
		float viewportHeight = activity.sceneState.frustumTop - activity.sceneState.frustumBottom;		

		plySpinner.prepare(gl, 0, 0.17f, R.drawable.spinner_title_plies, activity);
		timeSpinner.prepare(gl, 0, -0.2f, R.drawable.spinner_title_max_time, activity);
		
		float y = -0.27f;
		// topFraction = 1/2 + 0.27 * width/height. With width 2 and height 3, fromTop = 1.5 +
		// 0.54 = 2.04 and topFraction = 0.68. Both buttons get the same value and differ only in
		// the ±0.28 argument.
		float fromTop = (viewportHeight/2) - y * viewportWidth; 
		float topFraction = fromTop / viewportHeight;
		cancelMenu = new CancelMenu(loggingFlags, activity.sceneState, 0.3f, 0.1f, 0.05f, 0.07f, topFraction, 0.28f, activity.soundPlayer);
		cancelMenu.allocateGl(gl);
		cancelMenu.loadTextures(gl, activity.context);

		y = -0.27f;
		fromTop = (viewportHeight/2) - y * viewportWidth;
		topFraction = fromTop / viewportHeight;
		playMenu = new PlayMenu(loggingFlags, activity.sceneState, 0.3f, 0.1f, 0.05f, 0.07f, topFraction, -0.28f, activity.soundPlayer);
		playMenu.allocateGl(gl);
		playMenu.loadTextures(gl, activity.context);
						
		// With menuOffset 0.35, itemGap = (1 - 0.7)/3 = 0.1, so two lists 0.35 wide fit across the
		// width as gap, list, gap, list, gap.
		menuOffset = 0.35f;
		itemGap = (1f - menuOffset*2f) / (3f);
		
		playerList = new OptionList(loggingFlags, activity.sceneState, 1024, 512, R.drawable.radio_button_green_1, R.drawable.radio_button_gray_1a, activity.context);
		playerList.setTitle("Play As", Color.WHITE);
		playerList.addOption("Player 1", Color.BLUE);
		playerList.addOption("Player 2", Color.BLUE);		
		// The fifth layout argument is the x position: the player list sits at 0.35 + 0.2 = 0.55,
		// the right-hand slot, and the rule-set list at 0.1, the left-hand slot; both are 0.07
		// down from the top.
		playerList.layout(gl, menuOffset, 0.05f, 0.75f, 0.04f, menuOffset + itemGap*2f , 0.07f, activity);
		
		ruleSetList = new OptionList(loggingFlags, activity.sceneState, 1024, 512, R.drawable.radio_button_green_1, R.drawable.radio_button_gray_1a, activity.context);
		ruleSetList.setTitle("Rule Set", Color.WHITE);
		ruleSetList.addOption(Factions.names[0], Color.BLUE);
		ruleSetList.addOption(Factions.names[1], Color.BLUE);
		ruleSetList.addOption(Factions.names[2], Color.BLUE);
		ruleSetList.layout(gl, menuOffset, 0.05f, 0.75f, 0.04f, itemGap , 0.07f, activity);			
	}


	/**
	 * Spinners are built only in the constructor, so once released this instance cannot be set up
	 * again with initViews.
	 */
	public void release(GL11 gl)
	{
		plySpinner.release(gl);
		plySpinner = null;		
		timeSpinner.release(gl);
		timeSpinner = null;
		
		cancelMenu.releaseGl(gl);
		cancelMenu = null;
		playMenu.releaseGl(gl);
		playMenu = null;
				
		ruleSetList.release(gl);
		ruleSetList = null;
		
		playerList.release(gl);
		playerList = null;		
	}
	
	
	public void draw(GL10 gl, AppContext activity)
	{		
		// The spinners and the player list appear only for one player. The rule-set list and
		// both buttons are always drawn.
		if (onePlayer)
		{
			plySpinner.draw(gl, progress, activity);
			timeSpinner.draw(gl, progress, activity);
			playerList.draw(gl, progress, activity);
		}

	    cancelMenu.draw(gl);
	    playMenu.draw(gl);
		ruleSetList.draw(gl, progress, activity);
	}


	// Single-button menu that starts the game.
	public class PlayMenu extends MenuScene
	{
		/**
		 * One row whose two entries name the same drawable.
		 */
		private final int[][] templateIcons = {
			{ R.drawable.startmenu_play, R.drawable.startmenu_play }	
		};

		PlayMenu(boolean[] loggingFlags, SceneState sceneState, float widthRatio, float heightRatio,
				float depthRatio, float spacingY, float topFraction, float offsetX,
				SoundManager soundPlayer)
		{
			super(loggingFlags, soundPlayer, -1, "PlayMenu");
			
			super.layout(sceneState, templateIcons, R.drawable.startmenu_button_background_2, 0, widthRatio, heightRatio, 
						 depthRatio,	spacingY, topFraction,	offsetX, 0.35f, true);
		}
	}	

	/**
	 * Single-button menu that cancels setup; it differs from PlayMenu only in its icon, its name
	 * and the last layout flag.
	 */
	public class CancelMenu extends MenuScene
	{
		private final int[][] templateIcons = {
			{ R.drawable.startmenu_cancel, R.drawable.startmenu_cancel }	
		};
		
		CancelMenu(boolean[] loggingFlags, SceneState sceneState, float widthRatio, float heightRatio,
				float depthRatio, float spacingY, float topFraction, float offsetX,
				SoundManager soundPlayer)
		{
			super(loggingFlags, soundPlayer, -1, "CancelMenu");
			
			super.layout(sceneState, templateIcons, R.drawable.startmenu_button_background_2, 0, widthRatio, heightRatio, 
						 depthRatio,	spacingY, topFraction,	offsetX, 0.35f, false);
		}
	}
	

	/**
	 * A titled list of radio items rendered into one bitmap texture and drawn as a single quad.
	 * Labels, icons, title and a divider are painted onto the texture's Canvas, while touch
	 * hit-testing uses bounds in screen pixels. addOption marks the list for a full layout,
	 * setSelectedIndex only for a repaint, and draw performs either on its next call.
	 */
	public static class OptionList
	{
		private SceneState layoutViewport;
		private BitmapTexture texture;
		private Canvas textureCanvas;
		private int textColor;
		private float textSize, textX, textY;
		private float itemHeight;
		private float originX, originY, originZ;
		private Paint paint = new Paint();
		private Drawable checkedDrawable, uncheckedDrawable;
		private ArrayList<OptionItem> options = new ArrayList<OptionItem>();
		/**
		 * needsLayout makes the next draw repaint the bitmap; needsRedraw also makes it rerun
		 * layout with the GL context first.
		 */
		private boolean needsLayout = false;
		private boolean needsRedraw = false;
		private String title ="";
		
		// Layout parameters - relative width of list, padding, text scale factor, item scale factor, origin screen-relative
		private float relX, padding, textScale, itemScale, posX, posY;

		OptionList(boolean[] loggingFlags, SceneState sceneState, int textureWidth, int textureHeight, int checkedResourceId, int uncheckedResourceId, Context context)
		{
			layoutViewport = sceneState;

			texture = new BitmapTexture(loggingFlags, textureWidth, textureHeight);
			textureCanvas = texture.getCanvas();

			checkedDrawable = context.getResources().getDrawable(checkedResourceId);
			uncheckedDrawable = context.getResources().getDrawable(uncheckedResourceId);
			paint.setAlpha(255);
			paint.setAntiAlias(true);
			paint.setLinearText(true);
			paint.setFakeBoldText(true);
			paint.setStyle(Paint.Style.FILL);
			paint.setTypeface(Typeface.SANS_SERIF);
		}
		
		private void drawLabels()
		{
			texture.clearCanvas();

			for (int index=0; index < options.size(); index++)
			{
				options.get(index).drawItem();
			}
			
			// Draw title
			paint.setColor(textColor);
			paint.setTextSize(textSize);
			paint.setTextAlign(Paint.Align.LEFT);
			textureCanvas.drawText(title, textX, textY, paint);
			
			paint.setColor(Color.LTGRAY);
			// Divider 3 pixels tall ending at the title band's lower edge: with padding 0.05,
			// three options and itemScale 0.04 it ends at 0.05/0.17, about 29% of the drawn
			// height.
			textureCanvas.drawRect(0, texture.drawnHeight * padding/(padding+options.size()*itemScale) - 3, texture.drawnWidth, texture.drawnHeight * padding/(padding+options.size()*itemScale), paint);
			texture.markDirty();
		}

	
		public int getSelectedIndex()
		{
			// Returns the first checked item, or -1 when none is.
			for (int index=0; index < options.size(); index++)
			{
				if (options.get(index).isChecked())
					return index;
			}

			return -1;
		}
		
		
		public void setSelectedIndex(int index)
		{
			for (OptionItem option : options)
			{
				option.setChecked(false);
			}
			
			// A negative index leaves every item unchecked; an index at or past the size throws
			// IndexOutOfBoundsException.
			if (index >= 0)
				options.get(index).setChecked(true);
			
			needsLayout = true;
		}
		
		
		public void handleTouch(long elapsedTime, TouchController.TouchState touchState)
		{
			// Runs every frame while the first pointer is down, so dragging across items changes
			// the choice; if hit bounds overlap, the last item hit wins.
			if (touchState.pointer1Down)
			{
				for (int index = 0; index < options.size(); index++)
				{
					if (options.get(index).hitTest(touchState))
						setSelectedIndex(index);
				}
			}
		}
		
		
		public void setTitle(String title, int color)
		{
			this.title = title;
			this.textColor = color;
		}
	
	
		public void draw(GL10 gl, float progress, AppContext activity)
		{
			// needsRedraw reruns layout with gl, which rebuilds the texture at the new size;
			// otherwise only the bitmap is repainted.
			if (needsLayout)
			{
				if (needsRedraw)
					layout(gl, relX, padding, textScale, itemScale, posX, posY, activity);
				
				needsRedraw = false;
				needsLayout = false;
							
				drawLabels();				
			}

			// Draw the list texture at its origin
			gl.glLoadIdentity();
			// The origin comes from layout: relativeX across from the frustum's left edge,
			// relativeY down from its top, at the scene depth.
			gl.glTranslatef(originX, originY, originZ);
			texture.draw(gl, progress, GL10.GL_CCW);
		}
		
		
		public void layout(GL10 gl, float relativeWidth, float textSpacer, float textRatio, float itemRatio, float relativeX, float relativeY, AppContext activity)
		{
			// Saved so draw can rerun layout with the same values after options are added.
			relX = relativeWidth;
			padding = textSpacer;
			textScale = textRatio;
			itemScale = itemRatio;
			posX = relativeX;
			posY = relativeY;
			
			float viewportWidth = activity.sceneState.frustumRight - activity.sceneState.frustumLeft;
			float viewportHeight = activity.sceneState.frustumTop - activity.sceneState.frustumBottom;
			
			// No padding if no title
			if (title.equals(""))
				textSpacer = 0;

			// List size in scene units
			float listWidth, listHeight;
			// Height fractions add up: three options at 0.04 plus 0.05 of title space is 0.17 of
			// the viewport height.
			listHeight = (options.size() * itemRatio + textSpacer) * viewportHeight;
			listWidth = relativeWidth * viewportWidth;
			
			// Set origin
			originX = activity.sceneState.frustumLeft + relativeX * viewportWidth;
			originY = activity.sceneState.frustumTop - relativeY * viewportHeight;
			originZ = -activity.sceneState.depth;
			
			// Generate the texture only when a GL context is given; otherwise the existing texture is reused.
			if (gl != null)
			{
				texture.init(gl, listWidth, listHeight, null, true);
			}
			
			// Converts from viewport fractions to texture pixels: if drawnHeight were 170, with
			// three options at 0.04 and spacer 0.05, each item is 0.04*170/0.17 = 40 px.
			itemHeight = itemRatio * texture.drawnHeight / (options.size()*itemRatio + textSpacer);

			// Initial y padding
			float padding = textSpacer * texture.drawnHeight / (options.size()*itemRatio + textSpacer);
			
			float textWidth = 0.95f * texture.drawnWidth * (1f-0.2f);
			float textHeight = itemHeight * 0.7f;
			float textX = texture.drawnWidth * 0.2f;
			float textY;
			float itemPadPx = 0.2f * itemHeight;
			float iconSizePx = 0.5f * itemHeight;
			
			Rect iconRect = new Rect();
			
			for (int index=0; index < this.options.size(); index++)
			{
				// Row index starts at padding + index*itemHeight, and text and icon are placed
				// from 0.2*itemHeight below that; in the example row 0 gives textY 58 and a 20 px
				// icon from (10, 68) to (30, 88).
				textY = padding + itemPadPx + index*itemHeight;
				iconRect.set(0, 0, (int)iconSizePx, (int)iconSizePx);
				iconRect.offset((int)((itemHeight - iconSizePx)/2), (int)((itemHeight - iconSizePx)/2 + textY));
				options.get(index).layoutLabel(textWidth, textHeight, textX, textY, iconRect);
				// Hit bounds are in screen pixels, not texture pixels: with screenHeight 800,
				// relativeY 0.07 and spacer 0.05, row 0 spans 96 to 128 and row 1 spans 128 to
				// 160.
				options.get(index).setBounds((int)(layoutViewport.screenWidth*relativeX), (int)(layoutViewport.screenHeight*(relativeY+textSpacer+index*itemRatio)),
											 (int)(layoutViewport.screenWidth*(relativeX+relX)), (int)(layoutViewport.screenHeight*(relativeY+textSpacer+(index+1)*itemRatio)));
			}
			
			// Configure title text, defaulting to simple sane settings
			final float increment = 1;
			final float decrement = 0.1f;
				
			// Start with minimum size
			textSize = 1;			
			paint.setTextSize(textSize);
	
			// Expand text size until upper limit is reached
			while (paint.measureText(title) <= texture.drawnWidth)
			{
				textSize += increment;
				paint.setTextSize(textSize);
			}			
			// Reduce again until it fits the texture reasonably
			while (paint.measureText(title) > texture.drawnWidth)
			{				
				textSize -= decrement;
				paint.setTextSize(textSize);
			}
			
			// Cap the text size if it exceeds the max
			if (textSize > padding*textScale)
				textSize = padding*textScale;
			
			paint.setTextAlign(Paint.Align.LEFT);
			paint.setTextSize(textSize);					
				
			// Center the title horizontally and vertically within the top padding
			Rect tempBounds = new Rect();					
			paint.getTextBounds(title, 0, title.length(), tempBounds);
			// Subtracting exactCenterX centres the text's measured bounds, not just its advance,
			// on the texture's midline.
			this.textX = texture.drawnWidth/2 - tempBounds.exactCenterX();
			// tempBounds is measured from the baseline, so subtracting bottom leaves the glyph box
			// centred in the title band of height padding.
			this.textY = padding - (padding - tempBounds.height())/2f - tempBounds.bottom;
		}
				
		
		/**
		 * gl may be null, in which case the texture's bitmap is freed but its GL name is kept.
		 */
		public void release(GL10 gl)
		{
			layoutViewport = null;
			texture.release(gl);
			texture = null;
			textureCanvas = null;
			options.clear();
			options = null;
			checkedDrawable = null;
			uncheckedDrawable = null;
		}

		
		public void addOption(String text, int color)
		{
			// A new option needs a full layout, since it changes the list's height and every row
			// position.
			options.add(new OptionItem(text, color));			
			needsLayout = true;
			needsRedraw = true;
		}
		
		
		/**
		 * Items share the list's Paint, Canvas and drawables; drawItem sets colour, size and
		 * alignment again because layoutLabel and the title leave the Paint changed.
		 */
		private class OptionItem
		{
			private String label;
			private int textColor;
			private float textSize, labelX, labelY;
			private boolean checked;
			private Rect hitBounds;
			private Rect drawBounds;
			
			OptionItem(String label, int textColor)
			{
				checked = false;
				hitBounds = new Rect();
				drawBounds = new Rect();
				this.label = label;
				this.textColor = textColor;
			}
			
			public void layoutLabel(float textWidth, float textHeight, float textX, float textY, Rect iconRect)
			{
				drawBounds.set(iconRect);
				
				final float increment = 1;
				final float decrement = 0.1f;
					
				// Start with minimum size
				textSize = 1;			
				paint.setTextSize(textSize);
	
				// Expand text size until upper limit is reached
				while (paint.measureText(label) <= textWidth)
				{
					textSize += increment;
					paint.setTextSize(textSize);
				}			
				// Reduce again until it fits the texture reasonably
				while (paint.measureText(label) > textWidth)
				{				
					textSize -= decrement;
					paint.setTextSize(textSize);
				}
				
				// Cap the text size if it exceeds the max
				if (textSize > textHeight)
					textSize = textHeight;
				
				paint.setTextSize(textSize);
				paint.setTextAlign(Paint.Align.LEFT);
					
				// Center the label vertically within its item row
				Rect tempBounds = new Rect();					
				paint.getTextBounds(label, 0, label.length(), tempBounds);				
				labelX = textX;
				// Centres the label's bounds in the band from textY to textY + itemHeight, using
				// the list's itemHeight.
				labelY = itemHeight + textY - (itemHeight - tempBounds.height())/2f - tempBounds.bottom;

			}
			
			public void setBounds(int left, int top, int right, int bottom)
			{
				hitBounds.set(left, top, right, bottom);
			}
			
			public void setChecked(boolean value)
			{
				checked = value;
			}
			
			public boolean isChecked()
			{
				return checked;
			}
			
			public boolean hitTest(TouchController.TouchState touchState)
			{
				// Touch coordinates are truncated to ints; Rect.contains includes left and top but
				// excludes right and bottom, so a point on a shared edge hits only the lower row.
				return hitBounds.contains((int)touchState.currentX, (int)touchState.currentY);
			}
			
			public void drawItem()
			{
				paint.setColor(textColor);
				paint.setTextSize(textSize);
				paint.setTextAlign(Paint.Align.LEFT);
				textureCanvas.drawText(label, labelX, labelY, paint);
				
				// Checked and unchecked icons share drawBounds, the iconRect set in layoutLabel.
				if (checked)
				{
					checkedDrawable.setBounds(drawBounds);
					checkedDrawable.draw(textureCanvas);
				}
				else
				{
					uncheckedDrawable.setBounds(drawBounds);
					uncheckedDrawable.draw(textureCanvas);
				}
			}
		}
	}
}
