/*
 * One Robolectric test for each use a game makes of SpriteSoftware: construction, drawing,
 * layering into the static background and foreground slots, the alpha byte as a collision map,
 * line checks, colour and geometry changes, the Bitmap bridge, file storage, resource loading, and
 * ids and freeing. The package-level sprite helper, also used by SpriteSoftwareRulesTest, fills a
 * sprite with literal ARGB pixels, and setUp sets the static context that the file and resource
 * calls need.
 */
package com.zenvano.TinBoy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * One test for each use a game makes of a sprite, called as a game calls it.
 */
@RunWith(RobolectricTestRunner.class)
public class SpriteSoftwareTest {
	
	/**
	 * Opaque ARGB primaries, so that blending over them leaves their colour unchanged.
	 */
	static final int BLUE = 0xFF0000FF;
	static final int GREEN = 0xFF00FF00;
	static final int RED = 0xFFFF0000;
	/** White at alpha 0x80 blended over black. */
	static final int HALF_WHITE = 0xFF7F7F7F;
	
	/**
	 * A sprite of the given width holding these ARGB pixels.
	 */
	static SpriteSoftware sprite(int width, int... pixels)
	{
		// The height is pixels.length / width. The base colour and alpha of 0 start every pixel at
		// 0 before the copy. A count that is not a multiple of the width makes arraycopy overflow
		// Contenido and throw.
		SpriteSoftware spr = new SpriteSoftware("test", width, pixels.length / width, 0, (char)0);
		System.arraycopy(pixels, 0, spr.Contenido, 0, pixels.length);
		return spr;
	}
	
	@Before
	public void setUp()
	{
		SpriteSoftware.context = RuntimeEnvironment.getApplication();
	}
	
	@Test
	public void makesSprites()
	{
		// The alpha argument replaces the colour's alpha byte: 0xFF123456 with 0x80 becomes
		// 0x80123456.
		assertArrayEquals(new int[] {0x80123456, 0x80123456}, new SpriteSoftware("colour", 2, 1, 0xFF123456, (char)0x80).Contenido);
		// Name and size alone give opaque black, and the width, height and alpha constructor gives
		// black at that alpha. The colour-only constructor keeps the RGB but sets alpha 0.
		assertEquals(0xFF000000, new SpriteSoftware("void", 1, 1).Contenido[0]);
		assertEquals(0x07000000, new SpriteSoftware(1, 1, (char)7).Contenido[0]);
		assertEquals(0x00ABCDEF, new SpriteSoftware("new colour", 1, 1, 0xFFABCDEF).Contenido[0]);
		
		Bitmap img = Bitmap.createBitmap(new int[] {BLUE, GREEN}, 2, 1, Bitmap.Config.ARGB_8888);
		assertArrayEquals(new int[] {BLUE, GREEN}, new SpriteSoftware("bitmap", img).Contenido);
		
		GradientDrawable d = new GradientDrawable();
		d.setSize(2, 1);
		d.setColor(RED);
		assertArrayEquals(new int[] {RED, RED}, new SpriteSoftware("drawable", d).Contenido);
		
		SpriteSoftware src = sprite(4, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 0x0B00000B);
		// Cropping x 1, y 1, 2x2 out of the 4x3 source takes indices 5, 6, 9 and 10.
		assertArrayEquals(new int[] {5, 6, 9, 10}, new SpriteSoftware(src, 1, 1, 2, 2).Contenido);
		
		// Passing false, or calling Copy, gives the new sprite its own array, while passing true
		// shares it. So the write to index 11 shows only through shared.
		SpriteSoftware copy = new SpriteSoftware(src, false);
		SpriteSoftware shared = new SpriteSoftware(src, true);
		SpriteSoftware dup = src.Copy();
		src.Contenido[11] = 1;
		assertEquals(0x0B00000B, copy.Contenido[11]);
		assertEquals(0x0B00000B, dup.Contenido[11]);
		assertEquals(1, shared.Contenido[11]);
	}
	
