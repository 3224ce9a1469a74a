/*
 * Runs update work one coroutine job at a time and queues at most one follow-up. Jobs are created
 * lazily under the lock, which records them as active. They are started only after the lock is
 * released. When the active job completes, its handler clears it and starts a pending
 * launch-failure run first, or else a pending resume. After cancel, only requests made later can
 * start another run, and none starts once the scope is no longer active.
 */
package com.bravinia.clairscan.update

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Runs one update operation at a time and keeps at most one pending resume or launch-failure run. */
internal class UpdateOperationCoordinator(
    private val scope: CoroutineScope,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val resume: suspend () -> Unit,
    private val launchFailure: suspend () -> Unit,
) {
    private val lock = Any()
    private var active: Job? = null
    private var resumePending = false
    private var launchFailurePending = false

    fun launch(block: suspend () -> Unit): Boolean {
        val job = synchronized(lock) {
            // A busy coordinator refuses the block rather than queueing it, and the caller learns
            // this from the false result.
            if (active != null) return false
            createLocked(block)
        }
        job.start()
        return true
    }

    fun requestResume() {
        val job = synchronized(lock) {
            if (active != null) {
                // Repeated resume requests during one job collapse into a single follow-up run.
                resumePending = true
                return
            }
            createLocked(resume)
        }
        job.start()
    }

    fun reportLaunchFailure() {
        val job = synchronized(lock) {
            // A launch failure replaces any pending resume, so only the failure handler runs next.
            resumePending = false
            if (active != null) {
                launchFailurePending = true
                return
            }
            createLocked(launchFailure)
        }
        job.start()
    }

    fun cancel() {
        val job = synchronized(lock) {
            resumePending = false
            launchFailurePending = false
            active
        }
        job?.cancel()
    }

    private fun createLocked(block: suspend () -> Unit): Job {
        // LAZY start ensures active is set and the completion handler is registered before the
        // block can run or finish.
        val created = scope.launch(dispatcher, start = CoroutineStart.LAZY) { block() }
        active = created
        created.invokeOnCompletion { finished(created) }
        return created
    }

    private fun finished(job: Job) {
        val followUp = synchronized(lock) {
            // A completion from a job that is no longer the active one is ignored.
            if (active !== job) return@synchronized null
            active = null
            // If the scope itself is no longer active, pending work is dropped instead of being
            // launched.
            if (!scope.isActive) {
                resumePending = false
                launchFailurePending = false
                return@synchronized null
            }
            when {
                // A pending launch failure takes priority and also clears a pending resume.
                launchFailurePending -> {
                    launchFailurePending = false
                    resumePending = false
                    createLocked(launchFailure)
                }
                resumePending -> {
                    resumePending = false
                    createLocked(resume)
                }
                else -> null
            }
        }
        // The follow-up is started outside the lock, in the same way as the public entry points.
        followUp?.start()
    }
}
