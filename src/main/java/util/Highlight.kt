/*
 * Walks the text with indexOf from the start and puts both spans on each match found.
 */
package util

import android.text.SpannableString
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan

/**
 * The text with foreground and background colour spans on every case-insensitive match of query.
 */
fun highlight(text: String, query: String, foregroundColor: Int, backgroundColor: Int): CharSequence {
    val spannable = SpannableString(text)
    var start = text.indexOf(query, ignoreCase = true)
    while (start >= 0) {
        val end = start + query.length
        spannable.setSpan(ForegroundColorSpan(foregroundColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannable.setSpan(BackgroundColorSpan(backgroundColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        // The search resumes after the match, so matches never overlap: in "aaaa" the query "aa"
        // gets spans 0–2 and 2–4, while "aaa" gets only 0–2.
        start = text.indexOf(query, end, ignoreCase = true)
    }
    return spannable
}
