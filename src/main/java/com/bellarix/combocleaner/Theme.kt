/*
 * Holds app-wide spacing and colour values for the Compose screens. The padding values are mutable
 * top-level vars that start at fixed dp sizes. `initThemeConstants` rebuilds them through
 * `updatePaddings` from the screen density and font scale, which it reads through
 * `DemoApp.context`. Colours are extension getters on Material 2 `Colors` that choose a light or
 * dark value from `isLight`, which comes from `LightColors` or `DarkColors`. The `ColorScheme`
 * getters forward to `MaterialTheme.colors`, so Material 3 code gets the same values.
 * `alertButtonColor` instead picks a resource colour from the activity's night-mode flag.
 */
package com.bellarix.combocleaner

import android.content.res.Configuration
import android.content.res.Resources
import android.util.DisplayMetrics

import androidx.annotation.ColorInt
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.Colors
import androidx.compose.material.MaterialTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Set by `initThemeConstants` to the system font scale and never below 1. `updatePaddings` divides
 * by it, so a larger font gives smaller paddings.
 */
var fontScale: Float = 1.0f
var navBarHeight: Int = 0


// базовые размеры отступов
private val paddingValue = 20 / 1f
private val slimPaddingValue = 10 / 1f

/**
 * These defaults of 20 dp and 10 dp hold only until `updatePaddings` runs. After that they depend
 * on the device.
 */
var paddingHorizontalVal: Dp = paddingValue.dp
var paddingVerticalVal: Dp = paddingValue.dp
var paddingSlimVal: Dp = slimPaddingValue.dp
/**
 * `updatePaddings` never reassigns this value, so it stays 5 dp whatever the density or font
 * scale.
 */
var paddingSuperSlimVal: Dp = ((5) / 1f).dp

/**
 * The four arguments are start, top, end, bottom in that order, so each "No…" variant zeroes the
 * side its name gives.
 */
var paddingAll: PaddingValues = PaddingValues(paddingValue.dp, paddingValue.dp, paddingValue.dp, paddingValue.dp)
var paddingNoBottom: PaddingValues = PaddingValues(paddingValue.dp, paddingValue.dp, paddingValue.dp, 0.dp)
var paddingNoStart: PaddingValues = PaddingValues(0.dp, paddingValue.dp, paddingValue.dp, paddingValue.dp)
var paddingNoTop: PaddingValues = PaddingValues(paddingValue.dp, 0.dp, paddingValue.dp, paddingValue.dp)
var paddingNoEnd: PaddingValues = PaddingValues(paddingValue.dp, paddingValue.dp, 0.dp, paddingValue.dp)
var paddingTop: PaddingValues = PaddingValues(0.dp, paddingValue.dp, 0.dp, 0.dp)
var paddingBottom: PaddingValues = PaddingValues(0.dp, 0.dp, 0.dp, paddingValue.dp)
var paddingStart: PaddingValues = PaddingValues(paddingValue.dp, 0.dp, 0.dp, 0.dp)
var paddingEnd: PaddingValues = PaddingValues(0.dp, 0.dp, paddingValue.dp, 0.dp)
var paddingNoHorizontal: PaddingValues = PaddingValues(0.dp, paddingValue.dp, 0.dp, paddingValue.dp)
var paddingNoVertical: PaddingValues = PaddingValues(paddingValue.dp, 0.dp, paddingValue.dp, 0.dp)
var paddingSlimVertical: PaddingValues = PaddingValues(0.dp, slimPaddingValue.dp, 0.dp, slimPaddingValue.dp)
var paddingAllSlim: PaddingValues = PaddingValues(slimPaddingValue.dp, slimPaddingValue.dp, slimPaddingValue.dp, slimPaddingValue.dp)
var paddingSlimHorizontal: PaddingValues = PaddingValues(slimPaddingValue.dp, 0.dp, slimPaddingValue.dp, 0.dp)

