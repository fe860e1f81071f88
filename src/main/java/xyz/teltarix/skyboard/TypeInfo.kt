/*
 * Holds an aircraft type code with its shape, scale and name.
 */
package xyz.teltarix.skyboard

class TypeInfo(val code: String, val shape: Shape, val scale: Float, val name: String)
