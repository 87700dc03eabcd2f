/*
 * Runs a bound Android service that drives a pen scanner through CPenCore, runs OCR on each scan
 * and sends the text, bitmap and raw image to remote clients through AIDL callback lists. Binding,
 * Bluetooth state changes, USB permission grants and several binder calls only queue
 * MESSAGE_INIT_SERVICE on the handler. The handler then runs initService, which checks Bluetooth,
 * reads preferences and builds the core first and the OCR engine second. The core reports back
 * through the CPenCoreEvents methods (ImageCallback, PenConnect, ButtonDown and the rest), and
 * each of these broadcasts to the registered clients. The static fields m_cpen, m_mitavik,
 * initialized and usbCPenConnected are shared by every path. A second binder exposes standalone
 * OCR-B recognition backed by m_OcrB.
 */
package com.gartenex.cpenservice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.widget.Toast;

import com.gartenex.cpen.CPenCore;
import com.gartenex.cpen.CPenCoreEvents;
import com.gartenex.cpen.CTMobileOcrEngine;
import com.gartenex.cpen.OcrBEngine;
import com.gartenex.cpen.devicecom.CLog;
import com.gartenex.cpenaidl.ICPenBMPImageCallback;
import com.gartenex.cpenaidl.ICPenDroidService;
import com.gartenex.cpenaidl.ICPenDroidServiceCallback;
import com.gartenex.cpenaidl.ICPenRawImageCallback;
import com.gartenex.cpenaidl.IOcrBService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * CPenCore calls the event methods of this class only after InitCPenCore has passed this service
 * to setCPenCoreEventListener. The TextToSpeech listener method has an empty body.
 */
public class CPenDroidService extends Service implements CPenCoreEvents, TextToSpeech.OnInitListener, Eula.OnEulaAgreedTo  {

	private final static String LOG_TAG = "CPenDroidService";
	public final static String HWCONFIG = "CPEN";
	
	/**
	 * Message codes for handler. PROGRESS_DIALOG shows a notification, not a dialog.
	 */
	public static final int MESSAGE_NEW_SCAN = 111;
	public static final int MESSAGE_SHOW_TOAST = 112;
	public static final int MESSAGE_INIT_SERVICE = 113;
    public static final int MESSAGE_UNINIT_SERVICE = 114;
    public static final int PROGRESS_DIALOG = 115;
	
	/**
	 * Holds a device with a matching name that mBroadcastReceiver found during discovery. It stays
	 * here until ACTION_DISCOVERY_FINISHED bonds it and sets the field back to null.
	 */
	private static BluetoothDevice cpen_device;
	/**
	 * InitCPenCore fills UUID and hwName from HWCONFIG. hwName is then used in connect, disconnect
	 * and wait texts.
	 */
	private static String UUID = "";
	private static String hwName = "";
	private static boolean btEnabled = false;
	private boolean mIsPenConnected = false;
	/**
	 * Holds the level string last given to BatteryInfo. PenDisconnect resets it to "-", and
	 * getBluetoothBatteryLevel returns it unchanged.
	 */
	private String bluetoothBatteryLevel = "-";
	/**
	 * Set true only at the end of a successful initService and cleared first by uninitCPenHost.
	 * While it is true, every queued init returns at once.
	 */
	private static boolean initialized = false;
	
	private static CPenCore m_cpen = null;
	private static CTMobileOcrEngine m_mitavik = null;
	
	public int functionButtonValue;
	private SharedPreferences m_Prefs;
	private SharedPreferences m_PrefsUsb;
	private SharedPreferences.OnSharedPreferenceChangeListener m_Listener;
	protected String mLastScan;
	private boolean mEnableKoreanSupport = false;
	private boolean mEnableChineeseSupport = false;
	private boolean mEnableJapaneeseSupport = false;
	
	private boolean mExternalStorageAvailable = false;
	private boolean mExternalStorageWriteable = false;

	private static boolean mTTSEnabled = false;
	
	private NotificationManager mNM;
	private TextToSpeech mTTS;

	/**
	 * Discovered names are compared with String.equals, so a match must be exact, including case.
	 */
	static String cpenBluetoothDeviceNames[] = new String[] {"C-Pen 3.5", "C-Ben 3.5", "C-Cen 3.5", "WorldPenScan", "WorldBenScan"};	
		
	static String cpenBluetoothDeviceNamesTest[] = new String[] {"C-Ben 3.5"};	

	/**
	 * Receives text, button, scan, battery and connection events. beginBroadcast and
	 * finishBroadcast must always be called as a pair around each loop over the list.
	 */
	final RemoteCallbackList<ICPenDroidServiceCallback> mCPencb = new RemoteCallbackList<ICPenDroidServiceCallback>();
	
	/**
	 * registerBMPImageCallback clears this list before each registration, so at most one client
	 * receives bitmaps.
	 */
	final RemoteCallbackList<ICPenBMPImageCallback> mBMPcb = new RemoteCallbackList<ICPenBMPImageCallback>();
	
	/**
	 * registerRawImageCallback keeps at most one client in this list, in the same way as for
	 * bitmaps.
	 */
	final RemoteCallbackList<ICPenRawImageCallback> mRawcb = new RemoteCallbackList<ICPenRawImageCallback>();

    Object initObj = new Object();
	
