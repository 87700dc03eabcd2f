/*
 * Robolectric tests for how the settings screen obtains the pen-ready keyboard, and for the
 * helpers behind it. Before each test, files under SERVER_ROOT are served by a local HTTP server,
 * the agreement is marked accepted and CPenDroidService is bound, so clicking the get_keyboard
 * preference runs the real flow. The package a test installs first decides the branch: with none,
 * the keyboard downloads at once; an older pen-ready version or a differently labelled keyboard
 * asks in a dialog first; the current version is launched. DownloadService, ReadXMLDocToString and
 * GetAPKFileInfo are also run directly.
 */
package com.gartenex.cpenservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.ResultReceiver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The pen-ready keyboard: its version, download, update and launch, against the vendor server stand-in served on 127.0.0.1:80. */
@RunWith(RobolectricTestRunner.class)
public class KeyboardTest {
	static final String KEYBOARD = "com.menny.android.anysoftkeyboard";
	static final File SERVER_ROOT = new File("stubs/vendor-server");
	static final File APK = new File(SERVER_ROOT, "pen/Android/keyboard/AnySoftKeyboard(CPen ready).apk");
	private HttpServer server;
	private Application app;
	private ServiceController<CPenDroidService> service;

	@Before
	public void serveVendorFiles() throws Exception {
		// Port 80 matches the port-less http urls requested in these tests, and a backlog of 0
		// asks for the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", exchange -> {
			File file = new File(SERVER_ROOT, exchange.getRequestURI().getPath());
			byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
			// A length of -1 means no body, used for the 404 and also for an existing empty file;
			// 0 would instead announce a chunked body.
			exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length > 0 ? body.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		app = RuntimeEnvironment.getApplication();
		// This is the same key as Eula's acceptance flag, so no agreement prompt sits above the
		// dialogs the tests look for.
		app.getSharedPreferences("eula", Context.MODE_PRIVATE).edit().putBoolean("eula.accepted", true).commit();
		Intent bind = new Intent(SettingsScreenTest.ACTION).setPackage(app.getPackageName());
		service = Robolectric.buildService(CPenDroidService.class, bind).create();
		// Registering the created service's binder makes the settings activity's bindService with
		// this intent reach this instance.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(app, CPenDroidService.class), service.get().onBind(bind));
	}

	@After
	public void stop() {
		server.stop(0);
		service.destroy();
	}

