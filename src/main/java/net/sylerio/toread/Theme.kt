/*
 * Defines the reader's light and dark Material 3 color schemes and small composables that read
 * their colors from the current MaterialTheme, so bars, cards and backgrounds follow whichever
 * scheme is applied. ThemeMode.next cycles the theme choice, and the icon helpers pair standard
 * Material icons with localized descriptions from strings.
 */
package net.sylerio.toread

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Brightness6
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.CardColors
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.TopAppBarColors
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Cycles SYSTEM to LIGHT to DARK and back to SYSTEM, so three calls return to the start; the
 * exhaustive when means a new ThemeMode value must get a branch here.
 */
fun ThemeMode.next(): ThemeMode = when (this) {
    ThemeMode.SYSTEM -> ThemeMode.LIGHT
    ThemeMode.LIGHT -> ThemeMode.DARK
    ThemeMode.DARK -> ThemeMode.SYSTEM
}

/**
 * Builds a new light scheme on each call; roles not named here keep lightColorScheme's defaults.
 */
fun lightReaderColorScheme(): ColorScheme {
    return lightColorScheme(
        primary = Color(0xFF425D56),
        onPrimary = Color.White,
        primaryContainer = Color(0xFFD8E8E2),
        onPrimaryContainer = Color(0xFF17352E),
        inversePrimary = Color(0xFFAFCFC4),
        secondary = Color(0xFF735B2E),
        secondaryContainer = Color(0xFFF1DDB6),
        tertiary = Color(0xFF7E4A58),
        background = Color(0xFFF7F2EA),
        surface = Color(0xFFFFFBF5),
        onSurface = Color(0xFF24211D),
        surfaceVariant = Color(0xFFE7DFD3),
        inverseSurface = Color(0xFF3A322C),
        inverseOnSurface = Color(0xFFF7F2EA),
        outline = Color(0xFF8C8174),
    )
}

/**
 * The dark scheme swaps primary and inversePrimary with the light scheme's values, so inverse
 * elements match the other mode.
 */
fun darkReaderColorScheme(): ColorScheme {
    return darkColorScheme(
        primary = Color(0xFFAFCFC4),
        onPrimary = Color(0xFF18352E),
        primaryContainer = Color(0xFF2B4941),
        onPrimaryContainer = Color(0xFFD8E8E2),
        inversePrimary = Color(0xFF425D56),
        secondary = Color(0xFFE2C58F),
        secondaryContainer = Color(0xFF59431B),
        tertiary = Color(0xFFE9B8C3),
        background = Color(0xFF171411),
        surface = Color(0xFF211D19),
        onSurface = Color(0xFFECE0D4),
        surfaceVariant = Color(0xFF4E463D),
        inverseSurface = Color(0xFFECE0D4),
        inverseOnSurface = Color(0xFF24211D),
        outline = Color(0xFFA99E91),
    )
}

/** The bar behind the reader's and the image viewer's own top rows. */
@Composable
fun ThemedTopBarSurface(content: @Composable () -> Unit) {
    // A tonal elevation of 3 dp lets Material 3 tint the surface color toward primary, which sets
    // the bar apart from the background.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.surface,
        contentColor = MaterialTheme.colorScheme.onSurface,
        tonalElevation = 3.dp,
        content = content,
    )
}

@Composable
fun BackIcon() {
    // AutoMirrored flips the arrow in right-to-left layouts.
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = strings.back)
}

@Composable
fun ThemeToggleIcon() {
    Icon(Icons.Default.Brightness6, contentDescription = strings.readerTheme)
}

@Composable
fun MoreActionsIcon() {
    // The descriptions here and above come from strings, so screen readers announce each control.
    Icon(Icons.Default.MoreVert, contentDescription = strings.readerMenu)
}

/** Cards that sit on the reader background without standing out. */
@Composable
fun quietCardColors(): CardColors = CardDefaults.cardColors(
    containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f),
    contentColor = MaterialTheme.colorScheme.onSurface,
)

/**
 * Reads the color from the current theme, so it changes when the applied scheme changes.
 */
@Composable
fun readerBackground(): Color = MaterialTheme.colorScheme.background

/**
 * The opt-in is needed because these TopAppBarDefaults APIs are experimental. They use
 * ThemedTopBarSurface's surface and onSurface pair without its tonal elevation.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun themedTopAppBarColors(): TopAppBarColors = TopAppBarDefaults.topAppBarColors(
    containerColor = MaterialTheme.colorScheme.surface,
    titleContentColor = MaterialTheme.colorScheme.onSurface,
)
