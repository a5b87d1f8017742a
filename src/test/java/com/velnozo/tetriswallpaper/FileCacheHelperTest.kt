/*
 * Tests FileCacheHelper.download through its three callbacks: one when a network fetch starts, one
 * with the resulting File and one with an error message. Blank URLs and missing local paths fail
 * at once. An existing local path comes back with its content. A fetch cut short reports on the
 * main thread and leaves no cache file. A second fetch of the same URL returns the cached file
 * without another request.
 */
package com.velnozo.tetriswallpaper

import android.os.Looper
import com.velnozo.tetriswallpaper.utils.FileCacheHelper
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FileCacheHelperTest {
    private val errors = ArrayList<String?>()
    private val files = ArrayList<File>()
    private var starts = 0

    /**
     * Counts starts and collects files and errors into this test instance's lists, which the
     * assertions read.
     */
    private fun download(url: String?) = FileCacheHelper.download(url, { starts++ }, { files.add(it) }, { errors.add(it) })

    @Test
    fun blankUrlAndMissingLocalFileReportErrors() {
        download(" ")
        download("/no/such/file.jpg")
        // Neither input starts a fetch, and each gives its own message.
        assertEquals(listOf("url is null", "File not exist : /no/such/file.jpg"), errors)
        assertEquals(0, starts)
    }

    @Test
    fun anExistingLocalFileIsReturnedWithoutDownloading() {
        val local = File(RuntimeEnvironment.getApplication().filesDir, "local.jpg")
        local.writeText("image")
        download(local.path)
        assertEquals(listOf("image"), files.map { it.readText() })
        assertTrue(errors.isEmpty())
    }

    @Test
    fun aDownloadCutShortReportsOnTheMainThreadAndCachesNothing() {
        val server = MockWebServer()
        // A 64 KB body with a disconnect during the body, so the response begins and then breaks
        // off.
        server.enqueue(MockResponse().setBody(Buffer().write(ByteArray(65536)))
                .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY))
        server.start()
        var onMainThread = false
        // Its own callbacks here, to record which thread the error arrives on.
        FileCacheHelper.download(server.url("/cut.jpg").toString(), {}, { files.add(it) }) {
            onMainThread = Looper.myLooper() == Looper.getMainLooper()
            errors.add(it)
        }
        // The error is delivered through the main looper, which runUntil drives.
        runUntil { errors.size == 1 }
        assertTrue(onMainThread)
        assertTrue(files.isEmpty())
        // cacheDir is FileCacheHelper's private field; no partial cut.jpg may remain in it.
        assertFalse(File(field<File>(FileCacheHelper, "cacheDir"), "cut.jpg").exists())
        server.shutdown()
    }

    @Test
    fun aCachedFileIsReturnedAtOnceWithoutDownloading() {
        val server = MockWebServer()
        server.enqueue(MockResponse().setBody("image"))
        server.start()
        val url = server.url("/cached.jpg").toString()
        download(url)
        runUntil { files.size == 1 }
        // The second call yields the same File with no looper run in between, and with no second
        // start or request.
        download(url)
        assertEquals(2, files.size)
        assertEquals(files[0], files[1])
        assertEquals(1, starts)
        assertEquals(1, server.requestCount)
        assertTrue(errors.isEmpty())
        server.shutdown()
    }
}
