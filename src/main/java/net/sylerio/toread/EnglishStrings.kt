/*
 * Gives one shared AppStrings instance that overrides nothing itself.
 */
package net.sylerio.toread

object EnglishStrings: AppStrings()
