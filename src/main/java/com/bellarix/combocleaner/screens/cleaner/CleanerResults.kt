/*
 * Renders the cleaner results as a selectable, indented list inside the shared BaseScreen frame,
 * driven by state collected from CleanerStation. The screen builds a BaseScreenModel with a top
 * bar, a bottom bar and the bottom action, then passes BaseScreen a LazyColumn of the flattened
 * result items. Each row is drawn by a local composable. Clicks on a row or an expander are
 * deferred with Run.after, change the item and then call CleanerStation.selectionChanged, so the
 * selected count and bytes in the bottom bar are recomputed. The file-level touchedIdx carries the
 * row behind the first selection to a resize handler, which scrolls that row into view once.
 */
package com.bellarix.combocleaner.screens.cleaner

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.Divider
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.MainActivity
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.paddingHorizontalVal
import com.bellarix.combocleaner.paddingNoAll
import com.bellarix.combocleaner.paddingStart
import com.bellarix.combocleaner.paddingVertical
import com.bellarix.combocleaner.entities.CleanerResultItem
import com.bellarix.combocleaner.entities.screen_models.BaseScreenModel
import com.bellarix.combocleaner.entities.screen_models.BaseScreenUiState
import com.bellarix.combocleaner.enums.ButtonType
import com.bellarix.combocleaner.enums.TextType
import com.bellarix.combocleaner.extensions.toBytesString
import com.bellarix.combocleaner.screens.base.BaseScreen
import com.bellarix.combocleaner.screens.primitives.ButtonModel
import com.bellarix.combocleaner.screens.primitives.CcButton
import com.bellarix.combocleaner.screens.primitives.CcCheckBox
import com.bellarix.combocleaner.screens.primitives.CcRow
import com.bellarix.combocleaner.screens.primitives.CcText
import com.bellarix.combocleaner.stations.CleanerStation
import com.bellarix.combocleaner.utils.DrawableResolver
import com.bellarix.combocleaner.utils.Run
import com.bellarix.combocleaner.enums.PermissionType
import com.bellarix.combocleaner.screens.openBuyScreen
import com.bellarix.combocleaner.screens.Screen
import com.bellarix.combocleaner.stations.PermissionsStation

/**
 * Only values of zero or more count as a pending scroll target; both the initial -3 and the -1
 * written after a scroll mean nothing is pending.
 */
private var touchedIdx = -3

