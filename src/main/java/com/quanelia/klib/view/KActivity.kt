package com.quanelia.klib.view

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v4.app.FragmentTransaction
import com.quanelia.klib.extension.eventBus

/**
 * onCreate runs initialize (which builds the layout), then afterCreate. With isRegisterBus the
 * activity receives event-bus posts from creation until destruction.
 */
abstract class KActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initialize(savedInstanceState)
        afterCreate()
        if (isRegisterBus()) eventBus.register(this)
    }

    override fun onDestroy() {
        if (isRegisterBus()) eventBus.unregister(this)
        super.onDestroy()
    }

    abstract fun initialize(savedInstanceState: Bundle?)

    abstract fun afterCreate()

    open fun isRegisterBus(): Boolean = false

    fun addFragment(containerId: Int, fragment: Fragment) = fragmentOpt { add(containerId, fragment) }

    /**
     * Runs opt on a new transaction (as receiver and argument), then commits it.
     */
    fun fragmentOpt(opt: FragmentTransaction.(FragmentTransaction) -> Unit) {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.opt(transaction)
        transaction.commit()
    }
}
