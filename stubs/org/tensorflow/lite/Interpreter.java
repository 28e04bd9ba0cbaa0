// Stand-in for TensorFlow Lite's Interpreter (org.tensorflow:tensorflow-lite): its native interpreter is built for Android
// only and can't load on the JVM, so this one doesn't read the model (src/main/assets/dlModel.tflite is a placeholder).
// Options, DataType, Delegate and the support library (FileUtil, TensorBuffer, Model) are the real classes of
// tensorflow-lite-api and tensorflow-lite-support-api.
//
// runSignature computes the motion classifier's output "dense_9" (10 float32 scores, indices 0-8 the transport modes
// ferry, bike, bus, car, train, tram, onFoot, subway, scooter, 9 still) from its input "pow_input" (per one-second
// window and axis, the sum of the squared accelerations in g over 100 samples) by a plain rule: the motion level
// m = sqrt(mean(pow_input) / 100) (g) is compared with a typical level per class, still 0, car 0.05, bike 0.15,
// onFoot 0.3; a class scores exp(-((m - level) / 0.05)^2), the four scores are scaled to sum to 1 (computed relative to the
// nearest level, so no score underflows), the other six are 0.
// The other inputs are accepted as they are.
package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;

public final class Interpreter {

    private static final int[] CLASSES = {9, 3, 1, 6};
    private static final float[] LEVELS = {0f, 0.05f, 0.15f, 0.3f};

    public Interpreter(ByteBuffer model, Options options) {
    }

    public void runSignature(Map<String, ?> inputs, Map<String, ?> outputs, String signatureKey) {
        ByteBuffer pow = ((ByteBuffer) inputs.get("pow_input")).duplicate().order(ByteOrder.nativeOrder());
        ByteBuffer scores = ((ByteBuffer) outputs.get("dense_9")).duplicate().order(ByteOrder.nativeOrder());
        int count = pow.capacity() / 4;
        double sum = 0;
        for (int i = 0; i < count; i++) {
            sum += pow.getFloat(i * 4);
        }
        double level = Math.sqrt(sum / count / 100);
        double[] squares = new double[CLASSES.length];
        double least = Double.MAX_VALUE;
        for (int c = 0; c < CLASSES.length; c++) {
            double distance = (level - LEVELS[c]) / 0.05;
            squares[c] = distance * distance;
            least = Math.min(least, squares[c]);
        }
        double[] weights = new double[CLASSES.length];
        double total = 0;
        for (int c = 0; c < CLASSES.length; c++) {
            weights[c] = Math.exp(least - squares[c]);
            total += weights[c];
        }
        for (int i = 0; i < 10; i++) {
            scores.putFloat(i * 4, 0f);
        }
        for (int c = 0; c < CLASSES.length; c++) {
            scores.putFloat(CLASSES[c] * 4, (float) (weights[c] / total));
        }
    }

    public void close() {
    }

    public static class Options extends InterpreterApi.Options {
    }
}
