/*
 * Turns raw Android MotionEvents into gesture flags (tap, double tap, drag, swipe, pinch, region
 * sequence) and batches them for a consumer. dispatchEvent repeatedly calls handleEvent, a state
 * machine keyed on gestureState, which fills the per-pass touchState and then folds it into the
 * accumulated extraState with mergeState(null, touchState). A consumer drains extraState with
 * mergeState(dest, null), which copies it out and clears it. Between drains, flags from several
 * passes are combined and deltas are summed. Key presses are marked straight into extraState, and
 * SequenceDetector checks each first-finger down against registered rectangles and patterns.
 */
package tellelio.app.TriDChess;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.ArrayList;

/**
 * 触摸事件控制类，可控制拖放，点击，双击，手势等
 * 
 */
public class TouchController {
	/* private fields */
	private TriDChessActivity.AppContext activity;
	/**
	 * Scratch state for a single handleEvent pass; it is emptied each time it is merged into
	 * extraState.
	 */
	private TouchState touchState;
	/**
	 * Accumulated state shared with the consumer; it holds the results of all passes until the
	 * next drain.
	 */
	private TouchState extraState;
	/**
	 * Gesture step: 0 idle, 1 finger down and tap resolution, 2 dragging, 3 drag start, 4 move
	 * pending, 5 pinch start, 6 pinching.
	 */
	private int gestureState;
	private float pointer1X;
	private float pointer1Y;
	private float pointer2X;
	private float pointer2Y;
	private float newMidX;
	private float newMidY;
	private float midX;
	private float midY;
	private float startPinchDistance;
	private float downX;
	private float downY;
	private float lastX;
	private float lastY;
	private int pointer1Id;
	private int pointer2Id;
	private long downTime;
	/**
	 * Time of the down that opened a possible double tap; it is updated only when no double tap is
	 * pending.
	 */
	private long lastTapTime;
	private boolean awaitingDoubleTap;
	private boolean pointerHeld;
	private TouchListener listener;
	private SequenceDetector sequenceDetector;

	/**
	 * 触摸事件控制类的构造函数
	 * @param activity [TriDChessActivity.AppContext] Android界面控制类
	 */
	TouchController(TriDChessActivity.AppContext activity) {
		touchState = new TouchState();	//触摸状态辅助类
		extraState = new TouchState(); 
		gestureState = 0;    //触摸状态第几步
		downTime = 0;		 //最后一次按下的时间
		lastTapTime = 0;		 //最后一次点击的时间
		awaitingDoubleTap = false;  //是否双击
		pointerHeld = false;    //是否按下状态
		pointer1Id = -1;		 //第一点的id
		pointer2Id = -1;		 //第二点id
		listener = null;		 //触摸监听器
		
		this.activity = activity;
		sequenceDetector = new SequenceDetector();  //序列探测者
	}

	/**
	 * 将触摸状态辅助成员设置为默认值
	 * @param state
	 */
	public static void reset(TouchState state) {
		state.menuPressed = false;
		state.backPressed = false;
		state.pointer1Down = false;
		state.pointer1Up = false;
		state.pointer2Down = false;
		state.pointer2Up = false;
		state.pinchStart = false;
		state.pinchChange = false;
		state.singleTap = false;
		state.dragging = false;
		state.dragStarted = false;
		state.doubleTap = false;
		state.swipe = false;
		state.sequenceMatched = false;
		state.sequenceId = -1;
		state.deltaX = 0.0F;
		state.deltaY = 0.0F;
		state.startX = -1.0F;
		state.startY = -1.0F;
		state.scaleDelta = 0.0F;
		state.offsetSumX = 0.0F;
		state.offsetSumY = 0.0F;
		state.downTimestamp = 0L;
		state.eventTimestamp = 0L;
	}

