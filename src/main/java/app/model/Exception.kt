/*
 * Immutable wrapper around a list of Section values.
 */
package app.model

data class Exception(
    val values: List<Section>
)
