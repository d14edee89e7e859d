package com.ixratix.jixunying.ui

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.ixratix.jixunying.client.Hub
import com.ixratix.jixunying.engine.Engine
import com.ixratix.jixunying.model.Command
import com.ixratix.jixunying.model.Conversation
import com.ixratix.jixunying.model.Message
import com.ixratix.jixunying.model.Role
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

/** A paired phone sends a conversation to the computer (the stand-in), then switches from the sidebar's top to it and back. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1024dp-h720dp-mdpi")
class DeviceSwitchTest {
    @get:Rule val compose = createComposeRule()
    @get:Rule val tmp = TemporaryFolder()

    private fun sees(text: String) =
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun sendToComputerNamesTheFolderAndTheSwitchGoesThereAndBack() {
        val pc = tmp.newFolder("computer")
        HostStandIn(Engine(pc)).use { host ->
            val phone = Engine(tmp.newFolder("phone"))
            runBlocking { phone.handle(Command.UpdateConversation(Conversation("c1", "要发的对话"))) }
            phone.addMessage(Message("u1", "c1", Role.USER, "user", "带上这句", 1))
            val hub = Hub(phone, tmp.newFolder("hub"), "测试机")
            assertNull(runBlocking { hub.pair(host.pairingCode()) })
            compose.setContent { App(hub, quietPlatform(), null) }
            sees("测试机")
            compose.onNodeWithText("电脑").performClick()
            sees("遥控电脑中")
            compose.onNodeWithText("本机").performClick()
            sees("测试机")
            assertFalse(hub.useRemote.value)
            // 发给电脑 says in which folder the computer keeps it
            compose.onNodeWithContentDescription("更多").performClick()
            compose.onNodeWithText("发给电脑").performClick()
            compose.waitUntil(20_000) { compose.onAllNodesWithText("存在电脑的 " + File(pc, "exports").path, substring = true).fetchSemanticsNodes().isNotEmpty() }
            hub.unpair()
        }
    }
}
