// Stand-in for TensorFlow Lite's GpuDelegate (org.tensorflow:tensorflow-lite-gpu): its native code is built for Android
// only and can't load on the JVM. The Interpreter stand-in runs no delegate, so this one has no native handle.
package org.tensorflow.lite.gpu;

import org.tensorflow.lite.Delegate;

public class GpuDelegate implements Delegate {

    @Override
    public long getNativeHandle() {
        return 0;
    }
}
