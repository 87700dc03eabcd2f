package com.gartenex.cpenaidl;

import com.gartenex.cpenaidl.ICPenDroidServiceCallback;
import com.gartenex.cpenaidl.ICPenBMPImageCallback;
import com.gartenex.cpenaidl.ICPenRawImageCallback;

interface ICPenDroidService {
    void registerCallback(ICPenDroidServiceCallback cb);
    void unregisterCallback(ICPenDroidServiceCallback cb);
    void registerBMPImageCallback(ICPenBMPImageCallback cb);
    void unregisterBMPImageCallback(ICPenBMPImageCallback cb);
    void registerRawImageCallback(ICPenRawImageCallback cb);
    void unregisterRawImageCallback(ICPenRawImageCallback cb);
    boolean isPenConnected();
    void settingsUpdated();
    boolean isServiceOK();
    String[] getAvailableOCRLangs();
    void setOCRLangs(in String[] langs);
    boolean InitCPenCore(boolean cpenUSBstatus);
    void uninitializeCPenHost();
    void BluetoothPair();
    String getBluetoothBatteryLevel();
}
