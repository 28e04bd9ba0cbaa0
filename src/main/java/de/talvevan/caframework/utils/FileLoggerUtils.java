/*
 * Writes an object as Gson JSON to a file under the directory named by the EXTERNAL_STORAGE
 * environment variable, in SIS/<library name>, optionally one level deeper by identifier. It
 * returns true only if every check passes and the write finishes: storage mounted, variable set,
 * target directory present or created, and at least 10% of the storage free. Every failure returns
 * false, most of them after an error log.
 */
package de.talvevan.caframework.utils;

import android.os.Environment;

import com.google.gson.Gson;

import de.talvevan.caframework.LibraryInterface;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import timber.log.Timber;

public class FileLoggerUtils {

    private static final String HOME_DIRECTORY = "SIS";

    public static boolean serializeUploadSessionsDataToFile(  LibraryInterface libraryInterface
                                                            , String filename
                                                            , Object toSerialize) {

        // Passing a null identifier places the file directly in the library's directory.
        return serializeUploadSessionsDataToFile( libraryInterface
                , null
                , filename
                , toSerialize);
    }

    public static boolean serializeUploadSessionsDataToFile(  LibraryInterface libraryInterface
                                                            , String identifier
                                                            , String filename
                                                            , Object toSerialize) {

        if (isExternalStorageWritable()) {
            // The base path comes from the environment rather than the Environment API; if the
            // variable is unset, false is returned without a log.
            String targetDir = System.getenv("EXTERNAL_STORAGE");

            if (targetDir != null) {
                File storageDirectory = new File(targetDir);

                // Example: EXTERNAL_STORAGE "/sdcard", name "Lib" and identifier "s1" give
                // "/sdcard/SIS/Lib/s1".
                targetDir += "/" + HOME_DIRECTORY + "/" + libraryInterface.getName()
                        + (identifier == null ? "" : ("/" + identifier));
                File directory = new File(targetDir);

                if (!directory.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    if (!directory.mkdirs()) {
                        Timber.e("Directory not created, Do you have necessary permissions??");
                        return false;
                    }
                }

                Gson gson = new Gson();
                String jsonToWrite = gson.toJson(toSerialize);

                File outFile = new File(directory.getPath(), filename);
                long totalSpace = getTotalSpace(storageDirectory);
                // Free space is measured on the storage root, not on the target directory. The
                // factor 1.0 forces floating-point division, so 5 GB free of 64 GB gives about
                // 0.078 and the write is refused.
                if ((1.0 * getFreeSpace(storageDirectory)) / totalSpace < 0.1) {
                    Timber.e("Please free up more space, less than 10\\% available");
                    return false;
                }
                // FileWriter replaces any existing file of that name; try-with-resources closes it
                // even when writing fails.
                try (Writer writer = new FileWriter(outFile)) {
                    writer.write(jsonToWrite);
                } catch (IOException ioe) {
                    Timber.e(ioe);
                    return false;
                }
            } else {
                return false;
            }
        } else {
            Timber.e("Please, ensure the SD card is connected");
            return false;
        }

        return true;
    }

    /**
     * Checks if external storage is available for read and write
     */
    private static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // Only a read-write mount counts; a read-only mount makes the caller return false.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private static long getFreeSpace(File file) {

        return file.getFreeSpace();
    }

    private static long getTotalSpace(File file) {

        return file.getTotalSpace();
    }
}
