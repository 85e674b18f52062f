/*
 * Lets the scanner log through appendLibraryLog by acting as a plain string callback.
 */
package net.sylerio.toread

internal object ScannerLogger : (String) -> Unit {
    override fun invoke(message: String) {
        appendLibraryLog(message)
    }
}
