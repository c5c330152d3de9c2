package com.soldeno.lagudidikempot;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a live stream's Shoutcast status page, scheme://host:port/7.html, whose body is one line
 * "currentListeners,streamStatus,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle".
 * Hands back a ShoutcastInfo, or null when the server gives none.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String>
{
	public ShoutcastInfoTask(Listener listener)
	{
		super(listener);
	}

	@Override
	protected Object doInBackground(String... uris)
	{
		HttpURLConnection connection = null;
		try
		{
			URL stream = new URL(uris[0]);
			URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			connection = (HttpURLConnection) page.openConnection();
			// Shoutcast servers answer /7.html only to browsers.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			if(connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			return parse(read(connection.getInputStream()));
		}
		catch(IOException | RuntimeException e)
		{
			e.printStackTrace();
			return null;
		}
		finally
		{
			if(connection != null)
				connection.disconnect();
		}
	}

	private static String read(InputStream in) throws IOException
	{
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while((count = in.read(buffer)) != -1)
				out.write(buffer, 0, count);
			return out.toString("UTF-8");
		}
		finally
		{
			in.close();
		}
	}

	/** The info in the page's body, or null when it isn't there. */
	static ShoutcastInfo parse(String html)
	{
		String lower = html.toLowerCase(Locale.US);
		int start = lower.indexOf("<body>");
		int end = lower.indexOf("</body>", start + 1);
		if(start < 0 || end < 0)
			return null;
		String[] parts = html.substring(start + "<body>".length(), end).split(",", 7);
		if(parts.length < 7)
			return null;
		try
		{
			ShoutcastInfo info = new ShoutcastInfo();
			info.currentListeners = Integer.parseInt(parts[0].trim());
			info.streamStatus = Integer.parseInt(parts[1].trim());
			info.peakListeners = Integer.parseInt(parts[2].trim());
			info.maxListeners = Integer.parseInt(parts[3].trim());
			info.uniqueListeners = Integer.parseInt(parts[4].trim());
			info.bitrate = Integer.parseInt(parts[5].trim());
			info.songTitle = unescape(parts[6].trim());
			return info;
		}
		catch(NumberFormatException e)
		{
			return null;
		}
	}

	/** The title is HTML text, so its entities are turned back into characters. */
	private static String unescape(String text)
	{
		return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
			.replace("&#39;", "'").replace("&apos;", "'").replace("&amp;", "&");
	}
}
