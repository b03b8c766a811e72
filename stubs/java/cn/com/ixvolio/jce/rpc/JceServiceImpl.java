/*
 * Stand-in, for tests only, for the rpc client module's JceServiceImpl, which reaches the device
 * over the network and is not part of these sources. JceServiceFactory loads it by name for the
 * integration type "java". This stand-in is the JNI JceServiceImpl, so every call reaches the
 * device stand-in through SdfApi; its public statics initGlobalEblHsmEx and closeDev are
 * inherited. With model "java" SdfApi loads no native library, so this class loads the JNI
 * stand-in from the test class path itself.
 */
package cn.com.ixvolio.jce.rpc;

import cn.com.ixvolio.sdfapi.NativeUtils;
import cn.com.ixvolio.sdfapi.SdfApi;

import java.io.IOException;
import java.io.UncheckedIOException;

public class JceServiceImpl extends cn.com.ixvolio.jce.service.impl.JceServiceImpl {

    static {
        if (SdfApi.model.equalsIgnoreCase("java")) {
            String arch = System.getProperty("os.arch").startsWith("amd64") ? "x64" : "arm64";
            try {
                NativeUtils.loadLibraryFromJar("/linux/jni/" + arch + "/libsdf-jni.so.0.2.4");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    public JceServiceImpl() {
        super();
    }

    public JceServiceImpl(byte[] json) {
        super(json);
    }
}
