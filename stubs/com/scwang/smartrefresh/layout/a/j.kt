// Stands in for SmartRefreshLayout 1.x's RefreshLayout interface (obfuscated as a.j): what the listeners receive.
package com.scwang.smartrefresh.layout.a

interface j
