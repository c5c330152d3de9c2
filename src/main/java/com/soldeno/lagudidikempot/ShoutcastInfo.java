package com.soldeno.lagudidikempot;

/**
 * The figures of a Shoutcast server's status page /7.html.
 */
public class ShoutcastInfo
{
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

	public int streamStatus;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	public String songTitle = "";

	/** The shared instance that stands for "no info". */
	public static ShoutcastInfo empty()
	{
		return EMPTY;
	}

	/** The song playing now; "" when none. */
	public String getSongTitle()
	{
		return songTitle != null ? songTitle : "";
	}
}
