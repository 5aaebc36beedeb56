/*
 * One selectable class date: its event identifier and display description.
 */
package com.pritera.shcccd

data class ClassDate(
    val event_id: String,
    val description: String
)
