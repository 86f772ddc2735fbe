/*
 * Hosts a CircleFragment inside the acn_container layout of activity_circle_detail, with a white
 * status bar applied after creation.
 */
package com.torsalix.publicfamily.ui

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import com.torsalix.publicfamily.R
import com.torsalix.publicfamily.ui.fragment.CircleFragment

class CircleDetailActivity:BaseActivity() {

    override fun initialize(savedInstanceState: Bundle?) {

        setContentView(R.layout.activity_circle_detail)

        val con = findViewById(R.id.acn_container) as LinearLayout

        val fragment = CircleFragment()
        fragmentOpt {
            add(con.id,fragment)
        }
    }



    override fun afterCreate() {
        applyStatusBar(Color.WHITE,true)
    }

    /**
     * Takes a View so its signature fits a handler named in a layout's onClick attribute.
     */
    fun back(view: View) {
        finish()
    }
}
