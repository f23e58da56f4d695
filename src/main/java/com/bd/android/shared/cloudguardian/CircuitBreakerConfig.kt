/*
 * Holds the fixed settings for one CircuitBreaker key, built through the nested Builder, whose
 * setters return the builder so calls can be chained.
 */
package com.bd.android.shared.cloudguardian

/**
 * The two thresholds count consecutive outcomes, periodOpenToHalfOpen is in seconds, and with
 * enabled set to false every isServiceAlive call answers alive.
 */
class CircuitBreakerConfig private constructor(
    val failureThreshold: Int,
    val successThreshold: Int,
    val periodOpenToHalfOpen: Int,
    val enabled: Boolean) {

  /**
   * The defaults of 5, 5, 30 and enabled match the fallbacks CircuitBreaker uses for a key with no
   * config.
   */
  data class Builder(
          private var failureThreshold: Int = 5,
          private var successThreshold: Int = 5,
          private var periodOpenToHalfOpen: Int = 30,
          private var enabled: Boolean = true ) {
    fun failureThreshold(failureThreshold: Int) = apply { this.failureThreshold = failureThreshold }
    fun successThreshold(successThreshold: Int) = apply { this.successThreshold = successThreshold }
    fun periodOpenToHalfOpen(periodOpenToHalfOpen: Int) = apply { this.periodOpenToHalfOpen = periodOpenToHalfOpen }
    fun setEnabled(enabled: Boolean) = apply { this.enabled = enabled }
    fun build() = CircuitBreakerConfig(failureThreshold, successThreshold,
            periodOpenToHalfOpen, enabled)
  }
}
