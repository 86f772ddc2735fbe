package com.quanelia.klib.view

import android.support.v4.app.Fragment

/**
 * Neither hook is called by KFragment itself; the host calls them.
 */
abstract class KFragment : Fragment() {

    /** (Re)loads this page's data. */
    open fun onInitViews() {
    }

    /** Loads the page when its tab is shown. */
    open fun onLoadData() {
    }
}
