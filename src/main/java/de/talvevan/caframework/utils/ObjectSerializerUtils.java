/*
 * Converts objects to and from Java serialization bytes, and to and from Base64 text of those
 * bytes. Each pair must be used together: bytes from objectToByteArray go to byteArrayToObject,
 * and strings from objectToString go to stringToObject. Errors are logged and turned into a null
 * result, so callers cannot tell a failure from a serialized null.
 */
package de.talvevan.caframework.utils;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import timber.log.Timber;

public class ObjectSerializerUtils {

    private static final String TAG = ObjectSerializerUtils.class.getSimpleName();

    public static Object byteArrayToObject(byte[] data) {

        Object object = null;

        try {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);

            ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream);
            // Null or malformed input, or a class that cannot be found, ends in the catch and
            // leaves the result null.
            object = objectInputStream.readObject();
        } catch (Exception e) {
            Timber.e(e);
        }

        return object;
    }

    public static byte[] objectToByteArray(Object object) {

        byte[] data = null;

        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

            ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
            // An object that is not serializable fails here, and the method returns null.
            objectOutputStream.writeObject(object);

            data = byteArrayOutputStream.toByteArray();
        } catch (Exception e) {
            Timber.e(e);
        }

        return data;
    }

    public static String objectToString(Serializable object) {

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(object);
            // Closing flushes the stream's buffered data into the byte array before that array is
            // read.
            oos.close();
            // The DEFAULT flag adds line breaks to the output; stringToObject decodes with the
            // same flag, which accepts them.
            return new String(Base64.encode(baos.toByteArray(), Base64.DEFAULT));
        } catch (IOException e) {
            Timber.e(e);
            return null;
        }
    }

    public static <T extends Serializable> T stringToObject(String encodedObject, Class<T> clazz) {
        // Null input returns null straight away, before any decoding.
        if(encodedObject == null) return null;
        
        byte[] objectData = Base64.decode(encodedObject.getBytes(), Base64.DEFAULT);
        T returnObj = null;
        ObjectInputStream ois;
        try {
            ois = new ObjectInputStream(new ByteArrayInputStream(objectData));
            returnObj = (T) ois.readObject();
        } catch (IOException | ClassCastException | ClassNotFoundException e) {
            Timber.e(e);
        }
        return returnObj;
    }
}
