package net.sylerio.toread

/**
 * id is the engine's package name, the value TextToSpeech takes; label is its display name.
 */
data class ReadAloudEngineOption(
    val id: String,
    val label: String,
)
