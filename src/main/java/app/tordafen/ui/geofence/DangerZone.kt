/*
 * Describes a named circular zone: a centre point and a radius, 200 by default.
 */
package app.tordafen.ui.geofence

internal data class DangerZone(
    val id: String,
    val name: String,
    val latitude: Double,
    val longitude: Double,
    val radiusMeters: Int = 200,
)
