/*
 * Robolectric tests drive BleBlueTooth through shadowed Bluetooth objects. Each test enables the
 * adapter, scans, and feeds advertisements into the scan callback BleBlueTooth registered. It then
 * connects by a listed name and reports a GATT service so the code can find its write and read
 * characteristics. Notifications and write results are injected through the GATT callback, and
 * each test checks what BleBlueTooth's static state and methods show afterwards.
 */
package com.norvira.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.pm.PackageManager;

import com.norvira.cpp.StartTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

/**
 * BleBlueTooth keeps its state, and the activity it was first handed, for the life of the process
 * (a test class's JVM), as on a phone: each test starts the app, then brings the link to the
 * state it needs.
 */
@RunWith(RobolectricTestRunner.class)
public class BleBlueToothTest {

	/**
	 * The tests give the write and read characteristics these UUIDs, and BleBlueTooth is expected
	 * to pick each one out by its string.
	 */
	private static final String WRITE = "0000ffe9-0000-1000-8000-00805f9b34fb";
	private static final String READ = "0000ffe4-0000-1000-8000-00805f9b34fb";

	private BluetoothAdapter adapter;

	/**
	 * Runs before every test. The launch sets AppActivity's context, and the adapter must be
	 * enabled for scan() to return true, as the first test shows by failing with it off.
	 */
	@Before
	public void startApp() {
		shadowOf(StartTest.launch().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
	}

	/** An advertisement record of the usual 31 bytes, holding the product id or not. */
	private static byte[] record(boolean product) {
		// A record of this length with 'L' and 'B' at indices 9 and 10 is listed by the scan,
		// while the same two bytes alone in a two-byte record are not.
		byte[] record = new byte[31];
		if (product) {
			record[9] = 'L';
			record[10] = 'B';
		}
		return record;
	}

	private BluetoothDevice advertise(String address, String name, byte[] record) {
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		// Delivers the advertisement straight into the one LE scan callback registered on the
		// adapter, with an RSSI of -60.
		shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -60, record);
		return device;
	}

	/** Scans, finds the robot, connects, and lets it come up with these characteristics. */
	private BluetoothGatt connectRobot(String address, String... uuids) {
		// Resets BleBlueTooth first, because its static state outlives each test within the same
		// JVM.
		BleBlueTooth.initParameters();
		assertTrue(BleBlueTooth.scan());
		BluetoothDevice robot = advertise(address, "Robot", record(true));
		assertTrue(BleBlueTooth.connect("Robot"));
		// The first GATT this device opened is the one connect() made, and each test uses its own
		// address so that list holds only that one.
		BluetoothGatt gatt = shadowOf(robot).getBluetoothGatts().get(0);
		BluetoothGattService service = new BluetoothGattService(
				UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		for (String uuid : uuids) {
			service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(uuid),
					BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		}
		// Services are added before the link is reported as up, so they are already there when
		// BleBlueTooth reacts to the connected state and looks for its characteristics.
		shadowOf(gatt).addDiscoverableService(service);
		shadowOf(robot).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		return gatt;
	}

	/**
	 * Fakes a notification from the robot: the read characteristic takes the value, and the GATT's
	 * registered callback is told it changed, as the stack would do.
	 */
	private static void notify(BluetoothGatt gatt, byte[] value) {
		BluetoothGattCharacteristic read = gatt.getServices().get(0).getCharacteristic(UUID.fromString(READ));
		read.setValue(value);
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, read, value);
	}

	@Test
	public void scanListsEachRobotOnceAndNumbersRepeatedNames() {
		BleBlueTooth.initParameters();
		shadowOf(adapter).setEnabled(false);
		assertFalse(BleBlueTooth.scan());
		shadowOf(adapter).setEnabled(true);
		assertTrue(BleBlueTooth.scan());

		advertise("00:00:00:00:00:01", "Robot", record(true));
		advertise("00:00:00:00:00:02", "Robot", record(true));
		advertise("00:00:00:00:00:02", "Robot", record(true));
		advertise("00:00:00:00:00:03", "Robot", record(true));
		advertise("00:00:00:00:00:04", "Speaker", record(false));
		advertise("00:00:00:00:00:05", "Short", new byte[] {'L', 'B'});
		// Address 02 advertised twice is listed once, and the three robots sharing a name come out
		// as Robot, Robot1 and Robot2. The speaker without the product bytes and the two-byte
		// record are left out. A set is compared since no order is asserted.
		assertEquals(new HashSet<>(Arrays.asList("Robot", "Robot1", "Robot2")),
				new HashSet<>(Arrays.asList(BleBlueTooth.getBluetooths())));

		BleBlueTooth.stopScan();
		// stopScan() must unregister the scan callback, leaving none on the adapter.
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
	}

