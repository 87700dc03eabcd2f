/*
 * Drives CPenDroidService with a simulated pen. Over Bluetooth, the test accepts a connection on
 * the core's own server socket and writes framed packets into that socket's input; over USB, a
 * UsbDeviceConnection shadow hands queued payloads to bulkTransfer. Before each test the service
 * is created and bound, and status, BMP and raw image callbacks push into two blocking queues. The
 * tests poll those queues with timeouts, since the callbacks come from threads other than the
 * test's. Further tests cover Bluetooth on and off, pairing, teardown and re-initialisation, and
 * the settings rows that follow the pen.
 */
package com.gartenex.cpenservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.preference.Preference;
import android.os.RemoteException;

import com.gartenex.cpenaidl.ICPenBMPImageCallback;
import com.gartenex.cpenaidl.ICPenDroidService;
import com.gartenex.cpenaidl.ICPenDroidServiceCallback;
import com.gartenex.cpenaidl.ICPenRawImageCallback;
import com.gartenex.cpen.CPenCore;
import com.gartenex.cpen.devicecom.CPenDeviceCom;
import com.mitavik.mobile.ocr4.RecognitionLanguage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

/** The pen over Bluetooth and USB through CPenDroidService, played with packets in the image engine stand-in's format. */
@RunWith(RobolectricTestRunner.class)
public class PenServiceTest {
	/** Three columns of four pixels, top to bottom. */
	static final int[][] COLUMNS = { { 0, 255, 0, 255 }, { 255, 255, 255, 255 }, { 0, 0, 0, 128 } };

	/**
	 * Status callbacks as short strings in arrival order, such as "down 2" or "battery 80 1".
	 */
	final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
	/**
	 * For each scan, the BMP file arrives first as a byte[], then the raw image summary as a
	 * long[].
	 */
	final BlockingQueue<Object> images = new LinkedBlockingQueue<Object>();
	Application app;
	ServiceController<CPenDroidService> controller;
	ICPenDroidService service;
	/**
	 * Set by connectBluetoothPen to the feeder whose bytes the service reads as if the pen sent
	 * them.
	 */
	OutputStream pen;

	@Before
	public void bindService() throws RemoteException {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		app.getSharedPreferences("cpen_preferences", Context.MODE_PRIVATE).edit().putString("btn_action", "2").commit();
		Intent bind = new Intent(SettingsScreenTest.ACTION).setPackage(app.getPackageName());
		controller = Robolectric.buildService(CPenDroidService.class, bind).create();
		service = ICPenDroidService.Stub.asInterface(controller.get().onBind(bind));
		// Registering the binder lets a bindService with this intent, such as the settings
		// screen's, reach this same instance.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(app, CPenDroidService.class), service.asBinder());
		idle();
		service.registerCallback(new ICPenDroidServiceCallback.Stub() {
			public void BatteryInfo(String pct, String voltage) { events.add("battery " + pct + " " + voltage); }
			public void penDisconnected() { events.add("disconnected"); }
			public void penConnected() { events.add("connected"); }
			public void buttonDown(int type) { events.add("down " + type); }
			public void buttonUp() { events.add("up"); }
			public void textScanned(String text, String sep) { events.add("text " + text); }
			public void scanFail() { events.add("fail"); }
			public void scanStart() { events.add("start"); }
			public void scanStop() { events.add("stop"); }
		});
		service.registerBMPImageCallback(new ICPenBMPImageCallback.Stub() {
			public void newBMPImage(byte[] bmp) { images.add(bmp); }
		});
		service.registerRawImageCallback(new ICPenRawImageCallback.Stub() {
			public void newRawImage(byte[] raw, long width, long height, long bytew, long res) {
				// & 0xFF turns the signed bytes into 0 to 255 so they compare with the column
				// values.
				images.add(new long[] { width, height, bytew, res, raw.length, raw[4] & 0xFF, raw[14] & 0xFF });
			}
		});
	}