	/**
	 * 将指定的状态成员聚集到一块
	 * @param destState [TouchController.TouchState] 目标状态
	 * @param sourceState [TouchController.TouchState] 源状态
	 */
	public synchronized void mergeState(TouchState destState, TouchState sourceState) {
		// Three modes are chosen by which argument is null. With both null, only the boolean flags
		// of extraState are cleared, while deltas, positions, sequenceId and timestamps stay. With
		// dest given, extraState is copied out and then reset. With only source given, source is
		// folded into extraState.
		if (destState == null && sourceState == null) {
			extraState.menuPressed = false;
			extraState.backPressed = false;
			extraState.pointer1Down = false;
			extraState.pointerHeld = false;
			extraState.pointer1Up = false;
			extraState.pointer2Down = false;
			extraState.pointer2Up = false;
			extraState.pinchStart = false;
			extraState.pinchChange = false;
			extraState.singleTap = false;
			extraState.dragging = false;
			extraState.dragStarted = false;
			extraState.doubleTap = false;
			extraState.swipe = false;
			extraState.sequenceMatched = false;
		}
		else if (destState != null) {
			destState.menuPressed = extraState.menuPressed;
			destState.backPressed = extraState.backPressed;
			destState.pointer1Down = extraState.pointer1Down;
			destState.pointerHeld = extraState.pointerHeld;
			destState.pointer1Up = extraState.pointer1Up;
			destState.pointer2Down = extraState.pointer2Down;
			destState.pointer2Up = extraState.pointer2Up;
			destState.pinchStart = extraState.pinchStart;
			destState.pinchChange = extraState.pinchChange;
			destState.singleTap = extraState.singleTap;
			destState.dragging = extraState.dragging;
			destState.dragStarted = extraState.dragStarted;
			destState.doubleTap = extraState.doubleTap;
			destState.swipe = extraState.swipe;
			destState.sequenceMatched = extraState.sequenceMatched;
			// A full copy, including fields that the null/null mode leaves untouched.
			destState.sequenceId = extraState.sequenceId;
			destState.deltaX = extraState.deltaX;
			destState.deltaY = extraState.deltaY;
			destState.startX = extraState.startX;
			destState.startY = extraState.startY;
			destState.scaleDelta = extraState.scaleDelta;
			destState.offsetSumX = extraState.offsetSumX;
			destState.offsetSumY = extraState.offsetSumY;
			destState.currentX = extraState.currentX;
			destState.currentY = extraState.currentY;
			destState.downTimestamp = extraState.downTimestamp;
			destState.eventTimestamp = extraState.eventTimestamp;
			destState.eventTime = extraState.eventTime;

			// pointerHeld, currentX/Y and eventTime are not reset, so dest keeps seeing the last
			// position.
			extraState.menuPressed = false;
			extraState.backPressed = false;
			extraState.pointer1Down = false;
			extraState.pointer1Up = false;
			extraState.pointer2Down = false;
			extraState.pointer2Up = false;
			extraState.pinchStart = false;
			extraState.pinchChange = false;
			extraState.singleTap = false;
			extraState.dragging = false;
			extraState.dragStarted = false;
			extraState.doubleTap = false;
			extraState.swipe = false;
			extraState.sequenceMatched = false;
			extraState.sequenceId = -1;
			extraState.deltaX = 0.0F;
			extraState.deltaY = 0.0F;
			extraState.startX = -1.0F;
			extraState.startY = -1.0F;
			extraState.scaleDelta = 0.0F;
			extraState.offsetSumX = 0.0F;
			extraState.offsetSumY = 0.0F;
			extraState.downTimestamp = 0L;
			extraState.eventTimestamp = 0L;
		}
		else if (sourceState != null) {
			// Flags are only ever set to true here, so a flag raised in any pass survives until
			// drained. Deltas and offset sums add up: moves of deltaX 3 then 5 leave 8. Fields
			// holding a sentinel (-1 or 0) do not overwrite earlier values.
			extraState.pointerHeld = sourceState.pointerHeld;
			if (sourceState.pointer1Down == true) {
				extraState.pointer1Down = true;
			}
			if (sourceState.pointer1Up == true) {
				extraState.pointer1Up = true;
			}
			if (sourceState.pointer2Down == true) {
				extraState.pointer2Down = true;
			}
			if (sourceState.pointer2Up == true) {
				extraState.pointer2Up = true;
			}
			if (sourceState.pinchStart == true) {
				extraState.pinchStart = true;
			}
			if (sourceState.pinchChange == true) {
				extraState.pinchChange = true;
			}
			if (sourceState.singleTap == true) {
				extraState.singleTap = true;
			}
			if (sourceState.dragging == true) {
				extraState.dragging = true;
			}
			if (sourceState.dragStarted == true) {
				extraState.dragStarted = true;
			}
			if (sourceState.doubleTap == true) {
				extraState.doubleTap = true;
			}
			if (sourceState.swipe == true) {
				extraState.swipe = true;
			}
			if (sourceState.sequenceMatched == true) {
				extraState.sequenceMatched = true;
			}
			if (sourceState.sequenceId != -1) {
				extraState.sequenceId = sourceState.sequenceId;
			}
			if (sourceState.deltaX != 0.0F) {
				extraState.deltaX += sourceState.deltaX;
			}
			if (sourceState.deltaY != 0.0F) {
				extraState.deltaY += sourceState.deltaY;
			}
			if (sourceState.startX != -1.0F) {
				extraState.startX = sourceState.startX;
			}
			if (sourceState.startY != -1.0F) {
				extraState.startY = sourceState.startY;
			}
			if (sourceState.scaleDelta != 0.0F) {
				// Overwritten rather than summed, because each pinch pass measures the change from
				// the pinch's starting distance, not from the previous pass.
				extraState.scaleDelta = sourceState.scaleDelta;
			}
			if (sourceState.offsetSumX != 0.0F) {
				extraState.offsetSumX += sourceState.offsetSumX;
			}
			if (sourceState.offsetSumY != 0.0F) {
				extraState.offsetSumY += sourceState.offsetSumY;
			}
			if (sourceState.downTimestamp != 0L) {
				extraState.downTimestamp = sourceState.downTimestamp;
			}
			if (sourceState.eventTimestamp != 0L) {
				extraState.eventTimestamp = sourceState.eventTimestamp;
			}
			// Current position and time are copied on every merge, so the consumer always sees the
			// latest pointer.
			extraState.currentX = sourceState.currentX;
			extraState.currentY = sourceState.currentY;
			extraState.eventTime = sourceState.eventTime;
			
			// Source is reset so the next pass starts empty. pointerHeld, currentX/Y and
			// eventTime stay.
			sourceState.pointer1Down = false;
			sourceState.pointer1Up = false;
			sourceState.pointer2Down = false;
			sourceState.pointer2Up = false;
			sourceState.pinchStart = false;
			sourceState.pinchChange = false;
			sourceState.singleTap = false;
			sourceState.dragging = false;
			sourceState.dragStarted = false;
			sourceState.doubleTap = false;
			sourceState.swipe = false;
			sourceState.sequenceMatched = false;
			sourceState.sequenceId = -1;
			sourceState.deltaX = 0.0F;
			sourceState.deltaY = 0.0F;
			sourceState.startX = -1.0F;
			sourceState.startY = -1.0F;
			sourceState.scaleDelta = 0.0F;
			sourceState.offsetSumX = 0.0F;
			sourceState.offsetSumY = 0.0F;
			sourceState.downTimestamp = 0L;
			sourceState.eventTimestamp = 0L;
		}
	}

