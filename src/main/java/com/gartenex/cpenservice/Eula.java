/*
 * Shows modal dialogs that cannot be cancelled: a one-time agreement prompt gated by a boolean in
 * the caller's preferences, and plain views of the agreement and readme text. Accepting commits
 * the flag before notifying an activity that implements OnEulaAgreedTo, so later show calls return
 * at once. Refusing the agreement, or closing a text view, finishes the activity.
 */
package com.gartenex.cpenservice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;

/**
 * The end user licence agreement: asked for once, and shown on request together with the readme.
 */
public class Eula {
	private static final String PREFERENCE_EULA_ACCEPTED = "eula.accepted";

	public interface OnEulaAgreedTo {
		void onEulaAgreedTo();
	}

	/**
	 * Until the EULA has been accepted in these preferences, asks for it: accept stores the
	 * acceptance and tells the activity, refuse finishes the activity.
	 */
	public static void show(final SharedPreferences preferences, final Activity activity) {
		// A missing key reads as false, so the first call on fresh preferences always shows the
		// prompt.
		if (preferences.getBoolean(PREFERENCE_EULA_ACCEPTED, false)) {
			return;
		}
		new AlertDialog.Builder(activity)
				.setTitle(R.string.eula_title)
				.setMessage(R.string.eula_string)
				.setCancelable(false)
				.setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// commit writes synchronously, so the flag is stored before the activity
						// is told.
						preferences.edit().putBoolean(PREFERENCE_EULA_ACCEPTED, true).commit();
						// Activities without the interface are not told, but the acceptance is
						// still stored.
						if (activity instanceof OnEulaAgreedTo) {
							((OnEulaAgreedTo) activity).onEulaAgreedTo();
						}
					}
				})
				.setNegativeButton(R.string.eula_refuse, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						activity.finish();
					}
				})
				.show();
	}

	public static void showEulaText(Activity activity) {
		showText(activity, R.string.eula_title, R.string.eula_string);
	}

	public static void showReadMeText(Activity activity) {
		showText(activity, R.string.readme_title, R.string.about_pref);
	}

	private static void showText(final Activity activity, int title, int text) {
		new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(text)
				.setCancelable(false)
				.setPositiveButton(R.string.eula_close, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Closing finishes the whole activity, not just the dialog.
						activity.finish();
					}
				})
				.show();
	}
}