	@After
	public void destroyService() {
		controller.destroy();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	String nextEvent() throws InterruptedException {
		// Gives null after 10 seconds with no event, so a missing callback fails the next
		// assertEquals instead of hanging.
		return events.poll(10, TimeUnit.SECONDS);
	}

	String notification() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Throws if nothing was posted under that id.
		return shadowOf(nm).getNotification(666).tickerText.toString();
	}

	/** A payload as the image engine stand-in reads it: 4 reserved bytes, the message id, then the rest. */
	static byte[] payload(int id, int... rest) {
		// Six header bytes plus rest. The id goes little-endian into bytes 4 and 5, so 0x6000
		// gives 0x00 then 0x60, and each rest value keeps only its low byte.
		byte[] p = new byte[6 + rest.length];
		p[4] = (byte) id;
		p[5] = (byte) (id >> 8);
		for (int i = 0; i < rest.length; i++) {
			p[6 + i] = (byte) rest[i];
		}
		return p;
	}

	/** Sends one Bluetooth packet: type, sequence, length and checksum, each 16 bits little-endian, then the payload. */
	void send(byte[] payload, int checksumError) throws IOException {
		// The checksum is the sum of the unsigned payload bytes plus checksumError, cut to 16
		// bits, so a nonzero checksumError makes it wrong. For payload(1), whose bytes are
		// 0,0,0,0,1,0, the header bytes are 01 00 00 00 06 00 01 00.
		int sum = checksumError;
		for (byte b : payload) {
			sum += b & 0xFF;
		}
		int[] header = { 1, 0, payload.length, sum & 0xFFFF };
		for (int h : header) {
			pen.write(h & 0xFF);
			pen.write((h >> 8) & 0xFF);
		}
		pen.write(payload);
		pen.flush();
	}

	BluetoothSocket connectBluetoothPen() throws Exception {
		// Reaches the Bluetooth server socket through the service's static core, so the fields
		// m_cpen, m_devMgr, BTServer and m_server must keep these names.
		Object core = ReflectionHelpers.getStaticField(CPenDroidService.class, "m_cpen");
		Object btServer = ReflectionHelpers.getField(ReflectionHelpers.getField(core, "m_devMgr"), "BTServer");
		BluetoothServerSocket server = ReflectionHelpers.getField(btServer, "m_server");
		// deviceConnected completes the service's pending accept with a socket from a fake device.
		BluetoothSocket socket = shadowOf(server).deviceConnected(ShadowBluetoothDevice.newInstance("00:11:22:33:44:55"));
		pen = shadowOf(socket).getInputStreamFeeder();
		// Waiting for the connect callback makes sure the connection is set up before the caller
		// sends anything.
		assertEquals("connected", nextEvent());
		return socket;
	}

	/** A scan of COLUMNS, sent with the given sender, and the callbacks it gives. */
	void scanAndCheck(PacketSender sender) throws Exception {
		// Ids 1, 2 and 3 open a scan, carry one column each and close it; start follows id 1 and
		// stop follows id 3.
		sender.send(payload(1));
		assertEquals("start", nextEvent());
		for (int[] column : COLUMNS) {
			sender.send(payload(2, column));
		}
		sender.send(payload(3));
		assertEquals("stop", nextEvent());
		byte[] bmpFile = (byte[]) images.poll(10, TimeUnit.SECONDS);
		// The BMP is decoded back, and each pixel's red channel has to equal the gray value sent.
		Bitmap bmp = BitmapFactory.decodeByteArray(bmpFile, 0, bmpFile.length);
		assertEquals(3, bmp.getWidth());
		assertEquals(4, bmp.getHeight());
		for (int x = 0; x < 3; x++) {
			for (int y = 0; y < 4; y++) {
				assertEquals(COLUMNS[x][y], Color.red(bmp.getPixel(x, y)));
			}
		}
		// Rows are 4 bytes for 3 pixels, so index = y * 4 + x. That makes raw[4] = COLUMNS[0][1] =
		// 255 and raw[14] = COLUMNS[2][3] = 128, and 4 rows give 16 bytes.
		long[] raw = (long[]) images.poll(10, TimeUnit.SECONDS);
		// width, height, bytes per row, dpi, raw size, pixel (0, 1), pixel (2, 3)
		assertEquals("[3, 4, 4, 400, 16, 255, 128]", java.util.Arrays.toString(raw));
		idle(); // the OCR attempt's outcome
	}

