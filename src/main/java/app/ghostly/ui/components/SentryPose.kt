/*
 * Computes a figure's joint positions and tilts once, at construction, from wake, waveR, phase and
 * motion. Most joints come from lo or lp, given two fixed offsets and the clamped wake value w.
 * Shoulders and elbows then hang off neck at fixed offsets, and the right arm goes through lo
 * again with waveR, so later fields depend on earlier ones.
 */
package app.ghostly.ui.components

import androidx.compose.ui.geometry.Offset
import kotlin.math.sin

internal class SentryPose(wake: Float, waveR: Float, phase: Float, motion: Float) {
  val w = wake.coerceIn(0f, 1f)
  val hip = lo(Offset(104f, 156f), Offset(76f, 144f), w)
  val neck = lo(Offset(102f, 120f), Offset(76f, 102f), w)
  /**
   * Vertical sway from sin(2·phase), scaled by motion and 0.7, and by 0.5 at w=0 rising to 1 at
   * w=1.
   */
  val breath = sin(phase * 2f) * 0.7f * motion * (0.5f + 0.5f * w)
  val headC =
    lo(Offset(106f, 102f), Offset(76f, 86f), w) + Offset(0f, breath * 0.5f)
  val headTilt = lp(20f, 0f, w)

  /** Cap tilt while asleep; eases to zero on wake. */
  val capSlip = lp(11f, 0f, w)

  val ankleL = lo(Offset(62f, 168f), Offset(67f, 174f), w)
  val ankleR = lo(Offset(80f, 172f), Offset(85f, 174f), w)

  val shoulderL = neck + Offset(-13f, 5f)
  val shoulderR = neck + Offset(13f, 5f)

  val elbowL = shoulderL + Offset(-9f, 19f)
  val wristL = lo(Offset(88f, 150f), Offset(59f, 141f), w) // lantern hold

  // Right arm blends between its idle pose and a salute at the head.
  private val wristRIdle = lo(Offset(116f, 152f), Offset(93f, 141f), w)
  private val elbowRIdle = shoulderR + Offset(8f, 19f)
  private val wristRSalute = headC + Offset(20f, -7f)
  private val elbowRSalute = shoulderR + Offset(19f, 11f)
  val elbowR = lo(elbowRIdle, elbowRSalute, waveR)
  val wristR = lo(wristRIdle, wristRSalute, waveR)
}
