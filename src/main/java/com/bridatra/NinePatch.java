/*
 * Cuts a guide-marked image into tiles and saves each tile as a PNG in the app's private file
 * storage. A bitmap is loaded by a constructor or loadImage. The black pixels on its top row and
 * left column give the split positions, and isNinePatch checks how many regions were found for the
 * chosen background type. The cut methods then crop each cell and hand it to saveBitmap. setAlpha
 * and setBaseOutputFile change how saveBitmap draws and names tiles, so they must be called before
 * cutting; messages go to an optional SkinLogger and to the Android log.
 */
package com.bridatra;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class NinePatch {
    
    Context ctx;
    /**
     * Source image shared by the load and cut methods; it stays null when the file to decode does
     * not exist, which sends the cut methods into their catch block.
     */
    Bitmap bitmapToCut;
    /**
     * Replaced on each alpha-adjusted save, so it only holds the canvas of the latest tile.
     */
    Canvas drawing;
    /**
     * Opacity from 0 to 255 used by saveBitmap; needAlpha turns that path on and is set only by
     * setAlpha.
     */
    private int alpha = 255;
    private boolean needAlpha = false;
    private String fileLocation;
    /**
     * Prefix of every tile file name written by the instance saveBitmap.
     */
    String outputBaseName = "";
    
    private static String TAG = "CustomNinePatch";
    
    /**
     * Name of the loaded image, used in log messages and, without its .png ending, in tile file
     * names.
     */
    private String outputName;
    /**
     * Expected region counts per axis: the clock background needs one region each way, and the
     * numbers background needs two across and one down.
     */
    private static final int CORRECT_BACKGROUND_NINEPATCH_ON_X = 1;
    private static final int CORRECT_BACKGROUND_NINEPATCH_ON_Y = 1;
    private static final int CORRECT_NUMBERS_NINEPATCH_ON_X = 2;
    private static final int CORRECT_NUMBERS_NINEPATCH_ON_Y = 1;
    /**
     * These type codes are the case values isNinePatch switches on.
     */
    private final int BACKGROUND_NUMBER = 1;
    private final int BACKGROUND_CLOCK = 2;
    
    /**
     * Constructor
     */
    public NinePatch(Context context) {
        ctx = context;
    }
    
    /**
     * Decodes fileLocation/fileName at once when that file exists; otherwise bitmapToCut stays
     * null.
     */
    public NinePatch(Context context, String fileLocation, String fileName) {
        ctx = context;
        this.fileLocation = fileLocation;
        outputName = fileName;
        if(new File(this.fileLocation+File.separator+outputName).exists())
            bitmapToCut = BitmapFactory.decodeFile(this.fileLocation+File.separator+outputName);
    }
    
    /**
     * @throws IOException 
     */
    public void loadImage(String fileLocation, String inputFileName, String outputFileNameMoreDetails, SkinLogger logs) throws IOException {
        // The output name falls back to the input file name when no extra name is given, while the
        // decode itself always uses inputFileName.
        this.fileLocation = fileLocation;
        if(outputFileNameMoreDetails!=null) outputName = outputFileNameMoreDetails; else outputName = inputFileName;
        if(new File(fileLocation+File.separator+inputFileName).exists())
            bitmapToCut = BitmapFactory.decodeFile(fileLocation+File.separator+inputFileName);
        else
        {
            // A missing file leaves any earlier bitmap in bitmapToCut and only logs.
            Log.e(TAG, "File don't exists : "+this.fileLocation+File.separator+outputName);
            if(logs!=null)logs.addLog("File don't exists : "+this.fileLocation+File.separator+outputName);
        }

    }

    /**
     * Takes an already decoded bitmap; a null name here makes saveBitmap throw when it builds the
     * file name, which the cut methods report as -1.
     */
    public void loadImage(Bitmap bmp, String outputFileNameMoreDetails) {
        bitmapToCut = bmp;
        outputName = outputFileNameMoreDetails;
    }    
    
    public void setBaseOutputFile(String baseString)
    {
      outputBaseName = baseString;
    }
    
    /**
     * Clamps into 0..255, so 300 becomes 255 and -5 becomes 0, and switches on the alpha redraw
     * even for 255.
     */
    public void setAlpha(int alpha)
    {
        if(alpha>255)
            this.alpha = 255;
        else if(alpha<0)
            this.alpha = 0;
        else
            this.alpha = alpha;
        this.needAlpha = true;
    }
    
    /**
     * getPixels copies the first width-1 pixels of row 0 into an array sized to the full width, so
     * the array's final entry keeps its initial 0.
     */
    private int[] getXBounds(Bitmap myBitmap) {
        int[] pixelsWidth = new int[myBitmap.getWidth()];
        myBitmap.getPixels(pixelsWidth, 0, myBitmap.getWidth()-1, 0, 0, myBitmap.getWidth()-1, 1);        
        return getBoundsFromPixels(pixelsWidth);
    }
    
    /**
     * Same as getXBounds, but for column 0 read top to bottom.
     */
    private int[] getYBounds(Bitmap myBitmap) {
        int[] pixelsHeight = new int[myBitmap.getHeight()];
        myBitmap.getPixels(pixelsHeight, 0, 1, 0, 0, 1, myBitmap.getHeight()-1);        
        return getBoundsFromPixels(pixelsHeight);
    }
    
    /**
     * Like getXBounds, but the number of split positions depends on how many black runs
     * checkNinePatch counts on the row.
     */
    private int[] getXBoundsEvolved(Bitmap myBitmap) {
        int[] pixelsWidth = new int[myBitmap.getWidth()];
        myBitmap.getPixels(pixelsWidth, 0, myBitmap.getWidth()-1, 0, 0, myBitmap.getWidth()-1, 1);        
        return getBoundsFromPixelsEvolved(pixelsWidth, checkNinePatch(pixelsWidth));
    }
    
    private int[] getYBoundsEvolved(Bitmap myBitmap) {
        int[] pixelsHeight = new int[myBitmap.getHeight()];
        myBitmap.getPixels(pixelsHeight, 0, 1, 0, 0, 1, myBitmap.getHeight()-1);        
        return getBoundsFromPixelsEvolved(pixelsHeight, checkNinePatch(pixelsHeight));
    }
    
    /**
     * Returns {0, first black index, last black index + 1, length-1}, searching only between the
     * first and last entries. Example: length 10 with black at 3..5 gives {0, 3, 6, 9}. With no
     * black pixel both middle entries stay 0, and the array always has four entries.
     */
    private int[] getBoundsFromPixels(int[] pixels) {
        boolean minFound = false;
        boolean maxFound = false;
        int[] bounds = new int[4];

        bounds[0] = 0;
        bounds[3] = pixels.length-1;
        
        for (int i=1;i<pixels.length-1;i++) {
            if (pixels[i]==Color.BLACK && !minFound) {
                bounds[1] = i;
                minFound = true;
                break;
            }
        }
        for (int i=pixels.length-1;i>1;i--) {
            if (minFound && !maxFound && pixels[i]==Color.BLACK) {
                bounds[2] = i+1;
                break;
            }
        }        
        return bounds;
    }
    
    /**
     * Returns 2*lengthBounds+2 entries: 0, the first black index, then each index where the colour
     * changes after that start, stopping once the slot before the end is filled. Example: length
     * 10, black at 2..3 and 6..7, two runs counted; changes at 3, 5 and 7 give {0, 2, 3, 5, 7, 9}.
     */
    private int[] getBoundsFromPixelsEvolved(int[] pixels, int lengthBounds) {
        boolean minFound = false;
        boolean maxFound = false;
        // tag is the next slot to fill; slot 1 holds the start and the last slot the end, so
        // changes go into slots 2 up to length-2.
        int tag = 2;
        int[] bounds = new int[(lengthBounds *2)+2];

        bounds[0] = 0;
        bounds[bounds.length-1] = pixels.length-1;
        
        for (int i=1;i<pixels.length-1;i++) {
            //set a start point
            if (pixels[i]==Color.BLACK && !minFound) {
                bounds[1] = i;
                minFound = true;
                
            }
            //set other limits if minfound and have color changing
            if(pixels[i]!=pixels[i+1] && minFound)
            {
                bounds[tag] = i;
                if(tag == bounds.length-2){
                    maxFound = true;
                    break;
                }
                else
                    tag++;
            }
        }

        //Last bounds is always to the end of the bitmap
        if(!maxFound)
        {
            // This stores the last pixel index when fewer changes were found than slots.
            bounds[bounds.length-2] = pixels.length-1;
        }
        
        return bounds;
    }
    
      /**
       * Retrieve the number of nine patch to be cut, ninepatch is by two limits
       */
      private int checkNinePatch(int[] pixels)
      {
          // Counts each place where a pixel is followed by a different, black one, meaning each
          // black run start. A run beginning at index 0 has no predecessor and is not counted.
          // Black at 2..3 and 6..7 gives 2.
          int tag = 0;
          for(int i=0; i<pixels.length-1;i++)
          {
              //if there is a shift and the pixel is black
              if(pixels[i]!=pixels[i+1] && (pixels[i+1]==Color.BLACK))
              {
                  tag++;
              }
          }
          return tag;
      }
    
    
    /**
     * Check if the numbers of ninepatch fits the rules
     */
    public boolean isNinePatch(int[] xBounds, int[] yBounds, int type, SkinLogger logs)
    {
        // Each region count is (bounds length - 2) / 2, so four entries give 1 and six give 2. Any
        // type other than the two codes returns false without logging. Because getBoundsFromPixels
        // always returns four entries, the clock check sees one region per axis for bounds built
        // that way.
        boolean isShetchable = true;
        int numberOfNinePatchOnX = (xBounds.length-2)/2;
        int numberOfNinePatchOnY = (yBounds.length-2)/2;
        switch(type)
        {
        	//Check function for background_number
        	case 1:
        		//Check the size of the nine patch
                if(numberOfNinePatchOnX==CORRECT_NUMBERS_NINEPATCH_ON_X && numberOfNinePatchOnY==CORRECT_NUMBERS_NINEPATCH_ON_Y)
                {
                	if(logs!=null)logs.addLog("background_number.png correctly cutted");
                }
                else
                {
                	if(numberOfNinePatchOnX!=CORRECT_NUMBERS_NINEPATCH_ON_X)
                	{
                		if(logs!=null)logs.addLog("/!\\ Problem loading X axis ninepatch for background_numbers.png. "+numberOfNinePatchOnX+" found instead of "+CORRECT_NUMBERS_NINEPATCH_ON_X+" /!\\ ");
                	}
                    if(numberOfNinePatchOnY!=CORRECT_NUMBERS_NINEPATCH_ON_Y)
                    {
                    	if(logs!=null)logs.addLog("/!\\ Problem loading Y axis ninepatch for background_numbers.png. "+numberOfNinePatchOnY+" found instead of "+CORRECT_NUMBERS_NINEPATCH_ON_Y+" /!\\ ");
                    }
                    isShetchable = false;
                }      
        	break;
        	
        	//Check function for background clock
        	case 2:
        	
                if(numberOfNinePatchOnX==CORRECT_BACKGROUND_NINEPATCH_ON_X && numberOfNinePatchOnY==CORRECT_BACKGROUND_NINEPATCH_ON_Y)
                {
                	if(logs!=null)logs.addLog("background.png correctly cutted");
                }
                else
                {
                    if(numberOfNinePatchOnX!=CORRECT_BACKGROUND_NINEPATCH_ON_X)
                    {
                        if(logs!=null)logs.addLog("/!\\ Problem loading X axis ninepatch for background.png. "+numberOfNinePatchOnX+" found instead of "+CORRECT_BACKGROUND_NINEPATCH_ON_X+" /!\\ ");;
                    }
                    if(numberOfNinePatchOnY!=CORRECT_BACKGROUND_NINEPATCH_ON_Y)
                    {
                        if(logs!=null)logs.addLog("/!\\ Problem loading Y axis ninepatch for background.png. "+numberOfNinePatchOnY+" found instead of "+CORRECT_BACKGROUND_NINEPATCH_ON_Y+" /!\\ ");
                    }
                    isShetchable = false;
                }
        	break;
        		
        	default:
        		isShetchable=false;
        	break;
        }
        return isShetchable;
    }
    
    /**
     * Returns 1 when every tile was saved, 0 when the bound check fails, and -1 when anything
     * throws, such as a null bitmapToCut or a crop outside the image; tiles saved before an
     * exception stay on disk.
     */
    public int cutClockBackground(SkinLogger logs)
    {
    	int success = 0;
    	
        if(logs!=null)logs.addLog("\n-- Background.png --\n");
    	
        try
        {
            int xBounds[] = getXBounds(bitmapToCut);
            int yBounds[] = getYBounds(bitmapToCut);

            if(isNinePatch(xBounds, yBounds, BACKGROUND_CLOCK, logs))
            {
                Bitmap myBitmap;
                // Each tile starts one pixel past its bound, skipping the guide row and column,
                // and spans the distance to the next bound. With x bounds {0, 3, 6, 9} the columns
                // start at 1, 4 and 7, each 3 wide. Tiles are named row then column, so the middle
                // one ends in _1_1.
                for (int y=0;y<yBounds.length-1;y++) {
                    for (int x=0;x<xBounds.length-1;x++) {
                        myBitmap = Bitmap.createBitmap(bitmapToCut, xBounds[x]+1, yBounds[y]+1, xBounds[x+1]-xBounds[x], yBounds[y+1]-yBounds[y]);
                        saveBitmap(myBitmap, x, y);
                        // Recycled right after saveBitmap has finished encoding and writing it.
                        myBitmap.recycle();
                    }
                }
                success = 1;
                if(logs!=null)logs.addLog("File "+outputName+" process : succeed");
            }
            else
            {
                if(logs!=null)logs.addLog("/!\\ File "+outputName+" not a good nine patch, check errors and correct it /!\\");
            }
        }
        catch (Exception e)
        {
            Log.d(TAG, "File "+outputName+" corrupted, try to delete and download it again. \nError="+e.getMessage());
            if(logs!=null)logs.addLog("File "+outputName+" corrupted, try to delete and download it again. \nError="+e.getMessage());
            success = -1;
        }
        
        return success;
    }
        
    /**
     * Uses the run-counting bounds and the numbers rule, so the example bounds {0, 2, 3, 5, 7, 9}
     * yield five columns. Returns 1, 0 or -1 with the same meaning as cutClockBackground.
     */
    public int cutNumbersBackground(SkinLogger logs)
    {
    	int success = 1;
    	if(logs!=null)logs.addLog("\n-- Background_numbers.png --\n");
        try
        {
            //Gather the array,
            int xBounds[] = getXBoundsEvolved(bitmapToCut);
            int yBounds[] = getYBoundsEvolved(bitmapToCut);
            
            //here do a check for ninepatch
            if(isNinePatch(xBounds, yBounds, BACKGROUND_NUMBER, logs))
            {
                //cut on the proper position
                Bitmap myBitmap;
                for (int y=0;y<yBounds.length-1;y++) {
                    for (int x=0;x<xBounds.length-1;x++) {
                        myBitmap = Bitmap.createBitmap(bitmapToCut, xBounds[x]+1, yBounds[y]+1, xBounds[x+1]-xBounds[x], yBounds[y+1]-yBounds[y]);
                        saveBitmap(myBitmap, x, y);
                        myBitmap.recycle();
                    }
                }

            	if(logs!=null)logs.addLog("File "+outputName+" process : succeed");
            }
            else
            {
            	Log.d(TAG, "Error writing the background number (No ninepatch detected)");
            	if(logs!=null)logs.addLog("/!\\ File "+outputName+" not a good nine patch, check errors and correct it /!\\");
            	success = 0;
            }
        }
        catch (Exception e)
        {
            Log.d(TAG, "File "+outputName+" corrupted, try to delete and download it again. \nError="+e.getMessage());
            if(logs!=null)logs.addLog("File "+outputName+" corrupted, try to delete and download it again. \nError="+e.getMessage());
            success = -1;
        }
        return success;
    }
    
    /**
     * Saving specific bitmap wit X and Y
     */
    private void saveBitmap(Bitmap bmp, int posX, int posY)
    {
        // Example: base "skin", outputName "background.png", row 1, column 2 gives
        // skin-background_1_2.png.
        StringBuilder fileName = new StringBuilder();
        fileName.append(outputBaseName).append("-").append(outputName.replaceAll(".png", "")).append("_").append(posY).append("_").append(posX).append(".png");
        
        //what to do if settin all transparent
        if(needAlpha)
        {
        	//create a new bitmap fon
            Bitmap outputBmp = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
            drawing = new Canvas(outputBmp);

        	Paint paint = new Paint();
        	Rect rect = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
        	paint.setColor(-12434878);
        	paint.setAlpha(alpha);
        	drawing.drawBitmap(bmp, rect, rect, paint);
        	
        	bmp = outputBmp;
        }
        
        // Encodes fully to memory first, then writes the bytes in one go to the app's private
        // storage, replacing a file with the same name. A write failure is only printed, and that
        // tile is missing afterwards.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        
        FileOutputStream fo;
        try {
            fo = ctx.openFileOutput(fileName.toString(), Context.MODE_PRIVATE);
            fo.write(bytes.toByteArray());
            fo.flush();
            fo.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Static variant for callers without an instance: the file is named exactly outputName, and
     * the alpha redraw and write work as in the instance saveBitmap.
     */
    public static void saveBitmap(Bitmap bmp, String outputName, boolean needAlpha, int alpha, Context ctx)
    {
      
      StringBuilder fileName = new StringBuilder();
      fileName.append(outputName);
      
      //what to do if setting all transparent
      if(needAlpha)
      {
          //create a new bitmap fon
          Bitmap outputBmp = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
          Canvas drawing = new Canvas(outputBmp);

          Paint paint = new Paint();
          Rect rect = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
          paint.setColor(-12434878);
          paint.setAlpha(alpha);
          drawing.drawBitmap(bmp, rect, rect, paint);
          
          bmp = outputBmp;
      }
      
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      bmp.compress(Bitmap.CompressFormat.PNG, 100, bytes);
      
      FileOutputStream fo;
      try {
          fo = ctx.openFileOutput(fileName.toString(), Context.MODE_PRIVATE);
          fo.write(bytes.toByteArray());
          fo.flush();
          fo.close();
      } catch (IOException e) {
          e.printStackTrace();
      }
   }
}