	interface PacketSender {
		void send(byte[] payload) throws Exception;
	}

	@Test
	public void bluetoothPenConnectsReportsPressesScansAndGoesAway() throws Exception {
		assertTrue(service.isServiceOK());
		BluetoothSocket socket = connectBluetoothPen();
		assertTrue(service.isPenConnected());
		assertTrue(notification().endsWith(app.getString(R.string.connected)));
		// On connect the service writes two bytes to the pen, read here from the socket's output
		// sink.
		byte[] opening = new byte[2];
		shadowOf(socket).getOutputStreamSink().read(opening);
		assertEquals(32, opening[0]);
		assertEquals((byte) 0xBA, opening[1]);

		// a battery message with a wrong checksum and one shorter than 14 bytes are dropped
		send(payload(0x6000, 99, 0, 0, 0, 1, 0, 0, 0), 1);
		send(payload(0x6000, 50, 0, 0, 0, 1), 0);
		// 6 + 8 = 14 bytes, so this message is kept. Its first rest value arrives as the first
		// callback string and its fifth as the second.
		send(payload(0x6000, 80, 0, 0, 0, 1, 0, 0, 0), 0);
		assertEquals("battery 80 1", nextEvent());
		assertEquals("80", service.getBluetoothBatteryLevel());
		// A 0x7001 message raises no status callback, since the next event seen is the button
		// press.
		send(payload(0x7001, 0, 0), 0);

		// In id 4 messages, a last value of 1 is a press and 0 a release; the middle value arrives
		// as the button type.
		send(payload(4, 2, 1), 0);
		assertEquals("down 2", nextEvent());
		send(payload(4, 2, 0), 0);
		assertEquals("up", nextEvent());

		scanAndCheck(new PacketSender() {
			public void send(byte[] payload) throws Exception {
				PenServiceTest.this.send(payload, 0);
			}
		});

		// the OCR engine's licence check refuses, so recognition fails and no text is sent
		boolean failed = false;
		// The refused recognition sends no callback at all, otherwise "start" below would not be
		// the next event, so the failure is found in the engine's log.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MobileOcrEngine")) {
			failed |= item.msg.startsWith("Method: failed");
		}
		assertTrue(failed);

		// A scan with no columns gives start, stop and then fail.
		send(payload(1), 0);
		send(payload(3), 0);
		assertEquals("start", nextEvent());
		assertEquals("stop", nextEvent());
		assertEquals("fail", nextEvent());

