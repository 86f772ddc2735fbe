/*
 * Vertical LinearLayout holding a relative header area with a one-pixel translucent divider under
 * it. addTitle, addLeftButton and addRightButton attach views to the header, centered,
 * left-aligned and right-aligned. The titleBar builder creates the bar with its title already
 * added, then runs the caller's block. Each add call appends a new view, so repeating one overlaps
 * two views in the same place.
 */
package com.torsalix.publicfamily.custom

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.ViewManager
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.quanelia.klib.extension.linearLP
import com.quanelia.klib.extension.relativeLP

import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.margin
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.onClick
import org.jetbrains.anko.padding
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.textColor
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.view

class TitleBar : LinearLayout {
    /**
     * All add methods attach to this layout rather than to the bar itself.
     */
    private var headerLayout: RelativeLayout
    private val padding = dip(12)
    private val leftMargin = dip(8)
    /**
     * Only addTitle assigns this; reading it earlier throws.
     */
    lateinit var titleView: TextView

    /**
     * Runs for both constructors after super. The padding and leftMargin values above are already
     * set, so every bar has its header and divider.
     */
    init {
        orientation = VERTICAL
        headerLayout = relativeLayout {
        }
        // thin divider line under the header
        view {
            layoutParams = linearLP(matchParent, 1)
            backgroundColor = Color.parseColor("#22000000")
        }
    }


    constructor(context: Context) : super(context)
    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet)


    fun addTitle(title: String) {
        titleView = TextView(context).apply {
            padding = this@TitleBar.padding
            text = title
            textSize = 16f
            textColor = Color.WHITE
            paint.isFakeBoldText = true
        }
        headerLayout.addView(titleView, relativeLP {
            addRule(RelativeLayout.CENTER_IN_PARENT)
        })
    }


    /**
     * img is a drawable resource id. A null onClick still installs a listener that does nothing.
     */
    fun addLeftButton(img: Int, onClick: (() -> Unit)? = null) {
        val button = ImageButton(context).apply {
            backgroundColor = Color.TRANSPARENT
            imageResource = img
            padding = 0
            topPadding = dip(5)
            bottomPadding = dip(5)
            rightPadding = dip(15)
            this.onClick { onClick?.invoke() }
        }
        headerLayout.addView(button, relativeLP {
            addRule(RelativeLayout.CENTER_VERTICAL)
            addRule(RelativeLayout.ALIGN_PARENT_LEFT)
            // margin sets all four sides to 12dp. The next line then overrides the left to 8dp, so
            // this order matters.
            margin = padding
            leftMargin = this@TitleBar.leftMargin
        })

    }

    /**
     * color is a color int passed to the text color, not a resource id.
     */
    fun addRightButton(name: String, color: Int, onClick: (() -> Unit)? = null) {
        val btView = TextView(context).apply {
            backgroundColor = Color.TRANSPARENT
            padding = 0
            text = name
            textSize = 16f
            paint.isFakeBoldText = true
            textColor = color
            topPadding = dip(5)
            bottomPadding = dip(5)
            this.onClick { onClick?.invoke() }
        }
        headerLayout.addView(btView, relativeLP {
            addRule(RelativeLayout.CENTER_VERTICAL)
            addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            margin = padding
        })
    }

    /**
     * Colors the whole bar; the divider still draws its own translucent color over it.
     */
    fun setBgColor(color: Int) {
        backgroundColor = color
    }
}

/**
 * Title bar with [title] added before [init] runs.
 */
inline fun ViewManager.titleBar(title: String, theme: Int = 0, init: TitleBar.() -> Unit) = ankoView({ TitleBar(it).apply { addTitle(title) } }, theme) { init() }