	/**
	 * 通过触摸事件对象,分发一个事件
	 * @param ev [MotionEvent] 触摸事件
	 */
	public void dispatchEvent(MotionEvent ev) {
		// handleEvent returns true when it changed state and the same event must be handled again
		// in the new state; for example, a move in state 1 switches to 4 and is handled once more.
		// The listener is therefore called once per pass.
		while (handleEvent(ev)) {
		}
	}
	
	/**
	 * 为触摸事件控制类注册一个监听器
	 * @param listener 事件监听器
	 */
	public void setListener(TouchListener listener) {
		this.listener = listener;
	}

	/**
	 * 向TouchState标记菜单键按下
	 */
	public void markMenuPressed() {
		// Written straight into the accumulated state, so the next drain reports it without any
		// touch event.
		extraState.menuPressed = true;
	}

	/**
	 * 向TouchState标记返回键按下
	 */
	public void markBackPressed() {
		extraState.backPressed = true;
	}

	/**
	 * 得到序列探测者
	 * @return [TouchController.SequenceDetector] 
	 */
	public SequenceDetector getSequenceDetector() {
		return sequenceDetector;
	}

	/**
	 * 一个序列探测者内部类
	 *
	 */
	public class SequenceDetector  {		
		/* private memebers */
		/* pattern */
		private int patternCount;
		/**
		 * Patterns are tried in the order they were added, and the first one that matches wins.
		 */
		private ArrayList<Pattern> patterns;
		private Pattern matchedPattern;		
		
