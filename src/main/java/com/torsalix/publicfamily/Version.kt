/*
 * Pairs a url with a version kept as text, so any comparison must parse it.
 */
package com.torsalix.publicfamily

import java.io.Serializable

data class Version(
    var url: String,
    var version: String
) : Serializable
