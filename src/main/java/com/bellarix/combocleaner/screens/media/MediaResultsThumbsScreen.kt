/*
 * Shows a media station's results as a two-column grid of selectable thumbnails inside a
 * BaseScreen. MediaResultsThumbsScreen collects state from MediaStation and from whichever station
 * mediaResultsThumbsScreenStation holds. It fills a BaseScreenModel with the title, back handling,
 * a select-all action and a delete bottom bar, then renders a header row and ThumbsList.
 * ThumbsList drops deleted files and draws a ThumbCard for each one: tapping the thumbnail opens a
 * preview through previewAction, and tapping the bottom strip toggles selection through selAction.
 * The grid's scroll position is read from the station on entry and written back when the list
 * leaves composition.
 */
package com.bellarix.combocleaner.screens.media

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.blue
import com.bellarix.combocleaner.paddingHorizontalVal
import com.bellarix.combocleaner.paddingNoVertical
import com.bellarix.combocleaner.entities.MediaFile
import com.bellarix.combocleaner.entities.screen_models.BaseScreenModel
import com.bellarix.combocleaner.entities.screen_models.BaseScreenUiState
import com.bellarix.combocleaner.enums.MediaStationType
import com.bellarix.combocleaner.enums.StationStatus
import com.bellarix.combocleaner.enums.TextType
import com.bellarix.combocleaner.extensions.toBytesString
import com.bellarix.combocleaner.screens.base.BaseScreen
import com.bellarix.combocleaner.screens.primitives.CcCheckBox
import com.bellarix.combocleaner.screens.primitives.CcText
import com.bellarix.combocleaner.screens.primitives.CcThumb
import com.bellarix.combocleaner.screens.primitives.LazyVerticalGridNoScrollJumping
import com.bellarix.combocleaner.stations.MediaStation
import com.bellarix.combocleaner.stations.media.BaseImageStation
import com.bellarix.combocleaner.stations.media.BrightImageStation
import com.bellarix.combocleaner.utils.Run

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Every composable and lambda below reads this at call time, so assigning another station switches
 * the title, results, selection and saved scroll data the screen uses.
 */
var mediaResultsThumbsScreenStation: BaseImageStation = BrightImageStation

/**
 * Click labels stay empty until the screen's LaunchedEffect fills them. They are plain vars, not
 * Compose state, so writing them triggers no recomposition and only cards composed later pick them
 * up.
 */
private var tapToDeselectText = ""
private var tapToSelectText = ""
private var tapToPreviewText = ""

/**
 * Gap between the two grid columns; the card-width calculation in MediaResultsThumbsScreen also
 * subtracts it, so both must change together.
 */
private val horizontalSpacing = 8.dp

/**
 * The card is width wide and width+48dp tall. The 2dp padding is applied after the border whether
 * or not the card is selected, so toggling selection only recolours the border and never shifts
 * the content.
 */
@Composable
private fun ThumbCard(
    item: MediaFile,
    width: Dp,
    modifier: Modifier,
    selAction: (item: MediaFile) -> Unit
) {
    // Each card collects its own file's state, so flipping one selection recomposes only that
    // card.
    val fileUiState by item.uiState.collectAsState()
    Box(
        modifier = modifier.width(width)
            .height(width + 48.dp)
            .border(
                if (fileUiState.selected) 2.dp else 0.dp,
                if (fileUiState.selected) MaterialTheme.colors.blue else Color.Transparent,
                RoundedCornerShape(2.dp)
            ).padding(2.dp)
    ) {
        val thumbSize = width - 4.dp
        // The thumbnail side is converted to whole pixels at the current density; for example,
        // 156dp at density 2.0 gives 312.
        val sidePx = with(LocalDensity.current) { thumbSize.toPx() }.toInt()
        CcThumb(
            item,
            sidePx,
            item.name,
            Modifier.align(Alignment.Center)
                .size(thumbSize)
                .clickable(onClickLabel = tapToPreviewText) { previewAction(item) }
                .aspectRatio(1f)
                .clip(RoundedCornerShape(1.dp)),
            ContentScale.Crop
        )

        // This strip is the selection target, and its accessibility label switches between
        // deselect and select to match the current state.
        Row(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(48.dp)
                .clickable(
                    onClickLabel = if (fileUiState.selected) tapToDeselectText else tapToSelectText,
                    onClick = { selAction(item) }
                ).background(MaterialTheme.colors.surface, shape = RectangleShape),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(item.bytesString)
            Spacer(Modifier.weight(1f))
            // No change callback is passed, so selection changes arrive only through the strip's
            // click and selAction.
            CcCheckBox(
                checked = fileUiState.selected,
                onCheckedChange = null
            )
        }
    }
}

