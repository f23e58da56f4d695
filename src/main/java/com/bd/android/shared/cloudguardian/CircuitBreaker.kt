/*
 * Tracks a CLOSED, OPEN or HALF_OPEN state for each service or service.method key and decides
 * whether a caller may reach that endpoint. A caller asks isServiceAlive before a request and
 * reports the outcome through addErrorEvent or addSuccessEvent. The breaker keeps a config and a
 * ServiceData entry per key in two concurrent maps, and isServiceAlive creates them the first time
 * it sees a key. Consecutive failures in CLOSED open the circuit, and after a wait the next check
 * moves it to HALF_OPEN. There one probe call either reopens the circuit on failure or, after
 * enough successes, closes it; opening and closing are posted on the default EventBus.
 */
package com.bd.android.shared.cloudguardian

import com.bd.android.shared.BDUtils
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import org.greenrobot.eventbus.EventBus
import org.joda.time.DateTime

const val CIRCUIT_BREAKER_TAG: String = "CircuitBreaker"

/**
* Implements a simple circuit breaker pattern,
* with three states (CLOSED, HALF-OPEN and OPEN).
* Tracks which server calls were successful and which unsuccessful in a consecutive manner and
* throttles further calls if necessary.
*/
class CircuitBreaker
{
  // Both maps use keys from getServiceKey and addConfigFor fills them together; for a key with no
  // ServiceData entry, the event methods change nothing.
  private val configRegistry = ConcurrentHashMap<String, CircuitBreakerConfig>()
  private val serviceRegistry = ConcurrentHashMap<String, ServiceData>()

  @Synchronized
  fun addConfigFor (service: String, method: String?, config: CircuitBreakerConfig = CircuitBreakerConfig.Builder().build()) = run {
    val serviceKey = getServiceKey(service, method)
    configRegistry[serviceKey] = config
    serviceRegistry[serviceKey] = ServiceData(CircuitBreakerState.CLOSED)
  }

  @Synchronized
  fun addErrorEvent(service: String, method: String, nowTimestamp: Long, error: String? = null, httpErrorCode: Int? = null, errorCode: Int? = null) = run{
    val serviceKey = getServiceKey(service, method)
    val serviceData = serviceRegistry[serviceKey] ?: return@run

    // A failure breaks any run of successes, so the count toward closing starts again from zero.
    serviceData.succeededRequests.clear()
    serviceData.failedRequests.add(FailedRequestInfo(nowTimestamp, error, httpErrorCode, errorCode))

    // With the default threshold of 5, the fifth failure in a row in CLOSED opens the circuit,
    // while in HALF_OPEN a single failure reopens it.
    if (shouldOpenService(serviceData, serviceKey))
    {
      BDUtils.logDebugInfo(CIRCUIT_BREAKER_TAG, "Transition for service $serviceKey: ${if(isInHalfOpen(serviceData)) "HALF_OPEN" else "CLOSED"} -> OPEN")
      // Reopening from HALF_OPEN keeps only the newest failure, so the posted error list and later
      // refusals reflect the failed probe.
      if (isInHalfOpen(serviceData))
        clearAllExceptLast(serviceData.failedRequests)

      serviceData.serviceState = CircuitBreakerState.OPEN
      // This starts the wait that isTimeToHalfOpenFor measures against DateTime.now(), so
      // nowTimestamp is expected in epoch milliseconds.
      serviceData.openStateTimestamp = nowTimestamp
      // Clears the probe flag so that the next HALF_OPEN phase can let a new probe through.
      serviceData.hasOngoingRequests = false

      val errorList = createErrorListFor(serviceKey)
      EventBus.getDefault().post(CircuitBreakerEvent(true, service, errorList))
    }
    serviceRegistry[serviceKey] = serviceData
  }

  @Synchronized
  fun addSuccessEvent(service: String, method:String, nowTimestamp: Long) = run{
    val serviceKey = getServiceKey(service, method)
    // Successes in CLOSED are not recorded but discard the failures so far, so only consecutive
    // failures can open the circuit. In OPEN or HALF_OPEN they count toward closing and end
    // the ongoing probe.
    if (serviceRegistry[serviceKey]?.serviceState == CircuitBreakerState.CLOSED) {
      serviceRegistry[serviceKey]?.failedRequests?.clear()
      return@run
    }

    serviceRegistry[serviceKey]?.succeededRequests?.add(nowTimestamp)
    serviceRegistry[serviceKey]?.hasOngoingRequests = false
    checkStateForService(serviceKey)
  }

  @Synchronized
  fun isServiceAlive(service: String, method: String?): IsServiceAliveResponse {
    val serviceKey = getServiceKey(service, method)
    // A disabled config lets every call through without creating or updating any state.
    if (configRegistry[serviceKey]?.enabled == false) return IsServiceAliveResponse(true, null)
    // An unknown key is registered with the default config and starts in CLOSED.
    if (!configRegistry.containsKey(serviceKey)) addConfigFor(service, method)

    // While a HALF_OPEN probe is in flight, other callers are refused until its outcome is
    // reported.
    if (serviceRegistry[serviceKey]?.serviceState == CircuitBreakerState.HALF_OPEN &&
            serviceRegistry[serviceKey]?.hasOngoingRequests == true)
      return  IsServiceAliveResponse(false, getLastResponseFor(serviceKey))

    // With the default 30 seconds, a circuit opened at time t lets a probe through on the first
    // check at or after t plus 30 seconds.
    if (serviceRegistry[serviceKey]?.serviceState == CircuitBreakerState.OPEN && isTimeToHalfOpenFor(serviceKey))
    {
      BDUtils.logDebugInfo(CIRCUIT_BREAKER_TAG, "Transition for service $service: OPEN -> HALF_OPEN")
      serviceRegistry[serviceKey]?.serviceState = CircuitBreakerState.HALF_OPEN
      serviceRegistry[serviceKey]?.openStateTimestamp = 0
    }

    // The caller that reaches this point in HALF_OPEN becomes the probe, and the check above
    // blocks later callers.
    if (serviceRegistry[serviceKey]?.serviceState ==  CircuitBreakerState.HALF_OPEN)
      serviceRegistry[serviceKey]?.hasOngoingRequests = true

    val isAlive =serviceRegistry[serviceKey]?.serviceState !=  CircuitBreakerState.OPEN
    return  IsServiceAliveResponse(isAlive, if (!isAlive) getLastResponseFor(serviceKey) else null)
  }


