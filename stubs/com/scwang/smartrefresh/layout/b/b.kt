// Stands in for SmartRefreshLayout 1.x's OnLoadMoreListener (obfuscated as b.b).
package com.scwang.smartrefresh.layout.b

import com.scwang.smartrefresh.layout.a.j

fun interface b {
    fun onLoadMore(refreshLayout: j)
}
