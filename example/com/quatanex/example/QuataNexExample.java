/*
 * Runs the device-manager module end to end under Robolectric against a SimulatedScanner. It
 * grants the Bluetooth permission and sets the Android context, then plugs the module, prints its
 * description and connect parameters, connects through a property bag, captures one fingerprint,
 * saves it as a PNG, and finally disconnects and unplugs. The order matters: plug comes before
 * connect, every device call takes the handle from connectToDevice, and disconnect uses the same
 * caller pointer as connect. The capture can only finish because the preview callback places the
 * simulated finger once it sees an empty frame.
 */
package com.quatanex.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.pelnenor.beans.NParameterDescriptor;
import com.pelnenor.biometrics.NBiometricStatus;
import com.pelnenor.devices.fscanners.quatanex.NDMQuataNex;
import com.pelnenor.devices.impl.NDMDevice;
import com.pelnenor.devices.impl.NDMModuleV1Impl;
import com.pelnenor.images.NImage;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NModule;
import com.pelnenor.lang.NObject;
import com.pelnenor.util.NPropertyBag;
import com.quatanex.stubs.SimulatedScanner;
import com.sun.jna.Pointer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;

/**
 * Plays the device manager (the host) with the plug-in and a simulated scanner, under Robolectric:
 * mvn test -Dtest=QuataNexExample
 */
@RunWith(RobolectricTestRunner.class)
public class QuataNexExample {
	private static final String MAC = "00:1B:DC:0F:33:21";

	@Test
	public void run() throws Exception {
		// an installed app that holds the Bluetooth permission
		Application app = RuntimeEnvironment.getApplication();
		// plug throws SecurityException without the Bluetooth permission, and NullPointerException
		// when no context is set, so both are prepared before the module is touched.
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH);
		NCore.setContext(app);

		NModule about = NDMQuataNex.moduleOf();
		System.out.printf("Module %s (plug-in %s, %s) version %s, (c) %s%n", about.getName(), about.getPluginName(),
				about.getComponentCategory(), about.getVersion(), about.getCopyrightYears());
		NDMModuleV1Impl module = about.getInterface(NDMModuleV1Impl.class);
		System.out.println("Device types: " + module.getSupportedDeviceTypes() + ", connect supported: " + module.isConnectToDeviceSupported());
		module.plug(null);

		for (NParameterDescriptor parameter : module.getConnectToDeviceParameters())
			System.out.printf("Connect parameter %s: %s%s%n", parameter.getName(), parameter.getType().getSimpleName(),
					parameter.isOptional() ? ", optional" : "");

		// The scanner must exist and be in range before connecting; its MAC is the same one passed
		// below as the Mac parameter.
		SimulatedScanner scanner = new SimulatedScanner("QNX-0F3321", MAC);
		// Identifies the caller; disconnectFromDevice refuses any pointer other than the one that
		// connected.
		Pointer caller = new Pointer(1);
		NDMDevice device = module.connectToDevice(new NPropertyBag().set("Mac", MAC).set("Id", "0F3321").set("DisplayName", "Desk scanner"), caller);
		Pointer handle = device.getHandle();
		System.out.println("Connected: " + module.getDeviceId(handle) + " / " + module.getDeviceDisplayName(handle));

		byte[] finger = new byte[256 * 360];
		// Row-major 256x360 bytes in diagonal stripes six wide: x=0,y=0 gives (0/6)%2=0, so 0x40;
		// x=6,y=0 gives 1, so 0xC8; x=0,y=3 gives (6/6)=1, so 0xC8.
		for (int i = 0; i < finger.length; i++)
			finger[i] = (byte) (((i % 256 + i / 256 * 2) / 6) % 2 == 0 ? 0x40 : 0xC8);
		NImage[] images = new NImage[1];
		// automatic must be true, because a non-automatic capture throws
		// UnsupportedOperationException; the module fills images, whose length is passed as the
		// count.
		NBiometricStatus status = module.captureFScanner(handle, new NObject(), null, null, null, true, 10000, null, images, 1,
				(previewed, options, image, frameStatus, param) -> {
					System.out.println("Preview: " + frameStatus);
					// The first frames report OBJECT_NOT_FOUND, and placing the finger then lets a
					// later frame succeed; the status is returned as received.
					if (frameStatus == NBiometricStatus.OBJECT_NOT_FOUND) scanner.placeFinger(finger);
					return frameStatus;
				}, caller);
		// images[0] is only filled on a successful capture and stays null on CANCELED or TIMEOUT.
		NImage image = images[0];
		System.out.println("Capture: " + status + ", image " + image.getWidth() + "x" + image.getHeight());

		BufferedImage png = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
		// getPixels gives one byte per pixel in rows, which matches the TYPE_BYTE_GRAY raster, so
		// 256x360 means 92160 bytes copied as they are.
		png.getRaster().setDataElements(0, 0, image.getWidth(), image.getHeight(), image.getPixels());
		// Relies on the target directory existing, as it does during a Maven test run.
		File file = new File("target", "quatanex-capture.png");
		ImageIO.write(png, "png", file);
		System.out.println("Wrote " + file);

		module.disconnectFromDevice(handle, caller);
		module.unplug();
		System.out.println("Disconnected and unplugged");
	}
}
