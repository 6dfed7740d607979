/*
 * Stand-in for the Bluetooth fingerprint scanner (a device, not part of this project): a simulated
 * scanner that answers the SDK's packet protocol over a Robolectric Bluetooth socket.
 */
package com.quatanex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.quatanex.wsqlib.wsqInterface;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;

/**
 * A scanner that a test or the example creates with a name and a MAC; it is bonded and named on
 * the default adapter, and keeps its property block, password and sensor power across
 * connections.
 */
public final class SimulatedScanner {
	public static final int IMAGE_WIDTH = 256;
	public static final int IMAGE_HEIGHT = 360;

	private static final Map<String, SimulatedScanner> scanners = new ConcurrentHashMap<String, SimulatedScanner>();

	private static final int SUCCESS = 0x90;
	private static final int INVALID_COMMAND = 0x92;
	private static final int INVALID_PASSWORD = 0x95;
	private static final int FINGER_NOT_PRESENT = 0x5a;
	private static final int SENSOR_NO_POWER = 0x5c;
	private static final int IMAGE_FOLLOWS = 0x31;
	private static final int MAX_IMAGE_BYTES = 30 * 1024;

	private final byte[] block = new byte[256];
	private volatile byte[] passwordHash;
	private volatile boolean sensorPowered;
	private volatile boolean sensorFault;
	private volatile byte[] finger; // the placed finger, compressed
	private volatile boolean inRange = true;
	private volatile BluetoothSocket link;
	private int nextSession = 0x1000;

	public SimulatedScanner(String name, String mac) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice device = adapter.getRemoteDevice(mac);
		shadowOf(device).setName(name);
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>(adapter.getBondedDevices());
		bonded.add(device);
		shadowOf(adapter).setBondedDevices(bonded);

