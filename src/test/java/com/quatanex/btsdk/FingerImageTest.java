/*
 * Tests FingerImage's conversions between raw 256x360 grayscale pixels and WSQ data through
 * wsqInterface. The first test feeds bytes that do not decode and checks that the image is
 * invalid, with no pixels and no bitmap; it then checks that a fresh image decodes a real encoding
 * back to the exact pixels. The second checks that putting new pixels replaces the stored WSQ
 * copy.
 */
package com.quatanex.btsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.quatanex.wsqlib.wsqInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FingerImageTest {

    @Test
    public void undecodableImageDataLeavesTheImageInvalidAndLaterImagesWhole() {
        FingerImage image = new FingerImage();
        image.putWSQImage(new byte[] {1, 1, 0, 1, 9, 9, 9}, 0, 7);
        assertFalse(image.isValidImage());
        assertNull(image.getGrayScaleImageData());
        assertNull(image.getBitmapImage());

        byte[] pixels = SmufsBTDeviceTest.fingerImage();
        // Encoded as 256x360 at 8 bits per pixel; the assertion expects the decoded bytes to equal
        // the input exactly.
        byte[] wsq = new wsqInterface().wsqEncode(pixels, 256, 360, 8, 500, 2.25f);
        image = new FingerImage();
        image.putWSQImage(wsq, 0, wsq.length);
        assertArrayEquals(pixels, image.getGrayScaleImageData());
    }

    @Test
    public void newPixelsGetANewWSQCopy() {
        byte[] first = SmufsBTDeviceTest.fingerImage();
        byte[] second = first.clone();
        // XOR with 0x7F changes byte 0, so a stale encoding would decode to the first pixels and
        // fail.
        second[0] ^= 0x7F;
        FingerImage image = new FingerImage();
        image.putImage(first, 0, first.length);
        assertArrayEquals(first, new wsqInterface().wsqDecode(image.getWSQImage()));
        image.putImage(second, 0, second.length);
        assertArrayEquals(second, new wsqInterface().wsqDecode(image.getWSQImage()));
    }
}
