/*
 * Narrows a profile's servers to those that have something to launch.
 */
package app.ghostly.core

import app.ghostly.core.model.Profile
import app.ghostly.core.model.Server

/**
 * Оставляет в профиле только серверы, у которых есть config или outbound.
 * Если серверы были, но ни один не подошёл, возвращает null.
 */
fun Profile.visibleOnXray(): Profile? {
    val visible = servers.filter { it.config != null || it.outbound != null }
    // A profile with an empty server list is not dropped and comes back with an empty list.
    if (servers.isNotEmpty() && visible.isEmpty()) return null
    return copy(servers = visible)
}
