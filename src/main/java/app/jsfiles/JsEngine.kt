package app.jsfiles

/** Runs scripts in the SDK's script context. */
interface JsEngine {
    suspend fun evaluateJavascript(script: String)
}