/**
 * width is the width of one card; the grid has a fixed two columns.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ThumbsList(
    width: Dp
) {
    val baseImageList by mediaResultsThumbsScreenStation.baseImageUiState.collectAsState()
    val localCoroutineScope = rememberCoroutineScope()

    // restore the saved scroll position and store it again when leaving
    val lazyGridState = rememberLazyGridState(
        initialFirstVisibleItemIndex = baseImageList.scrollIndex,
        initialFirstVisibleItemScrollOffset = baseImageList.scrollOffset
    )
    // The constant key makes the effect run once per entry, so onDispose fires only when the list
    // leaves composition. rememberLazyGridState reads the saved index and offset only on first
    // composition, so this save is what restores them next time.
    DisposableEffect(null) {
        onDispose {
            mediaResultsThumbsScreenStation.setScrollData(
                lazyGridState.firstVisibleItemIndex,
                lazyGridState.firstVisibleItemScrollOffset
            )
        }
    }

    // uiState.value is read here without collecting it, so this filter reruns only when something
    // else recomposes ThumbsList, such as a baseImageUiState change. The indices below refer to
    // this filtered list.
    val items = baseImageList.items.filter { !it.uiState.value.deleted }

    LazyVerticalGridNoScrollJumping(
        columns = GridCells.Fixed(2),
        modifier = Modifier.fillMaxWidth()
            .padding(paddingNoVertical),
        state = lazyGridState,
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalArrangement = Arrangement.spacedBy(horizontalSpacing),
    ) {
        // The key joins the file id with the station's media type, so identical ids under
        // different types stay distinct, and animateItemPlacement can follow cards as others are
        // removed. A constant contentType marks every cell as the same kind.
        items(
            items.size,
            key = {
                "${items[it].id}_${mediaResultsThumbsScreenStation.mediaType}"
            },
            contentType = { 3 }
        ) { index ->
            ThumbCard(
                item = items[index],
                width = width,
                modifier = Modifier.animateItemPlacement(),
                selAction = { item ->
                    selAction(
                        index, item,
                        lazyGridState,
                        localCoroutineScope
                    )
                }
            )
        }
    }
}

/**
 * The item is stored on the station before MediaStation switches to the preview screen, so the
 * preview opens on this item.
 */
private val previewAction: (item: MediaFile) -> Unit = { item ->
    mediaResultsThumbsScreenStation.setPreviewItem(item)
    MediaStation.setPreviewScreen(true)
}

/**
 * wasZero must be read before selectItem, because selecting changes selectedCount. The selection
 * is toggled by negating the file's current selected flag.
 */
private val selAction: (
    idx: Int,
    item: MediaFile,
    gridState: LazyGridState,
    scope: CoroutineScope
) -> Unit = { idx, item, gridState, scope ->
    val wasZero = (mediaResultsThumbsScreenStation.selectedCount == 0)
    mediaResultsThumbsScreenStation.selectItem(item, !item.uiState.value.selected)

    // on the first selection, scroll after a delay when the item lies in the last visible row or below
    if (wasZero) Run.after(500) {
        val lastVisibleItem = gridState.layoutInfo.visibleItemsInfo
            .lastOrNull() ?: return@after
        // Dividing by 2 gives the grid row. For example, idx 7 is row 3; if the last visible index
        // is 6 (row 3), the grid scrolls, while idx 4 (row 2) does not.
        if (
            (idx / 2) >= (lastVisibleItem.index / 2)
        ) {
            scope.launch {
                // Negative by construction: with a 1000px viewport and the last visible item's top
                // at 850px, the offset is -150.
                val offset = -gridState.layoutInfo.viewportSize.height +
                        lastVisibleItem.offset.y
                gridState.animateScrollToItem(idx, offset)
            }
        }
    }
}

