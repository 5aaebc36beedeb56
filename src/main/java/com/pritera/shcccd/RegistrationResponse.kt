/*
 * Pairs a status string with a message; neither may be null.
 */
package com.pritera.shcccd

data class RegistrationResponse(
    val status: String,
    val message: String
)
