package app.bitmap.cache

import com.draratix.android.sdk.utility.DraraTixLog

/**
 * Failure extends SaveResult<Nothing>, so it can stand in for a result of any type.
 */
sealed class SaveResult<out T> {
    /**
     * @property value Value of type Type
     */
    class Success<out Type>(val value: Type) : SaveResult<Type>()

    /**
     * @property message Failure message.
     * @property code Failure code.
     * @property cause [Throwable] that caused the failure.
     */
    class Failure(val message: String, val code: Int, val cause: Throwable?) : SaveResult<Nothing>() {
        /**
         * Building a Failure always logs its code and message.
         */
        init {
            DraraTixLog.d("Failure( code = $code, message = $message )")
        }
    }
}
