/*
 * Shows the similar-image results as a vertical list of groups, each a horizontal strip of
 * thumbnail cells with a size label and a checkbox. MediaResultsSimilarScreen first writes cell
 * sizes and click labels into file-level vars, then hands bar settings and content to
 * BaseScreenModel. SimItemsList and SimilarGroupRow read SimilarImageStation's flows and hide
 * anything marked deleted. Tapping a footer toggles selection through the station, and the first
 * selection may scroll the list so the touched row stays in view. Scroll position is written back
 * to the station on dispose and read again when the list is next created.
 */
package com.bellarix.combocleaner.screens.media

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.blue
import com.bellarix.combocleaner.fontScale
import com.bellarix.combocleaner.paddingNoAll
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
import com.bellarix.combocleaner.screens.primitives.CcThumb
import com.bellarix.combocleaner.screens.primitives.LazyColumnNoScrollJumping
import com.bellarix.combocleaner.screens.primitives.CcText
import com.bellarix.combocleaner.stations.MediaStation
import com.bellarix.combocleaner.stations.StationBase
import com.bellarix.combocleaner.stations.media.SimilarImageStation
import com.bellarix.combocleaner.utils.Run
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Row index of the last tap that may need a scroll; selAction sets it and resets it to -1 once a
 * scroll is launched.
 */
internal var touchedRowIdx: Int = -3

/**
 * Read by SimItem; MediaResultsSimilarScreen overwrites all four on each of its compositions,
 * before SimItemsList composes the cells.
 */
private var cellWidth = 203.dp
private var imgSize = 203.dp
private var cellHeight = 249.dp
private var cellPadding = 4.dp

/**
 * Click labels, empty until the LaunchedEffect in MediaResultsSimilarScreen loads them; as plain
 * vars, setting them does not by itself cause recomposition.
 */
