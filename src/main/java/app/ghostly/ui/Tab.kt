/*
 * The app's tabs, in bar order; each title is its text in the current language.
 */
package app.ghostly.ui

import app.ghostly.i18n.tr

enum class Tab(private val key: String) {
    HOME("Главная"),
    SERVERS("Серверы"),
    ACCOUNT("Кабинет"),
    SETTINGS("Настройки");

    val title: String get() = tr(key)
}
