// Stands in for SmartRefreshLayout 1.x's RefreshLayout interface: what the listeners receive.
package com.scwang.smartrefresh.layout.api

interface RefreshLayout
