package com.cyveren.pad;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: `mvn -q test -Dtest=Start` brings up the stub recipe server, launches StartActivity,
 * lets the splash pass to HomeActivity, prints what the home screen shows and writes
 * target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		StubServer.start();
		HomeActivity home = StartActivityTest.startToHome();
		View title = home.findViewById(R.id.title_bar_center_container);
		System.out.println("title: " + ((TextView) ((android.view.ViewGroup) title).getChildAt(0)).getText());
		System.out.println("tags: " + StartActivityTest.gridTexts(home));

		View root = home.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, and createBitmap throws on a zero width
		// or height.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// A relative path, resolved against the working directory, which is the project root under
		// mvn.
		File png = new File("target/home.png");
		FileOutputStream out = new FileOutputStream(png);
		// PNG is lossless, so the quality value of 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screenshot: " + png.getAbsolutePath());
	}
}
