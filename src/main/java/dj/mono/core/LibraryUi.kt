package dj.mono.core

/**
 * Starea panoului Library: foldere, melodii, focus și selecții.
 */
data class LibraryUi(
    val rootSet: Boolean = false,
    val scanning: Boolean = false,
    val folders: List<FolderRow> = emptyList(),
    val songs: List<SongRow> = emptyList(),
    val focus: LibraryFocus = LibraryFocus.FOLDERS,
    val selectedFolder: Int = 0,
    val selectedSong: Int = 0,
)
