/*
 * Supplies the actual values for the Res maps, which list every resource of one kind by its short
 * name. Each map is built once, on the first read of its property, and later reads return that
 * same map. The drawable, string and font maps are filled by common-main collector functions. The
 * string-array and plural maps get no entries.
 */
package app.ghostly.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

@OptIn(InternalResourceApi::class)
private val allDrawableResourcesLazy: Map<String, DrawableResource> by lazy {
    val map = mutableMapOf<String, DrawableResource>()
    // Fills the map with every drawable, keyed by its bare name such as "dance".
    _collectCommonMainDrawable0Resources(map)
    map
}
val Res.allDrawableResources: Map<String, DrawableResource> get() =
    allDrawableResourcesLazy

@OptIn(InternalResourceApi::class)
private val allStringResourcesLazy: Map<String, StringResource> by lazy {
    val map = mutableMapOf<String, StringResource>()
    _collectCommonMainString0Resources(map)
    map
}
val Res.allStringResources: Map<String, StringResource> get() =
    allStringResourcesLazy

private val allStringArrayResourcesLazy: Map<String, StringArrayResource> by lazy {
    val map = mutableMapOf<String, StringArrayResource>()
    
    // No collector runs here, so the map is always empty and any lookup returns null.
    map
}
val Res.allStringArrayResources: Map<String, StringArrayResource> get() =
    allStringArrayResourcesLazy

private val allPluralStringResourcesLazy: Map<String, PluralStringResource> by lazy {
    val map = mutableMapOf<String, PluralStringResource>()
    
    // This map is also returned without entries.
    map
}
val Res.allPluralStringResources: Map<String, PluralStringResource> get() =
    allPluralStringResourcesLazy

@OptIn(InternalResourceApi::class)
private val allFontResourcesLazy: Map<String, FontResource> by lazy {
    val map = mutableMapOf<String, FontResource>()
    _collectCommonMainFont0Resources(map)
    map
}
val Res.allFontResources: Map<String, FontResource> get() =
    allFontResourcesLazy
