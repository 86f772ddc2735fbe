/*
 * Serializable data class, so equals and hashCode compare guid, pic and picsmall.
 */
package com.torsalix.publicfamily

import java.io.Serializable

data class ClassPhoto(
    var guid: String,
    var pic: String,
    var picsmall: String
) : Serializable
