// Stand-in for Google Play services' Task (not served in a form FirebaseAuth.java can build): a
// result that is ready at once or later, handed to its listeners on the main thread.
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

fun interface OnSuccessListener<T> {
    fun onSuccess(result: T)
}

fun interface OnFailureListener {
    fun onFailure(e: Exception)
}

class Task<T>() {
    private var done = false
    private var result: T? = null
    private var error: Exception? = null
    private val successListeners = mutableListOf<OnSuccessListener<in T>>()
    private val failureListeners = mutableListOf<OnFailureListener>()

    /** A task that has already succeeded with result. */
    constructor(result: T?) : this() {
        setResult(result)
    }

    fun setResult(value: T?) = finish(value, null)
    fun setException(e: Exception) = finish(null, e)

    @Synchronized
    private fun finish(value: T?, e: Exception?) {
        // A second result is ignored here, while Play services' TaskCompletionSource.setResult
        // throws once the task is complete.
        if (done) return
        done = true
        result = value
        error = e
        successListeners.forEach { deliver(it) }
        failureListeners.forEach { deliver(it) }
    }

    @Synchronized
    fun addOnSuccessListener(listener: OnSuccessListener<in T>): Task<T> {
        if (done) deliver(listener) else successListeners.add(listener)
        return this
    }

    @Synchronized
    fun addOnFailureListener(listener: OnFailureListener): Task<T> {
        if (done) deliver(listener) else failureListeners.add(listener)
        return this
    }

    @Suppress("UNCHECKED_CAST")
    private fun deliver(listener: OnSuccessListener<in T>) {
        if (error == null) Handler(Looper.getMainLooper()).post { listener.onSuccess(result as T) }
    }

    private fun deliver(listener: OnFailureListener) {
        val e = error ?: return
        Handler(Looper.getMainLooper()).post { listener.onFailure(e) }
    }
}
