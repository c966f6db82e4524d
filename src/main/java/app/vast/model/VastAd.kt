package app.vast.model

/**
 * A VAST ad: its verifications and whether, and after how many seconds, it can be skipped
 */
class VastAd(
    val verifications: List<VastAdVerification>,
    private val isSkippable: Boolean,
    private val skipOffset: Float?
) {
    fun getIsSkippable(): Boolean = isSkippable

    fun getSkipOffset(): Float? = skipOffset
}
