package com.quanelia.klib.colligate.span

/**
 * Text pieces with one list of spans per piece, at the same index (see TextView.setText).
 */
class TextSpan private constructor(val textConstructor: List<Any>, val styles: List<MutableList<Any>>) {

    constructor(text: String) : this(listOf(text), listOf(mutableListOf()))

    operator fun plus(span: TextSpan) = TextSpan(textConstructor + span.textConstructor, styles + span.styles)
}
