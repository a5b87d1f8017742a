/*
 * Initializes Paper storage when the process starts and keeps the Application in a static
 * instance; getInstance throws if called before onCreate has run.
 */
package com.velnozo.tetriswallpaper

import android.app.Application

import io.paperdb.Paper

class MApplication: Application() {
    companion object {
        private lateinit var instance: MApplication
        fun getInstance(): MApplication {
            return instance
        }
        private val VERSION_NAME = "1.0"
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        Paper.init(this)
    }
}
