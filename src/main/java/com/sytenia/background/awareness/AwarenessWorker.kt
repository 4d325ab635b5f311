package com.sytenia.background.awareness

import android.content.Context
import android.os.Build
import android.util.Log
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

/**
 * A worker that parses the awareness job data from its input and runs an AwarenessProcessor with it.
 */
class AwarenessWorker(
        val context: Context,
        val parameters: WorkerParameters
) : CoroutineWorker(context, parameters), CoroutineScope {

    companion object {
        /** TAG for AwarenessWorker logs */
        const val TAG = "AwarenessWorker"

        /** A tag for the Awareness Worker */
        const val AWARENESS_JOB_TAG = "awareness-worker"

        /** A tag for all awareness worker jobs */
        const val AWARENESS_JOB_GROUP = "awareness-job-group"

        /**
         * Launches the Awareness worker directly for use in Experiences
         *
         * Note that this is a suspend so WorkManager can enqueue the job. To run on a Main thread, wrap this call in a coroutineScope i.e.
         *     // On a background thread to enqueue the job
         *     CoroutineScope(Dispatchers.Default).launch {
         *          AwarenessWorker.launchWork(context, "AWARENESS_ACTION")
         *     }
         *
         * @param context The Android application context to launch the background worker
         * @param action This is the action that the worker will trigger.
         *
         */
        suspend fun launchWork(context: Context, action: String) {
            // Wrapping the action lets both overloads share the SDK check.
            launchWork(context, AwarenessJobData(action))
        }

        /**
         * Launches the Awareness Worker directly for use in Experiences
         *
         * Note that this is a suspend so WorkManager can enqueue the job. To run on a Main thread, wrap this call in a coroutineScope. i.e.:
         *     // On a background thread to enqueue the job
         *     CoroutineScope(Dispatchers.Default).launch {
         *          val awarenessJobData = AwarenessJobData("AWARENESS_ACTION");
         *          AwarenessWorker.launchWork(context, awarenessJobData)
         *     }
         * 
         * On S+ the job is enqueued as expedited work; on lower SDK versions it is run directly.
         *
         * @param context The Android application context to launch the background worker
         * @param data This is the data to be stored with the request (See AwarenessJobData for required parameters)
         *
         */
        suspend fun launchWork(context: Context, data: AwarenessJobData) {
            Log.i(TAG, "Launching AwarenessWorker directly with data:" + data.awarenessAction)
            // On S (API 31) and above the job goes through WorkManager as expedited work. Below S
            // the processor runs directly in the caller's coroutine, with no network constraint
            // and no WorkManager retry.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                enqueueExpeditedWork(context, data)
            } else {
                AwarenessProcessor(context, data).run()
            }
        }

        /**
         * Enqueues work with WorkManager to schedule an expedited Awareness Worker job.
         *
         * @param context The Android application context to launch the background worker
         * @param data An AwarenessJobData object with required parameters (See AwarenessJobData)
         */
        @JvmStatic
        fun enqueueExpeditedWork(context: Context, data: AwarenessJobData) {
            // The job does not start until a network connection is available.
            val constraints =
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

            // Enqueue an expedited work request
            // This will be run as a non-expedited job when the expedited quota is exhausted
            val workRequestBuilder =
                    OneTimeWorkRequest.Builder(AwarenessWorker::class.java)
                            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                            .addTag(AWARENESS_JOB_TAG)
                            .setInitialDelay(0, TimeUnit.SECONDS)
                            .setConstraints(constraints)
                            .setInputData(data.toData())
            val workRequest = workRequestBuilder.build()
            Log.i(TAG, "Enqueueing expedited work with data:" + data.awarenessAction)
            // Every request shares one unique name with APPEND, so awareness jobs run one at a
            // time, in the order they were enqueued. If an earlier request in the chain fails or
            // is cancelled, WorkManager marks the appended ones the same way.
            WorkManager.getInstance(context)
                    .enqueueUniqueWork(
                            AWARENESS_JOB_GROUP,
                            ExistingWorkPolicy.APPEND,
                            workRequest
                    )
        }

        /**
         * Enqueues work with WorkManager to schedule an Awareness Worker job
         *
         * @param context The Android application context to launch the background worker
         * @param data An AwarenessJobData object with required parameters (See AwarenessJobData)
         */
        @JvmStatic
        fun enqueueWork(context: Context, data: AwarenessJobData) {
            // Same network constraint as the expedited path, but without setExpedited, so ordinary
            // scheduling applies.
            val constraints =
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

            // Enqueue a regular work request
            val workRequestBuilder =
                    OneTimeWorkRequest.Builder(AwarenessWorker::class.java)
                            .addTag(AWARENESS_JOB_TAG)
                            .setInitialDelay(0, TimeUnit.SECONDS)
                            .setConstraints(constraints)
                            .setInputData(data.toData())
            val workRequest = workRequestBuilder.build()
            Log.i(TAG, "Enqueueing work with data:" + data.awarenessAction)
            // This uses the same unique name as the expedited path, so regular and expedited
            // requests queue behind each other in one chain.
            WorkManager.getInstance(context)
                    .enqueueUniqueWork(
                            AWARENESS_JOB_GROUP,
                            ExistingWorkPolicy.APPEND,
                            workRequest
                    )
        }

        /**
         * Enqueues work with WorkManager to schedule an Awareness Worker job with AwarenessAction String
         *
         * @param context The Android application context to launch the background worker
         * @param action This is the action that the worker will trigger.
         */
        @JvmStatic
        fun enqueueWork(context: Context, action: String) {
            Log.i(TAG, "Enqueueing work: " + action)
            val jobData = AwarenessJobData(action)
            enqueueWork(context, jobData)
        }
    }

    override suspend fun doWork(): Result {
        return coroutineScope {
            Log.i(TAG, "Starting AwarenessWorker job:")
            // A parse failure is logged and becomes null instead of failing the worker.
            val jobData = try {
                AwarenessJobData(inputData)
            } catch (exception: Exception) {
                Log.e(TAG, "Ending AwarenessWorker job: Unable to parse job data: $exception")
                null
            }
            // Input that cannot be parsed still ends in success. WorkManager does not retry it,
            // and later jobs appended to the same chain still run.
            if (jobData == null) {
                Result.success()
            } else {
                // doWork returns only after run() returns.
                AwarenessProcessor(context, jobData).run()
                Log.i(TAG, "Ending AwarenessWorker job: SUCCESS")
                Result.success()
            }
        }
    }
}
