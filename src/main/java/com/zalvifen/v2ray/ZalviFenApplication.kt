/*
 * Application that creates its single AppContainer when onCreate runs.
 */
package com.zalvifen.v2ray

import android.app.Application

class ZalviFenApplication : Application() {
    /**
     * Reading this before onCreate throws, since it is lateinit; only this class assigns it.
     */
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
    }
}
