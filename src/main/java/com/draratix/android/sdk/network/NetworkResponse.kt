package com.draratix.android.sdk.network

sealed class NetworkResponse<out T>(val code: Int) {
    val isResponseCodeSuccessful: Boolean
        get() = code in 200..299

    /** The server answered with [code]. */
    class Success<out T>(code: Int, val value: T, val headers: Map<String, List<String>>) : NetworkResponse<T>(code)

    /** The request could not be made. */
    class Failure(code: Int, val errorMessage: String) : NetworkResponse<Nothing>(code)
}
