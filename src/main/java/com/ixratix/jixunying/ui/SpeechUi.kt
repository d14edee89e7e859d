/*
 * Builds the speech settings screen: which provider reads answers aloud (TTS) and which
 * transcribes the microphone (ASR), plus model, voice, speed, auto-read and a test playback. All
 * values come from the controller's store state, collected as Compose state, so every edit
 * triggers a recomposition from the new settings. Edits go through the local save helper, which
 * rewrites only the speech part of the local settings. Auto mode resolves the actual TTS pick
 * first, and the voice and speed sections are driven by that pick's model and platform.
 */
package com.ixratix.jixunying.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ixratix.jixunying.model.ImagePick
import com.ixratix.jixunying.model.SpeechModels
import com.ixratix.jixunying.model.SpeechPick
import com.ixratix.jixunying.model.SpeechSettings
import com.ixratix.jixunying.model.Thinking
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * 语音设置页：读出来（TTS）和听写（ASR）各用哪家服务商，以及音色、语速、自动读和试听。
 */
@Composable
fun SpeechPage(ctl: AppController) {
    val platform = LocalPlatform.current
    // Each new store emission recomposes the page, so every derived value below is recomputed from
    // it.
    val state by ctl.hub.local.store.state.collectAsState()
    val speech = state.settings.speech
    // 只列出启用且填了 Key、支持对应能力的服务商。
    val ttsProviders = remember(state.providers) {
        // Keyed on the provider list, so the filter reruns only when that list changes, not on
        // every settings edit.
        state.providers.filter { SpeechModels.supportsTts(it) && ImagePick.usable(it) }
    }
    val asrProviders = remember(state.providers) {
        state.providers.filter { SpeechModels.supportsAsr(it) && ImagePick.usable(it) }
    }
    // The boolean selects the capability: true asks about TTS, false about ASR.
    val ttsAuto = SpeechPick.isAuto(state, true)
    val asrAuto = SpeechPick.isAuto(state, false)
    // The concrete provider and model auto mode would use, or null when none is usable; it feeds
    // the auto status line and the voice and speed sections.
    val ttsChoice = SpeechPick.forTts(state)
    val asrChoice = SpeechPick.forAsr(state)
    // 试听：进行中标记和结果。
    val scope = rememberCoroutineScope()
    // Disables the test button while a request is running; the result is a success flag plus
    // message, and null hides the result box.
    var testing by remember { mutableStateOf(false) }
    var testResult by remember { mutableStateOf<Pair<Boolean, String>?>(null) }

    // 只改本机设置里的语音部分。
    fun save(change: (SpeechSettings) -> SpeechSettings) {
        // The change function receives the current speech settings and returns a replacement; all
        // other local settings are copied over unchanged.
        ctl.updateLocalSettings { it.copy(speech = change(it.speech)) }
    }

    // The note about the phone's own providers is appended only on non-desktop platforms.
    PageHeader(
        "语音",
        "读出来、听写会把文字或录音发给下面选的服务商，按它的价格收费。" +
        if (!platform.isDesktop) "这里是这台手机自己的设置：遥控电脑时，读出来和听写也用手机上的服务商。" else "",
    )

    // With no usable TTS provider the page shows only this card and returns, so the voice, speed,
    // test and ASR sections are not drawn even if some ASR provider exists.
    if (ttsProviders.isEmpty()) {
        SectionCard {
            Text("还没有能读出来的服务商", style = MaterialTheme.typography.titleSmall)
            Spacer(Modifier.height(4.dp))
            Text(
                "读出来、听写用的就是「模型服务」里已经填了 Key 的那几家，不用另外申请：小米（mimo）、MiniMax、智谱、千问。到「模型服务」加上任意一家就行。",
                style = MaterialTheme.typography.bodySmall, color = Ext.c.subtle,
            )
            Spacer(Modifier.height(10.dp))
            Button(onClick = { ctl.openSettings(SettingsTab.PROVIDERS) }) {
                Text("去「模型服务」加一个")
            }
        }
        return
    }

    // ── 读出来（TTS）───────────────────────────────────────────
    SectionCard {
        FieldLabel("读出来用哪家", "回答下面的「读出来」按钮用它")
        // Choosing auto clears both the stored provider and model, which is what makes the stored
        // choice count as auto.
        RadioRow(
            selected = ttsAuto, label = "自动（推荐）",
            note = "按 小米 → MiniMax → 智谱 → 千问 的顺序挑已经启用、填了 Key 的那家。",
        ) { save { it.copy(ttsProviderId = "", ttsModel = "") } }
        ttsProviders.forEach { p ->
            val def = SpeechModels.ttsDefaultOf(p) ?: ""
            // Requires manual mode, so a leftover stored provider id is not shown as selected next
            // to the auto option.
            val sel = !ttsAuto && speech.ttsProviderId == p.id
            RadioRow(selected = sel, label = p.name, note = "$def · ${SpeechPick.noteOf(p, def)}") {
                // Switching providers clears the model so the new provider's default applies; the
                // voice survives only when the same provider is clicked again, because voice ids
                // belong to one provider.
                save { it.copy(ttsProviderId = p.id, ttsModel = "", ttsVoice = if (it.ttsProviderId == p.id) it.ttsVoice else "") }
            }
        }
        // 自动模式下说明实际会用哪家；一家都用不了时用错误色提示。
        if (ttsAuto) {
            Text(
                if (ttsChoice == null) "现在没有能用的服务商：去「模型服务」添加一家并填上 Key。"
                else "现在会用 ${ttsChoice.modelId}（${ttsChoice.note}）",
                modifier = Modifier.padding(top = 4.dp),
                color = if (ttsChoice == null) MaterialTheme.colorScheme.error else Ext.c.subtle,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // 指定的那家有不止一个读出模型时，再让人挑模型。
        if (!ttsAuto) {
            // The stored id may no longer match any provider; then there is no model list and this
            // block draws nothing.
            val provider = state.provider(speech.ttsProviderId)
            val models = provider?.let { SpeechModels.ttsListOf(it) } ?: emptyList()
            if (provider != null && models.size > 1) {
                Spacer(Modifier.height(8.dp))
                FieldLabel("用哪个模型")
                // A blank stored model means the provider's default, so the default model shows as
                // selected until another one is picked.
                val current = speech.ttsModel.ifBlank { SpeechModels.ttsDefaultOf(provider) ?: "" }
                models.forEach { m ->
                    RadioRow(selected = current == m, label = m, note = SpeechPick.noteOf(provider, m)) {
                        save { it.copy(ttsModel = m) }
                    }
                }
            }
        }
    }
    Spacer(Modifier.height(12.dp))

    // ── 音色 ──────────────────────────────────────────────────
    // 音色和语速都跟着实际用的那家模型走：自动时看自动挑中的，否则看指定的。
    val voiceModel = if (ttsAuto) (ttsChoice?.modelId ?: "")
                     else (speech.ttsModel.ifBlank {
                         // In manual mode the stored model wins; otherwise it falls back to the
                         // chosen provider's default model, or to nothing when that provider is
                         // missing.
                         state.provider(speech.ttsProviderId)?.let { SpeechModels.ttsDefaultOf(it) }
                     } ?: "")
    // The platform of the provider actually in use: the auto pick's provider in auto mode, the
    // stored one otherwise; the speed section depends on it.
    val voicePlatform = if (ttsAuto) (ttsChoice?.let { state.provider(it.providerId) }?.let { Thinking.platformOf(it) } ?: "")
                        else (state.provider(speech.ttsProviderId)?.let { Thinking.platformOf(it) } ?: "")
    if (ttsAuto) {
        SectionCard {
            FieldLabel("音色")
            // Names the auto-picked model's default voice, with a generic phrase when that model
            // has none, and shows nothing when auto found no provider.
            val autoFixedDefault = ttsChoice?.let {
                "（现在是 ${SpeechModels.defaultVoice(it.modelId).ifBlank { "这家的默认" }}）"
            } ?: ""
            Text("自动挑的时候用各家的默认音色$autoFixedDefault。要换音色，先在上面指定一家。",
                style = MaterialTheme.typography.bodySmall, color = Ext.c.subtle)
        }
    } else {
        SectionCard {
            FieldLabel("音色", "不填就用这家的默认音色")
            val voices = SpeechModels.voices(voiceModel)
            // 生效的音色：没填就是这家模型的默认音色。
            val effective = speech.ttsVoice.ifBlank { SpeechModels.defaultVoice(voiceModel) }
            if (voices.isNotEmpty()) {
                // The dropdown appears only when the model has a known voice list; the manual text
                // field below is always shown.
                SelectBox(
                    label = effective?.takeIf { it.isNotBlank() } ?: "这家的默认音色",
                    modifier = Modifier.fillMaxWidth(),
                ) { close ->
                    voices.forEach { (id, label) ->
                        DropdownMenuItem(text = {
                            Text(
                                text = if (id == effective) "✓ $label" else label,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }, onClick = { save { it.copy(ttsVoice = id) }; close() })
                    }
                    // The reset entry appears only when a voice is stored, since otherwise the
                    // default is already in effect.
                    if (speech.ttsVoice.isNotBlank()) {
                        DropdownMenuItem(text = { Text("这家的默认音色", style = MaterialTheme.typography.bodyMedium) }, onClick = { save { it.copy(ttsVoice = "") }; close() })
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
            // 也可以手填音色编号，停手后自动保存（去掉首尾空白）。
            var voiceDraft by remember(speech.ttsVoice) { mutableStateOf(speech.ttsVoice) }
            // The draft is remembered per stored voice, so picking from the dropdown resets the
            // text field to the new saved value.
            AppTextField(voiceDraft, { voiceDraft = it },
                placeholder = "也可以自己填音色编号（MiniMax、千问的控制台里有）")
            // Compares the draft with the last saved voice; the saved value is trimmed, so
            // surrounding whitespace never reaches the settings.
            AutoSave(
                value = voiceDraft, lastSaved = speech.ttsVoice,
                onSave = { save { s -> s.copy(ttsVoice = it.trim()) } },
            )
            AutoSaveHint()
        }
    }
    Spacer(Modifier.height(12.dp))

    // ── 语速 ──────────────────────────────────────────────────
    SectionCard {
        // Speed controls and the current value are shown only for platforms that support speed;
        // otherwise only the explanatory line is shown.
        val supportsSpeed = SpeechModels.supportsSpeed(voicePlatform)
        // Keyed on the stored speed, so an outside change to the setting resets the slider draft.
        var speedDraft by remember(speech.ttsSpeed) { mutableStateOf(speech.ttsSpeed) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("语速", Modifier.weight(1f), style = MaterialTheme.typography.labelLarge)
            if (supportsSpeed) {
                Text(speedText(speedDraft), fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyMedium)
            }
        }
        // The range 0.5 to 2.0 with 14 steps gives 16 stops 0.1 apart ((2.0 − 0.5) / 15); rounding
        // in onValueChange turns a float like 1.2999 into 13 / 10 = 1.3.
        if (supportsSpeed) {
            // 滑块按 0.1 一档取整。
            Slider(
                value = speedDraft.toFloat(),
                onValueChange = { speedDraft = (it * 10f).roundToInt() / 10.0 },
                valueRange = 0.5f..2f,
                steps = 14,
            )
            // Saves the draft speed once it differs from the stored speed, so a drag does not
            // write every intermediate value right away.
            AutoSave(
                value = speedDraft, lastSaved = speech.ttsSpeed,
                onSave = { v -> save { it.copy(ttsSpeed = v) } },
            )
        }
        // The wording changes with mode, so in auto mode the message says it is the auto-picked
        // provider that has no speed control.
        Text(
            if (supportsSpeed) "0.5～2.0，1.0 是原速"
            else (if (ttsAuto) "现在自动挑中的这家" else "这家") +
                "的接口不能调语速，用原速读（只有 MiniMax 和智谱的接口有语速这个参数）。",
            modifier = Modifier.padding(top = 4.dp),
            color = Ext.c.subtle,
            style = MaterialTheme.typography.labelSmall,
        )
    }
    Spacer(Modifier.height(12.dp))

    // ── 自动读 ────────────────────────────────────────────────
    SectionCard {
        // Writes the auto-read flag straight into the speech settings when toggled, with no draft.
        SwitchRow(
            "回答完自动读",
            "AI 答完一条就自动念出来。好几位成员一起答就排着队一条一条读，点「停止」都不读了。",
            speech.autoRead,
            { v -> save { it.copy(autoRead = v) } },
        )
    }

    // ── 试听（只在能放声音的平台上显示）──────────────────────
    if (platform.canPlayAudio) {
        Spacer(Modifier.height(12.dp))
        SectionCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("试听", style = MaterialTheme.typography.titleSmall)
                    Text(
                        "念一句「你好，我是 AI集训营。」，听听这家读出来是什么效果。",
                        style = MaterialTheme.typography.bodySmall, color = Ext.c.subtle,
                    )
                }
                Spacer(Modifier.width(10.dp))
                Button(
                    onClick = {
                        testing = true
                        testResult = null
                        scope.launch {
                            // The finally block resets testing even if testSpeech throws, so the
                            // button is re-enabled; the exception itself is not caught here.
                            try {
                                testResult = ctl.testSpeech(platform)
                            } finally {
                                testing = false
                            }
                        }
                    },
                    enabled = !testing,
                ) {
                    Text(if (testing) "正在读…" else "试听")
                }
            }
            // Dismissing the box sets the result back to null, which hides it until the next test.
            testResult?.let { (ok, message) ->
                TestResultBox(ok, message, { testResult = null })
            }
        }
    }
    Spacer(Modifier.height(12.dp))

    // ── 听写（ASR）───────────────────────────────────────────────
    SectionCard {
        FieldLabel("听写用哪家", "输入框旁边的话筒按钮认出来的字用它")
        // Like the TTS auto option, choosing auto clears both the stored ASR provider and model.
        RadioRow(
            selected = asrAuto, label = "自动（推荐）",
            note = "按 小米 → MiniMax → 智谱 的顺序挑已经启用、填了 Key 的那家。",
        ) { save { it.copy(asrProviderId = "", asrModel = "") } }
        asrProviders.forEach { p ->
            val def = SpeechModels.asrModelOf(p) ?: ""
            val sel = !asrAuto && speech.asrProviderId == p.id
            RadioRow(selected = sel, label = p.name, note = "$def · ${SpeechPick.noteOf(p, def)}") {
                // Selecting a provider clears the stored ASR model; unlike TTS there is no voice
                // to keep or reset.
                save { it.copy(asrProviderId = p.id, asrModel = "") }
            }
        }
        // 自动模式下说明实际会用哪家；一家都用不了时用错误色提示。
        if (asrAuto) {
            Text(
                if (asrChoice == null) "现在没有能用的服务商：去「模型服务」添加一家并填上 Key。"
                else "现在会用 ${asrChoice.modelId}（${asrChoice.note}）",
                modifier = Modifier.padding(top = 4.dp),
                color = if (asrChoice == null) MaterialTheme.colorScheme.error else Ext.c.subtle,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        Spacer(Modifier.height(6.dp))
        // The microphone-permission sentence is appended only on non-desktop platforms.
        Text(
            "每家只有一个听写模型，不用选。千问的听写还没接（官方标着「OpenAI 兼容」，但接口文档打不开、价格也没查到）。" +
            if (!platform.isDesktop) "手机上第一次点话筒会问麦克风权限。" else "",
            color = Ext.c.subtle,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/** 语速显示成一位小数加「×」，比如 1.0×、1.5×。 */
private fun speedText(v: Double): String {
    // Rounds to one decimal through integer tenths, for example 1.25 → 12.5 → 13 → 1.3, and 0.96 →
    // 9.6 → 10 → 1.0.
    val rounded = (v * 10.0).roundToInt() / 10.0
    val whole = rounded.toInt()
    // A whole value is written as that number with ".0", for example 2.0 becomes "2.0×"; any other
    // value prints as it is, such as "1.3×".
    return if (rounded == whole.toDouble()) "$whole.0×" else "$rounded×"
}
