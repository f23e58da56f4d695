/*
 * Renders the app's buttons from a ButtonModel, with the button's type setting its size, border,
 * leading icon and elevation. CcButton wraps the button in the model's padding. If the model is
 * clickable, it builds a Material Button; otherwise it builds a plain Surface with no click
 * handler. Both paths draw their content with ButtonDecoration, which paints the gradient
 * background and the icon and text row. getButtonModifier holds the per-type width, height,
 * padding and border, and both the outer button and the inner decoration use it.
 */
package com.bellarix.combocleaner.screens.primitives

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.enums.ButtonType
import com.bellarix.combocleaner.enums.TextType
import com.bellarix.combocleaner.borderedButtonBorder
import com.bellarix.combocleaner.paddingNoAll
import com.bellarix.combocleaner.utils.DrawableResolver

/**
 * Draws the visible face of a button: a 4dp rounded gradient box sized by the same per-type
 * modifier as the outer button. It passes withBorder = false, so in the clickable path only the
 * outer Button's modifier draws the 1dp border.
 */
@Composable
fun ButtonDecoration(model: ButtonModel) {
    // Clipping comes before background so the gradient takes the rounded shape. The 60dp minimum
    // width keeps very short labels such as "No" from producing a tiny box.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(4.dp))
            .background(model.getGradient(model.enabled))
            .then(Modifier.getButtonModifier(model, withBorder = false))
            .defaultMinSize(minWidth = 60.dp),
        contentAlignment = Alignment.Center
    ) {
        // The 8dp horizontal padding sits outside the icon and text. For example, a BUY button has
        // 8 + 14 + 8 + 8 = 38dp of width besides its label: padding, crown, spacer and padding.
        Row(
            modifier = Modifier
                .padding(horizontal = 8f.dp, vertical = 0.dp)
                .align(Alignment.Center)
        ) {
            // Only the BUY types and BORDERED_LOADER get a leading element; every other type shows
            // the label alone.
            when (model.type) {
                ButtonType.BUY, ButtonType.BUY_FULL_SIZE -> {
                    // The crown is 14dp on BUY and 17.23dp on BUY_FULL_SIZE, which matches the
                    // 24dp and 48dp heights set in getButtonModifier.
                    Image(
                        painter = painterResource(DrawableResolver.getDrawable(R.drawable.ic_crown)),
                        contentDescription = null,
                        modifier = Modifier
                            .size(if (model.type == ButtonType.BUY) 14f.dp else 17.23f.dp)
                            .align(Alignment.CenterVertically)
                    )
                    // The gap after the crown grows with the size, from 8dp to 15dp. Together with
                    // the crown this adds 22dp before the label on BUY and 32.23dp on
                    // BUY_FULL_SIZE.
                    Spacer(
                        modifier = Modifier.width(
                            if (model.type == ButtonType.BUY) 8f.dp else 15f.dp
                        )
                    )
                }

                // The loader sits in a fixed 10dp box followed by a 28dp gap, so 38dp always comes
                // before the "Scanning..." style label.
                ButtonType.BORDERED_LOADER -> {
                    Box(Modifier
                        .size(10.dp)
                        .align(Alignment.CenterVertically)) {
                        LoadingAnimView(30f, Modifier)
                    }
                    Spacer(Modifier.width(28.dp))
                }

                else -> { }
            }
            // maxLines comes from the model, so a long label is limited by the caller's setting
            // rather than by this layout.
            CcText(
                text = model.text,
                type = model.textType,
                maxLines = model.maxLines
            )
        }
    }
}

/**
 * Public entry point for a button. The model's padding is applied before the caller's modifier, so
 * it ends up outside anything the caller adds, such as a weight or an offset.
 */
@Composable
fun CcButton(
    modifier: Modifier = Modifier,
    model: ButtonModel,
) {
    Column(
        Modifier
            .padding(model.padding)
            .then(modifier)
    ) {
        // When clickable is false, the button still looks the same but has no onClick and no
        // enabled state; only its look follows enabled, through the gradient.
        if (model.clickable) Button(
            // The caller's modifier is already on the Column, so the Button starts from a fresh one.
            modifier = Modifier.getButtonModifier(model),
            onClick = model.action,
            contentPadding = PaddingValues(0.dp),
            enabled = model.enabled,
            colors = model.getButtonColors(),
            elevation = if (
                model.type != ButtonType.TEXT_ONLY_FULL_SIZE &&
                model.type != ButtonType.TEXT_ONLY
            ) ButtonDefaults.elevation() else null
        ) {
            // Button's contentPadding is zero, so the decoration fills the button and sets all
            // spacing itself.
            ButtonDecoration(model = model)
        }
        else Surface(
            elevation = if (
                model.type == ButtonType.TEXT_ONLY ||
                model.type == ButtonType.TEXT_ONLY_FULL_SIZE
            ) 0.dp else 2.dp
        ) {
            // Text-only buttons get no shadow in either path: null elevation on the Button and 0dp
            // on the Surface. All other types use the default or 2dp.
            ButtonDecoration(model = model)
        }
    }
}

/**
 * Preview of every button type on a white 500dp column, including a disabled FILLED button to show
 * the disabled gradient.
 */
