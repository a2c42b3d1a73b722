/*
 * Holds the outcome fields that ProgressionEvent writes into its nested "parameters" object.
 */
package telemetry.progression

internal data class ProgressionParameter(
        val success: Boolean,
        val duration: Int?,
        val difficulty: Int?,
        val source: String?)
