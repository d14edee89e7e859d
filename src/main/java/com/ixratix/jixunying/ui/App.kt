/*
 * Builds the root Compose UI. It picks a backend (the remote one only when it exists and remote
 * use is on, otherwise the local one) and creates one AppController per backend. It then wires
 * startup routes, resync, guide, notification, toast and incoming-file effects into that
 * controller. The controller reaches the subtree through LocalCtl, glass settings through
 * LocalGlass, and the shared snackbar host through LocalSnackbar. MainLayout chooses between a
 * resizable sidebar row and a modal drawer by width, and MainContent picks one screen from
 * controller state by a fixed priority. Route and guide effects first wait for backend.ready, so
 * dialogs open only after data has loaded.
 */
package com.ixratix.jixunying.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Menu
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

import com.ixratix.jixunying.client.Backend
import com.ixratix.jixunying.client.Hub
import com.ixratix.jixunying.client.RemoteBackend
import com.ixratix.jixunying.model.BgMode
import com.ixratix.jixunying.ui.glass.AppWallpaper
import com.ixratix.jixunying.ui.glass.GlassEnv
import com.ixratix.jixunying.ui.glass.LocalGlass
import com.ixratix.jixunying.ui.glass.drawBackground
import com.ixratix.jixunying.ui.glass.drawWallpaper
import com.kyant.backdrop.backdrops.rememberLayerBackdrop

import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Static local whose default is a standalone host; App provides the same host that its
 * SnackbarHost renders, so only code inside that provider reaches the visible snackbar.
 */
val LocalSnackbar = staticCompositionLocalOf { androidx.compose.material3.SnackbarHostState() }

// 全局控制器 CompositionLocal（详见 AppController）：子树可 `LocalCtl.current` 取控制器，
// 免逐层透传；与 LocalGlass 同模式。
val LocalCtl = staticCompositionLocalOf<AppController?> { null }

/**
 * Root composable; debugStart is a route string used twice: parsed into controller fields when the
 * controller is created, and passed to applyRouteId once the backend reports ready.
 */
