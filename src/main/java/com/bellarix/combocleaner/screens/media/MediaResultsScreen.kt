/*
 * Renders the media scan results screen. At the top, a ring shows the share of device memory taken
 * by media, along with the byte size, file count and a scan status line. Below it is a grid of
 * four image stations, each shown as a collage tile. MediaResultsScreen turns MediaStation updates
 * on when the screen enters and off when it leaves, then hands its content to a BaseScreenModel,
 * which picks one of three containers by orientation. The containers share one rule: measure the
 * station texts without constraints and drop to a single column when they are wider than half the
 * screen, which also moves the summary into the grid. All values come from StateFlows on
 * MainActivity, DeviceInfo, MediaStation, MediaWorker and each station, so the UI recomposes
 * whenever any of them emits.
 */
package com.bellarix.combocleaner.screens.media

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.MainActivity
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.canvases.CircularProgress
import com.bellarix.combocleaner.entities.screen_models.BaseScreenModel
import com.bellarix.combocleaner.entities.screen_models.BaseScreenUiState
import com.bellarix.combocleaner.enums.ButtonType
import com.bellarix.combocleaner.enums.CcOrientation
import com.bellarix.combocleaner.enums.TextType
import com.bellarix.combocleaner.extensions.format
import com.bellarix.combocleaner.extensions.toBytesString
import com.bellarix.combocleaner.extensions.toDP
import com.bellarix.combocleaner.paddingAllSlim
import com.bellarix.combocleaner.paddingNoAll
import com.bellarix.combocleaner.paddingNone
import com.bellarix.combocleaner.paddingSlimHorizontal
import com.bellarix.combocleaner.paddingSlimVal
import com.bellarix.combocleaner.progressPurple
import com.bellarix.combocleaner.screens.base.BaseScreen
import com.bellarix.combocleaner.screens.openBuyScreen
import com.bellarix.combocleaner.screens.primitives.ButtonModel
import com.bellarix.combocleaner.screens.primitives.CcButton
import com.bellarix.combocleaner.screens.primitives.CcText
import com.bellarix.combocleaner.screens.primitives.CollageView
import com.bellarix.combocleaner.screens.primitives.LoadingAnimView
import com.bellarix.combocleaner.screens.primitives.MeasureUnconstrainedViewWidth
import com.bellarix.combocleaner.screens.primitives.scrollEnabled
import com.bellarix.combocleaner.stations.MediaStation
import com.bellarix.combocleaner.stations.media.BadQualityImageStation
import com.bellarix.combocleaner.stations.media.BaseImageStation
import com.bellarix.combocleaner.stations.media.BrightImageStation
import com.bellarix.combocleaner.stations.media.OldImageStation
import com.bellarix.combocleaner.stations.media.SimilarImageStation
import com.bellarix.combocleaner.textPrimary
import com.bellarix.combocleaner.textSecondary
import com.bellarix.combocleaner.utils.DeviceInfo
import com.bellarix.combocleaner.utils.Run
import com.bellarix.combocleaner.workers.MediaWorker
import kotlin.math.abs
import kotlin.math.min

/**
 * One grid tile for a station: a square collage with the title and result line under it. A click
 * on a station that is premium while the user is not opens the buy screen. Otherwise it activates
 * the station only when its count is above zero, so a click on an empty station does nothing.
 */
