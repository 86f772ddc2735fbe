/*
 * The builder lambda runs in init and stores the callbacks for createHolder, bindHolder and
 * onItemClick, which RecyclerView later calls. Each new holder comes from the factory and then has
 * build() called to make its views.
 */
package com.torsalix.shipproxy.adapter

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup

/**
 * A RecyclerView adapter over items, set up in init with createHolder, bindHolder and onItemClick.
 */
class CellAdapter<T, H : CellViewHolder>(val items: MutableList<T>, init: CellAdapter<T, H>.() -> Unit) : RecyclerView.Adapter<H>() {

    private var factory: (() -> H)? = null
    private var binder: ((H, T, Int) -> Unit)? = null
    private var clickHandler: ((T, Int) -> Unit)? = null

    init {
        init()
    }

    fun createHolder(factory: () -> H) {
        this.factory = factory
    }

    fun bindHolder(binder: (H, T, Int) -> Unit) {
        this.binder = binder
    }

    fun onItemClick(handler: (T, Int) -> Unit) {
        clickHandler = handler
    }

    fun getItem(position: Int): T? = items.getOrNull(position)

    override fun getItemCount() = items.size

    /**
     * createHolder must be called in init, or the !! fails on the first holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): H = factory!!().apply { build() }

    override fun onBindViewHolder(holder: H, position: Int) {
        val item = items[position]
        binder?.invoke(holder, item, position)
        // The listener captures this bind's item and position; binding again replaces it.
        holder.itemView.setOnClickListener { clickHandler?.invoke(item, position) }
    }
}
