package com.gartenex.cpenaidl;

interface ICPenRawImageCallback {
    void newRawImage(in byte[] raw, long width, long height, long bytew, long res);
}
