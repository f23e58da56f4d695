/*
 * Builds the main dashboard screen in Jetpack Compose. A scaffold with a top bar and a side drawer
 * wraps the content: memory and RAM usage circles, a three-by-two grid of station tiles, a chat
 * panel and a button that starts the combined scan. Tiles, gauges and the scaffold each collect a
 * StateFlow with collectAsState (DeviceInfo, a station's baseUiState, MainActivity's state), so a
 * new value redraws only the pieces that read it. Two top-level mutable states are shared by all
 * tiles: a title text size written by the installed-apps tile, and a ratio that scales the VPN
 * tile's status line to match. checkNavigation runs outside composition and chooses which route
 * the activity opens, based on its notification fields and launch intent.
 */
package com.bellarix.combocleaner.screens

import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material.DrawerValue
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Scaffold
import androidx.compose.material.TopAppBar
import androidx.compose.material.rememberScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.MainActivity
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.orange
import com.bellarix.combocleaner.paddingAll
import com.bellarix.combocleaner.paddingHorizontal
import com.bellarix.combocleaner.paddingHorizontalVal
import com.bellarix.combocleaner.paddingNoAll
import com.bellarix.combocleaner.paddingNoVertical
import com.bellarix.combocleaner.paddingSlimVal
import com.bellarix.combocleaner.paddingSlimVertical
import com.bellarix.combocleaner.paddingStart
import com.bellarix.combocleaner.paddingSuperSlimVal
import com.bellarix.combocleaner.paddingVertical
import com.bellarix.combocleaner.progress
import com.bellarix.combocleaner.progressBackground
import com.bellarix.combocleaner.progressBlue
import com.bellarix.combocleaner.progressPurple
import com.bellarix.combocleaner.red
import com.bellarix.combocleaner.canvases.CircularProgress
import com.bellarix.combocleaner.enums.ButtonType
import com.bellarix.combocleaner.enums.CcOrientation
import com.bellarix.combocleaner.enums.StationStatus
import com.bellarix.combocleaner.enums.TextType
import com.bellarix.combocleaner.enums.getFontSize
import com.bellarix.combocleaner.extensions.toBytesString
import com.bellarix.combocleaner.screens.aiChat.AiChatPanel
import com.bellarix.combocleaner.screens.primitives.ButtonModel
import com.bellarix.combocleaner.screens.primitives.CcButton
import com.bellarix.combocleaner.screens.primitives.CcText
import com.bellarix.combocleaner.stations.AntivirusStation
import com.bellarix.combocleaner.stations.BoosterStation
import com.bellarix.combocleaner.stations.CleanerStation
import com.bellarix.combocleaner.stations.ComboStation
import com.bellarix.combocleaner.stations.IStation
import com.bellarix.combocleaner.stations.InstalledAppsStation
import com.bellarix.combocleaner.stations.MediaStation
import com.bellarix.combocleaner.stations.VpnStation
import com.bellarix.combocleaner.utils.DeviceInfo
import com.bellarix.combocleaner.utils.DrawableResolver
import com.bellarix.combocleaner.utils.Run
import kotlin.math.min
import kotlinx.coroutines.launch

var i: Int = 0

val nullableTextUnit: TextUnit? = null // Explicitly declare as null with correct type

/**
 * Shared by every station tile's title. It starts as null and is reset to null when each tile
 * first enters composition. Only the installed-apps tile writes a real size into it, and all six
 * tile titles pass it to CcText as textSize.
 */
var textSizeBoardStationBox: TextUnit? by mutableStateOf<TextUnit?>(nullableTextUnit)

/**
 * Ratio of the installed-apps title's reported size to its text type's font size. It stays 1.0
 * until that tile reports a size, and the VPN tile multiplies its status text size by it.
 */
var textSizeCofVpnStatus: Float by mutableFloatStateOf(1.0f)

/**
 * Lays out the six stations in three rows of two. Every row and every tile has weight 1, so the
 * rows split the height left after the two paddingSlimVal spacers equally, and each tile takes
 * half of a row's width minus one spacer. The overall size comes from the caller's modifier.
 */
