package com.bellarix.combocleaner.accessibility

import com.bellarix.combocleaner.utils.Logger
import java.util.concurrent.locks.ReentrantLock

/**
 * One shared instance. The lock serialises publishing, subscribing and unsubscribing.
 */
object EventBus : Observable {

    private val observers: MutableList<Observer> = mutableListOf()
    private val lock = ReentrantLock()

    fun publishMessage(event: CcAccessibilityEvent) {
        lock.lock()
        try {

        if(observers.isEmpty()) {
            Logger.i("Publishing to no one message : $event")
        }
        // update runs while the lock is held, so other threads wait until every observer has
        // returned. Observers unsubscribe inside update, so a copy is walked.
        observers.toList().forEach {
            Logger.i("Publishing to:${it::class.java.simpleName} message : $event")
            it.update(event)
        }

        } finally {
            lock.unlock()
        }
    }

    override fun subscribe(observer: Observer) {
        lock.lock()
        // Duplicates are ignored, so each observer gets each event once.
        if (!observers.contains(observer)) {
            observers.add(observer)
        }
        Logger.i("Observer ${observer::class.java.simpleName} subscribed.")
        lock.unlock()
    }

    override fun unsubscribe(observer: Observer) {
        lock.lock()
        if (observers.remove(observer)) {
            Logger.i("Observer ${observer::class.java.simpleName} unsubscribed.")
        }
        lock.unlock()
    }

}
