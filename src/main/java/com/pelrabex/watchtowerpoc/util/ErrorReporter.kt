/*
 * Builds ErrorDetails for display and passes the summary, plus the throwable when there is one, to
 * UserFeedback.logError under the WatchtowerPOI tag.
 */
package com.pelrabex.watchtowerpoc.util

import com.pelrabex.watchtowerpoc.ui.ErrorDetails

object ErrorReporter {

    fun fromThrowable(title: String, summary: String, error: Throwable, extra: String? = null): ErrorDetails {
        UserFeedback.logError("WatchtowerPOI", summary, error)
        val details = buildString {
            if (extra != null) {
                appendLine(extra.trim())
                appendLine()
            }
            // The details text is the optional extra, a blank line, "SimpleName: message", then
            // the first 15 stack trace lines. The first of those lines restates the exception with
            // its full class name.
            appendLine(error.javaClass.simpleName + error.message?.let { ": $it" }.orEmpty())
            error.stackTraceToString().lineSequence().take(15).forEach { appendLine(it) }
        }.trim()
        return ErrorDetails(title, summary, details)
    }

    fun fromMessage(title: String, summary: String, details: String? = null): ErrorDetails {
        UserFeedback.logError("WatchtowerPOI", summary)
        return ErrorDetails(title, summary, details)
    }
}
