/*
 * Builds the AI chat screen and its conversation history in Compose, choosing the layout by the
 * orientation in MainActivity.mainActivityUiState. In portrait, a Scaffold holds the top bar,
 * footer, message list and history, with history as a drawer. In any other orientation, a fixed
 * Column shows the top bar, header, message list and footer beside a 250dp history pane, passing a
 * null drawerState so drawer-only controls are left out. AiChatStation.uiState supplies the active
 * conversation and the dated history chunks. Each AiChatConversation has its own uiState flow,
 * which the message list and every history row collect separately.
 */
package com.bellarix.combocleaner.screens.aiChat

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.Divider
import androidx.compose.material.DrawerState
import androidx.compose.material.DrawerValue
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Scaffold
import androidx.compose.material.rememberDrawerState
import androidx.compose.material.rememberScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.MainActivity
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.paddingAll
import com.bellarix.combocleaner.paddingHorizontal
import com.bellarix.combocleaner.paddingHorizontalVal
import com.bellarix.combocleaner.paddingNoAll
import com.bellarix.combocleaner.paddingSlimVal
import com.bellarix.combocleaner.entities.aiChat.AiChatConversation
import com.bellarix.combocleaner.enums.AiChatTransactionStatus
import com.bellarix.combocleaner.enums.CcOrientation
import com.bellarix.combocleaner.enums.TextType
import com.bellarix.combocleaner.screens.primitives.CcText
import com.bellarix.combocleaner.stations.AiChatStation
import com.bellarix.combocleaner.utils.DrawableResolver
import com.bellarix.combocleaner.utils.Run

import kotlinx.coroutines.launch

@Composable
fun AiChatScreen(){
   // Only the orientation is read from this state, and it decides both the branch below and the
   // font sizes in the history composables.
   val mainUiState by MainActivity.mainActivityUiState.collectAsState()
   // The State holder is kept as well as its unwrapped value, because the footer and main slot
   // builders take the holder itself rather than a snapshot value.
   val chatStationState = AiChatStation.uiState.collectAsState()
   val chatStationUiState by chatStationState



val topBarPaddings= if(mainUiState.orientation!= CcOrientation.PORTRAIT) PaddingValues(horizontal = 20.dp) else paddingNoAll

    val scope= rememberCoroutineScope()
    // The drawer starts closed, and this one scaffoldState is shared by the back handler, the top
    // bar slot and the drawer slot, so all of them see the same drawer.
    val scaffoldState = rememberScaffoldState(drawerState = rememberDrawerState(initialValue = DrawerValue.Closed))

    // With enabled fixed to true, every system back press on this screen is handled here and not
    // by the default handler. The handler is handed the same scaffoldState so it can act on the
    // drawer's current value.
    BackHandler(enabled = true)
    {
        scope.launch {
            navigateBackOnClosed(scaffoldState)
        }
    }

    if(mainUiState.orientation== CcOrientation.PORTRAIT) {
        // Right-to-left layout makes the drawer open from the right side
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
            Scaffold(
                scaffoldState = scaffoldState,
                topBar = AiChatScaffoldContent(topBarPaddings, scaffoldState),
                bottomBar = AiChatFooterHost(chatStationState),
                drawerContent = AiChatScaffoldBodySlot(scaffoldState),
                content = AiChatMainSlot(chatStationState)
            )
        }
    }
    else
    {
        // The non-portrait layout has no Scaffold and no drawer, so history stays visible as a
        // side pane.
        Column(modifier = Modifier.fillMaxSize().background(MaterialTheme.colors.background)) {
            AiChatTopBar(modifier = Modifier, drawerState = null)
            Divider()
            // weight(1f) gives the row all the height left under the top bar and divider.
            Row(modifier = Modifier.weight(1f)) {
                Column(modifier = Modifier.weight(1f).padding(paddingHorizontal)) {
                    AiChatHeader(Modifier.padding(bottom = paddingSlimVal))
                    // weight(1f) lets the list fill the space between the header and the fixed
                    // 70dp footer.
                    AiChatScreenContent(
                        modifier = Modifier.weight(1f),
                        aiChatConversation = chatStationUiState.active
                    )
                    AIChatFooter(Modifier.height(70.dp), chatStationUiState.active)
                }
                Divider(modifier = Modifier.fillMaxHeight().width(1.dp))
                // A null drawerState makes HistoryView skip its close-on-tap click and the cross
                // icon.
                HistoryView(modifier = Modifier.width(250.dp), drawerState = null)
            }
        }
    }


}

