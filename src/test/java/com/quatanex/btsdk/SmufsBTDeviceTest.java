/*
 * Tests the Bluetooth SDK's SmufsBTDevice against a SimulatedScanner under Robolectric: connecting
 * by bonded name, reading properties, sensor power, synchronous and asynchronous scans, cancel,
 * password, settings and their limits, sleep and wakeup, drop detection and reconnect, and
 * connection errors. setUp gives the shadow adapter a fixed address, which the scanner reports
 * back as the connect-back address, and creates a fresh scanner; tearDown disconnects whatever
 * device a test left. Asynchronous results go to a Handler on the main looper, so the Recorder
 * must idle that looper itself while it waits.
 */
package com.quatanex.btsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.quatanex.btsdk.FingerImage.ImageCaptureStatus;
import com.quatanex.btsdk.SmufsBTDevice.Connection_Errors;
import com.quatanex.btsdk.SmufsBTDevice.DEVICE_CONNECTION_STATUS;
import com.quatanex.stubs.SimulatedScanner;
import com.quatanex.wsqlib.wsqInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SmufsBTDeviceTest {
    static final String NAME = "QNX-Scanner";
    static final String MAC = "00:11:22:AA:BB:CC";

    private SimulatedScanner scanner;
    private SmufsBTDevice device;

    /** Collects what the SDK sends to a Handler on the main looper. */
    static class Recorder extends Handler {
        /**
         * For a FingerImage message, seen holds its capture status, and otherwise the raw obj, so
         * await can look up either kind by value; messages keeps a copy of each Message at the
         * same index.
         */
        final List<Object> seen = new ArrayList<Object>();
        final List<Message> messages = new ArrayList<Message>();

        Recorder() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            seen.add(msg.obj instanceof FingerImage ? ((FingerImage) msg.obj).capture_Status : msg.obj);
            // Copies the message, because the looper recycles the original after handleMessage
            // returns.
            messages.add(Message.obtain(msg));
        }

        /** Runs the main looper until value has arrived. */
        Message await(Object value, long timeoutMs) throws InterruptedException {
            long end = System.currentTimeMillis() + timeoutMs;
            while (System.currentTimeMillis() < end) {
                // Messages posted to the main looper are only handled when the test idles it, so
                // the loop idles it, checks for the value and sleeps 20 ms until timeoutMs runs
                // out.
                shadowOf(Looper.getMainLooper()).idle();
                int index = seen.indexOf(value);
                if (index >= 0) return messages.get(index);
                Thread.sleep(20);
            }
            // Lists everything received, which shows what came instead of the expected value.
            throw new AssertionError(value + " not received; got " + seen);
        }
    }

    public static byte[] fingerImage() {
        byte[] image = new byte[256 * 360];
        for (int y = 0; y < 360; y++)
            for (int x = 0; x < 256; x++)
                image[y * 256 + x] = (byte) (((x + 2 * y) / 5) % 2 == 0 ? 0x30 : 0xD0 - y / 4);
        return image;
    }

    @Before
    public void setUp() {
        // readsTheDeviceProperties expects this address back, without colons, as the connect-back
        // address.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("02:00:00:12:34:56");
        scanner = new SimulatedScanner(NAME, MAC);
    }

    @After
    public void tearDown() {
        if (device != null) device.disconnect(false);
    }

    private SmufsBTDevice connect(String password, Handler handler) {
        // initialize finds the scanner by name and returns null on failure, leaving the reason in
        // the static getConnectionError.
        device = SmufsBTDevice.initialize(NAME, password, handler);
        return device;
    }

    @Test
    public void connectsToABondedScannerByName() {
        assertNotNull(connect(null, null));
        assertEquals(Connection_Errors.CONNECTION_SUCCESSFULL, SmufsBTDevice.getConnectionError());
        assertTrue(device.isConnected());
        // A second initialize with the same name returns the existing instance instead of opening
        // a new connection.
        assertSame(device, SmufsBTDevice.initialize(NAME, null, null));
    }

    @Test
    public void readsTheDeviceProperties() {
        DeviceProperties properties = connect(null, null).getProperties();
        assertEquals(21, properties.DeviceVersion1);
        // The MAC and the serial number both come back as the scanner's address in lowercase hex
        // without colons.
        assertEquals("001122aabbcc", properties.MAC_Address);
        assertEquals("001122aabbcc", properties.ProductSerialNumber);
        assertEquals(87.5f, properties.stateOfCharge, 0.01f);
        assertEquals(-250, properties.Current);
        assertEquals(DeviceProperties.SMUFS_PWRSOURCES.SMUFS_BATTERY, properties.powerSource);
        assertEquals(DeviceProperties.SMUFS_BATERRYSTATES.BATTERY_DISCHARGING, properties.batteryState);
        assertEquals(1, properties.FrequentBTList.size());
        assertEquals("020000123456", properties.Current_ConnectBack_MAC_Address);
        assertEquals(DeviceProperties.BTProtocol.SPP, properties.connectbackDeviceType);
        assertTrue(properties.AutoConnectBackFeature);
        assertEquals(5, properties.AutoConnectBackAttemptCount);
        assertEquals(3, properties.AutoConnectBackFrequency);
        assertFalse(properties.isSensorPowered);
        assertFalse(properties.ConnectionPasswordEnabled);
    }

    @Test
    public void powersTheSensorOnAndOff() {
        connect(null, null);
        assertTrue(device.StartSensorPower());
        assertTrue(device.getProperties().isSensorPowered);
        assertTrue(device.CloseSensorPower());
        assertFalse(device.getProperties().isSensorPowered);
    }

    @Test
    public void scansAFingerSynchronously() {
        byte[] finger = fingerImage();
        // The finger is placed before the scan, and the sensor must be powered, or getFingerScan
        // returns SENSOR_NO_POWER.
        scanner.placeFinger(finger);
        connect(null, null).StartSensorPower();

        // false makes the call synchronous: it blocks for up to 3000 ms and returns the finished
        // image, so no handler is needed.
        FingerImage image = device.getFingerScan(false, 3000, null);
        assertEquals(ImageCaptureStatus.IMAGE_CAPTURED, image.capture_Status);
        assertArrayEquals(finger, image.getGrayScaleImageData());
        assertArrayEquals(finger, new wsqInterface().wsqDecode(image.getWSQImage()));
        Bitmap bitmap = image.getBitmapImage();
        assertEquals(256, bitmap.getWidth());
        assertEquals(360, bitmap.getHeight());
        // Bitmap pixel (100,255) is row 255, column 100 of the byte array, and its red channel,
        // bits 16 to 23, carries that gray byte.
        assertEquals(finger[255 * 256 + 100] & 0xFF, (bitmap.getPixel(100, 255) >> 16) & 0xFF);

        // A second scan must give new pixels while the first FingerImage keeps its own.
        byte[] other = finger.clone();
        other[0] ^= 0x7F;
        scanner.placeFinger(other);
        assertArrayEquals(other, device.getFingerScan(false, 3000, null).getGrayScaleImageData());
        assertArrayEquals(finger, image.getGrayScaleImageData()); // the first image keeps its own pixels
    }

    @Test
    public void scansAFingerAsynchronously() throws Exception {
        scanner.placeFinger(fingerImage());
        connect(null, null).StartSensorPower();
        Recorder progress = new Recorder();

        // With true and a handler, the call returns at once with CAPTURING_ASYNC; the finished
        // FingerImage arrives later as a Message obj.
        assertEquals(ImageCaptureStatus.CAPTURING_ASYNC, device.getFingerScan(true, 5000, progress).capture_Status);
        Message done = progress.await(ImageCaptureStatus.IMAGE_CAPTURED, 10000);
        assertArrayEquals(fingerImage(), ((FingerImage) done.obj).getGrayScaleImageData());
        assertEquals(done.arg1, done.arg2);
        assertTrue(progress.seen.contains(ImageCaptureStatus.CAPTURING_ASYNC));
    }

    @Test
    public void cancelsAnAsynchronousScan() throws Exception {
        connect(null, null).StartSensorPower();
        Recorder progress = new Recorder();

        device.getFingerScan(true, 20000, progress);
        // Waiting for FINGER_NOT_ON_SENSOR ensures the background scan is running before the
        // synchronous requests, each of which must be refused.
        progress.await(ImageCaptureStatus.FINGER_NOT_ON_SENSOR, 5000);
        for (int request = 0; request < 3; request++) { // each one is let in between two single scans
            assertEquals(ImageCaptureStatus.ALREADY_CAPTURING, device.getFingerScan(false, 100, null).capture_Status);
            Thread.sleep(100); // the cancel is reported only once the next scan waits for the scanner's answer
        }
        device.cancelFingerScan();
        // The cancel is reported through the handler as USER_CANCELED_CAPTURE.
        progress.await(ImageCaptureStatus.USER_CANCELED_CAPTURE, 5000);
    }

    @Test
    public void cancelsASynchronousScan() throws Exception {
        connect(null, null).StartSensorPower();
        CompletableFuture<FingerImage> scan = CompletableFuture.supplyAsync(() -> device.getFingerScan(false, 10000, null));
        // The sleep lets the blocking scan start on the other thread; the cancel then makes it
        // return USER_CANCELED_CAPTURE well before its 10 s timeout.
        Thread.sleep(500);
        device.cancelFingerScan();
        assertEquals(ImageCaptureStatus.USER_CANCELED_CAPTURE, scan.get(5, TimeUnit.SECONDS).capture_Status);
    }

    @Test
    public void setsAndDisablesThePassword() {
        assertTrue(connect(null, null).setDevicePassword("secret7"));
        assertTrue(device.getProperties().ConnectionPasswordEnabled);
        // Disconnecting is needed so the next initialize opens a new connection instead of
        // returning the existing instance.
        device.disconnect(false);

        // With a password set, connecting with a wrong password or none returns null with
        // INVALID_PASSWORD.
        assertNull(connect("wrong-one", null));
        assertEquals(Connection_Errors.INVALID_PASSWORD, SmufsBTDevice.getConnectionError());
        assertNull(connect(null, null));
        assertEquals(Connection_Errors.INVALID_PASSWORD, SmufsBTDevice.getConnectionError());
        assertNotNull(connect("secret7", null));

        // Disabling needs the current password; after that, a connection without a password
        // succeeds again.
        assertFalse(device.disableDevicePassword("secret8"));
        assertTrue(device.disableDevicePassword("secret7"));
        device.disconnect(false);
        assertNotNull(connect(null, null));
        assertFalse(device.getProperties().ConnectionPasswordEnabled);
    }

    @Test
    public void writesSettingsToThePropertyBlock() {
        connect(null, null);
        // Each setter writes one field of the property block, which getProperties then reads back.
        assertTrue(device.setDeviceAutoShutdown(15));
        assertTrue(device.setDeviceAutoConnectFrequency(2));
        assertTrue(device.setDeviceAutoConnectCount(7));
        assertTrue(device.setAutoConnectFeature(false));
        assertTrue(device.setDeviceConnectedTimeout(600));
        assertTrue(device.setDeviceIdleTimeout(300));

        DeviceProperties properties = device.getProperties();
        assertEquals(15, properties.BatteryCutOff_Percentage);
        assertEquals(2, properties.AutoConnectBackFrequency);
        assertEquals(7, properties.AutoConnectBackAttemptCount);
        assertFalse(properties.AutoConnectBackFeature);
        assertEquals(600, properties.DeviceConnectedTimeout);
        assertEquals(300, properties.DeviceIdleTimeOutSec);
    }

    @Test
    public void sleepsWakesUpAndDisconnects() throws Exception {
        Recorder status = new Recorder();
        connect(null, null);
        // sleep drops the connection, and wakeup(null) has restored it by the time it returns.
        assertTrue(device.sleep());
        assertFalse(device.isConnected());
        assertTrue(device.wakeup(null));
        assertTrue(device.isConnected());

        device.sleep();
        // With a handler, wakeup reports DEVICE_CONNECTEDBACK once the device is reconnected.
        assertTrue(device.wakeup(status));
        status.await(DEVICE_CONNECTION_STATUS.DEVICE_CONNECTEDBACK, 5000);
        assertTrue(device.isConnected());

        assertTrue(device.disconnect(true));
        assertFalse(device.isConnected());
        // Cleared before the failing connect so tearDown does not disconnect again; after
        // disconnect(true), a new initialize by name returns null.
        device = null;
        assertNull(connect(null, null));
    }

    @Test
    public void wakeupTellsItsHandlerWhenTheScannerIsGone() throws Exception {
        connect(null, null).sleep();
        // wakeup still returns true with the scanner gone; the failure arrives later through the
        // handler as DEVICE_RECONNECTION_FAILED.
        scanner.goOutOfRange();
        Recorder status = new Recorder();
        assertTrue(device.wakeup(status));
        status.await(DEVICE_CONNECTION_STATUS.DEVICE_RECONNECTION_FAILED, 10000);
    }

    @Test
    public void disconnectsRightAfterACallThatOutlastsTheHeartbeat() throws Exception {
        connect(null, null).StartSensorPower();
        final boolean[] disconnected = new boolean[1];
        Thread caller = new Thread(() -> { // the same thread must take the lock straight back
            // No finger is placed, so the scan runs its full 3500 ms before disconnect is called.
            device.getFingerScan(false, 3500, null);
            disconnected[0] = device.disconnect(false);
        });
        caller.start();
        // A thread still alive after 10 s means disconnect did not return.
        caller.join(10000);
        boolean hung = caller.isAlive();
        if (hung) { // lets StopHeartbeat give up, so the suite goes on
            caller.interrupt();
            caller.join();
        }
        assertFalse("disconnect did not return", hung);
        assertTrue(disconnected[0]);
        assertFalse(device.isConnected());
        // Cleared so tearDown skips a second disconnect.
        device = null;
    }

    @Test
    public void reconnectsWhenTheScannerComesBack() throws Exception {
        Recorder status = new Recorder();
        connect(null, status);
        // The scanner leaves without a disconnect, so the SDK must notice the drop by itself; auto
        // connect-back is on by default, so the device reconnects once the scanner returns.
        scanner.goOutOfRange();

        status.await(DEVICE_CONNECTION_STATUS.DEVICE_CONNECTION_DROPPED, 20000);
        scanner.comeBack();
        status.await(DEVICE_CONNECTION_STATUS.DEVICE_CONNECTEDBACK, 20000);
        assertTrue(device.isConnected());
    }

    @Test
    public void makesEveryAttemptWhileTheScannerIsNotFound() throws Exception {
        Recorder status = new Recorder();
        connect(null, status).setDeviceAutoConnectCount(2);
        device.setDeviceAutoConnectFrequency(5);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>(adapter.getBondedDevices());
        // The scanner returns at once but is not bonded, so the first attempt cannot find it;
        // restoring the bond after 2.5 s lets a later attempt succeed.
        shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>()); // unpaired for the first attempt
        scanner.goOutOfRange();
        scanner.comeBack();

        status.await(DEVICE_CONNECTION_STATUS.DEVICE_CONNECTION_DROPPED, 20000);
        Thread.sleep(2500);
        shadowOf(adapter).setBondedDevices(bonded);
        status.await(DEVICE_CONNECTION_STATUS.DEVICE_CONNECTEDBACK, 20000);
        assertTrue(device.isConnected());
    }

    @Test
    public void givesTheSdkVersion() {
        assertEquals(0x02010014, connect(null, null).getSDKVersion());
    }

    @Test
    public void connectionErrorsTellWhy() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>(adapter.getBondedDevices());
        bonded.add(adapter.getRemoteDevice("00:11:22:AA:BB:00")); // bonded, its name not known yet
        shadowOf(adapter).setBondedDevices(bonded);
        // Initializing with a name that matches no bonded scanner fails with DEVICE_NOT_CONNECTED,
        // even with a nameless bonded device present.
        assertNull(SmufsBTDevice.initialize("Other-Scanner", null, null));
        assertEquals(Connection_Errors.DEVICE_NOT_CONNECTED, SmufsBTDevice.getConnectionError());

        // Firmware version 19 is refused, while the default version 21 seen in
        // readsTheDeviceProperties is accepted.
        scanner.setFirmwareVersion(19);
        assertNull(connect(null, null));
        assertEquals(Connection_Errors.INVALID_FIRMWARE_VERSION, SmufsBTDevice.getConnectionError());
    }

    @Test
    public void scanErrors() {
        connect(null, null);
        // Without sensor power a synchronous scan returns SENSOR_NO_POWER; an asynchronous scan
        // with no handler returns INVALID_CALLBACK_PROVIDED.
        assertEquals(ImageCaptureStatus.SENSOR_NO_POWER, device.getFingerScan(false, 1000, null).capture_Status);
        assertEquals(ImageCaptureStatus.INVALID_CALLBACK_PROVIDED, device.getFingerScan(true, 1000, null).capture_Status);

        device.StartSensorPower();
        // With power but no finger, the scan returns FINGERIMAGE_TIMEDOUT, and no sooner than its
        // 1500 ms.
        long start = System.currentTimeMillis();
        assertEquals(ImageCaptureStatus.FINGERIMAGE_TIMEDOUT, device.getFingerScan(false, 1500, null).capture_Status);
        assertTrue(System.currentTimeMillis() - start >= 1500);
    }

    @Test
    public void settingsOutOfRangeAreRefused() {
        connect(null, null);
        // Each of these values is refused and nothing is written; the refused five-character
        // password leaves password protection off.
        assertFalse(device.setDeviceAutoShutdown(21));
        assertFalse(device.setDeviceAutoConnectFrequency(6));
        assertFalse(device.setDeviceAutoConnectCount(0));
        assertFalse(device.setDeviceConnectedTimeout(179));
        assertFalse(device.setDeviceIdleTimeout(901));
        assertFalse(device.setDevicePassword("five5"));
        assertFalse(device.getProperties().ConnectionPasswordEnabled);
    }

    @Test
    public void aScannerThatStopsAnsweringIsReported() throws Exception {
        Recorder status = new Recorder();
        // With connect-back off, a drop is reported first as DEVICE_CONNECTION_DROPPED and then as
        // CAN_NOT_RECONNECT_AS_CONNECTBACK_DISABLED.
        connect(null, status).setAutoConnectFeature(false);
        scanner.goOutOfRange();
        status.await(DEVICE_CONNECTION_STATUS.CAN_NOT_RECONNECT_AS_CONNECTBACK_DISABLED, 20000);
        assertEquals(DEVICE_CONNECTION_STATUS.DEVICE_CONNECTION_DROPPED, status.seen.get(0));

        Recorder second = new Recorder();
        // The scanner comes back so the second connect succeeds; with connect-back on, 2 attempts
        // at frequency 1 and the scanner gone again, the retries end in
        // DEVICE_RECONNECTION_FAILED.
        scanner.comeBack();
        device.disconnect(false);
        connect(null, second).setAutoConnectFeature(true);
        device.setDeviceAutoConnectCount(2);
        device.setDeviceAutoConnectFrequency(1);
        scanner.goOutOfRange();
        second.await(DEVICE_CONNECTION_STATUS.DEVICE_RECONNECTION_FAILED, 20000);
    }
}
