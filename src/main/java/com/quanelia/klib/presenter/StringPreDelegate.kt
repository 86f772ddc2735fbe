package com.quanelia.klib.presenter

import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Stores the property in prefs under the property's own name, so properties of the same name share
 * one value; default is read when the key is absent.
 */
class StringPreDelegate(private val prefs: SharedPreferences, private val default: String) : ReadWriteProperty<Any?, String> {

    override fun getValue(thisRef: Any?, property: KProperty<*>): String = prefs.getString(property.name, default) ?: default

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: String) {
        prefs.edit().putString(property.name, value).apply()
    }
}
