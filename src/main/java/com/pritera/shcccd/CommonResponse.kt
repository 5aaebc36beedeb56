/*
 * Generic server reply holding a status string and a message.
 */
package com.pritera.shcccd

data class CommonResponse(
    val status: String,
    val message: String
)
