/*
 * A suspending wrapper that releases the given kill switch directly.
 */
package app.ghostly.core

import app.ghostly.core.vpn.KillSwitch

suspend fun releaseKillSwitchNow(ks: KillSwitch) {
    ks.release()
}
