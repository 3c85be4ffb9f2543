package com.jaldanix.vtunnel;

/** JNI bridge to the frpc native library. */
public class FrpcBridge {
    static {
        System.loadLibrary("frpc");
    }

    /** Runs frpc with the TOML config until nativeStop; 0 after a stop, anything else a failure. */
    public native int nativeStart(String config);

    /** Stops the frpc that is running, if any. */
    public native void nativeStop();
}
