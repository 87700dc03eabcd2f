/*
 * Tests the settings screen against a real CPenDroidService instance that Robolectric connects
 * whenever the screen binds. Before each test the service is built and created, and the shadow
 * application maps the bind intent to the binder that onBind returns; after each test the service
 * is destroyed. start() brings the activity to resumed and drains the main looper. The tests cover
 * the EULA dialog on first run, the stored acceptance, copying of preferences, the help link, the
 * pairing dialog after request code 911, and running with no service and no pen.
 */
package com.gartenex.cpenservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;


import com.gartenex.cpenwizard.ViewPagerStyle1Activity;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
	/**
	 * The bind action the screen uses; the last test marks it unbindable to run the screen without
	 * the service.
	 */
	static final String ACTION = "com.gartenex.cpenaidl.ICPenDroidService";
	private Application app;
	private ServiceController<CPenDroidService> service;

	/**
	 * Every bindService call with this intent now connects to this service's binder, so
	 * settings.mService can be checked after the EULA is accepted.
	 */
	@Before
	public void playTheSystem() {
		app = RuntimeEnvironment.getApplication();
		Intent bind = new Intent(ACTION).setPackage(app.getPackageName());
		service = Robolectric.buildService(CPenDroidService.class, bind).create();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(app, CPenDroidService.class), service.get().onBind(bind));
	}

	@After
	public void stopService() {
		service.destroy();
	}

	/**
	 * Drains the main looper after setup, so the checks see whatever the screen posted while
	 * starting.
	 */
	private CPenDroidServiceSettings start() {
		ActivityController<CPenDroidServiceSettings> c = Robolectric.buildActivity(CPenDroidServiceSettings.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return c.get();
	}

	@Test
	public void firstRunShowsEulaAcceptBindsServiceAndStartsWizard() throws Exception {
		CPenDroidServiceSettings settings = start();
		AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.eula_string), shadowOf(eula).getMessage().toString());
		eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(settings.mService);
		assertTrue(settings.mService.isServiceOK());
		// Acceptance is stored in the "eula" preferences under "eula.accepted", the flag the later
		// tests set up front.
		assertTrue(app.getSharedPreferences("eula", Context.MODE_PRIVATE).getBoolean("eula.accepted", false));
		// After acceptance the screen is expected to open the wizard.
		Intent wizard = shadowOf(app).getNextStartedActivity();
		assertEquals(ViewPagerStyle1Activity.class.getName(), wizard.getComponent().getClassName());
	}

	@Test
	public void refusingTheEulaClosesTheScreen() {
		CPenDroidServiceSettings settings = start();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(settings.isFinishing());
	}

	@Test
	public void acceptedEulaIsNotAskedAgain() {
		// With the flag already set the screen starts without asking, so no alert dialog exists.
		app.getSharedPreferences("eula", Context.MODE_PRIVATE).edit().putBoolean("eula.accepted", true).commit();
		start();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void changedListPreferenceIsCopiedAndMenuLanguageSwitches() {
		start();
		// The screen is expected to copy this list value from the default preferences into
		// "cpen_preferences"; commit writes synchronously, so the check can follow at once.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("txt_sep_action", "3").commit();
		assertEquals("3", app.getSharedPreferences("cpen_preferences", Context.MODE_PRIVATE).getString("txt_sep_action", null));
		// A menu_lang value of "6" is expected to switch the default locale to German.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("menu_lang", "6").commit();
		assertEquals(Locale.GERMAN, Locale.getDefault());
		// The default locale belongs to the whole JVM, so it is reset to keep it out of later
		// tests.
		Locale.setDefault(Locale.ENGLISH);
	}

	@Test
	public void helpOpensTheHelpPage() {
		CPenDroidServiceSettings settings = start();
		// Drops activities started during setup, so the next started activity is the one the help
		// click opens.
		shadowOf(app).clearNextStartedActivities();
		// Calls the preference's click listener directly instead of simulating a tap on the list
		// row.
		settings.getPreferenceManager().findPreference("help_pref").getOnPreferenceClickListener()
				.onPreferenceClick(settings.getPreferenceManager().findPreference("help_pref"));
		Intent help = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		assertEquals("http://www.scanpen.example/android", help.getDataString());
	}

	@Test
	public void pairingDialogOnlyWhenBluetoothWasSwitchedOn() {
		app.getSharedPreferences("eula", Context.MODE_PRIVATE).edit().putBoolean("eula.accepted", true).commit();
		CPenDroidServiceSettings settings = start();
		// A cancelled result for request 911 shows nothing; only RESULT_OK opens the dialog whose
		// positive button reads "Start pairing".
		settings.onActivityResult(911, Activity.RESULT_CANCELED, null);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		settings.onActivityResult(911, Activity.RESULT_OK, null);
		assertEquals("Start pairing", ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).getText());
	}

	@Test
	public void withoutTheServiceOrAPenNothingCrashesAndTheReceiversAreRegisteredOnceAndReleased() {
		app.getSharedPreferences("eula", Context.MODE_PRIVATE).edit().putBoolean("eula.accepted", true).commit();
		Intent removed = new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:x"));
		// The screen's bind attempt now fails, so mService stays unset for the rest of the test.
		shadowOf(app).declareActionUnbindable(ACTION);
		PenServiceTest.attachUsbDevice(0x1234, 0x202);
		ActivityController<CPenDroidServiceSettings> c = Robolectric.buildActivity(CPenDroidServiceSettings.class).setup();
		CPenDroidServiceSettings settings = c.get();
		assertNull(settings.mDevice); // the attached device is no pen
		// A second resume must not register the package-removed receiver again, so exactly one
		// stays registered.
		c.pause().resume();
		assertEquals(1, shadowOf(app).getReceiversForIntent(removed).size());

		// A detach broadcast, the pairing dialog and its button must all work without a service or
		// a pen.
		app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
		settings.onActivityResult(911, Activity.RESULT_OK, null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// After the full teardown the package-removed receiver must be unregistered.
		c.pause().stop().destroy();
		assertTrue(shadowOf(app).getReceiversForIntent(removed).isEmpty());
	}
}