@Composable
fun MediaResultsThumbsScreen() {
    // Keyed on Unit, so the labels are loaded once each time the screen enters composition.
    LaunchedEffect(Unit) {
        tapToDeselectText = DemoApp.getResString(R.string.Deselect)
        tapToSelectText = DemoApp.getResString(R.string.Select)
        tapToPreviewText = DemoApp.getResString(R.string.Preview)
    }

    val mediaUiState by MediaStation.mediaUiState.collectAsState()
    val thumbBaseUiState by mediaResultsThumbsScreenStation.baseUiState.collectAsState()
    val stationResultsUiState by mediaResultsThumbsScreenStation.resultsUiState.collectAsState()

    // Back is ignored while the station is CLEANING; otherwise the active media station is reset
    // to NONE.
    val backAction: () -> Unit = {
        if (thumbBaseUiState.status != StationStatus.CLEANING) MediaStation.setActiveMediaStation(MediaStationType.NONE)
    }
    BackHandler(true, backAction)

    // A fresh model is built and filled from the current state on every recomposition of this
    // screen.
    val baseScreenModel = BaseScreenModel()
    baseScreenModel.assignFrom(
        BaseScreenUiState(
            true,
            stringResource(mediaResultsThumbsScreenStation.titleResId),
            backAction,
            topBarStartOverAction = {
                if (mediaUiState.activeMediaStation != MediaStationType.OLD)
                    mediaResultsThumbsScreenStation.selectAll()
            },
            topBarStartOverTitleResId = if (mediaUiState.activeMediaStation != MediaStationType.OLD) {
                // isAllSelected is called directly rather than collected, so the label updates
                // when collected state such as the selected count recomposes this screen.
                if (mediaResultsThumbsScreenStation.isAllSelected()) R.string.DeselectAll
                else R.string.SelectAll
            } else -1,
            bottomBar = stationResultsUiState.selectedCount > 0,
            bottomBarInfoText =
            if (stationResultsUiState.selectedCount == 1)
                stringResource(
                    R.string.ImageSelected,
                    stationResultsUiState.selectedBytes.toBytesString()
                )
            else
                stringResource(
                    R.string.ImagesSelected,
                    stationResultsUiState.selectedCount,
                    stationResultsUiState.selectedBytes.toBytesString()
                ),
            bottomBarButtonText =
                if (stationResultsUiState.selectedCount == 1)
                    stringResource(R.string.DeleteSelectedPhoto)
                else
                    stringResource(R.string.DeleteSelectedPhotos),
            bottomBarButtonAction = {
                MediaStation.clear()
            }
        )
    ) {
        val resultsUiState by baseScreenModel.uiState.collectAsState()

        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier.width(resultsUiState.width)
                    .height(IntrinsicSize.Min)
                    .padding(paddingNoVertical),
                verticalAlignment = Alignment.CenterVertically
            ) {
                CcText(
                    thumbBaseUiState.resultInfo,
                    TextType.SECONDARY_14_400,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // Below the 700dp cap, the two horizontal paddings and the column gap are subtracted
            // before halving. For example, a 400dp width with a paddingHorizontalVal of 16dp gives
            // (400-16-16-8)/2 = 180dp per card. At exactly 700dp the width is halved as is, giving
            // 350dp.
            ThumbsList(
                (if (resultsUiState.width != 700.dp)
                    resultsUiState.width - paddingHorizontalVal - paddingHorizontalVal - horizontalSpacing
                else resultsUiState.width) / 2
            )
        }
    }
    // The same 700dp the card-width check compares against; it is set after assignFrom and before
    // the model is rendered.
    baseScreenModel.SetMaxWidth(700.dp)
    BaseScreen(baseScreenModel)
}
