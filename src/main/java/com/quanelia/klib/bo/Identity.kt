package com.quanelia.klib.bo

/**
 * An object that can release what it holds and has an id.
 */
interface Identity {
    fun recycle()

    fun getIdentityID(): Int
}
