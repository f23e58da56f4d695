package com.bellarix.combocleaner

import android.content.res.Configuration
import android.content.res.Resources
import android.util.DisplayMetrics

import androidx.annotation.ColorInt
import androidx.compose.runtime.Composable

import b0.t0_2
import b0.u0_2

import i1.g0_2
import i1.r_2

import l0.p0_2

var fontScale: Float = 1.0f
var navBarHeight: Int = 0


// базовые размеры отступов
private val paddingValue = 20 / 1f
private val slimPaddingValue = 10 / 1f

var paddingHorizontalVal = paddingValue
var paddingVerticalVal = paddingValue
var paddingSlimVal = slimPaddingValue
/**
 * updatePaddings never recalculates this value, so it stays at 5 regardless of density or font
 * scale.
 */
var paddingSuperSlimVal = (5) / 1f

var paddingAll: t0_2 = u0_2(paddingValue, paddingValue, paddingValue, paddingValue)
var paddingNoBottom: t0_2 = u0_2(paddingValue, paddingValue, paddingValue, 0.0f)
var paddingNoStart: t0_2 = u0_2(0f, paddingValue, paddingValue, paddingValue)
var paddingNoTop: t0_2 = u0_2(paddingValue, 0.0f, paddingValue, paddingValue)
var paddingNoEnd: t0_2 = u0_2(paddingValue, paddingValue, 0.0f, paddingValue)
var paddingTop: t0_2 = u0_2(0f, paddingValue, 0f, 0f)
var paddingBottom: t0_2 = u0_2(0f, 0f, 0f, paddingValue)
var paddingStart: t0_2 = u0_2(paddingValue, 0f, 0f, 0f)
var paddingEnd: t0_2 = u0_2(0f, 0f, paddingValue, 0f)
var paddingNoHorizontal: t0_2 = u0_2(0f, paddingValue, 0f, paddingValue)
var paddingNoVertical: t0_2 = u0_2(paddingValue, 0f, paddingValue, 0f)
var paddingSlimVertical: t0_2 = u0_2(0f, slimPaddingValue, 0f, slimPaddingValue)
var paddingAllSlim: t0_2 = u0_2(slimPaddingValue, slimPaddingValue, slimPaddingValue, slimPaddingValue)
var paddingSlimHorizontal: t0_2 = u0_2(slimPaddingValue, 0f, slimPaddingValue, 0f)

var paddingHorizontal: t0_2 = u0_2(paddingValue, 0f, paddingValue, 0f)
var paddingVertical: t0_2 = u0_2(0f, paddingValue, 0f, paddingValue)

var paddingNoAll: t0_2 = u0_2(0f, 0f, 0f, 0f)

fun initThemeConstants() {
    // Density is read before the font scale check. Without a context it falls back to 1f, but in
    // that case the let block is skipped and nothing is updated.
    val dens = density
    // без конфигурации масштаб шрифта и отступы не меняются
    DemoApp.getContext()?.resources?.configuration?.fontScale?.let { ftscl ->
        fontScale = ftscl.coerceAtLeast(1f)
        updatePaddings(dens)
    }
}

// Отступы пересчитываются по плотности экрана и масштабу шрифта
private fun updatePaddings(density: Float) {
    // The value shrinks as the font scale grows so larger text does not also widen the margins.
    // For example, density 2.75 and fontScale 1.1 give 2.75 * 6.5 / 1.1 = 16.25. The math is done
    // in Double and then narrowed to Float.
    val dp_2 = (density * 6.5 / fontScale).toFloat()

    paddingHorizontalVal = dp_2
    paddingVerticalVal = dp_2
    // The slim padding is about half the regular one. For example, density 2 and fontScale 1 give
    // 6 here and 13 for the regular padding.
    paddingSlimVal = density * 3 / fontScale

    // These compound paddings hold the values they were built with, so they must be rebuilt after
    // the *Val fields change. Updating paddingHorizontalVal alone would leave them stale.
    paddingAll = u0_2(paddingHorizontalVal, paddingHorizontalVal, paddingHorizontalVal, paddingHorizontalVal)
    paddingNoBottom = u0_2(paddingHorizontalVal, paddingHorizontalVal, paddingHorizontalVal, 0.0f)
    paddingNoStart = u0_2(0f, paddingHorizontalVal, paddingHorizontalVal, paddingHorizontalVal)
    paddingNoTop = u0_2(paddingHorizontalVal, 0.0f, paddingHorizontalVal, paddingHorizontalVal)
    paddingNoEnd = u0_2(paddingHorizontalVal, paddingHorizontalVal, 0.0f, paddingHorizontalVal)
    paddingTop = u0_2(0f, paddingHorizontalVal, 0f, 0f)
    paddingBottom = u0_2(0f, 0f, 0f, paddingHorizontalVal)
    paddingStart = u0_2(paddingHorizontalVal, 0f, 0f, 0f)
    paddingEnd = u0_2(0f, 0f, paddingHorizontalVal, 0f)
    // This uses the vertical value, while its neighbours use the horizontal one. Both currently
    // come from the same number.
    paddingNoHorizontal = u0_2(0f, paddingVerticalVal, 0f, paddingVerticalVal)
    paddingNoVertical = u0_2(paddingHorizontalVal, 0f, paddingHorizontalVal, 0f)
    paddingAllSlim = u0_2(paddingSlimVal, paddingSlimVal, paddingSlimVal, paddingSlimVal)
    paddingSlimVertical = u0_2(0f, paddingSlimVal, 0f, paddingSlimVal)
    paddingSlimHorizontal = u0_2(paddingSlimVal, 0f, paddingSlimVal, 0f)
    paddingHorizontal = u0_2(paddingHorizontalVal, 0f, paddingHorizontalVal, 0f)
    paddingVertical = u0_2(0f, paddingVerticalVal, 0f, paddingVerticalVal)
    paddingNoAll = u0_2(0f, 0f, 0f, 0f)
}


