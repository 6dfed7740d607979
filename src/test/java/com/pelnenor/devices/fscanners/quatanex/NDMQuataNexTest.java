/*
 * Tests the device-manager module against a SimulatedScanner under Robolectric: self-description,
 * plug and unplug, connect parameters, device description, capture, cancel, timeout, sensor
 * failure, disconnect rights and error reporting. For each test, setUp grants Bluetooth, sets the
 * context and builds a fresh scanner and module interface. connect() plugs and connects with the
 * shared CALLER, and capture() always passes that caller and images.length as the count. The
 * preview callback places a finger only after a frame reports none, which is what lets an
 * automatic capture reach OK.
 */
package com.pelnenor.devices.fscanners.quatanex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.pelnenor.beans.NParameterDescriptor;
import com.pelnenor.biometrics.NBiometricStatus;
import com.pelnenor.biometrics.NBiometricType;
import com.pelnenor.devices.NDeviceType;
import com.pelnenor.devices.impl.NDMDevice;
import com.pelnenor.devices.impl.NDMInterfaceV1;
import com.pelnenor.devices.impl.NDMModuleV1Impl;
import com.pelnenor.images.NImage;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NModule;
import com.pelnenor.lang.NObject;
import com.pelnenor.util.NPropertyBag;
import com.quatanex.btsdk.SmufsBTDeviceTest;
import com.quatanex.stubs.SimulatedScanner;
import com.sun.jna.Pointer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NDMQuataNexTest {
    static final String MAC = "00:11:22:AA:BB:CD";
    /**
     * Two distinct caller pointers, so the test can check that disconnect refuses a caller other
     * than the one that connected.
     */
    static final Pointer CALLER = new Pointer(0x1001);
    static final Pointer OTHER_CALLER = new Pointer(0x1002);

    /**
     * Every preview frame in arrival order; the capture test checks that the first one is blank
     * and the last one is the returned image.
     */
    private final List<NImage> previews = new ArrayList<NImage>();
    private SimulatedScanner scanner;
    private NDMModuleV1Impl module;
    /**
     * Set by connect(); tearDown uses it to drop the SDK connection even when a test fails
     * partway.
     */
    private NDMQuataNexDevice device;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH);
        NCore.setContext(app);
        scanner = new SimulatedScanner("QNX-Plugin", MAC);
        module = NDMQuataNex.moduleOf().getInterface(NDMModuleV1Impl.class);
    }

    @After
    public void tearDown() {
        // Disconnects through the SDK connection directly, so teardown needs no caller; this is
        // skipped when connect never ran or failed.
        if (device != null && device.device != null) device.device.disconnect(false);
        try {
            module.unplug();
        } catch (NullPointerException notPlugged) {
            // a test that did not plug
        }
    }

    private NDMQuataNexDevice connect() throws Exception {
        // plug must come before connectToDevice. Id and DisplayName come back prefixed with the
        // device make, so Id 7 gives "Quatanex 7".
        module.plug(null);
        NPropertyBag parameters = new NPropertyBag().set("Mac", MAC).set("Id", "7").set("DisplayName", "Front desk");
        // The cast relies on the module returning its own device type, whose device field gives
        // the tests the underlying SDK connection.
        device = (NDMQuataNexDevice) module.connectToDevice(parameters, CALLER);
        return device;
    }

    /** The host's preview: records each frame and places the finger once it has shown one without. */
    private NBiometricStatus preview(NDMDevice previewed, NObject options, NImage image, NBiometricStatus status, Pointer param) {
        previews.add(image);
        // Reuses SmufsBTDeviceTest.fingerImage so the captured pixels can be compared byte for
        // byte.
        if (status == NBiometricStatus.OBJECT_NOT_FOUND) scanner.placeFinger(SmufsBTDeviceTest.fingerImage());
        return status;
    }

    private NBiometricStatus capture(boolean automatic, int timeoutMs, NImage[] images, NDMInterfaceV1.FScannerPreview preview) {
        // Only automatic, timeout, images, count and preview vary; the other option arguments are
        // null, and every call uses CALLER.
        return module.captureFScanner(device.getHandle(), new NObject(), null, null, null, automatic, timeoutMs, null, images, images.length,
                preview, CALLER);
    }

    @Test
    public void moduleSaysWhatItIs() {
        NModule about = NDMQuataNex.moduleOf();
        assertEquals("NdmQuatanex", about.getName());
        assertEquals("Quatanex", about.getPluginName());
        assertEquals("Fingerprint Scanner", about.getComponentCategory());
        assertEquals("2015-2017", about.getCopyrightYears());
        assertEquals("10.0.0.0", about.getVersion());
        assertEquals(EnumSet.of(NDeviceType.FINGER_SCANNER), module.getSupportedDeviceTypes());
        assertTrue(module.isConnectToDeviceSupported());
    }

    @Test
    public void plugsAndUnplugs() throws Exception {
        connect();
        assertEquals(Arrays.asList(device), module.getDevices());
        // After unplug the device list is empty and the handle no longer resolves to an object;
        // plugging again does not bring the old device back.
        module.unplug();
        assertTrue(module.getDevices().isEmpty());
        assertNull(NObject.fromHandle(device.getHandle(), NDMQuataNexDevice.class));
        module.plug(null);
        assertTrue(module.getDevices().isEmpty());
    }

    @Test
    public void describesTheConnectParameters() {
        NParameterDescriptor[] parameters = module.getConnectToDeviceParameters();
        // Only Mac is required, which is why the error test can connect with Mac alone.
        assertEquals(3, parameters.length);
        assertEquals("Mac", parameters[0].getName());
        assertFalse(parameters[0].isOptional());
        assertEquals("Id", parameters[1].getName());
        assertTrue(parameters[1].isOptional());
        assertEquals("DisplayName", parameters[2].getName());
        assertTrue(parameters[2].isOptional());
        assertSame(String.class, parameters[0].getType());
    }

    @Test
    public void connectsByMacAndDescribesTheDevice() throws Exception {
        Pointer handle = connect().getHandle();
        assertTrue(device.device.isConnected());
        // The handle resolves back to the very same device object through NObject.fromHandle.
        assertSame(device, NObject.fromHandle(handle, NDMQuataNexDevice.class));
        assertEquals("Quatanex 7", module.getDeviceId(handle));
        assertEquals("Quatanex Front desk", module.getDeviceDisplayName(handle));
        assertEquals("Quatanex", module.getDeviceMake(handle));
        assertEquals(EnumSet.of(NDeviceType.FINGER_SCANNER), module.getDeviceType(handle));
        assertEquals(EnumSet.of(NBiometricType.FINGER), module.getBiometricDeviceBiometricType(handle));
    }

    @Test
    public void capturesAFingerprint() throws Exception {
        connect();
        NImage[] images = new NImage[1];
        assertEquals(NBiometricStatus.OK, capture(true, 10000, images, this::preview));

        // connect() never powered the sensor, so the automatic capture must have switched it on
        // itself.
        assertTrue(device.device.getProperties().isSensorPowered);
        byte[] blank = new byte[256 * 360];
        Arrays.fill(blank, (byte) 0xFF);
        // The first frame arrives before any finger is placed and is all 0xFF across its 256*360 =
        // 92160 bytes.
        assertArrayEquals(blank, previews.get(0).getPixels());
        // The returned image is the same object as the last preview frame, so the preview also
        // sees the final image.
        assertSame(images[0], previews.get(previews.size() - 1));
        assertEquals(256, images[0].getWidth());
        assertEquals(360, images[0].getHeight());
        assertArrayEquals(SmufsBTDeviceTest.fingerImage(), images[0].getPixels());
    }

    @Test
    public void cancelsARunningCaptureAndRefusesOthers() throws Exception {
        connect();
        assertThrows(UnsupportedOperationException.class, () -> capture(false, 10000, new NImage[1], this::preview));
        NImage[] images = new NImage[1];
        // The latch opens on the first preview frame, so the second capture is tried only once the
        // first is known to be running; no finger is placed, so that capture keeps running until
        // it is canceled.
        CountDownLatch running = new CountDownLatch(1);
        CompletableFuture<NBiometricStatus> result = CompletableFuture.supplyAsync(() -> capture(true, 10000, images, (d, o, image, status, p) -> {
            running.countDown();
            return status;
        }));
        assertTrue(running.await(10, TimeUnit.SECONDS));

        // A second capture on the same device is refused with IllegalStateException instead of
        // being queued.
        IllegalStateException busy = assertThrows(IllegalStateException.class, () -> capture(true, 10000, new NImage[1], this::preview));
        assertEquals("Scanner is already capturing", busy.getMessage());
        // Cancel makes the running capture return CANCELED and leaves images[0] null.
        module.cancelBiometricDevice(device.getHandle(), CALLER);
        assertEquals(NBiometricStatus.CANCELED, result.get(10, TimeUnit.SECONDS));
        assertNull(images[0]);
    }

    @Test
    public void aCaptureWithNoFingerEndsAtTheCallersTimeout() throws Exception {
        connect();
        NImage[] images = new NImage[1];
        long start = System.currentTimeMillis();
        // No finger is ever placed, so the capture lasts its full 3000 ms before returning
        // TIMEOUT; the 20 s get only guards the test.
        CompletableFuture<NBiometricStatus> result = CompletableFuture.supplyAsync(() -> capture(true, 3000, images, (d, o, image, status, p) -> status));
        assertEquals(NBiometricStatus.TIMEOUT, result.get(20, TimeUnit.SECONDS));
        assertTrue(System.currentTimeMillis() - start >= 3000);
        assertNull(images[0]);
    }

    @Test
    public void aSensorThatDoesNotPowerUpFailsTheCapture() throws Exception {
        // The fault is set before connecting, so the sensor power-up inside the capture fails.
        scanner.setSensorFault(true);
        connect();
        CompletableFuture<NBiometricStatus> result = CompletableFuture.supplyAsync(() -> capture(true, 10000, new NImage[1], this::preview));
        // The SDK status reaches the host as an exception whose message ends in the status name,
        // and CompletableFuture wraps it in ExecutionException.
        ExecutionException failed = assertThrows(ExecutionException.class, () -> result.get(20, TimeUnit.SECONDS));
        assertEquals("QuataNex error occured SENSOR_NO_POWER", failed.getCause().getMessage());
    }

    @Test
    public void disconnectsOnlyForTheCallerThatConnected() throws Exception {
        // Powering the sensor first lets the test check that disconnecting turns it off.
        connect().device.StartSensorPower();
        // A disconnect from another caller throws IllegalArgumentException and leaves the device
        // listed.
        assertThrows(IllegalArgumentException.class, () -> module.disconnectFromDevice(device.getHandle(), OTHER_CALLER));
        assertEquals(1, module.getDevices().size());

        module.disconnectFromDevice(device.getHandle(), CALLER);
        assertTrue(module.getDevices().isEmpty());
        assertFalse(device.device.getProperties().isSensorPowered);
    }

    @Test
    public void plugNeedsAContextAndTheBluetoothPermission() {
        NCore.setContext(null);
        NullPointerException noContext = assertThrows(NullPointerException.class, () -> module.plug(null));
        assertEquals("Android context is not set. Use NCore.setContext()", noContext.getMessage());

        Application app = RuntimeEnvironment.getApplication();
        // With a context set but the permission denied, plug throws SecurityException.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH);
        NCore.setContext(app);
        assertThrows(SecurityException.class, () -> module.plug(null));
    }

    @Test
    public void connectErrorsReachTheHost() {
        module.plug(null);
        // An empty Mac counts as not specified.
        RuntimeException noMac = assertThrows(RuntimeException.class, () -> module.connectToDevice(new NPropertyBag().set("Mac", ""), CALLER));
        assertEquals("mac is not specified in the parameters", noMac.getMessage());

        // With the scanner out of range, the connect fails with the UNKNOWN status and no device
        // is added.
        scanner.goOutOfRange();
        RuntimeException unreachable = assertThrows(RuntimeException.class, () -> module.connectToDevice(new NPropertyBag().set("Mac", MAC), CALLER));
        assertEquals("QuataNex error occured UNKNOWN", unreachable.getMessage());
        assertTrue(module.getDevices().isEmpty());
    }
}
