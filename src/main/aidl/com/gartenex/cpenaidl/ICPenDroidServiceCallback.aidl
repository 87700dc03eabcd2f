package com.gartenex.cpenaidl;

interface ICPenDroidServiceCallback {
    void BatteryInfo(String pct, String voltage);
    void penDisconnected();
    void penConnected();
    void buttonDown(int type);
    void buttonUp();
    void textScanned(String text, String str);
    void scanFail();
    void scanStart();
    void scanStop();
}
