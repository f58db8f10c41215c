/*
 * Holds added and removed counts; changed is true when either count is above zero.
 */
package dev.brimedor.kaizen.core.apply

data class DiffStat(val added: Int, val removed: Int) {
    val changed: Boolean get() = added > 0 || removed > 0
}
