/*
 * Shows the exit screen by filling a BaseScreenModel with exit content and handing it to
 * BaseScreen. ExitScreen observes the model's uiState and uses the custom content it carries if
 * there is any, or the default ExitScreenContent otherwise. It also routes the system back press
 * to the bottom bar button action. ExitScreenContent observes a separate exitUiState flow that
 * supplies the icon and the two lines of text.
 */
package com.bellarix.combocleaner.screens.base

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.bellarix.combocleaner.paddingAll
import com.bellarix.combocleaner.paddingVerticalVal
import com.bellarix.combocleaner.entities.screen_models.BaseScreenModel
import com.bellarix.combocleaner.entities.screen_models.ExitScreenModel
import com.bellarix.combocleaner.enums.TextType
import com.bellarix.combocleaner.screens.primitives.CcText
import com.bellarix.combocleaner.utils.Run

@Composable
fun ExitScreen(screenModel: ExitScreenModel) {
    // collectAsState turns the flow into Compose state, so each new uiState value recomposes this
    // function and the lambdas that read it.
    val uiState by screenModel.uiState.collectAsState()
    // A fresh BaseScreenModel is built on each recomposition and filled from screenModel before
    // BaseScreen reads it at the end.
    val baseScreenModel = BaseScreenModel()
    baseScreenModel.assignFrom(screenModel) {
        // Custom content from the UI state replaces the default exit content
        if (uiState.content != null) {
            uiState.content?.invoke()
        } else {
            ExitScreenContent(screenModel)
        }
    }
    // With enabled = true the system back press is always intercepted here, so back does not leave
    // the screen on its own. Instead it runs the same bottom bar button action inside Run.launch.
    BackHandler(enabled = true) {
        Run.launch {
            uiState.bottomBarButtonAction()
        }
    }
    BaseScreen(baseScreenModel)
}

@Composable
fun ExitScreenContent(screenModel: ExitScreenModel) {
    val exitUiState by screenModel.exitUiState.collectAsState()
    Row {
        Column(
            modifier = Modifier
                .fillMaxWidth(1f)
                .padding(paddingAll)
        ) {
            // Equal-weight spacers above and below split the leftover height, which centers the
            // icon and text vertically in the column.
            Spacer(modifier = Modifier.weight(1f))
            Image(
                painter = painterResource(id = exitUiState.icon),
                contentDescription = null,
                modifier = Modifier
                    .size(160.dp)
                    .align(Alignment.CenterHorizontally)
            )
            Spacer(modifier = Modifier.height(paddingVerticalVal))
            CcText(
                text = exitUiState.firstLineText,
                type = TextType.PRIMARY_24_400,
                modifier = Modifier.align(Alignment.CenterHorizontally)
            )
            // The second line may wrap to 4 lines, while the first line keeps CcText's default
            // line limit.
            CcText(
                text = exitUiState.secondLineText,
                type = TextType.PRIMARY_24_400,
                modifier = Modifier.align(Alignment.CenterHorizontally),
                maxLines = 4
            )
            Spacer(modifier = Modifier.weight(1f))
        }
    }
}
