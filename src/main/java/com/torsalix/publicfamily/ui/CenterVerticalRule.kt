/*
 * Stateless layout-params lambda that vertically centers a child inside its RelativeLayout parent.
 */
package com.torsalix.publicfamily.ui

import android.widget.RelativeLayout

object CenterVerticalRule : (RelativeLayout.LayoutParams) -> Unit {
    override fun invoke(params: RelativeLayout.LayoutParams) {
        params.addRule(RelativeLayout.CENTER_VERTICAL)
    }
}
