package com.weltevex.android.harmonicaads;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: runs Harmonica under Robolectric on a landscape phone screen, draws its window and
 * writes the picture to target/harmonica.png. Run with: mvn -q test -Dtest=HarmonicaStart
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HarmonicaStart {
	/**
	 * Runs at the landscape qualifiers above, so the picture is the size of the decor view after
	 * setup.
	 */
	@Test
	public void start() throws Exception {
		Harmonica harmonica = Robolectric.buildActivity(Harmonica.class).setup().get();
		View window = harmonica.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		// Starts from black so parts the window leaves transparent come out black in the PNG.
		picture.eraseColor(Color.BLACK);
		// The first draw sizes the harmonica and places the ad banner; the second shows it laid out.
		window.draw(new Canvas(picture));
		// Runs pending main-looper work so the second draw shows the placed banner.
		ShadowLooper.idleMainLooper();
		window.draw(new Canvas(picture));
		// Relative path, so it resolves against the working directory; under Maven that is the
		// project root, where target exists.
		File file = new File("target/harmonica.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality of 100 is ignored.
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Started " + harmonica.getClass().getName() + " ("
				+ window.getWidth() + "x" + window.getHeight() + " px, "
				+ harmonica.harmonicaSoundEngine.soundId.length + " samples loaded)");
		System.out.println("Picture of the screen: " + file.getAbsolutePath());
	}
}