	@Test
	public void drawsPixelsAndShapes()
	{
		SpriteSoftware spr = new SpriteSoftware("draw", 5, 5, 0, (char)0);
		spr.drawLineAlpha(0, 0, 4, 0, BLUE);
		// The thick pixel is a plus shape: (2,2) and its four neighbours.
		spr.PutPixelGordo(2, 2, GREEN);
		spr.PutPixel(0, 4, 0xFF111111);
		spr.PutPixelBackground(4, 4, 0xFF222222);
		// Index 14 is (4,2). Passing putPixel an explicit black base gives the same HALF_WHITE
		// that PutPixelAlpha gives over the transparent (0,2).
		spr.PutPixelAlpha(0, 2, 0x80FFFFFF);
		spr.putPixel(14, 0x80FFFFFF, 0xFF000000);
		assertArrayEquals(new int[] {
			BLUE, BLUE, BLUE, BLUE, BLUE,
			0, 0, GREEN, 0, 0,
			HALF_WHITE, GREEN, GREEN, GREEN, HALF_WHITE,
			0, 0, GREEN, 0, 0,
			0xFF111111, 0, 0, 0, 0xFF222222}, spr.Contenido);
		
		SpriteSoftware small = new SpriteSoftware("circle", 3, 3, 0, (char)0);
		// With radius 1 the circle marks the four edge midpoints of the 3x3 sprite, leaving the
		// centre and corners at 0.
		small.drawCircle(1, 1, 1, BLUE);
		assertArrayEquals(new int[] {0, BLUE, 0, BLUE, 0, BLUE, 0, BLUE, 0}, small.Contenido);
		// Clear resets every pixel to 0, and ExpandColor with all four flags true grows the green
		// pixel into its four neighbours.
		small.Clear();
		small.PutPixel(1, 1, GREEN);
		small.ExpandColor(GREEN, true, true, true, true);
		assertArrayEquals(new int[] {0, GREEN, 0, GREEN, GREEN, GREEN, 0, GREEN, 0}, small.Contenido);
		small.Clear();
		small.PutPixel(2, 1, GREEN);
		// Index 6 is (0,2), one past index 5 across the row end. The test expects it untouched.
		small.ExpandColor(GREEN, false, false, false, true);
		assertEquals(0, small.Contenido[6]);
		// Clear with an RGB value fills it opaque: 0x123456 becomes 0xFF123456.
		small.Clear(0x123456);
		assertEquals(0xFF123456, small.Contenido[8]);
	}
	
	@Test
	public void composesLayers()
	{
		SpriteSoftware fondo = sprite(3, 0xFF000001, 0xFF000002, 0xFF000003, 0xFF000004, 0xFF000005, 0xFF000006);
		SpriteSoftware fase = sprite(3, 0x80FFFFFF, 0x00FFFFFF, GREEN);
		// The scene starts opaque black. The background shifted right by 1 leaves (0,0) black and
		// puts source pixel 4 at (1,1). The foreground row at (0,1) then blends half-white over
		// black at (0,1), leaves (1,1) alone through its zero alpha, and puts GREEN over (2,1).
		SpriteSoftware scene = new SpriteSoftware("scene", 3, 2);
		
		scene.setBackground(fondo, 1, 0);
		scene.setFase(fase, 0, 1);
		
		assertArrayEquals(new int[] {0xFF000000, 0xFF000001, 0xFF000002, HALF_WHITE, 0xFF000004, GREEN}, scene.Contenido);
		// Both layers are kept in static fields, shared by every sprite.
		assertSame(fondo, SpriteSoftware.m_sFondo);
		assertSame(fase, SpriteSoftware.m_sFase);
	}
	