	/**
	 * Creates the core only when m_cpen is null. If a core already exists, it returns true without
	 * touching it. On a false initialize or an exception, it tears the core down, sets m_cpen to
	 * null and returns false, so the next call starts over.
	 */
	public boolean InitCPenCore() throws RemoteException  {
		
		try {
			// Blocks the calling thread for 500 ms. On the queued path that thread is the
			// handler's thread, so later queued messages wait behind this pause.
			Thread.sleep(500);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		
		
		boolean ret = true;
		if(m_cpen == null) {
			try {
				// HWCONFIG is the constant "CPEN", so the first branch is taken. If neither value
				// matched, UUID and hwName would keep their previous values.
				if(HWCONFIG.equals("CPEN")) {
					UUID = "c78b8fcd-1ac1-4575-843e-c823c7c3aa20";
					hwName = "C-Pen";
				} else if(HWCONFIG.equals("CLX")) {
					UUID = "dfe79eda-b45a-40f7-8d46-6f187c89aadd"; //CLX
					hwName = "CLX.PayPen-Wireless";
				}
				
				Log.e(LOG_TAG, "usb connected bool: " + usbCPenConnected);
				
				m_cpen = new CPenCore(this);
				// Passes the static USB flag as it stands at this moment. The binder method
				// InitCPenCore sets that flag before it queues the init.
				ret = m_cpen.initialize(UUID, usbCPenConnected, getApplicationContext());
				
				if(ret) {
					// The listener is attached only after initialize has succeeded, so events
					// reach this service only from a core that is ready.
					m_cpen.setCPenCoreEventListener(this);
					return ret;
				}
				Log.e(LOG_TAG, "CPenCore failed to initialize");
				
				
			} catch(Exception e) {
				Log.e(LOG_TAG, e.toString());
				e.printStackTrace();
			}
			// Reached only through a false initialize or a caught exception. A successful
			// initialize has already returned above.
			m_cpen.unInitialize();
			m_cpen = null;
			ret = false;
		}
		return ret;
	}
	
	/**
	 * Set by the binder method InitCPenCore(boolean) and cleared by uninitializeCPenHost. It is
	 * static and so is shared with every other use of this class.
	 */
	public static boolean usbCPenConnected = false;
	
	/**
	 * Returns true only when initializeMitavikOcr returns 1 and nothing throws. Any other result
	 * code leaves m_mitavik assigned to the engine that failed.
	 */
	private boolean initMitavikOCR() {
		boolean ret = false;
		try {
			m_mitavik = new CTMobileOcrEngine();
			
			int res = m_mitavik.initializeMitavikOcr(this.getApplicationContext());
			if(res != 1) {
				Log.e(LOG_TAG, "MobileOcrEngine failed to initialize");
				ret = false;
				return ret;
			}
			
			//Readout the stored language settings and set it
			if (m_Prefs != null) {
				// m_mitavik is now set, so setOCRLang applies the language. It also queues another
				// init, but initService sets initialized before the handler reaches that message,
				// so the queued call returns at once.
				setOCRLang(new String[] { m_Prefs.getString("ocr_lang", "15") });
			}
			
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		} 

		CLog.LogD(LOG_TAG, "MobileOcrEngine OK");
		ret = true;
		
		return ret;
	}

	/**
	 * Any exception, including one caused by a null m_mitavik, is caught and printed. In that case
	 * the field keeps its value.
	 */
	private void unInitMitavikOCR() {
		try {
			m_mitavik.unInitializeMitavikOcr();
			m_mitavik = null;
		} catch(Exception e) {
			e.printStackTrace();
		}
        
	}
	
	/**
	 * The OCR engine is only built after the core has succeeded. If OCR fails, the core stays up
	 * but the method still returns false, and initService treats that as a failed init.
	 */
	private boolean initCPenHost() {
		boolean ret = false;
    	try {
    		if(InitCPenCore()) {
    			if(initMitavikOCR()) {
    				ret = true;
    			}
    		}
    	} catch(Exception e1) {
    		e1.printStackTrace();
    		CLog.LogE(LOG_TAG, e1.toString());
    	}
    	return ret;
    }
    
    /**
     * Clears initialized before the teardown, so the next initService rebuilds the host. Once both
     * fields are null, further calls change nothing.
     */
    public void uninitCPenHost() {
    	try {
    		initialized = false;
	    	if(m_cpen != null) {
		    	m_cpen.unInitialize();
				m_cpen = null;
	    	}
	    	if(m_mitavik != null) {
	    		m_mitavik.unInitializeMitavikOcr();
				m_mitavik = null;
	    	}
    	} catch(Exception e) {
			Log.e(LOG_TAG, "uninitCPenHost");
    		e.printStackTrace();
			Log.e(LOG_TAG, e.toString());
    	}

			
    }

 	public void readSettings() {
 		CLog.LogD(LOG_TAG, "readSettings");
 		try {	
 			// MODE_MULTI_PROCESS makes this call reread the file, so values written from another
 			// process are picked up on every settingsUpdated.
 			m_Prefs = getSharedPreferences("cpen_preferences", MODE_MULTI_PROCESS);
 			
 			if(m_Prefs != null){
 				
 				String ocrPrefs[] = new String[1];
 				ocrPrefs[0] = m_Prefs.getString("ocr_lang", "15");
 				// On the first init m_mitavik is still null at this point, so setOCRLang only
 				// parses the value. initMitavikOCR applies it later.
 				setOCRLang(ocrPrefs);
				Log.d(LOG_TAG, "Satt spr\u00e5k: " + ocrPrefs[0]);
 			}  else {
 				String defLang[] = new String[1];
 				defLang[0] = "15";
 				setOCRLang(defLang);
 			}
 				
        } catch(Exception e) {
              e.printStackTrace();
        }
 	}
	
	@Override
	public IBinder onBind(Intent intent) {

		CLog.LogD(LOG_TAG, "onBind");
		getApplicationContext().getSharedPreferences("eula", MODE_PRIVATE);


	    IBinder ret = null;
	    // The intent action selects the binder. The pen service only queues its init and returns
	    // at once, so isServiceOK can report false until the handler has run. OCR-B is built here,
	    // on the calling thread. Any other action gets null, and the bind fails.
	    if(ICPenDroidService.class.getName().equals(intent.getAction())) {
	    	CLog.LogD(LOG_TAG, "onBind CPenService");
	    	postInitService();
	    	ret = mCPenServiceBinder;
	    	
	    } else if(IOcrBService.class.getName().equals(intent.getAction())) {
	    	CLog.LogD(LOG_TAG, "onBind OcrBService");
	    	initOcrB();
	    	ret = mOcrBServiceBinder;
	    } 
	    
	    else {
	    	CLog.LogD(LOG_TAG, "onBind return null");
	    	ret = null;
	    }
		
	    return ret;
	}

	@Override
	public boolean onUnbind(Intent intent) {

		CLog.LogD(LOG_TAG, "onUnbind");
	    // The two checks are independent, but an intent carries a single action, so at most one
	    // teardown runs for each unbind.
	    if(ICPenDroidService.class.getName().equals(intent.getAction())) {
	    	CLog.LogD(LOG_TAG, "onUnbind CPenService");
	    	uninitCPenHost();
	    } 
	    //Kolla om IOcrBService
	    	if(IOcrBService.class.getName().equals(intent.getAction())) {
		    	CLog.LogD(LOG_TAG, "onUnbind OcrBService");
	    		uninitOcrB();
		    }

	    // Only logs. The service keeps running after both engines are gone.
	    if(m_cpen == null && m_OcrB == null) {
	    	CLog.LogD(LOG_TAG, "onUnbind stopSelf");
	    }
		return true;
	}

	@Override
	public void onRebind(Intent intent) {
		CLog.LogD(LOG_TAG, "onRebind");

		initCPenHost();
		initOcrB();
		
	}
	
	
	private OcrBEngine m_OcrB = null;
	
	/**
	 * Does nothing while an engine already exists, so repeated binds share a single m_OcrB.
	 */
	private void initOcrB() {
		if(m_OcrB == null) {
			m_OcrB = new OcrBEngine();
		    m_OcrB.initializeOcrB(getApplicationContext()); 
		}
	    
	}
	
	private void uninitOcrB() {
		if(m_OcrB != null) {
			
		
			m_OcrB.Uninit();
			m_OcrB = null;
		}
	}
	

	/**
	 * Every call uses the same notification id, so each message replaces the previous one;
	 * onDestroy cancels that id. Tapping the notification opens CPenDroidServiceSettings. Nothing
	 * is shown while mNM is null, which is the case before initService has run.
	 */
	private void showNotification(String msg, int icon) {
		Notification not = new Notification(icon, msg,
		System.currentTimeMillis());
		PendingIntent contentIntent = PendingIntent.getActivity(
            this, 0, new Intent(this,
            CPenDroidServiceSettings.class), 0);
		not.setLatestEventInfo(this, "C-Pen", msg, contentIntent);
		// The AND with bit 4 clears every other default flag bit and keeps bit 4 only if it was
		// already set.
		not.defaults &= (1<<4);
		if(mNM != null)
		    mNM.notify(666, not);
	}
	
	public boolean initService() {
		// Runs on the handler thread on every queued path. On failure it shows a notification and
		// leaves initialized false, so a later queued init tries again.
		CLog.LogD(LOG_TAG, "initService");
		
		if(initialized) {
			return true;
		}
        
        // mNM must be set before checkBluetoothStatus, or the Bluetooth warning notification below
        // would be dropped.
        if(mNM == null)
        	mNM = (NotificationManager)
				getSystemService(NOTIFICATION_SERVICE);

        // Its result is ignored. When Bluetooth is off the user is warned, but init continues.
        checkBluetoothStatus();

		// Must run before initCPenHost, because initMitavikOCR reads m_Prefs to restore the OCR
		// language.
		readSettings();
		//Initialize C-Pen class
    	boolean cpenInitResult = initCPenHost();
    	
    	if(!cpenInitResult) {
			Log.e(LOG_TAG, "failed to init CPen");
			showNotification(getString(R.string.failed_to_init), R.drawable.c_knapp_disc);
			CLog.LogD(LOG_TAG, "initService false");
			return false;
    	}
        String waitMsg = getString(R.string.wait_for_cpen1) + " " + hwName + " " + getString(R.string.wait_for_cpen2);
		CLog.LogD(LOG_TAG, "initService true");

		initialized = true;
		return true;
	}
	/**
	 * Returns false in two cases: without notice when the device has no adapter, or with a toast
	 * and a notification when the adapter is disabled. PenDisconnect uses the false result to
	 * decide whether to rebuild the host.
	 */
	private boolean checkBluetoothStatus() {
    	boolean btOK = false;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if(adapter != null) {
        	if(!adapter.isEnabled()) {
				CLog.LogD(LOG_TAG, "Bluetooth disabled");
        		postToast(getString(R.string.enable_bt_info_text));
        		showNotification(getString(R.string.enable_bt_info_text), R.drawable.c_knapp_disc);
        	} else {
        		btOK = true;
        	}
        }
        return btOK;
	}
	
	/**
	 * Registered in onCreate for ACTION_STATE_CHANGED. It also has branches for device discovery
	 * and for the end of discovery.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			CLog.LogD(LOG_TAG, "Received " + intent.getAction());

			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				
				int deviceProperty = BluetoothDevice.BOND_NONE;
				if (device.getBondState() == (BluetoothDevice.BOND_BONDED))
					deviceProperty = BluetoothDevice.BOND_BONDED;
				

				
				// A device that is already bonded stops discovery. The user is told to unpair and
				// is sent to the system Bluetooth settings through an explicit component.
				// FLAG_ACTIVITY_NEW_TASK is required when a service starts an activity.
				if (deviceProperty == BluetoothDevice.BOND_BONDED) {
					mBtAdapter.cancelDiscovery();
					postToast("Please unpair all paired CPen devices from Paired devices!");

					showNotification("Please unpair all paired CPen devices from Paired devices!", R.drawable.c_knapp_disc);

					Intent intentBluetooth = new Intent(Intent.ACTION_MAIN, null);
					intentBluetooth.addCategory(Intent.CATEGORY_LAUNCHER);
					ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.bluetooth.BluetoothSettings");
					intentBluetooth.setComponent(cn);
					intentBluetooth.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intentBluetooth);

				} else {
				
					// An unbonded device whose name is in the list is stored for bonding once
					// discovery ends. The loop keeps running after a match, so a later matching
					// name would overwrite it.
					for(String cpenDeviceName: cpenBluetoothDeviceNames) {
	
						if (device.getName().equals(cpenDeviceName)) {						
							
								mBtAdapter.cancelDiscovery();
								CLog.LogD(LOG_TAG, "Canceling bluetooth discovery");
							try {				
								cpen_device = device;				
							} catch (Exception e) {
								Log.d("Bluetooth setting pairing device err", e.toString());
							}
	
						}
					}
				}
			}

			
			// Example: a change from STATE_TURNING_ON to STATE_ON queues an init. STATE_TURNING_ON
			// coming from STATE_OFF matches neither condition and does nothing. STATE_TURNING_OFF
			// or STATE_OFF tears the host down.
			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				int prevstate = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.ERROR);
				if (state != BluetoothAdapter.STATE_TURNING_OFF &&
					state != BluetoothAdapter.STATE_OFF) {
					if (prevstate == BluetoothAdapter.STATE_TURNING_ON ||
						state == BluetoothAdapter.STATE_ON) {
						CLog.LogD(LOG_TAG, "turning on BT, init service");
						postInitService();
					}
				} else {			
					CLog.LogD(LOG_TAG, "turning off BT, uninit service");
					uninitCPenHost();
				}	
			} else {
				// Because of the else, this check is only reached for actions other than a state
				// change.
				if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
					try {
						if(cpen_device != null) {
							// The host is torn down and its rebuild queued before bonding starts.
							// The rebuild runs later on the handler, so it may not have finished
							// when createBond is called.
							uninitCPenHost();
							postInitService();
							CLog.LogD(LOG_TAG, "Pairing with bluetooth Cpen...");
							// createBond is looked up and called through reflection. Each failure
							// type is caught. SecurityException is dropped without being logged.
							Method method = BluetoothDevice.class.getMethod("createBond");
							
							method.invoke(cpen_device);
							// Clearing the field stops a later end of discovery from trying to
							// bond the same device again.
							cpen_device = null;
						}
					} catch (SecurityException e) {
						
					} catch (IllegalArgumentException e) {  
						e.printStackTrace();  
					} catch (IllegalAccessException e) {  
						e.printStackTrace();  
					} catch (InvocationTargetException e) {  
						e.printStackTrace(); 
					} catch (NoSuchMethodException e) {  
						e.printStackTrace();
					}
				}
			}
		}
	};
    
	private ProgressDialog progressDialog;
	/**
	 * Set in onCreate and used by mBroadcastReceiver to cancel discovery.
	 */
	BluetoothAdapter mBtAdapter;
		 
	/**
	 * Replaced by each call to pairBluetoothCPen. The receiver unregisters itself when discovery
	 * finishes.
	 */
	BroadcastReceiver mReceiver = null;
		
		    
	/**
	 * Registers a new receiver, restarts discovery and queues the searching notification. For each
	 * device found, any bonded device with the same name is unbonded through reflection, and then
	 * a device whose name is in the list is bonded.
	 */
	private void pairBluetoothCPen() {
		final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		
				
		mReceiver = new BroadcastReceiver() {
	        
			@Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                 
                // When discovery finds a device
                if(BluetoothDevice.ACTION_FOUND.equals(action))
                {
                        // Get the BluetoothDevice object from the Intent
                        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);    
                        Log.v("BlueTooth Testing", device.getName() + "\n" + device.getAddress());
                        
                        
                        // The bonded set is read again for every device found, so the unpairing
                        // step sees any bonds removed earlier.
                        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
                        
                        
        				if(pairedDevices.size() > 0) {
        					
        					for(BluetoothDevice bDevice : pairedDevices) {
        						if (bDevice.getName().equals(device.getName())) {
        							   try {
        					                Log.d("unpairDevice()", "Start Un-Pairing...");
        					                // removeBond is taken from the found device's class
        					                // but called on the bonded device; both are
        					                // BluetoothDevice instances.
        					                device.getClass().getMethod("removeBond", (Class[]) null).invoke(bDevice, (Object[]) null);
        					                Log.d("unpairDevice()", "Un-Pairing finished.");
        					        } catch (Exception e) {
        					        	Log.e(LOG_TAG, e.getMessage());
        					          
        					        }
        						}
        					}
        				}
                        
                        
                        BluetoothDevice foundCPen = null;
                        if(device != null) {
                        	for(String cpenDeviceName : cpenBluetoothDeviceNames) {  
                        		// discovered devices may have no name
                        		if (cpenDeviceName.equals(device.getName())) {    
                        			foundCPen = device;
                        		} 
                        	}
                        }
                        if(foundCPen != null) {
                        	try {
        						Log.d("pairDevice()", "Start Pairing...");
        						// Bonding starts as soon as the device is found, without waiting
        						// for discovery to end, unlike the path in mBroadcastReceiver.
        						foundCPen.getClass().getMethod("createBond", (Class[]) null).invoke(foundCPen, (Object[]) null);
        						Log.d("pairDevice()", "Pairing finished.");
        					} catch (Exception e) {
        						try {
        							Log.e("pairDevice()", e.getMessage());
        						} catch (Exception e1) {   
        							e1.printStackTrace();
        						}
        					}
                        }
                        	
                }
                
                if(action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                    Log.d("finnished pairDevice()", "finnished Pairing...");
                    // The receiver removes itself here, so a single pairing run handles only one
                    // discovery cycle.
                    unregisterReceiver(this);
                    if(progressDialog != null)
                    	progressDialog.dismiss();
                }
            }
                 
			};
                 
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            registerReceiver(mReceiver, filter);

