package app.ghostly.core

import app.ghostly.core.model.AppSettings
import app.ghostly.core.model.Profile

/** Профили после [visibleOnXray]; профили без запускаемых серверов отбрасываются. */
fun List<Profile>.visibleProfiles(settings: AppSettings): List<Profile> =
    mapNotNull { it.visibleOnXray() }
