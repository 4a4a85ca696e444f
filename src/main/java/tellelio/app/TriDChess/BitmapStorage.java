/*
 * Holds app-wide settings as static fields and moves raw ARGB pixel data between gzip streams and
 * bitmaps. loadBitmapFromRaw fills an existing bitmap one row at a time from a gzipped raw
 * resource, and saveBitmapToSdCard writes a whole bitmap as one gzipped block. Both use the same
 * layout: 4 bytes per pixel as big-endian ints, rows in order, no header.
 */
package tellelio.app.TriDChess;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class BitmapStorage {
	/**
	 * Nothing in this file reads these settings fields; they are shared through the class itself.
	 */
	public static String  versionName=""; 
	public static String  savePath;
	public static boolean askForReview;	
	public static boolean gzipEnabled;
	public static boolean showLnLlap;
	public static boolean startupFinished=false;
	public static boolean ready;
	public static int     ruleSet;
	public static long    installId;
	

	
	// Reads gzip-compressed raw pixel rows into the bitmap, one row per read.
	public static void loadBitmapFromRaw(Bitmap targetBitmap,int id,Context context){    	
		 
		 int x,y;
		 
		 int width  = targetBitmap.getWidth();
		 int[]        pixels = new int[width];
		 // buffer holds exactly one row of width*4 bytes, and ibuffer is a big-endian int view
		 // over those same bytes, so whatever read puts into buffer can be taken out as width
		 // pixels with no copying.
		 byte[]     buffer   = new byte[width*4];		 
		 ByteBuffer bbuffer  = ByteBuffer.wrap(buffer);
		     bbuffer.position(0);
		 IntBuffer  ibuffer  = bbuffer.asIntBuffer();		 
		 
		 try (BufferedInputStream bis = new BufferedInputStream(context.getResources().openRawResource(id));
			  BufferedInputStream gzis = new BufferedInputStream(new GZIPInputStream(bis))) {
			 
			 x=0;
			 y=0;
			 // Each read that returns bytes is treated as the next row, and the loop ends when the
			 // stream reports end of data (-1).
			 while(gzis.read(buffer,0,buffer.length)>0){ 
				 
				 // The int view's position is reset so get always copies from the start of the row
				 // into pixels[0..width-1].
				 ibuffer.position(0);
				 ibuffer.get(pixels);
				 
				 x=0;
				 targetBitmap.setPixels(pixels,0,width,x,y,width,1);				 
				 y++;
			 }
			 
		 } catch (IOException e) {
			 // On an I/O error the rows already written stay in the bitmap.
			 e.printStackTrace();
		 } 
	  }
	  
	  
	  public static void saveBitmapToSdCard(Bitmap bitmap,String filePrefix){
		    
		  int width      = bitmap.getWidth();
		  int height     = bitmap.getHeight();
		  // The whole image is held at once: a 1024x512 bitmap needs a 2 MiB direct buffer plus a
		  // 2 MiB byte array, in addition to the int array.
		  ByteBuffer bbuffer = ByteBuffer.allocateDirect(width*height*4);
			 bbuffer.position(0);
		  IntBuffer  ibuffer = bbuffer.asIntBuffer();
		  int[]      pixels  = new int[width*height];
		  byte[]     buffer  = new byte[width*height*4];	  
		  bitmap.getPixels(pixels, 0,width , 0,0,width,height);		

		  ibuffer.position(0);
		  // Ints go through the buffer so that they come out as big-endian bytes, which is the
		  // same layout loadBitmapFromRaw reads back.
		  ibuffer.put(pixels);
		    
		  bbuffer.position(0);
		  bbuffer.get(buffer);
		    
		  String stringPath="telleLio/"+filePrefix;
		  // The telleLio folder must already exist under external storage, or FileOutputStream
		  // throws and the error is only printed.
		  File file=new File(Environment.getExternalStorageDirectory(),stringPath);
		    
		  try (FileOutputStream fos = new FileOutputStream(file);
				GZIPOutputStream gzos = new GZIPOutputStream(new BufferedOutputStream(fos))) {
				// Resources close in reverse order, so gzos closes first and finishes the gzip
				// trailer before the file is closed.
				gzos.write(buffer,0,buffer.length);

		  } catch (IOException e1) {
				e1.printStackTrace();
		  }
	  }
}
