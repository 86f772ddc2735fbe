// Stands in for multi_image_selector's picker screen: a grid of the device's images (MediaStore, plus the
// Pictures and DCIM folders). A tap picks in single mode; otherwise taps toggle up to the count and the top
// button returns. The chosen file paths come back under "select_result".
@file:Suppress("DEPRECATION")

package me.nereo.multi_image_selector

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import com.squareup.picasso.Picasso
import java.io.File

class MultiImageSelectorActivity : Activity() {
    private val selected = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val count = intent.getIntExtra(COUNT, 9)
        val single = intent.getBooleanExtra(SINGLE, false)
        intent.getStringArrayListExtra(ORIGIN)?.let { selected.addAll(it) }
        // All images go into one grid, with preselected paths first even when they are no longer
        // on the device; the library also lets the user switch between folders.
        val paths = LinkedHashSet(selected).apply { addAll(findImages()) }.toList()
        val done = Button(this).apply { setOnClickListener { finishWithSelection() } }
        val refresh = { done.text = "完成(${selected.size}/$count)" }
        val size = resources.displayMetrics.widthPixels / 3
        val grid = GridView(this)
        grid.numColumns = 3
        grid.adapter = object : BaseAdapter() {
            override fun getCount() = paths.size
            override fun getItem(position: Int) = paths[position]
            override fun getItemId(position: Int) = position.toLong()
            override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                val image = convertView as? ImageView ?: ImageView(this@MultiImageSelectorActivity).apply {
                    layoutParams = AbsListView.LayoutParams(size, size)
                    scaleType = ImageView.ScaleType.CENTER_CROP
                }
                Picasso.with(this@MultiImageSelectorActivity).load(File(paths[position])).resize(size, size).centerCrop().into(image)
                mark(image, paths[position])
                return image
            }
        }
        grid.setOnItemClickListener { _, view, position, _ ->
            val path = paths[position]
            when {
                single -> { selected.clear(); selected.add(path); finishWithSelection() }
                path in selected -> selected.remove(path)
                // A tap past the count does nothing here; the library shows a toast at the limit.
                selected.size < count -> selected.add(path)
            }
            mark(view as ImageView, path)
            refresh()
        }
        refresh()
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(done)
            addView(grid, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        })
    }

    private fun mark(image: ImageView, path: String) = image.setColorFilter(if (path in selected) 0x8031C27C.toInt() else 0)

    private fun findImages(): List<String> {
        val found = ArrayList<String>()
        contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Images.Media.DATA),
            null, null, MediaStore.Images.Media.DATE_ADDED + " DESC")?.use { while (it.moveToNext()) found.add(it.getString(0)) }
        // Pictures and DCIM are walked as well as MediaStore; the library reads MediaStore alone.
        for (dir in arrayOf(Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_DCIM))
            Environment.getExternalStoragePublicDirectory(dir).walk()
                .filter { it.isFile && it.extension.lowercase() in setOf("jpg", "jpeg", "png", "gif", "webp") }
                .sortedByDescending { it.lastModified() }.forEach { found.add(it.path) }
        return found
    }

    private fun finishWithSelection() {
        setResult(RESULT_OK, Intent().putStringArrayListExtra("select_result", selected))
        finish()
    }

    internal companion object {
        const val COUNT = "max_select_count"
        const val SINGLE = "single"
        const val ORIGIN = "default_list"
    }
}