@Composable
fun App(hub: Hub, platform: Platform, debugStart: String? = null) {
    val useRemoteState = hub.useRemote.collectAsState()
    val remoteState = hub.remote.collectAsState()
    val useRemote by useRemoteState
    val remote by remoteState
    // For example, useRemote true with remote still null falls back to hub.local; changing this
    // value re-keys the block below and rebuilds the controller.
    val backend: Backend = if (remote != null && useRemote) remote!! else hub.local
    val state by backend.store.state.collectAsState()
    // Settings always come from the local store, even while a remote backend is active, so theme,
    // glass and background stay per device.
    val settings = hub.local.store.state.collectAsState().value.settings
    var snack by remember { mutableStateOf<String?>(null) }
    // 通知点进来要开的会话；切到电脑时控制器会重建，所以放在外面。
    val pendingConv = remember { mutableStateOf<String?>(null) }
    AppTheme(darkMode = settings.darkMode) {
    val snackbarHost = remember { androidx.compose.material3.SnackbarHostState() }
    CompositionLocalProvider(
        LocalPlatform provides platform,
        LocalSnackbar provides snackbarHost,
    ) {
    // Created outside key(backend), so every rebuilt controller gets the same scope; it is
    // cancelled only when App leaves composition.
    val scope = rememberCoroutineScope()
    // 客户端：远程连接上后同步主机数据。key=(后端,开关)：重连/手动重连都会重触发一次。
    LaunchedEffect(remote, useRemote) {
        val r = remote ?: return@LaunchedEffect
        if (!useRemote) return@LaunchedEffect
        // Suspends until the flow emits true; a change of remote or useRemote cancels this wait
        // and starts a new one.
        r.isConnectedFlow.first { it }    // 等待连上
        // Skipped when hub.hostRole is true; a failure is only stored in snack and shown later by
        // the toast effect.
        if (!hub.hostRole) runCatching { r.syncFromHost() }
             .onFailure { snack = "主机数据未同步：${it.message}" }
    }
    // 远程连接失败太久就切回本机。
    LaunchedEffect(remote, useRemote) { watchRemoteConnection(remoteState, useRemoteState, hub, snackbarHost) }

    // Everything remembered or launched inside this key is discarded when the backend changes, so
    // the controller and all effects below restart together against the new backend.
    key(backend) {
    val controller = remember(backend) {
        AppController(hub, backend, scope, snackbarHost, platform).also { controller ->
            // 启动路由串：设置子页、页面、会话定位，以及 # 之后的弹窗意图（controller.debugDialog）。
            debugStart?.let { s ->
                if (s.startsWith("settings")) controller.settingsTab = SettingsTab.entries.find { it.name == s.substringAfter(':', "").substringBefore('#') } ?: SettingsTab.PROVIDERS
                // These checks compare the whole string, so any '#' suffix disables them, unlike
                // settings, guideindex, code and conv, which strip it first. For settings:X, an
                // unknown or missing X falls back to PROVIDERS.
                if (s == "newchat") controller.showNewChat = true
                if (s == "docs") controller.page = MainPage.DOCS
                if (s == "stances") controller.page = MainPage.STANCES
                if (s == "costs") controller.page = MainPage.COSTS
                if (s.substringBefore('#') == "guideindex") controller.page = MainPage.GUIDE
                if (s == "wolf") controller.sidebarTab = SidebarTab.WOLF
                if (s == "settingshome") controller.openSettings()
                if (s == "newcode") { controller.sidebarTab = SidebarTab.CODE; controller.showNewCode = true }
                // "code" alone only switches the sidebar tab; "code:abc#x" also opens conversation
                // "abc".
                if (s == "code" || s.startsWith("code:")) { controller.sidebarTab = SidebarTab.CODE; val seg = s.substringAfter("code:", "").substringBefore('#'); if (seg.isNotBlank()) controller.openConversation(seg) }
                // Example: "conv:abc@m1#tips" sets currentConvId "abc" and focusMessageId "m1";
                // with no '@' the focus id becomes null.
                if (s.startsWith("conv:")) { controller.currentConvId = s.removePrefix("conv:").substringBefore('#').substringBefore('@'); controller.focusMessageId = s.substringBefore('#').substringAfter('@', "").ifEmpty { null } }
                // Always assigned: the text after the first '#', or an empty string when there is
                // none; "tips" also turns on pageTips.
                controller.debugDialog = s.substringAfter('#', "")
                controller.pageTips = controller.debugDialog == "tips"
            }
        }
    }
    // 远程重连后重新同步后端状态，失败时给出提示。
    LaunchedEffect(backend) {
        // distinctUntilChanged reacts only to changes, but the first emitted true still triggers a
        // resync; the collect lasts as long as this backend stays keyed.
        backend.isConnectedFlow.distinctUntilChanged().collect { conn ->
            if (conn) {
                runCatching { backend.remoteResync() }
                    .onFailure { snack = "主机数据未同步：${it.message}" }
                (backend as? RemoteBackend)?.resubscribeStore()
            }
        }
    }
    // Runs when the backend changes or App leaves composition, so each controller is disposed
    // exactly once, with its backend.
    DisposableEffect(backend) { onDispose { controller.dispose() } }
    // 后端就绪（本地完成加载 / 远端拉取完成）才把启动路由交给控制器，避免抢在数据加载前开弹窗。
    LaunchedEffect(Unit) {
        // Unit is the key, but inside key(backend) this still runs again for every new backend,
        // waiting until that backend is ready.
        val s = debugStart ?: return@LaunchedEffect
        backend.ready.first { it }
        controller.applyRouteId(s, platform)
    }
    // 正常启动（无路由）：按看过的版本决定是否弹引导。
    LaunchedEffect(Unit) {
        // Mutually exclusive with the effect above: a route string suppresses the version-based
        // guide.
        if (debugStart != null) return@LaunchedEffect
        backend.ready.first { it }
        startGuide(null, controller, platform, backend)
    }

    // 按 debugDialog 的 id 打开对应弹窗（自动化截图/调试用），等后端就绪后再开。
    LaunchedEffect(backend, controller.debugDialog) {
        // Re-keyed on the id, so assigning a new non-empty id reopens a dialog; null or empty is
        // ignored.
        val dlg = controller.debugDialog
        if (dlg.isNullOrEmpty()) return@LaunchedEffect
        backend.ready.first { it }
        controller.setRouteDialog(dlg)
    }
    // 主机推来的新 guide 答复 → 复位本机回答状态（答疑门闩 + 智能体确认）。
    LaunchedEffect(backend) {
        // Each emission resets the local question state and, when a conversation is open, confirms
        // its agent plan.
        backend.guideAnswered.collect {
            controller.guideDone = false
            controller.limitQuestion = null
            controller.limitAnswer = ""
            controller.askAuto = false
            controller.currentConvId?.let { controller.conversationActions.confirmAgentPlan(it) }
        }
    }

    val openConvRequest = platform.openConvRequest.collectAsState()
    // 这个后端自己的状态（切后端时不带上一个的旧值）。
    val backendState = backend.store.state.collectAsState()
    // 通知点进来：在 Code 栏打开那个会话，它在电脑上就先切到电脑。
    LaunchedEffect(openConvRequest.value, pendingConv.value, backendState.value.conversations) {
        // The request is synced into pendingConv before it is applied; keying on the conversation
        // list also reruns both calls whenever this backend's conversations change.
        syncConvRequest(openConvRequest, platform, pendingConv)
        applyPendingConv(controller, pendingConv, backendState)
    }
    // 轻提示：snack 非空且已有会话数据后才显示。
    LaunchedEffect(snack, state.conversations.isEmpty(), backend) {
        // A message set while the conversation list is empty waits; the isEmpty key reruns this
        // effect once conversations arrive, and the message is cleared after it is shown.
        val msg = snack ?: return@LaunchedEffect
        if (state.conversations.isEmpty()) return@LaunchedEffect
        controller.toast(msg)
        snack = null
    }
    val incomingFiles = platform.incomingFiles.collectAsState()
    // Reruns whenever the incoming file value changes, handing it to the controller.
    LaunchedEffect(incomingFiles.value) { applyIncomingFiles(controller, platform, incomingFiles) }

    val glassOn = settings.glass
    // True when the theme background is dark, with luminance below 0.5.
    val glassLight = MaterialTheme.colorScheme.background.luminance() < 0.5f
    // 壁纸离屏层作为分层玻璃的取景源。
    val backdrop = rememberLayerBackdrop()
    val bg = settings.background
    // An image is loaded only for IMAGE mode with a non-blank id; otherwise drawBackground gets
    // null.
    val bgImage = if (bg.mode == BgMode.IMAGE && bg.imageId.isNotBlank())
        rememberLocalImage(controller, bg.imageId) else null
    val bgColor = MaterialTheme.colorScheme.background
    // 玻璃层取景用的背景绘制：设置的背景，兜底为壁纸光或纯色。
    val drawBg = remember<DrawScope.() -> Unit>(bg, bgImage, glassLight, glassOn, bgColor) {
        { drawBackground(bg, bgImage) { if (glassOn) drawWallpaper(glassLight) else drawRect(bgColor) } }
    }
    // Read from the provider above, so the key handler and the helpers use the same Platform
    // instance passed into App.
    val platformForKeys = LocalPlatform.current
    val desktop = platformForKeys.isDesktop
    // onPreviewKeyEvent sees keys before focused children do; returning false passes them on, and
    // only KeyDown on desktop is handled.
    Box(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)
            // 桌面全局热键：Escape 关闭 / Ctrl/Cmd+B 折叠侧栏。
            .onPreviewKeyEvent { e ->
                if (!desktop || e.type != KeyEventType.KeyDown) false else when {
                    // Escape is handled only when the platform reports no overlay open, and
                    // tryClose's result decides whether the key is consumed.
                    e.key == Key.Escape && !platformForKeys.overlayOpen() ->
                        controller.tryClose()
                    (e.isCtrlPressed || e.isMetaPressed) && e.key == Key.B -> {
                        controller.sidebarCollapsed = !controller.sidebarCollapsed
                        // Persisted as "1" when collapsed and removed when expanded; MainLayout
                        // restores this preference on start.
                        platformForKeys.setPref("sidebar.collapsed", if (controller.sidebarCollapsed) "1" else null)
                        true   // 吞掉按键
                    }
                    else -> false
                }
            },
    ) {
        // 只在玻璃开启或非默认背景时画壁纸层。
        val showWallpaper = glassOn || bg.mode != BgMode.DEFAULT
        // First child of the Box, so the wallpaper is drawn beneath all content; it is skipped for
        // the default background with glass off.
        if (showWallpaper) AppWallpaper(
            backdrop = if (glassOn) backdrop else null,
            bg = bg,
            image = bgImage,
            // 玻璃开启时叠壁纸光，否则纯色填底。
            default = { if (glassOn) drawWallpaper(glassLight) else drawRect(bgColor) },
            modifier = Modifier.matchParentSize(),
        )
        // The backdrop is handed out only with glass on, so glass surfaces get no capture source
        // otherwise.
        CompositionLocalProvider(LocalGlass provides GlassEnv(if (glassOn) backdrop else null, glassOn, glassLight, settings.glassTuning, drawBg)) {
        CompositionLocalProvider(LocalCtl provides controller) {
            MainLayout(controller)
        }
        }
        // 教程编排层，置于 CompositionLocalProvider 之外。
        controller.guide?.let { g ->
            GuideOverlay(controller, g) {   // 教程结束 → 记录版本 + 关闭（回到正常状态）
                // Stores the current guide version key, then clears every guide field so the
                // overlay and its drawer or dialog requests end together.
                platform.setPref("guide.seen.v2", Guide.versionKey())
                controller.guide = null
                controller.guideDrawer = false; controller.guideDialog = null; controller.guideAnswerId = null; controller.guideAskId = null
            }
        }
        // Snackbar 只在此处收集显示（一处）。
        LaunchedEffect(Unit) { controller.collectSnack(snackbarHost) }
        // 顶部悬浮轻提示：桌面顶距 10dp，其它 66dp。
        val platformForPad = LocalPlatform.current
        // Top padding is 10dp on desktop and 66dp elsewhere, added after the safe drawing insets.
        SnackbarHost(
            hostState = snackbarHost,
            modifier = Modifier.align(Alignment.TopCenter).safeDrawingPadding().padding(start = 16.dp, end = 16.dp, top = if (platformForPad.isDesktop) 10.dp else 66.dp),
            snackbar = snackbarContent,
        )
    }
    }
    }
    }
}

