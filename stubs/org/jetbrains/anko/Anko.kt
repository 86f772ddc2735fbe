// Stands in for Anko (org.jetbrains.anko: Commons, Sdk layouts and listeners): only the members the app calls.
@file:Suppress("NOTHING_TO_INLINE", "DEPRECATION", "ClassName")

package org.jetbrains.anko

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import android.webkit.WebView
import android.widget.*
import java.io.Serializable
import org.jetbrains.anko.custom.ankoView

@Target(AnnotationTarget.TYPE)
annotation class AnkoViewDslMarker

const val matchParent: Int = ViewGroup.LayoutParams.MATCH_PARENT
const val wrapContent: Int = ViewGroup.LayoutParams.WRAP_CONTENT

fun Context.dip(value: Int): Int = (value * resources.displayMetrics.density).toInt()
fun View.dip(value: Int): Int = context.dip(value)

val Context.ctx: Context get() = this
val Activity.act: Activity get() = this
val Context.notificationManager: NotificationManager
    get() = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

fun Context.toast(message: CharSequence): Toast = Toast.makeText(this, message, Toast.LENGTH_SHORT).apply { show() }

@PublishedApi
internal object AnkoInternals {
    // Every value the app passes (String, Boolean, Int, its Serializable models, lists) is Serializable;
    // the typed Intent getters read them back as stored.
    fun createIntent(ctx: Context, clazz: Class<out Activity>, params: Array<out Pair<String, Any?>>): Intent {
        val intent = Intent(ctx, clazz)
        // Anko picks a putExtra overload for each value type and throws for types it does not
        // support; this cast throws ClassCastException for a Parcelable that is not Serializable.
        for ((key, value) in params) intent.putExtra(key, value as Serializable?)
        return intent
    }

    fun getContext(manager: ViewManager): Context = when (manager) {
        is ViewGroup -> manager.context
        is AnkoContext<*> -> manager.ctx
        else -> throw IllegalStateException("$manager is the wrong parent")
    }

    fun addView(manager: ViewManager, view: View) = when (manager) {
        is ViewGroup -> manager.addView(view)
        else -> manager.addView(view, null)
    }
}

inline fun <reified T : Activity> Context.startActivity(vararg params: Pair<String, Any?>) =
    startActivity(AnkoInternals.createIntent(this, T::class.java, params))

inline fun <reified T : Activity> Activity.startActivityForResult(requestCode: Int, vararg params: Pair<String, Any?>) =
    startActivityForResult(AnkoInternals.createIntent(this, T::class.java, params), requestCode)

/** Holds the one root view built by a DSL block; for an Activity that root becomes the content view. */
interface AnkoContext<out T> : ViewManager {
    val ctx: Context
    val view: View
    override fun updateViewLayout(view: View, params: ViewGroup.LayoutParams) = throw UnsupportedOperationException()
    override fun removeView(view: View) = throw UnsupportedOperationException()
}

@PublishedApi
internal class AnkoContextImpl<T>(override val ctx: Context, private val setContentView: Boolean) : AnkoContext<T> {
    private var root: View? = null
    override val view: View get() = root ?: throw IllegalStateException("View was not set previously")
    override fun addView(view: View?, params: ViewGroup.LayoutParams?) {
        if (view == null) return
        if (root != null) throw IllegalStateException("View is already set: $root")
        root = view
        if (setContentView) (ctx as Activity).setContentView(view)
    }
}

inline fun Context.UI(init: AnkoContext<Context>.() -> Unit): AnkoContext<Context> =
    AnkoContextImpl<Context>(this, false).apply(init)

open class _LinearLayout(ctx: Context) : LinearLayout(ctx) {
    inline fun <T : View> T.lparams(width: Int = wrapContent, height: Int = wrapContent,
                                    init: LinearLayout.LayoutParams.() -> Unit = {}): T {
        layoutParams = LinearLayout.LayoutParams(width, height).apply(init)
        return this
    }
}

