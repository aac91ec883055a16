package dj.mono.core

/** Rând de folder din bibliotecă (nume, adâncime, stare de expandare, folderul activ, numărul de melodii). */
data class FolderRow(val name: String, val depth: Int, val hasChildren: Boolean, val expanded: Boolean,
    val active: Boolean = false, val count: Int = 0)