		/* region */
		private int regionCount;
		private Region2 currentRegion;
		private ArrayList<Region2> regions;
		
		/* tmp var */
		private int i;
		
		/* history */
		private int[] regionIds;
		/**
		 * regionIds and pointerTimes form a 100-slot ring of recent touches; historyHead is the
		 * next slot to write, and it wraps to 0.
		 */
		private long[] pointerTimes;
		private int historyHead;
		
		/**
		 * 序列探测者类的构造函数
		 */
		SequenceDetector() {
			this.patterns = new ArrayList<Pattern>();
			this.patternCount = 0;
			
			this.regions = new ArrayList<Region2>();
			this.regionCount = 0;
			
			this.regionIds = new int[100];
			this.pointerTimes = new long[100];
			this.historyHead = 0;
		}

		/**
		 * 记录触摸点
		 * @param x x坐标
		 * @param y y坐标
		 * @param time 按下触摸点的时间
		 */
		public void recordTouch(float x, float y, long time) {
			// The first registered region containing the point wins. The loop counter is a field,
			// and its final value tells the code below whether any region was hit.
			for (i = 0; i < this.regionCount; i += 1) {
				this.currentRegion = this.regions.get(i);
				if (this.currentRegion.bounds.contains((int)x, (int)y) == true) {
					// enqueue id
					this.regionIds[this.historyHead] = this.currentRegion.id;
					
					// enqueue time
					this.pointerTimes[this.historyHead] = time;
					this.historyHead += 1;

					if (this.historyHead >= this.regionIds.length) {
						this.historyHead = 0;
					}

					break;
				}				
			}
			
			if (i == this.regionCount) {
				// enqueue boundary
				this.regionIds[this.historyHead] = 999999;
				this.historyHead += 1;

				if (this.historyHead >= this.regionIds.length) {
					this.historyHead = 0;
				}
			}
			else {
				// Patterns are checked only after a touch inside a region, and the result goes
				// into touchState so it is merged together with the rest of this pass.
				for (i = 0; i < this.patternCount; i += 1) {
					this.matchedPattern = this.patterns.get(i);
					if (this.matchedPattern.matches() == true) {
						// The matched pattern id is reported through sequenceId.
						touchState.sequenceMatched = true;
						touchState.sequenceId = this.matchedPattern.id;
						break;
					}
				}
			}
		}
	
		/**
		 * 添加一个区域
		 * @param id 区域id
		 * @param bounds 区域矩形边界
		 */
		public void addRegion(int id, Rect bounds) {
			this.regions.add(new Region2(id, bounds));
			this.regionCount += 1;
		}
		
		/**
		 * 添加一个模式匹配器
		 * @param id 模式区域id
		 * @param pattern 匹配模式
		 * @param timeout 超时时间
		 */
		public void addPattern(int id, int[] pattern, long timeout) {
			this.patterns.add(new Pattern(id, pattern, timeout));
			this.patternCount += 1;
		}
		
		/**
		 * 模式匹配类
		 *
		 */
		private class Pattern {
			/* private fields */
			public int id;
			private int[] sequence;
			private long maxDuration;
			private int index;
			private int historyIndex;
			private long startTime;
			private long endTime;

			/**
			 * 模式区域类的构造函数
			 * @param id 模式区域的id
			 * @param sequence 触摸序列
			 * @param maxDuration 最大期限
			 */
			Pattern(int id, int[] sequence, long maxDuration) {
				this.id = id;
				this.sequence = sequence;
				this.maxDuration = maxDuration;
			}
		
