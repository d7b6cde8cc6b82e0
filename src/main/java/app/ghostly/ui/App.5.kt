/*
 * Provides Compose pieces for showing the subscription page and the add sheet, a centered picker
 * overlay and a labelled text input. The card and sheet-content wrappers each pass the shared page
 * a remembered close callback that resets the caller's MutableState, so clearing
 * `openSubscription` or `showAdd` is what dismisses them. PickerSheet stacks a dimming scrim and a
 * rounded panel over its parent Box, and both animate in and out together from the single `open`
 * flag. Back presses, scrim taps and the Close label all route to the same `onClose`.
 * RequiredField emits a label, a gap and a single-line field with no container of its own, so the
 * caller's layout arranges them.
 */
package app.ghostly.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.backhandler.BackHandler
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

import app.ghostly.core.GhostlyController
import app.ghostly.ui.components.Radius
import app.ghostly.ui.screens.SubscriptionNav
import app.ghostly.ui.screens.SubscriptionPage
import app.ghostly.ui.theme.Ghost

// Subscription page shown as a bordered card in the wide layout.
@Composable
private fun SubscriptionCard(controller: GhostlyController, subscriptionId: String, nav: SubscriptionNav, openSubscription: MutableState<String?>) {
    // The card is capped at 520dp wide and 760dp tall. The same rounded shape is used for clip and
    // border, so the background and the outline share corners.
    Box(Modifier.widthIn(max = 520.dp).heightIn(max = 760.dp).clip(RoundedCornerShape(Radius.card)).background(Ghost.colors.surface1).border(1.dp, Ghost.colors.hairline, RoundedCornerShape(Radius.card)).padding(top = 24.dp)) {
        // Because `remember` has no keys, this lambda keeps writing to the first
        // `openSubscription` it saw, even if a different state object is passed later.
        SubscriptionPage(controller, subscriptionId, nav.add, remember { { openSubscription.value = null } })
    }
}

// Subscription page shown inside a modal bottom sheet.
@Composable
private fun ColumnScope.SubscriptionSheetContent(controller: GhostlyController, subscriptionId: String, nav: SubscriptionNav, openSubscription: MutableState<String?>) {
    // This closes the same way as the card version: setting the state to null dismisses the page.
    SubscriptionPage(controller, subscriptionId, nav.add, remember { { openSubscription.value = null } })
}

// Add sheet shown as a bordered card in the wide layout.
@Composable
private fun AddCard(controller: GhostlyController, showAdd: MutableState<Boolean>) {
    // Unlike the subscription card, this card has no height cap, so it grows with the add sheet's
    // content.
    Box(Modifier.widthIn(max = 520.dp).clip(RoundedCornerShape(Radius.card)).background(Ghost.colors.surface1).border(1.dp, Ghost.colors.hairline, RoundedCornerShape(Radius.card)).padding(top = 24.dp)) {
        // Setting `showAdd` to false dismisses the sheet, and the remembered lambda stays bound to
        // the first state object passed in.
        AddSheet(controller, remember { { showAdd.value = false } })
    }
}

// Add sheet shown inside a modal bottom sheet.
@Composable
private fun ColumnScope.AddSheetContent(controller: GhostlyController, showAdd: MutableState<Boolean>) {
    AddSheet(controller, remember { { showAdd.value = false } })
}

/**
 * The overlay fills the enclosing Box through `matchParentSize`, so it covers whatever that Box
 * holds.
 */
