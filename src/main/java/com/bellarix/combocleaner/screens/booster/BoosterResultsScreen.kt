/*
 * Shows booster results as a swipeable pager with one page per BoosterTabs value, each page
 * listing BoosterStation.sortedList items with a checkbox, or a switch on the notifications tab.
 * Tab clicks animate the pager by whole page widths taken from the measured list size. The first
 * selection in a tab records a row index, and a later layout pass of that list scrolls to it. The
 * top and bottom bars are set up through a BaseScreenModel that BaseScreen renders; the bottom
 * button clears the selection, asks for accessibility permission or opens the buy screen,
 * depending on premium status and permission.
 */
package com.bellarix.combocleaner.screens.booster

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.MaterialTheme
import androidx.compose.material.ScrollableTabRow
import androidx.compose.material.Tab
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
import androidx.compose.ui.platform.LocalConfiguration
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
import com.bellarix.combocleaner.entities.screen_models.BaseScreenModel
import com.bellarix.combocleaner.entities.screen_models.BaseScreenUiState
import com.bellarix.combocleaner.enums.BoosterTabs
import com.bellarix.combocleaner.enums.CcOrientation
import com.bellarix.combocleaner.enums.PermissionType
import com.bellarix.combocleaner.enums.TextType
import com.bellarix.combocleaner.paddingAll
import com.bellarix.combocleaner.paddingHorizontal
import com.bellarix.combocleaner.paddingNoAll
import com.bellarix.combocleaner.paddingNoVertical
import com.bellarix.combocleaner.paddingSlimVertical
import com.bellarix.combocleaner.screens.Screen
import com.bellarix.combocleaner.screens.base.BaseScreen
import com.bellarix.combocleaner.screens.openBuyScreen
import com.bellarix.combocleaner.screens.primitives.CCSwitch
import com.bellarix.combocleaner.screens.primitives.CcCheckBox
import com.bellarix.combocleaner.screens.primitives.CcPackageIcon
import com.bellarix.combocleaner.screens.primitives.CcText
import com.bellarix.combocleaner.screens.primitives.NoResults
import com.bellarix.combocleaner.stations.BoosterStation
import com.bellarix.combocleaner.stations.PermissionsStation
import com.bellarix.combocleaner.tabHeader
import com.bellarix.combocleaner.utils.DrawableResolver
import com.bellarix.combocleaner.utils.Run
import kotlinx.coroutines.launch

// Index of the list item to scroll to after the first selection, -1 when there is none.
private var touchedIdx = -1

// Size of a tab page; its width is the distance the pager scrolls per tab.
private var pageSize by mutableStateOf(IntSize(0, 0))

