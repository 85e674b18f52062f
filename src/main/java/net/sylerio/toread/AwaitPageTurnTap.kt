/*
 * Turns a single touch tap into a page turn: a tap on the left half of the area calls onPageDown
 * and a tap on the right half calls onPageUp. Other pointer types, and drags past touch slop, do
 * nothing.
 */
package net.sylerio.toread

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerType

private suspend fun AwaitPointerEventScope.awaitPageTurnTap(
    onPageDown: () -> Unit,
    onPageUp: () -> Unit,
) {
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    if (down.type != PointerType.Touch) {
        waitForUpOrCancellation(pass = PointerEventPass.Final)
        return
    }

    val touchSlop = viewConfiguration.touchSlop
    // The slop is squared so the distance test needs no square root; a slop of 8 px gives 64.
    val touchSlopSquared = touchSlop * touchSlop
    var upPosition: Offset? = null
    var moved = false
    while (upPosition == null && !moved) {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        val change = event.changes.firstOrNull { it.id == down.id }
        // If no change arrives for the down pointer, the loop ends as if the pointer had moved, so
        // no page turns.
        if (change == null) {
            moved = true
        } else if (!change.pressed) {
            upPosition = change.position
        } else {
            val dx = change.position.x - down.position.x
            val dy = change.position.y - down.position.y
            moved = dx * dx + dy * dy > touchSlopSquared
        }
    }

    if (moved || upPosition == null) return
    if (down.position.x < size.width / 2f) {
        onPageDown()
    } else {
        onPageUp()
    }
}