	@Test
	public void connectFindsBothCharacteristicsAndIsReady() {
		// A name that was never advertised cannot be connected.
		assertFalse(BleBlueTooth.connect("Nobody"));
		connectRobot("00:00:00:00:00:11", WRITE, READ);
		assertTrue(BleBlueTooth.isConnectSuccess());
		assertEquals(WRITE, BleBlueTooth.gattCharacteristicWrite.getUuid().toString());
		assertEquals(READ, BleBlueTooth.gattCharacteristicRead.getUuid().toString());
	}

	@Test
	public void sendWritesTheZeroTerminatedMessageInSlices() {
		BluetoothGatt gatt = connectRobot("00:00:00:00:00:31", WRITE, READ);
		List<String> written = new ArrayList<>();
		// Swaps BleBlueTooth's callback for a recorder so each written value is captured as the
		// shadow reports the write.
		shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				written.add(new String(c.getValue()));
			}
		});
		BleBlueTooth.sendMessage("hello robot", 5);
		// "hello robot" is 11 characters plus a closing zero, which makes 12 bytes. These are cut
		// into slices of at most 5: "hello", " robo", then "t" with the zero.
		assertEquals(Arrays.asList("hello", " robo", "t\0"), written);

		written.clear();
		BleBlueTooth.sendMessage("hi", 20);
		// Three bytes fit in one 20-byte slice, so a single write carries "hi" and its zero.
		assertEquals(Arrays.asList("hi\0"), written);

		// With no write characteristic, sendMessage writes nothing, so the count stays at the
		// single write from before.
		BleBlueTooth.gattCharacteristicWrite = null;
		BleBlueTooth.sendMessage("hi", 20);
		assertEquals(1, written.size());
	}

	@Test
	public void aRejectedWriteIsTriedTenMoreTimesOneMillisecondApart() {
		BluetoothGatt gatt = connectRobot("00:00:00:00:00:41", WRITE, READ);
		// Every write now reports failure, so writeValue keeps trying until it gives up and
		// returns false.
		shadowOf(gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
		long start = System.nanoTime();
		assertFalse(BleBlueTooth.writeValue(new byte[] {1}));
		// At least 10 ms must pass, the least time that ten retries with a 1 ms pause between them
		// can take.
		assertTrue(System.nanoTime() - start >= 10_000_000L);
	}

	@Test
	public void receiveHandsOverWhatCameOnceUpToTheBufferSize() {
		BluetoothGatt gatt = connectRobot("00:00:00:00:00:51", WRITE, READ);
		notify(gatt, "ok".getBytes());
		notify(gatt, "!".getBytes());
		// The two notifications are joined in arrival order. Once handed over, the buffer is
		// empty, so the next call returns null.
		assertArrayEquals("ok!".getBytes(), BleBlueTooth.receiveMessage());
		assertNull(BleBlueTooth.receiveMessage());

		notify(gatt, new byte[2040]);
		byte[] last = new byte[20];
		Arrays.fill(last, (byte) 7);
		notify(gatt, last);
		byte[] received = BleBlueTooth.receiveMessage();
		// 2040 zero bytes and 20 sevens make 2060 bytes, but only 2048 come back, and the last of
		// them is a seven from the second notification.
		assertEquals(2048, received.length);
		assertEquals(7, received[2047]);
	}

	@Test
	public void disConnectClosesTheGattAndALaterSendDoesNotThrow() {
		BluetoothGatt gatt = connectRobot("00:00:00:00:00:71", WRITE, READ);
		BleBlueTooth.disConnect();
		// disConnect() must close the GATT, and the send afterwards only has to finish without
		// throwing.
		assertTrue(shadowOf(gatt).isClosed());
		BleBlueTooth.sendMessage("hi", 20);
	}

	@Test
	public void aLinkTheRobotDropsResetsSoOnlyARobotWithBothCharacteristicsIsReady() {
		BluetoothGatt gatt = connectRobot("00:00:00:00:00:81", WRITE, READ);
		assertTrue(BleBlueTooth.isConnectSuccess());
		// The robot dropping the link, rather than a call to disConnect(), causes the reset:
		// readiness goes false, the device list is emptied and the GATT is closed.
		shadowOf(gatt.getDevice()).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
		assertFalse(BleBlueTooth.isConnectSuccess());
		assertEquals(0, BleBlueTooth.getBluetooths().length);
		assertTrue(shadowOf(gatt).isClosed());
		// With the list empty, "Robot" is no longer a known name until a new scan finds it.
		assertFalse(BleBlueTooth.connect("Robot"));

		// A robot offering only the write characteristic connects but never becomes ready.
		connectRobot("00:00:00:00:00:82", WRITE);
		assertFalse(BleBlueTooth.isConnectSuccess());
	}
}
