/*
 * Keeps a sprite as an ARGB int array, Contenido, indexed Width * y + x, and edits it in software.
 * Pixels come from bitmaps, drawables, saved PNG files or solid fills. Methods then blit, alpha
 * blend, draw pixels, lines and circles, or build new transformed sprites. The alpha channel also
 * serves as a collision map: checkLineCorrected, checkLineFast and isInside treat any nonzero
 * alpha (255 for isInside) as solid. CrearImg copies the array into a Bitmap held by soft
 * reference, which save writes as PNG in the app files directory under an MD5 file name, and load
 * reads back; both need the static context set first.
 */
package com.zenvano.TinBoy;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SpriteSoftware {
	
	/**
	 * Status codes that checkLineCorrected stores in res[2]; for a one-point line or an outside
	 * start it also puts line_ERROR in res[0]. Read res[2] for the outcome, because an out-of-map
	 * coordinate in res[0] can itself be -1.
	 */
	public final static int line_ERROR = -1;
	public final static int line_ONEPOINTLINE = -2;
	public final static int line_OUTMAP = -3;
	public final static int line_ORIGINCOLLISION = -4;
	public final static int line_COLLISIONPOINT = -5;
	public final static int line_FREEPOINT = -6;
	
	public final static int QUALITY_LOW = 0;
	public final static int QUALITY_MEDIUM = 1;
	public final static int QUALITY_HIGH = 2;
	/**
	 * Must be set before getAbsolutePath or fileExists run, since they call context.getFilesDir()
	 * without a null check; load and save return early when it is null.
	 */
	public static Context context = null;
	
	/**
	 * Shared by all instances; getNewID pre-increments it, so the first ID handed out is 1.
	 */
	protected static int m_iCurrentID = 0;
	
	protected int m_iSpriteID = 0;

	/**
	 * Prefix that the static println puts before every log line.
	 */
	public static String sTime = "TATER - SpriteSoftware  : ";
	
	public static int QUALITY = QUALITY_HIGH;
	
	public static boolean bLowMemory = false;
	
	public static float mScaleFactor = 1f;
	
	public boolean m_bGlobalGraphic = false;
	public boolean m_bIsPersistant = false;
	
	public boolean m_bFreeContenido = true;
	
	public boolean g_btest = false;
	

	public static byte [] m_bSpecial = new byte [256];
	
	/**
	 * m_sFondo, m_sFase and their m_old position fields are static, so the last sprite to call
	 * setBackground or setFase overwrites them for every sprite.
	 */
	public static SpriteSoftware m_sFondo = null;
	public static int m_oldFondoPosX = 0;
	public static int m_oldFondoPosY = 0;
	public static SpriteSoftware m_sFase = null;
	public static int m_oldFasePosX = 0;
	public static int m_oldFasePosY = 0;
	
	/**
	 * clearStore resets this flag and m_cSpecialValue together; getSpecialValue only reads the
	 * value.
	 */
	public boolean m_bSpecialData = false;
		private char m_cSpecialValue = 0;
		
	/**
	 * Result buffer reused by checkLineCorrected: each call overwrites it and returns the same
	 * array, so copy the values out before the next call on this sprite. Early error returns leave
	 * res[1] holding whatever the previous call wrote.
	 */
	int [] res = new int [3];
		
	/**
	 * The garbage collector may clear this reference at any time; CrearImg reuses the bitmap while
	 * it is alive and creates a new one otherwise.
	 */
	public SoftReference <Bitmap> myBitmap = null;
	public String strName;
	public int Width;
	public int Height;
	/**
	 * Row-major ARGB pixels, alpha in the top 8 bits; its length is expected to be Width * Height,
	 * and it is null until a constructor or GetContenido fills it.
	 */
	public int[] Contenido;
	
	/**
	 * Upper bound that getAlpha checks. Only the fill constructor (and constructors delegating to
	 * it) and clearStore set it, so after building from a Bitmap, Drawable, file, crop or copy it
	 * stays 0, and getAlpha, isInside and the line checks report no solid pixel until clearStore
	 * runs.
	 */
	int WidthXHeight;
	
	// Create a cropped sprite from another full size one
	public SpriteSoftware(SpriteSoftware spr, int OrgX, int OrgY, int Width, int Height){
		// contador2 starts at source row OrgY, column OrgX and walks the source in step with
		// contador1 over the new array. If the allocation fails, Width and Height are already set
		// but Contenido stays null.
		int contador1 = 0;
		int contador2 = spr.Width * OrgY + OrgX;
		int newalpha = 0;
		
		this.Width = Width;
		this.Height = Height;
		
		int Size = Width * Height;
		
		try {
			this.Contenido = new int [Size];
		}
		catch(OutOfMemoryError e) {
			System.out.println(e.toString());
			return;
		}
			
		while(contador1 < Size){
			// Jumps to the next source row at column OrgX. Example: spr.Width 10, OrgX 2, Width 3
			// copies columns 2, 3, 4; index column 5 then gains 7 and lands on column 2. When the
			// crop touches the right edge (OrgX 7, Width 3), the column after 9 reads as 0, so the
			// second test adds the same 7.
			if(contador2 % spr.Width == OrgX + Width)   	contador2 += spr.Width - Width;
			if(contador2 % spr.Width == 0 && OrgX + Width == spr.Width)  contador2 += spr.Width - Width;
			newalpha = spr.getRealAlpha(contador2);
			
			this.Contenido[contador1] = spr.Contenido[contador2];
			setAlphaPos( contador1, newalpha);
			
			contador1++;
			contador2++;
		}
	}
	
	// Make a copy of an Sprite
	public SpriteSoftware(SpriteSoftware spr, boolean bReUseOld)
	{
		// With bReUseOld true both sprites share one array, so pixel edits show in both, while
		// free on one only nulls that object's reference. A failed copy leaves Contenido null.
		Height = spr.Height;
		Width = spr.Width;
				
		int Size = Width * Height;
		if(!bReUseOld)
		{
			try {
				Contenido = new int [Size];
				for (int a=0; a<Size; a++)
					this.Contenido[a] = spr.Contenido[a];
			}
			catch(OutOfMemoryError e) {
				System.out.println(e.toString());
				
			}
		}
		else
		{
			Contenido = spr.Contenido;
		}
		
	}
		
	public SpriteSoftware(String name)
	{
		// Only the name is set; Contenido stays null and Width and Height stay 0 until
		// GetContenido fills them.
		strName = name;
	}
	
	// Create a new Sprite in memory with one alpha for every pixel
	public SpriteSoftware(String name, int xSize, int ySize, int iColor, char nAlpha)
	{
		// strName has no initializer, so in a fresh object it is null here and name is always
		// stored.
		if(strName == null)
			strName = name;
		
		WidthXHeight = xSize * ySize;
		Width = xSize;
		Height = ySize;

		int Size = xSize * ySize;
		
		try {
			Contenido = new int[Size];
		}
		catch(OutOfMemoryError e) {
			System.out.println(e);
			return;
		}
		
		// Generating ARGB data
		for (int a=0; a < Size; a++) {
			// The mask drops any alpha in iColor so nAlpha alone sets the top byte: iColor
			// 0xFF000000 with nAlpha 255 gives 0xFF000000, with nAlpha 0 gives 0x00000000.
			iColor &= 0x00FFFFFF;
			Contenido[a] = (nAlpha << 24) |  iColor;
		}
	}
	
	// Create a sprite from a Bitmap
	public SpriteSoftware(String name, Bitmap img)
	{
		// GetContenido sets Width and Height again from the same bitmap and allocates Contenido.
		strName = name;
		
		Width = img.getWidth();
		Height = img.getHeight();
		
		
		GetContenido(img);
	}
	
	public SpriteSoftware(String name, Drawable d) {
		strName = name;
		// The drawable is rendered at its intrinsic size into a new ARGB_8888 bitmap, then read
		// pixel by pixel.
		Bitmap img = loadDrawable(d, Bitmap.Config.ARGB_8888);
		
		Width = img.getWidth();
		Height = img.getHeight();
		
		GetContenido(img);
	}
	
	//Create a void Sprite in memory of xSize x ySize
	public SpriteSoftware(String name, int xSize, int ySize)
	{
		// Opaque black, 0xFF000000 in every pixel.
		this("Vacio " + name, xSize, ySize, 0xFF000000, (char)255);
	}
		
	//Create a Sprite in memory of xSize x ySize filled with a fixed alpha component
	public SpriteSoftware(int xSize, int ySize, char Alpha)
	{
		// Black pixels carrying the given Alpha in their top byte.
		this("Alpha", xSize, ySize, 0xFF000000, Alpha);
	}
	
	// Create a new Sprite with xSize x ySize of NuevoColor with Alpha 0
	public SpriteSoftware(String name, int xSize, int ySize, int NuevoColor)
	{
		// Every pixel gets NuevoColor's RGB with alpha 0, so the sprite starts fully transparent.
		this("NuevoColor " + name, xSize, ySize, NuevoColor, (char)0);
	}

	/**
	 * Each call gives this sprite a new ID from the shared counter and replaces any ID it had.
	 */
	public int getNewID()
	{
		m_iCurrentID++;
		m_iSpriteID = m_iCurrentID;
		
		return m_iSpriteID;
	}
	
	public SpriteSoftware (String filename, boolean bLoad){
		
		strName = filename;
		
		// load hashes the name with MD5 before looking for the file; if the file is missing or
		// context is null, the sprite keeps Contenido null and size 0.
		Bitmap img = load(filename);
		if(img == null)
			return;
		
		Width = img.getWidth();
		Height = img.getHeight();
		GetContenido(img);
		
	}


	/**
	 * Returns false when the array cannot be allocated (old Width and Height kept) or the bitmap
	 * is recycled (a new zeroed array is already in place). An IllegalArgumentException from
	 * getPixels is only logged, and the method still returns true.
	 */
	public boolean GetContenido(Bitmap img)
	{	
		boolean bRet = false;
		
		int xSize = img.getWidth();
		int ySize = img.getHeight();
		

		int Size = xSize * ySize;
		

		try  {
			
				Contenido = new int [Size];
		
		Width = xSize;
		Height = ySize;}
		catch(OutOfMemoryError  e) {
			   
			println(strName + " Out of memory " + e.getMessage());
			return bRet;
		}		
		
		try{
			if( img.isRecycled()) 
				return bRet;
			
			img.getPixels(Contenido, 0, Width, 0, 0, Width, Height );
		}
		catch(IllegalArgumentException e){
			
			
			println(" !!! " + e.getMessage());
		}
		
		return true;
		
	
	}
	
	public static void println (String cad)
	{
		System.out.println(sTime + cad);
	}
	
	/**
	 * Writes each byte as two lowercase hex digits, high nibble first; the do-while runs exactly
	 * twice per byte, so byte 0x3A becomes "3a" and a 16-byte digest becomes 32 characters.
	 */
	private static String convertToHex(byte[] data) {    
		
		StringBuffer buf = new StringBuffer();    
		
		for (int i = 0; i < data.length; i++) {        
			int halfbyte = (data[i] >>> 4) & 0x0F;        
			int two_halfs = 0;        
			
			do {            
				if ((0 <= halfbyte) && (halfbyte <= 9))                
					buf.append((char) ('0' + halfbyte));            
				else                
					buf.append((char) ('a' + (halfbyte - 10)));            
				
					halfbyte = data[i] & 0x0F;        
				
					} while(two_halfs++ < 1);    
		} 
			return buf.toString();   
	}

	/**
	 * Hashes the ISO-8859-1 bytes of text. The length passed to update is the char count, which
	 * matches the byte count because that charset encodes one byte per char. load and save use the
	 * hex result as the file name.
	 */
	public static String MD5(String text)
	throws NoSuchAlgorithmException,
			UnsupportedEncodingException  
	{     
       
		MessageDigest md;        
        md = MessageDigest.getInstance("MD5");        
        byte[] md5hash;        
        md.update(text.getBytes("iso-8859-1"), 0, text.length());        
        md5hash = md.digest();        
        return convertToHex(md5hash);         
	}
	
	/**
	 * bRemove is not read; this behaves exactly like free.
	 */
	public void recycle(boolean bRemove)
	{
		free();
	}
	
	/**
	 * Sprites marked m_bGlobalGraphic keep their pixels. Others drop the array, after which
	 * methods that index Contenido without a null check throw NullPointerException.
	 */
	public void free()
	{
		
		if(m_bGlobalGraphic)
			return;
		
		Contenido = null;
		
		System.gc();
	}
	
	public void canvas_save()
	{
		
	}
	
	public void canvas_scale()
	{
		
	}
	
	public void canvas_restore()
	{
		
	}
	
	public static void onDestroy()
	{
	}
	
	public void freeIfCanvas()
	{
	}
	
	/**
	 * Only records the flag; no memory is released here.
	 */
	public void FreeContenido(boolean free)
	{
		m_bFreeContenido = free;
	}
	
	public static long getMemDiff()
	{
		return 0;
	}
	
	// Sets a new alpha component to one pixel
	public void setAlphaPos(int pos, int newAlpha)
	{

		// Only the low 8 bits of newAlpha survive the shift: 256 << 24 is 0, and -1 << 24 is
		// 0xFF000000, so -1 acts as 255.
		Contenido[pos] &= 0x00FFFFFF;

		Contenido[pos] |= (newAlpha << 24);

	}
	
	/**
	 * Returns 0 outside the sprite, otherwise the pixel alpha 0-255.
	 */
	public char getMapValue(int xPos, int yPos){
		if(clip(xPos, yPos))
			return 0;
		
		return getRealAlpha(Width * yPos + xPos);
	}
	
		
	// Gets the alpha component from one pixel, it assumes is not out of range
	public char getRealAlpha(int pos)
	{
		// The shift is arithmetic, so the sign bit spreads; the char cast keeps 16 bits and the
		// mask keeps 8. Example: 0x80123456 >> 24 is 0xFFFFFF80, then 0xFF80, then 0x80, which is
		// 128.
		char cAlpha = (char) (Contenido[pos] >> 24);
		cAlpha = (char) (cAlpha & 0xFF);
		return cAlpha;
	}

	public char getSpecialValue()
	{
		return m_cSpecialValue;
	}
	
	public void clearStore()
	{
		// Resynchronises the getAlpha bound with the current size.
		WidthXHeight = Width*Height;
		if ( m_bSpecialData )
		{
			m_bSpecialData = false;
			m_cSpecialValue = 0;
		}
	}
	
	// Gets the alpha component from one pixel and return 0 if not in range.
	public char getAlpha(int pos)
	{
		
		// Bounds come from WidthXHeight, not the array length, so positions are rejected if that
		// field is stale or 0.
		char cAlpha = 0;
	
		if (pos >= 0 && pos < WidthXHeight)
		{
				cAlpha = (char) (Contenido[pos] >> 24);
				cAlpha = (char) (cAlpha & 0xFF);
		}
		
			
		return cAlpha;			
		
	}
	
	/**
	 * Grows pixels equal to iColor (compared as the full ARGB int) by one pixel into pixels that
	 * are exactly 0. The first pass scans forward and writes only to earlier indices, spreading up
	 * and left without chaining; the reverse pass writes only to later indices, spreading down and
	 * right. A pixel painted upward can still spread right in the second pass, so with up and
	 * right both on the diagonal pixel is filled too. Row 0 and column 0 are never sources.
	 */
	public void ExpandColor(int iColor, boolean up, boolean down, boolean left, boolean right){
		
		int x;
		int y;
		int cont;
		int tempColor;

		for(y = 1; y < Height; y++){
			for(x = 1; x < Width; x++){
				cont = Width * y + x;
				
				tempColor = Contenido[cont];
				if(tempColor == iColor){
					
					if(up && Contenido[cont - Width] == 0){
						Contenido[cont - Width] = iColor;
					}

					if(left && Contenido[cont - 1] == 0){
						Contenido[cont - 1] = iColor;
					}
				}
			}
		}
		// Start one row above the last so the row below always exists
		for(y = Height-2; y > 0; y--){
			for(x = Width-1; x > 0; x--){
				cont = Width * y + x;
				
				tempColor = Contenido[cont];
				if(tempColor == iColor){
					if(down && Contenido[Width + cont] == 0){
						Contenido[Width + cont] = iColor;
					}
					// x < Width - 1 keeps cont + 1 from wrapping to the first pixel of the next
					// row.
					if(right && x < Width - 1 && Contenido[cont + 1] == 0){
						Contenido[cont + 1] = iColor;
					}
				}
			}
		}
	}
	
	/**
	 * Midpoint circle: each step plots one point in all eight octants through PutPixelAlpha, so
	 * points are clipped and blended. Radius 3: d starts at -3 and plots (0,3); d becomes 3 and
	 * plots (1,3); then d becomes 5, y1 drops to 2 and (2,2) is plotted; x1 reaches 3 > y1 and the
	 * loop stops.
	 */
	public void drawCircle(int x, int y, float radius, int iColor){
	      int x1 = 0;
	      int y1 = (int)radius;
	      float d = 3-2*radius;
	      
	      while (x1 <= y1) {
	    	  PutPixelAlpha(x+x1,y+y1, iColor); 
	    	  PutPixelAlpha(x-x1,y+y1, iColor); 
	    	  PutPixelAlpha(x+x1,y-y1, iColor); 
	    	  PutPixelAlpha(x-x1,y-y1, iColor);
	    	  
	    	  PutPixelAlpha(x+y1,y+x1, iColor); 
	    	  PutPixelAlpha(x-y1,y+x1, iColor); 
	    	  PutPixelAlpha(x+y1,y-x1, iColor); 
	    	  PutPixelAlpha(x-y1,y-x1, iColor);
	    	  
	    	  if(d<0){
	    	            d = d + 4*x1+6;
	    	  }
	    	        else{
                      d = d + 4*(x1-y1)+10;
                      y1--;
	    	        }
	    	  x1++;	    	        
     }
	    	        
	}
	    	        
	
	/**
	 * Overwrites the whole pixel, alpha included, with no blending; outside coordinates are
	 * ignored.
	 */
	public void PutPixel( int posX, int posY, int nColor){
		
		if(clip(posX, posY))
			return;
		int pos = Width * posY + posX;
		
		Contenido[pos] = nColor;
	}

	/**
	 * Same write as PutPixel.
	 */
	public void PutPixelBackground( int posX, int posY, int nColor)
	{
		
		if(clip(posX, posY))
			return;
		
		int pos = Width * posY + posX;
		
		Contenido[pos] = nColor;
	}
	

	
	/**
	 * Sets a plus shape of five pixels, clipping each one separately, so near an edge only the
	 * inside arms are drawn.
	 */
	public void PutPixelGordo( int posX, int posY, int iColor){
		try{
			int pos;
			
			if(!clip(posX, posY-1))
			{
				pos = Width * (posY-1) + posX;
				
				Contenido[pos] = iColor;
			}
			
			if(!clip(posX - 1, posY))
			{
				pos = Width * posY + (posX - 1);
				Contenido[pos] = iColor;
			}
			
			if(!clip(posX, posY))
			{
				pos = Width * posY + posX;
				
				Contenido[pos] = iColor;
			}
	
			if(!clip(posX + 1, posY))
			{
				pos = Width * posY + (posX + 1);
				
				Contenido[pos] = iColor;
			}
	
			if(!clip(posX, posY + 1))
			{
				pos = Width * (posY + 1) + posX;
				
				Contenido[pos] = iColor;
			}
		}
		catch(ArrayIndexOutOfBoundsException e){}

	}
	
	

	/**
	 * Replaces the top byte of every pixel and keeps the RGB.
	 */
	public void setAlpha(char newAlpha)
	{
		
		int size = Width * Height;
		
		int contador = 0;
		
		
		while(contador < size){
			Contenido[contador] &= 0x00FFFFFF;
			Contenido[contador] |= ( newAlpha << 24);
			contador++;
		}
				
	}

	/**
	 * Downsamples by 1 << div. Each output cell keeps the alpha of the last source pixel mapped to
	 * it, the bottom-right of its block. Example: Width 10, div 1 gives rows of 5. Pixels past the
	 * last whole block are left out: Width 11, div 1 also gives rows of 5.
	 */
	public byte []  getAlphaArray( int div)
	{
		int c = 0; // Contenido position
		int x ;
		int y ;
		int i;
		
		int xSize = Width >> div;
		int ySize = Height >> div;
		
		int Size = xSize * ySize;
		
		byte[] arr;
		try {
			arr = new byte[Size];
		}
		catch(OutOfMemoryError e) {
			return null;
		}
		
		for(y = 0; y < Height; y++){
			for(x = 0; x < Width; x++)
			{
				// The shift sign-extends, so the mask restores 0-255; stored as a byte, values
				// above 127 read back negative unless taken as v & 0xFF.
				i = (Contenido[c] & 0xFF000000) >> 24; // Alpha
				i = i & 0xFF;

				if ((x >> div) < xSize && (y >> div) < ySize)
					arr[(x >> div) + ((y >> div) * xSize)] = (byte) i;

				c++;
			
			}

		}
		
		return arr;
	}
	
	/**
	 * Walks the rectangle the same way as the cropping constructor, but reads through getAlpha, so
	 * positions past WidthXHeight give 0. Returns null when the size is 0 or less or the
	 * allocation fails.
	 */
	public byte [] getAlphaArray(int OrgX, int OrgY, int WidthOut, int HeightOut)
	{
		int contador2 = Width * OrgY + OrgX;
		int contador1 = 0;
		char newalpha = 0;
		
		
		int Size = WidthOut * HeightOut;

		byte[] arr = null;
		
		if(Size <= 0)
			return arr;
		
		try {
			arr = new byte [Size];
		}
		catch(OutOfMemoryError e) {
			return arr;
		}
		
		
		while(contador1 < Size){
			if(contador2 % Width == OrgX + WidthOut)   	contador2 += Width - WidthOut;
			if(contador2 % Width == 0 && OrgX + WidthOut == Width)  contador2 += Width - WidthOut;
			
			newalpha = getAlpha(contador2);
			
			arr[contador1] = (byte) newalpha;			
			contador1++;
			contador2++;
		}
		
		return arr;
	}

	
	// Copies the alpha from alpha to this sprite, you can free it when finished
	public void setAlpha(SpriteSoftware alpha, boolean bFree)
	{

		// Takes alpha pixel by pixel at the same index, so alpha.Contenido must hold at least
		// Width * Height entries; the RGB of this sprite is kept.
		int tempColor;
		int tempAlpha;
		int size = Width * Height;
		int contador;
		
		contador = 0;
		
		
		while(contador < size){
			
			tempColor = Contenido[contador] & 0x00FFFFFF;
			tempAlpha = (alpha.Contenido[contador] >> 24) & 0x000000FF;
			

			Contenido[contador] = (tempAlpha << 24) | tempColor;
			
			
			contador++;
		}

		if(bFree)
			alpha.free();
			
	}

	/**
	 * The compound *= 0.5 converts back to int by truncation, so 0xFF80FF01 becomes 0xFF407F00;
	 * alpha is kept.
	 */
	public void halfIntensity()
	{
		int Size = Width * Height;
		int A, R, G, B;
		for(int a=0; a<Size; a++)
		{
			A = Contenido[a] & 0xFF000000;
			R = (Contenido[a] & 0x00FF0000) >> 16;
			G = (Contenido[a] & 0x0000FF00) >> 8;
			B = Contenido[a] & 0x000000FF;
		
			R *= 0.5;
			G *= 0.5;
			B *= 0.5;
		
			Contenido[a] = (R<<16) | A | (G << 8) | B;
		}
	}
	
	/**
	 * Scales alpha to 80% and truncates: 200 becomes 160, 1 becomes 0.
	 */
	public void halfAlpha()
	{
		int Size = Width * Height;
		
		for(int a=0; a<Size; a++)
		{
			double alpha = getRealAlpha(a) * 0.8;
			setAlphaPos(a, (int)alpha);
		}
	}
	
	/**
	 * Fills this sprite with opaque black, copies sFondo at PosX, PosY, and records both the
	 * sprite and the position in the static fields.
	 */
	public void setBackground(SpriteSoftware sFondo, int PosX, int PosY)
	{
		m_sFondo = sFondo;
		Clear (0);

		Poner(sFondo,PosX, PosY);
		m_oldFondoPosX = PosX;
		m_oldFondoPosY = PosY;
		
	}
	
	/**
	 * Blends sFase over what is already here instead of clearing first, and records it in the
	 * static fields.
	 */
	public void setFase(SpriteSoftware sFase, int PosX, int PosY)
	{
		m_sFase = sFase;
		SobreImprimir(sFase, PosX, PosY);
		m_oldFasePosX = PosX;
		m_oldFasePosY = PosY;
		
	}
	
	/**
	 * Copies the source pixels unblended, alpha included, clipped to this sprite. Logs and does
	 * nothing when either array is null.
	 */
	public void Poner(SpriteSoftware Caracter, int PosX, int PosY){
		
		if(Contenido != null && Caracter.Contenido != null){
		
			int SkipX = 0, ptrtxt = 0, ptrdst = 0;
			int TamX = Caracter.Width , TamY = Caracter.Height;		
					
				
			if(PosX + TamX < 0 || PosY + TamY < 0) 
				return;
			
	
			if(PosY < 0)
			{
				
				// Clipping skips the hidden source rows and columns. SkipX counts the source
				// pixels left out of each row, so the stride TamX + SkipX always equals the source
				// width. Example: a 10-wide source at PosX -3 gets ptrtxt 3, TamX 7, SkipX 3,
				// stride 10.
				ptrtxt = ptrtxt - (PosY * TamX);
				TamY += PosY;
				PosY = 0;
			
			}
			
			if(PosX < 0)
			{
				
				SkipX -= PosX;
				ptrtxt -= PosX;
				TamX += PosX;
				PosX = 0;
			
			}
			
			// Cuts the columns that would pass the right edge and adds them to SkipX so the source
			// stride stays intact.
			int x = (PosX + TamX) - Width;
			
			if(x > 0)
			{
				TamX -= x;
				SkipX += x;
			}
			
			int y = (PosY + TamY) - Height;
			
			if(y > 0)
			{
				TamY -= y;
			}
			
			
			if (TamX < 0 || TamY < 0) return;
		
			ptrdst += Width * PosY + PosX;
			
			x = TamX + SkipX;
			
			int i;
						
			while(TamY > 0)
			{
				for(i=0; i<TamX; i++)
				{
					
					Contenido[ptrdst+i] = Caracter.Contenido[ptrtxt+i];
					
				}
				TamY--;
				ptrtxt += x;
				ptrdst += Width;
			}
		}
		else
			println(" Null on " + strName);
		
	}

	/**
	 * Uses the same clipping as Poner. Wherever the source alpha is above 128 it sets this
	 * sprite's alpha to 0 and keeps the RGB, so the stamp cuts a transparent hole in the collision
	 * map.
	 */
	public void Restar(SpriteSoftware Caracter, int PosX, int PosY)
	{
		int SkipX = 0, ptrtxt = 0, ptrdst = 0;
		int TamX = Caracter.Width , TamY = Caracter.Height;		
				
			
		if(PosX + TamX < 0 || PosY + TamY < 0) 
			return;
		

		if(PosY < 0)
		{
			
			ptrtxt = ptrtxt - (PosY * TamX);
			TamY += PosY;
			PosY = 0;
		
		}
		
		if(PosX < 0)
		{
			
			SkipX -= PosX;
			ptrtxt -= PosX;
			TamX += PosX;
			PosX = 0;
		
		}
		
		int x = (PosX + TamX) - Width;
		
		if(x > 0)
		{
			TamX -= x;
			SkipX += x;
		}
		
		int y = (PosY + TamY) - Height;
		
		if(y > 0)
		{
			TamY -= y;
		}
		
		
		if (TamX < 0 || TamY < 0) return;
	
		ptrdst += Width * PosY + PosX;
		
		x = TamX + SkipX;
		
		int i;
		
		char IntCaracter;
		
		
		while(TamY > 0)
		{
			for(i=0; i<TamX; i++)
			{
				
				IntCaracter = Caracter.getRealAlpha(ptrtxt+i);
				
				
				if(IntCaracter > 128){
					// Make a hole in the map
					setAlphaPos(ptrdst+i, 0);
				}
			}
			TamY--;
			ptrtxt += x;
			ptrdst += Width;
		}

	}
	
	public void setAlpha(int iAlpha){

	}
	
	public void resetAlpha(){
		
	}
	
	
	/**
	 * The computed w and h go to the five-argument overload, which draws Caracter at its own size.
	 */
	public void SobreImprimir(SpriteSoftware Caracter, int PosX, int PosY, double fScale){
		if (fScale == 1.0)
		{
			SobreImprimir(Caracter, PosX, PosY);
		}
		else
		{
		int w = (int)(Caracter.Width * fScale);
		int h = (int)(Caracter.Height * fScale);
			SobreImprimir(Caracter, PosX, PosY, w, h);
		}
		
	}
	
	/**
	 * Width and Height here shadow the fields and are not read.
	 */
	public void SobreImprimir(SpriteSoftware Caracter, int PosX, int PosY, int Width, int Height){
		SobreImprimir(Caracter, PosX, PosY);
	}
	
	/**
	 * Blends IntCaracter over Contenido[dst] using the source alpha. iNewAlpha is ORed in
	 * unshifted, so it must already sit in the top byte (for example 0xFF000000). The >> 8 divides
	 * by 256, so even full weight loses a step: 255 * 255 >> 8 is 254.
	 */
	public void putPixel(int dst, int IntCaracter, int iNewAlpha)
	{
		int IntContenido;
		char IntAlpha;
		char BgAlpha;
		int R, G, B;
		
		IntContenido = Contenido[dst];//Save tmp position
		
		IntAlpha = (char) (IntCaracter >> 24);// Extract alpha from source
		IntAlpha = (char) (IntAlpha & 0xFF);
		
		BgAlpha = (char) (255 - IntAlpha);// Calculate background alpha
		
		R = (((IntContenido >> 16) & 0xFF) * BgAlpha) >> 8;// Calculate background RGB
		G = (((IntContenido >> 8) & 0xFF) * BgAlpha) >> 8;
		B = ((IntContenido & 0xFF) * BgAlpha) >> 8;
		
		R += (((IntCaracter >> 16) & 0xFF) * IntAlpha) >> 8;// Add component
		G += (((IntCaracter >> 8) & 0xFF) * IntAlpha) >> 8;
		B += ((IntCaracter & 0xFF) * IntAlpha) >> 8;
	
		if (R > 255) R = 255;
		if (G > 255) G = 255;
		if (B > 255) B = 255;
	
		Contenido[dst] = (R << 16) | iNewAlpha | (G << 8) | B;
		
	}
	
	/**
	 * y is used as a pixel index (a row start) and x as a column, so dst starts at y + x. Walking
	 * up one row per step, it paints the texture column x % texture.Width from its bottom row
	 * upward with alpha 0. It stops early at the top of the sprite or at the first nonzero pixel.
	 */
	public void ApplyTextureUp(SpriteSoftware texture, int x, int y)
	{
		if(texture == null)
			return;
		
		y += x;
		
		int h = texture.Height;
		
		x = x % texture.Width;
		
		int iColor;
		
		int dst = y;
		
		int yh;
		
		for ( int t=0; t < h; t++)
		{
			dst -= Width;
			
			if(dst < 0 || Contenido[dst] != 0)
				return;
			
			yh = h - t - 1;
			
			iColor = texture.Contenido[x + (texture.Width * yh)];
			
			iColor = iColor & 0x00FFFFFF;
			
			Contenido[dst] = iColor;
		}

	}
	
	// Alpha blends a sprite over this one
	public void SobreImprimir (SpriteSoftware Caracter, int PosX, int PosY){
		
		// Source alpha 255 copies the pixel as is, alpha 0 leaves the destination alone, and
		// anything between is blended and written opaque. Clipping and strides work as in Poner.
		if(Contenido == null)
			return;
		
		
		int SkipX = 0, ptrtxt = 0, ptrdst = 0;
		int TamX = Caracter.Width , TamY = Caracter.Height;		
				
			
		if(PosX + TamX < 0 || PosY + TamY < 0) 
			return;
		
		if(PosY < 0)
		{
			
			ptrtxt = ptrtxt - (PosY * TamX);
			TamY += PosY;
			PosY = 0;
		
		}
		
		if(PosX < 0)
		{
			
			SkipX -= PosX;
			ptrtxt -= PosX;
			TamX += PosX;
			PosX = 0;
		
		}
		
		int x = (PosX + TamX) - Width;
		
		if(x > 0)
		{
			TamX -= x;
			SkipX += x;
		}
		
		int y = (PosY + TamY) - Height;
		
		if(y > 0)
		{
			TamY -= y;
		}
		
		
		if (TamX < 0 || TamY < 0) return;
	
		ptrdst += Width * PosY + PosX;
		
		x = TamX + SkipX;
		
		int i;
		
		int IntCaracter;
		int IntContenido;

		int IntAlpha;
		int BgAlpha;
		int R, G, B;
		
		while(TamY > 0)
		{
    		IntAlpha = -1;
			for(i=0; i<TamX; i++)
			{
				IntContenido = Contenido[ptrdst+i];//Save tmp position
				IntCaracter  = Caracter.Contenido[ptrtxt+i];
				
				IntAlpha = Caracter.getRealAlpha(ptrtxt+i);// Extract alpha from source
				
				
					
				// Example: a red source 0x80FF0000 over black gives R = 255 * 128 >> 8 = 127, so
				// the pixel becomes 0xFF7F0000.
				if(IntAlpha == 255)
					Contenido[ptrdst+i] = IntCaracter;
				else if (IntAlpha != 0)
				{
				
					BgAlpha = 255 - IntAlpha;// Calculate background alpha
					
					R = (((IntContenido >> 16) & 0xFF) * BgAlpha) >> 8;// Calculate background RGB
					G = (((IntContenido >> 8) & 0xFF) * BgAlpha) >> 8;
					B = ((IntContenido & 0xFF) * BgAlpha) >> 8;
					
					R += (((IntCaracter >> 16) & 0xFF) * IntAlpha) >> 8;// Add component
					G += (((IntCaracter >> 8) & 0xFF) * IntAlpha) >> 8;
					B += ((IntCaracter & 0xFF) * IntAlpha) >> 8;
				
					if (R > 255) R = 255;
					if (G > 255) G = 255;
					if (B > 255) B = 255;
				
					Contenido[ptrdst+i] = 0xFF000000 | (R << 16) | (G << 8) | B;
				}
			}
			TamY--;
			ptrtxt += x;
			ptrdst += Width;
		}
		
	}
	


	
	// Returns a new resized sprite from Actual number of pixels on x and y
	public SpriteSoftware Scale(double Ratio)
	{		
		// A ratio of exactly 1.0 returns this sprite itself, so changes to the result change the
		// original; other ratios truncate, so 0.5 on 101x50 gives 50x25.
		if (Ratio == 1.0)
			return this;
		
		
		int NewSizeX, NewSizeY;
		
		NewSizeX = (int) (Width * Ratio);
		NewSizeY = (int) (Height * Ratio);	
		
		return Scale(NewSizeX, NewSizeY);
	}

	// Returns a new Saturated rgb component sprite
	public SpriteSoftware Saturar(int newColor) {
		// Keeps each pixel's hue and value but replaces its saturation with newColor's, then
		// copies the alpha, since HSV_to_Color returns alpha 0. HSV is held as whole degrees and
		// percents, so colours also shift by rounding.
		SpriteSoftware Tmp = new SpriteSoftware("Saturar", Width, Height);
		int Size = Width * Height;
		int[] iColor;
		int iSat = Color_to_HSV(newColor)[1];

		for (int a = 0; a < Size; a++) {
			iColor = Color_to_HSV(Contenido[a]);
			iColor[1] = iSat;
			Tmp.Contenido[a] = HSV_to_Color(iColor[0], iColor[1], iColor[2]);
			Tmp.setAlphaPos(a, getRealAlpha(a));
		}
		return Tmp;
	}

	
	public SpriteSoftware Tint(int newColor) {
		// Same HSV round trip as Saturar, replacing the hue with newColor's and keeping
		// saturation, value and alpha.
		SpriteSoftware Tmp = new SpriteSoftware("Tint", Width, Height);
		int Size = Width * Height;
		int[] iColor;
		int iHue = Color_to_HSV(newColor)[0];

		for (int a = 0; a < Size; a++) {
			iColor = Color_to_HSV(Contenido[a]);// Obtiene los valores H, S, V

			iColor[0] = iHue;
			Tmp.Contenido[a] = HSV_to_Color(iColor[0], iColor[1], iColor[2]);
			Tmp.setAlphaPos(a, getRealAlpha(a));
		}
		return Tmp;
	}

	
	/**
	 * Integer.toHexString prints lowercase without leading zeros, so 0x00FF00 is logged as
	 * "0xff00".
	 */
	public void println(String text, int iColor)
	{
		println(text + " 0x" + Integer.toHexString(iColor));
	}

	
	/**
	 * Each delta is 255 minus that channel of subColor; each channel then subtracts its delta
	 * modulo 256 without clamping. subColor 0xFFFFFFFF copies pixels unchanged; with 0xFFFFFF00 a
	 * blue of 0x80 becomes (0x80 - 0xFF) & 0xFF = 0x81. Pixels that are exactly 0 stay 0.
	 */
	public SpriteSoftware SubstractRGB(int subColor) {

		// Substract rgb
		SpriteSoftware Tmp = new SpriteSoftware("Substract", Width, Height);
		int Size = Width * Height;
		int aD = 0xFF000000 - (subColor & 0xFF000000);
		int rD = 0xFF0000 - (subColor & 0x00FF0000);
		int gD = 0x00FF00 - (subColor & 0x0000FF00);
		int bD = 0x0000FF - (subColor & 0x000000FF);
		
		aD &= 0xFF000000;
		rD &= 0x00FF0000;
		gD &= 0x0000FF00;
		bD &= 0x000000FF;
		
		
		for (int t = 0; t < Size; t++) {
			if( Contenido[t] != 0 ){
				int a = Contenido[t] & 0xFF000000;
				int r = Contenido[t] & 0x00FF0000;
				int g = Contenido[t] & 0x0000FF00;
				int b = Contenido[t] & 0x000000FF;

				a = (a - aD) & 0xFF000000;
				r = (r - rD) & 0x00FF0000;
				g = (g - gD) & 0x0000FF00;
				b = (b - bD) & 0x000000FF;
				Tmp.Contenido[t] = a + r + g + b;
			}
			else
				Tmp.Contenido[t] = 0;
		}
		return Tmp;
	}

	
	public SpriteSoftware GrayScale()
	{
		// Uses the largest of R, G and B, not a weighted luminance: 0x20A040 becomes 0xA0A0A0,
		// with alpha copied.
		SpriteSoftware Tmp = new SpriteSoftware("GrayScale", Width, Height);
		int Size = Width * Height;
		
		int max;
		
		for(int a=0; a<Size; a++)
		{
			max = (Contenido[a] >> 16) & 0xFF;
			if (((Contenido[a] >> 8) & 0xFF) > max) max = (Contenido[a] >> 8) & 0xFF;
			if ((Contenido[a] & 0xFF) > max) max = Contenido[a] & 0xFF;

			Tmp.Contenido[a] = (max << 16) | (max << 8) | (max);
			Tmp.setAlphaPos(a, getRealAlpha(a));
		}
	
		return Tmp;

	}
	
	
	public SpriteSoftware Copy() {
		// Copies whole pixels, alpha included, into a new sprite of the same size.
		SpriteSoftware Tmp = new SpriteSoftware("Copy", Width, Height);
		int Size = Width * Height;
		for (int a = 0; a < Size; a++) {
			Tmp.Contenido[a] = Contenido[a];
		}
		return Tmp;
	}
	

	// Sprite tile into another sprites to new size
	public SpriteSoftware TileNew(int NewX, int NewY){
		
		// Repeats this sprite from its top-left corner: x2 wraps at Width and y2 at the end of the
		// array. Example: a 2x2 source into 3x3 uses source rows 0, 1, 0 and columns 0, 1, 0.
		SpriteSoftware sNuevo = new SpriteSoftware("Tile", NewX, NewY);
		
		int x1 = 0, y1 = 0;
		
		int x2 = 0, y2 = 0;
		
		while(y1 < (NewX * NewY)){// Y
			x1 = 0;
			x2 = 0;
			while(x1 < (NewX)){// X
				
				sNuevo.Contenido[x1 + y1] = Contenido[x2 + y2];
				
				x1++;
				x2 = (x2 + 1) % Width;
				
			}
			y1 += NewX;
			y2 = (Width + y2) % (Width * Height);
		}
		
		return sNuevo;
	}

	/**
	 * Replaces every pixel whose alpha equals alphaValue with the matching tile pixel and keeps
	 * alphaValue as its alpha. Tile rows follow y; tile columns count from xStart, the first
	 * matching x since the last reset. With resetCounter false, xStart holds across rows; with
	 * true, each non-matching pixel resets it, so each run starts at tile column 0.
	 */
	public void setTile(char alphaValue, SpriteSoftware sTile, boolean resetCounter)
	{
		int y, x, yPos = 0;
		char aValue = 0;
		int pos = 0;
		int xStart = 0;
		int a = 0;
		
		for(y = 0; y < Height; y++){
			for(x = 0; x < Width; x++){
				aValue = (char)((Contenido[x + yPos] >> 24) & 0xFF);
				if(aValue == alphaValue){
					// 0 stands for "not set", so a run beginning at column 0 sets xStart again at
					// the next match; both of those pixels get tile column 0.
					if(xStart == 0)
						xStart = x;
					a = x-xStart;
					if(a < 0)
						a = -a;
					
					pos = x + yPos;
					Contenido[pos] = sTile.Contenido[(a % sTile.Width) + (y % sTile.Height) * sTile.Width];
					Contenido[pos] &= 0x00FFFFFF;
					Contenido[pos] |= ( alphaValue << 24);
				}
				else if(resetCounter)
					xStart = 0;
				
			}
			yPos += Width;
		}

	}
	
	/**
	 * Rotates 90 degrees clockwise into a Height x Width sprite: source (col, row) moves to
	 * (Height - 1 - row, col). Both branches give that mapping; the square one walks source
	 * columns top to bottom while filling new rows right to left.
	 */
	public SpriteSoftware RotarDer()
	{
		int a, rowStart;
		
		SpriteSoftware sNuevo = new SpriteSoftware("RotarDer", Height, Width);
		
		int w,h;
		int xOrg; // x rotated position
		
		if(Width == Height){
		
			rowStart = 0;
	
			for(a = 0; a < Height; a++)
			{
				int b = 0;
				int c = Width - 1;
	
				while(c >= 0)// X
				{
					sNuevo.Contenido[c+rowStart] = Contenido[a+b];
	
					b += Width;
					c--;
				}
	
				rowStart += Height;
			}
		}
		else{
			w = Height;
			h = Width;
			for(int x = 0; x < w; x++){// old Height
				xOrg = Height - 1 - x;
				for( int y=0; y < h; y++)// old Width
				{
					sNuevo.Contenido[y * w + x] = Contenido[y + (Width * xOrg)];
				}
			}
			
		}
	
		return sNuevo;
	}

	
	// Returns a new Sprite mirroring
	public SpriteSoftware SimVert()
	{
		// Mirrors left-right: column a goes to column Width - 1 - a in a new sprite.
		SpriteSoftware sNuevo = new SpriteSoftware("SimVert", Width, Height);
	
		int a = 0;
		int c = Width - 1;
		int b;
		
		while(a < Width )
		{
			b = 0;
	
			while( b < Width * Height )
			{
				
				sNuevo.Contenido[c+b] = Contenido[a+b];
	
				b += Width;
				
			}
			a++;
			c--;
		}
	
	
		return sNuevo;
	}

	
	/* This function use fixed point math to avoid costly floating point > integer conversion */
	
	// Scale a graphic returning the scaled one without modifying the original
	public SpriteSoftware Scale(int NewX, int NewY)
	{
		
		// Steps are the source size over NewX + 1 in 16.16 fixed point; Width 4 to NewX 3 gives
		// 65536, exactly one source pixel per output pixel. The shift by 16 overflows for sizes of
		// 32768 and up.
		int DeltaX = (Width << 16) / (NewX+1); // 16.16 fixed point step
		int DeltaY = (Height << 16) / (NewY+1);
	
		int txtAdd = 0; // Texture Address
		int Raiz; //Row Address
		int i, j, x, y;
	
		SpriteSoftware Nuevo = new SpriteSoftware("Scale Yo", NewX, NewY, 0xFF000000);
		
		for(y = 0, j = DeltaY; y < NewY; y++, j += DeltaY)
		{
	
			// j starts at DeltaY, so the first output row samples source row DeltaY >> 16; with
			// Height 4 and NewY 3 that is row 1. Each row starts at its first source column, and
			// Raiz advances by the whole part of i while i keeps the fraction.
			Raiz = txtAdd + ( (j >> 16) * (Width) ); // Move to next row
	
			for(x = 0, i = DeltaX; x < NewX; x++, i += DeltaX)
			{
				int Destino = Nuevo.Width * y + x;
				Nuevo.Contenido[Destino] = Contenido[Raiz];
				Raiz += (i >> 16); // Add last digit of 16 bit value and
				i &= 65535;// delete that digit in the next iteration.
			}
			
		}
				
		return Nuevo;
	}
	
	// Sets the Contenido of one sprite to 0
	public void Clear()
	{
		// Sets every pixel to 0, transparent black.
		int Size = Width * Height;
		for(int a=0; a<Size; a++) Contenido[a] = 0;
	}
	
	// Flat fills in one color fully visible the sprite
	public void Clear(int nCol)
	{
		// The OR forces alpha to 255 whatever alpha nCol carries.
		int Size = Width * Height;
		for(int a=0; a<Size; a++) Contenido[a] = 0xFF000000 | nCol;
	}
	
	// Converts a RGB encoded to HSV and return an array of it
	private int[] Color_to_HSV (int col)
	{

		// Returns hue 0-359 degrees and saturation and value as whole percents. Pure red gives {0,
		// 100, 100}. For grey, max is b and equals r, so the r branch computes 0 / 0.0f, which is
		// NaN, and (int) NaN is 0, giving hue 0. On ties the r branch also wins: yellow
		// (255,255,0) gives hue 60.
		int[] iRGB = Color_to_Rgb(col);
		int r = iRGB[0];
		int g = iRGB[1];
		int b = iRGB[2];

		float ht;
		float hf = 0;
		int h = 0, min, max, s, v;
		float delta;

		max = (r > g && r > b) ? r : (g > b) ? g : b;
		min = (r < g && r < b) ? r : (g < b) ? g : b;

		delta = max - min;
		v = max * 100 / 255;

		s = (max != 0) ? (((max - min) * 100) / max) : 0;

		if (r == max) {
			hf = ((g - b) / delta) * 60;
		}
		else if (g == max) {
			ht = (b - r) / delta;
			hf = (2 + ht) * 60;
		}
		else if (b == max) {
			ht = (r - g) / delta;
			hf = (4 + ht) * 60;
		}

		h = (int) hf;
		if (h < 0) h += 360;

		int[] toReturn = {h, s, v};
		return toReturn;
	}

	
	/**
	 * True means the point lies outside the sprite.
	 */
	public boolean clip(int x0, int y0)
	{
		return(x0 >= Width || x0 < 0 || y0 >= Height || y0 < 0);
	}
	
	/**
	 * Alpha 0 draws nothing, alpha 255 stores nColor as is, and anything between blends as in
	 * putPixel and stores the result opaque.
	 */
	public void PutPixelAlpha(int posX, int posY, int nColor)
	{
		
		if(clip(posX, posY))
			return;
		
		int IntAlpha = (nColor >> 24) & 0xFF;
		
		if(IntAlpha == 0)
			return;
 		
		if(IntAlpha == 255)
		{
			Contenido[Width * posY + posX] = nColor;
			return;
		}
		
		int IntContenido;
		char BgAlpha;
		int R, G, B;
		
		int ptrdst = posX + Width * posY;
		
		IntContenido = Contenido[ptrdst];//Save tmp position
		
		BgAlpha = (char) (255 - IntAlpha);// Calculate background alpha
		
		R = (((IntContenido >> 16) & 0xFF) * BgAlpha) >> 8;// Calculate background RGB
		G = (((IntContenido >> 8) & 0xFF) * BgAlpha) >> 8;
		B = ((IntContenido & 0xFF) * BgAlpha) >> 8;
		
		R += (((nColor >> 16) & 0xFF) * IntAlpha) >> 8;// Add component
		G += (((nColor >> 8) & 0xFF) * IntAlpha) >> 8;
		B += ((nColor & 0xFF) * IntAlpha) >> 8;
	
		if (R > 255) R = 255;
		if (G > 255) G = 255;
		if (B > 255) B = 255;
	
		Contenido[ptrdst] = 0xff000000 | (R << 16) | (G << 8) | B;

	}
	
	/* Bresenham's line drawing, walking from both ends */
	public void drawLineAlpha ( int x0, int y0, int x1, int y1, int iColor)
	{ 
		// Runs Bresenham from both ends toward the middle, plotting two pixels a step through
		// PutPixelAlpha, then one last pixel at the forward end.
		int dx = Math.abs(x1-x0);
		int dy = Math.abs(y1-y0);

		int dinc1, dinc2;
		int xinc1, xinc2;
		int yinc1, yinc2;
		int d;
		int numpixels;

		if (dx >= dy) { //'x' is the major axis
			dinc1 = dy << 1; //*2;
			dinc2 = (dy-dx ) << 1;//*2;
			d = dinc1 - dx;
			xinc1 = 1;
			yinc1 = 0;
			xinc2 = 1;
			yinc2 = 1;
		}
		else { //Mainaxis="y";
			dinc1 = dx << 1;//2 *dx;
			dinc2 = (dx-dy) << 1;//2*(dx-dy);
			d = dinc1 - dy;
			xinc1 = 0;
			yinc1 = 1;
			xinc2 = 1;
			yinc2 = 1;

		}

		// Half the major-axis length, rounded up. Example: (0,0) to (4,0) gives 2 steps plotting 0
		// and 4, then 1 and 3, then 2 last. For (0,0) to (3,0), pixel 2 is plotted in the loop and
		// again at the end, so a translucent colour is blended there twice.
		numpixels = ((dx >= dy ? dx : dy) + 1) >> 1;

		if (x0 > x1)
		{
			xinc1 = -xinc1;
			xinc2 = -xinc2;
		}
		if (y0 > y1)
		{  
			yinc1 = -yinc1;
			yinc2 = -yinc2;
		}

		int xa = x0, xb=x1, ya=y0, yb=y1;
		for (int i = 1; i <= numpixels; i++)
		{
			PutPixelAlpha(xa, ya, iColor);
			PutPixelAlpha(xb, yb, iColor);

			if (d < 0){
				d = d + dinc1;
				xa = xa + xinc1;
				xb = xb - xinc1;
				ya = ya + yinc1;
				yb = yb - yinc1;
			}
			else{
				d = d + dinc2;
				xa = xa + xinc2;
				xb = xb - xinc2;
				ya = ya + yinc2;
				yb = yb - yinc2;
			}
		}
		PutPixelAlpha(xa, ya, iColor);
	}
	
	// Check a line returning the collided point or null
	public int[] checkLineCorrected (int x0, int y0, int x1, int y1, boolean ignoreOrigen, boolean bReturnCollision)
	{
		
		// Steps one pixel along the major axis and carries the minor coordinate in the float t. It
		// returns res with line_ONEPOINTLINE or line_OUTMAP at once, line_ORIGINCOLLISION for a
		// solid start unless ignoreOrigen, line_OUTMAP with the first outside point,
		// line_COLLISIONPOINT with the hit, or line_FREEPOINT with the last free point before it.
		if(x0 == x1 && y0 == y1){
			res[0] = line_ERROR;
			res[2] = line_ONEPOINTLINE;
			return res;
		}
		
		if(clip(x0, y0)){
			res[0] = line_ERROR;
			res[2] = line_OUTMAP;
			return res;
		}

		if ( !ignoreOrigen && getAlpha(x0+Width*y0) > 0){
			res[0] = x0;
			res[1] = y0;
			res[2] = line_ORIGINCOLLISION;
			return res;
		}
		
		int dy = y1 - y0;
		int dx = x1 - x0;
		float m;
		// The +0.5 makes the int cast round. From (0,0) to (4,2), m is 0.5 and t runs 1.0, 1.5,
		// 2.0, 2.5, giving y = 1, 1, 2, 2 at x = 1, 2, 3, 4.
		float t = 0.5f;      // Add 0.5 for rounding
		int xm = 1;

		int xOld = x0, yOld = y0;
		
		int ypos;

		if (Math.abs(dx) > Math.abs(dy))
		{   // slope less than 1
			m = (float)dy / dx;      // compute slope
			t += y0;
			
			if(dx < 0)
				xm = -1;
			// dx now holds the step, +1 or -1, and m becomes the signed change per step: from
			// (4,0) to (0,2), m = 2 / -4 = -0.5, and times -1 it is +0.5.
			dx = xm;
			m *= dx;
	        while(x0 != x1){
				x0 += dx;                // Step to next x value
				t += m;              // Add slope to y value
				
				if(clip(x0, (int)t)){
						res[0] = x0;
						res[1] = (int)t;
						res[2] = line_OUTMAP;
						return res;
				}			
				
				ypos = ((int)(t)) * Width;

				if (getAlpha(x0+ypos) > 0){
					if(bReturnCollision)
					{
						res[0] = x0;
						res[1] = (int) t;
						res[2] = line_COLLISIONPOINT;
						return res;
					}
					// If the first step already hits, this is the start point, because xOld and
					// yOld begin at x0, y0.
					res[0] = xOld;
					res[1] = yOld;
					res[2] = line_FREEPOINT;
					return res;
				}

				xOld = x0;
				yOld = (int) t;
					
			}
		}
		else
		{
			m = (float)dx / dy;      // compute slope
			t += x0;
			
			if(dy < 0)
				xm = -1;
			dy = xm;
			m *= dy;
			
	        while(y0 != y1){
				y0 += dy;                // Step to next y value
				t += m;              // Add slope to x value
				if(clip((int)t, y0)){
					res[0] = (int)t;
					res[1] = y0;
					res[2] = line_OUTMAP;
					return res;
				}			

				if(getAlpha((int)t+Width*y0) > 0){
					
					if(bReturnCollision)
					{
						res[0] = (int) t;
						res[1] = y0;
						res[2] = line_COLLISIONPOINT;
						return res;
					}
					res[0] = xOld;
					res[1] = yOld;
					res[2] = line_FREEPOINT;
					return res;
				}
				
				
				xOld = (int) t;
				yOld = y0;
					
			}
		}
		
		// Reaching the end point without a hit returns null and leaves res as it was.
		return null;
	}
	
	// Bresenham walk from both ends, returns the first solid point or null
	public int[] checkLineFast (int x0, int y0, int x1, int y1) {
	 		// Checks the point from the x0 end and then from the x1 end at each step and returns
	 		// the first solid one in a new array, so the result need not be the hit nearest x0. It
	 		// returns null as soon as either walker leaves the map, or when the line is clear.
	 		int dinc1, dinc2; 
	 		int xinc1, xinc2; 
	 		int yinc1, yinc2; 
	 		int d; 
	 		int numpixels; 
	 
	 		int dx = Math.abs(x1-x0); 
	 		int dy = Math.abs(y1-y0); 
	 
	 		if (dx >= dy) {//'x' is the major axis
	 			dinc1 = dy << 1;//*2;
	 			dinc2 = (dy-dx ) << 1;//*2;
	 			d = dinc1 - dx; 
	 
	 			xinc1 = 1; 
	 			yinc1 = 0; 
	 			xinc2 = 1; 
	 			yinc2 = 1; 
	 		} 
	 		else {//Mainaxis="y"; 
	 			dinc1 = dx << 1;//*2; 
	 			dinc2 = (dx-dy) << 1;//*2; 
	 			d = dinc1 - dy; 
	 
	 			xinc1 = 0; 
	 			yinc1 = 1; 
	 			xinc2 = 1; 
	 			yinc2 = 1; 
	 		} 
	 		numpixels = ((dx >= dy ? dx : dy) + 1) >> 1; 
	 		if (x0 > x1) { 
	 			xinc1 = -xinc1; 
	 			xinc2 = -xinc2; 
	 		} 
	 		if (y0 > y1) { 
	 			yinc1 = -yinc1; 
	 			yinc2 = -yinc2; 
	 		} 
	 		
	 		int xa = x0, xb=x1, ya=y0, yb=y1;
	 		for (int i = 1; i <= numpixels; i++) { 

			    if(clip(xa, ya)){
					return null;
				}
	 			if(getAlpha(xa+Width*ya) > 0){
	 		    	  
	 		    	  return new int [] {xa, ya} ;
	 		    	  
	 		      }
	 		    if(clip(xb, yb)){
					return null;
				}
	 			if(getAlpha(xb+Width*yb) > 0){
	 		    	  
	 		    	  return new int [] {xb, yb} ;
	 		    	  
	 		      }
	 		    
	 		    if (d < 0) { 
	 				d = d + dinc1; 
	 				xa = xa + xinc1; ya = ya + yinc1; 
	 				xb = xb - xinc1; yb = yb - yinc1;
	 			} 
	 			else { 
	 				d = d + dinc2; 
	 				xa = xa + xinc2; ya = ya + yinc2; 
	 				xb = xb - xinc2; yb = yb - yinc2;
	 			} 
	 			 
	 				 
	 		} 
	 		
	 		if(clip(xa, ya))
				  return null;
		      
		      if(getAlpha(xa + Width * ya) > 0){
		    	  
		    	  return new int [] {xa, ya};
		    	  
		      }
		      
		      return null;
		} 

	// Converts a HSV encoded to RGB and return an RGB encoded
	private int HSV_to_Color(int hi, int si, int vi)
	{

		// Value is scaled from percent to 0-255, zero saturation gives grey, and hue picks a
		// 60-degree sector 0-5; 360 is first mapped to 0 so the sector never reaches 6. Example:
		// hue 60, s 100, v 100 gives sector 1 with f 0, so (q, v, p) = (255, 255, 0). The result
		// has alpha 0.
		double h = hi;
		double s = si;
		double v = vi;

		int Col = 0;

		double f, p, q, t;
		int i;
		if (h == 360) h = 0 ;

		// Mantenemos el rango R < 255
		v = (255 * v) / 100;

		if (s == 0) Col = Rgb_to_Color((int)v, (int)v, (int)v);
		else
		{
			h /= 60;
			i = (int) (h);
			f = h - i;
			s /= 100;

			p = v * (1 - s);
			q = v * (1 - s * f);
			t = v * (1 - s * (1 - f));

			switch(i){
				case 0: Col = Rgb_to_Color((int)v, (int)t, (int)p); break;
				case 1: Col = Rgb_to_Color((int)q, (int)v, (int)p); break;
				case 2: Col = Rgb_to_Color((int)p, (int)v, (int)t); break;
				case 3: Col = Rgb_to_Color((int)p, (int)q, (int)v); break;
				case 4: Col = Rgb_to_Color((int)t, (int)p, (int)v); break;
				case 5: Col = Rgb_to_Color((int)v, (int)p, (int)q); break;
			}
		}
		return Col;
	}
	
	
	// Packs three components (RGB) into one integer
	private int Rgb_to_Color(int r, int g, int b)
	{
		// Each component is cut to its low 8 bits and alpha is left 0.
		int col;
		
		col = ((r & 0xFF) << 16) + ((g & 0xFF) << 8) + (b & 0xFF);
		
		return col;
	}
	
	
	private int[] Color_to_Rgb (int col)
	{
		// Ignores the alpha byte and returns {r, g, b}, each 0-255.
		int r = col >> 16;
		r = (r & 0xFF);
		int g = col >> 8;
		g = g & 0xFF;
		int b = col & 0xFF;

		int[] toReturn = {r,g,b};

		return toReturn;
	}
	
	
	/**
	 * Only fully opaque pixels count; the check goes through getAlpha, so it also needs a current
	 * WidthXHeight.
	 */
	public boolean isInside(int x, int y)
	{
			if(clip(x,y))
				return false;
			
			int pos = x + Width * y;
			if( getAlpha(pos) == 255)
				return true;
			
			return false;
	}
	
	/**
	 * Setting density to 1 and DENSITY_DEFAULT before getDrawable makes the drawable report its
	 * unscaled size; r's shared configuration holds those values until they are restored below.
	 */
	public static Bitmap loadBitmap(Resources r, int id, Bitmap.Config bitmapConfig) {
        // change the density of the resources, saving the old ones
        DisplayMetrics m = r.getDisplayMetrics();
        float fOldDensity = m.density;
        int iOldDensityDpi = m.densityDpi;
        m.density = 1.0f;
        m.densityDpi = DisplayMetrics.DENSITY_DEFAULT;

        r.updateConfiguration(r.getConfiguration(), m);
        Drawable sprite = r.getDrawable(id);

        int width = sprite.getIntrinsicWidth();
        int height = sprite.getIntrinsicHeight();

        Bitmap bitmap = Bitmap.createBitmap(width, height, bitmapConfig);

        Canvas canvas = new Canvas(bitmap);
        sprite.setBounds(0, 0, width, height);
        sprite.draw(canvas);
        // restore the density
        m.density = fOldDensity;
        m.densityDpi = iOldDensityDpi;

        r.updateConfiguration(r.getConfiguration(), m);

        return bitmap;
	}

    /**
     * Bitmap.createBitmap throws IllegalArgumentException when either intrinsic size is 0 or less,
     * as with drawables that report -1.
     */
    public static Bitmap loadDrawable (Drawable sprite, Bitmap.Config bitmapConfig) {

        int width = sprite.getIntrinsicWidth();
        int height = sprite.getIntrinsicHeight();

        Bitmap bitmap = Bitmap.createBitmap(width, height, bitmapConfig);

        Canvas canvas = new Canvas(bitmap);
        sprite.setBounds(0, 0, width, height);
        sprite.draw(canvas);

        return bitmap;
    }

    /**
     * OutOfMemoryError and any Exception are swallowed, so callers only see null.
     */
    public static Bitmap createBitmap(int nW, int nH, Bitmap.Config  bitmapConfig)
	{

		Bitmap pBitmap = null;   

		try
		{
			pBitmap =  Bitmap.createBitmap(nW, nH, bitmapConfig);

	        if (pBitmap == null)
	        {
	        	println( " Failed creating ");
	        }
		}
		catch (OutOfMemoryError ofm)
		{
		}
		catch(Exception  e)
		{
		}
        
        return pBitmap;
    }
	
	
	/**
	 * Logs the resource entry name and size on success, or a failure line, and returns the
	 * decoder's result, which may be null.
	 */
	public static Bitmap decodeResource( Resources res, int resId, BitmapFactory.Options bp )
	{
		Bitmap pBitmap = null;      	

		pBitmap = BitmapFactory.decodeResource(res, resId, bp);
		
	
        if (pBitmap == null)
        {
        	println( " Failed decoding ");
        }
		else
			println("loading "  + res.getResourceEntryName(resId) + " " + pBitmap.getWidth() + "x" + pBitmap.getHeight());
			
        return pBitmap;
    }
	
	
	// returns true if the file 'filename' exists in the application files directory
	public static boolean fileExists(String filename)
	{
		// Uses filename as given, while load and save look up MD5(filename); to test for a file
		// saved with bUseMd5, pass the hashed name.
		File file = new File(getAbsolutePath(filename));
		return file.exists();
	}
	
	/**
	 * Always appends ".png". If getFilesDir returns null, path stays null and the result starts
	 * with "null/".
	 */
	public static String getAbsolutePath(String filename)
	{
		String path = null;
		
		File f = context.getFilesDir();
		if(f != null)
		{
			path = f.getAbsolutePath();
		}
		
		return path + "/" +  filename + ".png";
	}
	
	/**
	 * The name is replaced by its MD5 hex; if hashing throws, the raw name is used. inScaled false
	 * keeps the decoded size equal to the file's pixel size.
	 */
	public static Bitmap load(String filename)
	{

		Bitmap pBitmap = null;      	
		
		if(context == null)
			return pBitmap;

		try {
			String md5 = MD5(filename);
			if(md5 != null)
				filename = md5;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		
    	BitmapFactory.Options bp = new BitmapFactory.Options();
        bp.inPreferredConfig = Bitmap.Config.ARGB_8888;
        bp.inScaled = false;
        bp.inPurgeable = true;
        bp.inInputShareable = true;
        
   	    String path = getAbsolutePath(filename);
   	    File file = new File(path);
   	    
   	    if(file.exists())
   	    {
       		pBitmap = BitmapFactory.decodeFile(path, bp);
   	    }
	
		return pBitmap;
	}
	
	/**
	 * Writes under the MD5 of filename.
	 */
	public boolean save(String filename)
	{
		return save(filename, true);
	}
	
	// Set bitmap (saves a reference)
	public void setBitmap(Bitmap b)
	{
		// Width and Height follow the bitmap, so after scale they describe the bitmap while
		// Contenido keeps the old size.
		myBitmap = new SoftReference <Bitmap> (b);
		
		Width = b.getWidth();
		Height = b.getHeight();
	}
	
	/**
	 * Reuses the cached bitmap while the soft reference holds it, otherwise creates one, then
	 * copies Contenido in. A size mismatch makes setPixels throw; the exception is logged and the
	 * bitmap returned anyway. A 0 width or height clears the cache and returns null.
	 */
	public Bitmap CrearImg()
	{
	

		if(Contenido == null)
			return null;
		
		Bitmap MyImage = null;
		try {
			if(Width != 0 && Height != 0){ //evita las imagenes vacias
				
				if(myBitmap != null)
					MyImage = myBitmap.get();
				
				if (MyImage == null)
				{
					MyImage = createBitmap(Width, Height, Bitmap.Config.ARGB_8888);
					
					if(MyImage == null)
						return null;
						
				}
				
				MyImage.setPixels(Contenido, 0, Width, 0, 0, Width, Height);
				setBitmap(MyImage);
			}
			else
			{
				myBitmap = null;
				MyImage = null;
			}
		} catch (Exception e) {
			println(e.toString());
		}
		
		return MyImage;
	
	}

	/**
	 * Builds the bitmap only when myBitmap itself is null; if the soft reference was cleared, this
	 * returns null without rebuilding.
	 */
	public Bitmap getBitmap(){
		
		if(myBitmap == null)
			CrearImg();
		
		return myBitmap == null ? null : myBitmap.get();
	}
	
	/**
	 * A 0 target keeps the aspect ratio: 200x100 with aimHeight 50 gives scale 2 and width 100.
	 * With filtering off the resize uses nearest neighbour, and the result replaces the cached
	 * bitmap while Contenido is untouched.
	 */
	public void scale(int aimWidth, int aimHeight)
	{
		float scale; 
		int width, height;
		
		if(myBitmap == null || myBitmap.get() == null)
			CrearImg();
		
		if(aimWidth == 0 && aimHeight == 0)
			return;
			
	    if(aimWidth == 0)
	    {
	    	scale = (float) Height / aimHeight;
			width = (int) (Width/scale);
			height = aimHeight;
	    }
	    else if(aimHeight == 0)
	    {
	    	
    		scale = (float) Width / aimWidth;
			width = aimWidth;
			height = (int) (Height/scale);
	    }
	    else
	    {
    		width = aimWidth;
    		height = aimHeight;
	    }
		Bitmap b = Bitmap.createScaledBitmap(myBitmap.get(), width, height, false);
		setBitmap(b);
	}
	
	/**
	 * Returns true only when the PNG was fully written. The quality value has no effect because
	 * PNG is lossless, and the stream closes in finally even when compress throws.
	 */
	public boolean save(String filename, boolean bUseMd5) {
		
		boolean ok = false;
		
		if(getBitmap() == null)
			CrearImg();
		
		if(getBitmap() != null && context != null)
        {


        	try
        	{
        		try {
        			if (bUseMd5) {
	        			String md5 = MD5(filename);
	        			if(md5 != null)
	        				filename = md5;
        			}
        		} catch (NoSuchAlgorithmException e) {
        		} catch (UnsupportedEncodingException e) {
        		}
        		
        		        		
        	    String path =getAbsolutePath(filename);
        	    println("Writing " + path + " (" + Width + "," + Height + ")");
        	    File file = new File(path);
        	    
        		OutputStream fOut = new FileOutputStream(file);

        		try {
        			getBitmap().compress(Bitmap.CompressFormat.PNG, 100, fOut);
        			fOut.flush();
        		} finally {
        			fOut.close();
        		}

        		ok = true;
        	}
        	catch (Exception e) {
        		
        		e.printStackTrace();
        	}
        }
		
		return ok;
	}
	
}
