/*
 * Names a location; createdAt is set at construction and kept out of data-class equality.
 */
package telemetry.progression

internal data class Location(
        val name: String,
        val source: String?,
        val difficulty: Int?
) {
    val createdAt: Long = System.currentTimeMillis()
}
