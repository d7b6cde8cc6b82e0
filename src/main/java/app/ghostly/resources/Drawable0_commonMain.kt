/*
 * Declares each drawable as a lazily built DrawableResource and exposes it through an internal
 * Res.drawable property. A collector at the end lists them all. A lazy value is only constructed
 * on the first read of its property. The collector is called when the allDrawableResources map is
 * first built, and it reads every property, so it forces every value at once.
 */
package app.ghostly.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * Prefix shared by every item path; each path is this prefix plus "drawable/" and the file name,
 * as in MD + "drawable/dance.webp".
 */
private const val MD = "composeResources/app.ghostly.resources/"

/**
 * The id "drawable:dance" carries the kind prefix, while the collector keys the same resource by
 * the bare name "dance". The empty qualifier set means this one file serves every locale, theme
 * and density. The two -1 values set no offset or size, so the whole file is read.
 */
@OptIn(InternalResourceApi::class)
private val danceLazy: DrawableResource by lazy {
      DrawableResource(
  "drawable:dance",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/dance.webp", -1, -1),
    )
)
}

/**
 * Each read returns the one instance held by danceLazy.
 */
@OptIn(InternalResourceApi::class)
internal val Res.drawable.dance: DrawableResource
  get() = danceLazy

@OptIn(InternalResourceApi::class)
private val pageBgLazy: DrawableResource by lazy {
      DrawableResource(
  "drawable:page_bg",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/page_bg.png", -1, -1),
    )
)
}

@OptIn(InternalResourceApi::class)
internal val Res.drawable.page_bg: DrawableResource
  get() = pageBgLazy

@OptIn(InternalResourceApi::class)
private val pageBgSleepLazy: DrawableResource by lazy {
      DrawableResource(
  "drawable:page_bg_sleep",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/page_bg_sleep.png", -1, -1),
    )
)
}

@OptIn(InternalResourceApi::class)
internal val Res.drawable.page_bg_sleep: DrawableResource
  get() = pageBgSleepLazy

/**
 * page_bg_sleep and page_bg_sleep_layer are separate resources backed by separate files. A new
 * drawable needs its own lazy value, property and put in the collector.
 */
@OptIn(InternalResourceApi::class)
private val pageBgSleepLayerLazy: DrawableResource by lazy {
      DrawableResource(
  "drawable:page_bg_sleep_layer",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/page_bg_sleep_layer.png", -1, -1),
    )
)
}

@OptIn(InternalResourceApi::class)
internal val Res.drawable.page_bg_sleep_layer: DrawableResource
  get() = pageBgSleepLayerLazy

@OptIn(InternalResourceApi::class)
private val pageRestLazy: DrawableResource by lazy {
      DrawableResource(
  "drawable:page_rest",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/page_rest.png", -1, -1),
    )
)
}

@OptIn(InternalResourceApi::class)
internal val Res.drawable.page_rest: DrawableResource
  get() = pageRestLazy

/**
 * sail_in, sail_out, sleep, wake and dance point at WebP files, while the page and sentry images
 * are PNG. The extension in each path must match the packaged file name.
 */
@OptIn(InternalResourceApi::class)
private val sailInLazy: DrawableResource by lazy {
      DrawableResource(
  "drawable:sail_in",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/sail_in.webp", -1, -1),
    )
)
}

@OptIn(InternalResourceApi::class)
internal val Res.drawable.sail_in: DrawableResource
  get() = sailInLazy

@OptIn(InternalResourceApi::class)
private val sailOutLazy: DrawableResource by lazy {
      DrawableResource(
  "drawable:sail_out",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/sail_out.webp", -1, -1),
    )
)
}

@OptIn(InternalResourceApi::class)
internal val Res.drawable.sail_out: DrawableResource
  get() = sailOutLazy

/**
 * The sentry images come in plain, home and noref forms, and each form is its own resource with
 * its own id, not a qualifier variant.
 */
