/*
 * Shows the installed apps in a tab row over a horizontal pager, one list per UninstallerTabs
 * value, and lets the user select apps and remove them. Item lists, per-tab list states and
 * selection totals come from InstalledAppsStation flows collected as Compose state. Each tap flips
 * item.selected and calls selectionChanged, and the collected totals then drive the bottom bar
 * text and button. The tab row and the pager share one pager state, and the current page is pushed
 * back to the station on every composition. Two top-level variables carry state across pages:
 * touchedIdx, a pending scroll target, and pageSize, the measured page size used when a tab is
 * clicked.
 */
package com.bellarix.combocleaner.screens.uninstaller

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Tab
import androidx.compose.material.TabRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.google.accompanist.pager.ExperimentalPagerApi
import com.google.accompanist.pager.HorizontalPager
import com.google.accompanist.pager.rememberPagerState
import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.MainActivity
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.entities.CcAlertDialogModel
import com.bellarix.combocleaner.entities.screen_models.BaseScreenModel
import com.bellarix.combocleaner.entities.screen_models.BaseScreenUiState
import com.bellarix.combocleaner.enums.CcOrientation
import com.bellarix.combocleaner.enums.TextType
import com.bellarix.combocleaner.enums.UninstallerTabs
import com.bellarix.combocleaner.extensions.toBytesString
import com.bellarix.combocleaner.paddingHorizontal
import com.bellarix.combocleaner.paddingNoVertical
import com.bellarix.combocleaner.paddingSlimVertical
import com.bellarix.combocleaner.paddingTop
import com.bellarix.combocleaner.screens.base.BaseScreen
import com.bellarix.combocleaner.screens.primitives.CcCheckBox
import com.bellarix.combocleaner.screens.primitives.CcPackageIcon
import com.bellarix.combocleaner.screens.primitives.CcText
import com.bellarix.combocleaner.screens.primitives.NoResults
import com.bellarix.combocleaner.stations.InstalledAppsStation
import com.bellarix.combocleaner.tabHeader
import com.bellarix.combocleaner.utils.DrawableResolver
import com.bellarix.combocleaner.utils.Run
import com.bellarix.combocleaner.utils.ToastHelper
import kotlinx.coroutines.launch