@Composable
fun MediaResultMediaStationItem(
    station: BaseImageStation
) {
    val mainActivityState by MainActivity.mainActivityUiState.collectAsState()
    val baseState by station.baseUiState.collectAsState()
    val baseImageState by station.baseImageUiState.collectAsState()
    val title = stringResource(id = station.titleResId)
    val resultInfo = baseState.resultInfo
    // The suffix keeps its leading space so the spoken text reads "Title info Premium". Unlocked
    // stations get an empty suffix, leaving "Title info".
    val premium = if (!mainActivityState.premium && station.premium) " ${stringResource(id = R.string.Premium)}" else ""


    val descriptionContent = "$title $resultInfo$premium"

    // Merging descendants and then clearing and setting semantics makes the whole tile one
    // accessibility node that reads descriptionContent instead of the child texts one by one.
    val lineModifier = Modifier
        .semantics(mergeDescendants = true) {}
        .clearAndSetSemantics {
            contentDescription = descriptionContent
        }
        .clickable(
            onClickLabel = stringResource(id = R.string.Activate),
            onClick = {
                if (!mainActivityState.premium && station.premium) {
                    openBuyScreen()
                } else {
                    // A zero count means there is nothing to show, so the click is ignored without
                    // navigating.
                    if (baseImageState.count > 0) {
                        val mediaStation = MediaStation
                        // The station object is mapped to its type with stationToType before it is
                        // made active; setPreviewScreen(false) follows that call.
                        mediaStation.setActiveMediaStation(MediaStation.stationToType(station))
                        mediaStation.setPreviewScreen(false)
                    }
                }
            }
        )

    Column(
        modifier = lineModifier
            .padding(paddingAllSlim)
    ) {
        // aspectRatio(1f) makes the collage as tall as the tile is wide, and the clip keeps the
        // collage drawing inside that square.
        Box(
            modifier = Modifier
                .padding(paddingNoAll)
                .aspectRatio(1f)
                .clip(RectangleShape)
        ) {
            CollageView(baseImageState.collageItems)
            // The buy badge appears only on locked stations, at the top-end corner, and opens the
            // same buy screen as a click on the tile.
            if (!mainActivityState.premium && station.premium) {
                Box(
                    modifier = Modifier
                        .align(alignment = Alignment.TopEnd)
                        .padding(5.dp)
                ) {
                    CcButton(
                        model = ButtonModel(
                            ButtonType.BUY,
                            stringResource(id = R.string.Premium),
                            TextType.BUY_BTN_12_400,
                            paddingNoAll,
                            { openBuyScreen() }
                        )
                    )
                }
            }
        }
        StationTextView(
            station = station
        )
    }
}

/**
 * Summary block shared by all containers. The Row reports its laid-out size, and the smaller of
 * width and height in pixels, divided by pixels per dp, becomes the ring size. For example,
 * 1000x600 px at 2.5 px per dp gives 240. The first frame passes 0 until layout reports.
 */
@Composable
private fun MediaResultsFirstItem() {
    val mainActivityState by MainActivity.mainActivityUiState.collectAsState()
    val deviceState by DeviceInfo.deviceInfoUiState.collectAsState()
    val mediaState by MediaStation.mediaUiState.collectAsState()

    // Holds pixels per dp, the px value of 1 dp, rather than a Density object, so dividing pixels
    // by it gives dp.
    val density = with(LocalDensity.current) { 1.dp.toPx() }
    // bSize is a plain local that is reset on each recomposition; only size is state, so only
    // writes to size trigger recomposition.
    var bSize = 0
    val size = remember { mutableFloatStateOf(0f) }

    Column(
        modifier = Modifier
            .padding(paddingNoAll)
            .semantics(mergeDescendants = true) {}
    ) {
        Row(
            modifier = Modifier
                .heightIn(min = if (mainActivityState.orientation != CcOrientation.LANDSCAPE) 200.dp else 300.dp)
                .fillMaxWidth(1.0f)
                .padding(paddingNoAll)
                .onGloballyPositioned { coordinates ->
                    bSize = min(coordinates.size.width, coordinates.size.height)
                    size.floatValue = bSize / density
                }
        ) {
            // This weighted spacer and the matching one after the ring split the free width
            // equally, centring the ring.
            Spacer(modifier = Modifier.weight(1f))

            // Share of the total memory taken by media, shown as 0.01 when it goes over 1
            var usageFloat = mediaState.bytes.toDouble() / deviceState.totalMem
            if (usageFloat > 1.0) usageFloat = 0.01

            // For example, 2 GB of media on a device with 8 GB total gives 0.25, which both fills
            // the ring and feeds the percentage text.
            CircularProgress(
                usageFloat,
                size.floatValue,
                MaterialTheme.colorScheme.progressPurple
            ) {
                // Font sizes scale with the smaller side of the ring's inner area: 12% for the
                // headline values and 5% for the captions. An inner side of 200 gives 24 and 10
                // before toDP is applied.
                val textSize = remember { mutableFloatStateOf(0f) }
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .onGloballyPositioned { coordinates ->
                            textSize.floatValue = min(coordinates.size.width, coordinates.size.height) / density
                        }
                ) {
                    Spacer(modifier = Modifier.weight(1f))

                    Text(
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                        text = "${(usageFloat * 100).format(1)}%",
                        fontSize = (textSize.floatValue * 0.12f).toDP(),
                        fontWeight = FontWeight.W600,
                        color = MaterialTheme.colorScheme.textPrimary
                    )

                    Text(
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                        text = stringResource(id = R.string.UsedByMedia),
                        fontSize = (textSize.floatValue * 0.05f).toDP(),
                        color = MaterialTheme.colorScheme.textSecondary
                    )

                    // The 0.3 weight puts a smaller gap between the two text pairs than the
                    // weight-1 spacers above and below them.
                    Spacer(modifier = Modifier.weight(0.3f))

                    Text(
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                        text = mediaState.bytes.toBytesString(),
                        fontSize = (textSize.floatValue * 0.12f).toDP(),
                        fontWeight = FontWeight.W600,
                        color = MaterialTheme.colorScheme.textPrimary
                    )

                    Text(
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                        text = stringResource(id = R.string.FilesCount, mediaState.count),
                        fontSize = (textSize.floatValue * 0.05f).toDP(),
                        color = MaterialTheme.colorScheme.textSecondary
                    )

                    Spacer(modifier = Modifier.weight(1f))
                }
            }

            Spacer(modifier = Modifier.weight(1f))
        }

        val workerState by MediaWorker.mediaWorkerUiState.collectAsState()

        // The style runs from hiddenDotsCount characters before the end up to the end and uses the
        // background colour, so those characters blend into the background while the string length
        // stays the same. It applies while the worker runs, while not all media has been added, or
        // while results are being fetched.
        val mainText = buildAnnotatedString {
            append(mediaState.resultsScreenText)
            // While the scan runs, the trailing hidden dots get their own colour
            if (workerState.running || !mediaState.allMediaAdded || mediaState.fetchingResults) {
                addStyle(
                    SpanStyle(
                        color = MaterialTheme.colorScheme.background
                    ),
                    start = mediaState.resultsScreenText.length - mediaState.hiddenDotsCount,
                    mediaState.resultsScreenText.length,
                )
            }
        }

        Box(
            modifier = Modifier
                .padding(paddingSlimHorizontal)
                .semantics {
                    // A text length over 13 characters is the only signal read here for an
                    // unfinished scan; the same test below decides whether the spinner is drawn.
                    if (mainText.text.length > 13) {
                        contentDescription = "Media scan in progress"
                    } else {
                        contentDescription = "Media scan is completed"
                    }
                }
        ) {
            // The spinner sits at the start edge, and the text is padded 50 dp on each side so it
            // does not overlap the spinner.
            if (mainText.text.length > 13) {
                LoadingAnimView(
                    size = 30f,
                    modifier = Modifier
                        .align(Alignment.CenterStart)
                        .padding(horizontal = 10.dp)
                )
            }
            CcText(
                text = mainText,
                type = TextType.SECONDARY_14_400,
                modifier = Modifier
                    .fillMaxWidth(1f)
                    .padding(horizontal = 50.dp, vertical = paddingSlimVal),
                align = TextAlign.Center,
                maxLines = 2
            )
        }
    }
}

