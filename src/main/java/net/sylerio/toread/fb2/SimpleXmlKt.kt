package net.sylerio.toread.fb2

internal fun decodeEntities(value: String): String {
    if ('&' !in value) return value
    return buildString(value.length) {
        var i = 0
        while (i < value.length) {
            val char = value[i]
            if (char != '&') {
                append(char)
                i++
                continue
            }
            val end = value.indexOf(';', startIndex = i + 1)
            if (end < 0) {
                append(char)
                i++
                continue
            }
            val entity = value.substring(i + 1, end)
            // A code point above U+FFFF becomes a surrogate pair.
            val decoded = when {
                entity == "lt" -> "<"
                entity == "gt" -> ">"
                entity == "amp" -> "&"
                entity == "quot" -> "\""
                entity == "apos" -> "'"
                entity.startsWith("#x") -> entity.drop(2).toIntOrNull(16)?.takeIf(Character::isValidCodePoint)?.let { String(Character.toChars(it)) } ?: "&"
                entity.startsWith("#") -> entity.drop(1).toIntOrNull()?.takeIf(Character::isValidCodePoint)?.let { String(Character.toChars(it)) } ?: "&"
                else -> "&"
            }
            append(decoded)
            // Unknown named entities are kept as written
            if (!entity.startsWith("#") && entity !in setOf("lt", "gt", "amp", "quot", "apos")) {
                append(entity)
                append(';')
            }
            i = end + 1
        }
    }
}