// ============= Цветовая схема

fun p0_2.getBlue(): Long {
    // The first color is used when g() is true, as in every themed getter below.
    return g0_2.c(if (g()) 0xFF386FAD else 0xFF609EE6)
}

private val ColorCian = g0_2.c(0xFF116E6B)
private val ColorCianDarkTheme = g0_2.c(0xFF4AE2DD)

private val ColorWhite = g0_2.c(0xFFFFFFFF)
private val ColorYellow = g0_2.c(0xFFF1A72D)



fun p0_2.getCian() = if (g()) ColorCian else ColorCianDarkTheme
fun p0_2.getWhite() = ColorWhite
fun p0_2.getYellow() = ColorYellow

fun p0_2.getRed() = g0_2.c(if (g()) 0xFFFF6242 else 0xFFFF775C)

fun p0_2.getOrange() = g0_2.c(if (g()) 0xFFFFBE54 else 0xFFFFC76E)

fun p0_2.getPurple() = g0_2.c(if (g()) 0xFF7D4AE2 else 0xFFA07BEA)

val DarkColors = run {
    p0_2(
        g0_2.c(0xFF3700B3),
        g0_2.c(0xFF3700B3),
        g0_2.c(0xFF4A90E2),
        g0_2.c(0xFF4A75E2),
        g0_2.c(0xFF0D0D0D),
        g0_2.c(0xFF121212),

        g0_2.c(0xFFCF6679),

        r_2.b,
        r_2.b,
        r_2.d,
        r_2.d,
        r_2.b,
        false
    )
}

val LightColors = run {
    p0_2(
        g0_2.c(0xFF6200EE),
        g0_2.c(0xFF3700B3),
        g0_2.c(0xFF609EE6),
        g0_2.c(0xFF4A75E2),
        g0_2.c(0xFFFFFFFF),
        r_2.d,

        g0_2.c(0xFFB00020),

        r_2.d,
        r_2.b,
        r_2.b,
        r_2.b,
        r_2.d,
        true
    )

}

// -------- Кастомные цвета:--------
// Цвета текста
fun p0_2.getTextSecondary() = g0_2.c(if (g()) 0xFF424242 else 0xFFFFFFFF)

fun p0_2.getTextLink() = getBlue()
fun p0_2.getTextWarning() = getYellow()
fun p0_2.getTextError() = getRed()
fun p0_2.getTextPrimary() = g0_2.c(if (g()) 0xFF2E3C49 else 0xFFFFFFFF)

fun p0_2.getTextMinor() = g0_2.c(if (g()) 0xFF626E7C else 0xFF93A7BC)

fun p0_2.getBlueText() = g0_2.c(if (g()) 0xFF2A5483 else 0xFF609EE6)


fun p0_2.getImgBackground() = g0_2.c(if (g()) 0xFFA5A5A5 else 0xFF3A3A3A)
fun p0_2.getProgressBlue() = g0_2.c(if (g()) 0xFF4A90E2 else 0xFF609EE6)

fun p0_2.getAiChatBackground() = g0_2.c(if (g()) 0xFFEFF7FF else 0xFF003366)
fun p0_2.getProgressPurple() = getPurple()
fun p0_2.getAiChatText() = g0_2.c(if (g()) 0xFF111111 else 0xFFEFF7FF)

