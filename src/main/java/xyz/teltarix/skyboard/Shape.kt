/*
 * Silhouette families for drawing aircraft; ordinals feed SpriteCache keys, so order matters.
 */
package xyz.teltarix.skyboard

enum class Shape { NARROW, WIDE, QUAD, TRI, REARJET, BIZJET, TWINPROP, QUADPROP, LIGHT, HELI, FIGHTER, GLIDER, BALLOON }
