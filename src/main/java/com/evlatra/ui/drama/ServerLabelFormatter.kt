/*
 * Formats a server as its name, label and URL joined by "::"; for example, name A, label HD and
 * URL u give "A::HD::u".
 */
package com.evlatra.ui.drama

internal object ServerLabelFormatter : (DramaDetailActivity.EpisodeServerUi) -> CharSequence {
    override fun invoke(server: DramaDetailActivity.EpisodeServerUi): CharSequence {
        return "${server.name}::${server.label}::${server.url}"
    }
}
