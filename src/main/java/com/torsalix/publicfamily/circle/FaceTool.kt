package com.torsalix.publicfamily.circle

import android.content.Context
import com.torsalix.publicfamily.R
import java.util.Properties

/**
 * One cell of the face panel. The face table (raw/face) maps a name to "code,image": code is the
 * text sent in a comment, image the drawable shown for it. A name missing from the table has no
 * code and is left out of the panel. The delete key's code is "delete".
 */
class FaceTool(name: String, resId: Int, props: Properties) {
    private val entry = props.getProperty(name)?.split(",")
    private val faceCode: String? = entry?.get(0)?.trim()
    private val image: Int = entry?.getOrNull(1)?.let { findResId("drawable", it.trim()) }?.takeIf { it != 0 } ?: resId

    fun getCode(): String? = faceCode

    fun getResId(): Int = image

    companion object {
        private val IMG = Regex("<img src=\"(\\d+)\"\\s*/?>")

        /** R.<type>.<name>, or 0 when there is none. */
        fun findResId(type: String, name: String): Int = try {
            Class.forName(R::class.java.name + "$" + type).getField(name).getInt(null)
        } catch (e: Exception) {
            0
        }

        private fun loadTable(context: Context?): Properties = Properties().also { props ->
            context?.resources?.openRawResource(R.raw.face)?.use { props.load(it) }
        }

        /** Every face of the table, in name order. */
        fun loadAll(context: Context?): List<FaceTool> {
            val props = loadTable(context)
            return props.stringPropertyNames().filter { it.matches(Regex("f\\d{3}")) }.sorted()
                    .map { FaceTool(it, findResId("mipmap", it), props) }
        }

        /** Replaces each face image of the html with the face's text code. */
        fun imagesToCodes(context: Context?, html: String, faces: Array<FaceTool>?): CharSequence =
                IMG.replace(html) { m -> faces?.firstOrNull { it.getResId().toString() == m.groupValues[1] }?.getCode() ?: "" }
    }
}