@OptIn(ExperimentalPagerApi::class)
@Composable
fun UninstallerResultsScreen() {
    // Read only for the orientation, which picks the style of each item's second text line.
    val activityModel = MainActivity.mainActivityUiState.collectAsState()
    val station = InstalledAppsStation
    val resultsModel = station.resultsUiState.collectAsState()
    val uiState = station.installedAppsUiState.collectAsState()
    // Once set, later back presses do nothing, since nothing in this screen resets it and remember
    // keeps it across recompositions.
    var cancelWarn by remember { mutableStateOf(false) }
    val action = {
        if (!cancelWarn) {
            cancelWarn = true
            DemoApp.activity?.navigateBack()
        }
    }
    // Back is always intercepted here, and the same action is also given to BaseScreenUiState
    // below, so both back paths share the one guard.
    BackHandler(true, action)
    // A new model is built on each composition and filled by assignFrom before BaseScreen receives
    // it.
    val model = BaseScreenModel()
    // The tab's integer value is used as the page index, and fromInt turns pages back into tabs,
    // so tab values must run from 0 to count - 1.
    val tabState = rememberPagerState(uiState.value.activeTab.value)
    val scope = rememberCoroutineScope()

    // Renders one page, and listStateMap[tabs]!! requires the station to hold a list state for
    // every tab.
    @Composable
    fun TabContent(tabs: UninstallerTabs) {
        val screenUiState = model.uiState.collectAsState()
        val iItems = InstalledAppsStation.sortedList(tabs)
        if (iItems.isNotEmpty()) {
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingTop)
                    .onSizeChanged { pageSize = it }
                    .onGloballyPositioned {
                        // Scrolls the first touched item up when it sits at the bottom of the list
                        if (touchedIdx >= 0) {
                            // Example: with touchedIdx 20 and last visible index 20, 20 <= 21, so
                            // the scroll is scheduled. If the last visible index is 30, nothing
                            // happens and touchedIdx stays set for a later layout pass.
                            val lastVisibleItem =
                                uiState.value.listStateMap[tabs]!!.layoutInfo.visibleItemsInfo.lastOrNull()
                            // With no visible items, the null falls back to Int.MAX_VALUE, so the
                            // check fails.
                            if ((lastVisibleItem?.index ?: Int.MAX_VALUE) <= touchedIdx + 1) {
                                val scrollToIndex = touchedIdx
                                // Cleared before the delay so later layout passes do not schedule
                                // the same scroll again.
                                touchedIdx = -1
                                // The scroll waits 500 ms through Run.after and then runs in the
                                // remembered scope, because animateScrollToItem suspends.
                                Run.after(500L) {
                                    scope.launch {
                                        // A negative offset places the item's top that far below
                                        // the list's top. With a height of 1000 px and a last
                                        // visible item of 80 px, the offset is -920, so an 80 px
                                        // item ends flush with the bottom edge.
                                        uiState.value.listStateMap[tabs]!!.animateScrollToItem(
                                            scrollToIndex,
                                            -it.size.height + (lastVisibleItem?.size ?: 0)
                                        )
                                    }
                                }
                            }
                        }
                    },
                state = uiState.value.listStateMap[tabs]!!,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // idx is the item's index in the sorted list, the same index the LazyColumn and
                // visibleItemsInfo use, so it can be stored in touchedIdx.
                itemsIndexed(iItems) { idx, item ->
                    val itemState = item.uiState.collectAsState()
                    val clickSelect = {
                        if (item.system) {
                            // System apps can never become selected: the tap shows a toast and
                            // forces selected to false.
                            ToastHelper.showToast(R.string.UninstallerKeepsSystemSafe)
                            item.selected = false
                        } else {
                            // Only the first selection, made while the count is still 0, records
                            // touchedIdx. selectionChanged lets the station recompute the totals
                            // read by the bottom bar.
                            val selectAct = {
                                if (resultsModel.value.selectedCount == 0) touchedIdx = idx
                                item.selected = !itemState.value.selected
                                InstalledAppsStation.selectionChanged()
                            }
                            // Selecting this app's own package needs confirmation through the
                            // alert, and cancelling keeps it unselected. Deselecting it, or any
                            // other app, toggles at once.
                            if (itemState.value.packageName == DemoApp.packageName() && !itemState.value.selected)
                                DemoApp.activity?.updateAlertModel(
                                    CcAlertDialogModel(
                                        true,
                                        DemoApp.getResString(R.string.UninstallComboCleaner),
                                        DemoApp.getResString(R.string.UninstallComboCleanerDescription),
                                        cancelTitle = DemoApp.getResString(R.string.Back),
                                        acceptTitle = DemoApp.getResString(R.string.UninstallComboCleanerAcceptTitle),
                                        cancelAction = {
                                            item.selected = false
                                        },
                                        acceptAction = selectAct,
                                    )
                                )
                            else selectAct()
                        }
                    }
                    // The whole row is the click target, and its accessibility label names the
                    // action the tap will take.
                    Row(
                        modifier = Modifier
                            .clickable(
                                onClickLabel = stringResource(
                                    if (itemState.value.selected) R.string.Deselect else R.string.Select
                                )
                            ) { clickSelect() }
                            .width(screenUiState.value.width)
                            .padding(paddingHorizontal),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The Box stacks the fallback image on top of the package icon at the same
                        // 48 dp size.
                        Box {
                            CcPackageIcon(
                                itemState.value,
                                null,
                                Modifier
                                    .padding(paddingSlimVertical)
                                    .size(48.dp)
                            )
                            // An empty title marks the entry as suspicious; the text below then
                            // turns red and prefixes the warning string to orgTitle.
                            if (itemState.value.title == "")
                                Image(
                                    painter = painterResource(id = DrawableResolver.getDrawable(R.drawable.ic_no_icon)),
                                    contentDescription = null,
                                    modifier = Modifier
                                        .padding(paddingSlimVertical)
                                        .size(48.dp)
                                )
                        }

                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .weight(1f)
                                .align(Alignment.CenterVertically)
                                .padding(paddingNoVertical)
                        ) {
                            CcText(
                                text =
                                if (itemState.value.title == "")
                                    "${stringResource(R.string.SuspiciousAppPossiblyMalware)} ${item.orgTitle}"
                                else itemState.value.title,
                                type =
                                if (itemState.value.title == "") TextType.RED_16_500
                                else TextType.PRIMARY_16_600,
                                align = TextAlign.Start,
                                maxLines = 3
                            )
                            // The info text is chosen per tab by the station and limited to one
                            // line.
                            CcText(
                                text = InstalledAppsStation.getItemInfo(item, tabs),
                                type = if (activityModel.value.orientation != CcOrientation.LANDSCAPE) TextType.DESCRIPTION_13_300
                                else TextType.SECONDARY_14_300,
                                align = TextAlign.Start,
                                maxLines = 1
                            )
                        }
                        // The checkbox gets a null callback, so all toggling goes through the
                        // Row's click.
                        CcCheckBox(itemState.value.selected, null, Modifier.align(Alignment.CenterVertically))
                    }
                }
            }
        } else {
            // A tab whose sorted list is empty shows a message instead of a list, and such a page
            // never updates pageSize.
            NoResults(stringResource(R.string.NoAppsToUninstall))
        }
    }

    // The bottom bar appears only while at least one app is selected. A count of exactly 1 picks
    // the singular strings, and any other count picks the plural ones; for example, 3 apps use
    // AppsSelected with 3 and the formatted byte total.
    model.assignFrom(
        BaseScreenUiState(
            true,
            stringResource(station.titleResId),
            action,
            { InstalledAppsStation.startOver() },
            bottomBar = resultsModel.value.selectedCount > 0,
            bottomBarInfoText = if (resultsModel.value.selectedCount == 1) stringResource(
                R.string.AppSelected,
                resultsModel.value.selectedBytes.toBytesString()
            )
            else stringResource(
                R.string.AppsSelected,
                resultsModel.value.selectedCount,
                resultsModel.value.selectedBytes.toBytesString()
            ),
            bottomBarButtonText =
            if (resultsModel.value.selectedCount == 1) stringResource(R.string.RemoveApp)
            else stringResource(R.string.RemoveApps),
            bottomBarButtonAction = { Run.launch { InstalledAppsStation.uninstallSelected() } },
        ),
        content = {
            val screenUiState = model.uiState.collectAsState()
            val tabChangeAction = { it: UninstallerTabs ->
                val scrollBy = (it.value - tabState.currentPage - tabState.currentPageOffset) * pageSize.width
                scope.launch {
                    // Scrolling by pixels over a 125 ms tween lets a click also finish a drag that
                    // is partly done.
                    tabState.animateScrollBy(scrollBy, tween(125, 0, FastOutLinearInEasing))
                }
                Unit
            }
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Runs on every composition, so the station's active tab tracks the page and the
                // pager reopens on it when it is created again.
                InstalledAppsStation.setActiveTab(UninstallerTabs.fromInt(tabState.currentPage))
                TabRow(
                    selectedTabIndex = tabState.currentPage,
                    modifier = Modifier.width(screenUiState.value.width),
                    backgroundColor = Color.Transparent,
                    contentColor = MaterialTheme.colors.tabHeader
                ) {
                    // Tab order follows the map's iteration order, while selection compares
                    // against currentPage, so this order must match the tab values.
                    UninstallerTabs.map.forEach {
                        Tab(
                            selected = tabState.currentPage == it.key.value,
                            onClick = {
                                tabChangeAction(it.key)
                            },
                            modifier = Modifier.height(48.dp)
                        ) {
                            CcText(
                                text = stringResource(it.value),
                                type = if (it.key.value == tabState.currentPage) TextType.TAB_HEADER_16_500 else TextType.DESCRIPTION_16_500,
                                modifier = Modifier.padding(4.dp)
                            )
                        }
                    }
                }
                // The page count comes from the enum size, so each UninstallerTabs value gets
                // exactly one page.
                HorizontalPager(
                    count = UninstallerTabs.values().size,
                    modifier = Modifier.fillMaxSize(),
                    state = tabState,
                ) { index ->
                    TabContent(UninstallerTabs.fromInt(index))
                }
            }
        }
    )
    // Caps the content width at 700 dp; the rows and the TabRow read it back through the model's
    // width.
    model.SetMaxWidth(700.dp)
    BaseScreen(model)
}

/**
 * -1 means no scroll is pending. Being top level, it is shared by all tabs and keeps its value
 * after the screen leaves composition.
 */
var touchedIdx = -1

/**
 * Held as snapshot state, so the tab-click handler always reads the latest measured size; it stays
 * IntSize.Zero until a list has been measured.
 */
private var pageSize by androidx.compose.runtime.mutableStateOf(IntSize.Zero)
