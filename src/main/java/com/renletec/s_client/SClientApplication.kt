package com.renletec.s_client

import android.app.Application

/** Installs the boot log before any activity or service of the process starts. */
class SClientApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        BootLog.install(this)
    }
}
