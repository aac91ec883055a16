package dj.mono.core

/** Rând de folder din bibliotecă (nume, adâncime, stare de expandare). */
data class FolderRow(val name: String, val depth: Int, val hasChildren: Boolean, val expanded: Boolean)