/**
 * Screen entry point. When it enters composition, it clears the stop flag and then fetches the
 * stations 100 ms later. When it leaves, it sets the flag again. Back handling goes through a
 * one-shot guard so that navigateBack runs at most once.
 */
@Composable
fun MediaResultsScreen() {
    val mainActivityState by MainActivity.mainActivityUiState.collectAsState()
    LaunchedEffect(Unit) {
        // Clearing the stop flag before the delayed fetch means updates are already allowed when
        // fetchMediaStations runs.
        MediaStation.setStopUpdate(false)
        Run.after(100L) {
            MediaStation.fetchMediaStations()
        }
    }
    // With a constant key, onDispose runs only when the screen leaves composition, which is where
    // station updates are stopped.
    DisposableEffect(null) {
        onDispose {
            MediaStation.setStopUpdate(true)
        }
    }

    // The remembered flag makes a second back press, from the system or from the top bar, a no-op
    // once navigation has started. A null activity skips the navigateBack call.
    val backPressed = remember { mutableStateOf(false) }
    val onBack = {
        if (!backPressed.value) {
            backPressed.value = true
            val activity = DemoApp.activity
            activity?.navigateBack()
        }
    }

    // BackHandler is always enabled and routes system back through the same onBack that is handed
    // to the screen state.
    BackHandler(true, onBack)

    val model = BaseScreenModel()
    model.assignFrom(state = BaseScreenUiState(
        true,
        stringResource(id = R.string.MediaResultTopText),
        onBack,
        MediaResultsScreenStartOver
    )) {
        // Landscape and the remaining orientations take their width from the model's state, while
        // portrait fills the available width by itself.
        val screenState by model.uiState.collectAsState()
        when(mainActivityState.orientation) {
            CcOrientation.PORTRAIT -> { MediaResultsStationsContainerPortrait() }
            CcOrientation.LANDSCAPE -> { MediaResultsStationsContainerLandscape(width = screenState.width) }
            else -> { MediaResultsStationsContainerBook(width = screenState.width) }
        }
    }

    // The screen content width is capped at 700 dp before BaseScreen renders the model.
    model.SetMaxWidth(700.dp)

    BaseScreen(model)
}

