/*
 * Three layout values, named for one, two or four.
 */
package pl.dorrivo.mojrejs.model

enum class PhotoLayout { ONE, TWO, FOUR }
