package com.torsalix.publicfamily.circle

import android.text.Html
import android.text.Spanned
import android.text.TextUtils

object HtmlHelper {
    /** Drops the paragraph wrappers of Html.toHtml; a paragraph break becomes a line break. */
    fun fixHtml(html: String): String =
            html.replace(Regex("<p[^>]*>"), "").replace(Regex("</p>\\s*"), "<br>").trim().removeSuffix("<br>")

    /** Comment text with its face codes drawn as the faces' images. */
    fun toSpanned(text: String?, faces: Array<FaceTool>?, imageGetter: Html.ImageGetter): Spanned {
        var html = TextUtils.htmlEncode(text ?: "").replace("\n", "<br>")
        faces?.forEach { face ->
            face.getCode()?.let { html = html.replace(TextUtils.htmlEncode(it), "<img src='" + face.getResId() + "'/>") }
        }
        return Html.fromHtml(html, imageGetter, null)
    }
}
