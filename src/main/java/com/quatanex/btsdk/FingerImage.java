/*
 * Holds one fingerprint image as 8-bit grayscale pixels and converts it between raw bytes,
 * WSQ-compressed bytes and an Android Bitmap. Package code fills it with putImage (raw pixels) or
 * putWSQImage (WSQ bytes decoded through the native wsqInterface). Both set the validity flag that
 * the image getters check first, so those getters return null until a store succeeds. The pixel
 * buffer, the cached WSQ array and that flag are shared state: storing raw pixels drops the cached
 * WSQ, while storing WSQ keeps it as the cache.
 */
package com.quatanex.btsdk;

import android.graphics.Bitmap;

import com.quatanex.wsqlib.wsqInterface;

import java.nio.ByteBuffer;

public class FingerImage {

	private static final String TAG="smufs.BTSDK.FingerImage";
	
	private static final byte CAPTURINGASYNC = (byte) 0x61;	
	private static final byte IMAGECAPTURED = (byte) 0x62;

	private static final byte STATUSUNKNOWN = (byte) 0x63;

	private static final byte INVALIDCALLBACK = (byte) 0x64;

	private static final byte FINGERIMAGETIMEDOUT = (byte) 0x65;

	private static final byte ALREADYCAPTURING = (byte) 0x66;

	private static final byte USERCANCELEDCAPTURE = (byte) 0x67;
			
	private static final byte COMPRESSINGWSQ = (byte) 0x69;

	private static final byte SMUFS_ERROR_GRAB_FAILED = 0x5b;			

	private static final byte SMUFS_ERROR_FINGER_NOT_PRESENT = 0x5a;

	/**
	 * Each status carries a one-byte code.
	 */
	public enum ImageCaptureStatus {
		/**
		 * The eleven codes are all distinct, so a received byte matches at most one status;
		 * errCode and GetValue give the same byte.
		 */
		GRABIMAGE_FAILED(SMUFS_ERROR_GRAB_FAILED),
		SENSOR_NO_POWER((byte) 0x5c),
		FINGER_NOT_ON_SENSOR(SMUFS_ERROR_FINGER_NOT_PRESENT),
		CAPTURING_ASYNC(CAPTURINGASYNC),
		IMAGE_CAPTURED(IMAGECAPTURED),
		ERROR_UNKNOWN(STATUSUNKNOWN),
		INVALID_CALLBACK_PROVIDED(INVALIDCALLBACK),
		FINGERIMAGE_TIMEDOUT(FINGERIMAGETIMEDOUT),
		ALREADY_CAPTURING(ALREADYCAPTURING),
		USER_CANCELED_CAPTURE(USERCANCELEDCAPTURE),		
		COMPRESSING_WSQ(COMPRESSINGWSQ),;	
		public final byte errCode;

		private ImageCaptureStatus(byte val) {
			this.errCode = val;
		}

		public byte GetValue() {
			return this.errCode;
		}
	};

	public ImageCaptureStatus capture_Status = ImageCaptureStatus.ERROR_UNKNOWN;

	/**
	 * Static, so every instance reports and uses the same size for WSQ encoding and Bitmap
	 * creation.
	 */
	private static int ImageWidth = Constants.SMUFS_IMAGE_WIDTH;
	private static int ImageHeight = Constants.SMUFS_IMAGE_HEIGHT;
	private boolean m_isValidImage = false;
	/**
	 * One byte per pixel: 256 x 360 = 92160 bytes, one buffer for each image.
	 */
	private byte[] mImageData = new byte[ImageWidth * ImageHeight];
	/**
	 * Holds the last WSQ bytes, either encoded by getWSQImage or copied in by putWSQImage; null
	 * means nothing is cached.
	 */
	private byte[] wsqImagedata = null;
	private wsqInterface  wsq = new wsqInterface();
	protected FingerImage(){}
	
	public byte[] getGrayScaleImageData()
	{ 
	    if (!m_isValidImage)
	        return null;
	    
	    if (mImageData != null)
	    {	        
	    	// Returns the internal buffer, not a copy: changing it alters the stored image, and a
	    	// WSQ array already cached is not re-encoded.
	    	return mImageData;
	    }
	    else
	        return null;
	}
	
	public int getImageWidth() {	    
	    return ImageWidth;
	}
	public int getImageHeight() {
	    return ImageHeight;
	}

	public boolean isValidImage() {
	    return m_isValidImage;
	}