/**
 * Wide layout at 860dp or more after insets: for example, 900dp gives a persistent sidebar row,
 * while 800dp gives a modal drawer.
 */
@Composable
private fun MainLayout(c: AppController) {
    BoxWithConstraints(Modifier.fillMaxSize().safeDrawingPadding().imePadding()) {
        val wide = maxWidth >= 860.dp
        if (wide) {
            val platform = LocalPlatform.current
            // 可拖拽侧栏宽度（dp），持久化；折叠态宽 56。
            val sideW = remember { mutableStateOf((platform.getPref("sidebar.width")?.toFloatOrNull() ?: 272f).coerceIn(200f, 420f)) }
            // The stored width is parsed and clamped to 200..420: "500" becomes 420, and a missing
            // or unparsable value becomes 272.
            var sidebarWidth by sideW
            // 启动时读上次折叠状态。
            LaunchedEffect(Unit) {
                // Runs once per MainLayout composition to bring back the saved collapsed flag.
                restoreSidebarCollapsed(c, platform)
            }
            val collapsed = c.sidebarCollapsed
            val dw = LocalDensity.current
            Row(Modifier.fillMaxSize()) {
                if (collapsed) {
                    // 折叠态：只留一条窄栏，带"展开"按钮，点开恢复。
                    Column(Modifier.width(56.dp).fillMaxHeight().padding(top = 14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        CollapseButton(Icons.Rounded.Menu, "展开侧栏（Ctrl+B）") { c.sidebarCollapsed = false; platform.setPref("sidebar.collapsed", null) }
                        Text("展开", color = Ext.c.subtle, style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(top = 4.dp))
                    }
                } else {
                    Box(Modifier.width(sidebarWidth.dp).fillMaxHeight()) {
                        // In the divider below, drag deltas arrive in pixels and are converted to
                        // dp: at density 2, a 20px drag adds 10dp before clamping to 200..420. The
                        // width is saved only when the drag stops.
                        Sidebar(c, Modifier.fillMaxSize(), onClose = {}, onToggle = { c.sidebarCollapsed = true; platform.setPref("sidebar.collapsed", "1") })
                    }
                    // 拖拽分隔条：6dp 命中区，拖改侧栏宽度，松手后持久化。
                    Box(
                        Modifier.width(6.dp).fillMaxHeight()
                            .pointerHoverIcon(PointerIcon.Hand)
                            .draggable(
                                state = rememberDraggableState { d ->
                                    sidebarWidth = (sidebarWidth + dw.run { d.toDp() }.value).coerceIn(200f, 420f)
                                },
                                orientation = Orientation.Horizontal,
                                onDragStopped = { saveSidebarWidth(platform, sideW) },
                            ),
                    )
                }
                // 玻璃模式下不显示分隔线。
                if (!LocalGlass.current.on) VerticalDivider(color = Ext.c.border)
                // weight(1f) gives the content all width left after the sidebar, divider and
                // separator line.
                Box(Modifier.weight(1f).fillMaxHeight()) {
                    MainContent(c, wide = true, onMenu = {})
                }
            }
        } else {
            // Only the "drawer" dialog id starts it open; the initial value is not reapplied
            // later.
            val drawerState = rememberDrawerState(
                // 调试路由 'drawer'：启动即开抽屉。
                initialValue = if (c.debugDialog == "drawer") DrawerValue.Open else DrawerValue.Closed,
            )
            val scope = rememberCoroutineScope()
            // Tracks whether the guide opened the drawer, so the guide closes only a drawer it
            // opened itself and not one opened by the user.
            var guideOpenedDrawer by remember { mutableStateOf(false) }
            // 教程跨步开/关抽屉。
            LaunchedEffect(c.guideDrawer) {
                if (c.guideDrawer) { drawerState.open(); guideOpenedDrawer = true }
                else if (guideOpenedDrawer) { drawerState.close(); guideOpenedDrawer = false }
            }
            // 返回键逐级回退：抽屉开 → 关抽屉；设置子页 → 设置总览；否则回首页。
            LocalPlatform.current.BackHandler(drawerState.isOpen || c.settingsTab != null || c.page != null) {
                // The handler is enabled only while one of these states holds, so otherwise Back
                // falls through to the platform.
                if (drawerState.isOpen) scope.launch { drawerState.close() }
                else if (c.settingsTab != null && !c.settingsHome) c.settingsHome = true   // 先回"设置"总览
                else {
                    // Clearing both returns to the chat or code view chosen by MainContent.
                    c.settingsTab = null
                    c.page = null
                }
            }
            // The sheet is 300dp wide or 88% of the width if that is less: at 320dp it is 281.6dp.
            ModalNavigationDrawer(
                drawerState = drawerState,
                drawerContent = {
                    val gw = LocalGlass.current
                    ModalDrawerSheet(
                        modifier = Modifier.width(minOf(300.dp, maxWidth * 0.88f)),
                        drawerContainerColor = if (gw.on) Color.Transparent else Ext.c.sidebar,
                    ) {
                        // Selecting in the sidebar can close the drawer through this callback; the
                        // wide layout passes a no-op instead.
                        Sidebar(c, Modifier.fillMaxSize(), onClose = { scope.launch { drawerState.close() } })
                    }
                },
            ) { MainContent(c, wide = false, onMenu = { scope.launch { drawerState.open() } }) }
        }
    }
}

/**
 * Chooses exactly one screen: settings first, then pages, Wolf, welcome, and finally code or chat
 * by the selected conversation.
 */
@Composable
private fun MainContent(c: AppController, wide: Boolean, onMenu: () -> Unit) {
    val tab = c.settingsTab
    // 从后端 StateFlow 订阅状态。
    val st by c.backend.store.state.collectAsState()
    // 非桌面且非远程模式时无本地代码模块：若仍停在 CODE，切回聊天。
    val platform = LocalPlatform.current
    // Without desktop modules, a CODE tab left over from remote mode or routing is switched back
    // to CHAT.
    val hideDesktopModules = !platform.isDesktop && !c.remoteMode
    LaunchedEffect(hideDesktopModules) { if (hideDesktopModules && c.sidebarTab == SidebarTab.CODE) c.sidebarTab = SidebarTab.CHAT }
    // 页面按优先级单链选择。
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Box(Modifier.weight(1f)) {
            when {
                tab != null -> SettingsScreen(c, tab, wide, onMenu)
                c.page == MainPage.DOCS -> DocsScreen(c, wide, onMenu)
                c.page == MainPage.STANCES -> StancesScreen(c, wide, onMenu)
                c.page == MainPage.COSTS -> CostsScreen(c, wide, onMenu)
                c.page == MainPage.GUIDE -> GuideIndexScreen(c, wide, onMenu)
                c.sidebarTab == SidebarTab.WOLF -> WolfScreen(c, wide, onMenu)
                // Welcome shows when there are no providers, or when there are no members and the
                // tab is not CODE.
                st.providers.isEmpty() || (st.members.isEmpty() && c.sidebarTab != SidebarTab.CODE) -> WelcomeScreen(c, wide, onMenu)   // 接入向导/首次定义
                // 按选中会话的模式定形态。
                (c.currentConvId?.let { st.conversation(it) }?.isCode == true) ->
                    CodeScreen(c, c.currentConvId!!, wide, onMenu)
                // An id with no matching conversation skips this branch and lands in the empty
                // state below.
                c.currentConvId != null && st.conversation(c.currentConvId!!) != null ->
                    if (c.sidebarTab == SidebarTab.CODE) CodeEmptyScreen(c, wide, onMenu)   // 聊天会话选中时点「代码」tab：空态
                    else ChatScreen(c, c.currentConvId!!, wide, onMenu)
                else ->
                    if (c.sidebarTab == SidebarTab.CODE) CodeEmptyScreen(c, wide, onMenu)   // 代码 tab 无选中：空态
                    else EmptyChatScreen(c, wide, onMenu)
            }
            // 设备标识，右下角。
            DeviceCornerLabel(c, Modifier.align(Alignment.BottomEnd).padding(end = 10.dp, bottom = 1.dp))
        }
    }
    // 弹窗图层
    if (c.showNewChat) NewChatDialog(c)
    // Dialogs are composed after the column, so they draw over whichever screen is selected.
    if (c.showNewCode) NewCodeDialog(c)
    c.incoming?.let { SendToDialog(c, it) }
}
