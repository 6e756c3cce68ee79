package com.telsalio.idm.android.download

import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Token-bucket rate limiter.
 *
 * Algorithm: token bucket with `capacity = ratePerSec` (so peak burst is at
 * most one second of throughput). Tokens accumulate at `ratePerSec` per second.
 * A consumer takes whatever tokens are available, then waits for the refill
 * until all requested tokens are taken. Consumers serialize through a single
 * shared mutex.
 *
 * Rate of 0 (or negative) = "unlimited" → [consume] returns immediately.
 */
internal class TokenBucket(@Volatile private var ratePerSec: Long = 0L) {
    /**
     * A single mutex orders all consumers, so they share the one token pool.
     */
    private val mu = Mutex()
    private var tokens = 0.0
    /**
     * The bucket starts empty, and the first refill counts the time since construction.
     */
    private var lastRefillNanos = System.nanoTime()

    fun setRate(bytesPerSec: Long) { ratePerSec = bytesPerSec.coerceAtLeast(0L) }
    fun currentRate(): Long = ratePerSec

    /** Suspends until [bytes] tokens have been taken from the bucket. */
    suspend fun consume(bytes: Long) {
        // The rate is read once, so a concurrent setRate does not change a call that is already
        // running.
        val rate = ratePerSec
        if (rate <= 0L) return
        var needed = bytes.toDouble()
        if (needed <= 0.0) return
        // Spend the tokens available now, wait for refill, repeat.
        while (true) {
            // Only the token bookkeeping is inside the lock. The delay happens outside it, so
            // other consumers are not blocked while this one waits.
            val waitMs = mu.withLock {
                refill(rate)
                val take = minOf(tokens, needed)
                if (take > 0.0) {
                    tokens -= take
                    needed -= take
                }
                if (needed <= 0.0) 0L
                else ((needed / rate) * 1000).toLong().coerceAtLeast(5L)
            }
            if (waitMs > 0) delay(waitMs) else break
        }
    }

    private fun refill(rate: Long) {
        val now = System.nanoTime()
        // nanoTime is monotonic, so changes to the wall clock cannot produce a negative refill.
        val deltaSec = (now - lastRefillNanos) / 1_000_000_000.0
        lastRefillNanos = now
        // Cap at the per-second rate so a long pause doesn't bank unlimited tokens.
        tokens = minOf(rate.toDouble(), tokens + deltaSec * rate)
    }
}