	@Test
	public void keepsCollisionMapInAlpha()
	{
		SpriteSoftware map = new SpriteSoftware("map", 4, 4, 0x00FF00, (char)255);
		// Only source alpha above 128 carves a hole.
		map.Restar(sprite(2, 0xC8000000, 0x80000000), 1, 1);
		// Carving clears only the alpha byte, so index 5 keeps its green RGB. getMapValue reads 0
		// for (4,0), which is off the 4-wide map.
		assertEquals(0x0000FF00, map.Contenido[5]);
		assertEquals(0, map.getMapValue(1, 1));
		assertEquals(255, map.getMapValue(2, 1));
		assertEquals(0, map.getMapValue(4, 0));
		assertFalse(map.isInside(1, 1));
		assertTrue(map.isInside(2, 1));
		
		map.setAlphaPos(0, 10);
		assertEquals(10, map.getRealAlpha(0));
		// Both results are four fifths of the old alpha: 10 becomes 8, and 255 becomes 204.
		map.halfAlpha();
		assertEquals(8, map.getAlpha(0));
		assertEquals(204, map.getAlpha(15));
		// The 4x4 map yields four bytes whose values match pixels (1,1), (3,1), (1,3) and (3,3),
		// and the 3x3 sprite yields one byte. The windowed form reads (0,0), (1,0), (0,1) and
		// (1,1) in row order.
		assertArrayEquals(new byte[] {0, (byte)204, (byte)204, (byte)204}, map.getAlphaArray(1));
		assertArrayEquals(new byte[] {8, (byte)204, (byte)204, 0}, map.getAlphaArray(0, 0, 2, 2));
		assertArrayEquals(new byte[] {7}, new SpriteSoftware(3, 3, (char)7).getAlphaArray(1));
		
		// 50 is 0x32, written into the alpha byte of every pixel. The mask form copies the mask's
		// alpha, 200 = 0xC8, and with true leaves the mask's Contenido null.
		map.setAlpha((char)50);
		assertEquals(0x3200FF00, map.Contenido[5]);
		SpriteSoftware mask = new SpriteSoftware(4, 4, (char)200);
		map.setAlpha(mask, true);
		assertEquals(0xC800FF00, map.Contenido[5]);
		assertNull(mask.Contenido);
	}
	
	@Test
	public void checksLines()
	{
		SpriteSoftware ground = new SpriteSoftware("ground", 5, 5, 0, (char)0);
		for (int a = 15; a < 25; a++)
			ground.setAlphaPos(a, 255);
		
		// Walking down from (2,0), (2,3) is the first solid pixel.
		assertArrayEquals(new int[] {2, 3, SpriteSoftware.line_COLLISIONPOINT}, ground.checkLineCorrected(2, 0, 2, 4, false, true));
		// The fast check walks from both ends, so the far end is seen first.
		assertArrayEquals(new int[] {2, 4}, ground.checkLineFast(2, 0, 2, 4));
		assertNull(ground.checkLineFast(0, 0, 4, 2));
	}
	
	@Test
	public void changesColours()
	{
		SpriteSoftware red = sprite(1, 0x80FF0000);
		// Tint keeps the alpha and replaces the RGB. Saturar here also keeps the alpha of 0x80.
		assertEquals(0x8000FF00, red.Tint(GREEN).Contenido[0]);
		assertEquals(0x80FFFFFF, red.Saturar(0xFF808080).Contenido[0]);
		
		SpriteSoftware mixed = sprite(1, 0x40408020);
		// GrayScale returns another sprite and leaves mixed unchanged, because halfIntensity then
		// halves the original channels 0x40, 0x80 and 0x20, in place and with the alpha kept.
		assertEquals(0x40808080, mixed.GrayScale().Contenido[0]);
		mixed.halfIntensity();
		assertEquals(0x40204010, mixed.Contenido[0]);
	}
	
	@Test
	public void changesGeometry()
	{
		SpriteSoftware spr = sprite(3, 1, 2, 3, 4, 5, 6);
		
		// The 3x2 grid of 1..6 rotated clockwise is 2 wide, with rows 4 1, 5 2 and 6 3.
		SpriteSoftware rotated = spr.RotarDer();
		assertEquals(2, rotated.Width);
		assertArrayEquals(new int[] {4, 1, 5, 2, 6, 3}, rotated.Contenido);
		assertArrayEquals(new int[] {3, 1, 4, 2}, sprite(2, 1, 2, 3, 4).RotarDer().Contenido);
		assertArrayEquals(new int[] {3, 2, 1, 6, 5, 4}, spr.SimVert().Contenido);
		// Tiling wraps the 3x2 source across 4x3, so column 3 repeats column 0 and row 2 repeats
		// row 0.
		assertArrayEquals(new int[] {1, 2, 3, 1, 4, 5, 6, 4, 1, 2, 3, 1}, spr.TileNew(4, 3).Contenido);
		// Widening 3 to 6 gives the first column three copies, the second two and the last one.
		// Halving gives the single pixel 4, and a factor of 1.0 returns the same object.
		assertArrayEquals(new int[] {1, 1, 1, 2, 2, 3, 4, 4, 4, 5, 5, 6}, spr.Scale(6, 2).Contenido);
		assertArrayEquals(new int[] {4}, spr.Scale(0.5).Contenido);
		assertSame(spr, spr.Scale(1.0));
		
		SpriteSoftware row = sprite(4, 0x20000000, 0x10000000, 0x10000000, 0x10000000);
		// Only pixels whose alpha is 0x10 take the texture, in turn AA, BB and AA, and they keep
		// their alpha; the 0x20 pixel stays.
		row.setTile((char)0x10, sprite(2, 0xFFAAAAAA, 0xFFBBBBBB), false);
		assertArrayEquals(new int[] {0x20000000, 0x10AAAAAA, 0x10BBBBBB, 0x10AAAAAA}, row.Contenido);
		
		SpriteSoftware land = sprite(2, 0, 0, 0, 0, 7, 7);
		// Column 1 of the two air rows takes the texture RGB without its alpha, while column 0 and
		// the bottom row of 7s stay as they were.
		land.ApplyTextureUp(sprite(1, 0xFF0000AA, 0xFF0000BB), 1, 2 * land.Width);
		assertArrayEquals(new int[] {0, 0xAA, 0, 0xBB, 7, 7}, land.Contenido);
	}
	
