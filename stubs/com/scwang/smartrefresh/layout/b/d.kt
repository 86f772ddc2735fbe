// Stands in for SmartRefreshLayout 1.x's OnRefreshListener (obfuscated as b.d).
package com.scwang.smartrefresh.layout.b

import com.scwang.smartrefresh.layout.a.j

fun interface d {
    fun onRefresh(refreshLayout: j)
}
