// Stands in for Anko's org.jetbrains.anko.custom.ankoView: builds a view, runs init, then adds it to the parent.
package org.jetbrains.anko.custom

import android.content.Context
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewManager
import org.jetbrains.anko.AnkoInternals

inline fun <T : View> ViewManager.ankoView(factory: (ctx: Context) -> T, theme: Int, init: T.() -> Unit): T {
    val ctx = AnkoInternals.getContext(this).let { if (theme == 0) it else ContextThemeWrapper(it, theme) }
    val view = factory(ctx)
    view.init()
    AnkoInternals.addView(this, view)
    return view
}
