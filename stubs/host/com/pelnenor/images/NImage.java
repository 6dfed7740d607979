/*
 * Stand-in for the host biometric SDK that loads this plug-in (not part of this project): only the
 * members that the plug-in and the example call.
 */
package com.pelnenor.images;

import android.graphics.Bitmap;

import com.pelnenor.lang.NObject;

import java.nio.ByteBuffer;

/**
 * An 8-bit gray image, rows stride bytes apart.
 */
public final class NImage extends NObject {
	private final int width;
	private final int height;
	private final int stride;
	private final byte[] pixels;

	private NImage(int width, int height, int stride, byte[] pixels) {
		this.width = width;
		this.height = height;
		this.stride = stride;
		this.pixels = pixels;
	}

	public static NImage fromData(NPixelFormat pixelFormat, int width, int height, int srcStride, int dstStride, ByteBuffer src) {
		if (pixelFormat != NPixelFormat.GRAYSCALE_8U) throw new UnsupportedOperationException(pixelFormat + " is not supported");
		if (srcStride < width || dstStride < width) throw new IllegalArgumentException("stride is less than width");
		byte[] pixels = new byte[dstStride * height];
		for (int y = 0; y < height; y++) {
			src.position(y * srcStride);
			src.get(pixels, y * dstStride, width);
		}
		return new NImage(width, height, dstStride, pixels);
	}

	/**
	 * The gray level of each pixel is its green channel: the scanner's bitmaps are gray
	 * (R = G = B).
	 */
	public static NImage fromBitmap(Bitmap bitmap) {
		if (bitmap == null) throw new NullPointerException("bitmap");
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] colors = new int[width * height];
		bitmap.getPixels(colors, 0, width, 0, 0, width, height);
		byte[] pixels = new byte[colors.length];
		for (int i = 0; i < colors.length; i++)
			pixels[i] = (byte) (colors[i] >> 8);
		return new NImage(width, height, width, pixels);
	}

	public int getWidth() { return width; }

	public int getHeight() { return height; }

	public int getStride() { return stride; }

	public byte[] getPixels() { return pixels.clone(); }
}
