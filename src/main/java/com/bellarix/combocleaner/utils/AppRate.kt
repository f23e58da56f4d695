/*
 * Shows the in-app review prompt at most once per Constants.appRateFreeDuration. rate() checks and
 * stamps the last prompt time under a lock, then requestAppRate asks for review info and launches
 * the review flow on the current activity once that task succeeds.
 */
package com.bellarix.combocleaner.utils

import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.gms.tasks.Task
import com.bellarix.combocleaner.Constants
import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.MainActivity
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.time.DurationUnit
import kotlin.time.toDuration

object AppRate {

    private val lock = ReentrantLock()
    private fun launchReviewFlowIfSuccessful(
        manager: ReviewManager,
        activity: MainActivity,
        task: Task<ReviewInfo>
    ) {
        if (task.isSuccessful) {
            val result = task.result
            manager.launchReviewFlow(activity, result).addOnCompleteListener { ignoreReviewResult(it) }
        }
    }

    private fun ignoreReviewResult(task: Task<*>) {
    }

    private fun requestAppRate(){
        DemoApp.activity?.let { act->
            val manager = ReviewManagerFactory.create(act)
            val request = manager.requestReviewFlow()
            request.addOnCompleteListener { result->
                launchReviewFlowIfSuccessful(manager,act,result)
            }
        }
    }

    fun rate(){
        lock.withLock {
            val now = System.currentTimeMillis().toDuration(DurationUnit.MILLISECONDS)
            // Example: if the stored time is one hour old and the free duration is longer than an
            // hour, the call returns without prompting.
            if((now - SharedPreferences.lastRateDate.toDuration(DurationUnit.MILLISECONDS)) < Constants.appRateFreeDuration){
                return
            }

            // The time is stored before the request, so a missing activity or a failed request
            // still starts a new waiting period.
            SharedPreferences.lastRateDate = System.currentTimeMillis()

            requestAppRate()
        }
    }
}
