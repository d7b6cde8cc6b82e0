/*
 * Puts any profile whose id equals activeId ahead of all the others.
 */
package app.ghostly.ui.screens

import app.ghostly.core.model.Profile

class ActiveFirstComparator(private val activeId: String?) : Comparator<Profile> {
    /**
     * The arguments are swapped because false sorts before true: for an active a,
     * compareValues(false, true) is negative, so a comes first.
     */
    override fun compare(a: Profile, b: Profile): Int =
        compareValues(b.id == activeId, a.id == activeId)
}
