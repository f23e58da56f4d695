/*
 * Renders one exchange of an AI chat screen as Compose UI: either a greeting bubble with an
 * image-upload button, or the user's question and screenshot followed by the assistant's answer.
 * Every view reads the orientation from MainActivity.mainActivityUiState, and the user and answer
 * views also observe the transaction's uiState flow, so they recompose when the orientation,
 * question, image or answer changes. AiChatTransactionView picks between the greeting and the
 * question/answer pair, and gives each one the same slim bottom padding. The preview draws only
 * the greeting on a white background.
 */
package com.bellarix.combocleaner.screens.aiChat

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Surface
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

import com.bellarix.combocleaner.MainActivity
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.paddingHorizontalVal
import com.bellarix.combocleaner.paddingSlimVal
import com.bellarix.combocleaner.aiChatBackground
import com.bellarix.combocleaner.aiChatYouCircle
import com.bellarix.combocleaner.entities.aiChat.AiChatTransaction
import com.bellarix.combocleaner.enums.CcOrientation
import com.bellarix.combocleaner.enums.TextType
import com.bellarix.combocleaner.screens.primitives.CcImage
import com.bellarix.combocleaner.screens.primitives.CcText
import com.bellarix.combocleaner.screens.primitives.CcMarkdown
import com.bellarix.combocleaner.stations.AiChatStation

/**
 * Greeting bubble: a robot icon next to a column holding a title, a markdown message and a
 * pill-shaped button that starts attaching a file. It uses no transaction data.
 */
@Composable
fun AiChatTransactionHelloView(
    modifier: Modifier = Modifier,
) {
    // collectAsState subscribes to the shared activity state, so turning the device recomposes
    // this view with the other set of text styles.
    val mainActivityState by MainActivity.mainActivityUiState.collectAsState()

    // Any orientation other than LANDSCAPE gets the smaller portrait style. Only LANDSCAPE
    // switches to the 15-size style.
    val descriptionTextStyle: TextType =
        if (mainActivityState.orientation != CcOrientation.LANDSCAPE) {
            TextType.DESCRIPTION_13_300
        } else {
            TextType.DESCRIPTION_15_400
        }

    val titleTextStyle: TextType =
        if (mainActivityState.orientation != CcOrientation.LANDSCAPE) {
            TextType.PRIMARY_16_500
        } else {
            TextType.PRIMARY_20_400
        }

    val descriptionBiggerTextStyle: TextType =
        if (mainActivityState.orientation != CcOrientation.LANDSCAPE) {
            TextType.AI_CHAT_TEXT_13_300
        } else {
            TextType.AI_CHAT_TEXT_15_400
        }

    /* Ring the robot */
    Row(
        modifier = modifier
            .padding(end = paddingHorizontalVal),
        verticalAlignment = Alignment.Top,
    ) {

        /* Robot image */
        Image(
            painter = painterResource(id = R.drawable.ic_ai_chat_droid),
            contentDescription = null,
            modifier = Modifier
                .padding(end = paddingSlimVal),
        )

        /* Column with texts */
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
        ) {

            /* Title chat text */
            CcText(
                text = stringResource(id = R.string.AiHelloTitle),
                type = titleTextStyle,
                maxLines = 2,
            )

            /* Main text */
            CcMarkdown(
                text = stringResource(id = R.string.AiHelloMessage),
                type = descriptionTextStyle,
                align = TextAlign.Start,
                maxLines = 4,
            )

            // The colour is read here, in composable scope, because MaterialTheme.colorScheme is
            // only available during composition.
            val customColor = MaterialTheme.colorScheme.aiChatBackground

            /* Upload image button */
            Surface(
                modifier = Modifier
                    .height(48.dp)
                    .clickable(onClickLabel = "Attach image") {
                        // The whole 48 dp pill calls AiChatStation.attacheFile when tapped.
                        // Because padding comes after clickable in the modifier chain, the top gap
                        // lies inside the touch area.
                        AiChatStation.attacheFile("")
                    }
                    .padding(top = paddingSlimVal),
                shape = RoundedCornerShape(25.dp),
                color = customColor,
            ) {

                /* Row with image inside button */
                Row(
                    modifier = Modifier.padding(horizontal = paddingSlimVal),
                    verticalAlignment = Alignment.CenterVertically
                ){
                    // The upload icon sits before the label. Its end padding separates it from the
                    // text inside the vertically centred row.
                    Image(
                        painter = painterResource(id = R.drawable.ic_ai_chat_upload_image),
                        contentDescription = null,
                        modifier = Modifier.padding(end = paddingSlimVal),
                    )
                    // The label uses the larger AI chat style, which follows orientation in the
                    // same way as the other styles.
                    CcText(
                        text = stringResource(R.string.AiUplaodScreenShot),
                        type = descriptionBiggerTextStyle,
                        align = TextAlign.Start,
                        maxLines = 4
                    )
                }
            }
        }
    }
}

/**
 * User bubble, aligned to the end of the row: an optional screenshot, optional question text and a
 * round "you" avatar on the right.
 */
