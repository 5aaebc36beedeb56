/*
 * Holds the username and password that the login step sends.
 */
package com.pritera.shcccd

data class LoginRequest(
    val username: String,
    val password: String
)
