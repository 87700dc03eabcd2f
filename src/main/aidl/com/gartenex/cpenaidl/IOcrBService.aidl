package com.gartenex.cpenaidl;

interface IOcrBService {
    String doOcr(in byte[] data, long width, long height, long bytew, long resolution);
}
