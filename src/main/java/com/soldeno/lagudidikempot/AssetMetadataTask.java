package com.soldeno.lagudidikempot;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

/**
 * Reads title, album, artist and year of an asset track through its file descriptor, which is
 * closed afterwards. Hands back an AudioItem with those fields, or null when it can't be read.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor>
{
	public AssetMetadataTask(Listener listener)
	{
		super(listener);
	}

	@Override
	protected Object doInBackground(AssetFileDescriptor... fds)
	{
		AssetFileDescriptor afd = fds[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return MetadataTask.read(retriever);
		}
		catch(RuntimeException e)
		{
			e.printStackTrace();
			return null;
		}
		finally
		{
			MetadataTask.release(retriever);
			try
			{
				afd.close();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
	}
}