@Composable
fun DashBoardButtonsBox(
    orientation: CcOrientation,
    internetAvailable: Boolean,
    modifier: Modifier
){
    Column(modifier = modifier) {

        Row(modifier = Modifier.weight(1f)) {
            DashBoardStationBox(AntivirusStation, modifier = Modifier.weight(1f), orientation = orientation, internetAvailable = internetAvailable)
            Spacer(modifier = Modifier.width(paddingSlimVal))
            DashBoardStationBox(VpnStation, modifier = Modifier.weight(1f), orientation = orientation, internetAvailable = internetAvailable)
        }
        Spacer(modifier = Modifier.height(paddingSlimVal))
        Row(modifier = Modifier.weight(1f)) {
            DashBoardStationBox(CleanerStation, modifier = Modifier.weight(1f), orientation = orientation, internetAvailable = internetAvailable)
            Spacer(modifier = Modifier.width(paddingSlimVal))
            DashBoardStationBox(InstalledAppsStation, modifier = Modifier.weight(1f), orientation = orientation, internetAvailable = internetAvailable)
        }
        Spacer(modifier = Modifier.height(paddingSlimVal))
        Row(modifier = Modifier.weight(1f)) {
            DashBoardStationBox(MediaStation, modifier = Modifier.weight(1f), orientation = orientation, internetAvailable = internetAvailable)
            Spacer(modifier = Modifier.width(paddingSlimVal))
            DashBoardStationBox(BoosterStation, modifier = Modifier.weight(1f), orientation = orientation, internetAvailable = internetAvailable)
        }
    }
}

/**
 * Shows one usage gauge: a title, a CircularProgress ring drawn at the given size with the used
 * amount inside, and a total line below. Landscape uses the larger text types and paddingVertical;
 * every other orientation uses the smaller types and paddingSlimVertical.
 */
@Composable
fun DashBoardDeviceInfo(
    title: String,
    progress: Double,
    total: Long,
    used: Long,
    size: Float,
    color: Color,
    orientation: CcOrientation
) {

    // Merging descendants turns the title, the used value and the total into a single
    // accessibility node.
    Column(modifier = Modifier.semantics(mergeDescendants = true, properties = DashBoardDeviceInfoEmptySemantics)) {

        CcText(
            text = title,
            type = if(orientation != CcOrientation.LANDSCAPE) TextType.MINOR_14_400 else TextType.MINOR_20_400,
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .padding(
                    if(orientation != CcOrientation.LANDSCAPE)
                        paddingSlimVertical
                    else paddingVertical
                ))

        // progress, size and color go straight to CircularProgress. The used-bytes text is drawn
        // inside the ring and can wrap to two lines.
        CircularProgress(progress, size, color) {

            CcText(
                text = used.toBytesString(),
                type = if(orientation != CcOrientation.LANDSCAPE) TextType.SECONDARY_17_400 else TextType.SECONDARY_24_400,
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .padding(paddingNoVertical),
                maxLines = 2,
            )
        }

        // A total of 1000 bytes or less gives an empty line instead of a label. For example, a
        // total of 1000 shows nothing, while 1001 shows the Total label with the toBytesString
        // form.
        val freeTxt = if (total > 1000L) "${stringResource(R.string.Total)}: ${total.toBytesString()}" else ""

        CcText(
            text = freeTxt,
            type = if(orientation != CcOrientation.LANDSCAPE) TextType.MINOR_14_400 else TextType.MINOR_20_400,
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .padding(
                    if(orientation != CcOrientation.LANDSCAPE)
                        paddingSlimVertical
                    else
                        paddingVertical
                ),
            maxLines = 1,
        )
    }
}

/**
 * Places the memory and RAM gauges side by side. Both gauges use the circle size measured from the
 * memory column, so the two rings stay the same size.
 */
