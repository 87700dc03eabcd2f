/*
 * Robolectric tests that start the info screens, the wizard and the OCR activity and check what
 * each does on launch. The EULA and read-me screens share one helper: it reads the newest alert
 * dialog, compares its message with a string resource, presses the positive button and expects the
 * activity to finish. The wizard test looks at the pager, its first fragment and the first log
 * line the host activity writes.
 */
package com.gartenex.cpenservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.gartenex.cpen.MitavikOcr;
import com.gartenex.cpenwizard.LayoutTwo;
import com.gartenex.cpenwizard.ViewPagerStyle1Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * Setup runs create, start and resume, so the screen's dialog is already up and is the latest
	 * one Robolectric recorded.
	 */
	private void assertShowsTextAndClosesOnButton(Class<? extends Activity> screen, int text) {
		Activity activity = Robolectric.setupActivity(screen);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(text), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs whatever the button click left queued on the main looper, so the finishing check
		// sees the activity's reaction to the click.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void eulaTextScreen() {
		assertShowsTextAndClosesOnButton(ShowEulaText.class, R.string.eula_string);
	}

	@Test
	public void readMeScreen() {
		assertShowsTextAndClosesOnButton(ShowReadMeText.class, R.string.about_pref);
	}

	@Test
	public void wizardShowsLayoutTwoAndItsHostReceivesZero() {
		// Clears earlier log entries so that get(0) below is the first line written while this
		// wizard starts.
		ShadowLog.clear();
		ViewPagerStyle1Activity wizard = Robolectric.setupActivity(ViewPagerStyle1Activity.class);
		shadowOf(Looper.getMainLooper()).idle();
		ViewPager pager = (ViewPager) wizard.findViewById(com.gartenex.cpenwizard.R.id.viewPager);
		assertEquals(1, pager.getAdapter().getCount());
		// "android:switcher:<pagerId>:<position>" is the tag FragmentPagerAdapter gives its
		// fragments, so this finds the fragment at position 0.
		assertTrue(wizard.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + pager.getId() + ":0") instanceof LayoutTwo);
		// The fragment is expected to pass 0 to its host right away, which the host logs under its
		// class name.
		assertEquals("onDataPass: 0", ShadowLog.getLogsForTag("ViewPagerStyle1Activity").get(0).msg);
	}

	@Test
	public void mitavikOcrStarts() {
		MitavikOcr activity = Robolectric.setupActivity(MitavikOcr.class);
		assertTrue(!activity.isFinishing());
	}
}
