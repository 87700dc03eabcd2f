/*
 * Settings screen for the pen. It binds to the pen service over AIDL, shows the pen's connection
 * and battery state, and offers help, Bluetooth pairing, and installing or updating a keyboard
 * package. Binder calls and service callbacks post Messages to handler, which writes the two
 * status summaries on the main thread. Changed preferences are copied into the multi-process
 * "cpen_preferences" file, the activity is rebuilt, and the service is told to re-read settings.
 * USB attach, detach and permission broadcasts, package removal and DownloadService progress all
 * feed the same service binding and dialogs. The receivers are registered once in onResume and
 * released in onDestroy.
 */
package com.gartenex.cpenservice;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.gartenex.cpen.devicecom.CLog;
import com.gartenex.cpenaidl.ICPenDroidService;
import com.gartenex.cpenaidl.ICPenDroidServiceCallback;
import com.gartenex.cpenwizard.ViewPagerStyle1Activity;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

/**
 * Implements the EULA agreement callback so the service binding is retried once the user accepts.
 * Eula.show in onCreate hands this activity in as the listener.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class CPenDroidServiceSettings extends PreferenceActivity implements
		Eula.OnEulaAgreedTo {
	/**
	 * The same action string is used for the PendingIntent given to requestPermission and for
	 * mPermissionReceiver's filter, so the two must stay equal or the permission result is never
	 * seen.
	 */
	protected static final String ACTION_USB_PERMISSION = "usbHost.Usb";
	/**
	 * Sent as the "type" extra to DownloadService and read back from the result bundle in
	 * DownloadReceiver, which starts the installer only for this type.
	 */
	private static final int DOWNLOAD_TYPE_KEYBOARD = 1;
    /**
     * Used only as a request code in onActivityResult, to offer installing speech data when the
     * check does not pass.
     */
    private static final int MESSAGE_CHECK_TTS = 112;
	/**
	 * Points at the default preferences after onResume, but the change listener switches it to the
	 * "cpen_preferences" copy, so which file it holds depends on whether a change has been handled
	 * since the last resume.
	 */
	public SharedPreferences m_Prefs;
	// Fields
	public ICPenDroidService mService = null;
	/**
	 * Created again on every onResume, and onPause detaches it from the default preferences.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener m_Listener;
	/**
	 * Looked up in onCreate before the service is bound, so it is set before any status message
	 * reaches handler.
	 */
	private PreferenceScreen mCPenStatus;
	private PreferenceScreen mCPenBatteryStatus;
	/**
	 * Message codes read by handler.what, one for each summary it updates.
	 */
	private static final int MESSAGE_UPDATE_BATTERY_STATUS = 0;
	private static final int MESSAGE_UPDATE_CON_STATUS = 666;
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult.
	 */
	private static final int REQUEST_ENABLE_BT = 911;
	private static final int REQUEST_UNINSTALL_APK = 912;
	public static final int progress_bar_type = 0;
	static int n = 0;
	/**
	 * Set while one change is being copied, so any listener call that arrives during the copy and
	 * reload is ignored instead of copying again.
	 */
	static boolean copyingPreference = false;
	private ProgressDialog pDialog;
	private static String LOG_TAG = "CPenDroidServiceSettings";
	private static String file_url = "";
	private static String mOutputFilename = "";
	private static String fileURL = "http://http://inserbia.info/news/wp-content/uploads/2013/05/grizzly.jpg";
	private static String mSubDirectoryOnSdCardPath = "";
	private static int serverVersion = 0;
	/**
	 * Holds the pen found by GetCpenUsbDevice or delivered by the permission broadcast, and is
	 * null when no pen is attached.
	 */
	UsbDevice mDevice = null;
	// C-Pen USB product ids
	static int[] cpenPid = { 0x0202, 0x010B, 0x0108 };
	UsbManager mUsbManager;
	PendingIntent mPermissionIntent;
	/**
	 * Set by GetCpenUsbDevice, cleared on detach; it decides whether the permission grant
	 * initializes the core and whether Back only hides the task.
	 */
	private boolean usbCPenConnected = false;
	// Receivers stay registered from the first onResume until onDestroy.
	private boolean receiversRegistered = false;
	/**
	 * Tracked apart from receiversRegistered because this receiver is registered only on a resume
	 * that finds a pen.
	 */
	private boolean permissionReceiverRegistered = false;

	/**
	 * Handles the result of requestPermission. A denial only logs and leaves mDevice as it was. A
	 * grant with a device stores it and, if the service is bound and a pen was matched, calls
	 * InitCPenCore(true). A grant without a device clears mDevice.
	 */
	private final BroadcastReceiver mPermissionReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(ACTION_USB_PERMISSION)) {
				boolean granted = intent.getBooleanExtra(
						UsbManager.EXTRA_PERMISSION_GRANTED, false);
				if (!granted) {
					Log.d("usb", "Permission not granted :(");
				} else {

					UsbDevice dev = intent
							.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					if (dev != null) {
						mDevice = dev;
						try {
							if (mService != null && usbCPenConnected) {
								mService.InitCPenCore(usbCPenConnected);
							}
						} catch (RemoteException e) {
							e.printStackTrace();
						}
						Log.d("usb", "Permission granted");
					} else {
						mDevice = null;
						Log.d("usb", "Usb device not present!");
					}
				}

			}

		}

	};

	/**
	 * Attach only logs, since permission is requested on the next onResume. Detach clears the
	 * device and the flag before asking the service to uninitialize, so the state is reset even if
	 * that remote call fails.
	 */
	BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
				Log.d("usb", "CPen attach connected");

			} else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				Log.d("usb", "CPen disconnected");
				try {

					mDevice = null;
					usbCPenConnected = false;
					if (mService != null) {
						mService.uninitializeCPenHost();
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

		}
	};

	/**
	 * Only changes the resource configuration. Callers must rebuild the screen, as onCreate does
	 * by inflating afterwards and the listener does through reloadActivity.
	 */
	public void setMenuLang(String langId) {
		Locale locale = MenuLangIdToLocale(langId);
		setLocale(locale);
	}

	/**
	 * Maps the stored id to a locale: "1" gives Korean, "2" gives "sv", "4" gives French. Null,
	 * "0" and any unknown id, such as "9", fall back to English.
	 */
	private Locale MenuLangIdToLocale(String menuLangId) {
		Locale lang = Locale.ENGLISH;
		if (menuLangId != null) {
			if (menuLangId.equals("1")) {
				lang = Locale.KOREAN;
			} else if (menuLangId.equals("2")) {
				lang = new Locale("sv");
			} else if (menuLangId.equals("3")) {
				lang = new Locale("es");
			} else if (menuLangId.equals("4")) {
				lang = Locale.FRENCH;
			} else if (menuLangId.equals("5")) {
				lang = Locale.ITALIAN;
			} else if (menuLangId.equals("6")) {
				lang = Locale.GERMAN;
			}
		}
		return lang;
	}

	/**
	 * Changes both the process default locale and the base context's resource configuration. Views
	 * that are already inflated keep their old text until the activity is recreated.
	 */
	private void setLocale(Locale newLocale) {
		Locale.setDefault(newLocale);
		Configuration newConfig = getBaseContext().getResources().getConfiguration();
		newConfig.locale = newLocale;
		getBaseContext().getResources().updateConfiguration(newConfig,
				getBaseContext().getResources().getDisplayMetrics());
		Log.d(LOG_TAG, "setLocale: Locale = " + newLocale.toString());
	}

	/**
	 * Finishes and restarts this activity with its own intent. The transitions are zeroed on both
	 * sides and the flag is added, so the rebuild with new locale and values shows no animation.
	 */
	private void reloadActivity() {
		Log.d(LOG_TAG, "reloadActivity: Begin");
		Intent intent = getIntent();
		overridePendingTransition(0, 0);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		finish();
		overridePendingTransition(0, 0);
		startActivity(intent);
		Log.d(LOG_TAG, "reloadActivity: End");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_Prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		String menuLangId = m_Prefs.getString("menu_lang", "99");
		Log.d(LOG_TAG, "onCreate: " + menuLangId);
		// "99" means no menu language chosen yet, fall back to English
		try {
			if ("99".equals(menuLangId)) {
				menuLangId = "0";
			}

		} catch (Exception e) {

		}
		// Must run before addPreferencesFromResource so the preference titles are inflated in the
		// chosen language.
		setMenuLang(menuLangId);
		Eula.show(getApplicationContext().getSharedPreferences("eula",
				Context.MODE_PRIVATE), this);

		addPreferencesFromResource(R.xml.cpen_preferences);
		mCPenStatus = (PreferenceScreen) getPreferenceScreen().findPreference(
				"cpen_con_status_cat");
		mCPenBatteryStatus = (PreferenceScreen) getPreferenceScreen()
				.findPreference("cpen_battery_status");
		// Rebinds the service if it is not bound yet, and always opens the help page in a browser.
		getPreferenceManager().findPreference("help_pref")
				.setOnPreferenceClickListener(
						new Preference.OnPreferenceClickListener() {
							@Override
							public boolean onPreferenceClick(Preference preference) {
								if (mService == null) {
									unbindService(mConnection);
									startCPenService();

								}
								Intent intent = new Intent(
										Intent.ACTION_VIEW);
								intent.setData(Uri
										.parse("http://www.scanpen.example/android"));
								startActivity(intent);

								return true;
							}
						});
		// Tapping the status row asks the service for the current state and sends it through
		// handler, as the callbacks do. Without a service it only rebinds, and the summary is
		// updated when onServiceConnected runs.
		getPreferenceManager().findPreference("cpen_con_status_cat")
		.setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						if (mService != null) {
							boolean con;
							try {
								con = mService.isPenConnected();
								Message msg = handler.obtainMessage();
								Bundle b = new Bundle();
								b.putBoolean("connected", con);
								msg.setData(b);
								msg.what = MESSAGE_UPDATE_CON_STATUS;
								handler.sendMessage(msg);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						} else {
							unbindService(mConnection);
							startCPenService();

						}

						return true;
					}
				});
		// With an enabled adapter the pairing dialog is shown at once. With Bluetooth off, or no
		// adapter at all, the system enable request is started, and onActivityResult shows the
		// same dialog on RESULT_OK.
		getPreferenceManager().findPreference("bluetooth_scan")
		.setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						if (checkBluetoothStatus()) {
							showAlertDialog(
									"Make sure your C-Pen is in dicoverable mode "
											+ "(press and hold C-Pen button for 6 sec. "
											+ "until the pen starts blinking)",
									"Start pairing", "bluetooth_scan");
						} else {
							Intent enableBtIntent = new Intent(
									BluetoothAdapter.ACTION_REQUEST_ENABLE);
							startActivityForResult(enableBtIntent,
									REQUEST_ENABLE_BT);
						}
						return true;
					}



				});
		// There are four outcomes. If the package is not installed, it is downloaded. If it is
		// installed under another label, the replace dialog is shown. If the matching build is
		// older than the server's version, the update dialog is shown. Otherwise the installed
		// keyboard is launched.
		getPreferenceManager().findPreference("get_keyboard")
		.setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						boolean installed = appInstalledOrNot("com.menny.android.anysoftkeyboard");

						if(installed) {
							System.out.println("AnySoftKeyBoard is already installed on your phone");
							GetAPKFileInfo cafv = new GetAPKFileInfo();
							final ReadXMLDocToString rxdts = new ReadXMLDocToString("");
							
							String fileName = cafv.getNameFromPackageName("com.menny.android.anysoftkeyboard", getApplicationContext());
							
							// The server query runs on its own thread, but join blocks the UI
							// thread until it ends. join also makes the static serverVersion
							// written there visible to the comparison below.
							Thread thread = new Thread() {
							    public void run() {
									serverVersion = rxdts.GetKeyboardVersionFromServer("http://download.vendor.example/pen/Android/keyboard/AnySoftKeyboardVersion.xml");
									
							    } 
							};
							thread.start();
							try {
								thread.join();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							
							// The application label is what tells the pen-ready build apart from
							// another build of the same package.
							if(fileName.equals("AnySoftKeyboard (CPen ready)")) {
								if(cafv.checkVersionFromPackageName("com.menny.android.anysoftkeyboard", getApplicationContext()) < serverVersion) {
									showAlertDialog("There is a new version of AnySoftKeyboard available online! Update?", "Update", "update_keyboard");
								} else {
									try {
								        Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage("com.menny.android.anysoftkeyboard");

								        startActivity(LaunchIntent);
								    } catch (Exception e) {
								        e.printStackTrace();
								    }
								}
							} else {
								showAlertDialog("You must uninstall the Playstore version of AnySoftKeyboard first. Do you want to replace" +
										"with the CPen ready version?", "Ok", "replace_keyboard");
							}
						} else {
							System.out.println("AnySoftKeyBoard is not installed om your phone, start downloading from vendor server");
							startDownloadFile("http://download.vendor.example/pen/Android/keyboard/AnySoftKeyboard(CPen%20ready).apk", "/cpen/", "AnySoftKeyboard (CPen ready).apk", DOWNLOAD_TYPE_KEYBOARD, "Downloading AnySoftKeyboard (CPen ready)");
						}
						return true;
					}
				});
		// One dialog is reused by every startDownloadFile call. Horizontal style with max 100
		// matches the percentage that DownloadReceiver receives.
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage("A message");
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setMax(100);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		startCPenService();
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	protected void onResume() {
		Log.d(LOG_TAG, "onResume");
		super.onResume();

		m_Prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		updateOCRLangsummary();

		// Copies each changed key's string value into "cpen_preferences". The defaults are "15"
		// for ocr_lang, "1" for txt_sep_action and "0" for the rest, and commit writes
		// synchronously. The menu language is then applied, the screen is rebuilt, and
		// settingsUpdated is called last so the service reads values that are already stored.
		m_Listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			public void onSharedPreferenceChanged(SharedPreferences prefs,
					String key) {
				Log.d(LOG_TAG, "onSharedPreferenceChanged key:" + key);
				if (copyingPreference == false) {
					copyingPreference = true;
					try {
						String defValue = "0";
						if ("ocr_lang".equals(key)) {
							defValue = "15";
						} else if ("txt_sep_action".equals(key)) {	
							defValue = "1";
						} else {
							defValue = "0";
						}
						m_Prefs = getSharedPreferences("cpen_preferences",
								Context.MODE_MULTI_PROCESS);
						String prefValue = prefs.getString(key, defValue);
						SharedPreferences.Editor e = m_Prefs.edit();
						e.putString(key, prefValue);
						e.commit();

						if ("menu_lang".equals(key)) {
							String menuLangId = m_Prefs.getString("menu_lang",
									"0");
							Log.d(LOG_TAG, "menuLangId = " + menuLangId);
							setMenuLang(menuLangId);
						}

						reloadActivity();

						if (mService != null) {
							mService.settingsUpdated();
						}

					} catch (Exception e) {
						e.printStackTrace();
					}

					copyingPreference = false;
				}

			}
		};

		m_Prefs.registerOnSharedPreferenceChangeListener(m_Listener);

		// Check to see if the API is high enough to support USB connectivity
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
			filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
			// Registering again would stack duplicate receivers across resumes. The flag is set
			// only after the uninstall receiver below is registered too.
			if (!receiversRegistered) {
				registerReceiver(mUsbReceiver, filter);
			}
			// Fills mDevice and usbCPenConnected. The return value is not used here.
			GetCpenUsbDevice();
			if (mDevice != null) {
				CLog.LogD("usb", "Pen connected");
				UsbManager mUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
				// The broadcast PendingIntent carries ACTION_USB_PERMISSION, so
				// mPermissionReceiver gets the user's answer. Permission is requested again on
				// every resume that finds a pen.
				mPermissionIntent = PendingIntent.getBroadcast(this, 0,
						new Intent(ACTION_USB_PERMISSION), 0);
				IntentFilter filterUSB = new IntentFilter(ACTION_USB_PERMISSION);
				if (!permissionReceiverRegistered) {
					registerReceiver(mPermissionReceiver, filterUSB);
					permissionReceiverRegistered = true;
				}
				mUsbManager.requestPermission(mDevice, mPermissionIntent);
			}
		}
		
		IntentFilter uninstallFilter = new IntentFilter();
		uninstallFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		// PACKAGE_REMOVED intents carry a "package:" data URI, so without this scheme the filter
		// would match none of them.
		uninstallFilter.addDataScheme("package");
		if (!receiversRegistered) {
			registerReceiver(mUninstallReceiver, uninstallFilter);
		}
		receiversRegistered = true;
		
		// Binds on every resume, so a service that was not reachable at onCreate is tried again.
		startCPenService();
		// The flag is stored before the wizard is launched, so the wizard appears only on the
		// first resume that finds it unset.
		if (m_Prefs.getBoolean("cpen_wizard", false) != true) {
			SharedPreferences.Editor e = m_Prefs.edit();
			e.putBoolean("cpen_wizard", true);
			e.commit();
			Intent wizard = new Intent(getApplicationContext(),
					ViewPagerStyle1Activity.class);
			wizard.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			wizard.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(wizard);
		}

	}

	private void updateOCRLangsummary() {
		String[] entryValues = { m_Prefs.getString("ocr_lang", "15") };
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The listener was registered on the default preferences; m_Prefs may by now be the copy.
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.unregisterOnSharedPreferenceChangeListener(m_Listener);

	}

	/**
	 * The callback is unregistered before unbinding, so the service stops calling into this
	 * activity. The IllegalArgumentException catch covers unregistering a receiver that was never
	 * registered.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The receivers are released whether or not the service ever connected.
		try {
			if (mService != null) {
				mService.unregisterCallback(mCPencb);
			}
			if (permissionReceiverRegistered) {
				unregisterReceiver(mPermissionReceiver);
				Log.d(LOG_TAG, "unregister mPermissionReceiver in onDestroy");
			}
			if (mUsbReceiver != null) {
				unregisterReceiver(mUsbReceiver);
				Log.d(LOG_TAG, "unregister mUsbReceiver in onDestroy");
			}
			if(mUninstallReceiver != null) {
				unregisterReceiver(mUninstallReceiver);
				Log.d(LOG_TAG, "unregister mUninstallReceiver in onDestroy");
			}


		} catch (RemoteException e) {
			e.printStackTrace();
		}
		catch (IllegalArgumentException ee) {
			ee.printStackTrace();
		}
		unbindService(mConnection);
		Log.d(LOG_TAG, "onDestroy");

	}

	/**
	 * Walks the attached devices and returns the first one whose product id is in cpenPid and
	 * whose vendor id matches. For example, with a non-matching device followed by a matching one,
	 * the first resets the flag to false and the second sets it to true and is returned. When
	 * nothing matches, both mDevice and the return value are null.
	 */
	private UsbDevice GetCpenUsbDevice() {
		int vendorId = 2707;
		mUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
		HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
		Iterator<UsbDevice> iterator = deviceList.values().iterator();

		while (iterator.hasNext()) {

			mDevice = iterator.next();
			Log.d("usb", "Pen product id: " + mDevice.getProductId());

			for (int pid : cpenPid) {
				if (mDevice.getProductId() == pid
						&& mDevice.getVendorId() == vendorId) {
					// CPen device is connected
					usbCPenConnected = true;
					return mDevice;
				} else {
					usbCPenConnected = false;
				}
			}
		}
		// No pen among the devices: mDevice must not stay on the last one looked at.
		mDevice = null;
		return null;
	}

	/**
	 * While a USB pen is attached, Back sends the task to the background instead of finishing. The
	 * activity then keeps its receivers and its service binding, and the key is reported as
	 * handled.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;

		if (usbCPenConnected == true && keyCode == KeyEvent.KEYCODE_BACK) {
			// Don't close this activity when pressing the back button
			moveTaskToBack(true);
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	/**
	 * Dispatches on the request code. Only a granted Bluetooth enable and a failed speech-data
	 * check lead to further action.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
		case REQUEST_UNINSTALL_APK:
			break;
		case REQUEST_ENABLE_BT:
			if (resultCode == RESULT_OK) {
				showAlertDialog(
						"Make sure your C-Pen is in dicoverable mode "
								+ "(press and hold C-Pen button for 6 sec. "
								+ "until the pen starts blinking)",
						"Start pairing", "bluetooth_scan");
			}
			break;
		case MESSAGE_CHECK_TTS:
			if (resultCode != TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
				Intent installIntent = new Intent();
				installIntent
						.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
				startActivity(installIntent);
			}
			break;

		}

	}

	/**
	 * The intent is limited to this app's package. BIND_AUTO_CREATE starts the service if it is
	 * not running. It is called from onCreate, onResume, the EULA callback and the click handlers.
	 */
	private void startCPenService() {

		// start service to maintain connection with cpen.

		Log.d(LOG_TAG, "startCPenService");
		this.bindService(new Intent(
				"com.gartenex.cpenaidl.ICPenDroidService").setPackage(getPackageName()),
				mConnection, Context.BIND_AUTO_CREATE);

	}

	/**
	 * Created during activity construction on the main thread, so handleMessage runs there even
	 * though binder callbacks arrive on other threads. A connection update also resets the battery
	 * summary to "-".
	 */
	final Handler handler = new Handler() { // to be able to update UI from a
											// callback method
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_UPDATE_CON_STATUS:

				if (msg.getData().getBoolean("connected") == true) {
					mCPenStatus.setSummary(R.string.cpen_con);
				} else {
					mCPenStatus.setSummary(R.string.cpen_discon);
				}
				mCPenBatteryStatus.setSummary("-");
				break;
			case MESSAGE_UPDATE_BATTERY_STATUS:
				String batteryinfo = msg.getData().getString("batteryinfo");
				mCPenBatteryStatus.setSummary(batteryinfo);

				break;
			default:
				break;

			}
		}
	};
	/**
	 * On connect, the callback is registered first so no later event is missed, and then the
	 * current connection and battery state are pushed to handler. A RemoteException skips whatever
	 * remains of these steps.
	 */
	public ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className,
				android.os.IBinder service) {
			mService = ICPenDroidService.Stub.asInterface(service);
			boolean con;
			String batteryLevel;
			Bundle b;
			Message msg;
			Log.d(LOG_TAG, "mService satt");
			try {
				mService.registerCallback(mCPencb);

				// Update connection status
				con = mService.isPenConnected();
				msg = handler.obtainMessage();
				b = new Bundle();
				b.putBoolean("connected", con);
				msg.setData(b);
				msg.what = MESSAGE_UPDATE_CON_STATUS;
				handler.sendMessage(msg);
				Log.d(LOG_TAG,
						"ispenconnected? (update GUI): " + mService.isPenConnected());

				// update battery level
				batteryLevel = mService.getBluetoothBatteryLevel();
				msg = handler.obtainMessage();
				b.putString("batteryinfo", batteryLevel);
				msg.setData(b);
				msg.what = MESSAGE_UPDATE_BATTERY_STATUS;
				handler.sendMessage(msg);
				Log.d(LOG_TAG,
						"Update battery level in GUI: "
								+ mService.getBluetoothBatteryLevel());

			} catch (RemoteException e) {
				e.printStackTrace();
			}
			Log.d(LOG_TAG, "C-Pen service connected");
		}

		public void onServiceDisconnected(ComponentName name) {
			Log.d(LOG_TAG, "C-Pen service disconnected");
		}
	};
	/**
	 * Only the battery and connection events reach the UI, all through handler. BatteryInfo shows
	 * the percentage and drops the voltage. The button and scan events are accepted and ignored.
	 */
	public ICPenDroidServiceCallback mCPencb = new ICPenDroidServiceCallback.Stub() {

		public void BatteryInfo(String pct, String voltage)
				throws RemoteException {
			Message msg = handler.obtainMessage();
			Bundle b = new Bundle();
			b.putString("batteryinfo", pct);
			msg.setData(b);
			msg.what = MESSAGE_UPDATE_BATTERY_STATUS;
			handler.sendMessage(msg);
		}


		public void penDisconnected() throws RemoteException {

			Message msg = handler.obtainMessage();
			Bundle b = new Bundle();
			b.putBoolean("connected", false);
			msg.setData(b);
			msg.what = MESSAGE_UPDATE_CON_STATUS;
			handler.sendMessage(msg);
			
		}

		public void penConnected() throws RemoteException {
			Message msg = handler.obtainMessage();
			Bundle b = new Bundle();
			b.putBoolean("connected", true);
			msg.setData(b);
			msg.what = MESSAGE_UPDATE_CON_STATUS;
			handler.sendMessage(msg);
			
		}

		public void buttonDown(int type) throws RemoteException {

		}

		public void buttonUp() throws RemoteException {

		}

		public void textScanned(String text, String str)
				throws RemoteException {

		}

		public void scanFail() throws RemoteException {

		}

		public void scanStart() throws RemoteException {

		}

		public void scanStop() throws RemoteException {

		}

	};

	@Override
	public void onEulaAgreedTo() {

		try {
			startCPenService();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * ActionName selects what the positive button does. "bluetooth_scan" starts pairing when
	 * bound. "update_keyboard" downloads the build. "replace_keyboard" arms okToDownload and opens
	 * the system uninstall screen, and mUninstallReceiver starts the download after the removal.
	 * Cancel on "update_keyboard" launches the keyboard that is already installed.
	 */
	private void showAlertDialog(String message, String buttonText, final String ActionName) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setCancelable(true)
				.setPositiveButton(buttonText,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								if (ActionName.equals("bluetooth_scan")) {
									try {
										if (mService != null) {
											mService.BluetoothPair();
										}
									} catch (RemoteException e) {
										e.printStackTrace();
									}
								} else if (ActionName.equals("turn_on_bluetooth")) {
									BluetoothAdapter adapter = BluetoothAdapter
											.getDefaultAdapter();
									adapter.enable();
									while (adapter.getState() != BluetoothAdapter.STATE_ON) {

										try {
											Toast.makeText(
													getApplicationContext(),
													"Pairing started",
													Toast.LENGTH_SHORT).show();
											mService.BluetoothPair();
										} catch (RemoteException e) {
											e.printStackTrace();
										}
									}
								} else if (ActionName
										.equals("update_keyboard")) {
									startDownloadFile(
											"http://download.vendor.example/pen/Android/keyboard/AnySoftKeyboard(CPen%20ready).apk",
											"/cpen/",
											"AnySoftKeyboard (CPen ready).apk",
											DOWNLOAD_TYPE_KEYBOARD,
											"Downloading AnySoftKeyboard (CPen ready)");
								} else if (ActionName.equals("replace_keyboard")) {
									okToDownload = true;
									Uri packageURI = Uri.parse("package:com.menny.android.anysoftkeyboard");
							        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
							        startActivity(uninstallIntent);
								}
							}
						});
		builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
						if(ActionName.equals("update_keyboard")) {
							try {
						        Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage("com.menny.android.anysoftkeyboard");

						        startActivity(LaunchIntent);
						    } catch (Exception e) {
						        e.printStackTrace();
						    }
						}
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Returns true only when an adapter exists and is enabled. A device without Bluetooth reports
	 * false, just like one with Bluetooth switched off.
	 */
	private boolean checkBluetoothStatus() {
		boolean bluetooth = false;
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null) {
			if (adapter.isEnabled() == false) {
				CLog.LogD(LOG_TAG, "Bluetooth disabled");
				bluetooth = false;
			} else {
				bluetooth = true;
			}
		}
		return bluetooth;
	}
	
	/**
	 * getPackageInfo throws NameNotFoundException for an absent package, and this method turns
	 * that into false.
	 */
	private boolean appInstalledOrNot(String uri) {
	    PackageManager packageManager = getPackageManager();
	    boolean app_installed;
	    try {
	        packageManager.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
	        app_installed = true;
	    } catch (PackageManager.NameNotFoundException e) {
	        app_installed = false;
	    }
	    return app_installed;
	}
	
	/**
	 * The ResultReceiver's Handler is created on the calling thread, and every caller runs on the
	 * main thread, so DownloadReceiver can touch the dialog directly. The file lands under
	 * subDirectoryOnSdCard plus outputName, a path DownloadReceiver rebuilds by hand.
	 */
	public void startDownloadFile(String url, String subDirectoryOnSdCard, String outputName,
										int type, String dialogMessage) {
		mProgressDialog.setMessage(dialogMessage);
		mProgressDialog.show();
		Intent intent = new Intent(this, DownloadService.class);
		intent.putExtra("url", url);
		intent.putExtra("subDirectoryOnSdCard", subDirectoryOnSdCard);
		intent.putExtra("outputName", outputName);
		intent.putExtra("type", type);
		intent.putExtra("receiver", new DownloadReceiver(new Handler()));
		startService(intent);
	}

	
	ProgressDialog mProgressDialog;
	/**
	 * Armed only by the replace dialog and cleared once the keyboard package's removal is seen, so
	 * other removals, or an uninstall the user starts on their own, trigger no download.
	 */
	Boolean okToDownload = false;
	
	//Broadcast reciever, to check if an app uninstall has finished a broadcast is sent
	BroadcastReceiver mUninstallReceiver = new BroadcastReceiver() {
		
		// Starts the download only for an exact "package:" match on the keyboard package while
		// okToDownload is set, and clears the flag first so a repeated broadcast does not start a
		// second download.
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.d(LOG_TAG, "ACTION " + action);
			if(action.equals(Intent.ACTION_PACKAGE_REMOVED) && okToDownload == true) {
				Log.d(LOG_TAG, "removed " + action);
				if(intent.getDataString().equals("package:com.menny.android.anysoftkeyboard")) {
					okToDownload = false;
					startDownloadFile("http://download.vendor.example/pen/Android/keyboard/AnySoftKeyboard(CPen%20ready).apk", "/cpen/", "AnySoftKeyboard (CPen ready).apk", DOWNLOAD_TYPE_KEYBOARD, "Downloading AnySoftKeyboard (CPen ready)");
				}
			}
			
		}
	};

	/**
	 * Turns DownloadService progress into dialog updates. At 100, a keyboard download whose file
	 * exists at the fixed "/cpen/" path is handed to the package installer with the
	 * package-archive MIME type. The dialog is dismissed at 100 whatever the type, and stays open
	 * if 100 is never reported.
	 */
	private class DownloadReceiver extends ResultReceiver {
		public DownloadReceiver(Handler handler) {
			super(handler);
		}

		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			super.onReceiveResult(resultCode, resultData);
			// progress update sent by DownloadService
			if (resultCode == DownloadService.UPDATE_PROGRESS) {
				int progress = resultData.getInt("progress");
				CPenDroidServiceSettings.this.mProgressDialog.setProgress(progress);
				if (progress == 100) {
					if(resultData.getInt("type") == DOWNLOAD_TYPE_KEYBOARD) {
						File file = new File(
								Environment.getExternalStorageDirectory() + "/cpen/AnySoftKeyboard (CPen ready).apk");

						if (file.exists()) {
							CLog.LogD(CPenDroidServiceSettings.LOG_TAG, "keyboard installing...");

							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(
									Uri.fromFile(
											new File(
													Environment.getExternalStorageDirectory() + "/cpen/AnySoftKeyboard (CPen ready).apk")),
											"application/vnd.android.package-archive");
							CPenDroidServiceSettings.this.startActivity(intent);
						}
						
					}
					CPenDroidServiceSettings.this.mProgressDialog.dismiss();
				}
			}
		}
	}
	
}
