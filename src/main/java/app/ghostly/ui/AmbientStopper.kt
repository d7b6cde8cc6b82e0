/*
 * Disposal handle that calls the platform's stopAmbient when the disposable effect is disposed.
 */
package app.ghostly.ui

import androidx.compose.runtime.DisposableEffectResult
import app.ghostly.core.GhostlyController

public class AmbientStopper(private val controller: GhostlyController) : DisposableEffectResult {
  override fun dispose() {
    controller.platform.stopAmbient()
  }
}