var paddingHorizontal: PaddingValues = PaddingValues(paddingValue.dp, 0.dp, paddingValue.dp, 0.dp)
var paddingVertical: PaddingValues = PaddingValues(0.dp, paddingValue.dp, 0.dp, paddingValue.dp)

/**
 * All four sides are zero. `updatePaddings` reassigns it to the same value.
 */
var paddingNoAll: PaddingValues = PaddingValues(0.dp, 0.dp, 0.dp, 0.dp)

/**
 * The density is read before the font-scale check. These are plain vars, not Compose state, so
 * composables already drawn do not recompose when they change; call this before the first screen
 * reads them.
 */
fun initThemeConstants() {
    val dens = density
    // без конфигурации масштаб шрифта и отступы не меняются
    DemoApp.context?.resources?.configuration?.fontScale?.let { ftscl ->
        fontScale = ftscl.coerceAtLeast(1f)
        updatePaddings(dens)
    }
}

// Отступы пересчитываются по плотности экрана и масштабу шрифта
private fun updatePaddings(density: Float) {
    // The density goes into the dp number itself. At density 3 and scale 1 this gives 19.5 dp; at
    // scale 1.3 it gives 15 dp. At the fallback density of 1 it gives 6.5 dp, which is less than
    // the 20 dp default.
    val dp_2 = (density * 6.5 / fontScale).toFloat()

    paddingHorizontalVal = dp_2.dp
    paddingVerticalVal = dp_2.dp
    // The expression is a Double and uses the Double `.dp` overload. Density 3 at scale 1 gives 9
    // dp, about half of `dp_2`.
    paddingSlimVal = (density * 3 / fontScale).dp

    // Every full-size set is built from `paddingHorizontalVal`. `paddingVerticalVal` appears only
    // in `paddingNoHorizontal` and `paddingVertical`, and both values equal `dp_2` here.
    paddingAll = PaddingValues(paddingHorizontalVal, paddingHorizontalVal, paddingHorizontalVal, paddingHorizontalVal)
    paddingNoBottom = PaddingValues(paddingHorizontalVal, paddingHorizontalVal, paddingHorizontalVal, 0.dp)
    paddingNoStart = PaddingValues(0.dp, paddingHorizontalVal, paddingHorizontalVal, paddingHorizontalVal)
    paddingNoTop = PaddingValues(paddingHorizontalVal, 0.dp, paddingHorizontalVal, paddingHorizontalVal)
    paddingNoEnd = PaddingValues(paddingHorizontalVal, paddingHorizontalVal, 0.dp, paddingHorizontalVal)
    paddingTop = PaddingValues(0.dp, paddingHorizontalVal, 0.dp, 0.dp)
    paddingBottom = PaddingValues(0.dp, 0.dp, 0.dp, paddingHorizontalVal)
    paddingStart = PaddingValues(paddingHorizontalVal, 0.dp, 0.dp, 0.dp)
    paddingEnd = PaddingValues(0.dp, 0.dp, paddingHorizontalVal, 0.dp)
    paddingNoHorizontal = PaddingValues(0.dp, paddingVerticalVal, 0.dp, paddingVerticalVal)
    paddingNoVertical = PaddingValues(paddingHorizontalVal, 0.dp, paddingHorizontalVal, 0.dp)
    paddingAllSlim = PaddingValues(paddingSlimVal, paddingSlimVal, paddingSlimVal, paddingSlimVal)
    paddingSlimVertical = PaddingValues(0.dp, paddingSlimVal, 0.dp, paddingSlimVal)
    paddingSlimHorizontal = PaddingValues(paddingSlimVal, 0.dp, paddingSlimVal, 0.dp)
    paddingHorizontal = PaddingValues(paddingHorizontalVal, 0.dp, paddingHorizontalVal, 0.dp)
    paddingVertical = PaddingValues(0.dp, paddingVerticalVal, 0.dp, paddingVerticalVal)
    // It is reassigned unchanged, so after this call every padding var except
    // `paddingSuperSlimVal` reflects the current density.
    paddingNoAll = PaddingValues(0.dp, 0.dp, 0.dp, 0.dp)
}