		block[0] = (byte) 0xEA;
		block[1] = (byte) 0xEF;
		block[3] = 0x01; // product id
		block[5] = 21; // firmware 21.0
		block[7] = 2; // bootloader 2.1
		block[8] = 1;
		block[13] = 10; // auto-shutdown at 10 % battery
		block[31] = 1; // auto-connect-back on, attempts and frequency at their defaults
		block[161] = (byte) 0xFF;
		block[203] = (byte) 0xFF;
		byte[] address = macBytes(mac);
		System.arraycopy(address, 0, block, 41, 6);
		block[162] = (byte) 0xFF; // no auto-connect-back host yet
		putInt(163, 875); // state of charge in tenths of a percent
		putInt(167, 3900); // mV
		putInt(171, -250); // mA
		putInt(175, 250); // tenths of a degree
		putInt(179, 1800); // mAh
		putInt(183, 300); // minutes
		Arrays.fill(block, 187, 203, (byte) 0xFF);
		block[187] = 'Q';
		block[188] = 'N';
		block[189] = 'X';
		block[190] = 1;
		System.arraycopy(address, 0, block, 191, 6);
		block[204] = 2; // discharging
		block[205] = 1; // on battery
		scanners.put(mac.toUpperCase(), this);
	}

	/**
	 * Places a finger whose image is 256 x 360 gray pixels; its compressed copy must fit the 30 KB
	 * that the SDK buffers.
	 */
	public void placeFinger(byte[] grayImage) {
		if (grayImage.length != IMAGE_WIDTH * IMAGE_HEIGHT) throw new IllegalArgumentException("a 256x360 image is required");
		byte[] wsq = new wsqInterface().wsqEncode(grayImage, IMAGE_WIDTH, IMAGE_HEIGHT, 8, 500, 2.25f);
		if (wsq.length > MAX_IMAGE_BYTES) throw new IllegalArgumentException("the image does not compress under 30 KB");
		finger = wsq;
	}

	public void liftFinger() {
		finger = null;
	}

	/** The scanner stops answering; the link it had is lost for good. */
	public void goOutOfRange() {
		inRange = false;
		link = null;
	}

	public void comeBack() {
		inRange = true;
	}

	/** A faulty sensor: power-on is acknowledged, but the sensor stays off. */
	public void setSensorFault(boolean fault) {
		sensorFault = fault;
	}

	public void setFirmwareVersion(int major) {
		block[5] = (byte) major;
	}

	static BluetoothSocket connect(BluetoothDevice device) throws IOException {
		SimulatedScanner scanner = scanners.get(device.getAddress().toUpperCase());
		if (scanner == null) throw new IOException("no scanner at " + device.getAddress());
		return scanner.open();
	}

	private synchronized BluetoothSocket open() {
		BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
		ShadowBluetoothSocket shadow = shadowOf(socket);
		if (!inRange) {
			shadow.setConnectException(new IOException("read failed, socket might closed or timeout"));
			try {
				socket.close();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			return socket;
		}
		link = socket;
		String host = BluetoothAdapter.getDefaultAdapter().getAddress();
		if (host != null && BluetoothAdapter.checkBluetoothAddress(host)) {
			block[47] = 0x12; // enabled, SPP
			System.arraycopy(macBytes(host), 0, block, 48, 6);
			block[162] = 0;
		}
		Thread server = new Thread(() -> serve(socket, shadow.getOutputStreamSink(), shadow.getInputStreamFeeder()), "SimulatedScanner");
		server.setDaemon(true);
		server.start();
		return socket;
	}

	/**
	 * Serves one link from its connect to its close. The SDK writes without flushing, so a
	 * blocking read would answer late: poll instead.
	 */
	private void serve(BluetoothSocket socket, InputStream fromSdk, OutputStream toSdk) {
		ByteArrayOutputStream pending = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		try {
			for (int wait = 0; !socket.isConnected(); wait++) {
				if (wait > 1000) return;
				Thread.sleep(5);
			}
			while (true) {
				boolean open = socket.isConnected();
				int available = fromSdk.available();
				if (available == 0) {
					if (!open) return;
					Thread.sleep(2);
					continue;
				}
				pending.write(chunk, 0, fromSdk.read(chunk, 0, Math.min(available, chunk.length)));
				byte[] bytes = pending.toByteArray();
				int used = 0;
				while (bytes.length - used >= 16 && bytes.length - used >= getInt(bytes, used + 4)) {
					int total = getInt(bytes, used + 4);
					if (total < 16) throw new IOException("bad packet length " + total);
					if (link == socket && inRange) answer(Arrays.copyOfRange(bytes, used, used + total), toSdk);
					used += total;
				}
				pending.reset();
				pending.write(bytes, used, bytes.length - used);
			}
		} catch (IOException | InterruptedException e) {
			// the SDK closed its end of the link, or sent what is no packet
		}
	}

	private void answer(byte[] request, OutputStream out) throws IOException {
		byte command = request[0];
		byte number = request[1];
		int length = getInt(request, 8);
		byte[] data = length > 0 ? Arrays.copyOfRange(request, 20, 20 + length) : null;
		switch (command) {
			case 0x08: // open session
				if (passwordHash != null && !Arrays.equals(passwordHash, data)) {
					status(out, number, INVALID_PASSWORD);
				} else {
					int session = ++nextSession;
					send(out, 0x50, number, new byte[] {(byte) session, (byte) (session >> 8), (byte) (session >> 16), (byte) (session >> 24)});
				}
				break;
			case 0x10: // are you alive
				status(out, number, SUCCESS);
				break;
			case 0x11: // get properties
				byte[] properties;
				synchronized (block) {
					block[40] = (byte) (sensorPowered ? 1 : 0);
					block[206] = (byte) (passwordHash != null ? 1 : 0);
					properties = block.clone();
				}
				send(out, 0x54, number, properties);
				break;
			case 0x12: // set properties; sensor power and password stay the scanner's own
				if (data == null || data.length != block.length) {
					status(out, number, INVALID_COMMAND);
					break;
				}
				synchronized (block) {
					System.arraycopy(data, 0, block, 0, block.length);
				}
				status(out, number, SUCCESS);
				break;
			case 0x25:
			case 0x26: // sensor power on, off
				sensorPowered = command == 0x25 && !sensorFault;
				status(out, number, SUCCESS);
				break;
			case 0x06: // set password
				if (data != null) passwordHash = data;
				status(out, number, data == null ? INVALID_COMMAND : SUCCESS);
				break;
			case 0x07: // clear password
				if (passwordHash == null || !Arrays.equals(passwordHash, data)) {
					status(out, number, INVALID_PASSWORD);
				} else {
					passwordHash = null;
					status(out, number, SUCCESS);
				}
				break;
			case 0x15: // grab image
				sendImage(out, number);
				break;
			case 0x14: // shutdown: no answer, the scanner goes off
				goOutOfRange();
				break;
			default:
				status(out, number, INVALID_COMMAND);
		}
	}

	private void sendImage(OutputStream out, byte number) throws IOException {
		byte[] wsq = finger;
		if (!sensorPowered) {
			status(out, number, SENSOR_NO_POWER);
			return;
		}
		if (wsq == null) {
			status(out, number, FINGER_NOT_PRESENT);
			return;
		}
		status(out, number, IMAGE_FOLLOWS);
		int part = (wsq.length + 3) / 4;
		for (int i = 0; i < 4; i++) {
			int from = Math.min(i * part, wsq.length);
			send(out, 0x32 + i, (byte) (number + 1 + i), Arrays.copyOfRange(wsq, from, Math.min(from + part, wsq.length)));
		}
	}

	private static void status(OutputStream out, byte number, int status) throws IOException {
		send(out, 0xFD, number, new byte[] {(byte) status});
	}

	private static void send(OutputStream out, int command, byte number, byte[] data) throws IOException {
		byte[] packet = new byte[20 + data.length];
		packet[0] = (byte) command;
		packet[1] = number;
		setInt(packet, 4, packet.length);
		setInt(packet, 8, data.length);
		CRC32 crc = new CRC32();
		crc.update(data);
		setInt(packet, 16, (int) crc.getValue());
		System.arraycopy(data, 0, packet, 20, data.length);
		out.write(packet);
		out.flush();
	}

	private void putInt(int offset, int value) {
		setInt(block, offset, value);
	}

	private static void setInt(byte[] bytes, int offset, int value) {
		for (int i = 0; i < 4; i++)
			bytes[offset + i] = (byte) (value >> (8 * i));
	}

	private static int getInt(byte[] bytes, int offset) {
		return (bytes[offset] & 0xFF) | (bytes[offset + 1] & 0xFF) << 8 | (bytes[offset + 2] & 0xFF) << 16 | (bytes[offset + 3] & 0xFF) << 24;
	}

	private static byte[] macBytes(String mac) {
		byte[] bytes = new byte[6];
		String[] parts = mac.split(":");
		for (int i = 0; i < 6; i++)
			bytes[i] = (byte) Integer.parseInt(parts[i], 16);
		return bytes;
	}
}
