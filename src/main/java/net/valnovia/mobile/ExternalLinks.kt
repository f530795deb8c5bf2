/*
 * Decides which navigations leave the app and launches them. [leavesApp] checks a url's host,
 * lowercased with Locale.ROOT, against a fixed set. [open] tries a Custom Tab for http(s) and an
 * ACTION_VIEW intent otherwise.
 */
package net.valnovia.mobile

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import java.util.Locale

/**
 * Open policy for navigations: which hosts leave the app, and how an
 * outside url is opened.
 */
internal object ExternalLinks {
    private val external =
        setOf(
            "teamsite.example", "www.teamsite.example", "pay.teamsite.example",
            "t.me", "telegram.me",
            "youtube.com", "www.youtube.com", "m.youtube.com", "youtu.be",
        )
    /**
     * The match is anchored at the start and stops the path at ? or #. Since it is used with
     * containsMatchIn, a query or fragment may follow.
     */
    private val futbinSquad = Regex("^https://www\\.futbin\\.com/27/squad/[^?#]*")

    /** True when the url's host is one that opens outside the app. */
    fun leavesApp(url: Uri): Boolean = url.host?.lowercase(Locale.ROOT) in external

    /** True for a futbin squad page url. */
    fun isFutbinSquad(url: String): Boolean = futbinSquad.containsMatchIn(url)

    /** http(s) opens in a Custom Tab, anything else in a viewer; falls back to a viewer, then gives up quietly. */
    fun open(
        context: Context,
        url: String,
    ) {
        val uri = Uri.parse(url)
        try {
            if (uri.scheme == "https" || uri.scheme == "http") {
                CustomTabsIntent.Builder()
                    .setShowTitle(true)
                    .build().also { it.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
                    .launchUrl(context, uri)
            } else {
                context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        } catch (_: ActivityNotFoundException) {
            try {
                context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (_: Exception) {
                // Nothing can open it; the navigation is dropped.
            }
        }
    }
}
