/*
 * Holds one nullable TokenInfo that setToken replaces and getToken reads.
 */
package com.torsalix.publicfamily

object TokenHolder {
    private var token: TokenInfo? = null

    fun getToken(): TokenInfo? = token

    fun setToken(tk: TokenInfo?) {
        token = tk
    }


}