open class _RelativeLayout(ctx: Context) : RelativeLayout(ctx) {
    inline fun <T : View> T.lparams(width: Int = wrapContent, height: Int = wrapContent,
                                    init: RelativeLayout.LayoutParams.() -> Unit = {}): T {
        layoutParams = RelativeLayout.LayoutParams(width, height).apply(init)
        return this
    }
}

open class _ScrollView(ctx: Context) : ScrollView(ctx)
open class _GridLayout(ctx: Context) : GridLayout(ctx)

// Each factory builds the view, runs init, then adds it to the parent (see custom.ankoView).
inline fun ViewManager.verticalLayout(init: _LinearLayout.() -> Unit = {}): LinearLayout =
    ankoView({ _LinearLayout(it).apply { orientation = LinearLayout.VERTICAL } }, 0, init)
inline fun ViewManager.linearLayout(init: _LinearLayout.() -> Unit = {}): LinearLayout = ankoView({ _LinearLayout(it) }, 0, init)
inline fun ViewManager.relativeLayout(init: _RelativeLayout.() -> Unit = {}): RelativeLayout = ankoView({ _RelativeLayout(it) }, 0, init)
inline fun ViewManager.scrollView(init: _ScrollView.() -> Unit = {}): ScrollView = ankoView({ _ScrollView(it) }, 0, init)
inline fun ViewManager.gridLayout(init: _GridLayout.() -> Unit = {}): GridLayout = ankoView({ _GridLayout(it) }, 0, init)

inline fun Activity.verticalLayout(init: _LinearLayout.() -> Unit = {}): LinearLayout = AnkoContextImpl<Activity>(this, true).verticalLayout(init)
inline fun Activity.relativeLayout(init: _RelativeLayout.() -> Unit = {}): RelativeLayout = AnkoContextImpl<Activity>(this, true).relativeLayout(init)
inline fun Activity.scrollView(init: _ScrollView.() -> Unit = {}): ScrollView = AnkoContextImpl<Activity>(this, true).scrollView(init)

inline fun ViewManager.view(init: View.() -> Unit = {}): View = ankoView({ View(it) }, 0, init)
inline fun ViewManager.textView(text: CharSequence? = null, init: TextView.() -> Unit = {}): TextView =
    ankoView({ TextView(it) }, 0) { setText(text); init() }
inline fun ViewManager.editText(text: CharSequence? = null, init: EditText.() -> Unit = {}): EditText =
    ankoView({ EditText(it) }, 0) { setText(text); init() }
inline fun ViewManager.button(text: CharSequence? = null, init: Button.() -> Unit = {}): Button =
    ankoView({ Button(it) }, 0) { setText(text); init() }
inline fun ViewManager.imageView(imageResource: Int = 0, init: ImageView.() -> Unit = {}): ImageView =
    ankoView({ ImageView(it) }, 0) { if (imageResource != 0) setImageResource(imageResource); init() }
inline fun ViewManager.listView(init: ListView.() -> Unit = {}): ListView = ankoView({ ListView(it) }, 0, init)
inline fun ViewManager.webView(): WebView = ankoView({ WebView(it) }, 0) {}
inline fun ViewManager.progressBar(): ProgressBar = ankoView({ ProgressBar(it) }, 0) {}
@Suppress("UNCHECKED_CAST")
inline fun <T : View> ViewManager.include(layoutId: Int, init: T.() -> Unit): T =
    ankoView({ LayoutInflater.from(it).inflate(layoutId, null) as T }, 0, init)

private fun noGetter(): Nothing = throw UnsupportedOperationException("Property does not have a getter")

var View.backgroundColor: Int
    get() = noGetter()
    set(v) = setBackgroundColor(v)
var View.backgroundResource: Int
    get() = noGetter()
    set(v) = setBackgroundResource(v)
var View.backgroundDrawable: Drawable?
    get() = background
    set(v) { background = v }