@OptIn(ExperimentalPagerApi::class)
@Composable
fun BoosterResultsScreen() {
  // Remembered guard so that repeated back presses or top-bar back taps call navigateBack at most
  // once while this screen stays composed.
  var backPressed by remember { mutableStateOf(false) }
  val mActivityState by MainActivity.mainActivityUiState.collectAsState()
  val resultsUiState by BoosterStation.resultsUiState.collectAsState()
  val boosterUiState by BoosterStation.boosterUiState.collectAsState()
  // Shared by the system BackHandler and the top bar's back action, so both paths go through the
  // same one-shot guard.
  val action = {
    if (!backPressed) {
      backPressed = true
      DemoApp.activity?.navigateBack()
    }
  }

  // Pages are indexed by BoosterTabs.value, so the pager starts on the station's active tab, and
  // fromInt maps a page back to its tab.
  val pagerState = rememberPagerState(boosterUiState.activeTab.value)

  val coroutineScope = rememberCoroutineScope()

  // The distance is the page difference minus the current fractional offset, times the page width;
  // e.g. on page 0 at offset 0.3 with width 1080 px, tapping tab 2 scrolls (2 - 0 - 0.3) * 1080 =
  // 1836 px.
  val tabClicked: (BoosterTabs) -> Unit = { tab ->
    val scrollBy =
        (tab.value - pagerState.currentPage - pagerState.currentPageOffset) * pageSize.width

    coroutineScope.launch {
      pagerState.animateScrollBy(scrollBy, tween(durationMillis = 125, easing = LinearEasing))
    }
  }

  BackHandler(true, action)
  // Filled by assignFrom and SetMaxWidth below before it is passed to BaseScreen; its uiState
  // width sizes the tab row and list rows.
  val baseScreenModel = BaseScreenModel()
  val mainActivityUiState by MainActivity.mainActivityUiState.collectAsState()

  @Composable
  fun TabContent(tab: BoosterTabs) {
    val uiState by baseScreenModel.uiState.collectAsState()
    // Empty lists fall through to the NoResults message instead of a LazyColumn.
    val bItems = BoosterStation.sortedList(tab)

    if (bItems.isNotEmpty()) {
      LazyColumn(
          modifier =
              Modifier.fillMaxSize()
                  .padding(paddingNoAll)
                  .onSizeChanged { pageSize = it }
                  .onGloballyPositioned {
                    // Runs on every layout pass but acts only while a pending index is set.
                    if (touchedIdx >= 0) {
                      // Each tab must have an entry in listStateMap; the non-null assertion throws
                      // otherwise.
                      val listState = boosterUiState.listStateMap[tab]!!
                      val lastVisibleItem = listState.layoutInfo.visibleItemsInfo.lastOrNull()
                      // Scrolls only when the touched row is the last or second-to-last visible
                      // item or lies below it, or when no item is visible yet (the elvis gives
                      // Int.MAX_VALUE, which always passes).
                      if ((lastVisibleItem?.index ?: Int.MAX_VALUE) <= touchedIdx + 1) {
                        val scrollToIndex = touchedIdx
                        // Cleared before the delayed scroll is queued, so later layout passes do
                        // not queue it again.
                        touchedIdx = -1
                        Run.after(500L) {
                          coroutineScope.launch {
                            // The offset is minus the list height plus the last visible item's
                            // height; e.g. a 1000 px list and an 80 px item give -920.
                            boosterUiState.listStateMap[tab]!!.animateScrollToItem(
                                scrollToIndex, -it.size.height + (lastVisibleItem?.size ?: 0))
                          }
                        }
                      }
                    }
                  },
          state = boosterUiState.listStateMap[tab]!!,
          horizontalAlignment = Alignment.CenterHorizontally,
      ) {
        // This header occupies list index 0, so the row for bItems[idx] sits at list index idx +
        // 1, which is the value stored in touchedIdx.
        item {
          CcText(
              stringResource(tab.descriptionResId),
              TextType.MINOR_14_300,
              Modifier.width(uiState.width).padding(paddingAll),
              align = TextAlign.Center,
              maxLines = 6)
        }

        itemsIndexed(bItems) { idx, it ->
          val appUiState by it.uiState.collectAsState()
          // Only the first selection, made while nothing is selected, records a scroll target.
          // clickAction then toggles the item for this tab, and selectionChanged lets the station
          // update the counts read below.
          val selAction = {
            if (resultsUiState.selectedCount == 0) {
              touchedIdx = idx + 1
            }

            it.clickAction(tab)
            BoosterStation.selectionChanged()
          }

          Row(
              modifier =
                  Modifier.clickable(
                          onClickLabel =
                              stringResource(
                                  if (if (tab == BoosterTabs.NOTIFICATIONS)
                                      appUiState.notificationsDisabled
                                  else appUiState.selected)
                                      R.string.Deactivate
                                  else R.string.Activate),
                          onClick = { selAction() })
                      .width(uiState.width)
                      .padding(paddingHorizontal),
              horizontalArrangement = Arrangement.SpaceAround) {
                Box {
                  CcPackageIcon(
                      appUiState, null, Modifier.padding(paddingSlimVertical).size(48.dp))
                  // An item with an empty title gets the no-icon drawable drawn over its package
                  // icon in the same Box.
                  if (appUiState.title.isEmpty()) {
                    Image(
                        painterResource(DrawableResolver.getDrawable(R.drawable.ic_no_icon)),
                        null,
                        Modifier.padding(paddingSlimVertical).size(48.dp))
                  }
                }

                Column(
                    modifier =
                        Modifier.fillMaxWidth(1f)
                            .weight(1f)
                            .align(Alignment.CenterVertically)
                            .padding(paddingNoVertical)) {
                      // An empty title is replaced by a red warning string followed by the item's
                      // orgTitle; otherwise the title is shown in the primary style.
                      CcText(
                          if (appUiState.title.isEmpty()) {
                            stringResource(R.string.SuspiciousAppPossiblyMalware) +
                                " " +
                                it.orgTitle
                          } else {
                            appUiState.title
                          },
                          if (appUiState.title.isEmpty()) {
                            TextType.RED_16_500
                          } else {
                            TextType.PRIMARY_16_600
                          },
                          align = TextAlign.Start,
                          maxLines = 2,
                      )
                      CcText(
                          BoosterStation.getItemInfo(it, tab),
                          if (mActivityState.orientation != CcOrientation.LANDSCAPE) {
                            TextType.DESCRIPTION_13_300
                          } else {
                            TextType.SECONDARY_14_300
                          },
                          align = TextAlign.Start,
                          maxLines = 3,
                      )
                    }

                // The notifications tab shows a switch bound to notificationsDisabled, and the
                // other tabs show a checkbox bound to selected.
                if (tab == BoosterTabs.NOTIFICATIONS) {
                  CCSwitch(
                      appUiState.notificationsDisabled,
                      null,
                      Modifier.align(Alignment.CenterVertically))
                } else {
                  CcCheckBox(
                      appUiState.selected, null, Modifier.align(Alignment.CenterVertically))
                }
              }
        }
      }
    } else {
      NoResults(stringResource(R.string.NoAppsToClose))
    }
  }

  val title = stringResource(R.string.Booster)
  // The bottom button is enabled only when at least one item is selected and the pager is not on
  // the notifications page.
  val actionEnabled =
      resultsUiState.selectedCount > 0 &&
          pagerState.currentPage != BoosterTabs.NOTIFICATIONS.value
  // One selected item uses the singular string; any other count, zero included, uses the plural
  // string formatted with the count.
  val actionTitle =
      if (resultsUiState.selectedCount == 1) stringResource(R.string.AppSelectedNoBytes)
      else stringResource(R.string.AppsSelectedNoBytes, resultsUiState.selectedCount)
  // The notifications page gets an empty button label. Elsewhere the label is singular or plural
  // by count, with the Premium string appended in parentheses for non-premium users.
  val actionSubTitle =
      if (pagerState.currentPage == BoosterTabs.NOTIFICATIONS.value) ""
      else {
        val closeTitle =
            if (resultsUiState.selectedCount == 1) stringResource(R.string.CloseApp)
            else stringResource(R.string.CloseApps)

        if (!mainActivityUiState.premium) {
          closeTitle + " (" + stringResource(R.string.Premium) + ")"
        } else {
          closeTitle
        }
      }

  // Rebuilt on each recomposition, so the bar texts and enabled state follow the current selection
  // count, page and premium flag.
  baseScreenModel.assignFrom(
      BaseScreenUiState(
          topBar = true,
          topText = title,
          topBarBackAction = action,
          topBarStartOverAction = { BoosterStation.startOver() },
          bottomBarButtonEnabled = actionEnabled,
          bottomBar = true,
          bottomBarInfoText = actionTitle,
          bottomBarButtonText = actionSubTitle,
          bottomBarButtonAction = {
            if (mainActivityUiState.premium) {
              // Premium users clear only once accessibility permission is granted. Without it, a
              // request is raised with the booster route and an empty callback, so nothing clears
              // in this tap.
              if (PermissionsStation.isTypeGranted(PermissionType.ACCESSIBILITY)) {
                BoosterStation.clear()
              } else {
                PermissionsStation.requestPermissions(
                    arrayOf(PermissionType.ACCESSIBILITY), Screen.BoosterScreen.route) {}
              }
            } else {
              // Non-premium users are sent to the purchase screen whatever the permission state.
              openBuyScreen()
            }
          },
      )) {
        val uiState by baseScreenModel.uiState.collectAsState()
        val screenWidth = LocalConfiguration.current.screenWidthDp

        Column(
            modifier = Modifier.fillMaxWidth(1f),
            horizontalAlignment = Alignment.CenterHorizontally) {
              // Called during composition, so the station's active tab is resynced with the pager
              // page on every recomposition of this column.
              BoosterStation.activeTabChanged(BoosterTabs.fromInt(pagerState.currentPage))
              val currentPage = pagerState.currentPage

              ScrollableTabRow(
                  selectedTabIndex = currentPage,
                  modifier = Modifier.width(uiState.width),
                  backgroundColor = Color.Transparent,
                  contentColor = MaterialTheme.colors.tabHeader,
                  edgePadding = 0.dp) {
                    // Tabs come from titleMap in its iteration order, and each one is matched to
                    // the pager by its key's value rather than its position.
                    BoosterTabs.titleMap.forEach {
                      Tab(
                          selected = pagerState.currentPage == it.key.value,
                          onClick = { tabClicked(it.key) },
                          modifier = Modifier.height(48.dp)) {
                            CcText(
                                stringResource(it.value),
                                if (it.key.value == pagerState.currentPage)
                                    TextType.TAB_HEADER_16_500
                                else TextType.DESCRIPTION_16_500,
                                Modifier.padding(4.dp)
                                    .widthIn(50.dp, (screenWidth / 1.5).dp)
                                    .padding(start = 20.dp, end = 20.dp),
                                maxLines = 2)
                          }
                    }
                  }

              // The page count equals the number of BoosterTabs values, which relies on fromInt
              // resolving every index from 0 to count - 1.
              HorizontalPager(
                  count = BoosterTabs.values().size,
                  modifier = Modifier.fillMaxSize(),
                  state = pagerState) { page ->
                    TabContent(BoosterTabs.fromInt(page))
                  }
            }
      }

  // Caps the width reported in uiState at 700 dp; the tab row and each list row use that width.
  baseScreenModel.SetMaxWidth(700.dp)
  BaseScreen(baseScreenModel)
}