// ============= Цветовая схема

val Colors.blue: Color get() {
    // The first color is used when isLight is true, as in every themed getter below.
    return Color(if (isLight) 0xFF386FAD else 0xFF609EE6)
}

/**
 * This pair backs `Colors.cian`: the first colour for the light palette, the second for the dark
 * one.
 */
private val ColorCian = Color(0xFF116E6B)
private val ColorCianDarkTheme = Color(0xFF4AE2DD)

private val ColorWhite = Color(0xFFFFFFFF)
private val ColorYellow = Color(0xFFF1A72D)



val Colors.cian: Color get() = if (isLight) ColorCian else ColorCianDarkTheme
/**
 * `white` and `yellow` ignore `isLight` and return the same colour in both palettes. `textWarning`
 * inherits this through `yellow`.
 */
val Colors.white: Color get() = ColorWhite
val Colors.yellow: Color get() = ColorYellow

val Colors.red: Color get() = Color(if (isLight) 0xFFFF6242 else 0xFFFF775C)

val Colors.orange: Color get() = Color(if (isLight) 0xFFFFBE54 else 0xFFFFC76E)

val Colors.purple: Color get() = Color(if (isLight) 0xFF7D4AE2 else 0xFFA07BEA)

/**
 * The positional order is primary, primaryVariant, secondary, secondaryVariant, background,
 * surface, error, then the five "on" colours, then `isLight`. The final `false` makes every getter
 * in this file return its dark value.
 */
val DarkColors = run {
    Colors(
        Color(0xFF3700B3),
        Color(0xFF3700B3),
        Color(0xFF4A90E2),
        Color(0xFF4A75E2),
        Color(0xFF0D0D0D),
        Color(0xFF121212),

        Color(0xFFCF6679),

        Color.Black,
        Color.Black,
        Color.White,
        Color.White,
        Color.Black,
        false
    )
}

/**
 * Same argument order as `DarkColors`. The final `true` selects the light branch of every
 * `isLight` getter.
 */
val LightColors = run {
    Colors(
        Color(0xFF6200EE),
        Color(0xFF3700B3),
        Color(0xFF609EE6),
        Color(0xFF4A75E2),
        Color(0xFFFFFFFF),
        Color.White,

        Color(0xFFB00020),

        Color.White,
        Color.Black,
        Color.Black,
        Color.Black,
        Color.White,
        true
    )

}

// -------- Кастомные цвета:--------
// Цвета текста
val Colors.textSecondary: Color get() = Color(if (isLight) 0xFF424242 else 0xFFFFFFFF)

/**
 * These three delegate to other getters, so changing `blue`, `yellow` or `red` also changes links,
 * warnings and errors. Through `blue`, it changes text-only and bordered button text too.
 */
val Colors.textLink: Color get() = blue
val Colors.textWarning: Color get() = yellow
val Colors.textError: Color get() = red
val Colors.textPrimary: Color get() = Color(if (isLight) 0xFF2E3C49 else 0xFFFFFFFF)

val Colors.textMinor: Color get() = Color(if (isLight) 0xFF626E7C else 0xFF93A7BC)

val Colors.blueText: Color get() = Color(if (isLight) 0xFF2A5483 else 0xFF609EE6)


val Colors.imgBackground: Color get() = Color(if (isLight) 0xFFA5A5A5 else 0xFF3A3A3A)
val Colors.progressBlue: Color get() = Color(if (isLight) 0xFF4A90E2 else 0xFF609EE6)

val Colors.aiChatBackground: Color get() = Color(if (isLight) 0xFFEFF7FF else 0xFF003366)
val Colors.progressPurple: Color get() = purple
val Colors.aiChatText: Color get() = Color(if (isLight) 0xFF111111 else 0xFFEFF7FF)

/**
 * Both branches give the same colour, so this value does not follow the theme.
 */
