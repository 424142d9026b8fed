package com.evlatra.ui.player

/** Orders by height ascending; options with unknown height (<= 0) sort last. */
internal class HeightComparator : Comparator<PlayerActivity.VideoQualityOption> {

  /**
   * Unknown heights become Int.MAX_VALUE, so 720 sorts before 0, and two unknown heights compare
   * equal.
   */
  override fun compare(a: PlayerActivity.VideoQualityOption, b: PlayerActivity.VideoQualityOption): Int =

    compareValues(
      (if (a.height > 0) a.height else Int.MAX_VALUE), (if (b.height > 0) b.height else Int.MAX_VALUE)
    )
}
