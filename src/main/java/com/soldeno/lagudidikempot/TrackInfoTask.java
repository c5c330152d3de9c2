package com.soldeno.lagudidikempot;

import android.os.AsyncTask;

/**
 * A background look-up for the track info dialog. The result, or null when there is none, goes
 * to the listener on the main thread; a cancelled task reports nothing.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, Object>
{
	public interface Listener
	{
		void onResult(Object result);
	}

	protected final Listener listener;

	protected TrackInfoTask(Listener listener)
	{
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(Object result)
	{
		if(listener != null && !isCancelled())
			listener.onResult(result);
	}
}
