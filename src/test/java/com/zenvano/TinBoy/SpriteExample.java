package com.zenvano.TinBoy;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What a game does with the sprite: builds a scene, carves the terrain, checks a shot and saves
 * the picture. Run it with mvn -B test -Dtest=SpriteExample; it writes target/example.png.
 */
@RunWith(RobolectricTestRunner.class)
public class SpriteExample {
	
	@Test
	public void run() throws Exception
	{
		// The host's part: the game hands its Context to the library.
		SpriteSoftware.context = RuntimeEnvironment.getApplication();
		
		SpriteSoftware sky = new SpriteSoftware("sky", 64, 48, 0x3070C0, (char)255);
		// Air has alpha 0 and ground alpha 255: the alpha byte is the collision map.
		SpriteSoftware terrain = new SpriteSoftware("terrain", 64, 48, 0, (char)0);
		terrain.Poner(new SpriteSoftware("ground", 64, 16, 0x806030, (char)255), 0, 32);
		terrain.Restar(new SpriteSoftware("blast", 12, 10, 0, (char)255), 26, 28);
		
		SpriteSoftware scene = new SpriteSoftware("scene", 64, 48);
		scene.setBackground(sky, 0, 0);
		scene.SobreImprimir(terrain, 0, 0);
		scene.SobreImprimir(new SpriteSoftware("glass", 16, 8, 0xFFFFFF, (char)128), 40, 8);
		scene.drawLineAlpha(4, 4, 60, 20, 0xFFFFFF00);
		scene.drawCircle(12, 16, 6, 0xFFFF0000);
		
		int[] hit = terrain.checkLineCorrected(10, 0, 10, 47, false, true);
		System.out.println("Shot at x 10 hits (" + hit[0] + ", " + hit[1] + ") code " + hit[2]);
		hit = terrain.checkLineCorrected(30, 0, 30, 47, false, true);
		System.out.println("Shot at x 30, through the hole, hits (" + hit[0] + ", " + hit[1] + ") code " + hit[2]);
		
		System.out.println("Saved: " + scene.save("scene"));
		SpriteSoftware loaded = new SpriteSoftware("scene", true);
		System.out.println("Loaded " + loaded.Width + "x" + loaded.Height + " from " + scene.Width + "x" + scene.Height);
		int[][] points = {{0, 0}, {45, 10}, {30, 35}, {5, 40}};
		for (int[] p : points) {
			int pos = p[1] * scene.Width + p[0];
			System.out.println("Pixel (" + p[0] + ", " + p[1] + "): scene 0x" + Integer.toHexString(scene.Contenido[pos])
				+ ", loaded 0x" + Integer.toHexString(loaded.Contenido[pos]));
		}
		
		try (OutputStream out = new FileOutputStream("target/example.png")) {
			scene.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Wrote target/example.png");
	}
}
