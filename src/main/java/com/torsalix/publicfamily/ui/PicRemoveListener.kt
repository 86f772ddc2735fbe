/*
 * Delete-icon handler for one thumbnail tile: drops its path from the activity's shared pic list
 * and removes the tile from the grid.
 */
package com.torsalix.publicfamily.ui

import android.view.View
import android.widget.RelativeLayout

internal class PicRemoveListener(private val path: String, private val layout: RelativeLayout, private val activity: CircleEditActivity, private val size: Int, private val margin: Int) : View.OnClickListener {

    override fun onClick(v: View?) {
        // Acts only when the list exists and is not empty, so a repeat tap after removal changes
        // nothing.
        activity.pic?.let { list ->
            if (list.isNotEmpty()) {
                list.remove(path)
                activity.imageLayout.removeView(layout)

            }
        }

    }
}
