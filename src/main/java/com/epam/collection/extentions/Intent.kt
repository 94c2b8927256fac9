/*
 * Reads a deep link out of an intent's data URI and passes it on, or reports it as an error.
 */
package com.epam.collection.extentions

import android.app.Activity
import android.content.Intent
import android.net.Uri

/**
 * A dynamic link carries the deep link in its `link` query parameter: that link goes to onLink,
 * and one that can't be read as an address goes to onError. Other intents are left alone.
 */
fun Intent.parsePossibleDynamicLink(
    activity: Activity,
    onLink: (Uri) -> Unit,
    onError: (Throwable) -> Unit
) {
    // Opaque URIs have no query, and getQueryParameter throws on them, so they return before the
    // lookup.
    val data = data?.takeIf { it.isHierarchical } ?: return
    val link = data.getQueryParameter("link") ?: return
    val uri = Uri.parse(link)
    // A link such as "/path" parses with neither scheme nor host and goes to onError.
    if (uri.scheme.isNullOrEmpty() || uri.host.isNullOrEmpty()) {
        onError(IllegalArgumentException("Unreadable dynamic link: $link"))
    } else {
        onLink(uri)
    }
}