@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun AiChatScreenContent(modifier: Modifier=Modifier, aiChatConversation: AiChatConversation){
// The holder is passed on to AiChatTransactionItem, and the unwrapped value drives the effects and
// item count below.
val chatConversationState = aiChatConversation.uiState.collectAsState()
val chatConversationUiState by chatConversationState

val softwareKeyboardController =LocalSoftwareKeyboardController.current

val listState = rememberLazyListState()

    // The Unit key runs this once each time the composable enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit)
    {
        Run.launch(AiChatQuotaCheck)
    }

    // Every new conversation state re-pins the list to the bottom. The index comes from the last
    // layout; for example, a greeting plus 5 transactions gives a count of 6, one past the last
    // index 5.
    LaunchedEffect(chatConversationUiState){
        listState.scrollToItem(listState.layoutInfo.totalItemsCount,0)
    }

    // This effect is keyed on scrollTarget alone, so a change to that field also triggers the same
    // scroll to the end.
    LaunchedEffect(chatConversationUiState.scrollTarget){
        listState.scrollToItem(listState.layoutInfo.totalItemsCount,0)
    }


val contentModifier=modifier
    .fillMaxSize()
    .padding(paddingHorizontal)
    .pointerInput(Unit) {
        // Tapping the list hides the keyboard
        detectTapGestures(onTap = AiChatDragKeyboardHider(softwareKeyboardController))
    }
    // Users can scroll only while the status is FINISHED. During any other status, only the
    // effects above move the list.
    LazyColumn(modifier = contentModifier, state=listState, horizontalAlignment = Alignment.CenterHorizontally,
        userScrollEnabled = chatConversationUiState.status==
            AiChatTransactionStatus.FINISHED) {

        if(chatConversationUiState.live) {
            // A negative key cannot clash with the transaction keys below, which are the indices 0
            // to size-1.
            // The live conversation opens with the greeting (a constant item body).
            item(key = -999, content = ComposableSingletonsAiChatScreenView.greetingItem)
        }

        // Each transaction becomes one item, keyed through AiChatItemKey and drawn by
        // AiChatTransactionItem from the shared state holder.
        items(count = chatConversationUiState.transactions.size, key = AiChatItemKey,
            itemContent = AiChatTransactionItem(chatConversationState))
    }
}

/**
 * The clip outline runs from a fixed left edge of 100px to the drawer width in pixels, capped at
 * the available width.
 */
@Composable
fun aiChatDrawerShape(orientation:CcOrientation): Shape {
    return object : Shape {
        override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
            val drawerWidth= if(orientation!= CcOrientation.PORTRAIT) 500f else 300f
            // drawerWidth is in dp and is scaled to pixels. For example, portrait at density 2.0
            // gives 600px, but a 540px-wide layout caps it at 540, so the rectangle spans x from
            // 100 to 540.
            val drawerWidthPx=density.density * drawerWidth
            val width = if(size.width> drawerWidthPx) drawerWidthPx else size.width

            return Outline.Rectangle(
                rect = Rect(
                    left = 100f,
                    top =0f,
                    right = width,
                    bottom=size.height
                )
            )
        }
    }

}

@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun AiChatTopBar(modifier: Modifier=Modifier, drawerState: DrawerState?=null){
    val localScope= rememberCoroutineScope()

// This remembered flag lets one instance of the top bar call navigateBack at most once, so
// repeated taps during navigation are ignored.
var topBarPressed by remember { mutableStateOf(false) }
    val softwareKeyboardController =
        LocalSoftwareKeyboardController.current

    val returnModifier=modifier
        .fillMaxWidth()
        .heightIn(min = 48.dp)
        .clickable(onClickLabel = "Return") {
            // The keyboard is hidden before navigating so it does not stay open after leaving the
            // screen.
            softwareKeyboardController?.hide()

            if(!topBarPressed){
                topBarPressed=true
                DemoApp.activity?.navigateBack()
            }
        }
        .padding(paddingHorizontal)

    // Without a drawer, the start padding is widened by paddingSlimVal plus paddingHorizontalVal,
    // on top of the padding already in returnModifier.
    Box(modifier = returnModifier.padding(start= if(drawerState==null) paddingSlimVal+paddingHorizontalVal else 0.dp)) {


        Image(
            painter = painterResource(DrawableResolver.getDrawable(R.drawable.ic_arow_back)),
            contentDescription = null,
            modifier = Modifier.align(Alignment.CenterStart).padding(end = paddingSlimVal)
        )

       CcText(type = TextType.PRIMARY_20_400, text = stringResource(R.string.Chatbot)
           , modifier = Modifier.align(Alignment.Center).semantics(mergeDescendants = false) {
               // The title is marked as a heading so accessibility services can move to it
               // directly.
               heading()
           }, maxLines = 1)

        // The history icon appears only when a drawerState is given, meaning only in the portrait
        // Scaffold case.
        if(drawerState!=null)
        {
            Image(painter = painterResource(R.drawable.ic_ai_chat_history), contentDescription = stringResource(
                R.string.History), modifier = Modifier.align(Alignment.CenterEnd)
                .background(MaterialTheme.colors.background)
                .clickable(onClickLabel = "History") {
                softwareKeyboardController?.hide()
                // DrawerState.open suspends while it animates, so it runs in this composable's
                // coroutine scope.
                localScope.launch {
                    drawerState.open()
                }
            })
        }



    }
}

