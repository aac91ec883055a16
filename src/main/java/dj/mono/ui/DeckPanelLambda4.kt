/*
 * Packs every deckPanel argument into a (Composer, Int) function object, so each invoke repeats
 * the same call with the composer and int it receives.
 */
package dj.mono.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import dj.mono.core.DeckUi
import dj.mono.core.DjActions

class DeckPanelLambda4(val index: Int, val ui: DeckUi, val flag1: Boolean, val flag2: Boolean, val actions: DjActions, val modifier: Modifier, val value1: Int, val value2: Int) : Function2<Composer, Int, Unit> {
	override fun invoke(p1: Composer, p2: Int) {
		deckPanel(index, ui, flag1, flag2, actions, modifier, value1, value2, p1, p2)
	}
}