val Colors.aiChatYouCircle: Color get() = Color(if (isLight) 0xFF206DC5 else 0xFF206DC5)


val Colors.progress: Color get() = Color(if (isLight) 0xFF4A75E2 else 0xFF4A75E2)

val Colors.green: Color get() = Color(if (isLight) 0xFF00AA00 else 0xFF00AA00)

/**
 * Converts dp to pixels with the app-wide `density` getter rather than a composition local. For
 * example, 8 at density 2.75 returns 22.
 */
@Composable
fun getDpComp(dp: Int): Float {
    val adp = dp * density
    return adp
}


/**
 * Re-read from the app context on each access rather than cached. It returns 1 when the context,
 * resources or display metrics are null, so callers then treat dp and px as equal.
 */
val density: Float
    get() {
        val resources: Resources? = DemoApp.context?.resources
        val displayMetrics: DisplayMetrics? = resources?.displayMetrics
        val dens = displayMetrics?.density ?: 1f
        return dens
    }

/**
 * A plain Float zero, not a `Dp` or `PaddingValues`.
 */
val paddingNone = 0.0f

val Colors.switchUnselected: Color get() = Color(if (isLight) 0xFF888888 else 0xFF333333)
val Colors.permissionsRed: Color get() = Color(if (isLight) 0xFFC70000 else 0xFFFF4D4D)
val Colors.textDescription: Color get() = Color(if (isLight) 0xFF526A83 else 0xFF93A7BC)

val Colors.filledButtonBackgroundStart: Color get() = Color(if (isLight) 0xFF15457E else 0xFF4A75E2)

val Colors.filledButtonBackgroundEnd: Color get() = Color(if (isLight) 0xFF2479DA else 0xFF4AB4E2)
val Colors.filledButtonBackgroundDisabled: Color get() = Color(if (isLight) 0xFF515152 else 0xFFACADAD)
val Colors.filledButtonText: Color get() = Color(if (isLight) 0xFFFFFFFF else 0xFF0D0D0D)
val Colors.textPermissionHelper: Color get() = Color(if (isLight) 0xFF000000 else 0xFFFFFFFF)
val Colors.backgroundPermissionHelper: Color get() = Color(if (isLight) 0xFFC7F8BE else 0xFF1A4201)

val Colors.switchSelected: Color get() = Color(if (isLight) 0xFF4A75E2 else 0xFF4A75E2)
val Colors.tabHeader: Color get() = Color(if (isLight) 0xFF5340FF else 0xFF4A90E2)

val Colors.buyButtonBackground: Color get() = Color(if (isLight) 0xFFFFBE54 else 0xFFFFBE54)
val Colors.buyButtonText: Color get() = Color(if (isLight) 0xFF2E3C49 else 0xFF2E3C49)


val Colors.supportAttachmentBack: Color get() = Color(if (isLight) 0xFFEDF4FA else 0xFF181818)

val Colors.redBoxText: Color get() = Color(if (isLight) 0xFFFFFFFF else 0xFF0D0D0D)

val Colors.onlyTextButtonBackground: Color get() = Color.Transparent

val Colors.onlyTextButtonText: Color get() = blue


val Colors.borderedButtonText: Color get() = blue
/**
 * Follows the palette background, so it is white in `LightColors` and the near-black surface
 * colour in `DarkColors`.
 */
val Colors.borderedButtonBackground: Color get() = background

val Colors.borderedButtonBorder: Color get() = Color(if (isLight) 0xFF4186D7 else 0xFF4186D7)

/**
 * Reads the activity's own night-mode bits, not the Compose `isLight` flag. Night mode gives
 * `R.color.white`; every other value, including undefined, gives `R.color.black`. The colour is
 * resolved against `mainActivity.theme`.
 */
@ColorInt
fun alertButtonColor(mainActivity: MainActivity): Int {
    return if (mainActivity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES) {
        mainActivity.resources.getColor(R.color.white, mainActivity.theme)
    } else {
        mainActivity.resources.getColor(R.color.black, mainActivity.theme)
    }
}