@Composable
fun AiChatTransactionUserView(
    modifier: Modifier = Modifier,
    transaction: AiChatTransaction
) {
    // Observing the transaction's own flow means that only this bubble recomposes when its
    // question or image changes.
    val uiState by transaction.uiState.collectAsState()

    // Reads the same activity-wide orientation as the other views, to choose the text size.
    val mainActivityState by MainActivity.mainActivityUiState.collectAsState()

    val textStyle: TextType =
        if (mainActivityState.orientation != CcOrientation.LANDSCAPE) {
            TextType.DESCRIPTION_13_300
        } else {
            TextType.DESCRIPTION_15_400
        }

    // Emits nothing unless there is something to show. For example, a question of "  " with no
    // image gives no row at all, while an image with a blank question shows only the screenshot
    // and the avatar.
    if (uiState.question.isNotBlank() || uiState.image != null) {
        /* Ring the user */
        Row(
            modifier = modifier
                .padding(start = paddingHorizontalVal)
                .fillMaxWidth(),
            verticalAlignment = Alignment.Top,
        ) {

            /* Attached screenshot and question text */
            Column(
                modifier = Modifier
                    .weight(1f),
            ) {

                /* This block in case user attached screenshot */
                if (uiState.image != null) {
                    // A weighted Spacer takes all the free width, so the screenshot ends up
                    // against the avatar. This matches the End-aligned question text below it.
                    Row(
                        modifier = Modifier,
                        verticalAlignment = Alignment.Top
                    ) {
                        /* Pushes the image to the end */
                        Spacer(modifier = Modifier.weight(1f))

                        /* Chat image */
                        CcImage(
                            fileName = uiState.image,
                            contentDesc = "",
                        )
                    }
                }

                // The question row is built separately from the image, so either one can appear
                // alone.
                if (uiState.question.isNotBlank()) {
                    /* Row with texts */
                    Row(
                        modifier = Modifier,
                        verticalAlignment = Alignment.Top
                    ) {
                        /* User text */
                        CcMarkdown(
                            modifier = Modifier.weight(1f),
                            text = uiState.question,
                            type = textStyle,
                            align = TextAlign.End,
                        )
                    }
                }
            }

            /* User image */
            Box(
                modifier = Modifier
                    .padding(start = paddingSlimVal)
                    .size(40.dp)
                    .background(MaterialTheme.colorScheme.aiChatYouCircle, CircleShape),
                contentAlignment = Alignment.Center
            ) {
                // Keeps the current pixel density but forces fontScale to 1, so the label inside
                // the fixed 40 dp circle does not grow past the circle when the system font size
                // is enlarged.
                CompositionLocalProvider(
                    LocalDensity provides Density(
                        density = LocalDensity.current.density,
                        fontScale = 1f
                    )
                ) {
                    // A 32 dp box with 4 dp padding, centred in the 40 dp circle, holds the label
                    // supplied by ComposableSingletonsAiChatTransactionView.youLabel.
                    Box(
                        modifier = Modifier
                            .padding(all = 4.dp)
                            .size(32.dp),
                        contentAlignment = Alignment.Center,
                        content = { ComposableSingletonsAiChatTransactionView.youLabel() }
                    )
                }
            }
        }
    }
}

/**
 * Assistant bubble: the robot icon and the answer rendered as markdown, aligned to the start of
 * the row.
 */
@Composable
fun AiChatTransactionAnswerView(
    modifier: Modifier = Modifier,
    transaction: AiChatTransaction
) {

    // The bubble recomposes as the transaction's answer text changes in uiState.
    val uiState by transaction.uiState.collectAsState()

    // Orientation drives the text size in the same way as in the user bubble.
    val mainActivityState by MainActivity.mainActivityUiState.collectAsState()

    val textStyle: TextType =
        if (mainActivityState.orientation != CcOrientation.LANDSCAPE) {
            TextType.DESCRIPTION_13_300
        } else {
            TextType.DESCRIPTION_15_400
        }

    // A blank answer renders nothing, so no empty robot row shows up before an answer exists.
    if (uiState.answer.isNotBlank()) {
        /* Ring the robot */
        Row(
            modifier = modifier
                .padding(end = paddingHorizontalVal)
                .fillMaxWidth(),
            verticalAlignment = Alignment.Top,
        ) {

            /* Robot image */
            Image(
                painter = painterResource(id = R.drawable.ic_ai_chat_droid),
                contentDescription = null,
                modifier = Modifier
                    .padding(end = paddingSlimVal),
            )

            /* Main text */
            CcMarkdown(
                text = uiState.answer,
                type = textStyle,
                align = TextAlign.Start,
            )
        }
    }
}

/**
 * Chooses what one chat entry shows. When showHello is true, the transaction argument is ignored
 * and only the greeting is drawn.
 */
@Composable
fun AiChatTransactionView(
    transactionUiState: AiChatTransaction,
    showHello: Boolean,
) {

    // paddingSlimVal is captured once and reused for the bottom gap of whichever views are
    // emitted.
    val paddingSlim = paddingSlimVal

    if (showHello) {
        AiChatTransactionHelloView(
            modifier = Modifier.padding(
                bottom = paddingSlim
            )
        )
    } else {
        // The user and answer views are emitted side by side, with no wrapper of their own. They
        // stack vertically only if the caller places them in a Column or a lazy list item.
        AiChatTransactionUserView(
            modifier = Modifier.padding(
                bottom = paddingSlim
            ),
            transaction = transactionUiState
        )
        // The answer comes after the question, so the user's bubble is drawn above the robot's
        // reply. Each view hides itself when its content is blank.
        AiChatTransactionAnswerView(
            modifier = Modifier.padding(
                bottom = paddingSlim
            ),
            transaction = transactionUiState
        )
    }
}

/**
 * A design-time preview of the greeting only. Its white background Column stands in for the chat
 * list.
 */
@Preview
@Composable
fun AiChatTransactionViewPreview() {
    // The Column gives the greeting a parent layout and a light background to render against in
    // the preview.
    Column(
        modifier = Modifier
            .background(color = Color.White)
    ) {
        AiChatTransactionHelloView(modifier = Modifier)
    }
}
