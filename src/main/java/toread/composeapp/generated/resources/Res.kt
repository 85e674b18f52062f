package toread.composeapp.generated.resources

import java.net.URISyntaxException
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

/**
 * readBytes and getUri append paths to a fixed prefix, which must stay equal to MD in
 * Drawable0_commonMainKt.
 */
object Res {
    /**
     * Reads the bytes of a file under the composeResources/ directory,
     * given by its path relative to that directory.
     */
    suspend fun readBytes(path: String): ByteArray = readResourceBytes("composeResources/toread.composeapp.generated.resources/$path")

    /**
     * Gets the URI of a file under the composeResources/ directory,
     * given by its path relative to that directory.
     */
    @Throws(URISyntaxException::class)
    fun getUri(path: String): String = getResourceUri("composeResources/toread.composeapp.generated.resources/$path")

    /**
     * These empty objects serve as receivers for extension properties such as
     * Res.drawable.compose_multiplatform.
     */
    object array

    object drawable

    object font

    object plurals

    object string
}
