/*
 * Holds what read-aloud settings show: the engine and voice lists, the chosen ids (possibly null),
 * a loading flag and a message.
 */
package net.sylerio.toread

data class ReadAloudSettingsState(
    val engines: List<ReadAloudEngineOption> = emptyList(),
    val selectedEngineId: String? = null,
    val voices: List<ReadAloudVoiceOption> = emptyList(),
    val selectedVoiceId: String? = null,
    val loading: Boolean = false,
    val message: String? = null,
)
