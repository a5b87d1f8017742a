/*
 * Performs blocking HTTP downloads with OkHttp. downloadFile builds a client through getClient,
 * sends a GET synchronously, streams a 200 body into the target file and logs the elapsed time at
 * a level chosen by duration. Because the call blocks, it has to run off the main thread, as
 * FileCacheHelper arranges through its executor.
 */
package com.velnozo.tetriswallpaper.utils

import android.accounts.NetworkErrorException
import android.os.SystemClock

import com.velnozo.tetriswallpaper.MApplication

import io.reactivex.exceptions.Exceptions

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Random
import java.util.concurrent.TimeUnit

import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request

object NetHelper {

    private var timeoutSeconds = 60L
    private val JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8")
    private val CACHE_SIZE = 500 * 1024 * 1024L // 500M
    private val okHttpCacheDir = File(MApplication.getInstance().cacheDir.absolutePath + "/okhttp/")

    /**
     * A new client is built on every call, and the connect, read and write phases each get their
     * own timeoutSeconds limit.
     */
    fun getClient(): OkHttpClient {
        return OkHttpClient.Builder()
                .connectTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .readTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .writeTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .build()
    }

    private fun newRequestBuilder() : Request.Builder {
        return Request.Builder()
    }

    @Throws(IOException::class)
    fun downloadFile(url : String, file : File): File? {
        val startTimestamp = SystemClock.elapsedRealtime()
        // The random id tags both the URL log line and the response log line so the two can be
        // matched.
        val requestId = Random().nextInt(Integer.MAX_VALUE)
        Ln.debug("DOWNLOAD_URL[$requestId]:$url")
        val response = getClient().newCall(newRequestBuilder()
                .url(url)
                .addHeader("Content-Type", "application/json")
                .build())
                .execute()
        // Only 200 counts as success; any other code throws, and the caller reports the error.
        if (response.code() != 200) {
            response.close()
            // propagate wraps this checked exception in a RuntimeException and throws it, so the
            // return below is never reached. A catch of Exception receives the wrapper, whose
            // message is the cause's toString.
            Exceptions.propagate(NetworkErrorException("Response code is not ok: ${response.code()}[URL:$url]"))
            return null
        }
        val responseBody = response.body()!!
        val inputStream = responseBody.byteStream()
        // Creates or overwrites the target, then copies in 1 KB chunks until read returns -1. A
        // copy cut short deletes the target, so no partial file is left to pass for a download.
        val outStream = FileOutputStream(file)
        try {
            val bytes = ByteArray(1024)
            var length = inputStream.read(bytes)
            while (length != -1) {
                outStream.write(bytes, 0, length)
                length = inputStream.read(bytes)
            }
        } catch (e: IOException) {
            outStream.close()
            file.delete()
            throw e
        } finally {
            outStream.close()
            inputStream.close()
        }
        val cost = SystemClock.elapsedRealtime() - startTimestamp
        // Timing bands: 800 ms logs as debug, 1500 ms as warn, and 3000 ms or more as error.
        if (cost < 1000) {
            Ln.debug("DOWNLOAD_RESPONSE[$requestId][${cost}MS]:${response.code()}")
        } else if (cost < 3000) {
            Ln.warn("DOWNLOAD_RESPONSE[$requestId][${cost}MS]:${response.code()}")
        } else {
            Ln.error("DOWNLOAD_RESPONSE[$requestId][${cost}MS]:${response.code()}")
        }
        return file
    }
}
