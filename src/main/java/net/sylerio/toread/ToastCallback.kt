package net.sylerio.toread

import androidx.compose.runtime.MutableState

private fun ToastCallback(
    nextToastId: MutableState<Long>,
    toast: MutableState<AppToastData?>,
): (String, String?, (() -> Unit)?, Long) -> Unit {
    // Every invocation shares the same id counter and toast state holder.
    return { message, actionLabel, onAction, durationMillis ->
        showToast(nextToastId, toast, message, actionLabel, onAction, durationMillis)
    }
}

/**
 * Every toast gets a fresh id, so the same message shown again still counts as a new toast.
 */
private fun showToast(
    nextToastId: MutableState<Long>,
    toast: MutableState<AppToastData?>,
    message: String,
    actionLabel: String?,
    onAction: (() -> Unit)?,
    durationMillis: Long,
) {
    nextToastId.value += 1
    toast.value = AppToastData(nextToastId.value, message, actionLabel, onAction, durationMillis)
}
