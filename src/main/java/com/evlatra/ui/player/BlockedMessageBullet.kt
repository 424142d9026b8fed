/*
 * Singleton function that turns any string into a bulleted line, prefixing "• ".
 */
package com.evlatra.ui.player

internal object BlockedMessageBullet : (String) -> CharSequence {

  override fun invoke(it: String) = "• $it"
}
