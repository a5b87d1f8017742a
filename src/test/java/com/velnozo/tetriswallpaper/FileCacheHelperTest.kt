package com.velnozo.tetriswallpaper

import com.velnozo.tetriswallpaper.utils.FileCacheHelper
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FileCacheHelperTest {
    private val errors = ArrayList<String?>()
    private val files = ArrayList<File>()
    private var starts = 0

    private fun download(url: String?) = FileCacheHelper.download(url, { starts++ }, { files.add(it) }, { errors.add(it) })

    @Test
    fun blankUrlAndMissingLocalFileReportErrors() {
        download(" ")
        download("/no/such/file.jpg")
        assertEquals(listOf("url is null", "File not exist : /no/such/file.jpg"), errors)
        assertEquals(0, starts)
    }

    @Test
    fun aCachedFileIsReturnedAtOnceWithoutDownloading() {
        val server = MockWebServer()
        server.enqueue(MockResponse().setBody("image"))
        server.start()
        val url = server.url("/cached.jpg").toString()
        download(url)
        runUntil { files.size == 1 }
        download(url)
        assertEquals(2, files.size)
        assertEquals(files[0], files[1])
        assertEquals(1, starts)
        assertEquals(1, server.requestCount)
        assertTrue(errors.isEmpty())
        server.shutdown()
    }
}
