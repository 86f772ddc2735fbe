package com.quanelia.klib.presenter

import com.quanelia.klib.extension.kAppSetting
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * restDao is the Retrofit service for restDaoClass, built from the app's ZSetting; it stays null
 * when no base URL is set. initialization runs once restDao is set up.
 */
abstract class ZPresenter<T>(restDaoClass: Class<T>) {

    val restDao: T? = kAppSetting.restBaseUrl?.let { url ->
        val client = OkHttpClient.Builder()
        kAppSetting.interceptors.forEach { client.addInterceptor(it) }
        Retrofit.Builder()
                .baseUrl(url)
                .client(client.build())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build()
                .create(restDaoClass)
    }

    init {
        initialization()
    }

    abstract fun initialization()
}
