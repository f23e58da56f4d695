/*
 * Shows a full-screen preview of the active media station's results: a swipeable pager of large
 * images, a details row with a position counter, file name and selection checkbox, and a row of
 * thumbnails. MediaResultsPreviewScreen reads the active station from MediaStation, builds the
 * list of non-deleted items to show, and hands its content to a BaseScreenModel that BaseScreen
 * renders. The pager state links the parts: tapping a thumbnail scrolls the pager, and each change
 * of the pager's current page scrolls the thumbnail row and updates the counter, name and
 * checkbox. Selection changes go through the station's selectItem, and leaving the preview goes
 * through MediaStation.setPreviewScreen(false).
 */
package com.bellarix.combocleaner.screens.media

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

import com.google.accompanist.pager.ExperimentalPagerApi
import com.google.accompanist.pager.HorizontalPager
import com.google.accompanist.pager.rememberPagerState
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.blue
import com.bellarix.combocleaner.paddingAll
import com.bellarix.combocleaner.paddingNoAll
import com.bellarix.combocleaner.paddingVerticalVal
import com.bellarix.combocleaner.entities.MediaFile
import com.bellarix.combocleaner.entities.screen_models.BaseScreenModel
import com.bellarix.combocleaner.entities.screen_models.BaseScreenUiState
import com.bellarix.combocleaner.enums.MediaStationType
import com.bellarix.combocleaner.enums.TextType
import com.bellarix.combocleaner.screens.base.BaseScreen
import com.bellarix.combocleaner.screens.primitives.CcCheckBox
import com.bellarix.combocleaner.screens.primitives.CcImageNew
import com.bellarix.combocleaner.screens.primitives.CcText
import com.bellarix.combocleaner.screens.primitives.CcThumb
import com.bellarix.combocleaner.stations.MediaStation
import com.bellarix.combocleaner.stations.media.SimilarImageStation

import kotlinx.coroutines.launch

/**
 * Draws one square thumbnail for the bottom row; the highlighted item gets a blue 2 dp border, and
 * a tap reports the item back through clickAction.
 */
@Composable
fun MediaPreviewRowItem(
    mediaItem: MediaFile,
    previewItem: Boolean,
    clickAction: (item: MediaFile) -> Unit
) {
    val imageSize = 97.dp
    // CcThumb takes its size in pixels, so the 97 dp side is converted with the current density,
    // for example to 291 px at a density of 3.
    val imageSizePx = with(LocalDensity.current) { imageSize.toPx().toInt() }
    val paddingBorder = 2.dp
    val borderColor = if (previewItem) MaterialTheme.colors.blue else Color.Transparent

    // The 2 dp padding is applied whether or not the border is drawn, so the image keeps the same
    // inner size when the item gains or loses the highlight.
    CcThumb(
        file = mediaItem,
        sizePx = imageSizePx,
        contentDescription = mediaItem.name,
        modifier = Modifier
            .size(imageSize)
            .border(if (previewItem) paddingBorder else 0.dp, borderColor, RoundedCornerShape(paddingBorder))
            .padding(paddingBorder)
            .clickable(onClickLabel = stringResource(R.string.Preview)) {
                clickAction.invoke(mediaItem)
            },
        contentScale = ContentScale.Crop
    )
}