@Composable
fun DashBoardDeviceInfoRow(orientation: CcOrientation) {

    // Stays 0 until the first layout pass reports the memory column's size. Both gauges then
    // recompose with the measured value.
    var circleSize by remember { mutableFloatStateOf(0f) }

    val deviceInfo by DeviceInfo.deviceInfoUiState.collectAsState()

    val density = LocalDensity.current.density

    Row (modifier = Modifier) {
        // Outside landscape, weight-1 spacers at both ends pull the gauges inward. In portrait the
        // weights total 1 + 4 + 0.8 + 4 + 1 = 10.8, so each gauge column gets about 37% of the
        // row. In landscape they total 4 + 0.8 + 4 = 8.8, about 45% each.
        if(orientation != CcOrientation.LANDSCAPE){
            Spacer(Modifier.Companion.weight(1f))
        }
        Column(
            modifier = Modifier.Companion
                .weight(4f)
                .onGloballyPositioned {
                    // circle size in dp, taken from the smaller side of the column
                    val newSize = min(it.size.width, it.size.height) / density
                    // Writing only when the value changes avoids a state write, and the
                    // recomposition it would trigger, on every layout pass.
                    if (newSize != circleSize) {
                        circleSize = newSize
                    }
                }
        ) {
            DashBoardDeviceInfo(
                stringResource(R.string.Memory),
                deviceInfo.progressMem,
                deviceInfo.totalMem,
                deviceInfo.usedMem,
                circleSize,
                MaterialTheme.colors.progressBlue,
                orientation

            )
        }

        // BOOK widens the middle gap to 1.9. With its end spacers the weights total 11.9, which
        // leaves each gauge about 34% of the row.
        Spacer(Modifier.Companion.weight(if(orientation == CcOrientation.BOOK) 1.9f else 0.8f))

        Column(
            modifier = Modifier.Companion
                .weight(4f)
        ) {
            DashBoardDeviceInfo(
                stringResource(R.string.RAM),
                deviceInfo.progressRam,
                deviceInfo.totalRam,
                deviceInfo.usedRam,
                circleSize,
                MaterialTheme.colors.progressPurple,
                orientation
            )
        }
        if(orientation != CcOrientation.LANDSCAPE){
            Spacer(Modifier.Companion.weight(1f))
        }
    }
}

/**
 * Draws one clickable station tile: the static icon and title, plus one status overlay picked by
 * the first matching branch below. The VPN tile always takes the first branch, so it never shows
 * the result badge, check icon or progress bar the other tiles use. The antivirus tile's
 * no-internet branches come before the check and progress branches, so while it reports noInternet
 * it shows neither of those.
 */
