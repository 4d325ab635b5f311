package com.sytenia.testing

import android.content.Context
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.google.android.gms.common.internal.zzah
import com.google.android.gms.common.wrappers.Wrappers
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.Executor

/**
 * Plays the host's start of WorkManager for a test's fresh application. WorkManager keeps its
 * instance in static fields, which outlive one test in Robolectric's shared sandbox, so they are
 * cleared first. Work runs on [executor].
 */
fun startWorkManager(context: Context, executor: Executor = Executor { it.run() }): WorkManager {
    WorkManagerImpl.setDelegate(null)
    ReflectionHelpers.setStaticField(WorkManagerImpl::class.java, "sDefaultInstance", null)
    WorkManager.initialize(context, Configuration.Builder().setExecutor(executor).build())
    return WorkManager.getInstance(context)
}

/**
 * Play services' basement keeps the first package manager it is handed, and the manifest's
 * Play services version it read through it, for the whole process. In Robolectric's shared sandbox
 * that is an earlier test's, so both are cleared for the current application.
 */
fun resetPlayServicesCaches() {
    val wrappers = ReflectionHelpers.getStaticField<Any>(Wrappers::class.java, "zza")
    ReflectionHelpers.setField(wrappers, "zzb", null)
    ReflectionHelpers.setStaticField(zzah::class.java, "zzb", false)
}

/** Threads of executors made with Executors' default factory; an executor left open keeps its thread alive. */
fun executorThreads() = Thread.getAllStackTraces().keys.count { it.isAlive && it.name.startsWith("pool-") }