@OptIn(ExperimentalPagerApi::class)
@Composable
fun MediaResultsPreviewScreen() {
    // Collected as state so the screen recomposes when the active station changes; with no active
    // station nothing is drawn.
    val mediaStationUiState by MediaStation.mediaUiState.collectAsState()
    if (mediaStationUiState.activeMediaStation == MediaStationType.NONE) {
        return
    }

    // If the station object itself is missing, the screen also draws nothing.
    val activeStation = MediaStation.activeStation ?: return
    val uiActiveStationState by activeStation.baseImageUiState.collectAsState()
    val screenModel = BaseScreenModel()

    // System back closes the preview in the same way as the top bar's back action.
    BackHandler(enabled = true) {
        MediaStation.setPreviewScreen(previewScreen = false)
    }

    val bottomListState = rememberLazyListState()
    val pagerState = rememberPagerState()
    val scope = rememberCoroutineScope()

    // For the similar-images station the pager shows only the group that contains the current
    // preview item, or nothing if no group is found; other stations show all their items. Deleted
    // items are dropped in both cases, so every index below refers to this filtered list.
    val prevItems = when (activeStation) {
        SimilarImageStation -> {
            SimilarImageStation.getMainItem(item = uiActiveStationState.previewItem)?.similarImages ?: listOf()
        }
        else -> uiActiveStationState.items
    }.filter {
        it.uiState.value.deleted == false
    }

    // The content lambda below becomes the screen body; the top bar shows the station's title, and
    // its back action closes the preview.
    screenModel.assignFrom(
        BaseScreenUiState(
            true,
            topText = stringResource(activeStation.titleResId),
            topBarBackAction = { MediaStation.setPreviewScreen(previewScreen = false) }
        )
    ) {
        // Width of the column in pixels, used later to give the file name the space left in the
        // details row.
        var containerSize by remember { mutableStateOf(IntSize.Zero) }
        Column(
            modifier = Modifier.onSizeChanged { containerSize = it },
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            LaunchedEffect(pagerState) {
                // Starts on the preview item's page; indexOf returns -1 when that item is not in
                // the filtered list, and coerceAtLeast turns this into the first page.
                pagerState.scrollToPage(prevItems.indexOf(uiActiveStationState.previewItem).coerceAtLeast(0))
                // Keeps the current page's thumbnail in view, one item after the row's start
                snapshotFlow { pagerState.currentPage }.collect { page ->
                    try {
                        // For example, page 5 scrolls the row to item 4, so the current thumbnail
                        // sits second; page 0 stays at item 0.
                        bottomListState.scrollToItem(if (page > 0) page - 1 else page)
                    } catch (e: Exception) {
                        // A failed scroll of the bottom list is ignored
                    }
                }
            }

            // Image preview scroller
            HorizontalPager(
                count = prevItems.size,
                modifier = Modifier
                    .padding(paddingNoAll)
                    .fillMaxWidth()
                    .weight(1f, fill = true),
                state = pagerState
            ) {
                // Each page observes its own item's state, so the click label follows the
                // selection.
                val itemState by prevItems[it].uiState.collectAsState()
                CcImageNew(
                    prevItems[it],
                    prevItems[it].name,
                    Modifier
                        .padding(paddingNoAll)
                        .fillMaxWidth()
                        .clickable(
                            onClickLabel = if (itemState.selected) {
                                stringResource(R.string.Deselect)
                            } else {
                                stringResource(R.string.Select)
                            }
                        ) {
                            // Tapping the large image toggles the item's selection through the
                            // station.
                            activeStation.selectItem(item = prevItems[it], selected = !itemState.selected)
                        },
                    ContentScale.Crop,
                    true
                )
            }

            // Image details
            if (prevItems.isEmpty()) return@Column
            // Reached only with a non-empty list, where indexing by currentPage is valid; when
            // nothing is left to show, the details and the bottom row are skipped.
            val prevItemState by prevItems[pagerState.currentPage].uiState.collectAsState()
            Row(
                modifier = Modifier
                    .fillMaxWidth(1f)
                    .padding(paddingNoAll)
                    .clickable(
                        onClickLabel = if (!prevItemState.selected) {
                            stringResource(R.string.Select)
                        } else {
                            stringResource(R.string.Deselect)
                        }
                    ) {
                        // The whole details row acts as the toggle for the current item, which is
                        // why the checkbox below gets no change handler.
                        activeStation.selectItem(
                            item = prevItems[pagerState.currentPage],
                            selected = !prevItemState.selected
                        )
                    },
                verticalAlignment = Alignment.CenterVertically
            ) {
                var text1Width by remember { mutableIntStateOf(0) }
                var textWidth by remember { mutableIntStateOf(30) }
                var checkboxWidth by remember { mutableIntStateOf(0) }
                // Pixels per dp, used to turn measured pixel widths back into dp.
                val density = with(LocalDensity.current) { 1.dp.toPx() }

                // Gives the file name the width left beside the counter and the checkbox
                val withCalculator = {
                    if (text1Width > 0 && checkboxWidth > 0) {
                        // Both widths must be measured first. For example, a 1080 px column, a 120
                        // px counter and a 144 px checkbox at density 3 give (1080 - 120 - 144) /
                        // 3 = 272 dp. Until then the name keeps its starting width of 30 dp.
                        textWidth = ((containerSize.width - text1Width - checkboxWidth) / density).toInt()
                    }
                }

                // Shows a one-based position, for example 3/10 for page 2 of 10 items.
                CcText(
                    text = "${pagerState.currentPage + 1}/${prevItems.size}",
                    type = TextType.SECONDARY_14_400,
                    modifier = Modifier
                        .onGloballyPositioned {
                            // Recomputing only when the width changes avoids writing state on
                            // every layout pass.
                            if (text1Width != it.size.width) {
                                text1Width = it.size.width
                                withCalculator()
                            }
                        }
                        .padding(paddingAll)
                )
                // Right-aligned on a single line, so a long name is cut to the computed width.
                CcText(
                    text = prevItems[pagerState.currentPage].name,
                    type = TextType.SECONDARY_14_400,
                    modifier = Modifier.width(textWidth.dp),
                    align = TextAlign.End,
                    maxLines = 1
                )
                CcCheckBox(
                    prevItemState.selected,
                    null,
                    Modifier
                        .onGloballyPositioned {
                            // A checkbox width is recorded only when its width in dp, less twice
                            // paddingVerticalVal, exceeds 24 and differs from the stored value;
                            // other measurements leave the name width unchanged.
                            if ((it.size.width / density - paddingVerticalVal.value * 2) > 24f &&
                                checkboxWidth != it.size.width
                            ) {
                                checkboxWidth = it.size.width
                                withCalculator()
                            }
                        }
                        .padding(paddingAll)
                )
            }

            // Bottom list
            LazyRow(
                state = bottomListState,
                horizontalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                // Keys each thumbnail by item id, so thumbnails keep their identity when the list
                // changes.
                items(count = prevItems.size, key = { prevItems[it].id }) { idx ->
                    MediaPreviewRowItem(
                        prevItems[idx],
                        idx == pagerState.currentPage,
                        clickAction = {
                            scope.launch {
                                // scrollToPage suspends, so it runs in the screen's coroutine
                                // scope; the resulting page change then scrolls this row through
                                // the snapshotFlow above.
                                pagerState.scrollToPage(idx)
                            }
                        }
                    )
                }
            }
        }
    }

    // The width cap is set on the model before the model is passed to BaseScreen.
    screenModel.SetMaxWidth(700.dp)
    BaseScreen(screenModel)
}
