package de.talvevan.caframework.utils

import android.annotation.SuppressLint
import android.graphics.Bitmap

import de.talvevan.caframework.CAManager

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileWriter
import java.io.InputStream
import java.io.InputStreamReader
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

import kotlin.jvm.JvmStatic
import kotlin.math.min
import kotlin.math.roundToInt

import timber.log.Timber

object Utils {

    private const val BUFFER_SIZE = 8192

    /**
     * @param obj the [Object] to be transformed into a [String] entity of JSON.
     * @return [String] entity in JSON format.
     */
    @JvmStatic
    fun createStringEntityWithJson(obj: Any?): String {
        val json = GsonUtils.newSerializerInstance().toJson(obj)
        Timber.v("createStringEntityWithJson(): [%s]", json)
        return json
    }

    /**
     * @return [String] language of the projects default locale
     */
    @JvmStatic
    fun defaultLocale(): String? {
        // Null when the manager, its data or the language list is null; an empty list makes
        // first() throw.
        return CAManager.instance?.administrativeData?.languages?.first()
    }

    /**
     * Creates a SHA1 hash from the given string.
     *
     * @param text  String that should be hashed.
     * @return SHA1 hash string.
     */
    @JvmStatic
    @SuppressLint("GetInstance")
    fun hash(text: String): String? {
        try {
            // "SHA" selects SHA-1, and toByteArray encodes as UTF-8, so the result is 40 uppercase
            // hex characters.
            val md = MessageDigest.getInstance("SHA")
            val textBytes = text.toByteArray()
            md.update(textBytes, 0, textBytes.size)
            val sha1hash = md.digest()

            val stringBuilder = StringBuilder()
            for (b in sha1hash) {
                // %02X formats a negative Byte as its unsigned value, so every byte gives exactly
                // two characters.
                stringBuilder.append(String.format("%02X", b))
            }
            return stringBuilder.toString()
        } catch (e: NoSuchAlgorithmException) {
            Timber.e(e)
            return null
        }
    }

    /**
     * Turns a file into a string.
     *
     * @param file
     * @return String associated to the file or null if it was not found.
     */
    @JvmStatic
    fun readFile(file: File?): String? {
        try {
            // Null for a null or missing file; only FileNotFoundException is caught, so other read
            // errors reach the caller.
            return if (file != null && file.exists()) streamToString(FileInputStream(file)) else null
        } catch (e: FileNotFoundException) {
            Timber.e(e)
        }
        return null
    }

    /**
     * Saves the contents of a string into a file.
     *
     * @param file
     * @param content
     * @return true if the saving process succeeded and false otherwise.
     */
    @JvmStatic
    fun saveFile(file: File?, content: String?): Boolean {
        // Any exception, including a null file or content, is logged and yields false.
        var saved = false
        try {
            BufferedWriter(FileWriter(file)).use { writer ->
                writer.write(content)
                writer.flush()
                saved = true
            }
        } catch (e: Exception) {
            Timber.e(e)
        }
        return saved
    }

    /**
     * resize the bitmap image
     *
     * @param realImage
     * @param maxImageSize
     * @param filter
     */
    @JvmStatic
    fun scaleDown(realImage: Bitmap, maxImageSize: Float, filter: Boolean): Bitmap {

        var image =  realImage

        // Returned unchanged only when both sides are below the limit; otherwise the longer side
        // is scaled to maxImageSize with the aspect kept, never enlarged. For example, 4000×3000
        // with 1000 gives ratio 0.25 and 1000×750.
        if (image.height < maxImageSize && image.width < maxImageSize) {
            return image
        }

        val ratio = min(
            maxImageSize / image.width,
            maxImageSize / image.height)

        val width = (ratio * image.width)
        val height = (ratio * image.height)

        image = Bitmap.createScaledBitmap(image, width.roundToInt(), height.roundToInt(), filter)

        return image
    }

    /**
     * Turns an [InputStream] into a [String].
     *
     * @param inputStream
     * @return [String] context of the given [InputStream].
     */
    @JvmStatic
    fun streamToString(inputStream: InputStream): String {
        // Reads the whole stream as UTF-8 and closes it, even when reading fails.
        return inputStream.bufferedReader().use { it.readText() }
    }
}