/**
 * Title and result info, each kept to one line. The containers also use this view as their
 * measurement slot, so the measured width matches what the tiles draw.
 */
@Composable
private fun StationTextView(
    station: BaseImageStation
) {
    val baseState by station.baseUiState.collectAsState()
    CcText(
        text = stringResource(id = station.titleResId),
        type = TextType.PRIMARY_16_600,
        align = TextAlign.Start,
        maxLines = 1
    )
    Row(
        modifier = Modifier
            .height(IntrinsicSize.Min)
    ) {
        CcText(
            text = baseState.resultInfo,
            type = TextType.SECONDARY_14_400,
            maxLines = 1
        )
    }
}

/**
 * Container used for any orientation other than portrait and landscape. It starts at four columns
 * in a width taken from the screen state, centred vertically, and can drop to one column after the
 * text measurement.
 */
@Composable
private fun MediaResultsStationsContainerBook(
    width: Dp
) {
    Column (
        modifier = Modifier
            .fillMaxHeight()
            .width(width)
            .padding(paddingNoAll),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The count starts at four and can only be lowered to one by the callback below; nothing
        // raises it again. While it stays at two or more, the summary sits above the grid.
        val columnCount = remember { mutableIntStateOf(4) }

        if (columnCount.intValue >= 2) {
            MediaResultsFirstItem()
        }

        val stations: List<BaseImageStation> = listOf(
            SimilarImageStation,
            BadQualityImageStation,
            BrightImageStation,
            OldImageStation,
        )

        // screenWidthDp is an Int, so halving it uses integer division: 411 becomes 205.
        val rootScreenWidthDp = LocalConfiguration.current.screenWidthDp

        val measureSlot: @Composable () -> Unit = {
            Column {
                for (station in stations) {
                    StationTextView(station = station)
                }
            }
        }

        // One column when the station texts are wider than half of the screen
        MeasureUnconstrainedViewWidth(
            viewToMeasure = measureSlot,
            callBack = {
                if (abs(rootScreenWidthDp / 2) < it.value && columnCount.intValue > 1) {
                    // For example, on a 411 dp screen with texts measuring 230 dp wide, 205 < 230,
                    // so the grid drops to one column. The check on the current count stops the
                    // state from being written again once it is one.
                    columnCount.intValue = 1
                }
            }
        )

        // Without OpenCV loaded, the grid is replaced by a centred incompatibility message between
        // spacers weighted 0.5 and 1. The summary above still shows while the count is two or
        // more.
        if (DemoApp.openCvLoaded) {
            LazyVerticalGrid(
                modifier = Modifier
                    .scrollEnabled(columnCount.intValue != 2)
                    .padding(paddingNoAll),
                columns = GridCells.Fixed(columnCount.intValue),
                contentPadding = PaddingValues(
                    start = paddingSlimVal,
                    top = paddingNone.dp,
                    end = paddingSlimVal,
                    bottom = paddingSlimVal
                ),
            ) {
                // In single-column mode, the summary becomes the first grid item and scrolls
                // together with the tiles instead of staying fixed above them.
                if (columnCount.intValue == 1) {
                    item {
                        MediaResultsFirstItem()
                    }
                }

                for (station in stations) {
                    item {
                        MediaResultMediaStationItem(station = station)
                    }
                }
            }
        } else {
            Spacer(modifier = Modifier.weight(0.5f))
            CcText(
                text = stringResource(id = R.string.device_not_compatible),
                type = TextType.PRIMARY_24_700,
                align = TextAlign.Center,
                maxLines = 1
            )
            Spacer(modifier = Modifier.weight(1f))
        }
    }
}

/**
 * Landscape container. Its layout, column rule and fallback are the same as the book container's:
 * it starts at four columns in a fixed width, and only the caller differs.
 */
