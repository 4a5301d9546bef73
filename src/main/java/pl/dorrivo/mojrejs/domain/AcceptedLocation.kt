/*
 * Pairs an accepted fix with its step distance and derived speed.
 */
package pl.dorrivo.mojrejs.domain

data class AcceptedLocation(val sample: LocationSample, val distanceFromPreviousM: Double, val derivedSpeedMps: Double)
