package app.channel

/**
 * What the presentation sends the shown offer's presenter while the offer is on screen.
 */
sealed class ChannelMessage {
    class TrampolineError(val error: String) : ChannelMessage()

    /**
     * @property trampoline the decoded trampoline page, shown with [completionUrl] as its base
     */
    class TrampolineReceived(
        val trampoline: String,
        val completionUrl: String,
        val sdkConfig: String,
        val impressions: String
    ) : ChannelMessage()
}
