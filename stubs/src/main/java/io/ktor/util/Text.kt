// Stand-in for io.ktor.util's text helpers.
package io.ktor.util

/** Upper-cases only the ASCII letters, whatever the default locale. */
fun String.toUpperCasePreservingASCIIRules(): String = map { if (it in 'a'..'z') it - 32 else it }.joinToString("")
