package com.soldeno.lagudidikempot;

/**
 * How the audio is played. Only streaming through the app's own AudioService is supported.
 */
public enum PlayerType
{
	STREAM
}
