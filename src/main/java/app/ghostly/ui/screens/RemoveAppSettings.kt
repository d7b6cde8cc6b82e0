/*
 * Builds a settings transform that removes one app from both custom paths and split-tunnel apps in
 * a single copied AppSettings.
 */
package app.ghostly.ui.screens

import app.ghostly.core.model.AppSettings
import app.ghostly.core.vpn.AppEntry

internal class RemoveAppSettings(private val app: AppEntry) : (AppSettings) -> AppSettings {
    override fun invoke(st: AppSettings): AppSettings {
        // Subtracting a package that is absent leaves the collection unchanged.
        val newPaths = st.customAppPaths - app.packageName
        // also remove the app from split-tunnel apps
        val newSplit = st.splitApps - app.packageName
        return st.copy(customAppPaths = newPaths, splitApps = newSplit)
    }
}