	@Test
	public void bridgesToBitmap()
	{
		SpriteSoftware spr = sprite(2, RED, BLUE);
		// getBitmap returns the Bitmap that CrearImg made. After scale(4, 0) the Bitmap is 4 wide,
		// while the sprite's Height is still 2.
		Bitmap img = spr.CrearImg();
		assertEquals(BLUE, img.getPixel(1, 0));
		assertSame(img, spr.getBitmap());
		
		spr.scale(4, 0);
		assertEquals(4, spr.getBitmap().getWidth());
		assertEquals(2, spr.Height);
		assertEquals(BLUE, spr.getBitmap().getPixel(3, 1));
	}
	
	@Test
	public void savesAndLoadsFiles() throws Exception
	{
		// MD5 returns the digest as 32 lowercase hex digits, and getAbsolutePath appends .png
		// inside the files directory.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", SpriteSoftware.MD5("abc"));
		assertEquals(new File(SpriteSoftware.context.getFilesDir(), "a.png").getAbsolutePath(), SpriteSoftware.getAbsolutePath("a"));
		
		SpriteSoftware spr = sprite(2, RED, BLUE);
		// The one-argument save stores under the MD5 of the name, and the loading constructor with
		// true reads it back.
		assertTrue(spr.save("level 1"));
		assertTrue(SpriteSoftware.fileExists(SpriteSoftware.MD5("level 1")));
		assertArrayEquals(spr.Contenido, new SpriteSoftware("level 1", true).Contenido);
	}
	
	@Test
	public void loadsResources()
	{
		Resources res = SpriteSoftware.context.getResources();
		// Both decodes give the 32-pixel native size. createBitmap returns null rather than
		// throwing for a zero width.
		assertEquals(32, SpriteSoftware.loadBitmap(res, android.R.drawable.star_big_on, Bitmap.Config.ARGB_8888).getHeight());
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inScaled = false;
		assertEquals(32, SpriteSoftware.decodeResource(res, android.R.drawable.star_big_on, opts).getWidth());
		
		assertEquals(3, SpriteSoftware.createBitmap(3, 2, Bitmap.Config.ARGB_8888).getWidth());
		assertNull(SpriteSoftware.createBitmap(0, 2, Bitmap.Config.ARGB_8888));
		// A drawable without an intrinsic size cannot become a bitmap.
		assertThrows(IllegalArgumentException.class, () -> SpriteSoftware.loadDrawable(new ColorDrawable(RED), Bitmap.Config.ARGB_8888));
	}
	
	@Test
	public void handsOutIdsAndFreesMemory()
	{
		SpriteSoftware a = new SpriteSoftware("a", 1, 1);
		SpriteSoftware b = new SpriteSoftware("b", 1, 1);
		// Two calls in a row must return consecutive ids.
		assertEquals(a.getNewID() + 1, b.getNewID());
		
		// A sprite flagged as global keeps its pixels through free, while recycle(true) drops
		// them.
		b.m_bGlobalGraphic = true;
		b.free();
		assertNotNull(b.Contenido);
		a.recycle(true);
		assertNull(a.Contenido);
	}
}
