package com.soldeno.lagudidikempot;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part that Robolectric leaves out, and nothing more: Robolectric's
 * startService only records the intent and its bindService connects nothing. This shadow of every
 * context delivers each start to the service it names and connects each bind to that service's
 * binder, one instance per service class, created on first use. It also gives ShadowMediaPlayer the
 * length of each medium, read from its WAV header as a device's decoder would. Registered in
 * robolectric.properties.
 */
@Implements(className = "android.app.ContextImpl")
public class Host extends ShadowContextImpl {
	private static final Map<String, Service> services = new HashMap<>();
	private static int startId;
	private static boolean mediaReady;
	/** Each test has its own application: services and media set-up belong to one of them. */
	private static Application application;
	private static boolean ending;

	/** Forgets the services, so the next use of each creates a new instance. */
	public static void reset() {
		services.clear();
		mediaReady = false;
	}

	@Implementation
	@Override
	protected ComponentName startService(Intent intent) {
		// Robolectric's startForegroundService comes here too, so each start is delivered once.
		ComponentName name = super.startService(intent);
		deliver(intent);
		return name;
	}

	@Implementation
	@Override
	protected boolean bindService(final Intent intent, final ServiceConnection connection, int flags) {
		// As on a device, the service is created after the caller's step returns.
		new Handler(Looper.getMainLooper()).post(() -> connection.onServiceConnected(intent.getComponent(), service(intent.getComponent()).onBind(intent)));
		return true;
	}

	@Implementation
	@Override
	protected void unbindService(ServiceConnection connection) {
		// The connection is dropped; a started service keeps running, as on a device.
	}

	private static void deliver(final Intent intent) {
		if (ending)
			return;
		final int id = ++startId;
		new Handler(Looper.getMainLooper()).post(() -> service(intent.getComponent()).onStartCommand(intent, 0, id));
	}

	/** The running instance of a service class, created on first use. */
	@SuppressWarnings("unchecked")
	public static <T extends Service> T service(Class<T> serviceClass) {
		return (T) service(new ComponentName("com.soldeno.lagudidikempot", serviceClass.getName()));
	}

	@SuppressWarnings("unchecked")
	private static Service service(ComponentName component) {
		if (application != RuntimeEnvironment.getApplication()) {
			// A new test: the last one's services end with their application, as with a process,
			// and what they start while ending goes nowhere.
			application = RuntimeEnvironment.getApplication();
			ending = true;
			for (Service old : services.values())
				old.onDestroy();
			ending = false;
			reset();
		}
		prepareMedia();
		Service service = services.get(component.getClassName());
		if (service == null) {
			try {
				service = Robolectric.buildService((Class<? extends Service>) Class.forName(component.getClassName())).get();
				services.put(component.getClassName(), service);
				// onCreate itself, as a device runs it: ServiceController.create() idles the looper
				// after it, which would hand the starts queued behind this one to the service first.
				service.onCreate();
			} catch (ClassNotFoundException e) {
				throw new IllegalArgumentException(e);
			}
		}
		return service;
	}

	private static void prepareMedia() {
		if (mediaReady)
			return;
		mediaReady = true;
		// A file descriptor is named by its WAV length and its offset, so the provider below can read
		// the length back and each asset of the APK has a source of its own.
		DataSource.setFileDescriptorTransform((fd, offset) -> {
			ByteBuffer header = ByteBuffer.allocate(44);
			try {
				// The stream is left open: the descriptor belongs to the caller.
				new FileInputStream(fd).getChannel().read(header, offset);
				return "wav-ms:" + wavMillis(header.array()) + "@" + offset;
			} catch (IOException e) {
				return "unreadable:" + fd;
			}
		});
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			String name = ReflectionHelpers.getField(source, "dataSource");
			int ms = -1;
			if (name.startsWith("wav-ms:"))
				ms = Integer.parseInt(name.substring(7, name.indexOf('@')));
			else if (name.startsWith("http://") || name.startsWith("https://") || new File(name).isFile())
				try (InputStream in = name.contains("://") ? new URL(name).openStream() : new FileInputStream(name)) {
					ms = wavMillis(in.readNBytes(44));
				} catch (IOException e) {
					ms = -1;
				}
			return new ShadowMediaPlayer.MediaInfo(ms, 0);
		});
	}

	/** Length in milliseconds of a canonical WAV file that starts with header; -1 for anything else. */
	static int wavMillis(byte[] header) {
		ByteBuffer wav = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
		if (header.length < 44 || wav.getInt(0) != 0x46464952)
			return -1;
		return (int) (wav.getInt(40) * 1000L / wav.getInt(28));
	}

	/** Runs the main looper until the condition holds, letting worker threads go on; at most 10 s. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
