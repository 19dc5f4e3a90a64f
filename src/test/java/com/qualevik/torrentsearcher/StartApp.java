/*
 * Runs the app as a demo rather than a check: it launches it, lets the splash pass, prints the
 * version, title, tips and point line, and draws the window to target/screen.png. NATIVE graphics
 * mode is set so that drawing the decor view produces real pixels.
 */
package com.qualevik.torrentsearcher;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The start: opens the app against the server stand-in, prints what it shows, saves target/screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		MainActivity activity = TestApp.launch();
		System.out.println("version: " + ((TextView) activity.findViewById(R.id.version)).getText());
		// 2.5 s of looper time hides the splash so the main screen is what gets drawn.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		System.out.println("title: " + ((TextView) activity.findViewById(R.id.title)).getText());
		ViewGroup tips = (ViewGroup) activity.findViewById(R.id.search_tips);
		for (int i = 0; i < tips.getChildCount(); i++) {
			System.out.println("tip: " + ((TextView) tips.getChildAt(i)).getText());
		}
		System.out.println(((TextView) activity.findViewById(R.id.integral_name)).getText() + " "
				+ ((TextView) activity.findViewById(R.id.integral_count)).getText() + ", "
				+ ((TextView) activity.findViewById(R.id.user_lv)).getText());
		View decor = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The target directory must already exist, or the stream cannot be opened.
		FileOutputStream out = new FileOutputStream("target/screen.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screen: target/screen.png");
	}
}