  // Falls back to 5 when the key has no config, the same as the builder default.
  private fun areEnoughSucceededRequests(service: String): Boolean  =
      (serviceRegistry[service]?.succeededRequests?.size ?: 0)  >=  (configRegistry[service]?.successThreshold ?: 5)


  // Once enough successes are recorded, this closes the circuit and clears its failures; the
  // posted event names only the part of the key before its first dot.
  private fun checkStateForService(service: String) {   //IN HALF OPEN STATE
    if(areEnoughSucceededRequests(service))
    {
      BDUtils.logDebugInfo(CIRCUIT_BREAKER_TAG, "Transition for service $service: HALF_OPEN -> CLOSED")
      serviceRegistry[service]?.serviceState = CircuitBreakerState.CLOSED
      serviceRegistry[service]?.failedRequests?.clear()
      EventBus.getDefault().post(CircuitBreakerEvent(false, service.getOnlyService()))
    }
  }

  // Keeps only the last element, and leaves an empty list as it is.
  private fun <T> clearAllExceptLast(list: ArrayList<T>) {
    if (list.isEmpty()) return
    val last = list[list.count() - 1]
    list.clear()
    list.add(last)
  }

  // For example, a failure with httpErrorCode 503 and error "timeout" gives field "error" and
  // value "timeout", while one with no HTTP code and errorCode 7 gives field "error.code" and
  // value "7". A key without a dot is used whole as the method.
  private fun createErrorListFor(service: String): List<JsonObject> =
      serviceRegistry[service]?.failedRequests?.toList()?.let {failedRequests ->
        mutableListOf<JsonObject>().also{ list ->
          with(Gson()) {
            failedRequests.forEach {
              try {
                val errorItem = ErrorItem(service.getOnlyMethod(),
                        it.httpErrorCode.getFieldValue(),
                        it.httpErrorCode.getValueValue(it.error, it.errorCode))

                list.add(this.toJsonTree(errorItem).asJsonObject)
              } catch (e: IllegalStateException) {
                // items that don't serialize to a JSON object are skipped
              }
            }
          }
        }
      } ?: emptyList()

  private fun <T>T?.getDefaultValue(default: T):T = this ?: default

  private fun Int?.getFieldValue() = if (this == null) "error.code" else "error"

  // A missing error text or error code becomes GENERIC_ERROR.
  private fun Int?.getValueValue(error: String?, errorCode: Int?) = if (this == null) errorCode.getDefaultValue(GENERIC_ERROR).toString() else error.getDefaultValue(GENERIC_ERROR)

  // A failure with an HTTP code returns that code and its error text wrapped as ErrorResponse
  // JSON. A failure without one returns 200 and the raw text, and no failures at all returns 200
  // and null.
  private fun getLastResponseFor(service: String): Pair<Int, String?> =
      serviceRegistry[service]?.failedRequests?.lastOrNull()?.let { info ->
        val httpErrorCode = info.httpErrorCode
        if (httpErrorCode != null)
          Pair(httpErrorCode, info.error?.let { Gson().toJson(ErrorResponse(it)) })
        else
          Pair(200, info.error)
      } ?: Pair(200, null)

  private fun String.getOnlyMethod(): String = this.substringAfterLast(".")

  private fun String.getOnlyService(): String = this.substringBefore(".")

  private fun getOpenStateTimeStampFor(service: String):Long = serviceRegistry[service]?.openStateTimestamp ?: 0

  // A null or empty method gives the bare service name, so per-service and per-method entries use
  // separate keys.
  private fun getServiceKey(service: String, method: String?) =
    if (method.isNullOrEmpty()) service
    else "$service.$method"

  private fun isInHalfOpen(serviceData: ServiceData) = serviceData.serviceState == CircuitBreakerState.HALF_OPEN

  // The elapsed time is cut to whole seconds before it is compared, and the period defaults to 30
  // when the key has no config.
  private fun isTimeToHalfOpenFor(service: String): Boolean  =
      TimeUnit.MILLISECONDS.toSeconds(DateTime.now().millis - getOpenStateTimeStampFor(service)) >=
              (configRegistry[service]?.periodOpenToHalfOpen ?: 30)

  private fun shouldOpenService(serviceData: ServiceData, serviceKey: String): Boolean =
          (serviceData.serviceState == CircuitBreakerState.CLOSED &&
              serviceData.failedRequests.size >= (configRegistry[serviceKey]?.failureThreshold ?: 5))
          || serviceData.serviceState == CircuitBreakerState.HALF_OPEN

  companion object {

    const val GENERIC_ERROR = "Unknown error"
    private var sInstance: CircuitBreaker? = null
    @JvmStatic
    val instance: CircuitBreaker
      get() = sInstance ?: throw RuntimeException("CircuitBreaker was not initialized!")

    /**
     * The instance getter throws until this has run, and calling it again replaces the breaker
     * along with all its state.
     */
    @JvmStatic
    fun init() {
      sInstance = CircuitBreaker()
    }
  }
}