		// An empty payload makes the service end the connection.
		send(new byte[0], 0);
		assertEquals("disconnected", nextEvent());
		assertFalse(service.isPenConnected());
		assertTrue(notification().endsWith(app.getString(R.string.disconnected)));
		// Nothing else may follow within 200 ms.
		assertNull(events.poll(200, TimeUnit.MILLISECONDS));
	}

	@Test
	public void coreClosesAfterItsPacketOpensAgainAndOutlivesAMissingLanguageAndACutPacket() throws Exception {
		// The latch shows the BMP callback has begun. The callback then sleeps 300 ms, so
		// unInitialize runs while the pen thread is still inside it.
		final CountDownLatch inCallback = new CountDownLatch(1);
		service.registerBMPImageCallback(new ICPenBMPImageCallback.Stub() {
			public void newBMPImage(byte[] bmp) {
				inCallback.countDown();
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
				}
				images.add(bmp);
			}
		});
		connectBluetoothPen();
		for (int id = 1; id <= 3; id++) {
			send(payload(id, COLUMNS[0]), 0);
		}
		assertTrue(inCallback.await(10, TimeUnit.SECONDS));
		CPenCore core = ReflectionHelpers.getStaticField(CPenDroidService.class, "m_cpen");
		// The poll below has no timeout, so it finds the image only if unInitialize returned after
		// the sleeping callback had finished.
		core.unInitialize();
		assertNotNull(images.poll()); // handed on before ImageLib and the pen were closed
		images.clear();
		// The first scan queued start and stop, and they are read only now.
		assertEquals("start", nextEvent());
		assertEquals("stop", nextEvent());
		send(new byte[0], 0); // the pen ends the old connection
		assertEquals("disconnected", nextEvent());

		// The same core comes up again with a new server socket, which connectBluetoothPen looks
		// up afresh.
		assertTrue(core.initialize(null, false, app));
		BluetoothSocket socket = connectBluetoothPen();
		// no dictionary for Danish: the recognition is refused and the scan still goes to the clients
		service.setOCRLangs(new String[] { String.valueOf(RecognitionLanguage.Danish.ordinal()) });
		for (int id = 1; id <= 3; id++) {
			send(payload(id, COLUMNS[0]), 0);
		}
		assertNotNull(images.poll(10, TimeUnit.SECONDS));
		// A button press after the refused recognition shows that the connection kept reading.
		send(payload(4, 2, 1), 0);
		assertEquals("start", nextEvent());
		assertEquals("stop", nextEvent());
		assertEquals("down 2", nextEvent());

		// the pen goes away in the middle of a packet: the connection is closed
		InputStream fromApp = shadowOf(socket).getOutputStreamSink();
		// Drops the two bytes written on connect, so the final read sees only what follows them.
		fromApp.skip(2);
		// A header announcing a 10-byte payload, each value low byte first, followed by only 3
		// bytes and then the end of the stream.
		for (int h : new int[] { 1, 0, 10, 0 }) {
			pen.write(h);
			pen.write(0);
		}
		pen.write(new byte[3]);
		pen.close();
		assertEquals("disconnected", nextEvent());
		// -1 shows the service closed its side of the socket.
		assertEquals(-1, fromApp.read());
	}

	/** Plays the pen's USB side: bulk IN transfers are served from a queue. */
	@Implements(UsbDeviceConnection.class)
	public static class PenOverUsb extends ShadowUsbDeviceConnection {
		/**
		 * Shared between the test and the shadow; each queued array is one transfer.
		 */
		static final BlockingQueue<byte[]> IN = new LinkedBlockingQueue<byte[]>();

		@Implementation
		protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
			try {
				byte[] data = IN.poll(timeout, TimeUnit.MILLISECONDS);
				if (data == null) {
					return -1;
				}
				System.arraycopy(data, 0, buffer, 0, data.length);
				return data.length;
			} catch (InterruptedException e) {
				return -1;
			}
		}
	}

	/** An attached USB device with one interface of a bulk IN and a bulk OUT endpoint. */
	static UsbDevice attachUsbDevice(int vendor, int product) {
		UsbInterface usbInterface = new UsbInterface(0, 0, "pen", 255, 0, 0);
		// Endpoint 0x81 has the direction bit set and is IN, and 0x02 is OUT. Type 2 is bulk with
		// 64-byte packets, and interface class 255 is vendor-specific.
		usbInterface.setEndpoints(new UsbEndpoint[] { new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x02, 2, 64, 0) });
		UsbConfiguration configuration = new UsbConfiguration(1, "pen", 0, 0);
		configuration.setInterfaces(new UsbInterface[] { usbInterface });
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", vendor, product, 0, 0, 0, "maker", "pen", "1",
				new UsbConfiguration[] { configuration }, "1", false, false, false, false, false)
				.build(new IUsbSerialReader.Stub() {
					public String getSerial(String packageName) { return "1"; }
				});
		Context context = RuntimeEnvironment.getApplication();
		// true grants permission, so the device can be opened without a prompt.
		shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
		return device;
	}

	@Test
	@Config(shadows = PenOverUsb.class)
	public void usbPenScans() throws Exception {
		// A vendor and product pair that the service accepts as a pen.
		UsbDevice device = attachUsbDevice(0xA93, 0x202);

		// connected follows only once the main looper runs.
		assertTrue(service.InitCPenCore(true));
		idle();
		assertEquals("connected", nextEvent());
		assertTrue(service.isServiceOK());
		scanAndCheck(new PacketSender() {
			public void send(byte[] payload) {
				PenOverUsb.IN.add(payload);
			}
		});
		// a Bluetooth open that fails after a USB session falls back to the attached pen
		CPenDeviceCom com = new CPenDeviceCom(new CPenCore());
		assertTrue(com.open(null, true, app));
		// Bluetooth support is switched off only around this open and is restored before the
		// detach.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		assertTrue(com.open(null, false, app));
		com.close();
		ShadowBluetoothAdapter.setIsBluetoothSupported(true);
		// Detaching the pen makes the service uninitialise.
		app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
		idle();
		assertFalse(service.isServiceOK());
	}

	@Test
	public void bluetoothOffUninitialisesAndOnInitialisesAgain() throws RemoteException {
		// The broadcasts take effect only when the main looper idles.
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
		idle();
		assertFalse(service.isServiceOK());
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		idle();
		assertTrue(service.isServiceOK());
	}

	@Test
	public void uninitializeCPenHostDisconnectsAndQueuesInitUnbindingTearsDown() throws Exception {
		// The disconnect arrives at once, but initialisation is queued on the main looper and runs
		// only at the idle; unbinding then tears the service down without one.
		service.uninitializeCPenHost();
		assertEquals("disconnected", nextEvent());
		assertFalse(service.isServiceOK());
		idle();
		assertTrue(service.isServiceOK());
		controller.get().onUnbind(new Intent(SettingsScreenTest.ACTION));
		assertFalse(service.isServiceOK());
	}

	@Test
	public void bluetoothPairBondsAFoundPen() throws RemoteException {
		service.BluetoothPair();
		service.BluetoothPair(); // asked twice: each search's receiver goes away at the end
		assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
		idle();
		assertEquals("Searching for C-pens...", notification());
		BluetoothDevice other = ShadowBluetoothDevice.newInstance("00:00:00:00:00:01");
		BluetoothDevice pen = ShadowBluetoothDevice.newInstance("00:00:00:00:00:02");
		BluetoothDevice older = ShadowBluetoothDevice.newInstance("00:00:00:00:00:03");
		shadowOf(older).setName("C-Pen 3.5");
		shadowOf(older).setCreatedBond(true);
		shadowOf(older).setBondState(BluetoothDevice.BOND_BONDED);
		// The already bonded device with the pen's name ends at BOND_NONE, so its bond is removed.
		// The found pen is bonded, and the device with another name is left alone.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(older));
		for (BluetoothDevice device : new BluetoothDevice[] { other, pen }) {
			shadowOf(device).setName(device == pen ? "C-Pen 3.5" : "Headset");
			// setCreatedBond(true) lets createBond succeed on the shadow device; the name decides
			// which device the service bonds.
			shadowOf(device).setCreatedBond(true);
			app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		}
		idle();
		assertEquals(BluetoothDevice.BOND_BONDED, pen.getBondState());
		assertEquals(BluetoothDevice.BOND_NONE, other.getBondState());
		assertEquals(BluetoothDevice.BOND_NONE, older.getBondState());
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		idle();
		assertTrue(shadowOf(app).getReceiversForIntent(new Intent(BluetoothDevice.ACTION_FOUND)).isEmpty());
	}

	@Test
	public void settingsRowsFollowThePen() throws Exception {
		app.getSharedPreferences("eula", Context.MODE_PRIVATE).edit().putBoolean("eula.accepted", true).commit();
		CPenDroidServiceSettings settings = Robolectric.buildActivity(CPenDroidServiceSettings.class).setup().get();
		idle();
		Preference status = settings.getPreferenceManager().findPreference("cpen_con_status_cat");
		Preference battery = settings.getPreferenceManager().findPreference("cpen_battery_status");
		assertEquals(app.getString(R.string.cpen_discon), status.getSummary());
		connectBluetoothPen();
		// Level 65, with the second field 0.
		send(payload(0x6000, 65, 0, 0, 0, 0, 0, 0, 0), 0);
		assertEquals("battery 65 0", nextEvent());
		// The idle lets the settings screen apply the connection and battery changes to its rows.
		idle();
		assertEquals(app.getString(R.string.cpen_con), status.getSummary());
		assertEquals("65", battery.getSummary());
	}
}
