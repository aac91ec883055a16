/*
 * Declares the Setup commands: choosing the music folder tree, rescanning, and toggling split CUE
 * and pitch inversion.
 */
package dj.mono.core

/**
 * Comenzile ecranului Setup.
 */
interface SetupActions {
    fun setMusicFolder(treeUri: String)   // URI-ul arborelui folderului de muzică
    fun rescanLibrary()                   // rescanează biblioteca
    fun setSplitCue(enabled: Boolean)     // split CUE pornit/oprit
    fun setPitchInverted(inverted: Boolean)  // inversează direcția pitch-ului
}