var TextView.textColor: Int
    get() = currentTextColor
    set(v) = setTextColor(v)
var TextView.lines: Int
    get() = noGetter()
    set(v) = setLines(v)
var ImageView.imageResource: Int
    get() = noGetter()
    set(v) = setImageResource(v)
var ImageView.imageBitmap: Bitmap?
    get() = noGetter()
    set(v) = setImageBitmap(v)
var View.padding: Int
    get() = noGetter()
    set(v) = setPadding(v, v, v, v)
var View.leftPadding: Int
    get() = paddingLeft
    set(v) = setPadding(v, paddingTop, paddingRight, paddingBottom)
var View.topPadding: Int
    get() = paddingTop
    set(v) = setPadding(paddingLeft, v, paddingRight, paddingBottom)
var View.rightPadding: Int
    get() = paddingRight
    set(v) = setPadding(paddingLeft, paddingTop, v, paddingBottom)
var View.bottomPadding: Int
    get() = paddingBottom
    set(v) = setPadding(paddingLeft, paddingTop, paddingRight, v)
var ViewGroup.MarginLayoutParams.margin: Int
    get() = noGetter()
    set(v) = setMargins(v, v, v, v)

fun RelativeLayout.LayoutParams.alignParentBottom() = addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
fun RelativeLayout.LayoutParams.alignParentRight() = addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
fun RelativeLayout.LayoutParams.alignParentLeft() = addRule(RelativeLayout.ALIGN_PARENT_LEFT)
fun RelativeLayout.LayoutParams.centerInParent() = addRule(RelativeLayout.CENTER_IN_PARENT)
fun RelativeLayout.LayoutParams.centerVertically() = addRule(RelativeLayout.CENTER_VERTICAL)
/**
 * Anko's below and rightOf throw when the view has no id; these add the rule on View.NO_ID
 * instead.
 */
fun RelativeLayout.LayoutParams.below(view: View) = addRule(RelativeLayout.BELOW, view.id)
fun RelativeLayout.LayoutParams.rightOf(view: View) = addRule(RelativeLayout.RIGHT_OF, view.id)
fun RelativeLayout.LayoutParams.rightOf(id: Int) = addRule(RelativeLayout.RIGHT_OF, id)

fun View.onClick(l: (v: View?) -> Unit) = setOnClickListener { l(it) }
fun View.onTouch(l: (v: View, event: MotionEvent) -> Boolean) = setOnTouchListener { v, e -> l(v, e) }
fun AdapterView<out Adapter>.onItemClick(l: (p0: AdapterView<*>?, p1: View?, p2: Int, p3: Long) -> Unit) =
    setOnItemClickListener { p0, p1, p2, p3 -> l(p0, p1, p2, p3) }

class __AbsListView_OnScrollListener : AbsListView.OnScrollListener {
    private var stateChanged: ((AbsListView?, Int) -> Unit)? = null
    /**
     * Scroll positions are dropped here. Anko's listener builder also takes an onScroll callback,
     * which this one lacks, so only scroll state changes reach the app.
     */
    override fun onScroll(view: AbsListView?, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {}
    override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) { stateChanged?.invoke(view, scrollState) }
    fun onScrollStateChanged(listener: (AbsListView?, Int) -> Unit) { stateChanged = listener }
}
fun AbsListView.onScrollListener(init: __AbsListView_OnScrollListener.() -> Unit) =
    setOnScrollListener(__AbsListView_OnScrollListener().apply(init))

class __TextWatcher : TextWatcher {
    private var after: ((Editable?) -> Unit)? = null
    // Anko's builder also offers beforeTextChanged and onTextChanged callbacks; here those events
    // are dropped and only afterTextChanged is passed on.
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) { after?.invoke(s) }
    fun afterTextChanged(listener: (Editable?) -> Unit) { after = listener }
}
fun TextView.textChangedListener(init: __TextWatcher.() -> Unit) = addTextChangedListener(__TextWatcher().apply(init))