private var tapToSelectText = ""
private var tapToDeselectText = ""
private var tapToPreviewText = ""

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun SimItemsList(width: Dp) {
    val uiState by SimilarImageStation.baseImageUiState.collectAsState()
    val scope = rememberCoroutineScope()
    // The starting index and offset come from the station, so coming back to this screen reopens
    // the list where it was left.
    val listState = rememberLazyListState(
        uiState.scrollIndex,
        uiState.scrollOffset
    )

    // Saves the position on leaving composition; this is the value the list state above starts
    // from next time.
    DisposableEffect(Unit) {
        onDispose {
            SimilarImageStation.setScrollData(
                listState.firstVisibleItemIndex,
                listState.firstVisibleItemScrollOffset
            )
        }
    }

    // Groups whose own file is marked deleted are dropped before indexing, so every index below
    // refers to this filtered list.
    val listData =
        uiState.items.filter { !it.uiState.value.deleted }

    LazyColumnNoScrollJumping(
        modifier = Modifier
            .fillMaxWidth()
            .padding(paddingNoAll),
        state = listState,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Keys add "_sim" to the file id so animateItemPlacement can follow each group as others
        // are removed; every row has content type 1.
        items(
            listData.size,
            { index -> "${listData[index].id}_sim" },
            { 1 }
        ) { index ->
            SimilarGroupRow(listData[index], width, Modifier.animateItemPlacement()) {
                // Passes the index in listData, which is the same index the LazyColumn and
                // scrollToItem use.
                selAction(index, listState, scope)
            }
        }
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun SimilarGroupRow(
    file: MediaFile,
    width: Dp,
    modifier: Modifier,
    selAction: () -> Unit
) {
    // Collected so the tap callback reads the current selectedCount.
    val results by SimilarImageStation.resultsUiState.collectAsState()
    // Only the group's not-deleted similar images are shown in the row.
    val similars = file.similarImages.filter { !it.uiState.value.deleted }

    LazyRow(modifier.width(width)) {
        // Keys use a "_group" suffix and content type 2, apart from the outer list's rows.
        items(
            similars,
            { item -> "${item.id}_group" },
            { 2 }) {
            it.apply {
                SimItem(
                    file = it,
                    modifier = Modifier.animateItemPlacement(),
                    selAction = {
                        val firstSel = results.selectedCount == 0
                        SimilarImageStation.selectItem(it, !it.uiState.value.selected)
                        if (firstSel) {
                            // firstSel is read before selectItem changes the count, so only a tap
                            // that takes the count from 0 to 1 gets here; that is also when the
                            // screen starts showing its bottom bar. The outer scroll callback runs
                            // 100 ms later.
                            Run.after(100) {
                                selAction()
                            }
                        }
                    }
                )
            }
        }
    }
}

// After a delay, scrolls back to the touched row if it is at or below the last visible row,
// so that the row ends at the bottom of the viewport.
private val selAction: (index: Int, listState: LazyListState, scope: CoroutineScope) -> Unit =
    { idx, listState, scope ->
        touchedRowIdx = idx
        Run.after(500) {
            // With no visible items this is Int.MAX_VALUE, so the test below fails and nothing
            // scrolls.
            val lastIndex = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: Int.MAX_VALUE
            // For example, with row 7 last visible, tapping row 7 scrolls, while tapping row 5
            // leaves the list alone.
            if (lastIndex <= touchedRowIdx) {
                // Places the touched row's bottom edge at the bottom of the viewport.
                // For example, a 2000 px viewport with a last item 250 px tall gives -1750.
                val offset =
                    listState.layoutInfo.viewportSize.height * (-1) + (listState.layoutInfo.visibleItemsInfo.lastOrNull()?.size ?: 0)
                // Kept in a local because the coroutine runs later and another tap may change the
                // shared var first.
                val lastTouched = touchedRowIdx
                touchedRowIdx = -1
                scope.launch {
                    listState.scrollToItem(lastTouched, offset)
                }
            }
        }
    }

@Composable
private fun SimItem(
    file: MediaFile,
    modifier: Modifier,
    selAction: () -> Unit
) {
    // Collected so the border and checkbox follow this file's selection state.
    val uiState by file.uiState.collectAsState()

    // Unselected cells get a 0 dp border, and the inner 2 dp padding is applied either way, so the
    // thumbnail keeps the same place whether the cell is selected or not.
    Box(
        modifier
            .size(cellWidth, cellHeight)
            .padding(cellPadding)
            .border(
                if (uiState.selected) 2.dp else 0.dp,
                if (uiState.selected) MaterialTheme.colors.blue else Color.Unspecified,
                RoundedCornerShape(2.dp)
            )
            .padding(2.dp)
    ) {
        // sizePx is imgSize in pixels at the current density; for example, 128 dp at density 2.0
        // gives 256.
        CcThumb(
            file,
            sizePx = with(LocalDensity.current) { imgSize.toPx() }.toInt(),
            contentDescription = file.name,
            modifier = modifier
                .align(Alignment.TopCenter)
                .size(imgSize)
                .clickable(onClickLabel = tapToPreviewText) {
                    // Sets the preview item on the active station only if there is one, then
                    // switches to the preview screen in both cases.
                    MediaStation.activeStation?.setPreviewItem(file)
                    MediaStation.setPreviewScreen(true)
                }
                .aspectRatio(1f)
                .clip(RoundedCornerShape(1.dp)),
            ContentScale.Crop
        )

        // The 48 dp footer is the selection target, while taps on the thumbnail above open the
        // preview.
        Row(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(48.dp)
                .clickable(onClickLabel = if (uiState.selected) tapToDeselectText else tapToSelectText) { selAction() }
                .background(MaterialTheme.colors.background),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // File size text, with the spacer pushing the checkbox to the right edge.
            Text(file.bytesString)
            Spacer(Modifier.weight(1f))
            CcCheckBox(uiState.selected, null)
        }
    }
}

@Composable
fun MediaResultsSimilarScreen() {
    // Typed as StationBase<*> for the shared flows and title, while the list composables read
    // SimilarImageStation directly.
    val stationObject: StationBase<*> = SimilarImageStation

    val baseUiState by stationObject.baseUiState.collectAsState()
    val results by stationObject.resultsUiState.collectAsState()

    // For example, with portrait_only true and fontScale 1.2, cellWidth becomes 168 dp, imgSize
    // 153.6 dp and cellHeight 225.6 dp.
    cellWidth = (if (DemoApp.getResBool(R.bool.portrait_only)) 140.dp else 200.dp) * fontScale
    imgSize = (if (DemoApp.getResBool(R.bool.portrait_only)) 128.dp else 188.dp) * fontScale
    // The test is negated here: 248 dp applies when portrait_only is false and 188 dp when it is
    // true.
    cellHeight = (if (!DemoApp.getResBool(R.bool.portrait_only)) 248.dp else 188.dp) * fontScale
    cellPadding = 4.dp * fontScale

    // Back does nothing while the station is CLEANING; otherwise it clears the active media
    // station.
    val backAction = {
        if (baseUiState.status != StationStatus.CLEANING)
            MediaStation.setActiveMediaStation(MediaStationType.NONE)
    }

    // Runs once when the screen enters composition and fills the click labels used by SimItem.
    LaunchedEffect(Unit) {
        tapToDeselectText = DemoApp.getResString(R.string.Deselect)
        tapToSelectText = DemoApp.getResString(R.string.Select)
        tapToPreviewText = DemoApp.getResString(R.string.Preview)
    }

    // Always enabled, so system back goes through the same guarded action as the top bar.
    BackHandler(true) { backAction() }

    BaseScreenModel().apply {
        // The bottom bar shows only while something is selected; exactly one selection uses the
        // singular strings, and any other count uses the plural ones.
        assignFrom(
            BaseScreenUiState(
                topBar = true,
                topText = stringResource(stationObject.titleResId),
                topBarBackAction = backAction,
                bottomBar = results.selectedCount > 0,
                bottomBarInfoText = if (results.selectedCount == 1)
                    stringResource(
                        R.string.ImageSelected,
                        results.selectedBytes.toBytesString()
                    )
                else
                    stringResource(
                        R.string.ImagesSelected,
                        results.selectedCount,
                        results.selectedBytes.toBytesString()
                    ),
                bottomBarButtonText = if (results.selectedCount == 1)
                    stringResource(R.string.DeleteSelectedPhoto)
                else
                    stringResource(R.string.DeleteSelectedPhotos),
                bottomBarButtonAction = { MediaStation.clear() }
            )
        ) {
            // The model's width sets both the info row and each group's LazyRow.
            val screenUiState by uiState.collectAsState()
            Column(Modifier.fillMaxSize()) {
                Row(
                    Modifier
                        .width(screenUiState.width)
                        .height(IntrinsicSize.Min)
                        .padding(paddingNoVertical)
                ) {
                    CcText(
                        text = baseUiState.resultInfo,
                        type = TextType.SECONDARY_14_400,
                        maxLines = 1
                    )
                }

                // Every group row is given this width, and its cells scroll horizontally inside
                // it.
                SimItemsList(screenUiState.width)
            }
        }

        SetMaxWidth(700.dp)

        // Draws the screen from the model configured above.
        BaseScreen(this)
    }
}
