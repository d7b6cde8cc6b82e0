/*
 * Once onboarded with the cabinet overlay open, closes the overlay, sets the forced flag and
 * switches to the account tab.
 */
package app.ghostly.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal suspend fun cabinetRedirect(onboarded: State<Boolean>, cabinetOverlay: MutableState<Boolean>, cabinetForced: MutableState<Boolean>, tab: MutableState<Tab>) {
  if (onboarded.value && cabinetOverlay.value) {
    cabinetOverlay.value = false
    cabinetForced.value = true
    tab.value = Tab.ACCOUNT
  }
}