/** Screen listing the cleaner results. */
@Composable
fun CleanerResult() {
    val station = CleanerStation
    val resultsUiState by station.resultsUiState.collectAsState()
    val cleanerUiState by station.cleanerUiState.collectAsState()

    // Makes back handling run once: the flag is set before navigating and nothing in this function
    // clears it, so repeated back presses on this composition do nothing.
    var backPressed by remember { mutableStateOf(false) }

    val backAction: () -> Unit = {
        if (!backPressed) {
            backPressed = true

            val activity = DemoApp.activity

            // The flag is already set even if there is no activity and no navigation happens.
            activity?.navigateBack()
        }
    }

    // System back goes through the same guarded action as the top bar back button.
    BackHandler(true, backAction)

    // Shared with the row composable below, which takes each row's width from its uiState.
    val baseScreenModel = BaseScreenModel()

    @Composable
    fun DisplayCleanerResultItem(item: CleanerResultItem, idx: Int) {
        val mainActivityUiState by MainActivity.mainActivityUiState.collectAsState()
        val screenUiState by baseScreenModel.uiState.collectAsState()
        val cleanerItemUiState by item.uiState.collectAsState()

        if (cleanerItemUiState.emptyItem) {
            // Empty items act as separators, and no divider is drawn when the item is in one of
            // the last two positions. With 10 entries, idx 7 draws one because 9 < 10, but idx 8
            // does not. The count comes from flatResultList, while rows are indexed by flatUiList.
            if (idx + 2 < cleanerUiState.flatResultList.size)
                Divider(modifier = Modifier.width(screenUiState.width))
        }
        else {
            // Debounce flag: further taps are ignored until the deferred selection block below has
            // run and cleared it.
            var itemClicked by remember {
                mutableStateOf(false)
            }

            val rowModifier = Modifier
                .width(screenUiState.width)
                .background(MaterialTheme.colors.background)
                .heightIn(min = 48.dp)
                .clickable(onClickLabel = if (cleanerItemUiState.selected) stringResource(R.string.Deselect) else stringResource(R.string.Select), onClick = {
                    if (!itemClicked) {
                        itemClicked = true

                        Run.after (10) {
                            // If nothing was selected when the block runs, this tap starts a
                            // selection, so its index is recorded for the resize handler to scroll
                            // to.
                            if (resultsUiState.selectedCount == 0)
                                touchedIdx = idx
                            item.changeSelection()
                            // Called after the item toggles, so the station recomputes the count
                            // and bytes from the updated selection.
                            CleanerStation.selectionChanged()
                            itemClicked = false
                        }
                    }
                })

            // Same layout as rowModifier but without the click handler, for rows that cannot be
            // selected.
            val rawModifier = Modifier
                .width(screenUiState.width)
                .background(MaterialTheme.colors.background)
                .heightIn(min = 48.dp)

            val modifier1 = if (!cleanerItemUiState.selectable)
                                rawModifier
                            else
                                rowModifier

            Row(modifier = modifier1, verticalAlignment = Alignment.CenterVertically) {
                // The indent grows with depth: depth 0 gets one paddingHorizontalVal, and depth 2
                // gets three.
                val itemDepth = item.getDepth()

                // indent by depth
                Spacer(modifier = Modifier.width(paddingHorizontalVal * (itemDepth + 1)))

                // A positive resource id wins; otherwise the literal title text is shown.
                val title = if (cleanerItemUiState.titleResId > 0) {
                                stringResource(cleanerItemUiState.titleResId)
                            }
                            else {
                                cleanerItemUiState.title
                            }

                if (cleanerItemUiState.selectable) {
                    // The checkbox gets no change handler of its own; the whole row's clickable
                    // does the toggling.
                    CcCheckBox(cleanerItemUiState.selected, null, modifier = Modifier.padding(paddingVertical))

                    Column(modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .padding(paddingStart)) {

                        // Locked items get a Premium button beside the title that opens the buy
                        // screen, unless the user is premium.
                        if (cleanerItemUiState.locked && !mainActivityUiState.premium) {
                            CcRow({
                                // Top-level rows are cut to one line with an ellipsis, while
                                // deeper rows may wrap to ten lines.
                                CcText(text = title, type =  TextType.PRIMARY_16_600, align = TextAlign.Start, maxLines = if (itemDepth < 1) 1 else 10, overflow = if (itemDepth < 1) TextOverflow.Ellipsis else TextOverflow.Visible)

                                CcButton(model = ButtonModel(ButtonType.BUY, stringResource(R.string.Premium), TextType.BUY_BTN_12_400, paddingStart) {
                                    openBuyScreen()
                                })
                            }, true)
                        } else {
                            CcText(text = title, type =  TextType.PRIMARY_16_600, align = TextAlign.Start, maxLines = if (itemDepth < 1) 1 else 10, overflow = if (itemDepth < 1) TextOverflow.Ellipsis else TextOverflow.Visible)
                        }

                        Row {
                            // With no second description part, only the first is shown, in bold
                            // when the item is selected. Otherwise the parts appear as "d0/d1"
                            // with an optional " - d2/d3", where the first part of each pair is
                            // bold only when selSize is above zero.
                            if (cleanerItemUiState.descriptionItem1 == "") {
                                CcText(text = cleanerItemUiState.descriptionItem0, type =  if (cleanerItemUiState.selected) TextType.MINOR_14_600 else TextType.MINOR_14_300, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            }
                            else
                            {
                                CcText(text = cleanerItemUiState.descriptionItem0 + "/", type =  if (cleanerItemUiState.selSize > 0) TextType.MINOR_14_600 else TextType.MINOR_14_300, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                CcText(text = cleanerItemUiState.descriptionItem1, type =  TextType.MINOR_14_600, maxLines = 1, overflow = TextOverflow.Ellipsis)

                                if (cleanerItemUiState.descriptionItem2 != "") {
                                    CcText(text = " - " + cleanerItemUiState.descriptionItem2 + "/", type =  if (cleanerItemUiState.selSize > 0) TextType.MINOR_14_600 else TextType.MINOR_14_300, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                    CcText(text = cleanerItemUiState.descriptionItem3, type =  TextType.MINOR_14_600, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                }
                            }
                        }
                    }

                    // enable expander
                    if (cleanerItemUiState.expandable) {
                        // A 48dp expander whose content description joins Collapse or Expand with
                        // the title, so each row's expander reads differently to accessibility
                        // services.
                        Image(
                            painterResource(DrawableResolver.getDrawable(if (cleanerItemUiState.expanded) R.drawable.ic_arrow_up else R.drawable.ic_arrow_down)),
                            (if (cleanerItemUiState.expanded) stringResource(R.string.Collapse) else stringResource(R.string.Expand)) + " " + title,
                            modifier = Modifier
                                .size(48.dp)
                                .clickable {
                                    Run.after (10) {
                                        // The station is notified after the item handles the
                                        // click, as with selection.
                                        item.clicked()
                                        CleanerStation.selectionChanged()
                                    }
                                },
                            contentScale = ContentScale.Inside
                        )
                    }
                }
                else {
                    // Rows that cannot be selected show only their title as a one-line caption,
                    // with no checkbox.
                    CcText(text = title, type = TextType.MINOR_14_400, modifier = Modifier
                        .padding(paddingNoAll), maxLines = 1, overflow = TextOverflow.Ellipsis
                       )
                }
            }
        }
    }

    // Bottom bar state: the button is enabled only when something is selected. The info text uses
    // the singular string for exactly one item and the plural string otherwise, including zero.
    baseScreenModel.assignFrom(
        BaseScreenUiState(
            bottomBar = true,
            topText = stringResource(R.string.CleanerResultsTopText),
            topBarBackAction = backAction,
            topBarStartOverAction = {
                CleanerStation.startOver()
            },
            bottomBarButtonEnabled = resultsUiState.selectedCount > 0,
            bottomBarButtonText = station.resultsActionName,
            bottomBarInfoText = if (resultsUiState.selectedCount == 1)
                          stringResource(R.string.ItemSelected, resultsUiState.selectedBytes.toBytesString())
                      else
                          stringResource(R.string.ItemsSelected, resultsUiState.selectedCount, resultsUiState.selectedBytes.toBytesString()),
            bottomBarButtonAction = {
                if (CleanerStation.isHiddenCacheSelected) {
                    // With hidden cache selected, an unpaid selection goes to the buy screen
                    // first. Otherwise clearing needs the ACCESSIBILITY permission.
                    if (CleanerStation.isUnpaidActionSelected) {
                        openBuyScreen()
                    }
                    else {
                        val permissionsStation = PermissionsStation

                        if (permissionsStation.isTypeGranted(PermissionType.ACCESSIBILITY)) {
                            CleanerStation.clear()
                        }
                        else {
                            // Clearing is not started from this branch; the request carries the
                            // cleaner screen route.
                            permissionsStation.requestPermissions(arrayOf(PermissionType.ACCESSIBILITY), Screen.CleanerScreen.route) {

                            }
                        }
                    }
                }
                else {
                    // Clears directly when no hidden cache item is selected, with no permission
                    // check.
                    CleanerStation.clear()
                }
            }
        )
    ) {
        val coroutineScope = rememberCoroutineScope()

        val contentModifier = Modifier
            .fillMaxSize()
            .padding(paddingNoAll)
            .onSizeChanged {
                // once the list is resized, scroll the first touched item into view
                if (touchedIdx >= 0) {
                    // Runs only while a target is pending. With an empty list lastOrNull is null
                    // and the Int.MAX_VALUE fallback fails the test, so the target stays pending.
                    val lastVisibleItem = cleanerUiState.listState.layoutInfo.visibleItemsInfo.lastOrNull()
                    // Scrolls only when the touched row is at or below the last visible item's
                    // index minus one, meaning it sits at the bottom edge or is hidden. Otherwise
                    // the target stays pending for the next resize.
                    if ((lastVisibleItem?.index ?: Int.MAX_VALUE) <= touchedIdx + 1) {
                        val scrollToIndex = touchedIdx
                        // Cleared before the delay, so resizes during the 500 wait cannot schedule
                        // a second scroll.
                        touchedIdx = -1
                        Run.after(500) {
                            coroutineScope.launch {
                                // A negative offset of the viewport height minus the last item's
                                // size puts the row at the bottom. For a 1000px height and a 120px
                                // item the offset is -880, so the row's top lands 880px down.
                                cleanerUiState.listState.animateScrollToItem(scrollToIndex, -it.height + (lastVisibleItem?.size ?: 0))
                            }
                        }
                    }
                }
            }

        LazyColumn(modifier = contentModifier, state = cleanerUiState.listState, horizontalAlignment = Alignment.CenterHorizontally) {
            // Rows come from flatUiList, and the index is passed for the divider test and for
            // touchedIdx.
            items(cleanerUiState.flatUiList.size) {
                DisplayCleanerResultItem(
                    cleanerUiState.flatUiList[it],
                    it
                )
            }
        }
    }

    // Set after assignFrom and before BaseScreen draws, so the frame's width is capped at 700dp.
    baseScreenModel.SetMaxWidth(700.dp)
    BaseScreen(baseScreenModel)
}