	/**
	 * Adds an installed package to the shadow package manager, with the keyboard's package name,
	 * the given version name and the label that getNameFromPackageName reports.
	 */
	private static void installKeyboard(String label, String version) {
		PackageInfo info = new PackageInfo();
		info.packageName = KEYBOARD;
		info.versionName = version;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = KEYBOARD;
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	private CPenDroidServiceSettings clickGetKeyboard() {
		// setup runs create, start and resume; the idle then runs what the activity posted to the
		// main looper before the click.
		CPenDroidServiceSettings settings = Robolectric.buildActivity(CPenDroidServiceSettings.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(app).clearNextStartedActivities();
		// The listener is called directly with a null preference, so it is expected not to use its
		// argument.
		settings.getPreferenceManager().findPreference("get_keyboard").getOnPreferenceClickListener()
				.onPreferenceClick(null);
		shadowOf(Looper.getMainLooper()).idle();
		return settings;
	}

	/** The next DownloadService start; the service bindings are skipped. */
	private Intent nextDownload() {
		Intent started;
		// Each call consumes entries from the started-service queue, so a second call sees only
		// starts after the one returned. null means none is left.
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			if (started.getComponent() != null
					&& DownloadService.class.getName().equals(started.getComponent().getClassName())) {
				return started;
			}
		}
		return null;
	}

	/** Runs the DownloadService that the settings started, as the system would. */
	private void runDownload(CPenDroidServiceSettings settings) {
		Intent download = nextDownload();
		// handleIntent runs onHandleIntent on the test thread, so the file is written before the
		// idle delivers whatever the receiver posted to the main looper.
		Robolectric.buildIntentService(DownloadService.class, download).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Checks that the latest dialog asks what the message starts with, and presses its positive button. */
	private static void acceptDialog(String messageStart) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Only the message prefix is compared, and a missing dialog makes this line throw.
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith(messageStart));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void withoutKeyboardItIsDownloadedAndOfferedForInstall() throws Exception {
		CPenDroidServiceSettings settings = clickGetKeyboard();
		// With nothing installed, the click shows the progress dialog and starts the download
		// without asking.
		assertTrue(settings.mProgressDialog.isShowing());
		runDownload(settings);
		// The saved name has a space before the parenthesis where the served file has none, so the
		// settings code chooses it rather than taking it from the url.
		File saved = new File(Environment.getExternalStorageDirectory(), "cpen/AnySoftKeyboard (CPen ready).apk");
		assertArrayEquals(Files.readAllBytes(APK.toPath()), Files.readAllBytes(saved.toPath()));
		// The finished download is handed on as a VIEW of the saved file with the package-archive
		// type, and nothing else is started.
		Intent install = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(Uri.fromFile(saved), install.getData());
		assertNull(shadowOf(settings).getNextStartedActivity());
	}

	@Test
	public void olderPenReadyKeyboardIsOfferedTheUpdate() {
		// Version 2 is below the 3 the server reports, so a confirmation comes before the
		// download.
		installKeyboard("AnySoftKeyboard (CPen ready)", "2");
		clickGetKeyboard();
		acceptDialog("There is a new version");
		assertNotNull(nextDownload());
	}

	@Test
	public void currentPenReadyKeyboardIsLaunched() {
		// Version 3 equals the served version, so the settings launch the package instead of
		// downloading it. The MAIN/LAUNCHER filter gives them an activity to resolve.
		installKeyboard("AnySoftKeyboard (CPen ready)", "3");
		ComponentName main = new ComponentName(KEYBOARD, KEYBOARD + ".Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
		CPenDroidServiceSettings settings = clickGetKeyboard();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(main, shadowOf(settings).getNextStartedActivity().getComponent());
	}

	@Test
	public void otherKeyboardIsUninstalledThenDownloaded() {
		// The package and version are the same, but the label lacks the pen-ready suffix. The
		// label alone makes it count as another keyboard that has to be removed first.
		installKeyboard("AnySoftKeyboard", "3");
		CPenDroidServiceSettings settings = clickGetKeyboard();
		acceptDialog("You must uninstall");
		Intent uninstall = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:" + KEYBOARD, uninstall.getDataString());
		// The download waits for the package-removed broadcast, which is sent by hand here and
		// delivered by the idle.
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + KEYBOARD)));
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(nextDownload());
	}

	@Test
	public void downloadServiceReports100OnceWhetherTheDownloadEndsOrFails() {
		final List<Integer> progress = new ArrayList<Integer>();
		// The second name has no file, so the server answers 404, getInputStream throws and only
		// the final 100 is reported.
		for (String name : new String[] { "AnySoftKeyboardVersion.xml", "missing.xml" }) {
			progress.clear();
			// With a null handler, the ResultReceiver calls onReceiveResult directly on the
			// service thread, so the asserts inside it fail the test straight away.
			Intent intent = new Intent(app, DownloadService.class)
					.putExtra("url", "http://127.0.0.1/pen/Android/keyboard/" + name)
					.putExtra("subDirectoryOnSdCard", "/dl/").putExtra("outputName", "v.xml").putExtra("type", 7)
					.putExtra("receiver", new ResultReceiver(null) {
						@Override
						protected void onReceiveResult(int resultCode, Bundle resultData) {
							assertEquals(8344, resultCode);
							assertEquals(7, resultData.getInt("type"));
							progress.add(resultData.getInt("progress"));
						}
					});
			Robolectric.buildIntentService(DownloadService.class, intent).create().handleIntent();
			assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
			// Exactly one 100 shows that the total < fileLength guard kept it out of the loop's
			// reports.
			assertEquals(1, Collections.frequency(progress, 100));
		}
		// The failing run throws before opening its output, so v.xml still holds the first
		// download.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "dl/v.xml").length() > 0);
	}

	@Test
	public void keyboardVersionIsReadFromTheServer() {
		final int[] sent = new int[2];
		Intent intent = new Intent().putExtra("url", "http://download.vendor.example/pen/Android/keyboard/AnySoftKeyboardVersion.xml")
				.putExtra("receiver", new ResultReceiver(null) {
					@Override
					protected void onReceiveResult(int resultCode, Bundle resultData) {
						sent[0] = resultCode;
						sent[1] = resultData.getInt("keyboardVersion");
					}
				});
		Robolectric.buildIntentService(ReadXMLDocToString.class, intent).create().handleIntent();
		assertEquals(ReadXMLDocToString.KEYBOARD_VERSION, sent[0]);
		// 3 is the version in the served version file, the same as the served archive's.
		assertEquals(3, sent[1]);
	}

	@Test
	public void missingOrNonNumericVersionGivesZero() throws Exception {
		ReadXMLDocToString reader = new ReadXMLDocToString("");
		File xml = File.createTempFile("version", ".xml");
		// A document without a version element and one whose version is not an integer both read
		// as 0.
		for (String doc : new String[] { "<keyboard><name>3</name></keyboard>", "<keyboard><version>3.1</version></keyboard>" }) {
			try (FileWriter w = new FileWriter(xml)) {
				w.write(doc);
			}
			assertEquals(0, reader.GetKeyboardVersionFromServer(xml.toURI().toString()));
		}
		xml.delete();
	}

	@Test
	public void apkAndPackageVersionsAndNames() {
		GetAPKFileInfo info = new GetAPKFileInfo();
		// Versions are read from the archive file, giving 0 for a missing path or a file that is
		// not an archive. By package name, the results are 0 and "(unknown)" until the package is
		// installed, then the numeric version name and the label.
		assertEquals(3, info.checkVersionFromFile(APK.getAbsolutePath(), app));
		assertEquals(0, info.checkVersionFromFile("/no/such.apk", app));
		assertEquals(0, info.checkVersionFromFile(new File(SERVER_ROOT, "pen/Android/keyboard/AnySoftKeyboardVersion.xml").getPath(), app));
		assertEquals(0, info.checkVersionFromPackageName(KEYBOARD, app));
		assertEquals("(unknown)", info.getNameFromPackageName(KEYBOARD, app));
		installKeyboard("AnySoftKeyboard (CPen ready)", "2");
		assertEquals(2, info.checkVersionFromPackageName(KEYBOARD, app));
		assertEquals("AnySoftKeyboard (CPen ready)", info.getNameFromPackageName(KEYBOARD, app));
	}
}
