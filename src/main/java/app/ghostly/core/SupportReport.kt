/*
 * Builds a plain-text report with one line per field: app version, OS, network type, core, VPN
 * state and several settings flags. Desktop builds also get a mode line.
 */
package app.ghostly.core

import app.ghostly.core.model.AppSettings
import app.ghostly.core.vpn.PlatformInfo
import app.ghostly.core.vpn.VpnState

/**
 * Отчёт для поддержки.
 * Не содержит ключи/конфиги — только окружение и флаги настроек.
 */
fun supportReport(
    platform: PlatformInfo,
    settings: AppSettings,
    state: VpnState,
): String = buildString {
    appendLine("Страж support report")
    appendLine("App: ${platform.appVersion}")
    appendLine("OS: ${platform.os} ${platform.osVersion}")
    appendLine("Network: ${platform.networkType()}")
    appendLine("Core: ${settings.core}")
    if (platform.isDesktop) appendLine("Mode: ${settings.desktopMode}")
    // This when has no else branch, so it must cover every VpnState and any new state has to be
    // added here. Failed states also show whether they are retryable.
    appendLine("VPN: " + when (state) {
        VpnState.Idle -> "idle"
        VpnState.Connecting -> "connecting"
        is VpnState.Connected -> "connected"
        VpnState.Disconnecting -> "disconnecting"
        is VpnState.Failed -> "failed (retryable=${state.retryable})"
    })
    appendLine("Reconnect: ${settings.autoReconnect}")
    appendLine("Failover: ${settings.autoFailover}")
    appendLine("Guard: ${settings.smartGuard}")
    appendLine("Auto update: ${settings.autoInstallUpdates}")
}
