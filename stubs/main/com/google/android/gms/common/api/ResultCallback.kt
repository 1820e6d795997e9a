/*
 * Stand-in for Google Play services' common API result types (com.google.android.gms.common.api),
 * which cannot be had outside Google Play services: a status, a result holding it, a pending result
 * and its callback.
 */
package com.google.android.gms.common.api

class Status(val statusCode: Int, val statusMessage: String? = null) {
    val isSuccess: Boolean get() = statusCode <= 0
}

interface Result {
    val status: Status
}

fun interface ResultCallback<R : Result> {
    fun onResult(result: R)
}

/** Holds one result; a callback set before or after it arrives is called once with it. */
class PendingResult<R : Result> {
    private var result: R? = null
    private var callback: ResultCallback<in R>? = null

    @Synchronized
    fun setResultCallback(callback: ResultCallback<in R>) {
        val done = result
        if (done != null) callback.onResult(done) else this.callback = callback
    }

    @Synchronized
    fun setResult(result: R) {
        this.result = result
        callback?.onResult(result)
        callback = null
    }
}
