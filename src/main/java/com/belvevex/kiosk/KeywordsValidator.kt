/*
 * Checks each keywords line against a token list and collects one readable error per unknown word
 * instead of stopping at the first.
 */
package com.belvevex.kiosk

object KeywordsValidator {
    fun validateAgainstTokens(
        keywordsLines: List<String>,
        tokensLines: List<String>,
    ): List<String> {
        val tokens = HashSet<String>(tokensLines.size * 2)
        for (line in tokensLines) {
            val trimmed = line.trim()
            if (trimmed.isEmpty()) continue
            // Only the first whitespace-separated word of a tokens line counts, so "abc 0.5"
            // registers just "abc".
            val tok = trimmed.split(Regex("\\s+"), limit = 2).firstOrNull()
            if (!tok.isNullOrEmpty()) tokens.add(tok)
        }

        val errors = ArrayList<String>()
        keywordsLines.forEachIndexed { index, raw ->
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) return@forEachIndexed

            val parts = line.split(Regex("\\s+"))
            for (p in parts) {
                // Words starting with ":", "#" or "@" are skipped, so only plain words must exist
                // in the token set.
                if (p.startsWith(":") || p.startsWith("#") || p.startsWith("@")) continue
                if (!tokens.contains(p)) {
                    errors.add("Line ${index + 1}: unknown token '$p' in '$line'")
                }
            }
        }

        return errors
    }
}
