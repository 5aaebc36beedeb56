/*
 * Keeps the signed-in user's details in one process-wide mutable object; clear resets all five
 * fields to null.
 */
package com.pritera.shcccd

object UserSession {
    var username: String? = null
    var name: String? = null
    var userId: String? = null
    var userRole: String? = null
    var token: String? = null

    /**
     * Only username decides this, so a blank username counts as logged out even when a token is
     * set.
     */
    fun isLoggedIn(): Boolean = !username.isNullOrBlank()

    fun clear() {
        username = null
        name = null
        userId = null
        userRole = null
        token = null
    }
}