@Composable
private fun BoxScope.PickerSheet(open: Boolean, onClose: () -> Unit, title: String, content: @Composable ColumnScope.() -> Unit) {
    // The back press is intercepted only while the sheet is open and goes to the same close path
    // as the scrim and the Close label.
    BackHandler(open, onClose)
    var measured by remember { mutableStateOf(false) }
    BoxWithConstraints(Modifier.matchParentSize()) {
        if (!measured) {
            measured = true
        }
        // The panel height is capped at the smaller of the available height and 600dp. For
        // example, 800dp of space gives 600dp, and 480dp gives 480dp.
        val effective = minOf(maxHeight, 600.dp)
        // The scrim fades in over 195ms while sliding up from 55% of its height, and on exit it
        // slides down 35% as it fades out over 135ms.
        AnimatedVisibility(visible = open, enter = fadeIn(tween(195)) + slideInVertically(sheetEnter, initialOffsetY = { (it * 0.55f).toInt() }), exit = fadeOut(tween(135)) + slideOutVertically(tween(195, easing = LinearOutSlowInEasing), targetOffsetY = { (it * 0.35f).toInt() }), modifier = Modifier.matchParentSize()) {
            // The scrim is 58% opaque black, and tapping it closes the sheet with no ripple.
            Box(Modifier.matchParentSize().background(Color.Black.copy(0.58f)).clickable(indication = null, interactionSource = remember { MutableInteractionSource() }, onClick = onClose))
        }
        // The panel animates faster than the scrim. It enters from a third of its height with a
        // 90ms fade, and exits 105ms toward a seventh of its height.
        AnimatedVisibility(visible = open, enter = fadeIn(tween(90)) + slideInVertically(sheetEnter, initialOffsetY = { it / 3 }), exit = fadeOut(tween(75)) + slideOutVertically(tween(105, easing = LinearOutSlowInEasing), targetOffsetY = { it / 7 }), modifier = Modifier.align(Alignment.Center)) {
            // The panel width is at most 560dp and fills narrower screens. Its height is bounded
            // by `effective`, and the 24dp padding sits inside the border.
            Box(Modifier.widthIn(max = 560.dp).fillMaxWidth().heightIn(max = effective).clip(RoundedCornerShape(24.dp)).background(Ghost.colors.surface1).border(BorderStroke(1.dp, Ghost.colors.hairline), RoundedCornerShape(24.dp)).padding(24.dp)) {
                // The title takes the row's spare width, so Close stays at the right edge. The
                // caller's content goes below the title, and the trailing weighted spacer takes up
                // any leftover height.
                Column(verticalArrangement = Arrangement.spacedBy(18.dp), content = {
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) { Text(title, Modifier.weight(1f), color = Ghost.colors.textBright, style = Ghost.type.section); Text("Close", Modifier.clip(RoundedCornerShape(Radius.control)).clickable(onClick = onClose).padding(horizontal = 10.dp, vertical = 6.dp), color = Ghost.colors.green, style = Ghost.type.body) }
                Column(Modifier.fillMaxWidth(), content = content)
                Spacer(Modifier.weight(1f))
                })
            }
        }
    }
}

/**
 * An edit that would make the text longer than `maxLength` is dropped whole, including pastes. For
 * example, with `maxLength` 6 and "abcdef" shown, typing "g" leaves "abcdef" unchanged.
 */
@Composable
fun RequiredField(label: String, hint: String, value: String, onChange: (String) -> Unit, maxLength: Int, type: KeyboardType, isPassword: Boolean, action: ImeAction, onDone: () -> Unit) {
    Text(label.uppercase(), color = Ghost.colors.textMuted, style = Ghost.type.label)
    Spacer(Modifier.height(8.dp))
    // `onDone` runs only on the keyboard's Done action, so it never fires when `action` is another
    // ImeAction. When `isPassword` is true the text is masked on screen, but the raw string is
    // still what reaches `onChange`.
    TextField(
        value = value,
        onValueChange = { if (it.length <= maxLength) onChange(it) },
        placeholder = { Text(hint) },
        singleLine = true,
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(imeAction = action, keyboardType = type),
        keyboardActions = KeyboardActions(onDone = { onDone() }),
        colors = TextFieldDefaults.colors(
            focusedTextColor = Ghost.colors.textBright, unfocusedTextColor = Ghost.colors.textBright, cursorColor = Ghost.colors.green,
            focusedContainerColor = Ghost.colors.surface1, unfocusedContainerColor = Ghost.colors.surface1, focusedIndicatorColor = Ghost.colors.green, unfocusedIndicatorColor = Ghost.colors.hairline,
        ),
        textStyle = Ghost.type.mono,
        modifier = Modifier.fillMaxWidth(),
    )
}
