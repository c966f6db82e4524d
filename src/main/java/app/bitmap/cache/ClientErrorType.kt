package app.bitmap.cache

/** The kinds of client error; the ordinal is the type key sent to the server. */
enum class ClientErrorType {
    HYPRErrorTypeJsonValidation,
    HYPRErrorInvalidEndpoint,
    HYPRErrorTypeFailureToLoad,
    HYPRErrorTypePostOfferQuestionsNotSupported,
    HYPRErrorAdDisplay
}
