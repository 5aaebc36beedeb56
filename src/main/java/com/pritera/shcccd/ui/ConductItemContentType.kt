/*
 * Maps a lazy-list index to a content type by applying contentType to the student at that index.
 */
package com.pritera.shcccd.ui

import com.pritera.shcccd.Student

private class ConductItemContentType(
    private val contentType: (Student) -> Any?,
    private val items: List<Student>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
