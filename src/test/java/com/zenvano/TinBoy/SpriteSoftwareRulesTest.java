/*
 * Robolectric tests that pin down SpriteSoftware's edge rules: clipping at the borders, crop
 * windows that touch the right edge, each result code of checkLineCorrected, alpha reads on a
 * sprite built from a Bitmap, storage with no context or no file, saving under a plain name,
 * resource decoding under a changed density, and per-channel subtraction. SpriteSoftware.context
 * is static state, so setUp sets it before every test, and one test sets it to null and restores
 * it. Pixels come from SpriteSoftwareTest.sprite.
 */
package com.zenvano.TinBoy;

import static com.zenvano.TinBoy.SpriteSoftwareTest.sprite;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules and error paths that those uses rest on: clipping, crop edges, line codes, the alpha
 * store, files and resources.
 */
@RunWith(RobolectricTestRunner.class)
public class SpriteSoftwareRulesTest {
	
	@Before
	public void setUp()
	{
		// Needed before every test, because savesAndLoadsNothingWithoutContextOrFile leaves the
		// static context changed mid-test and the file tests need a files directory.
		SpriteSoftware.context = RuntimeEnvironment.getApplication();
	}
	
	@Test
	public void clipsDrawingToTheSprite()
	{
		SpriteSoftware src = sprite(2, 0xFF000001, 0xFF000002, 0xFF000003, 0xFF000004);
		// Source pixels 1..4 in a 2x2 grid: at (-1,-1) only source (1,1), which holds 4, lands on
		// (0,0), and at (2,2) only source (0,0), which holds 1, lands on index 8. Every source
		// pixel is opaque, so blending must give the same array as copying.
		int[] expected = {0xFF000004, 0, 0, 0, 0, 0, 0, 0, 0xFF000001};
		
		SpriteSoftware put = new SpriteSoftware("put", 3, 3, 0, (char)0);
		SpriteSoftware blend = new SpriteSoftware("blend", 3, 3, 0, (char)0);
		// The last three positions lie wholly outside the 3x3 target and must change nothing.
		int[][] positions = {{-1, -1}, {2, 2}, {-5, -5}, {10, 1}, {1, 10}};
		for (int[] p : positions) {
			put.Poner(src, p[0], p[1]);
			blend.SobreImprimir(src, p[0], p[1]);
		}
		assertArrayEquals(expected, put.Contenido);
		assertArrayEquals(expected, blend.Contenido);
		
		// Unclipped, (3,0) would wrap to index 3 (the start of row 1), and (0,3) would index past
		// the 9-entry array.
		put.PutPixel(-1, 0, 1);
		put.PutPixel(3, 0, 1);
		put.PutPixel(0, 3, 1);
		assertArrayEquals(expected, put.Contenido);
	}
	
	@Test
	public void cropsAWindowTouchingTheRightEdge()
	{
		SpriteSoftware src = sprite(4, 0, 1, 2, 3, 4, 5, 6, 7);
		// In a 4x2 source the window x 2..3 ends exactly at the width, so its rows are 2,3 and
		// 6,7.
		assertArrayEquals(new int[] {2, 3, 6, 7}, new SpriteSoftware(src, 2, 0, 2, 2).Contenido);
	}
	
	@Test
	public void reportsEachLineCode()
	{
		// Indices 15 to 24 are rows 3 and 4 of the 5x5 map: solid ground under three rows of air.
		SpriteSoftware ground = new SpriteSoftware("ground", 5, 5, 0, (char)0);
		for (int a = 15; a < 25; a++)
			ground.setAlphaPos(a, 255);
		
		int[] res = ground.checkLineCorrected(1, 1, 1, 1, false, true);
		assertEquals(SpriteSoftware.line_ERROR, res[0]);
		assertEquals(SpriteSoftware.line_ONEPOINTLINE, res[2]);
		res = ground.checkLineCorrected(-1, 0, 2, 2, false, true);
		assertEquals(SpriteSoftware.line_ERROR, res[0]);
		assertEquals(SpriteSoftware.line_OUTMAP, res[2]);
		
		// The origin (2,4) is already solid. With the fifth argument false it is reported as
		// ORIGINCOLLISION; with it true the walk goes on and stops at (2,3), the next solid pixel
		// upward.
		assertArrayEquals(new int[] {2, 4, SpriteSoftware.line_ORIGINCOLLISION}, ground.checkLineCorrected(2, 4, 2, 0, false, true));
		assertArrayEquals(new int[] {2, 3, SpriteSoftware.line_COLLISIONPOINT}, ground.checkLineCorrected(2, 4, 2, 0, true, true));
		// The last free pixel before the hit, on the shallow branch.
		assertArrayEquals(new int[] {1, 2, SpriteSoftware.line_FREEPOINT}, ground.checkLineCorrected(0, 2, 4, 3, false, false));
		// The map is 5 wide, so (5,1) is the first point off the map on this horizontal line.
		assertArrayEquals(new int[] {5, 1, SpriteSoftware.line_OUTMAP}, ground.checkLineCorrected(2, 1, 7, 1, false, true));
		// The line stays in rows 0 to 2, which are all air, so a miss is reported as null.
		assertNull(ground.checkLineCorrected(0, 0, 4, 2, false, true));
	}
	
