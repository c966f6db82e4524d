/*
 * Declares how the core script is stored, read, copied, deleted and loaded from assets.
 */
package app.jsfiles

/** Where the core script is stored and read from. */
interface CoreJsSource {
    /**
     * Unlike most members here but like readTextFile, it does not suspend, so it can be called
     * outside a coroutine.
     */
    fun fileExists(path: String): Boolean

    suspend fun writeCoreJsFile(content: String): Boolean

    suspend fun deleteCoreJsFile(): Boolean

    suspend fun copyFile(filePath: String, content: String): Boolean

    fun readTextFile(path: String): String?

    suspend fun storeSdkBuildVersion()

    suspend fun getCoreJsFilePath(): String

    suspend fun loadCoreJsFromAssets(): String

    suspend fun isCoreJsPresent(): Boolean

    suspend fun readCoreJsFile(): String?
}
