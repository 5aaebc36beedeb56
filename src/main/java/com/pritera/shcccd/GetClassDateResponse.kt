/*
 * Server reply for class dates, where the list may be null.
 */
package com.pritera.shcccd

data class GetClassDateResponse(
    val status: String,
    val dates: List<ClassDate>?
)
