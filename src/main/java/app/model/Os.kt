/*
 * Immutable value holding the operating system's build, kernel version, name and version strings.
 */
package app.model

data class Os(
    val build: String,
    val kernel_version: String,
    val name: String,
    val version: String
)
