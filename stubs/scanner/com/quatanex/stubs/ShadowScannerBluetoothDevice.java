/*
 * Stand-in for the Bluetooth side of the scanner (a device, not part of this project): a
 * Robolectric shadow of BluetoothDevice whose createRfcommSocket, which Robolectric does not
 * shadow, hands back a socket that the simulated scanner at that address serves.
 */
package com.quatanex.stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;

@Implements(BluetoothDevice.class)
public class ShadowScannerBluetoothDevice extends ShadowBluetoothDevice {
	@RealObject
	private BluetoothDevice realDevice;

	/**
	 * The channel argument is ignored in this shadow, unlike Android's BluetoothDevice, whose
	 * createRfcommSocket makes a socket on the given RFCOMM channel.
	 */
	@Implementation
	protected BluetoothSocket createRfcommSocket(int channel) throws IOException {
		return SimulatedScanner.connect(realDevice);
	}
}
