/*
 * Immutable value holding the app's build, identifier and version strings.
 */
package app.model

@Suppress("PropertyName")
data class App(
    val app_build: String,
    val app_identifier: String,
    val app_version: String
)