fun p0_2.getAiChatYouCircle() = g0_2.c(if (g()) 0xFF206DC5 else 0xFF206DC5)


fun p0_2.getProgress() = g0_2.c(if (g()) 0xFF4A75E2 else 0xFF4A75E2)

fun p0_2.getGreen() = g0_2.c(if (g()) 0xFF00AA00 else 0xFF00AA00)

@Composable
fun getDpComp(dp: Int): Float {
    // The result is a pixel count. For example, 16 at density 3 gives 48.
    val adp = dp * density
    return adp
}


/**
 * Metrics are read again on every access and not cached. A missing context, resources or metrics
 * object yields 1f.
 */
val density: Float
    get() {
        val resources: Resources? = DemoApp.getContext()?.resources
        val displayMetrics: DisplayMetrics? = resources?.displayMetrics
        val dens = displayMetrics?.density ?: 1f
        return dens
    }

val paddingNone = 0.0f

fun p0_2.getSwitchUnselected() = g0_2.c(if (g()) 0xFF888888 else 0xFF333333)
fun p0_2.getPermissionsRed() = g0_2.c(if (g()) 0xFFC70000 else 0xFFFF4D4D)
fun p0_2.getTextDescription() = g0_2.c(if (g()) 0xFF526A83 else 0xFF93A7BC)

fun p0_2.getFilledButtonBackgroundStart() = g0_2.c(if (g()) 0xFF15457E else 0xFF4A75E2)

fun p0_2.getFilledButtonBackgroundEnd() = g0_2.c(if (g()) 0xFF2479DA else 0xFF4AB4E2)
fun p0_2.getFilledButtonBackgroundDisabled() = g0_2.c(if (g()) 0xFF515152 else 0xFFACADAD)
fun p0_2.getFilledButtonText() = g0_2.c(if (g()) 0xFFFFFFFF else 0xFF0D0D0D)
fun p0_2.getTextPermissionHelper() = g0_2.c(if (g()) 0xFF000000 else 0xFFFFFFFF)
fun p0_2.getBackgroundPermissionHelper() = g0_2.c(if (g()) 0xFFC7F8BE else 0xFF1A4201)

fun p0_2.getSwitchSelected() = g0_2.c(if (g()) 0xFF4A75E2 else 0xFF4A75E2)
fun p0_2.getTabHeader() = g0_2.c(if (g()) 0xFF5340FF else 0xFF4A90E2)

fun p0_2.getBuyButtonBackground() = g0_2.c(if (g()) 0xFFFFBE54 else 0xFFFFBE54)
fun p0_2.getBuyButtonText() = g0_2.c(if (g()) 0xFF2E3C49 else 0xFF2E3C49)


fun p0_2.getSupportAttachmentBack() = g0_2.c(if (g()) 0xFFEDF4FA else 0xFF181818)

fun p0_2.getRedBoxText() = g0_2.c(if (g()) 0xFFFFFFFF else 0xFF0D0D0D)

fun p0_2.getOnlyTextButtonBackground() = r_2.g

fun p0_2.getOnlyTextButtonText() = getBlue()


fun p0_2.getBorderedButtonText() = getBlue()
fun p0_2.getBorderedButtonBackground() = a()

fun p0_2.getBorderedButtonBorder() = g0_2.c(if (g()) 0xFF4186D7 else 0xFF4186D7)

@ColorInt
fun alertButtonColor(mainActivity: MainActivity): Int {
    // The mask isolates the night bits from the other uiMode flags. Any state other than night
    // yes, including undefined, gets black.
    return if (mainActivity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES) {
        mainActivity.resources.getColor(R.color.white, mainActivity.theme)
    } else {
        mainActivity.resources.getColor(R.color.black, mainActivity.theme)
    }
}

fun p0_2.getSpinnerColor1() = g0_2.c(0xFF4BDFDB)
fun p0_2.getSpinnerColor2() = g0_2.c(0xFF4A8DDE)
fun p0_2.getSpinnerColor3() = g0_2.c(0xFF7C4ADF)

fun p0_2.getAntivirusCardBackGround() = g0_2.c(if (g()) 0xFFFFFFFF else 0xFF1C1C1C)


fun p0_2.getProgressBackground() = g0_2.c(if (g()) 0xFFF4F5FC else 0xFF141414)
fun p0_2.getProgressBackCircle() = g0_2.c(if (g()) 0xFFF3F4FB else 0xFF151515)
fun p0_2.getWebDialogTitleBackground() = g0_2.c(0xFFE4E4E4)
