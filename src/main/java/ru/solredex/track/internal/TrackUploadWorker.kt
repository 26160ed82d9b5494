/*
 * Sends stored tracking events to the server in batches and tells WorkManager whether the run
 * succeeded, should be retried or failed. doWork gets the shared TrackState and runs doUpload
 * while holding its uploadMutex, so it never overlaps other code holding that mutex. doUpload
 * checks registration and the pending count. It then repeatedly takes a batch, builds an Uploader
 * from the current credentials and config, and deletes the batch or marks it for retry according
 * to the UploadResult. It then removes events that have passed the retry limit before returning a
 * Result.
 */
package ru.solredex.track.internal

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.sync.withLock

/**
 * WorkManager worker that uploads pending events to the server.
 */
internal class TrackUploadWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    // Only one upload runs at a time, guarded by the shared upload mutex.
    override suspend fun doWork(): Result {
        val state = TrackState.get(applicationContext)

        // A missing state returns success rather than retry, so WorkManager does not reschedule
        // this request.
        if (state == null) {
            Log.w(TAG, "TrackState not initialized, skipping work")
            return Result.success()
        }

        // withLock releases the mutex even if doUpload throws, and passes doUpload's Result
        // through.
        return state.uploadMutex.withLock {
            doUpload(state)
        }
    }

    private suspend fun doUpload(state: TrackState): Result {
        // Skip until registration is done.
        if (!state.isRegistered()) {
            log(state, "Not registered yet, skipping upload")
            return Result.success()
        }

        val eventStore = state.eventStore
        val authManager = state.authManager
        val config = state.config

        // A count of zero returns before the drain loop and before the deleteFailed purge below.
        val pendingCount = eventStore.count()
        if (pendingCount == 0) {
            log(state, "No events to upload")
            return Result.success()
        }

        log(state, "Uploading $pendingCount events...")

        var totalReceived = 0
        var hasRetryableFailure = false

        // Drain events in batches until empty or a retryable failure occurs.
        while (true) {
            // Each pass asks for at most config.maxBatchSize events, and an empty batch is the
            // normal way out of the loop.
            val events = eventStore.drainBatch(config.maxBatchSize)
            if (events.isEmpty()) break

            // Credentials are read again for every batch. A missing appId or hmacSecret returns
            // failure, which WorkManager does not retry, and leaves the current batch neither
            // deleted nor retry-counted.
            val appId = authManager.getAppId()
            if (appId == null) {
                logError("appId missing")
                return Result.failure()
            }

            val hmacSecret = authManager.getHmacSecret()
            if (hmacSecret == null) {
                logError("hmacSecret missing")
                return Result.failure()
            }

            val deviceId = authManager.getDeviceId()
            val uploader = Uploader(
                baseUrl = config.baseUrl,
                appId = appId,
                hmacSecret = hmacSecret,
                appVersion = config.appVersion,
                debugLogging = config.debugLogging,
            )

            // The ids are captured before the upload so that exactly this batch is deleted or
            // retry-counted, whatever result comes back.
            val eventIds = events.map { it.id }
            val result = uploader.upload(events, deviceId)

            when (result) {
                is UploadResult.Success -> {
                    eventStore.deleteByIds(eventIds)
                    // received comes from the server response, not from the batch size. For
                    // example, batches reporting 50 and 20 give a totalReceived of 70.
                    totalReceived += result.received
                    log(state, "Batch uploaded: ${result.received}")
                }

                is UploadResult.ClientError -> {
                    // Client error: drop the batch
                    logError("Client error ${result.code}, dropping ${eventIds.size} events: ${result.body.take(200)}")
                    eventStore.deleteByIds(eventIds)
                }

                is UploadResult.ServerError -> {
                    // Server error: increment retry count, stop draining and retry later
                    logError("Server error ${result.code}, will retry later")
                    eventStore.incrementRetry(eventIds)
                    hasRetryableFailure = true
                    // Breaking leaves any later events in the store untouched until a rescheduled
                    // run.
                    break
                }

                is UploadResult.NetworkError -> {
                    // Network failure — increment retry, stop draining
                    logError("Network error: ${result.cause.message}")
                    eventStore.incrementRetry(eventIds)
                    hasRetryableFailure = true
                    break
                }
            }
        }

        // Clean up events that have failed too many times
        val dropped = eventStore.deleteFailed(MAX_RETRIES)
        // The purge also runs after a loop stopped by an error, and its positive count is logged
        // whether or not debugLogging is on.
        if (dropped > 0) {
            logError("Dropped $dropped events after $MAX_RETRIES retries")
        }

        log(state, "Upload complete: $totalReceived sent, retryable=$hasRetryableFailure")

        // One retryable failure makes WorkManager reschedule the whole work request, even if
        // earlier batches in this run succeeded.
        return if (hasRetryableFailure) {
            Result.retry()
        } else {
            Result.success()
        }
    }

    private fun log(state: TrackState, msg: String) {
        // Progress messages appear only with debugLogging on, while logError always writes.
        if (state.config.debugLogging) {
            Log.d(TAG, msg)
        }
    }

    private fun logError(msg: String) {
        Log.e(TAG, msg)
    }

    companion object {
        private const val TAG = "TrackWorker"
        /**
         * Threshold passed to deleteFailed after every drain loop.
         */
        private const val MAX_RETRIES = 10
    }
}
