package com.quanelia.klib

import okhttp3.Interceptor

/**
 * App-wide settings; ZPresenter builds its Retrofit service from restBaseUrl and interceptors.
 */
class ZSetting private constructor(val restBaseUrl: String?, val interceptors: List<Interceptor>, val cachePath: String) {

    class Builder {
        private var restBaseUrl: String? = null
        private val interceptors = ArrayList<Interceptor>()
        var cachePath = ""

        fun setRestBaseUrl(url: String) = apply { restBaseUrl = url }

        /**
         * Added to OkHttp as application interceptors, in this order.
         */
        fun addCustomInterceptors(vararg interceptor: Interceptor) = apply { interceptors.addAll(interceptor) }

        fun build() = ZSetting(restBaseUrl, interceptors.toList(), cachePath)
    }
}
