package com.pritera.shcccd.ui

import com.pritera.shcccd.Student

// Default content type for the attendance list: every row has none.
private object AttendanceNullContentType : (Student?) -> Nothing? {
    /**
     * Ignores the item, so null or any student yields null.
     */
    override fun invoke(item: Student?): Nothing? = null
}
