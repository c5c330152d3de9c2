/*
 * Resolves the launcher activity's class name from the package manager and builds that activity
 * with the launch intent. It then prints the title and every row's and control's text, and draws
 * the decor view into a bitmap saved as PNG.
 */
package com.soldeno.lagudidikempot;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start (README): launches the app through its launcher intent with Robolectric as the host,
 * prints what the screen shows and writes target/screen.png. Left out of the test run by the pom.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.soldeno.lagudidikempot");
		ActivityController<Activity> controller = Robolectric.buildActivity(
				(Class<Activity>) Class.forName(launch.getComponent().getClassName()), launch).setup();
		Host.waitFor(() -> true);
		Activity activity = controller.get();

		System.out.println("Title: " + activity.getTitle());
		RecyclerView list = activity.findViewById(R.id.recycler);
		// Only rows currently laid out as child views are printed, not every adapter item.
		for (int i = 0; i < list.getChildCount(); i++)
			System.out.println("Row " + i + ": " + texts(list.getChildAt(i)));
		System.out.println("Controls: " + texts(activity.findViewById(R.id.music_controls)));

		View root = activity.getWindow().getDecorView();
		// Sized from the laid-out decor view; the NATIVE graphics mode set on the class is what
		// lets drawing produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/screen.png");
	}

	/**
	 * Walks the tree depth-first and puts each TextView's text in brackets; any other view adds
	 * only its children's texts, so a view with no TextView gives "".
	 */
	private static String texts(View view) {
		if (view instanceof TextView)
			return "[" + ((TextView) view).getText() + "]";
		StringBuilder text = new StringBuilder();
		if (view instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
				text.append(texts(((android.view.ViewGroup) view).getChildAt(i)));
		return text.toString();
	}
}
