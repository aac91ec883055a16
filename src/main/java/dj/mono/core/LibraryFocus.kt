/*
 * Names which library list, folders or songs, currently holds the focus.
 */
package dj.mono.core

enum class LibraryFocus { FOLDERS, SONGS }
