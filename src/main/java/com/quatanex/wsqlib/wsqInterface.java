/*
 * Loads the native smufswsq library on class initialization and exposes its WSQ encode and decode
 * functions.
 */
package com.quatanex.wsqlib;

public class wsqInterface {  
	static {
		System.loadLibrary("smufswsq");
	}


	public  native byte[] wsqEncode(byte[] imageData, int imageWidth, int imageHeight, int nPixelDepth, int samplingPixelsPerInch, float bitrate);  
	
    public  native byte[] wsqDecode(byte[] wsqData);  
   
     
}