@Composable
fun DashBoardStationBox(
    station: IStation,
    modifier: Modifier,
    orientation: CcOrientation,
    internetAvailable: Boolean
){

    val me = station

    // The tile recomposes on every change of the station's baseUiState.
    val uiState by me.baseUiState.collectAsState()

    // Tapping the VPN tile calls openVpn instead of navigating. Every other tile navigates to its
    // screenRoute, and nothing happens when DemoApp.activity is null.
    Card(
        modifier = modifier
            .clickable (onClickLabel = stringResource(R.string.Open), onClick = {
                if (me is VpnStation){
                    me.openVpn()
                }
                else{
                    DemoApp.activity?.navigate(me.screenRoute)
                }
            }),
        elevation = 8.dp
    ){

        Box(modifier = Modifier.padding(0.dp)){

            // Only the installed-apps tile passes true here, so its title is the one whose size is
            // shared with all the others.
            DashBoardStationBoxStatics(me.icon, me.titleResId, me == InstalledAppsStation, if(orientation != CcOrientation.LANDSCAPE) TextType.SECONDARY_15_400 else TextType.SECONDARY_20_400)

            if(me == VpnStation){

                // Before FINISHED, the VPN tile shows no icon and an empty status line. Once
                // FINISHED, extraBoolean chooses between a check icon with the Installed text and
                // an orange like badge with the Recommended text.
                if (uiState.status == StationStatus.FINISHED) {
                    if (uiState.extraBoolean) {
                        Image(
                            painter = painterResource(DrawableResolver.getDrawable(R.drawable.ic_check)),
                            contentDescription = null,
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .padding(5.dp)
                                .size(if (orientation != CcOrientation.LANDSCAPE) 20.dp else 30.dp)
                        )
                    } else {
                        Box(
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .padding(
                                    horizontal = if (orientation != CcOrientation.LANDSCAPE) 2.dp else 4.dp,
                                    vertical = if (orientation != CcOrientation.LANDSCAPE) 2.dp else 4.dp
                                )
                                .size(if (orientation != CcOrientation.LANDSCAPE) 24.dp else 30.dp)
                                .background(MaterialTheme.colors.orange, RoundedCornerShape(3.dp))
                        ) {
                            Image(
                                painter = painterResource(DrawableResolver.getDrawable(R.drawable.ic_like)),
                                contentDescription = null,
                                modifier = Modifier
                                    .align(Alignment.Center)
                                    .size(if (orientation != CcOrientation.LANDSCAPE) 12.dp else 18.dp)
                            )
                        }
                    }
                }

                val recomText = if(uiState.status == StationStatus.FINISHED){
                    if (uiState.extraBoolean) stringResource(R.string.Installed) else stringResource(R.string.Recommended)
                }
                else ""

                val type = if(orientation != CcOrientation.LANDSCAPE) TextType.SECONDARY_11_400 else TextType.SECONDARY_13_400
                // The font size is multiplied by textSizeCofVpnStatus. For example, a ratio of 0.8
                // turns a 10sp size into 8sp, which keeps the status line in proportion to the
                // shrunk titles.
                val fontSize = type.getFontSize()

                CcText(
                    text = recomText,
                    type = type,
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(start = 0.dp, top = 0.dp, end = 0.dp, bottom = paddingSuperSlimVal),
                    maxLines = 1,
                    textSize = fontSize * textSizeCofVpnStatus
                )
            }
            else if (uiState.status == StationStatus.RESULTS && uiState.resultInfo != "" && uiState.cleanedCount == 0){

                // This branch needs a RESULTS status, a non-empty resultInfo and a cleanedCount of
                // 0. The badge shows resultInfo itself, in red for the antivirus tile and orange
                // for the rest.
                val color = if(me == AntivirusStation) MaterialTheme.colors.red else MaterialTheme.colors.orange

                // defaultMinSize keeps the badge square for short texts, while longer resultInfo
                // strings widen it, with 5dp of padding on each side.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(
                            horizontal = if (orientation != CcOrientation.LANDSCAPE) 2.dp else 4.dp,
                            vertical = if (orientation != CcOrientation.LANDSCAPE) 2.dp else 4.dp
                        )
                        .defaultMinSize(
                            minWidth = if (orientation != CcOrientation.LANDSCAPE) 24.dp else 30.dp,
                            minHeight = if (orientation != CcOrientation.LANDSCAPE) 24.dp else 30.dp
                        )
                        .background(color, RoundedCornerShape(3.dp))
                        .padding(horizontal = 5.dp, vertical = 0.dp)
                ) {
                    val type = if (me == AntivirusStation){ if(orientation != CcOrientation.LANDSCAPE) TextType.RED_BOX_12_400 else TextType.RED_BOX_16_500}
                        else { if(orientation != CcOrientation.LANDSCAPE) TextType.BUY_BTN_12_400 else TextType.BUY_BTN_16_500}

                    CcText(
                        text = uiState.resultInfo,
                        type = type,
                        modifier = Modifier.align(Alignment.Center)
                    )
                }
            }
            else if (me == AntivirusStation && uiState.noInternet && !internetAvailable){
                // Reached only for the antivirus tile when noInternet is set and the device
                // reports no connection. If noInternet is set but internetAvailable is true, the
                // next branch runs and shows nothing.
                Image(
                    painter = painterResource(DrawableResolver.getDrawable(R.drawable.ic_no_internet)),
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(5.dp)
                        .size(if (orientation != CcOrientation.LANDSCAPE) 20.dp else 30.dp)
                )
            }
            else if (me == AntivirusStation && uiState.noInternet){
                // no indicator
            }
            else if (uiState.status != StationStatus.CLEANING && uiState.status != StationStatus.STARTED){

                // && binds tighter than ||, so the check icon shows in four cases: FINISHED with
                // an empty resultInfo, EMPTY_RESULT, IDLE with a non-empty resultInfo, or RESULTS
                // with at least one item cleaned. For example, IDLE with an empty resultInfo shows
                // nothing, and so does FINISHED with a non-empty resultInfo.
                if (uiState.resultInfo == "" && uiState.status == StationStatus.FINISHED
                    || uiState.status == StationStatus.EMPTY_RESULT
                    || uiState.resultInfo != "" && uiState.status == StationStatus.IDLE
                    || uiState.status == StationStatus.RESULTS && uiState.cleanedCount > 0) {
                    Image(
                        painter = painterResource(DrawableResolver.getDrawable(R.drawable.ic_check)),
                        contentDescription = null,
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(5.dp)
                            .size(if (orientation != CcOrientation.LANDSCAPE) 20.dp else 30.dp)
                    )
                }
            }
            else {

                // Reached only for STARTED or CLEANING. Each new progress value animates linearly
                // over 500ms from the value currently shown, so a jump from 0.2 to 0.6 slides
                // instead of snapping.
                val value by animateFloatAsState(
                    uiState.progress.toFloat(),
                    tween(durationMillis = 500, easing = LinearEasing)
                )

                // The bar sits at the bottom of the tile, under the icon and title, inset by
                // paddingSlimVal on every side.
                LinearProgressIndicator(
                    value,
                    Modifier
                        .padding(horizontal = paddingSlimVal, vertical = paddingSlimVal)
                        .fillMaxWidth()
                        .align(Alignment.BottomCenter)
                        .clip(RoundedCornerShape(5.dp)),
                    color = MaterialTheme.colors.progress,
                    backgroundColor = MaterialTheme.colors.progressBackground
                )
            }
        }
    }
}

