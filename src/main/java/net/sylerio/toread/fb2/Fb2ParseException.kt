/*
 * Signals malformed FB2 input; as an IllegalArgumentException, it is also caught by handlers for
 * that type.
 */
package net.sylerio.toread.fb2

class Fb2ParseException(message: String) : IllegalArgumentException(message)
