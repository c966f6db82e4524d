package app.vast.model

/**
 * A VAST verification: the vendor, its parameters and the scripts it runs
 */
class VastAdVerification(
    val vendorKey: String?,
    val verificationParameters: String?,
    val resources: List<Resource>
) {
    class Resource(val url: String)
}
