/*
 * Defines the four states a voyage can be in.
 */
package pl.dorrivo.mojrejs.model

/**
 * The declaration order fixes each constant's ordinal, from PLANNED as 0 to FINISHED as 3.
 */
enum class VoyageStatus { PLANNED, UNDERWAY, MOORED, FINISHED }
