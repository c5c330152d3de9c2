package com.soldeno.lagudidikempot;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the main thread every {@link #interval} milliseconds while {@link #running}
 * is set. The owner starts it by setting running and posting {@link #tick} on {@link #handler};
 * each tick then posts the next one until {@link #stop()}.
 */
public class RepeatingTask
{
	public boolean running;
	public int interval = 500;
	public final Handler handler = new Handler(Looper.getMainLooper());
	public final Runnable tick = new Runnable()
	{
		@Override
		public void run()
		{
			if(!running)
				return;
			task.run();
			if(running)
				handler.postDelayed(this, interval);
		}
	};

	private final Runnable task;

	public RepeatingTask(Runnable task)
	{
		this.task = task;
	}

	public void stop()
	{
		running = false;
		handler.removeCallbacks(tick);
	}
}
