/*
 * Holds a server reply: a status string plus a readable message.
 */
package com.pritera.shcccd

data class BaseResponse(
    val status: String,
    val message: String
)
