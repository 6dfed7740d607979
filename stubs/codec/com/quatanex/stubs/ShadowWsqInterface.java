/*
 * Stand-in for the scanner maker's native WSQ codec, libsmufswsq (outside code that can't be had
 * here): a Robolectric shadow of wsqInterface that compresses the gray pixels losslessly with
 * java.util.zip instead of WSQ.
 */
package com.quatanex.stubs;

import com.quatanex.wsqlib.wsqInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * The encoded form is the width and height (two bytes each, big-endian), then the deflated
 * pixels.
 */
@Implements(wsqInterface.class)
public class ShadowWsqInterface {

	/**
	 * samplingPixelsPerInch and bitrate are ignored by this stub, unlike a WSQ encoder, where the
	 * bitrate sets how much detail is dropped to reach the wanted compression.
	 */
	@Implementation
	protected byte[] wsqEncode(byte[] imageData, int imageWidth, int imageHeight, int nPixelDepth, int samplingPixelsPerInch, float bitrate) {
		if (imageData == null || nPixelDepth != 8 || imageData.length < imageWidth * imageHeight) return null;
		Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
		deflater.setInput(imageData, 0, imageWidth * imageHeight);
		deflater.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(imageWidth >> 8);
		out.write(imageWidth);
		out.write(imageHeight >> 8);
		out.write(imageHeight);
		byte[] chunk = new byte[8192];
		while (!deflater.finished())
			out.write(chunk, 0, deflater.deflate(chunk));
		deflater.end();
		return out.toByteArray();
	}

	/**
	 * Null for bytes that are not a whole encoded image.
	 */
	@Implementation
	protected byte[] wsqDecode(byte[] wsqData) {
		if (wsqData == null || wsqData.length < 4) return null;
		ByteBuffer header = ByteBuffer.wrap(wsqData);
		byte[] pixels = new byte[(header.getShort() & 0xFFFF) * (header.getShort() & 0xFFFF)];
		Inflater inflater = new Inflater();
		inflater.setInput(wsqData, 4, wsqData.length - 4);
		try {
			int length = inflater.inflate(pixels);
			return length == pixels.length && inflater.finished() ? pixels : null;
		} catch (DataFormatException e) {
			return null;
		} finally {
			inflater.end();
		}
	}
}
