/*
 * Carries an upload result: a url plus a map of string keys to string values.
 */
package com.torsalix.publicfamily

import java.io.Serializable

data class UploadResponse(
    var url: String,
    var data: Map<String,String>
) :Serializable
