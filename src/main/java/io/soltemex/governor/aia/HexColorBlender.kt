package io.soltemex.governor.aia

/** 두 hex 색(`RRGGBB`)의 index 번째 성분을 ratio 비율로 섞어 두 자리 hex 로 돌려준다. */
internal class HexColorBlender(
    private val from: String,
    private val ratio: Double,
    private val to: String,
) : (Int) -> CharSequence {
    override fun invoke(index: Int): CharSequence {
        fun ch(c: String, p: Int): Double = AiaDocxConverter.blendChannel(c, p).toDouble()
        // Example: components 00 and FF at ratio 0.5 give 127.5, truncated to 127 = 7F.
        val mixed = (ch(from, index * 2) * (1 - ratio) + ch(to, index * 2) * ratio).toInt().coerceIn(0, 255)
        return "%02X".format(mixed)
    }
}
