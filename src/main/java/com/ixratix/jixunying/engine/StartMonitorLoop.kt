/*
 * Runs one bot's long-poll loop against the WeChat bot API. Each round first checks the pause,
 * standby and proxy gates, sends a one-time online notice, then posts the saved cursor to
 * getupdates and hands every JSON object in msgs to bot.handle. The poll timeout, failure count
 * and logging flag live in local variables across rounds, while the cursor is kept on the bot.
 * Each outcome is reported through bot.show and followed by a fixed delay before the next try.
 */
package com.ixratix.jixunying.engine

import io.ktor.client.plugins.HttpRequestTimeoutException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * 长轮询实际干活的函数：去微信捞新消息 → 逐条交给某个 Bot.handle()。
 */
internal class StartMonitorLoop(
    private val bot: WeixinBridge.Bot,
    private val bridge: WeixinBridge,
) {

    /**
     * 长轮询主函数，scope 不再活跃时退出。
     */
    suspend fun run(scope: CoroutineScope) {
        // The server can replace this through longpolling_timeout_ms. Each request's timeout is
        // this value plus 5 s, so 35 000 gives a 40 000 ms request.
        var timeoutMs = 35_000L
        var monitorNotified = false
        // Counts consecutive failures from both error responses and thrown errors. Only a round
        // with ret and errcode both 0 resets it, and the session-expired branch leaves it
        // unchanged.
        var failures = 0
        // 上线通知后的第一轮收消息要记一行日志
        var logNextRound = false
        // isActive is checked only here. A cancellation during a delay or a post surfaces as
        // CancellationException and leaves run.
        while (scope.isActive) {
            val account = bot.account
            val state = bridge.engine.state
            if (!state.settings.weixin.enabled) {
                bot.show("已暂停", answering = false)
                delay(3_000)
                continue
            }
            val waitFor = bridge.standby(bot.ref())
            if (waitFor != null) {
                bot.show(waitFor, answering = false)
                delay(2_000)
                continue
            }
            // 手机能接管时，被代理挡住就先显示原因，稍后再试
            val blocked = if (bot.phoneCanTakeOver()) bridge.engine.weixinBlockedByProxy() else null
            if (blocked != null) {
                bot.show(blocked, answering = false)
                delay(5_000)
                continue
            }
            // 告诉微信"在线"：只在第一轮做一次，成败都只记日志
            if (!monitorNotified) {
                // Recorded before the notify request, whatever its result.
                bot.monitorStartedAt = System.currentTimeMillis()
                runCatching {
                    val base = bridge.baseOf(account)
                    val body = buildJsonObject {
                        put("base_info", bridge.baseInfo())
                    }
                    bridge.post(base, "ilink/bot/msg/notifystart", body, account.botToken, 10_000L)
                }.onSuccess { response ->
                    val errmsg = str(response, "errmsg") ?: ""
                    bridge.engine.logLine(
                        "JxyWeixin",
                        "告诉微信在线（${account.botId.take(6)}）：字段 ${response.keys} ret=${bridge.int(response, "ret")} errcode=${bridge.int(response, "errcode")} ${errmsg.take(80)}",
                    )
                }.onFailure { e ->
                    if (e !is CancellationException) {
                        bridge.engine.logLine("JxyWeixin", "告诉微信在线没说成（${account.botId.take(6)}）：${e.message?.take(160)}")
                    }
                }
                // Set even when the notify call failed, so it is not sent again during this run.
                monitorNotified = true
                logNextRound = true
            }
            try {
                val response = try {
                    val base = bridge.baseOf(account)
                    val body = buildJsonObject {
                        put("get_updates_buf", bot.cursor.buf)
                        put("base_info", bridge.baseInfo())
                    }
                    bridge.post(base, "ilink/bot/getupdates", body, account.botToken, timeoutMs + 5_000)
                } catch (e: HttpRequestTimeoutException) {
                    // 长轮询超时不算失败，直接开下一轮
                    continue
                }
                // Missing fields default to 0, so a response with neither ret nor errcode is
                // treated as success.
                val ret = bridge.int(response, "ret") ?: 0
                val errcode = bridge.int(response, "errcode") ?: 0
                val msgs = bridge.arr(response, "msgs")
                val size = msgs?.size ?: 0
                if (logNextRound || size > 0) {
                    bridge.engine.logLine(
                        "JxyWeixin",
                        "收消息一轮（${account.botId.take(6)}）：字段 ${response.keys} ret=${bridge.int(response, "ret")} errcode=${bridge.int(response, "errcode")} 消息 $size 条",
                    )
                    logNextRound = false
                }
                // Either field being -14 takes this branch before the general error check. The
                // cursor is not advanced and failures is not counted.
                if (ret == -14 || errcode == -14) {
                    // 微信端说会话过期：共享账号等电脑上重新绑定，一分钟后再看；否则一小时后再试
                    bot.show(
                        message = if (account.shared)
                            "微信那边的会话过期了：电脑上重新扫码绑定后，这台手机会自动同步"
                        else
                            "微信那边的会话过期了，请重新扫码绑定（一小时后会再自动试一次）",
                        answering = false,
                    )
                    delay(if (account.shared) 60_000L else 3_600_000L)
                    continue
                }
                if (ret != 0 || errcode != 0) {
                    failures++
                    // 连续失败三次后放慢重试
                    val errmsg = str(response, "errmsg").orEmpty().take(60)
                    // With failures at 1 or 2, the previous answering value is kept and the wait
                    // is 2 s. From the third failure, answering becomes false and the wait grows
                    // to 30 s.
                    bot.show(
                        message = "微信返回错误（$ret / $errcode）：$errmsg",
                        answering = bot.answering && failures < 3,
                    )
                    delay(if (failures >= 3) 30_000L else 2_000L)
                    continue
                }
                failures = 0
                // A missing, zero or negative value keeps the current timeout.
                val nextTimeout = bridge.int(response, "longpolling_timeout_ms")
                if (nextTimeout != null && nextTimeout > 0) {
                    timeoutMs = nextTimeout.toLong()
                }
                // 推进"下次拉取起点"游标：微信返回了新 buf 就保存，等下次拉取接着走。
                val nextBuf = str(response, "get_updates_buf")
                // The cursor is saved before the messages below are handled. An exception from
                // handle is caught by the generic handler further down.
                if (!nextBuf.isNullOrEmpty()) {
                    bot.editCursor { it.copy(buf = nextBuf) }
                }
                // The status is shown again only when it has drifted, so a healthy loop does not
                // rewrite it every round.
                if (!bot.status.startsWith("已连接") || !bot.answering) {
                    bot.show("已连接：在微信里给助理发消息就行", answering = true)
                }
                msgs?.forEach { raw ->
                    val message = raw as? JsonObject ?: return@forEach
                    bot.handle(message)
                }
            } catch (e: CancellationException) {
                // Rethrown so that coroutine cancellation ends the loop instead of being counted
                // as a failure.
                throw e
            } catch (e: Throwable) {
                // Covers every other error from a post, from parsing or from bot.handle, with the
                // same slowdown after three failures in a row.
                failures++
                // 连续失败三次后放慢重试
                bot.show(
                    message = "连不上微信（${bridge.engine.friendlyError(e).take(60)}），稍后自动重试",
                    answering = bot.answering && failures < 3,
                )
                delay(if (failures >= 3) 30_000L else 2_000L)
            }
        }
    }
}
