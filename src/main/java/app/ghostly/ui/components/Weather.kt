/*
 * weatherOf returns CLEAR with zero intensity, and RAIN otherwise.
 */
package app.ghostly.ui.components

internal enum class Weather {
  CLEAR,
  RAIN
}
