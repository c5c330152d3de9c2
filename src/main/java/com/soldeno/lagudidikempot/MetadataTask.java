package com.soldeno.lagudidikempot;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import java.io.IOException;
import java.util.HashMap;

/**
 * Reads title, album, artist and year of a file or URL track. Hands back an AudioItem with those
 * fields and the uri, or null when the media can't be read.
 */
public class MetadataTask extends TrackInfoTask<String>
{
	public MetadataTask(Listener listener)
	{
		super(listener);
	}

	@Override
	protected Object doInBackground(String... uris)
	{
		String uri = uris[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			String lower = uri.toLowerCase();
			if(lower.startsWith("http://") || lower.startsWith("https://"))
				retriever.setDataSource(uri, new HashMap<String, String>());
			else if(lower.startsWith("file:"))
				retriever.setDataSource(Uri.parse(uri).getPath());
			else
				retriever.setDataSource(uri);
			AudioItem item = read(retriever);
			item.uri = uri;
			return item;
		}
		catch(RuntimeException e)
		{
			e.printStackTrace();
			return null;
		}
		finally
		{
			release(retriever);
		}
	}

	/** The item's fields from a retriever whose data source is set. */
	static AudioItem read(MediaMetadataRetriever retriever)
	{
		AudioItem item = new AudioItem();
		item.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		item.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		item.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		item.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		return item;
	}

	static void release(MediaMetadataRetriever retriever)
	{
		try
		{
			retriever.release();
		}
		catch(IOException | RuntimeException e)
		{
			e.printStackTrace();
		}
	}
}
