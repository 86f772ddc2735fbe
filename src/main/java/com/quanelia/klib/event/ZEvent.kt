package com.quanelia.klib.event

/**
 * A posted event (name, what, para), or a subscriber's key, whose paraType is its parameter class
 * (null for a subscriber without parameter). A key matches an event of the same name and what
 * whose para it can take.
 */
class ZEvent(val name: String, val what: Int, val para: ZEventPara?, private val paraType: Class<*>? = para?.javaClass) {

    companion object {
        /**
         * Always a new event: subscribers run later on another thread still read it after recycle.
         */
        @JvmStatic
        fun obtainObj(name: String, what: Int, para: ZEventPara?) = ZEvent(name, what, para)
    }

    /** Nothing is pooled, so there is nothing to release. */
    fun recycle() {
    }

    override fun equals(other: Any?): Boolean {
        if (other !is ZEvent || name != other.name || what != other.what) return false
        if ((para == null) == (other.para == null)) return paraType == other.paraType
        val key = if (para == null) this else other
        return key.paraType?.isInstance(para ?: other.para) ?: true
    }

    override fun hashCode() = 31 * name.hashCode() + what

    override fun toString() = "ZEvent(name=$name, what=$what, para=$para)"
}
