/*
 * Downloads one image off the UI thread, then shows it in the given ImageView. The background step
 * opens the URL twice: once to read only the image bounds and choose a sample size, and again to
 * decode the reduced bitmap. The UI step rescales to the exact target width, displays the result
 * and optionally stores it in CommonUtilities' last-image fields. Finally it hides the bluffering
 * view when one was given. Failures are logged instead of thrown.
 */
package com.zendarex.bluffwars.lib;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
    private ImageView bmImage;
    private View bluffering;
    private boolean cacheImage 	= false;
    private int targetWidth		= 0;

    public DownloadImageTask(ImageView bmImage, boolean cacheImage, int targetWidth, View bluffering) {
        this.bmImage 			= bmImage;
        this.cacheImage 		= cacheImage;
        this.targetWidth 		= targetWidth;
        this.bluffering			= bluffering;
    }

    @SuppressLint("NewApi")
	protected Bitmap doInBackground(String... urls) {
    	// Only the first URL is used. On any failure the bitmap stays null, and lastImageURL is
    	// not updated.
    	String imageURL = urls[0];
        Bitmap mIcon_val = null;
        
        try {
            URL newurl = new URL(imageURL);            
            
            // Decode image size 
            InputStream is = newurl.openConnection().getInputStream();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, options);
            is.close();

            // After the bounds-only pass, outWidth holds the source width, which sets the sample
            // size for the real decode.
            options.inSampleSize		= this.calculateInSampleSize(options, this.targetWidth);
            options.inJustDecodeBounds	= false;
            options.inDither			= false;
            
            // Purgeable decoding is enabled only from API level 4, as checked through
            // CommonUtilities.isAndroidAPI.
            if(CommonUtilities.isAndroidAPI(4)){
            	options.inPurgeable			= true;
            	options.inInputShareable	= true;            	
            }
            
            // Decode bitmap with inSampleSize set
            InputStream isi = newurl.openConnection().getInputStream();
            mIcon_val = BitmapFactory.decodeStream(isi, null, options);
            isi.close();            
            
            if(this.cacheImage == true){
            	CommonUtilities.lastImageURL = imageURL;
            }
            
            System.gc();
        } catch (Exception e) {
        	Log.v(this.getClass().getSimpleName(), "Could not load: " + imageURL + " Exception: " + e);
        }
        
        return mIcon_val;
    }
    
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth) {
        final int width = options.outWidth;
        int inSampleSize = 1;

        // A width of 0 or an image already narrow enough keeps sampling at 1; e.g. a 1000px wide
        // image for a 300px target rounds 3.33 to 3.
        if ((reqWidth > 0) && (width > reqWidth)) {
            Log.v(this.getClass().getSimpleName(), "Width: " + width + " Requried: " + reqWidth + " Sampled Down by " + Math.round((float)width / (float)reqWidth));
            inSampleSize = Math.round((float)width / (float)reqWidth);
        }
        return inSampleSize;
    }
    
    protected void onPostExecute(Bitmap result) {
    	// Post-execute on UI thread
        try {
        	Bitmap newBitmap = result;
        	
    		if(this.targetWidth > 0){
    			// Keeps the aspect ratio at the exact target width: a 333x250 decode for a 300px
    			// target gives 250 × 300/333 ≈ 225.2, so 225. A null result throws here, and the
    			// catch below leaves bluffering visible.
    			int newHeight 	= (int)((double)result.getHeight() * ((double)this.targetWidth / (double)result.getWidth()));
    			newBitmap 		= Bitmap.createScaledBitmap(result, this.targetWidth, newHeight, false);
    			
    			bmImage.setImageBitmap(newBitmap);
    			// Recycle original if scaled
    			result.recycle();
    		} else {
    			bmImage.setImageBitmap(result);
    		}
    		
    		if(this.cacheImage == true){
    			// The cached bitmap is the one now shown in the ImageView; the previous cached
    			// bitmap is recycled before being replaced.
    			if(CommonUtilities.lastImageBitmap != null){
    				CommonUtilities.lastImageBitmap.recycle();
    			}
    			
    			CommonUtilities.lastImageBitmap = newBitmap;
    		}
    		
    		System.gc();
    		
	    	// Update Bluffering Visibility
	    	if(this.bluffering != null){
	    		this.bluffering.setVisibility(View.GONE);
	    	}
        } catch (Exception e) {
        	Log.v(this.getClass().getSimpleName(), "Could not finalize image. Exception: " + e);
        }
    }
}
