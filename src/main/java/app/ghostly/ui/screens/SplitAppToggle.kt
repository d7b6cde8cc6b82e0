/*
 * Builds a settings transform that toggles one app's package name in the split-tunnel collection
 * and returns an updated copy of AppSettings.
 */
package app.ghostly.ui.screens

import app.ghostly.core.model.AppSettings
import app.ghostly.core.vpn.AppEntry

internal class SplitAppToggle(private val app: AppEntry) : (AppSettings) -> AppSettings {
    override fun invoke(st: AppSettings): AppSettings {
        // add the app to split-tunnel apps, or remove it if already present
        val new = if (app.packageName in st.splitApps) st.splitApps - app.packageName
                  else st.splitApps + app.packageName
        // Only splitApps changes, and copy keeps every other field.
        return st.copy(splitApps = new)
    }
}
