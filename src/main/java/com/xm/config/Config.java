/*
 * A lazily created singleton that exposes the native PCM-to-G.711 encoder from the IntercomManager
 * library.
 */
package com.xm.config;

public class Config {

    private static Config instance = null;

    public static synchronized Config getInstance() {
        if (instance == null) {
            instance = new Config();
        }
        return instance;
    }

    static {
        // Runs once when the class is initialized; if the library is missing, it fails here.
        System.loadLibrary("IntercomManager");
    }

    /**
     * PCM转G711，编码
     */
    public native long PCM2G711A(byte[] pBuffer, long lBufferLen, boolean bIsA);
}
