package com.pritera.shcccd.ui

import com.pritera.shcccd.Student

// Default content type for the assessment list: every row has none.
internal object AssessmentNullContentType : (Student?) -> Nothing? {
    /**
     * Ignores the item, so null or any student yields null.
     */
    override fun invoke(item: Student?): Nothing? = null
}
