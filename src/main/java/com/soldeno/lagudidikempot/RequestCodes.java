package com.soldeno.lagudidikempot;

/**
 * Request codes for PendingIntents, so that no two of them are taken for the same one.
 */
public final class RequestCodes
{
	private static int lastCode = 0;

	private RequestCodes()
	{
	}

	/**
	 * @return a new request code on each call
	 */
	public static synchronized int next()
	{
		return ++lastCode;
	}
}
