package com.ixratix.jixunying.ui

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import com.ixratix.jixunying.client.Hub
import com.ixratix.jixunying.engine.Engine
import com.ixratix.jixunying.stubs.HostStandIn
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** A paired phone switches from the sidebar's top to the computer (the stand-in) and back to itself. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h720dp-mdpi")
class DeviceSwitchTest {
    @get:Rule val compose = createComposeRule()
    @get:Rule val tmp = TemporaryFolder()

    private fun sees(text: String) =
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun sidebarSwitchGoesToTheComputerAndBack() {
        HostStandIn(Engine(tmp.newFolder("computer"))).use { host ->
            val hub = Hub(Engine(tmp.newFolder("phone")), tmp.newFolder("hub"), "测试机")
            assertNull(runBlocking { hub.pair(host.pairingCode()) })
            compose.setContent { App(hub, quietPlatform(), null) }
            sees("测试机")
            compose.onNodeWithText("电脑").performClick()
            sees("遥控电脑中")
            val bitmap = compose.onRoot().captureToImage().asAndroidBitmap()
            File("target/device-switch.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            compose.onNodeWithText("本机").performClick()
            sees("测试机")
            assertFalse(hub.useRemote.value)
            hub.unpair()
        }
    }
}