			/**
			 * 看看是否匹配
			 * @return [boolean] 匹配是否成功
			 */
			public boolean matches() {
				// Walks backwards from the newest history entry against the sequence from its last
				// element. With sequence {2,5}, history ending 2 then 5 at times 1000 and 1300,
				// and maxDuration 500, endTime is 1300, startTime is 1000, and 300 <= 500 matches.
				this.historyIndex = SequenceDetector.this.historyHead - 1;
				if (this.historyIndex < 0) {
					this.historyIndex = SequenceDetector.this.regionIds.length - 1;
				}
				
				this.endTime = SequenceDetector.this.pointerTimes[this.historyIndex];
				
				for (this.index = this.sequence.length - 1; this.index >= 0; this.index -= 1) {
					if (SequenceDetector.this.regionIds[this.historyIndex] != this.sequence[this.index]) {
						return false;
					}

					if (this.index == 0) {
						// The time of the oldest touch in the matched run becomes the start of the
						// duration check.
						this.startTime = SequenceDetector.this.pointerTimes[this.historyIndex];
					}

					this.historyIndex -= 1;
					if (this.historyIndex < 0) {

						this.historyIndex = SequenceDetector.this.regionIds.length - 1;

						// A zero time in the last slot means the buffer has never wrapped, so the
						// history is shorter than the rest of the sequence.
						if (this.index > 0 && SequenceDetector.this.pointerTimes[this.historyIndex] == 0) {
							return false;
						}
					}
				}
				
				// matched
				return ((this.endTime - this.startTime) <= this.maxDuration);
			}
		}

		/**
		 * 模式区域类
		 *
		 */
		private class Region2 {
			public int id;
			public Rect bounds;
	
			/**
			 * 模式区域类的构造函数
			 * @param id 模式区域的id
			 * @param bounds 矩形边界
			 */
			Region2(int id, Rect bounds) {
				this.id = id;
				this.bounds = bounds;
			}			
		}
	};
	
	/**
	 * 触摸状态辅助类
	 * 
	 */
	public static class TouchState {
		/**
		 * Sentinels mark unset values: sequenceId -1, startX/startY -1, and zero for deltas,
		 * offsets and timestamps. mergeState relies on these sentinels to skip fields.
		 */
		boolean menuPressed;
		boolean backPressed;
		boolean singleTap;
		boolean dragging;
		boolean dragStarted;	
		boolean doubleTap;
		boolean swipe;
		boolean pinchStart;
		boolean pinchChange;
		boolean pointer2Down;
		boolean pointer2Up;
		boolean pointer1Down;
		boolean pointerHeld;
		boolean pointer1Up;
		boolean sequenceMatched;	
		int sequenceId;
		float scaleDelta;
		float offsetSumX;
		float offsetSumY;
		float deltaX;
		float deltaY;
		float startX;
		float startY;
		float currentX;
		float currentY;
		long downTimestamp;
		long eventTimestamp;
		long eventTime;

		/**
		 * 触摸状态辅助类的构造函数
		 */
		TouchState() {
			this.menuPressed = false;
			this.backPressed = false;
			this.singleTap = false;
			this.dragging = false;
			this.dragStarted = false;
			this.doubleTap = false;
			this.swipe = false;
			this.pinchStart = false;
			this.pinchChange = false;
			this.pointer2Down = false;
			this.pointer2Up = false;
			this.pointer1Down = false;
			this.pointerHeld = false;
			this.pointer1Up = false;
			this.sequenceMatched = false;
			this.sequenceId = -1;
			this.scaleDelta = 0.0F;
			this.offsetSumX = 0.0F;
			this.offsetSumY = 0.0F;
			this.deltaX = 0.0F;
			this.deltaY = 0.0F;
			this.startX = -1.0F;
			this.startY = -1.0F;
			this.currentX = -1.0F;
			this.currentY = -1.0F;
			this.eventTime = 0;
		}
	};
	