	@Test
	public void readsAlphaOfABitmapSpriteOnlyAfterClearStore()
	{
		// For a sprite built from a Bitmap, getAlpha and isInside read 0 and false for an opaque
		// pixel until clearStore is called, and then read 255 and true.
		SpriteSoftware spr = new SpriteSoftware("bitmap", Bitmap.createBitmap(new int[] {0xFF000000}, 1, 1, Bitmap.Config.ARGB_8888));
		assertEquals(0, spr.getAlpha(0));
		assertFalse(spr.isInside(0, 0));
		spr.clearStore();
		assertEquals(255, spr.getAlpha(0));
		assertTrue(spr.isInside(0, 0));
	}
	
	@Test
	public void savesAndLoadsNothingWithoutContextOrFile()
	{
		// Without a context, save must report false and load must return null instead of throwing.
		SpriteSoftware.context = null;
		assertFalse(sprite(1, 0xFF000000).save("no context"));
		assertNull(SpriteSoftware.load("no context"));
		
		SpriteSoftware.context = RuntimeEnvironment.getApplication();
		assertNull(SpriteSoftware.load("never saved"));
		// The loading constructor leaves Contenido null when no file exists for the name.
		assertNull(new SpriteSoftware("never saved", true).Contenido);
	}
	
	@Test
	public void savesUnderThePlainName() throws Exception
	{
		// The first assertion needs a fresh files directory. save(name, false) stores under the
		// name itself, unlike the one-argument save, which stores under the MD5 of the name.
		assertFalse(SpriteSoftware.fileExists("plain"));
		assertTrue(sprite(1, 0xFF000000).save("plain", false));
		assertTrue(SpriteSoftware.fileExists("plain"));
		assertFalse(SpriteSoftware.fileExists(SpriteSoftware.MD5("plain")));
	}
	
	@Test
	public void loadBitmapDecodesAtDefaultDensityAndRestoresMetrics()
	{
		// These Resources report density 2 at DENSITY_XHIGH. loadBitmap must still return the
		// 32-pixel size that unscaled decoding gives, and must leave both metrics as they were.
		Resources app = SpriteSoftware.context.getResources();
		DisplayMetrics metrics = new DisplayMetrics();
		metrics.setTo(app.getDisplayMetrics());
		metrics.density = 2f;
		metrics.densityDpi = DisplayMetrics.DENSITY_XHIGH;
		// Without a density in the configuration, the metrics alone set the density.
		Configuration config = new Configuration(app.getConfiguration());
		config.densityDpi = Configuration.DENSITY_DPI_UNDEFINED;
		Resources res = new Resources(app.getAssets(), metrics, config);
		
		assertEquals(32, SpriteSoftware.loadBitmap(res, android.R.drawable.star_big_on, Bitmap.Config.ARGB_8888).getWidth());
		assertEquals(2f, res.getDisplayMetrics().density, 0f);
		assertEquals(DisplayMetrics.DENSITY_XHIGH, res.getDisplayMetrics().densityDpi);
	}
	
	@Test
	public void substractsEachChannelOnItsOwn()
	{
		// The full-white argument leaves all three pixels unchanged. With 0xFF808080, each channel
		// of white drops to 0x80, each channel of 0x80 ends at 0x01 rather than zero, and the zero
		// pixel stays zero.
		SpriteSoftware spr = sprite(3, 0xFFFFFFFF, 0xFF808080, 0);
		assertArrayEquals(new int[] {0xFFFFFFFF, 0xFF808080, 0}, spr.SubstractRGB(0xFFFFFFFF).Contenido);
		assertArrayEquals(new int[] {0xFF808080, 0xFF010101, 0}, spr.SubstractRGB(0xFF808080).Contenido);
	}
}
