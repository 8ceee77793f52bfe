/*
 * Stores the Application as a process-wide singleton in onCreate before initializing LocalCache
 * with it; reading instance before then throws.
 */
package com.elvalia.app

import android.app.Application
import android.os.SystemClock

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        LocalCache.init(this)
    }

    companion object {
        lateinit var instance: App
            private set
        /** 冷启动起点的系统开机耗时（毫秒） */
        val coldStartTime: Long = SystemClock.elapsedRealtime()
    }
}
