// Stands in for Anko's recyclerview-v7 part (org.jetbrains.anko.recyclerview.v7): the recyclerView factory.
package org.jetbrains.anko.recyclerview.v7

import android.support.v7.widget.RecyclerView
import android.view.ViewManager
import org.jetbrains.anko.custom.ankoView

inline fun ViewManager.recyclerView(init: RecyclerView.() -> Unit): RecyclerView = ankoView({ RecyclerView(it) }, 0, init)
