/*
 * Holds version constants; the display form joins name and code, giving "1.0.1".
 */
package net.sylerio.toread

const val AppVersionName: String = "1.0"
const val AppVersionCode: Int = 1
const val AppVersionDisplay: String = "$AppVersionName.$AppVersionCode"
