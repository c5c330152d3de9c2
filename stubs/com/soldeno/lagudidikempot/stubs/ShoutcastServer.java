/*
 * A small stand-in for a Shoutcast server, which can't be had here. It listens on 127.0.0.1 and
 * does the two things the app asks of one: GET /7.html answers the status line
 * "currentListeners,streamStatus,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle"
 * with its own live figures, and any other GET is a listener, answered "ICY 200 OK" and sent the
 * configured audio file in a loop, paced to the bitrate, until it hangs up.
 *
 * Run alone: java -Dshoutcast.port=8000 -Dshoutcast.file=track.mp3 [-Dshoutcast.title=...]
 *   [-Dshoutcast.maxListeners=32] [-Dshoutcast.bitrate=128] ShoutcastServer.java
 * Port 0 (the default) takes a free port; the port in use is printed.
 */
package com.soldeno.lagudidikempot.stubs;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

public class ShoutcastServer implements Closeable
{
	private final ServerSocket server;
	private final byte[] audio;
	private final String contentType;
	private final String title;
	private final int maxListeners;
	private final int bitrate;
	private final Set<Socket> listeners = new HashSet<>();
	private int peakListeners;

	/** Starts serving file on 127.0.0.1:port (0 = a free port); bitrate is in kbit/s. */
	public ShoutcastServer(int port, File file, String title, int maxListeners, int bitrate) throws IOException
	{
		this.audio = Files.readAllBytes(file.toPath());
		String name = file.getName().toLowerCase();
		this.contentType = name.endsWith(".wav") ? "audio/wav" : name.endsWith(".ogg") ? "audio/ogg"
			: name.endsWith(".aac") ? "audio/aac" : "audio/mpeg";
		this.title = title;
		this.maxListeners = maxListeners;
		this.bitrate = bitrate;
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread acceptor = new Thread(this::accept, "shoutcast-accept");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int getPort()
	{
		return server.getLocalPort();
	}

	/** Listeners connected now. */
	public synchronized int getCurrentListeners()
	{
		return listeners.size();
	}

	@Override
	public void close() throws IOException
	{
		server.close();
		synchronized(this)
		{
			for(Socket socket : listeners)
				socket.close();
		}
	}

	private void accept()
	{
		while(!server.isClosed())
		{
			try
			{
				Socket socket = server.accept();
				Thread thread = new Thread(() -> serve(socket), "shoutcast-client");
				thread.setDaemon(true);
				thread.start();
			}
			catch(IOException e)
			{
				// closed
			}
		}
	}

	private void serve(Socket socket)
	{
		try(Socket s = socket)
		{
			String request = readHeaders(s.getInputStream());
			String[] words = request.split(" ");
			OutputStream out = s.getOutputStream();
			if(words.length < 2 || !words[0].equals("GET"))
				out.write("HTTP/1.0 400 Bad Request\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			else if(words[1].equals("/7.html"))
				out.write(("HTTP/1.0 200 OK\r\ncontent-type:text/html\r\n\r\n" + statusPage()).getBytes(StandardCharsets.UTF_8));
			else
				stream(s, out);
			out.flush();
		}
		catch(IOException | InterruptedException e)
		{
			// the client went away or the server closed
		}
	}

	private synchronized String statusPage()
	{
		// Unique listeners, as Shoutcast counts them: distinct addresses among those connected now.
		// The title is HTML text there, so it is escaped.
		Set<String> addresses = new HashSet<>();
		for(Socket socket : listeners)
			addresses.add(socket.getInetAddress().getHostAddress());
		return "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + listeners.size() + ",1,"
			+ peakListeners + "," + maxListeners + "," + addresses.size() + "," + bitrate + ","
			+ title.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</body></html>";
	}

	private void stream(Socket socket, OutputStream out) throws IOException, InterruptedException
	{
		out.write(("ICY 200 OK\r\nicy-name:" + title + "\r\nicy-br:" + bitrate + "\r\nicy-pub:0\r\ncontent-type:"
			+ contentType + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		synchronized(this)
		{
			listeners.add(socket);
			peakListeners = Math.max(peakListeners, listeners.size());
		}
		try
		{
			// A tenth of a second of audio at a time.
			int chunk = Math.max(1, bitrate * 1000 / 8 / 10);
			int position = 0;
			while(!server.isClosed() && audio.length > 0)
			{
				int count = Math.min(chunk, audio.length - position);
				out.write(audio, position, count);
				out.flush();
				position = (position + count) % audio.length;
				Thread.sleep(100);
			}
		}
		finally
		{
			synchronized(this)
			{
				listeners.remove(socket);
			}
		}
	}

	/** Reads the request up to its blank line and returns its first line. */
	private static String readHeaders(InputStream in) throws IOException
	{
		StringBuilder text = new StringBuilder();
		int c;
		while(text.indexOf("\r\n\r\n") < 0 && text.indexOf("\n\n") < 0 && (c = in.read()) != -1)
			text.append((char) c);
		int end = text.indexOf("\n");
		return (end < 0 ? text.toString() : text.substring(0, end)).trim();
	}

	public static void main(String[] args) throws IOException, InterruptedException
	{
		String file = System.getProperty("shoutcast.file");
		if(file == null)
		{
			System.err.println("Set -Dshoutcast.file to the audio file to stream.");
			System.exit(2);
		}
		ShoutcastServer server = new ShoutcastServer(Integer.getInteger("shoutcast.port", 0), new File(file),
			System.getProperty("shoutcast.title", new File(file).getName()),
			Integer.getInteger("shoutcast.maxListeners", 32), Integer.getInteger("shoutcast.bitrate", 128));
		System.out.println("Shoutcast stand-in on http://127.0.0.1:" + server.getPort() + "/");
		Thread.currentThread().join();
	}
}
