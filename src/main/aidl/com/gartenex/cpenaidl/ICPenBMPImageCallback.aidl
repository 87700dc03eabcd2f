package com.gartenex.cpenaidl;

interface ICPenBMPImageCallback {
    void newBMPImage(in byte[] bmp);
}
