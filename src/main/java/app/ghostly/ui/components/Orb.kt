/*
 * The connection orb's states, and the hover cue that pointer targets carry.
 */
package app.ghostly.ui.components

import androidx.compose.ui.Modifier

enum class OrbState { IDLE, CONNECTING, CONNECTED, ERROR }

/** Marks a hover target. PlatformInfo offers no hover sound to play, so it adds nothing yet. */
fun Modifier.hoverSound(): Modifier = this
