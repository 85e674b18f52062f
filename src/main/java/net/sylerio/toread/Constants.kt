/*
 * Declares SERVER_PORT as the compile-time integer constant 8080.
 */
package net.sylerio.toread

const val SERVER_PORT = 8080
