/*
 * Either Success, or a Failure that carries an error code and a message.
 */
package app.events

sealed class CompletionResult {
    object Success : CompletionResult()

    class Failure(val errorCode: Int, val message: String) : CompletionResult()
}
