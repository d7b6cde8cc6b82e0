/*
 * Declares one package-level string constant, GHOSTLY_BOT, for the account code.
 */
package app.ghostly.core.account

const val GHOSTLY_BOT = "SampleRelayHelper"