	/**
	 * Encodes once and caches the result; later calls return the same array until new WSQ data or
	 * pixels are stored.
	 */
	public byte[] getWSQImage() {
	    try
	    {
	        if (!m_isValidImage)
	            return null;
	        
	        if (wsqImagedata != null)
	            return wsqImagedata;
	        
	        // Arguments follow wsqEncode's parameter order: pixel depth, sampling pixels per inch,
	        // then bitrate.
	        wsqImagedata = wsq.wsqEncode(mImageData, getImageWidth(),getImageHeight(), 8 , 500, 2.25f);	       
	        // A null result leaves the cache empty, so the next call tries to encode again.
	        if (wsqImagedata == null) {
	            return null;
	        }

	        return wsqImagedata;
	    }
	    catch (Exception e) {
	    	SmufsLog.d(TAG,"Exception in getWSQImage\n"+e.getStackTrace().toString());
	    	return null;
	    }
	}
	
	public Bitmap getBitmapImage()
	{
		try
		{
			if (!m_isValidImage)
				return null;
			
			return ConvertGrayScaletoRGB(mImageData, ImageWidth, ImageHeight);						              
		}
		catch (Exception ex)
		{
			SmufsLog.d(TAG,"Exception in getBitmapImage\n"+ex.getStackTrace().toString());
		    return null;
		}				
	}
	
	private Bitmap ConvertGrayScaletoRGB(byte[] greayscaledata, int Width,int Height) {
		try
		{				
			// Expands each gray byte to four: the first three repeat the gray value and the fourth
			// is opaque alpha, so gray 0x80 becomes 80 80 80 FF. Because the three colour bytes
			// are equal, their channel order does not matter.
			byte[] Bits = new byte[greayscaledata.length * 4];		
		    for (int i = 0; i < greayscaledata.length; i++) {
		        Bits[i * 4 + 2] =Bits[i * 4 + 1]=Bits[i * 4]= greayscaledata[i];
		        Bits[i * 4 + 3] = (byte) 0xFF;
		    }		    
		    Bitmap bm = Bitmap.createBitmap(Width, Height, Bitmap.Config.ARGB_8888);
		    // copyPixelsFromBuffer needs Width*Height*4 bytes, so a pixel array shorter than
		    // Width*Height makes it throw, and the catch returns null.
		    bm.copyPixelsFromBuffer(ByteBuffer.wrap(Bits));				
		    return  bm;						
		}
		catch (Exception ex)
		{
			SmufsLog.d(TAG,"in ConvertGrayScaletoRGB exception,"+ex.getMessage()+"\n"+ex.getStackTrace().toString());
		    return null;
		}	
    }

	protected void putWSQImage(byte[] buffer, int indexFrom, int length) {
	    try
	    {
	       
	    	// length is an end index into buffer, not a count: indexFrom 4 and length 104 copy the
	    	// 100 bytes buffer[4..103]. Every early return leaves all state unchanged.
	    	if (indexFrom >= length)
	    		return;
	    	
	        if (length - indexFrom > mImageData.length)
	        	return;
	        
	        if (indexFrom < 0 || length > buffer.length)
	        	return;
	        
	        // The WSQ copy is kept even if decoding fails, but the flag then goes false, so
	        // getWSQImage returns null instead of it.
	        wsqImagedata = new byte[length - indexFrom];
	        System.arraycopy( buffer, indexFrom, wsqImagedata, 0, length - indexFrom);	       	        
	        
	        byte[] decoded = wsq.wsqDecode(wsqImagedata);
	        // The decoded array replaces the pixel buffer itself rather than being copied into it.
	        if (decoded != null)
	            mImageData = decoded;
	        m_isValidImage = (decoded != null);
	    }
	    catch(Exception e){
	    	// malformed input leaves the image invalid, as a null decode does
	    	m_isValidImage = false;
	    }
	}


	/**
	 * As in putWSQImage, length is an end index, and the pixels are copied into the start of the
	 * image's buffer; a WSQ copy of the previous pixels is dropped.
	 */
	protected void putImage(byte[] buffer, int indexFrom, int length) {	
		try
		{			
			// Negative indexFrom or an end past the buffer are left to arraycopy, which throws;
			// the catch logs it and the flag and cache stay as they were.
			if (indexFrom >= length)
				return;
			if (length - indexFrom > mImageData.length)		    
			    return;
			
			SmufsLog.d(TAG,"Goimg to copy imager buffer, dstBufferSize="+mImageData.length+",srcBufferSize ="+buffer.length+",indexfrom="+indexFrom+",length="+length);		
			// A span shorter than the pixel buffer overwrites only its leading bytes; the rest
			// keep the earlier pixels.
			System.arraycopy(buffer, indexFrom, mImageData, 0, (length - indexFrom));
			wsqImagedata = null;
			m_isValidImage = true;
		}
		catch (Exception ex)
		{
			SmufsLog.d(TAG,"Exception in putImage"+ex.getMessage()+"\n"+ex.getStackTrace().toString());
		}
	}

}
