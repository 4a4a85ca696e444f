/*
 * Loads twelve sound resources into a SoundPool and plays them by table index on a background
 * thread, so callers only queue an index. Requests go into a 20-slot ring buffer guarded by the
 * thread's monitor. The thread drains it and, once paused, blocks on a lock until resume wakes it.
 * play obeys a shared enabled flag, while playNow always queues.
 */
package tellelio.app.TriDChess;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

public class SoundManager
{
	/**
	 * Simple asynchronous sound manager. A separate thread is used to play sounds from a queue.
	 */

	private SoundEntry[] sounds = new SoundEntry[12];
	private SoundThread thread = new SoundThread("TriD-SoundPlayer");
	/**
	 * Keeps the caller's array itself, so the caller can switch sound on or off later by changing
	 * element 0 without calling setEnabled again.
	 */
	private boolean[] playSound = {false};
	private SoundPool sndPool;
	
	SoundManager(Context c)
	{
		// Allows as many simultaneous streams as there are table entries; the indices below are
		// the IDs play and playNow take.
		sndPool = new SoundPool(sounds.length, AudioManager.STREAM_MUSIC, 0);
		sounds[0] = new SoundEntry(R.raw.sound_beep2, 0.5f, c);
		sounds[1] = new SoundEntry(R.raw.sound_beep3, 0.4f, c);
		sounds[2] = new SoundEntry(R.raw.sound_beep4, 0.5f, c);
		sounds[3] = new SoundEntry(R.raw.sound_beep1, 0.5f, c);
		sounds[4] = new SoundEntry(R.raw.sound_beep3, 0.4f, c);
		sounds[5] = new SoundEntry(R.raw.sound_enter, 1.0f, c);
		sounds[6] = new SoundEntry(R.raw.sound_enter2, 1.0f, c);
		sounds[7] = new SoundEntry(R.raw.sound_click, 1.0f, c);
		sounds[8] = new SoundEntry(R.raw.sound_thump, 0.25f, c);
		sounds[9] = new SoundEntry(R.raw.sound_chirp, 0.25f, c);
		sounds[10] = new SoundEntry(R.raw.sound_pulse, 0.25f, c);
		sounds[11] = new SoundEntry(R.raw.sound_comm1, 0.25f, c);
	}
	
	public void setEnabled(boolean[] enabled)
	{
		playSound = enabled;
	}
	
	public void pause()
	{
		thread.setActive(false);
	}
	
	public void resume()
	{
		thread.setActive(true);
	}
	
	public void play(int soundID)
	{
		if(playSound[0])
		{
			thread.push(soundID);
		}
	}
	
	public void playNow(int soundID)
	{
		thread.push(soundID);
	}

	private class SoundEntry
	{
		public int soundId;
		public float volume;

		SoundEntry(int id, float vol, Context c)
		{
			soundId = sndPool.load(c, id, 1);
			volume = vol;
		}
	}

	private class SoundThread extends Thread
	{
		private boolean running = true;
		private int[] queue = new int[20];
		private volatile int readPos = 0;
		private volatile int writePos = 0;
		
		private int currentSound;
		private int nextWritePos;
		
		private boolean paused = false;
		private Object lock = new Object();

		SoundThread(String name)
		{
			super(name);
			// The thread starts as soon as it is built, which happens during SoundManager's field
			// initialisation.
			start();
		}
		
		/**
		 * Advances a ring index, wrapping 19 back to 0.
		 */
		private int increasePosition(int pos)
		{
			return ((++pos) == 20) ? 0 : pos;
		}
		
		public synchronized void consume()
		{
			if (readPos == writePos) return;
			
			readPos = increasePosition(readPos);
		}
		
		public synchronized void push(int soundID)
		{
			//a full queue or an invalid soundID drops the sound
			if ((nextWritePos = increasePosition(writePos)) == readPos || soundID == -1) return;
			queue[writePos] = soundID;
			writePos = nextWritePos;
		}
		
		public void setActive(boolean active)
		{
			if(active)
			{
				synchronized(lock)
				{
					boolean needsNotify = paused;
					paused = false;
					
					if(needsNotify) lock.notifyAll();
				}
			} else synchronized(lock) { paused = true; }
		}
		
		public void run()
		{
			while (running)
			{
				// Plays queued indices in order; consume moves readPos only after the slot has
				// been read, so push cannot overwrite it first.
				while (readPos != writePos)
				{
					currentSound = queue[readPos];
					sndPool.play(sounds[currentSound].soundId,
						sounds[currentSound].volume, sounds[currentSound].volume,
						1, 0, 1);
					consume();
				}
				
				// When not paused, the outer loop goes straight back to checking the queue.
				synchronized(lock)
				{
					while(paused)
					{
						try
						{
							lock.wait();
						} catch(InterruptedException e) {}
					}
				}
			}
		}
	}

}