@Preview(
    showBackground = true, backgroundColor = 0xffffff,
    widthDp = 500
)
@Composable
private fun Preview() {
    Column(
        Modifier
            .width(500.dp)
            .background(Color.White)
    ) {
        CcButton(
            model = ButtonModel(
                type = ButtonType.BUY,
                text = "Unlock Premium",
                textType = TextType.PRIMARY_12_400,
                padding = paddingNoAll,
                action = {}
            )
        )
        CcButton(
            model = ButtonModel(
                type = ButtonType.BUY_FULL_SIZE,
                text = "Unlock Premium",
                textType = TextType.PRIMARY_16_500,
                action = {}
            )
        )
        CcButton(
            model = ButtonModel(
                type = ButtonType.FILLED,
                text = "Start Combo Scan",
                textType = TextType.WHITE_18_500,
                action = {}
            )
        )
        CcButton(
            model = ButtonModel(
                type = ButtonType.FILLED,
                text = "Start Combo Scan(disabled)",
                textType = TextType.WHITE_18_500,
                enabled = false,
                action = {}
            )
        )
        CcButton(
            model = ButtonModel(
                type = ButtonType.FILLED,
                text = "Start Combo Scan 2",
                textType = TextType.WHITE_18_500,
                padding = paddingNoAll,
                action = {}
            )
        )
        CcButton(
            model = ButtonModel(
                type = ButtonType.BORDERED,
                text = "Scanning...",
                textType = TextType.BLUE_18_500,
                action = {}
            )
        )
        CcButton(
            model = ButtonModel(
                type = ButtonType.BORDERED_LOADER,
                text = "Scanning...",
                textType = TextType.BLUE_18_500,
                action = {}
            )
        )
        CcButton(
            model = ButtonModel(
                type = ButtonType.TEXT_ONLY_FULL_SIZE,
                text = "Scanning...",
                textType = TextType.BLUE_14_400,
                action = {}
            )
        )
        CcButton(
            model = ButtonModel(
                type = ButtonType.TEXT_ONLY,
                text = "Scanning...",
                textType = TextType.BLUE_18_500,
                action = {}
            )
        )
        // The inline types use wrapContentWidth, so two of them can sit side by side in a Row.
        Row {
            CcButton(
                model = ButtonModel(
                    type = ButtonType.FILLED_INLINE,
                    text = "Cancel",
                    textType = TextType.WHITE_18_500,
                    action = {}
                )
            )
            CcButton(
                model = ButtonModel(
                    type = ButtonType.BORDERED_INLINE,
                    text = "Accept",
                    textType = TextType.BLUE_18_500,
                    action = {}
                )
            )
        }
        // Calls ButtonDecoration directly, showing the face without the Column padding, elevation
        // or click handling that CcButton adds.
        ButtonDecoration(
            model = ButtonModel(
                type = ButtonType.FILLED_INLINE,
                text = "No",
                textType = TextType.WHITE_18_500,
                action = {}
            )
        )
    }
}

// Composed so the border color can be read from the current theme.
private fun Modifier.getButtonModifier(
    model: ButtonModel,
    withBorder: Boolean = true
): Modifier = composed {
    // The when is an expression with no else, so it must cover every ButtonType. A new type will
    // not compile until it gets a branch here. Every branch applies paddingNoAll; the branches
    // differ only in width mode, height and border.
    when (model.type) {
        // padding comes before height, so 24dp is the height inside the padding. The full height
        // is 24dp plus the vertical padding from paddingNoAll.
        ButtonType.BUY -> this
            .wrapContentWidth()
            .padding(paddingNoAll)
            .height(24.dp)

        // The full-size types fill the parent's width, and all of them except BUY and TEXT_ONLY
        // are 48dp tall.
        ButtonType.BUY_FULL_SIZE -> this
            .fillMaxWidth()
            .padding(paddingNoAll)
            .height(48.dp)

        ButtonType.FILLED -> this
            .fillMaxWidth()
            .padding(paddingNoAll)
            .height(48.dp)

        // The border is placed after the padding and before the height, so it outlines the 48dp
        // area inside the padding. With withBorder false the chain keeps a 0dp transparent border,
        // so the layout still matches the outer button.
        ButtonType.BORDERED -> this
            .fillMaxWidth()
            .padding(paddingNoAll)
            .border(
                width = if (withBorder) 1.dp else 0.dp,
                color = if (withBorder) MaterialTheme.colors.borderedButtonBorder else Color.Transparent,
                shape = RoundedCornerShape(4.dp),
            )
            .height(48.dp)

        ButtonType.TEXT_ONLY_FULL_SIZE -> this
            .fillMaxWidth()
            .padding(paddingNoAll)
            .height(48.dp)

        // TEXT_ONLY is the only type besides BUY that wraps its width and is 24dp tall.
        ButtonType.TEXT_ONLY -> this
            .wrapContentWidth()
            .padding(paddingNoAll)
            .height(24.dp)

        // FILLED_INLINE keeps the full 48dp height but only wraps its width, unlike FILLED.
        ButtonType.FILLED_INLINE -> this
            .wrapContentWidth()
            .padding(paddingNoAll)
            .height(48.dp)

        ButtonType.BORDERED_INLINE -> this
            .wrapContentWidth()
            .padding(paddingNoAll)
            .border(
                width = if (withBorder) 1.dp else 0.dp,
                color = if (withBorder) MaterialTheme.colors.borderedButtonBorder else Color.Transparent,
                shape = RoundedCornerShape(4.dp),
            )
            .height(48.dp)

        // BORDERED_LOADER has the same size and border as BORDERED; only ButtonDecoration adds the
        // loader in front of its label.
        ButtonType.BORDERED_LOADER -> this
            .fillMaxWidth()
            .padding(paddingNoAll)
            .border(
                width = if (withBorder) 1.dp else 0.dp,
                color = if (withBorder) MaterialTheme.colors.borderedButtonBorder else Color.Transparent,
                shape = RoundedCornerShape(4.dp),
            )
            .height(48.dp)
    }
}
