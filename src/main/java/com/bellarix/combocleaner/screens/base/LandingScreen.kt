/*
 * Shows a landing page made of a title, a description and an icon, with optional extra content
 * below, placed inside the shared base screen frame. LandingScreen wraps a LandingScreenModel and
 * the content lambda in a BaseScreenModel and hands it to BaseScreen. LandingScreenContent reads
 * three state flows (activity orientation, the base UI state and the landing-specific state), so
 * any change in them recomposes the layout. The preview fills a model with both kinds of state
 * before rendering it.
 */
package com.bellarix.combocleaner.screens.base

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.foundation.Image
import androidx.compose.ui.unit.dp
import com.bellarix.combocleaner.MainActivity
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.paddingNoAll
import com.bellarix.combocleaner.paddingNoVertical
import com.bellarix.combocleaner.paddingVerticalVal
import com.bellarix.combocleaner.entities.screen_models.BaseScreenModel
import com.bellarix.combocleaner.entities.screen_models.BaseScreenUiState
import com.bellarix.combocleaner.entities.screen_models.LandingScreenModel
import com.bellarix.combocleaner.entities.screen_models.LandingScreenUiState
import com.bellarix.combocleaner.enums.CcOrientation
import com.bellarix.combocleaner.enums.TextType
import com.bellarix.combocleaner.screens.primitives.CcText
import com.bellarix.combocleaner.utils.DrawableResolver
import com.bellarix.combocleaner.utils.Run

@Composable
fun LandingScreen(screenModel: LandingScreenModel) {
    // A new BaseScreenModel is built on every recomposition; it is not remembered, so it carries
    // nothing across recompositions except what assignFrom copies from screenModel.
    val baseScreenModel: BaseScreenModel = BaseScreenModel()
    baseScreenModel.assignFrom(model = screenModel, content = {
        LandingScreenContent(model = screenModel)
    })
    BaseScreen(screenModel = baseScreenModel)
}

@Composable
fun LandingScreenContent(model: LandingScreenModel) {

    // collectAsState without an initial value needs StateFlow sources, so each read starts from
    // the flow's current value.
    val mainUiState by MainActivity.mainActivityUiState.collectAsState()
    val uiState by model.uiState.collectAsState()
    val landingUiState by model.landingUiState.collectAsState()

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(paddingNoAll),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Column gives unweighted children (the invoked content) their size first, then splits the
        // remaining height by weight: with contentBottomSpacing true the weights are 0.1 + 5 + 1 +
        // 1 = 7.1, so the header gets about 70%; with it false the total is 6.1 and the header
        // gets about 82%.
        Column(
            modifier = Modifier.width(uiState.width),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(modifier = Modifier.weight(0.1f))
            // Merging descendants lets accessibility services read the title and description as
            // one node; the icon adds nothing because its contentDescription is null.
            Column(
                modifier = Modifier
                    .semantics(mergeDescendants = true) {}
                    .weight(5f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                CcText(
                    text = landingUiState.title,
                    type = if (mainUiState.orientation != CcOrientation.LANDSCAPE) {TextType.PRIMARY_24_400} else
                        {TextType.PRIMARY_32_400},
                    align = TextAlign.Left,
                    modifier = Modifier
                        .align(Alignment.Start)
                        .padding(paddingNoVertical)
                )
                Spacer(modifier = Modifier.weight(0.1f))
                CcText(
                    text = landingUiState.description,
                    type = if (mainUiState.orientation != CcOrientation.LANDSCAPE) {
                        TextType.DESCRIPTION_13_400
                    } else
                    {TextType.DESCRIPTION_15_400},
                    align = TextAlign.Center,
                    modifier = Modifier.padding(paddingNoVertical)
                )

                Spacer(modifier = Modifier.height(paddingVerticalVal))
                // Together with the 0.1 spacer above, this splits the header's leftover height 1:2
                // after the fixed-height spacer is taken out.
                Spacer(modifier = Modifier.weight(0.2f))

                // padding comes after size, so the bottom gap sits inside the 155 dp box and the
                // drawn icon is shorter by paddingVerticalVal.
                Image(
                    painter = painterResource(id = landingUiState.icon),
                    modifier = Modifier
                        .size(155.dp)
                        .padding(bottom = paddingVerticalVal)
                        .align(Alignment.Start),
                    contentDescription = null,
                )
            }
            Spacer(modifier = Modifier.weight(1f))
            //Content
            uiState.content?.invoke()
            // When false, the content stays pressed against the bottom of the column with no
            // weighted spacer under it.
            if(landingUiState.contentBottomSpacing){
                Spacer(modifier = Modifier.weight(1f))
            }
        }
    }
}


@Composable
@Preview(showBackground = true)
fun LandingScreenPreview() {

    val model = LandingScreenModel()

    // stringResource only works in a composable, so the preview state is built inside this
    // function.
    model.assignFrom(
        state = LandingScreenUiState(
            title = stringResource(R.string.Antivirus),
            description = stringResource(R.string.AntivirusLandingDescription),
            icon = DrawableResolver.getDrawable(resId = R.drawable.ic_antivirus_landing),
            contentBottomSpacing = false
        ),
    )

    model.assignFrom(
        state = BaseScreenUiState(
            topText = stringResource(R.string.AntivirusLandingTopBarText),
            bottomBarButtonText = stringResource(R.string.StartScan),
            bottomBarButtonAction = {
                Run.launch {
                }
            }
        ),
        null
    )

    LandingScreen(screenModel = model)
}