@Composable
fun HistoryGroupHeader(modifier: Modifier=Modifier, title:String)
{
val mainAppUiState by MainActivity.mainActivityUiState.collectAsState()

    Row(modifier=modifier.heightIn(min = 35.dp), verticalAlignment = Alignment.CenterVertically) {
      // The larger 18_500 style is used only in LANDSCAPE; portrait and any other orientation get
      // 16_500.
      CcText(text=title, type = if(mainAppUiState.orientation!=CcOrientation.LANDSCAPE) TextType.DESCRIPTION_16_500 else TextType.DESCRIPTION_18_500,
          maxLines = 1)

    }


}

@Composable
  fun HistoryItemView(modifier: Modifier = Modifier, conversation:AiChatConversation, active: AiChatConversation, action: () ->Unit){
    val chatState by conversation.uiState.collectAsState()

    val mainAppUiState  by MainActivity.mainActivityUiState.collectAsState()
    // The row counts as active when its chatId equals the active conversation's chatId, and the
    // active row gets the heavier font.
    val isActive =(chatState.chatId == active.chatId)

    val titleFont=
        if(mainAppUiState.orientation!=CcOrientation.LANDSCAPE) {
            if(isActive) TextType.DESCRIPTION_16_500 else TextType.DESCRIPTION_13_300
        }
        else{
            if(isActive) TextType.DESCRIPTION_18_500 else TextType.DESCRIPTION_15_400
        }

    // A blank or empty title shows the CurrentChat string instead. The same text is used as the
    // click label and the icon's description.
    val title=chatState.title.ifBlank {
        stringResource(R.string.CurrentChat)
    }

    Row(modifier=modifier
        .heightIn(min = 48.dp)
        .fillMaxWidth()
        .clickable(onClickLabel = title) {
            action.invoke()
        }
        .padding(start = paddingHorizontalVal)
        .padding(start = paddingSlimVal),verticalAlignment = Alignment.CenterVertically ) {

        Image(painter = painterResource(R.drawable.ic_ai_chat_history_item), contentDescription = title, modifier = Modifier.padding(end = paddingSlimVal))

        CcText(type=titleFont, text = title, maxLines = 1)
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun HistoryView(modifier: Modifier=Modifier, drawerState: DrawerState?=null){
val scope= rememberCoroutineScope()

val aiChatStationState = AiChatStation.uiState.collectAsState()
val aiChatStationUiState by aiChatStationState

var rootModifier = modifier
    .background(MaterialTheme.colors.background)
    .fillMaxSize()

// In drawer mode, any tap on the pane that no child consumes closes the drawer. The cross icon has
// no click of its own, so a tap on it reaches this handler.
if(drawerState!=null)
    rootModifier = rootModifier.clickable(onClickLabel = "Back") {
        scope.launch {
            drawerState.close()
        }
    }

    Column(modifier=rootModifier) {
        Row(modifier=Modifier.padding(paddingAll)) {
            CcText(type=TextType.PRIMARY_20_400, text = stringResource(R.string.History),maxLines = 1)

            Spacer (modifier= Modifier.weight(1f))
            if(drawerState!=null) {
                Image(
                    painter = painterResource(R.drawable.ic_ai_chat_cross),
                    contentDescription = stringResource(R.string.History),
                    modifier = Modifier.background(MaterialTheme.colors.background)
                )
            }
        }
        LazyColumn (modifier=modifier.fillMaxSize(), horizontalAlignment = Alignment.Start){

            // Each chunk adds one sticky header and then its rows. LazyColumn item keys must be
            // unique, so every chunk.date must differ from all other keys in the list.
            aiChatStationUiState.history.forEach { chunk ->

                // The header shows the chunk's label ("Today"...), not its raw epoch date.
                stickyHeader(key= chunk.date, content = HistoryStickyHeader(chunk))

                // Row keys come from HistoryItemKey for this chunk and must not clash with any
                // header key or any other chunk's row keys. The drawerState is passed so a row can
                // behave differently in drawer mode.
                items(count = chunk.items.size, key = HistoryItemKey(chunk),
                    itemContent = HistoryItemContent(chunk, aiChatStationState, scope, drawerState))
            }
        }
    }

}
