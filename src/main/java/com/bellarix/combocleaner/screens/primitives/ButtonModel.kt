/*
 * Bundles a button's style, label, layout flags and click lambda into one mutable model, and turns
 * its ButtonType into theme-based colors. All properties are var, so a model can be changed after
 * it is built. The two shorter constructors fix enabled, clickable, maxLines and shrinkFontToFit
 * to their defaults. getButtonColors and getGradient are @Composable because they read
 * MaterialTheme.colors, so they must be called during composition. For BUY, BUY_FULL_SIZE, FILLED
 * and FILLED_INLINE, getButtonColors returns an Unspecified background, while getGradient gives
 * those same types a fill built from theme colors.
 */
package com.bellarix.combocleaner.screens.primitives

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.ButtonColors
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import com.bellarix.combocleaner.buyButtonBackground
import com.bellarix.combocleaner.buyButtonText
import com.bellarix.combocleaner.borderedButtonBackground
import com.bellarix.combocleaner.borderedButtonText
import com.bellarix.combocleaner.filledButtonBackgroundDisabled
import com.bellarix.combocleaner.filledButtonBackgroundEnd
import com.bellarix.combocleaner.filledButtonBackgroundStart
import com.bellarix.combocleaner.filledButtonText
import com.bellarix.combocleaner.onlyTextButtonBackground
import com.bellarix.combocleaner.onlyTextButtonText
import com.bellarix.combocleaner.paddingAll
import com.bellarix.combocleaner.enums.ButtonType
import com.bellarix.combocleaner.enums.TextType

/**
 * A holder that bundles visual type, label, and click behavior together.
 *
 * @property type Visual style of the button (border/filled/buy/text, etc.).
 * @property text The label displayed inside the button.
 * @property textType The text role of the label.
 * @property enabled Whether the button is enabled. Class field default is true.
 * @property padding Inner content padding. Defaults to [paddingAll].
 * @property clickable Whether the button reacts to clicks. Default is true.
 * @property maxLines Text line cap.
 * @property shrinkFontToFit Whether the label font may shrink to fit. Default is false.
 * @property action Lambda invoked on click.
 */