	/**
	 * 按当前手势状态处理一个触摸事件
	 * @param ev [MotionEvent] 触摸事件
	 * @return [boolean] 是否需要在新状态下重新处理该事件
	 */
	private boolean handleEvent(MotionEvent ev) {
		int eventAction;
		int targetPointerId;
		int pointerCount;
		boolean pointer1UpEvent;
		boolean pointer1DownEvent;
		boolean singleUpEvent;
		boolean singleDownEvent;
		boolean moveEvent;
		boolean cancelEvent;
		boolean pointerUpEvent;
		boolean pointerDownEvent;
		long now;
		boolean doubleTappedAgain;
		boolean tapped;
		int pointerIndex;
		boolean reprocess = false;
		if (ev == null) {
			return false;
		}
		
		// 通知监听器处理事件
		if (listener != null) {
			listener.onTouch(ev);
		}
		
		// The index of the finger that changed comes from the action's pointer bits; it is 0 for
		// plain down, up, move and cancel.
		pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
		
  		targetPointerId = ev.getPointerId(pointerIndex);
  		eventAction = (ev.getAction() & MotionEvent.ACTION_MASK);
		pointerCount = ev.getPointerCount();
		pointer1UpEvent = (eventAction == MotionEvent.ACTION_POINTER_UP);
		pointer1DownEvent = (eventAction == MotionEvent.ACTION_POINTER_DOWN);
		singleUpEvent = (eventAction == MotionEvent.ACTION_UP);
		singleDownEvent = (eventAction == MotionEvent.ACTION_DOWN);
		moveEvent = (eventAction == MotionEvent.ACTION_MOVE);
		cancelEvent = (eventAction == MotionEvent.ACTION_CANCEL);
		pointerUpEvent = (singleUpEvent == true || pointer1UpEvent == true);
		pointerDownEvent = (singleDownEvent == true || pointer1DownEvent == true);

		// Uptime milliseconds drive the tap timing below, while the stored timestamps use the
		// event's own time.
		touchState.eventTime = now = SystemClock.uptimeMillis();

		// A double tap needs the next release within 400 ms of the first down; a tap needs its
		// release within 200 ms of its own down.
		doubleTappedAgain = (now - lastTapTime) < 400;
		tapped = (now - downTime) < 200;
		
		if (doubleTappedAgain == false) {
			awaitingDoubleTap = false;
		}
		
		// A fresh first-finger down restarts the machine from idle whatever state it was in, and
		// is also recorded for sequence matching.
		if (pointerCount == 1 && singleDownEvent == true) {
			gestureState = 0;
			sequenceDetector.recordTouch(ev.getX(pointerIndex), ev.getY(pointerIndex), ev.getEventTime());
		}
		
		// parse event and fill the buffer
		switch (gestureState) {
   		case 0:
   			// Entering idle drops any undrained flags in extraState but not its deltas or
   			// positions; touchState's sequence result is merged afterwards and survives.
   			mergeState(null, null);

   			pointer1Id = -1;
   			pointer2Id = -1;
   			touchState.pointerHeld = false;
   			pointerHeld = false;
   			
   			if (pointerCount == 1 && singleDownEvent == true) {
   				touchState.pointerHeld = true;
   				pointerHeld = true;
   				
   				touchState.pointer1Down = true;
   				touchState.downTimestamp = ev.getEventTime();
   				pointer1Id = targetPointerId;
   				downX = pointer1X = lastX = touchState.currentX = ev.getX(pointerIndex);
   				downY = pointer1Y = lastY = touchState.currentY = ev.getY(pointerIndex);
				downTime = now;
				// Example: first down at 0 and release at 100 set awaitingDoubleTap; a second down
				// at 250 is still inside 400 ms, so lastTapTime stays 0, and a release at 330
				// reports doubleTap.
				if (awaitingDoubleTap == false) {
					lastTapTime = now;
				}
				gestureState = 1;
   			}
   			break;
   		
   		case 1:
   			if (cancelEvent == true) {
   				gestureState = 0;
   			}
   			else if (pointerUpEvent == true) {
   				// pointer1Up is raised only if a finger was actually held.
   				touchState.pointer1Up = pointerHeld;
   				touchState.pointerHeld = false;
   				pointerHeld = false;
   				// A quick release sets singleTap. The second release while awaitingDoubleTap
   				// replaces it with doubleTap.
   				if (tapped == true) {
					activity.sceneState.updateCursor(downX, downY);
					touchState.singleTap = true;
   					touchState.startX = downX;
   					touchState.startY = downY;
   				}
				if (awaitingDoubleTap == false) {
					awaitingDoubleTap = true;
				}
				else {
					activity.sceneState.updateCursor(downX, downY);
					touchState.doubleTap = true;
					touchState.singleTap = false;
					awaitingDoubleTap = false;
					touchState.startX = downX;
					touchState.startY = downY;
				}
   				gestureState = 0;
   			}
   			else if (pointerDownEvent == true && pointerCount == 2) {
   				pointerHeld = false;
				gestureState = 5;
				
				reprocess = true;
    		}
   			else if (moveEvent == true) {
   				// A move does not start a drag at once; state 4 decides between a tap and a drag.
   				gestureState = 4;

   				reprocess = true;
   			}
			touchState.currentX = ev.getX(pointerIndex);
			touchState.currentY = ev.getY(pointerIndex);
   			touchState.pointerHeld = pointerHeld;
   			break;

   		case 2:
   			touchState.currentX = ev.getX(pointerIndex);
   			touchState.currentY = ev.getY(pointerIndex);
   			touchState.pointerHeld = pointerHeld;
			touchState.dragging = false;
			touchState.deltaX = touchState.deltaY = 0.0F;
   			
   			if (moveEvent == true) {
   				touchState.dragging = true;
   				touchState.eventTimestamp = ev.getEventTime();
   				// Deltas are measured from the previous drag position: lastX 100 and a move to 112
   				// give deltaX 12.
   				touchState.deltaX = ev.getX(pointerIndex) - lastX;
   				touchState.deltaY = ev.getY(pointerIndex) - lastY;
   				lastX = ev.getX(pointerIndex);
   				lastY = ev.getY(pointerIndex);
   			}
   			else if (pointerUpEvent == true) {
   				touchState.pointer1Up = pointerHeld;
   				touchState.pointerHeld = false;
   				pointerHeld = false;
   				
   				// A quick release that moved less than 10% of the screen width horizontally (50 px
   				// on 1080) is flagged as a swipe and then resolved as a tap in state 1.
   				if (tapped == true && (Math.abs(ev.getX(pointerIndex) - downX) / activity.sceneState.screenWidth) < 0.1F) {
   					touchState.swipe = true;
   					reprocess = true;
   					gestureState = 1;
   				}
   				else {
   					gestureState = 0;
   				}
   			}
   			else if (pointerDownEvent == true) {
   				// A second finger during a drag switches to a pinch and handles this event again.
   				touchState.pointerHeld = false;
   				pointerHeld = false;
   				gestureState = 5;

   				reprocess = true;
   			}
   			break;

   		case 3:
   			touchState.currentX = ev.getX(pointerIndex);
   			touchState.currentY = ev.getY(pointerIndex);
   			touchState.pointerHeld = pointerHeld;
   			
			// A single pass marks the drag start, then switches to dragging with no reprocessing,
			// so the next event is handled as a drag.
			touchState.dragging = true;
			touchState.eventTimestamp = ev.getEventTime();
			touchState.dragStarted = true;
			touchState.deltaX = touchState.deltaY = 0.0F;
			gestureState = 2;
   			break;

   		case 4:
   			if (moveEvent == true) {
   				// 快速点击且横向移动不足时不进入拖动
   				if (tapped == false || (Math.abs(ev.getX(pointerIndex) - downX) / activity.sceneState.screenWidth) > 0.1F) {
   					lastX = ev.getX(pointerIndex);
   					lastY = ev.getY(pointerIndex);
   					gestureState = 3;
   				}
   			}
   			else {
   				if (pointerUpEvent == true) {
   					touchState.pointer1Up = pointerHeld;
   					touchState.pointerHeld = false;
   					pointerHeld = false;
   					
   					// A quick, short release from the pending state is handed back to state 1 to
   					// be resolved as a tap.
   					if (tapped == true && (Math.abs(ev.getX(pointerIndex) - downX) / activity.sceneState.screenWidth) < 0.1F) {
   						reprocess = true;
   						gestureState = 1;
   					}
   					else {
   						gestureState = 0;
   					}
   				}
   				else if (pointerDownEvent == true) {
   					touchState.pointerHeld = false;
   					pointerHeld = false;
   					gestureState = 5;

   					reprocess = true;
   				}
   			}
   			break;

   		case 5:
   			// The pinch always uses the fingers at indexes 0 and 1, whichever finger triggered it.
   			pointer1Id = ev.getPointerId(0);
   			pointer2Id = ev.getPointerId(1);
   			pointer1X = ev.getX(0);
   			pointer1Y = ev.getY(0);
   			pointer2X = ev.getX(1);
   			pointer2Y = ev.getY(1);
   			
   			// The starting distance between the fingers is the baseline for scaleDelta: fingers at
   			// (0,0) and (30,40) give 50.
   			this.startPinchDistance = (float) Math.sqrt(((pointer1X - pointer2X) * (pointer1X - pointer2X)) + ((pointer1Y - pointer2Y) * (pointer1Y - pointer2Y)));
			midX = (pointer1X + pointer2X) / 2.0F;
			midY = (pointer1Y + pointer2Y) / 2.0F;
			touchState.deltaX = 0.0F;
			touchState.deltaY = 0.0F;
			touchState.pinchChange = true;
			touchState.pinchStart = true;
			touchState.scaleDelta = 0.0F;
			gestureState = 6;
   			break;

   		case 6:
   			touchState.deltaX = touchState.deltaY = 0.0F;
   			
   			if (pointerUpEvent == true) {
   				// When one of the two fingers lifts, the other finger's last position becomes the
   				// drag origin, so the change into a drag through state 3 does not jump.
   				if (targetPointerId == pointer1Id) {
   					lastY = pointer2Y;
   					lastX = pointer2X;
   				}
   				else {
   					lastY = pointer1Y;
   					lastX = pointer1X;
   				}
   				reprocess = true;
   				gestureState = 3;
   			}
   			else if (moveEvent == false) {
   				// Any event other than a move or an up, such as cancel or a third finger down,
   				// ends the gesture.
   				gestureState = 0;
   			}
   			else {
   				int i;
   				// Fingers are matched by id, not by index, because indexes can shift while ids
   				// stay with each finger.
   				for (i = 0; i < pointerCount; i += 1) {
   					if (ev.getPointerId(i) == pointer2Id) {
   	   					pointer2X = ev.getX(i);
   	   					pointer2Y = ev.getY(i);
   					}
   	   				else if (ev.getPointerId(i) == pointer1Id) {
   	   					pointer1X = ev.getX(i);
   	   					pointer1Y = ev.getY(i);
   	   				}
   				}
				newMidX = (pointer1X + pointer2X) / 2.0F;
				newMidY = (pointer1Y + pointer2Y) / 2.0F;
				// The midpoint's movement becomes the pan delta for this pass.
				touchState.deltaX = newMidX - midX;
				touchState.deltaY = newMidY - midY;
				midX = newMidX;
				midY = newMidY;
				touchState.pinchChange = true;
				// This is the total change since the pinch began, not a per-event step: spreading
				// the example fingers to 80 px apart gives 30.
				touchState.scaleDelta = -startPinchDistance + (float) Math.sqrt(((pointer1X - pointer2X) * (pointer1X - pointer2X)) + ((pointer1Y - pointer2Y) * (pointer1Y - pointer2Y)));
   			}
   			break;
		}
		
		// Every pass, including passes that will be reprocessed, is folded into extraState, and
		// touchState is cleared for the next pass.
		mergeState(null, touchState);
		return reprocess;
	}
	
	/**
	 * 触摸监听器接口
	 *
	 */
	public interface TouchListener {
		/**
		 * Receives each raw event before gesture parsing, and again on every reprocessing pass.
		 */
		public abstract void onTouch(MotionEvent motionEvent);
	}
}