/**
 * The three spinner colours are fixed and ignore `isLight`.
 */
val Colors.spinnerColor1: Color get() = Color(0xFF4BDFDB)
val Colors.spinnerColor2: Color get() = Color(0xFF4A8DDE)
val Colors.spinnerColor3: Color get() = Color(0xFF7C4ADF)

val Colors.antivirusCardBackGround: Color get() = Color(if (isLight) 0xFFFFFFFF else 0xFF1C1C1C)


val Colors.progressBackground: Color get() = Color(if (isLight) 0xFFF4F5FC else 0xFF141414)
val Colors.progressBackCircle: Color get() = Color(if (isLight) 0xFFF3F4FB else 0xFF151515)
/**
 * It has no `isLight` branch, so it stays the same in both palettes.
 */
val Colors.webDialogTitleBackground: Color get() = Color(0xFFE4E4E4)

// The app sets only the Material 2 theme, so screens that read MaterialTheme.colorScheme get the
// same custom colours from it.
val ColorScheme.cian: Color @Composable get() = MaterialTheme.colors.cian
val ColorScheme.white: Color @Composable get() = MaterialTheme.colors.white
val ColorScheme.red: Color @Composable get() = MaterialTheme.colors.red
val ColorScheme.purple: Color @Composable get() = MaterialTheme.colors.purple
val ColorScheme.green: Color @Composable get() = MaterialTheme.colors.green
/**
 * The `ColorScheme` receiver is never read. Each value depends on `MaterialTheme.colors.isLight`,
 * so it must be read inside a composition under a Material 2 theme.
 */
val ColorScheme.textPrimary: Color @Composable get() = MaterialTheme.colors.textPrimary
val ColorScheme.textSecondary: Color @Composable get() = MaterialTheme.colors.textSecondary
val ColorScheme.textMinor: Color @Composable get() = MaterialTheme.colors.textMinor
val ColorScheme.textDescription: Color @Composable get() = MaterialTheme.colors.textDescription
val ColorScheme.textLink: Color @Composable get() = MaterialTheme.colors.textLink
val ColorScheme.textWarning: Color @Composable get() = MaterialTheme.colors.textWarning
val ColorScheme.textError: Color @Composable get() = MaterialTheme.colors.textError
val ColorScheme.textPermissionHelper: Color @Composable get() = MaterialTheme.colors.textPermissionHelper
val ColorScheme.blueText: Color @Composable get() = MaterialTheme.colors.blueText
val ColorScheme.permissionsRed: Color @Composable get() = MaterialTheme.colors.permissionsRed
val ColorScheme.redBoxText: Color @Composable get() = MaterialTheme.colors.redBoxText
val ColorScheme.tabHeader: Color @Composable get() = MaterialTheme.colors.tabHeader
val ColorScheme.buyButtonText: Color @Composable get() = MaterialTheme.colors.buyButtonText
val ColorScheme.filledButtonText: Color @Composable get() = MaterialTheme.colors.filledButtonText
val ColorScheme.filledButtonBackgroundStart: Color @Composable get() = MaterialTheme.colors.filledButtonBackgroundStart
val ColorScheme.filledButtonBackgroundEnd: Color @Composable get() = MaterialTheme.colors.filledButtonBackgroundEnd
val ColorScheme.progressBackground: Color @Composable get() = MaterialTheme.colors.progressBackground
val ColorScheme.progressPurple: Color @Composable get() = MaterialTheme.colors.progressPurple
val ColorScheme.supportAttachmentBack: Color @Composable get() = MaterialTheme.colors.supportAttachmentBack
val ColorScheme.aiChatBackground: Color @Composable get() = MaterialTheme.colors.aiChatBackground
val ColorScheme.aiChatText: Color @Composable get() = MaterialTheme.colors.aiChatText
val ColorScheme.aiChatYouCircle: Color @Composable get() = MaterialTheme.colors.aiChatYouCircle
