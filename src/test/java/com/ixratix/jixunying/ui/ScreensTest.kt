/*
 * Robolectric Compose tests that build an Engine in a temporary folder, seed it with one provider
 * and two members, then mount App through a Hub on a given route with the quiet platform. Each
 * test first changes the engine's state, either by handling a Command or by updateState, then
 * opens the page and polls until the expected text appears. One test mounts NewCodeDialog alone on
 * a phone platform instead.
 */
package com.ixratix.jixunying.ui

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import com.ixratix.jixunying.client.Hub
import com.ixratix.jixunying.engine.Engine
import com.ixratix.jixunying.model.CodeSpec
import com.ixratix.jixunying.model.Command
import com.ixratix.jixunying.model.Conversation
import com.ixratix.jixunying.model.Member
import com.ixratix.jixunying.model.ProviderConfig
import com.ixratix.jixunying.model.StanceEntry
import com.ixratix.jixunying.model.StanceOption
import com.ixratix.jixunying.model.StanceTopic
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Opens each of the other pages by its route and checks that it shows what the engine's state holds. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @get:Rule val compose = createComposeRule()
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Each call makes a new folder named engine, and TemporaryFolder.newFolder fails if that name
     * already exists, so a test may call this only once; the same holds for hub in open.
     */
    private fun engine(): Engine = Engine(tmp.newFolder("engine")).also { e ->
        runBlocking {
            e.handle(Command.SaveProvider(ProviderConfig("p1", "测试服务", "http://127.0.0.1:9/v1", "k")))
            // The stances test refers to these members by id: m1 shows as 小助手, m2 as 老法师.
            e.handle(Command.SaveMember(Member("m1", "小助手", "p1", "stub-model")))
            e.handle(Command.SaveMember(Member("m2", "老法师", "p1", "stub-model")))
        }
    }

    private fun open(e: Engine, route: String, desktop: Boolean = false) {
        val hub = Hub(e, tmp.newFolder("hub"), "测试机")
        compose.setContent { App(hub, quietPlatform(desktop), route) }
    }

    /**
     * Substring match, polled for up to 10 s; waitUntil throws on timeout, which fails the test.
     */
    private fun sees(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test fun docsShowsTheChosenFolders() {
        val e = engine()
        val dir = tmp.newFolder("资料").absolutePath
        // Copies the settings so that only docs.folders changes, to the one temporary folder the
        // page must list.
        runBlocking { e.handle(Command.SaveSettings(e.state.settings.copy(docs = e.state.settings.docs.copy(folders = listOf(dir))))) }
        open(e, "docs")
        sees("收录的文件夹")
        sees(dir)
    }

    @Test fun stancesShowsEachTopicAndWhoStandsWhere() {
        val e = engine()
        runBlocking { e.handle(Command.UpdateConversation(Conversation("c1", "绳子题", memberIds = listOf("m1", "m2")))) }
        val t = StanceTopic("t1", "c1", question = "绳子对折再对折，中间剪一刀，变成几段？",
            options = listOf(StanceOption("a", "4 段"), StanceOption("b", "5 段")),
            entries = listOf(StanceEntry("m1", "x1", option = "b", time = 1), StanceEntry("m2", "x2", option = "a", time = 2)), createdAt = 1)
        // Stances go straight into state through updateState, not through a Command.
        e.updateState { it.copy(stances = listOf(t)) }
        open(e, "stances")
        sees("绳子对折再对折")
        // The test expects each option as id, text and who chose it: m1 picked b, so b. 5 段：小助手.
        sees("b. 5 段：小助手")
        sees("a. 4 段：老法师")
    }

    @Test fun costsShowsTheTotalOfThePeriod() {
        open(engine(), "costs")
        // A fresh engine has no cost records, so the total is 0 and the empty-period note shows.
        sees("合计 ≈ 0 元")
        sees("这段时间还没有花费记录")
    }

    @Test fun guideIndexListsTheChapters() {
        open(engine(), "guideindex")
        sees("功能介绍")
        sees(Guide.chapters.first().title)
    }

    @Test fun wolfLobbySeatsTheMembers() {
        open(engine(), "wolf")
        sees("标准小局 · 7 人")
        sees("老法师")
        sees("开一局")
    }

    @Test fun codeShowsTheSessionAndItsStatus() {
        val e = engine()
        val dir = tmp.newFolder("my-app").absolutePath
        runBlocking { e.handle(Command.UpdateConversation(Conversation("k1", "我的项目", code = CodeSpec(dir, CodeSpec.CLAUDE_CODE, "")))) }
        // desktop = true, since on a phone platform NewCodeDialog shows CodeUi.NO_LOCAL_NOTE
        // instead, as the next test checks.
        open(e, "code:k1", desktop = true)
        sees("我的项目")
        sees(CodeStatus.NEW.label)
    }

    @Test fun codeOnThePhoneSaysWhyNot() {
        val e = engine()
        val hub = Hub(e, tmp.newFolder("hub"), "测试机")
        val p = quietPlatform(false)
        compose.setContent {
            // NewCodeDialog is mounted alone, without App, so its AppController and LocalPlatform
            // are supplied here; remember keeps one controller across recompositions.
            val ctl = androidx.compose.runtime.remember { AppController(hub, hub.local, kotlinx.coroutines.MainScope(), androidx.compose.material3.SnackbarHostState(), p) }
            androidx.compose.runtime.CompositionLocalProvider(LocalPlatform provides p) { NewCodeDialog(ctl) }
        }
        // Matches only the first 12 characters of the note, as a substring.
        sees(CodeUi.NO_LOCAL_NOTE.take(12))
    }
}
