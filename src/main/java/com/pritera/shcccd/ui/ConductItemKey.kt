/*
 * Maps a lazy-list index to a row key through key, so keys must differ across students.
 */
package com.pritera.shcccd.ui

import com.pritera.shcccd.Student

private class ConductItemKey(
    private val key: (Student) -> Any,
    private val items: List<Student>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
