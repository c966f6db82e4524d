package app.ads.model.trampoline

import android.util.Base64

/**
 * The core script sends the trampoline page Base64 encoded.
 */
object TrampolineDecoder {
    fun decode(trampoline: String): String = String(Base64.decode(trampoline, Base64.DEFAULT), Charsets.UTF_8)
}