/**
 * The icon-and-title body shared by every tile. Spacers of weight 1 sit above the icon, between
 * icon and title, and below the title, and the icon has weight 3. That gives the icon half of the
 * height the title leaves free.
 */
@Composable
fun DashBoardStationBoxStatics(
    iconResId: Int,
    titleResId: Int,
    updateTextSize: Boolean,
    textType: TextType
){

    // Keyed on Unit, so it runs once when a tile body enters composition. It clears the shared
    // size back to null so that a size reported in an earlier composition is not reused.
    LaunchedEffect(Unit) {

        textSizeBoardStationBox = nullableTextUnit
    }

    Column(
        modifier = Modifier.Companion
            .padding(horizontal = 4.dp, vertical = 4.dp)
            .fillMaxSize(),
        verticalArrangement = Arrangement.Center
    ){

        Spacer(Modifier.weight(1f))

        Image(
            painter = painterResource(iconResId),
            contentDescription = null,
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .weight(3f)
        )

        Spacer(Modifier.weight(1f))

        CcText(
            text = stringResource(titleResId),
            type = textType,
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .padding(paddingNoAll),
            maxLines = 1,
            textSize = textSizeBoardStationBox,
            textSizeChanged = { newSize: TextUnit ->
                // the shared title size also scales the VPN status text
                if (updateTextSize) {
                    // Only the tile created with updateTextSize stores the size. For example, a
                    // reported 12sp against a 15sp type gives a ratio of 0.8.
                    textSizeBoardStationBox = newSize
                    textSizeCofVpnStatus = newSize.value / textType.getFontSize().value
                }
            },
        )

        Spacer(Modifier.weight(1f))
    }
}

/**
 * Entry composable of the dashboard. It reads orientation and premium from MainActivity's UI
 * state, passes them to ScaffoldView, and recomposes whenever that state changes.
 */
@Composable
fun Dashboard() {

    val uiState by MainActivity.mainActivityUiState.collectAsState()

    i++

    LaunchedEffect(Unit) {
        // Keyed on Unit, so the startup action is launched once each time Dashboard enters
        // composition, not on every recomposition.
        Run.launch(DashboardStartupAction)
    }

    ScaffoldView(uiState.orientation, uiState.premium)
}

/**
 * Portrait and BOOK stack the gauges, station grid, chat panel and combo button in one column. Any
 * other orientation splits the screen into two equal-weight columns: gauges and grid on the left,
 * chat panel and button on the right. Both layouts apply paddingAll before the scaffold's inner
 * padding.
 */