class ButtonModel(
    var type: ButtonType,
    var text: String,
    var textType: TextType,
    var enabled: Boolean = true,
    var padding: PaddingValues = paddingAll,
    var clickable: Boolean = true,
    var maxLines: Int = 1,
    var shrinkFontToFit: Boolean = false,
    var action: () -> Unit
) {

    /**
     * Secondary constructor: enabled defaults to true; padding defaults to [paddingAll].
     */
    constructor(
        type: ButtonType,
        text: String,
        textType: TextType,
        action: () -> Unit
    ) : this(
        type = type,
        text = text,
        textType = textType,
        enabled = true,
        padding = paddingAll,
        clickable = true,
        maxLines = 1,
        shrinkFontToFit = false,
        action = action
    )

    /**
     * Secondary constructor: same as the canonical, but lets callers provide custom padding quickly.
     */
    constructor(
        type: ButtonType,
        text: String,
        textType: TextType,
        padding: PaddingValues ,
        action: () -> Unit
    ) : this(
        type = type,
        text = text,
        textType = textType,
        enabled = true,
        padding = padding,
        clickable = true,
        maxLines = 1,
        shrinkFontToFit = false,
        action = action
    )


    /**
     * Resolves [ButtonColors] for the current [type].
     *
     * Notes:
     * - For BUY/FILLED types the background color is `Color.Unspecified`.
     */
    @Composable
    fun getButtonColors() : ButtonColors {
        // The when is used as the return value, so it must cover every ButtonType, and adding an
        // enum value breaks compilation until this branch set is extended. Only background and
        // content colors are passed. Disabled colors therefore fall back to ButtonDefaults' own
        // defaults, and this model's enabled field is never read here.
        return when (type) {

            // The background is left Unspecified, and getGradient supplies buyButtonBackground as
            // a flat two-stop fill for this type.
            ButtonType.BUY ->  ButtonDefaults.buttonColors(
                backgroundColor = Color.Unspecified,
                contentColor = MaterialTheme.colors.buyButtonText
            )

            // Same colors as BUY, so the full-size variant differs from BUY only outside this
            // mapping.
            ButtonType.BUY_FULL_SIZE ->  ButtonDefaults.buttonColors(
                backgroundColor = Color.Unspecified,
                contentColor = MaterialTheme.colors.buyButtonText
            )

            // The label uses filledButtonText over an Unspecified background. The visible fill
            // comes from getGradient's start-to-end stops, or its disabled stops when isEnabled is
            // false.
            ButtonType.FILLED -> ButtonDefaults.buttonColors(
                backgroundColor = Color.Unspecified,
                contentColor = MaterialTheme.colors.filledButtonText
            )

            // The bordered background here is the same theme color that getGradient uses for both
            // stops of this type, so the two functions agree.
            ButtonType.BORDERED -> ButtonDefaults.buttonColors(
                backgroundColor = MaterialTheme.colors.borderedButtonBackground,
                contentColor = MaterialTheme.colors.borderedButtonText
            )

            // Same pair as TEXT_ONLY, the onlyTextButton background and text colors.
            ButtonType.TEXT_ONLY_FULL_SIZE -> ButtonDefaults.buttonColors(
                backgroundColor = MaterialTheme.colors.onlyTextButtonBackground,
                contentColor = MaterialTheme.colors.onlyTextButtonText
            )

            ButtonType.TEXT_ONLY -> ButtonDefaults.buttonColors(
                backgroundColor = MaterialTheme.colors.onlyTextButtonBackground,
                contentColor = MaterialTheme.colors.onlyTextButtonText
            )

            // Same colors as FILLED. Its gradient in getGradient does not switch on isEnabled.
            ButtonType.FILLED_INLINE -> ButtonDefaults.buttonColors(
                backgroundColor = Color.Unspecified,
                contentColor = MaterialTheme.colors.filledButtonText
            )

            // Shares the BORDERED color pair.
            ButtonType.BORDERED_INLINE -> ButtonDefaults.buttonColors(
                backgroundColor =  MaterialTheme.colors.borderedButtonBackground,
                contentColor = MaterialTheme.colors.borderedButtonText
            )

            // The loader variant also shares the BORDERED color pair.
            ButtonType.BORDERED_LOADER -> ButtonDefaults.buttonColors(
                backgroundColor =  MaterialTheme.colors.borderedButtonBackground,
                contentColor = MaterialTheme.colors.borderedButtonText
            )


        }
    }

    /**
     * Resolves a linear gradient [Brush] for button backgrounds.
     *
     * Parameters:
     * @param isEnabled relevant to [ButtonType.FILLED]
     *
     * Returns:
     * - A 2‑stop linear gradient built from theme colors for the current `ButtonType`.
     */
    @Composable
    fun getGradient(isEnabled: Boolean = true) : Brush {
        // Each branch builds Brush.linearGradient from two theme colors. Compose's defaults run it
        // from Offset.Zero to Offset.Infinite, a diagonal across the drawn bounds. Where both
        // stops are equal, the brush paints one flat color.
        return when(type) {

            // Both stops are buyButtonBackground, so the result is a solid buy color rather than a
            // visible gradient.
            ButtonType.BUY ->  Brush.linearGradient(
                listOf(
                    MaterialTheme.colors.buyButtonBackground,
                    MaterialTheme.colors.buyButtonBackground,
                )
            )

            // Identical to BUY: one buy background color repeated in both stops.
            ButtonType.BUY_FULL_SIZE ->  Brush.linearGradient(
                listOf(
                    MaterialTheme.colors.buyButtonBackground,
                    MaterialTheme.colors.buyButtonBackground,
                )
            )

            // This is the only branch that reads isEnabled. That parameter is separate from the
            // model's enabled field, defaults to true, and is whatever the caller passes.
            ButtonType.FILLED -> {
                if (isEnabled) {
                    // Enabled: runs from filledButtonBackgroundStart to filledButtonBackgroundEnd,
                    // the one true two-color gradient besides FILLED_INLINE.
                    Brush.linearGradient(
                        listOf(
                            MaterialTheme.colors.filledButtonBackgroundStart,
                            MaterialTheme.colors.filledButtonBackgroundEnd
                        )
                    )
                } else {
                    // Disabled: two equal filledButtonBackgroundDisabled stops, which give a flat
                    // disabled fill.
                    Brush.linearGradient(
                        listOf(
                            MaterialTheme.colors.filledButtonBackgroundDisabled,
                            MaterialTheme.colors.filledButtonBackgroundDisabled
                        )
                    )
                }
            }


            // Flat borderedButtonBackground, matching the background in getButtonColors.
            ButtonType.BORDERED -> {
                Brush.linearGradient(
                    listOf(
                        MaterialTheme.colors.borderedButtonBackground,
                        MaterialTheme.colors.borderedButtonBackground
                    )
                )
            }
            // Flat onlyTextButtonBackground, the same as TEXT_ONLY.
            ButtonType.TEXT_ONLY_FULL_SIZE -> {
                   Brush.linearGradient(
                       listOf(
                            MaterialTheme.colors.onlyTextButtonBackground,
                            MaterialTheme.colors.onlyTextButtonBackground
                        )
                    )
            }

            // A flat fill that matches this type's background in getButtonColors.
            ButtonType.TEXT_ONLY -> {
                Brush.linearGradient(
                    listOf(
                        MaterialTheme.colors.onlyTextButtonBackground,
                        MaterialTheme.colors.onlyTextButtonBackground
                    )
                )
            }

            // Always the start-to-end filled gradient. isEnabled has no effect on this type.
            ButtonType.FILLED_INLINE -> {
                Brush.linearGradient(
                    listOf(
                        MaterialTheme.colors.filledButtonBackgroundStart,
                        MaterialTheme.colors.filledButtonBackgroundEnd
                    )
                )
            }
            // Flat bordered background, the same as BORDERED.
            ButtonType.BORDERED_INLINE -> {
                Brush.linearGradient(
                    listOf(
                        MaterialTheme.colors.borderedButtonBackground,
                        MaterialTheme.colors.borderedButtonBackground
                    )
                )
            }

            // The loader variant draws the same flat bordered background as BORDERED and
            // BORDERED_INLINE.
            ButtonType.BORDERED_LOADER -> {
                Brush.linearGradient(
                    listOf(
                        MaterialTheme.colors.borderedButtonBackground,
                        MaterialTheme.colors.borderedButtonBackground
                    )
                )
            }
        }
    }
}
