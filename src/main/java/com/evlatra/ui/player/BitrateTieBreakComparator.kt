package com.evlatra.ui.player

/** Falls back to bitrate ascending when the base comparator considers both equal. */
internal class BitrateTieBreakComparator(
  private val baseComparator: Comparator<PlayerActivity.VideoQualityOption>
) : Comparator<PlayerActivity.VideoQualityOption> {

  override fun compare(a: PlayerActivity.VideoQualityOption, b: PlayerActivity.VideoQualityOption): Int {

    val primary = baseComparator.compare(a, b)
    // Bitrate decides only exact base ties, so two 720 options come out lower bitrate first.
    if (primary != 0) return primary

    return compareValues(a.bitrate, b.bitrate)
  }
}
