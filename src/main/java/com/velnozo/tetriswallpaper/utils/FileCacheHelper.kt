/*
 * Turns a URL or a local path into a file under the app cache's "files" folder, fetching remote
 * content only when no file of the derived name is there yet. download checks the input and
 * derives the name. It then returns the cached file, copies the local file in, or passes the work
 * to doDownload. doDownload queues the fetch on a three-thread pool through NetHelper.downloadFile
 * and posts the result or the error through handler.
 */
package com.velnozo.tetriswallpaper.utils

import android.os.Handler
import android.webkit.URLUtil

import com.velnozo.tetriswallpaper.MApplication

import java.io.File
import java.util.concurrent.Executors

/**
 * 文件缓存,根据URL缓存文件，相同的文件只会下载一次
 * TODO : 还有Bug，当两个不同的URL,名称相同时会发生冲突
 */
object FileCacheHelper {

    /**
     * Handler() binds to the Looper of whichever thread first touches this object, and every
     * download callback is posted to that thread.
     */
    val handler = Handler()
    private val executor = Executors.newFixedThreadPool(3)
    private val cacheDir = File(MApplication.getInstance().cacheDir, "files")

    /**
     * 下载文件，保存的文件名就是下载文件的名称
     */
    fun download(url: String?, start: () -> Unit, callback: (File) -> Unit, onError: ((String?) -> Unit)?) {
        if (url == null || url.isBlank()) {
            onError?.invoke("url is null")
            return
        }
        // Anything not starting with "http" (https included) is treated as a local path, which
        // must exist.
        if (!url.startsWith("http") && !File(url).exists()) {
            onError?.invoke("File not exist : $url")
            return
        }
        val fileName = getFileName(url)
        val file = File(cacheDir, fileName)
        if (!cacheDir.exists()) {
            cacheDir.mkdirs()
        }
        // A cached file returns at once on the caller's thread, without calling start; so does a
        // local file, copied into the cache.
        if (file.exists()) {
            callback.invoke(file)
        } else if (!url.startsWith("http")) {
            callback.invoke(File(url).copyTo(file))
        } else {
            doDownload(url, file, start, callback, onError)
        }
    }

    private fun doDownload(url: String, file: File, start: () -> Unit, callback: (File) -> Unit, onError: ((String?) -> Unit)?) {
        // start runs on the caller's thread before the task is queued, so it comes before any
        // callback.
        start.invoke()
        executor.execute(object : Runnable {

            override fun run() {
                try {
                    val result = NetHelper.downloadFile(url, file)
                    if (result != null) {
                        handler.post { callback.invoke(result) }
                    } else {
                        handler.post { onError?.invoke("Download failed") }
                    }
                } catch (e : Exception) {
                    e.printStackTrace()
                    handler.post { onError?.invoke(e.message) }
                }
            }

        })
    }

    /**
     * 根据URL 产生文件名称
     */
    private fun getFileName(url: String) : String {
        return URLUtil.guessFileName(url, "", "audio/wav")
    }
}
