/*
 * A serializable news entry holding its school, title, author, time added and link.
 */
package com.torsalix.publicfamily

import java.io.Serializable

data class SchoolNews(
        var guid: String,
        var schoolname: String,
        var title: String,
        var addtime: String,
        var addusername: String,
        var url: String
) : Serializable
