package net.sylerio.toread

import androidx.compose.runtime.MutableState

private fun ToastCallback(
    nextToastId: MutableState<Long>,
    toast: MutableState<AppToastData?>,
): (kotlin.String, kotlin.String?, (() -> Unit)?, kotlin.Long) -> kotlin.Unit {
    // Every invocation shares the same id counter and toast state holder.
    return { message, actionLabel, onAction, durationMillis ->
        showToast(nextToastId, toast, message, actionLabel, onAction, durationMillis)
    }
}
