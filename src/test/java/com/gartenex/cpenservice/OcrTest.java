/*
 * Robolectric tests for the service's text recognition: the OCR-B binder, the ESRBeleg line check,
 * how the chosen OCR language reaches the engine's scan settings, and how the recognition Manager
 * copes with a language that has no dictionary. Services are bound by calling onBind with an
 * intent naming the AIDL interface. Engine state is read from the service's static m_cpen core
 * after create has set it up.
 */
package com.gartenex.cpenservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.gartenex.cpen.CPenCore;
import com.gartenex.cpen.CTMobileOcrEngine;
import com.gartenex.cpen.MobileOcrLanguages;
import com.gartenex.cpenaidl.ICPenDroidService;
import com.gartenex.cpenaidl.IOcrBService;
import com.mitavik.mobile.ocr4.Manager;
import com.mitavik.mobile.ocr4.RecognitionLanguage;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.util.EnumSet;

import junit.framework.AssertionFailedError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class OcrTest {
	/**
	 * A line the check accepts; the tests below change one digit or drop the last part to make it
	 * fail.
	 */
	static final String ESR_LINE = "0100003949753>120000000000234478943216899+ 010001628>";

	@Test
	public void doOcrReadsAnOcrBLine() throws Exception {
		String text = "0100003949753>";
		BufferedImage image = new BufferedImage(480, 100, BufferedImage.TYPE_BYTE_GRAY);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 480, 100);
		g.setColor(Color.BLACK);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setFont(new Font("DejaVu Sans Mono", Font.PLAIN, 40));
		g.drawString(text, 40, 65);
		// TYPE_BYTE_GRAY stores one byte per pixel without padding, so this is 100 rows of 480
		// bytes, 48000 in all.
		byte[] rows = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();

		Intent bind = new Intent(IOcrBService.class.getName());
		ServiceController<CPenDroidService> controller = Robolectric.buildService(CPenDroidService.class, bind).create();
		IOcrBService ocrB = IOcrBService.Stub.asInterface(controller.get().onBind(bind));
		assertEquals(text, ocrB.doOcr(rows, 480, 100, 480, 400));
		// The same proxy still answers after onUnbind, but with the not-initialised text, so
		// unbinding shuts the OCR-B engine down.
		controller.get().onUnbind(bind);
		assertEquals("OcrB not initialized", ocrB.doOcr(rows, 480, 100, 480, 400));
		controller.destroy();
	}

	@Test
	public void esrCheck() {
		// 1 accepts and 0 rejects. A shorter first part is accepted, while a changed digit in
		// either part, a missing last part or an empty line gives 0.
		assertEquals(1, ESRBeleg.isESROK(ESR_LINE));
		assertEquals(1, ESRBeleg.isESROK("011>120000000000234478943216899+ 010001628>"));
		assertEquals(0, ESRBeleg.isESROK(ESR_LINE.replace("6899+", "6898+")));
		assertEquals(0, ESRBeleg.isESROK("0100003949752>120000000000234478943216899+ 010001628>"));
		assertEquals(0, ESRBeleg.isESROK("0100003949753>120000000000234478943216899+"));
		assertEquals(0, ESRBeleg.isESROK(""));
	}

	@Test
	public void ocrLanguageChoiceSetsScanSettings() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The stored language code is read when the service creates its core, and this code turns
		// the Asian deskew setting on.
		app.getSharedPreferences("cpen_preferences", Context.MODE_PRIVATE).edit().putString("ocr_lang", "68").commit();
		Intent bind = new Intent(ICPenDroidService.class.getName());
		ServiceController<CPenDroidService> controller = Robolectric.buildService(CPenDroidService.class, bind).create();
		ICPenDroidService service = ICPenDroidService.Stub.asInterface(controller.get().onBind(bind));
		ShadowLooper.idleMainLooper();
		assertTrue(service.isServiceOK());
		assertEquals(1, asianDeskew());
		// setOCRLangs applies at once and turns the setting off; settingsUpdated rereads the
		// stored code and turns it back on.
		service.setOCRLangs(new String[] { "15", "20" });
		assertEquals(0, asianDeskew());
		service.settingsUpdated();
		assertEquals(1, asianDeskew());
		assertArrayEquals(new String[] { "English", "German", "French", "Italian", "Spanish", "Swedish", "Korean" },
				service.getAvailableOCRLangs());
		ShadowLooper.idleMainLooper();
		controller.destroy();
	}

	@Test
	public void unreadableStoredLanguageFailsTheInit() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("cpen_preferences", Context.MODE_PRIVATE).edit()
				.putString("ocr_lang", "x").commit();
		Intent bind = new Intent(ICPenDroidService.class.getName());
		ServiceController<CPenDroidService> controller = Robolectric.buildService(CPenDroidService.class, bind).create();
		ICPenDroidService service = ICPenDroidService.Stub.asInterface(controller.get().onBind(bind));
		ShadowLooper.idleMainLooper();
		assertFalse(service.isServiceOK());
		controller.destroy();
	}

	@Test
	public void aRefusedLanguageLeavesNoRunAndALateResultAfterDestroyIsDropped() throws Exception {
		Manager manager = Manager.instance(RuntimeEnvironment.getApplication().getAssets(), new String[] { "key" });
		Bitmap image = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		CTMobileOcrEngine callback = new CTMobileOcrEngine();
		manager.setLanguages(EnumSet.of(RecognitionLanguage.Danish)); // no dictionary shipped
		// Both entry points are tried. A refusal may surface as AssertionFailedError, which is
		// ignored, and either way no run may be left in progress.
		for (int card = 0; card < 2; card++) {
			try {
				if (card == 0) {
					manager.recognizeImage(image, callback);
				} else {
					manager.recognizeBusinessCard(image, callback);
				}
			} catch (AssertionFailedError refused) {
			}
			assertFalse(manager.isRecognitionInProgress());
		}
		manager.setLanguages(EnumSet.of(RecognitionLanguage.English));
		// English has a dictionary, so this run does start; the loop waits until it ends away from
		// the test thread.
		manager.recognizeImage(image, callback);
		while (manager.isRecognitionInProgress()) {
			Thread.sleep(10);
		}
		// Destroying before the idle is the point of this step: the result is delivered afterwards
		// and has to be dropped without throwing.
		Manager.destroyInstance();
		ShadowLooper.idleMainLooper(); // the run's failure message reaches the destroyed manager
	}

	/** The engine's current Asian deskew setting, as a new scan settings record copies it. */
	private static int asianDeskew() {
		CPenCore core = ReflectionHelpers.getStaticField(CPenDroidService.class, "m_cpen");
		// Each record made here is destroyed again before returning.
		long settings = core.CreateScanSettings();
		int deskew = core.GetAdjustDeskewForAsianCharacters(settings);
		core.DestroyScanSettings(settings);
		return deskew;
	}

	@Test
	public void languagesByNameAndShippedDictionaries() {
		// Languages maps display names to RecognitionLanguage ordinals and gives null for an
		// unknown name.
		assertEquals(Integer.valueOf(15), MobileOcrLanguages.Languages.get("English"));
		assertEquals(Integer.valueOf(RecognitionLanguage.Korean.ordinal()), MobileOcrLanguages.Languages.get("Korean"));
		assertNull(MobileOcrLanguages.Languages.get("Klingon"));
		Manager manager = Manager.instance(RuntimeEnvironment.getApplication().getAssets(), new String[0]);
		EnumSet<RecognitionLanguage> available = manager.getAvailableDictionaryLanguages();
		Manager.destroyInstance();
		assertTrue(available.containsAll(EnumSet.of(RecognitionLanguage.English, RecognitionLanguage.Swedish, RecognitionLanguage.Korean)));
		// Danish has no dictionary in the assets, which the refusal tests rely on.
		assertFalse(available.contains(RecognitionLanguage.Danish));
	}
}
