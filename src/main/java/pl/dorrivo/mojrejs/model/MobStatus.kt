/*
 * Three status values: one active state and two ending states, RECOVERED and CANCELLED.
 */
package pl.dorrivo.mojrejs.model

enum class MobStatus { ACTIVE, RECOVERED, CANCELLED }
