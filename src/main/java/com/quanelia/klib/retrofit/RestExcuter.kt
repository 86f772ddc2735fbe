package com.quanelia.klib.retrofit

import com.quanelia.klib.retrofit.handler.DialogHandler
import rx.Observable
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.schedulers.Schedulers

/**
 * Runs a request on Schedulers.io() and delivers post/error on the main thread. Without an error
 * action a failure is only printed.
 */
class RestExcuter<T> private constructor(private val observable: Observable<T>?) {

    companion object {
        fun <T> create(observable: Observable<T>?) = RestExcuter(observable)
    }

    private var postAction: Action1<in T>? = null
    private var errorAction: Action1<in Throwable>? = null
    private var handler: DialogHandler? = null

    fun post(action: Action1<in T>) = apply { postAction = action }

    fun error(action: Action1<in Throwable>) = apply { errorAction = action }

    fun handler(handler: DialogHandler) = apply { this.handler = handler }

    fun excute() {
        if (observable == null) {
            // No service (no base URL configured): reported like a failed request.
            onError(IllegalStateException("no rest service"))
            return
        }
        handler?.start()
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Subscriber<T>() {
                    override fun onNext(t: T) {
                        // The handler finishes first: success callbacks may finish the activity.
                        handler?.finish()
                        postAction?.call(t)
                    }

                    override fun onError(e: Throwable) = this@RestExcuter.onError(e)

                    override fun onCompleted() {
                        handler?.finish()
                    }
                })
    }

    private fun onError(e: Throwable) {
        handler?.finish()
        errorAction?.call(e) ?: e.printStackTrace()
    }
}
