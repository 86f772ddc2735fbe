/*
 * Builds styled text from pieces: each piece keeps its own span list, plus joins pieces with their
 * lists kept aligned, and TextView.setText writes the joined text with each piece's spans over
 * that piece's characters.
 */
package com.quanelia.klib.colligate.span

import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.widget.TextView

/**
 * Text pieces with one list of spans per piece, at the same index (see TextView.setText).
 */
class TextSpan private constructor(val texts: List<Any>, val styles: List<MutableList<Any>>) {

    constructor(text: String) : this(listOf(text), listOf(mutableListOf()))

    operator fun plus(span: TextSpan) = TextSpan(texts + span.texts, styles + span.styles)
}

/**
 * String 转 TextSpan
 */
fun String.style(spanDoing: TextSpan.() -> Unit): TextSpan {
    // spanDoing runs on a one-piece TextSpan, so spans it adds to styles[0] apply to this whole
    // string.
    return TextSpan(this).apply { spanDoing(this) }
}

operator fun String.plus(span: TextSpan): TextSpan {
    return TextSpan(this).plus(span)
}

fun TextView.setText(textSpan: TextSpan) {
    val spannableText = StringBuilder()
    textSpan.texts.forEach { any -> spannableText.append(any) }

    val spannableStringBuilder = SpannableString(spannableText.toString())
    var spanStart = 0
    var index = 0
    textSpan.texts.forEach { _any ->
        val wordString = _any as String
        // Pieces "ab" then "cde" get ranges [0,2) and [2,5).
        val spanEnd = spanStart + wordString.length

        textSpan.styles[index].forEach { _style ->
            spannableStringBuilder.setSpan(_style, spanStart, spanEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            if (_style is ClickableSpan) {
                movementMethod = LinkMovementMethod() //可点击的 span 需要此 movementMethod 才能响应点击
            }
        }

        // The next piece starts where this one ended.
        spanStart += wordString.length
        index++
    }
    text = spannableStringBuilder
}
