// Stands in for the emojicon library (io.github.rockerhieu.emojicon): text views that show their text; the
// platform draws Unicode emoji itself.
package io.github.rockerhieu.emojicon

import android.content.Context
import android.util.AttributeSet
import android.widget.EditText
import android.widget.TextView

open class EmojiconTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : TextView(context, attrs)

open class EmojiconEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : EditText(context, attrs)
