/*
 * Builds a greeting from the name of the platform fetched at construction.
 */
package net.sylerio.toread

class Greeting {
    private val platform = getPlatform()

    fun greet(): String {
        return "Hello, ${platform.name}!"
    }
}