            // Any scan already running is cancelled so that startDiscovery begins a fresh one.
            if(mBluetoothAdapter.isDiscovering()) {
            	mBluetoothAdapter.cancelDiscovery();
            }
            mBluetoothAdapter.startDiscovery();
            
            Message msg = handler.obtainMessage();
            msg.what = PROGRESS_DIALOG;

            Bundle b = new Bundle();
            // The handler reads only msg.what for this code, so the bundle is not used.
            b.putString("progress_dialog", "progress_dialog");
            msg.setData(b);
            handler.sendMessage(msg);
        
    }
    
     
		private void doDiscovery() {				
			CLog.LogD(LOG_TAG, "do bluetooth discovery: ");
			pairBluetoothCPen();
		}

	/**
	 * Attaching only records the device. Init is queued by the permission receiver or by a binder
	 * call. Detaching tears down the host but does not queue a rebuild.
	 */
	BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) { // plug
				UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
							
				Log.d("usb", "permission granted");
				mDevice = device;
			} else {
				if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) { // un-plug
					Log.d("usb", "permission not granted");
					uninitCPenHost();
				}
			}
		}
	};

	/**
	 * A custom broadcast action that onCreate registers mPermissionReceiver for.
	 */
	protected static final String ACTION_USB_PERMISSION = "usbHost.Usb";

	UsbManager mUsbManager;
	UsbDevice mDevice = null;
	PendingIntent mPermissionIntent;

	
	
	
	/**
	 * A grant that carries a device records it and queues init. A grant without a device clears
	 * mDevice. A denial only logs.
	 */
	private final BroadcastReceiver mPermissionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ACTION_USB_PERMISSION)) {
				if (!intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
					Log.d("usb", "Permission not granted :(");
				} else {
					UsbDevice dev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					if (dev != null) {
						mDevice = dev;
						postInitService();
						Log.d("usb", "Permission granted");
					} else {
						
						mDevice = null;
						Log.d("usb", "Usb device not present!");
					}
				}
			}
		}
	};

	

	
	@Override
	public void onCreate() {	
		
		// All three receivers are registered here and unregistered in onDestroy. The hosts are not
		// built here; that waits for a bind or a broadcast.
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(mBroadcastReceiver, filter);
		IntentFilter usbFilter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		registerReceiver(mUsbReceiver, usbFilter);
		registerReceiver(mPermissionReceiver, new IntentFilter(ACTION_USB_PERMISSION));
		
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
	
	}
	
	
	@Override
	public void onDestroy() {
		
		unregisterReceiver(mBroadcastReceiver);
		unregisterReceiver(mUsbReceiver);
		unregisterReceiver(mPermissionReceiver);

        // The closed notice is posted and then cancelled at once, using the same id.
        if(mNM != null) {
        	showNotification(getString(R.string.cpen_closed), R.drawable.c_knapp_disc);
			mNM.cancel(666);
        }
        
		// kill() unregisters every callback, and later register calls return false.
		mCPencb.kill();
		mRawcb.kill();
		mBMPcb.kill();
		uninitCPenHost();
        mNM = null;
		CLog.LogD(LOG_TAG, "C-Pen service onDestroy");
	}
	
	@Override
	public void onStart(Intent intent, int startid) {  
	    CLog.LogD(LOG_TAG, "C-Pen service onStart");
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY makes the system restart the service after its process is killed.
		// onStartCommand does not read the intent, so the null intent on a restart does no harm.
		return START_STICKY;
	}
	
    /**
     * Routes the toast through handler, so it is shown on the handler's thread even when the
     * caller is a core or binder thread.
     */
    public void postToast(String str) {
        Message msg = handler.obtainMessage();
        msg.what = MESSAGE_SHOW_TOAST;
        
        Bundle b = new Bundle();
        b.putString("toast_string", str);
        
        msg.setData(b);
        handler.sendMessage(msg);
        
    }
	
    /**
     * Created while the service object is built, so it runs on the main looper. Init and uninit
     * queued from any thread therefore run one at a time, in order.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
                switch (msg.what) {
                case MESSAGE_SHOW_TOAST:
                    String res = msg.getData().getString("toast_string");
                    Toast.makeText(CPenDroidService.this, res, Toast.LENGTH_LONG).show();
                    break;
                    
            	case MESSAGE_INIT_SERVICE:
            		initService();
            		break;
                case MESSAGE_UNINIT_SERVICE:
                	uninitCPenHost();
                	break;
                case PROGRESS_DIALOG:
                	showNotification("Searching for C-pens...", R.drawable.c_knapp_disc);
            		break;
                default:
                	break;
            }
        }
    };
    /**
     * Queues init instead of calling it, so receiver and binder threads do not block. Repeated
     * posts do no harm because initService returns early once initialized is true.
     */
    public void postInitService() {
        Message msg = handler.obtainMessage();
        msg.what = MESSAGE_INIT_SERVICE;
        handler.sendMessage(msg);
    }
    

    
	@Override
	public void ImageCallback(long handle, long id, int error) {

		CLog.LogD(LOG_TAG, "ImageCallback");
		
		if (error != 0) {

			postToast(getString(R.string.scan_failed));
			int N = mCPencb.beginBroadcast();
			for (int numcli = 0; numcli < N; numcli++) {
				try {
					mCPencb.getBroadcastItem(numcli).scanFail();
				} catch (RemoteException e) {
					// The RemoteCallbackList will take care of removing
					// the dead object for us.
					e.printStackTrace();
				}
			}
			mCPencb.finishBroadcast();
			return;
		} else {
				long bmpSize = m_cpen.GetBitmapSize(handle);
				long size = m_cpen.GetRawSize(handle);

				long width = m_cpen.GetWidth(handle);
				long height = m_cpen.GetHeight(handle);
				long bytew = m_cpen.GetByteWidth(handle);
				long res = m_cpen.GetResolution(handle);
				byte[] bmpBuf = null;
				
				// If the bitmap size or either dimension is not positive, bmpBuf stays null, OCR
				// is skipped, and no bitmap reaches BMP clients.
				if (bmpSize <= 0 || width <= 0 || height <= 0) {
					// something goes wrong in filter
				}
				else {
					bmpBuf = new byte[(int) bmpSize];
					m_cpen.WriteBitmap(handle, bmpBuf, bmpSize);
									
					if(m_mitavik != null) {
						String ocrResultBmp = m_mitavik.mitavikRecognizeImageBmp(bmpBuf, width, height, bytew);
						CLog.LogD(LOG_TAG, "Scanned text (bmp): " + ocrResultBmp);

						boolean isESR = false;
						try {
							String escapeChars = "<>+,"; 
							// find() is true when the text holds any character outside the class.
							// The ESR check therefore runs only on text made entirely of allowed
							// characters and shorter than 65 characters. For example, "01 2345>"
							// is tested, while "AB12" or 70 digits are not.
							Pattern p = Pattern.compile("[^0-9 .-" + escapeChars + "]");
							Matcher m = p.matcher(ocrResultBmp);
							boolean esrTest = m.find();
							if(esrTest == false) {
								if (ocrResultBmp.length() < 65) {
									CLog.LogD(LOG_TAG, "Will test esr");
									isESR = ESRBeleg.isESROK(ocrResultBmp) == 1;
								}
							} else {
								CLog.LogD(LOG_TAG, "Skipping esr test");
							}

						} catch (Throwable ex) {
							isESR = false;
							CLog.LogD(LOG_TAG, ex.getMessage());
						}
						
						//testar om OCR-raden ench er ESR-matchning
						if(isESR == true) {
							CLog.LogD(LOG_TAG, "isESROK");
							postToast(getString(R.string.scan_failed));
							int N = mCPencb.beginBroadcast();
							for (int numcli = 0; numcli < N; numcli++) {
								try {
									mCPencb.getBroadcastItem(numcli).scanFail();
								} catch (RemoteException e) {
									// The RemoteCallbackList will take care of removing
									// the dead object for us.
									e.printStackTrace();
								}
							}
							mCPencb.finishBroadcast();
							m_cpen.DestroyScanImage(handle);
							return;
						}
						
						// An empty OCR result sends no text, but the image broadcasts below still
						// run.
						if (ocrResultBmp.length() > 0) {
							
							String text_sep = " ";
							try {
								int txtSep;
								
								int len = ocrResultBmp.length();
								// If the text ends with '-', the separator stays " " whatever the
								// preference says. Otherwise preference "0" gives "", "2" the
								// platform line separator and "3" a tab. Unknown numbers keep " ".
								// A non-numeric value or a null m_Prefs throws, the exception is
								// caught, and " " is kept.
								if (len > 0 && '-' != ocrResultBmp.charAt(len - 1)) {
									
									txtSep = Integer.parseInt(m_Prefs.getString("txt_sep_action", "1"));
									
									switch(txtSep) {
									case 0: text_sep = "";
										break;
									case 1: text_sep = " ";
										break;
									case 2: text_sep = System.getProperty("line.separator");
										break;
									case 3: text_sep = "\t";
										break;
									default:
										break;
									}
								}
							} catch(Exception slask) {
								CLog.LogD(LOG_TAG, slask.toString());
							}


							CLog.LogD(LOG_TAG, "OCR result: '" + ocrResultBmp + "'; length: "
									+ ocrResultBmp.length());
							int N = mCPencb.beginBroadcast();
							CLog.LogD(LOG_TAG, "broadcasting ocr result to " + N
									+ " clients");
							for (int numcli = 0; numcli < N; numcli++) {
								try {

									mCPencb.getBroadcastItem(numcli).textScanned(ocrResultBmp, text_sep);
								} catch (RemoteException e) {
									// The RemoteCallbackList will take care of removing
									// the dead object for us.
									e.printStackTrace();
								}
							}
							mCPencb.finishBroadcast();
						} else {
							CLog.LogD(LOG_TAG, "mitavikRecognizeImage failed");
						}
					}
				}

				byte[] raw = null;
				// Uses the same guard as the bitmap. raw can stay null and is still passed to raw
				// clients together with the dimensions.
				if (size <= 0 || width <= 0 || height <= 0) {
					// something goes wrong in filter
				}
				else {
					raw = new byte[(int) size];
					m_cpen.WriteRaw(handle, raw, size);
				}

				int numBmpc = mBMPcb.beginBroadcast();
				for (int numcli = 0; numcli < numBmpc; numcli++) {
					CLog.LogD(LOG_TAG, "broadcastBMPImage to " + numBmpc
							+ " clients");
					try {
						// A client is called only when the bitmap size was positive.
						if (bmpSize > 0) {
							mBMPcb.getBroadcastItem(numcli).newBMPImage(bmpBuf);
						}
					}
					catch (RemoteException e) {

						// The RemoteCallbackList will take care of removing
						// the dead object for us.
						e.printStackTrace();
					}
				}
				mBMPcb.finishBroadcast();
				
				int numRawc = mRawcb.beginBroadcast();
				
				for (int numcli = 0; numcli < numRawc; numcli++) {
					CLog.LogD(LOG_TAG, "broadcastRawImage to " + numRawc
							+ " clients");
						
						try {
							mRawcb.getBroadcastItem(numcli).newRawImage(raw,
									width, height, bytew, res);
						} catch (RemoteException e) {
							// The RemoteCallbackList will take care of removing
							// the dead object for us.
							e.printStackTrace();
						}
						
				}
				mRawcb.finishBroadcast();
				// The scan handle is released only after every client has been called, because the
				// buffers above were filled from it. The error branch returns without reaching
				// this line; an ESR match releases it before its early return.
				m_cpen.DestroyScanImage(handle);
				
			}
			return;
	}

	@Override
	public void PenConnect() {

		CLog.LogD(LOG_TAG, "PenConnect");
		mIsPenConnected = true;
		showNotification(hwName + " " + getString(R.string.connected), R.drawable.c_knapp_con);
		int N = mCPencb.beginBroadcast();
		for (int i = 0; i < N; i++) {
			try {
				mCPencb.getBroadcastItem(i).penConnected();
			} catch (RemoteException ex) {

			}
		}
		mCPencb.finishBroadcast();

	}
	
	@Override
	public void PenDisconnect() {
		CLog.LogD(LOG_TAG, "PenDisconnect " + Locale.getDefault().getLanguage());
			mIsPenConnected = false;
			bluetoothBatteryLevel = "-";
			showNotification(hwName + " " + getString(R.string.disconnected), R.drawable.c_knapp_disc);
			int N = mCPencb.beginBroadcast();
			for (int i = 0; i < N; i++) {
				try {
					mCPencb.getBroadcastItem(i).penDisconnected();
				} catch (RemoteException ex) {

				}
			}
			mCPencb.finishBroadcast();
		
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				if (!checkBluetoothStatus()) {
					uninitCPenHost();
					postInitService();
				}
			}
	}

	@Override
	public void onInit(int arg0) {
		
	}
	
	@Override
	public void ButtonDown() {
		CLog.LogD(LOG_TAG, "ButtonDown");
		
		int N = mCPencb.beginBroadcast();
		for (int i = 0; i < N; i++) {
			try {
				int btnAction = Integer.parseInt(m_Prefs.getString("btn_action", "0"));
				mCPencb.getBroadcastItem(i).buttonDown(btnAction);
			} catch (RemoteException ex) {

			}
		}
		mCPencb.finishBroadcast();
		

	}
	
	@Override
	public void ButtonUp() {
		int N = mCPencb.beginBroadcast();
		for (int i = 0; i < N; i++) {
			try {
				mCPencb.getBroadcastItem(i).buttonUp();
			} catch (RemoteException ex) {

			}
		}
		mCPencb.finishBroadcast();
		

	}
	
	/**
	 * Each entry must parse as an integer. A non-numeric entry throws NumberFormatException to the
	 * caller. Nothing is applied while m_mitavik is null.
	 */
	public void setOCRLang(String[] languages) throws RemoteException {
		CLog.LogD(LOG_TAG, "setOCRLang");
        // An empty array does nothing. The whole array is parsed before any language is applied.
        if(languages.length > 0) {
            int[] langIx = new int[languages.length];
            
            for (int i = 0; i < languages.length; i++) {
                langIx[i] = Integer.parseInt(languages[i]);
                CLog.LogD(LOG_TAG, "ocr lang: " + langIx[i]);
            }
            
    		if (m_mitavik != null) {
    			// The engine's return value chooses the scan settings: true means CJK deskew on.
    			Boolean cjkLang = m_mitavik.setOcrReadingLanguage(langIx);
    		
	    		if(cjkLang) {
	    			SetupForCJKScan();
	    		} else {
	    			SetupForNonCJKScan();
	    		 }
    			// When this runs inside initService, the queued init finds initialized set and
    			// returns at once. From settingsUpdated on an initialized service it has the same
    			// effect.
    			postInitService();
        	}
        }
	}
	
	
	@Override
	public void ScanStart() {

		int N = mCPencb.beginBroadcast();
		for (int i = 0; i < N; i++) {
			try {
				mCPencb.getBroadcastItem(i).scanStart();
			} catch (RemoteException ex) {

			}
		}
		mCPencb.finishBroadcast();
	}

	@Override
	public void ScanStop() {

		int N = mCPencb.beginBroadcast();
		for (int i = 0; i < N; i++) {
			try {
				mCPencb.getBroadcastItem(i).scanStop();
			} catch (RemoteException ex) {

			}
		}
		mCPencb.finishBroadcast();
	}

	/**
	 * Builds a settings object, applies it to the core and frees it. The two setup methods differ
	 * only in the deskew flag, 1 here and 0 in the non-CJK version, and both turn line extraction
	 * off. With no core present, nothing happens.
	 */
	public void SetupForCJKScan() {
		if (m_cpen != null) {
			long handle = m_cpen.CreateScanSettings();
			m_cpen.SetAdjustDeskewForAsianCharacters(handle, 1);
			m_cpen.SetLineExtractionOn(handle, 0);
			m_cpen.SetScanSettings(handle);
			m_cpen.DestroyScanSettings(handle);
			Log.d(LOG_TAG, "SetupForCJKScan");
		}
	}

	public void SetupForNonCJKScan() {
		if (m_cpen != null) {
			long handle = m_cpen.CreateScanSettings();
			m_cpen.SetAdjustDeskewForAsianCharacters(handle, 0);
			m_cpen.SetLineExtractionOn(handle, 0);
			m_cpen.SetScanSettings(handle);
			m_cpen.DestroyScanSettings(handle);
			Log.d(LOG_TAG, "SetupForNonCJKScan");
		}
	}
	
	@Override
	public void onEulaAgreedTo() {
		try {
			InitCPenCore();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		Log.d(LOG_TAG, "kim InitCPenCore");
	}
	
	
	@Override
	public void BatteryInfo(String batteryLevel, String charging) {
		CLog.LogD(LOG_TAG, "Battery info: " + batteryLevel + "%, Charging: " + charging);
		bluetoothBatteryLevel = batteryLevel;
		int N = mCPencb.beginBroadcast();
		for (int i = 0; i < N; i++) {
			try {
				mCPencb.getBroadcastItem(i).BatteryInfo(batteryLevel, charging);
			} catch (RemoteException ex) {

			}
		}
		mCPencb.finishBroadcast();
	}
	
	
// Implementation of the AIDL interface
// that the Activity can use to communicate with the service

    private final IOcrBService.Stub mOcrBServiceBinder = new IOcrBService.Stub() {

		// Runs on a binder thread. If the engine was never built, it returns the fixed text "OcrB
		// not initialized" instead of throwing, so callers have to check for that string.
		@Override
		public String doOcr(byte[] data, long width, long height,
				long bytew, long resolution) throws RemoteException {
			CLog.LogD(LOG_TAG, "doOcr");
			String ocrRes = "OcrB not initialized";
			if(m_OcrB != null) {
				ocrRes = m_OcrB.OcrRecognizeImage(data, width, height, bytew, resolution);
				CLog.LogD(LOG_TAG, "ocrRes: " + ocrRes);
			}
			return ocrRes;
		}
    };
    
    
    /**
     * Binder methods run on binder threads. Those that change the host only queue work on handler,
     * except uninitializeCPenHost, which tears the host down directly.
     */
    private final ICPenDroidService.Stub mCPenServiceBinder = new ICPenDroidService.Stub() {
        
        public void registerCallback(ICPenDroidServiceCallback cb)
                throws RemoteException {
            if (cb != null) {
            	// register returns false after onDestroy has killed the list. Either way, the
            	// method only logs the result.
            	if(mCPencb.register(cb)) {
            		CLog.LogD(LOG_TAG, "ICPenDroidServiceCallback callback register OK");
            	} else {
            		CLog.LogD(LOG_TAG, "ICPenDroidServiceCallback callback register fail");

            	}
            	// The broadcast pair is used here only to read the current count of clients.
            	int N = mCPencb.beginBroadcast();
            	CLog.LogD(LOG_TAG, N + " ICPenDroidServiceCallback callback clients registered");

            	mCPencb.finishBroadcast();

            	CLog.LogD(LOG_TAG, "RegisterCallback");
            }
        }

        public void unregisterCallback(ICPenDroidServiceCallback cb) {
            if (cb != null) {
                mCPencb.unregister(cb);
            }
            CLog.LogD(LOG_TAG, "UnregisterCallback");
        }

        public void registerBMPImageCallback(ICPenBMPImageCallback cb)
                throws RemoteException {
            // Every existing BMP callback is removed before the new one is added. For example, if
            // A is registered and then B registers, only B remains.
            if (cb != null) {
            	int numcb = mBMPcb.beginBroadcast();
            	while (numcb > 0) {
            		--numcb;
            		mBMPcb.unregister(mBMPcb.getBroadcastItem(numcb));
            	}
            	mBMPcb.finishBroadcast();
            	
            	if(mBMPcb.register(cb)) {
            		CLog.LogD(LOG_TAG,  "bmp callback register OK");
            	} else {
            		CLog.LogD(LOG_TAG,  "bmp callback register fail");
            	}
            }
        }
        
        public void unregisterBMPImageCallback(ICPenBMPImageCallback cb)
                throws RemoteException {
            if (cb != null) {
                mBMPcb.unregister(cb);
            }
            
        }
        
        
        public void registerRawImageCallback(ICPenRawImageCallback cb)
                throws RemoteException {
            // Keeps a single raw client, in the same way as registerBMPImageCallback.
            if (cb != null) {
            	int numcb = mRawcb.beginBroadcast();
            	while (numcb > 0) {
            		--numcb;
            		mRawcb.unregister(mRawcb.getBroadcastItem(numcb));
            	}
            	mRawcb.finishBroadcast();
            	
            	if(mRawcb.register(cb)) {
            		CLog.LogD(LOG_TAG, "raw callback register OK");
            	} else {
            		CLog.LogD(LOG_TAG, "raw callback register fail");
            	}
            }
        }
        
        public void unregisterRawImageCallback(ICPenRawImageCallback cb)
                throws RemoteException {
            if (cb != null) {
                mRawcb.unregister(cb);
            }
            
        }
        
        public boolean isPenConnected() throws RemoteException {
            // Reports the state set by the last PenConnect or PenDisconnect event.
            return mIsPenConnected;
        }
        
        public void settingsUpdated() throws RemoteException {
        	CLog.LogD(LOG_TAG, "ICPenDroidService settingsUpdated");
        	// Reads the preferences again and applies the OCR language, which also queues an init.
        	readSettings();
        	
        }
        
        public boolean isServiceOK() throws RemoteException {
        	// True only after a queued initService has fully succeeded. Straight after a bind,
        	// before handler has run, it is false.
        	CLog.LogD(LOG_TAG, "ICPenDroidService isServiceOK" + ": " + initialized);
        	return initialized;
        }
        
        public String[] getAvailableOCRLangs() throws RemoteException {
        	CLog.LogD(LOG_TAG, "ICPenDroidService getAvailableOCRLangs");
            
            
        	Resources res = getResources();
            
            // Returns the resource array; null only when getResources gives null.
            if(res != null) {
                String[] langs = res.getStringArray(R.array.ocr_langs);
                return langs;
            }
            return null;
        }
        
        public void setOCRLangs(String[] langs) throws RemoteException {
        	CLog.LogD(LOG_TAG, "ICPenDroidService setOCRLangs");
            // A null array is ignored. A non-null one is passed on unchanged.
            if(langs != null) {
            	setOCRLang(langs);
            }
            
        }
        
        public boolean InitCPenCore(boolean cpenUSBstatus) throws RemoteException {
        	// The init is only queued here. InitCPenCore reads usbCPenConnected later, when the
        	// queued message is handled on the handler's thread, so the flag is set first.
        	usbCPenConnected = cpenUSBstatus;
        	uninitCPenHost();
        	postInitService();
        	// Returns true before the queued init has run, whatever its outcome. isServiceOK
        	// reports that outcome.
        	return true;
        }
        
        public void uninitializeCPenHost() throws RemoteException {
        	// Clients get penDisconnected before the teardown. The USB flag is cleared before the
        	// rebuild is queued, so the queued InitCPenCore passes false.
        	PenDisconnect();
        	uninitCPenHost();
        	usbCPenConnected = false;
        	postInitService();
        }
        
        public void BluetoothPair() throws RemoteException {
        	// Discovery and receiver registration start on the binder thread. The searching
        	// notification is queued on handler.
        	doDiscovery();
        }
        
        public String getBluetoothBatteryLevel() throws RemoteException {
        	return bluetoothBatteryLevel;
        }
    };

}
