/*
 * The build's name and number, as the crash report writes them (the pom's version).
 */
package app.ghostly.vpn

object BuildConfig {
    const val VERSION_NAME = "1.0.0"
    const val VERSION_CODE = 1
}
