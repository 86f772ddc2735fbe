/*
 * Builds a fresh GridView for each page when the pager asks for one, and removes it when the page
 * leaves. Each grid gets its own BaseAdapter over that page's filtered faces. All grids share the
 * one click listener, whose position refers to the filtered list, so the face is taken from
 * getItem rather than from the page.
 */
package com.torsalix.publicfamily.circle

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageView

/**
 * One page of faces per list, shown as a grid. Only faces that have a code and an image are shown;
 * getItem of the grid's adapter gives the FaceTool of a cell.
 */
class FaceAdapter(private val context: Context?, private val pages: List<List<FaceTool>>?, private val columns: Int,
                  private val listener: AdapterView.OnItemClickListener) : PagerAdapter() {

    /**
     * A null page list shows as an empty pager.
     */
    override fun getCount() = pages?.size ?: 0

    override fun isViewFromObject(view: View, obj: Any) = view === obj

    /**
     * The pager asks only for positions below getCount, which is 0 when pages is null, so pages is
     * non-null here.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // Faces are filtered before indexing, so a grid position may differ from the face's index
        // in the unfiltered page.
        val faces = pages!![position].filter { it.getCode() != null && it.getResId() != 0 }
        // Each cell is 32 dp square, with a third of that as row spacing; at density 3 this is 96
        // px cells and 32 px spacing.
        val size = (32 * container.resources.displayMetrics.density).toInt()
        val grid = GridView(context)
        grid.numColumns = columns
        grid.verticalSpacing = size / 3
        grid.adapter = object : BaseAdapter() {
            override fun getCount() = faces.size
            override fun getItem(position: Int) = faces[position]
            override fun getItemId(position: Int) = position.toLong()
            override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                // A recycled cell already has its size and scale type, so only its image is set
                // again.
                val iv = convertView as? ImageView ?: ImageView(context).apply {
                    layoutParams = AbsListView.LayoutParams(size, size)
                    scaleType = ImageView.ScaleType.FIT_CENTER
                }
                iv.setImageResource(faces[position].getResId())
                return iv
            }
        }
        grid.onItemClickListener = listener
        container.addView(grid)
        // The grid itself is the page key, which is why isViewFromObject compares by identity.
        return grid
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }
}
