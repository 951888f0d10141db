/*
 * Groups the app, device and OS descriptions into one immutable value.
 */
package app.model

data class Contexts(
    val app: App,
    val device: Product,
    val os: Os
)
