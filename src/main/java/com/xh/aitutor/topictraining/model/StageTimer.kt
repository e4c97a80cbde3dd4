package com.xh.aitutor.topictraining.model

import android.os.SystemClock

/**
 * Elapsed-time counter for one stretch of study. It runs on the monotonic clock, can be paused and
 * resumed, and hands back the whole seconds counted when stopped.
 */
class StageTimer {

    enum class State { IDLE, RUNNING, PAUSED }

    var state: State = State.IDLE
        private set

    /** Milliseconds counted before the current running stretch. */
    private var accumulatedMs = 0L
    private var runningSinceMs = 0L

    /** Starts a fresh count from zero. */
    fun start() {
        accumulatedMs = 0L
        runningSinceMs = SystemClock.elapsedRealtime()
        state = State.RUNNING
    }

    /** Keeps the time counted so far; does nothing unless running. */
    fun pause() {
        if (state != State.RUNNING) return
        accumulatedMs += SystemClock.elapsedRealtime() - runningSinceMs
        state = State.PAUSED
    }

    /** Goes on counting after [pause]; does nothing when idle or already running. */
    fun resume() {
        if (state != State.PAUSED) return
        runningSinceMs = SystemClock.elapsedRealtime()
        state = State.RUNNING
    }

    /** Drops the count and goes back to idle. */
    fun discard() {
        accumulatedMs = 0L
        runningSinceMs = 0L
        state = State.IDLE
    }

    fun currentElapsedMs(): Long = when (state) {
        State.IDLE -> 0L
        State.PAUSED -> accumulatedMs
        State.RUNNING -> accumulatedMs + (SystemClock.elapsedRealtime() - runningSinceMs)
    }

    fun currentElapsedSeconds(): Long = currentElapsedMs() / 1000L

    /** Whole seconds counted (a stretch under a second gives 0), then back to idle. */
    fun stopAndGetSeconds(): Int {
        val seconds = (currentElapsedMs() / 1000L).toInt()
        discard()
        return seconds
    }
}