@Composable
fun DashboardContent(padding: PaddingValues, orientation: CcOrientation, internetAvailable: Boolean){

    if (orientation == CcOrientation.PORTRAIT || orientation == CcOrientation.BOOK) {

        Column(Modifier.fillMaxSize().padding(paddingAll).padding(padding)) {

            DashBoardDeviceInfoRow(orientation)
            // The station grid takes whatever height is left after the storage and RAM circles, the
            // fixed 146dp chat panel and the button, whose height is the padding plus 40dp.
            DashBoardButtonsBox(orientation, internetAvailable, Modifier.weight(1f).padding(start = 0.dp, top =0.dp, end = 0.dp, bottom = paddingHorizontalVal))
            AiChatPanel(Modifier.padding(bottom = paddingHorizontalVal).height(126.dp+20.dp))
            StartComboButton(Modifier.padding(top = paddingHorizontalVal).height(paddingHorizontalVal+40.dp))
        }
    }
    else {

        Row (Modifier.fillMaxSize().padding(paddingAll).padding(padding)){

            Column(Modifier.weight(1f)) {
                DashBoardDeviceInfoRow(orientation)
                DashBoardButtonsBox(orientation, internetAvailable, Modifier.weight(1f).padding(bottom = paddingHorizontalVal))
            }
            Spacer(Modifier.width(paddingHorizontalVal))
            Column(Modifier.weight(1f))
            {
                AiChatPanel(Modifier.padding(bottom = paddingHorizontalVal).height(126.dp+20.dp))
                StartComboButton(Modifier.padding(top = paddingHorizontalVal).height(paddingHorizontalVal+40.dp))
            }
        }
    }
}

/**
 * Hosts the dashboard in a Material Scaffold whose drawer holds SideBarMenu, with the drawer's
 * visible width set by customShape. The back button is always intercepted. With the drawer open it
 * closes the drawer; otherwise it shows the home screen and finishes the activity.
 */
@Composable
fun ScaffoldView(orientation: CcOrientation, premium: Boolean) {

    val scaffoldState = rememberScaffoldState()
    val scope = rememberCoroutineScope()

    // Keyed on scaffoldState, so it restarts only if a new state object is remembered.
    LaunchedEffect(scaffoldState) {
        awaitScaffoldDrawer(scaffoldState)
    }

    BackHandler(true) {
        // currentValue is the drawer's settled position, so a back press while the drawer is still
        // moving follows the state it last settled in.
        if (scaffoldState.drawerState.currentValue == DrawerValue.Open) {
            scope.launch { scaffoldState.drawerState.close() }
        } else {
            // go to the home screen and close the app
            val intent = Intent(Intent.ACTION_MAIN)
            intent.addCategory(Intent.CATEGORY_HOME)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            // With no current activity, this back press does nothing.
            DemoApp.activity?.startActivity(intent)
            DemoApp.activity?.finish()
        }
    }

    // BOOK and LANDSCAPE add 20dp of horizontal padding to the top bar; portrait uses
    // paddingNoAll.
    val topBarPadding = if(orientation != CcOrientation.PORTRAIT) PaddingValues(horizontal = 20.dp, vertical = 2.dp) else paddingNoAll

    // The whole 48dp top bar is the drawer toggle. Its accessibility label changes depending on
    // whether the drawer is currently closed.
    Scaffold(
        scaffoldState = scaffoldState,
        topBar = {
            TopAppBar(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .clickable(
                        onClickLabel = if (scaffoldState.drawerState.currentValue == DrawerValue.Closed)
                            stringResource(R.string.OpenSideMenu)
                        else
                            stringResource(R.string.CloseSideMenu),
                        onClick = DashboardScaffoldToggleAction(scope, scaffoldState)
                    ),
                backgroundColor = MaterialTheme.colors.background,
                elevation = 0.dp,
                contentPadding = topBarPadding,
                content = ScaffoldTopBarAction(premium)
            )
        },
        drawerContent = {
            SideBarMenu(orientation, premium)
        },
        drawerShape = customShape(orientation),
        content = {
            val deviceInfo by DeviceInfo.deviceInfoUiState.collectAsState()

            DashboardContent(it, orientation, deviceInfo.internetAvailable)
        }
    )
}

/**
 * While ComboStation reports STARTED, the button is a bordered loader labelled Scanning. In every
 * other status it is a filled button whose click starts the combo scan through Run.launch.
 */
@Composable
fun StartComboButton(modifier: Modifier) {

    val uiState by ComboStation.baseUiState.collectAsState()

    var comboPressed by remember { mutableStateOf(false) }

    val model =
        if (uiState.status == StationStatus.STARTED){
        ButtonModel (
            ButtonType.BORDERED_LOADER,
            stringResource(R.string.Scanning),
            TextType.BLUE_18_500,
            paddingNoAll,
            StartComboButtonEmptyAction)}

    else ButtonModel(
        ButtonType.FILLED,
        stringResource(R.string.StartComboScan),
        TextType.WHITE_18_500,
        paddingNoAll
    ) {
        if (!comboPressed) {
            comboPressed = true
            Run.launch(StartComboAction)
            comboPressed = false
        }
    }

    CcButton(
        modifier,
        model
    )
}