@Composable
private fun MediaResultsStationsContainerLandscape(
    width: Dp,
) {
    Column (
        modifier = Modifier
            .fillMaxHeight()
            .width(width)
            .padding(paddingNoAll),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The four-column start puts all stations in one row beside the 300 dp minimum summary
        // height used in landscape.
        val columnCount = remember { mutableIntStateOf(4) }

        if (columnCount.intValue >= 2) {
            MediaResultsFirstItem()
        }

        val stations: List<BaseImageStation> = listOf(
            SimilarImageStation,
            BadQualityImageStation,
            BrightImageStation,
            OldImageStation,
        )

        val rootScreenWidthDp = LocalConfiguration.current.screenWidthDp

        val measureSlot: @Composable () -> Unit = {
            Column {
                for (station in stations) {
                    StationTextView(station = station)
                }
            }
        }

        // One column when the station texts are wider than half of the screen
        MeasureUnconstrainedViewWidth(
            viewToMeasure = measureSlot,
            callBack = {
                if (abs(rootScreenWidthDp / 2) < it.value && columnCount.intValue > 1) {
                    // Same half-screen test as the book container, so on a 640 dp wide screen,
                    // texts wider than 320 dp switch to one column.
                    columnCount.intValue = 1
                }
            }
        )

        // The OpenCV check gates the grid here exactly as in the other containers.
        if (DemoApp.openCvLoaded) {
            LazyVerticalGrid(
                modifier = Modifier
                    .scrollEnabled(columnCount.intValue != 2)
                    .padding(paddingNoAll),
                columns = GridCells.Fixed(columnCount.intValue),
                contentPadding = PaddingValues(
                    start = paddingSlimVal,
                    top = paddingNone.dp,
                    end = paddingSlimVal,
                    bottom = paddingSlimVal
                ),
            ) {
                if (columnCount.intValue == 1) {
                    item {
                        MediaResultsFirstItem()
                    }
                }

                for (station in stations) {
                    item {
                        MediaResultMediaStationItem(station = station)
                    }
                }
            }
        } else {
            Spacer(modifier = Modifier.weight(0.5f))
            CcText(
                text = stringResource(id = R.string.device_not_compatible),
                type = TextType.PRIMARY_24_700,
                align = TextAlign.Center,
                maxLines = 1
            )
            Spacer(modifier = Modifier.weight(1f))
        }
    }
}

/**
 * Portrait container. It fills the width instead of taking a width from the screen state, is not
 * centred vertically, and starts at two columns, so by default the stations form a 2x2 grid below
 * the summary.
 */
@Composable
private fun MediaResultsStationsContainerPortrait() {
    Column (
        modifier = Modifier
            .fillMaxWidth(1f)
            .padding(paddingNoAll),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Starting at two columns keeps the portrait grid non-scrolling until the text measurement
        // forces a single column.
        val columnCount = remember { mutableIntStateOf(2) }

        if (columnCount.intValue >= 2) {
            MediaResultsFirstItem()
        }

        val stations: List<BaseImageStation> = listOf(
            SimilarImageStation,
            BadQualityImageStation,
            BrightImageStation,
            OldImageStation,
        )

        val rootScreenWidthDp = LocalConfiguration.current.screenWidthDp

        val measureSlot: @Composable () -> Unit = {
            Column {
                for (station in stations) {
                    StationTextView(station = station)
                }
            }
        }

        // One column when the station texts are wider than half of the screen
        MeasureUnconstrainedViewWidth(
            viewToMeasure = measureSlot,
            callBack = {
                if (abs(rootScreenWidthDp / 2) < it.value && columnCount.intValue > 1) {
                    // After this change the grid scrolls again, since the count is no longer two,
                    // and the summary moves inside it.
                    columnCount.intValue = 1
                }
            }
        )

        if (DemoApp.openCvLoaded) {
            LazyVerticalGrid(
                modifier = Modifier
                    .scrollEnabled(columnCount.intValue != 2)
                    .padding(paddingNoAll),
                columns = GridCells.Fixed(columnCount.intValue),
                contentPadding = PaddingValues(
                    start = paddingSlimVal,
                    top = paddingNone.dp,
                    end = paddingSlimVal,
                    bottom = paddingSlimVal
                ),
            ) {
                // This is the only path where the portrait summary is a grid item; at two columns
                // it stays above the grid.
                if (columnCount.intValue == 1) {
                    item {
                        MediaResultsFirstItem()
                    }
                }

                for (station in stations) {
                    item {
                        MediaResultMediaStationItem(station = station)
                    }
                }
            }
        } else {
            // Shown instead of the grid when OpenCV is not loaded; the weighted spacers place the
            // message a little above centre.
            Spacer(modifier = Modifier.weight(0.5f))
            CcText(
                text = stringResource(id = R.string.device_not_compatible),
                type = TextType.PRIMARY_24_700,
                align = TextAlign.Center,
                maxLines = 1
            )
            Spacer(modifier = Modifier.weight(1f))
        }
    }
}