@OptIn(InternalResourceApi::class)
private val sentryAwakeLazy: DrawableResource by lazy {
      DrawableResource(
  "drawable:sentry_awake",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/sentry_awake.png", -1, -1),
    )
)
}

@OptIn(InternalResourceApi::class)
internal val Res.drawable.sentry_awake: DrawableResource
  get() = sentryAwakeLazy

@OptIn(InternalResourceApi::class)
private val sentryHomeAwakeLazy: DrawableResource by lazy {
      DrawableResource(
  "drawable:sentry_home_awake",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/sentry_home_awake.png", -1, -1),
    )
)
}

@OptIn(InternalResourceApi::class)
internal val Res.drawable.sentry_home_awake: DrawableResource
  get() = sentryHomeAwakeLazy

@OptIn(InternalResourceApi::class)
private val sentryHomeAwakeNorefLazy: DrawableResource by lazy {
      DrawableResource(
  "drawable:sentry_home_awake_noref",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/sentry_home_awake_noref.png", -1, -1),
    )
)
}

@OptIn(InternalResourceApi::class)
internal val Res.drawable.sentry_home_awake_noref: DrawableResource
  get() = sentryHomeAwakeNorefLazy

@OptIn(InternalResourceApi::class)
private val sentryHomeSleepingLazy: DrawableResource by lazy {
      DrawableResource(
  "drawable:sentry_home_sleeping",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/sentry_home_sleeping.png", -1, -1),
    )
)
}

@OptIn(InternalResourceApi::class)
internal val Res.drawable.sentry_home_sleeping: DrawableResource
  get() = sentryHomeSleepingLazy

@OptIn(InternalResourceApi::class)
private val sentrySleepingLazy: DrawableResource by lazy {
      DrawableResource(
  "drawable:sentry_sleeping",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/sentry_sleeping.png", -1, -1),
    )
)
}

@OptIn(InternalResourceApi::class)
internal val Res.drawable.sentry_sleeping: DrawableResource
  get() = sentrySleepingLazy

@OptIn(InternalResourceApi::class)
private val sleepLazy: DrawableResource by lazy {
      DrawableResource(
  "drawable:sleep",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/sleep.webp", -1, -1),
    )
)
}

@OptIn(InternalResourceApi::class)
internal val Res.drawable.sleep: DrawableResource
  get() = sleepLazy

@OptIn(InternalResourceApi::class)
private val wakeLazy: DrawableResource by lazy {
      DrawableResource(
  "drawable:wake",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/wake.webp", -1, -1),
    )
)
}

@OptIn(InternalResourceApi::class)
internal val Res.drawable.wake: DrawableResource
  get() = wakeLazy

/**
 * Adds all 14 drawables to the caller's map under their bare names. put replaces an entry with the
 * same key, so a second call still leaves 14 entries. Callers must opt in to InternalResourceApi.
 */
@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  map.put("dance", Res.drawable.dance)
  map.put("page_bg", Res.drawable.page_bg)
  map.put("page_bg_sleep", Res.drawable.page_bg_sleep)
  map.put("page_bg_sleep_layer", Res.drawable.page_bg_sleep_layer)
  map.put("page_rest", Res.drawable.page_rest)
  map.put("sail_in", Res.drawable.sail_in)
  map.put("sail_out", Res.drawable.sail_out)
  map.put("sentry_awake", Res.drawable.sentry_awake)
  map.put("sentry_home_awake", Res.drawable.sentry_home_awake)
  map.put("sentry_home_awake_noref", Res.drawable.sentry_home_awake_noref)
  map.put("sentry_home_sleeping", Res.drawable.sentry_home_sleeping)
  map.put("sentry_sleeping", Res.drawable.sentry_sleeping)
  map.put("sleep", Res.drawable.sleep)
  // A drawable left out of this list is absent from Res.allDrawableResources, even though its
  // property still works.
  map.put("wake", Res.drawable.wake)
}