/**
 * Top bar row: a menu icon, then the app icon, then a weight-1 spacer that pushes the last item to
 * the end. Premium users get a Support text link with a 48dp-high tap area; everyone else gets a
 * button to unlock premium.
 */
@Composable
fun TopBarContent(premium: Boolean) {

    Row {

        Image(
            painter = painterResource(DrawableResolver.getDrawable(R.drawable.ic_menu)),
            contentDescription = null,
            modifier = Modifier
                .padding(paddingStart)
                .align(Alignment.CenterVertically)
                .size(24.dp)
        )

        Spacer(modifier = Modifier.width(15.25f.dp))

        Image(
            painter = painterResource(DrawableResolver.getDrawable(R.drawable.ic_combo_cleaner)),
            contentDescription = null,
            modifier = Modifier
                .size(32.dp)
                .align(Alignment.CenterVertically)
        )

        Spacer(modifier = Modifier.weight(1f))

        if (premium) Box(
            modifier = Modifier
                .height(48.dp)
                .clickable(onClickLabel = stringResource(R.string.Open), onClick = TopBarSupportAction)
                .padding(paddingHorizontal),
            contentAlignment = Alignment.Center
        ) {
            CcText(
                stringResource(R.string.Support),
                type = TextType.LINK_13_400
            )
        }
        else CcButton(
            Modifier
                .align(Alignment.CenterVertically)
                .padding(end = paddingSlimVal),
            ButtonModel(
                ButtonType.BUY,
                stringResource(R.string.UnlockPremium),
                TextType.BUY_BTN_12_400,
                paddingNoAll,
                TopBarBuyAction))
    }
}

/**
 * Runs on the activity returned by DemoApp.activity and does nothing when there is none. A
 * deep route from a notification wins first. Next comes a launch whose intent flags are exactly
 * FLAG_ACTIVITY_CLEAR_TOP. In every other case it navigates to the dashboard.
 */
fun checkNavigation() {

    // With no current activity, there is nothing to navigate.
    val activity = DemoApp.activity ?: return
    // A notification launch with an empty deepRoute does not stop here; it falls through to the
    // intent-flag check.
    if (activity.fromNotification && activity.deepRoute != "") {
        activity.navigate(activity.deepRoute)
        val route = activity.deepRoute
        // The media and cleaner screens also start a scan of their station after navigating.
        if (route == Screen.MediaCleanerScreen.route) {
            MediaStation.scan()
        } else if (route == Screen.CleanerScreen.route) {
            CleanerStation.scan()
        } else if (route == Screen.AntivirusScreen.route) {
            // the antivirus screen starts without a scan
        }
    } else if (activity.intent.flags == Intent.FLAG_ACTIVITY_CLEAR_TOP) {
        // A missing route extra is treated the same as an empty one and leads to the dashboard.
        val route = activity.intent.getStringExtra("route") ?: ""
        if (route != "")  activity.navigate(route)
        else activity.navigate(Screen.Dashboard.route)
        // Replacing the flags means a later call with the same intent no longer matches
        // FLAG_ACTIVITY_CLEAR_TOP, so it skips this branch.
        activity.intent.flags = (Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
    }
    else activity.navigate(Screen.Dashboard.route)
}

/**
 * Returns a rectangle outline used as the drawer shape, so the drawer is clipped to a fixed width
 * measured from the left edge.
 */
@Composable
fun customShape(orientation: CcOrientation): Shape {

    return object : Shape {
        override fun createOutline(
            size: Size, layoutDirection: LayoutDirection, density: Density): Outline {

            // drawer width is capped at 500dp (300dp in portrait)
            var width = (if (orientation != CcOrientation.PORTRAIT) 500f else 300f) * density.density
            // Worked example: in portrait at density 2.75 the cap is 300 × 2.75 = 825px. If the
            // drawer is only 720px wide, the width is cut to 720px, so the rectangle never exceeds
            // the available size.
            if(size.width < width) width = size.width
            // The rectangle always starts at x = 0, whatever the layoutDirection.
            return Outline.Rectangle(Rect(0f, 0f, width, size.height))
        }
    }
}
