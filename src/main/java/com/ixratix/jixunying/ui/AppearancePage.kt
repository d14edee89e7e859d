/*
 * Renders the appearance page and its glass tuning subpage. It reads and writes only this device's
 * settings, through hub.local and updateLocalSettings, even while the controller drives a remote
 * computer. Background edits go through a local draft: commit updates the draft at once and saves
 * in the same step, so the page reacts before the saved state comes back. Sliders save only on
 * release through BgSlider, and colour choices come from ColorPickerDialog, which returns an
 * opaque colour. The tuning subpage edits glass parameters for each target and keeps user presets
 * inside the same settings.
 */
package com.ixratix.jixunying.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.ixratix.jixunying.model.AppBackground
import com.ixratix.jixunying.model.BgMode
import com.ixratix.jixunying.model.GlassDefaults
import com.ixratix.jixunying.model.GlassParams
import com.ixratix.jixunying.model.GlassPreset
import com.ixratix.jixunying.model.GlassTarget
import com.ixratix.jixunying.model.appJson
import java.util.UUID
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

/** 外观：深色、液态玻璃（含调参）、背景。 */
@Composable
fun AppearancePage(c: AppController) {
    val platform = LocalPlatform.current
    val st by c.hub.local.store.state.collectAsState()
    val s = st.settings
    // Starts on the tuning subpage when the debug route asked for "glasstuning". While tuning is
    // true, the rest of the page is not composed at all.
    var tuning by remember { mutableStateOf(c.debug("glasstuning")) }
    if (tuning) { GlassTuningSection(c) { tuning = false }; return }
    // Keyed on the stored background, so any saved change replaces the draft. commit sets the
    // draft first, so the controls do not wait for the save round trip.
    val draft = remember(s.background) { mutableStateOf(s.background) }
    val busy = remember { mutableStateOf(false) }
    var picking by remember { mutableStateOf<Int?>(null) }   // -1 纯色，0/1 渐变的两头
    fun commit(b: AppBackground) { draft.value = b; c.updateLocalSettings { it.copy(background = b) } }
    PageHeader("外观")
    SectionCard {
        SwitchRow("深色", "晚上看着不刺眼", s.darkMode) { v -> c.updateLocalSettings { it.copy(darkMode = v) } }
        SwitchRow("液态玻璃", "侧栏、卡片、按钮做成透亮的玻璃，背后的背景透出来（费一点电）", s.glass) { v -> c.updateLocalSettings { it.copy(glass = v) } }
        if (s.glass) TextButton({ tuning = true }) { Text("调玻璃的参数 ›") }
    }
    Spacer(Modifier.height(12.dp))
    SectionCard {
        val bg = draft.value
        FieldLabel("背景")
        Row { for (m in BgMode.entries) { Pill(m.label, if (bg.mode == m) MaterialTheme.colorScheme.primary else Ext.c.subtle) {
            // Picking the image mode with no image yet opens the picker instead of switching the
            // mode directly. busy marks the pick as running and disables the replace button.
            if (m == BgMode.IMAGE && bg.imageId.isBlank()) { busy.value = true; c.scope.launch { pickBackgroundImage(platform, c, draft, busy, ::commit) } } else commit(bg.copy(mode = m))
        }; Spacer(Modifier.width(6.dp)) } }
        when (bg.mode) {
            BgMode.SOLID -> Row(verticalAlignment = Alignment.CenterVertically) { Text("颜色", Modifier.weight(1f)); Swatch(Color(bg.solidArgb)) { picking = -1 } }
            BgMode.GRADIENT -> {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("两头的颜色", Modifier.weight(1f))
                    // Only the first two gradient colours get swatches. The index stored in
                    // picking is the list position to edit.
                    bg.gradientArgb.take(2).forEachIndexed { i, a -> Swatch(Color(a)) { picking = i }; Spacer(Modifier.width(8.dp)) }
                }
                BgSlider("角度", bg.gradientAngle, 0f..360f) { commit(bg.copy(gradientAngle = it)) }
            }
            BgMode.IMAGE -> OutlinedButton({ busy.value = true; c.scope.launch { pickBackgroundImage(platform, c, draft, busy, ::commit) } }, enabled = !busy.value) { Text(if (busy.value) "正在放进来…" else "换一张图") }
            BgMode.DEFAULT -> Unit
        }
        // The adjustment sliders apply only to a custom background; the default mode shows none of
        // them.
        if (bg.mode != BgMode.DEFAULT) {
            BgSlider("亮度", bg.brightness, 0.3f..1.5f) { commit(bg.copy(brightness = it)) }
            BgSlider("对比度", bg.contrast, 0.5f..1.5f) { commit(bg.copy(contrast = it)) }
            BgSlider("饱和度", bg.saturation, 0f..2f) { commit(bg.copy(saturation = it)) }
            BgSlider("模糊", bg.blurDp, 0f..40f) { commit(bg.copy(blurDp = it)) }
            BgSlider("不透明度", bg.alpha, 0.2f..1f) { commit(bg.copy(alpha = it)) }
            // Reset rebuilds AppBackground from its defaults and keeps only the current mode and
            // image, so a chosen picture survives.
            TextButton({ commit(AppBackground(mode = bg.mode, imageId = bg.imageId)) }) { Text("恢复默认") }
        }
    }
    picking?.let { i ->
        val bg = draft.value
        // When the gradient list is shorter than the picked index, the dialog starts from a fixed
        // fallback colour.
        ColorPickerDialog(Color(if (i < 0) bg.solidArgb else bg.gradientArgb.getOrElse(i) { 0xFF8B7CFFL }), { picking = null }) { col ->
            val argb = col.toArgb().toLong() and 0xFFFFFFFFL
            picking = null
            // For a gradient, the list is padded with the new colour up to the index before that
            // slot is set: an empty list with index 1 becomes [argb, argb].
            commit(if (i < 0) bg.copy(solidArgb = argb) else bg.copy(gradientArgb = bg.gradientArgb.toMutableList().also { l -> while (l.size <= i) l.add(argb); l[i] = argb }))
        }
    }
}

@Composable
private fun Swatch(color: Color, onClick: () -> Unit) {
    Box(Modifier.size(28.dp).clip(CircleShape).background(color).border(1.dp, Ext.c.border, CircleShape).clickable(onClick = onClick))
}

/** 松手才存：拖的时候只动滑块。 */
@Composable
private fun BgSlider(label: String, value: Float, range: ClosedFloatingPointRange<Float>, onDone: (Float) -> Unit) {
    // Keyed on the incoming value, so a saved or outside change resets the thumb, while dragging
    // changes only this local copy.
    var v by remember(value) { mutableFloatStateOf(value) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.width(72.dp), style = MaterialTheme.typography.bodySmall)
        // onValueChangeFinished fires on release, so one drag produces one save instead of one per
        // frame.
        Slider(v, { v = it }, Modifier.weight(1f), valueRange = range, onValueChangeFinished = { onDone(v) })
        Text("%.2f".format(v), Modifier.width(44.dp), color = Ext.c.subtle, style = MaterialTheme.typography.labelSmall)
    }
}

/** 挑颜色：一排常用色，或者填 #RRGGBB。 */
@Composable
internal fun ColorPickerDialog(initial: Color, onDismiss: () -> Unit, onPick: (Color) -> Unit) {
    var color by remember { mutableStateOf(initial) }
    // Alpha is masked off, so the field starts with six hex digits.
    var hex by remember { mutableStateOf("#%06X".format(initial.toArgb() and 0xFFFFFF)) }
    val presets = listOf(0xFF15151AL, 0xFF1F2937L, 0xFF4F5BEBL, 0xFF8B7CFFL, 0xFF3CE8D8L, 0xFF10B981L, 0xFFF59E0BL, 0xFFEC4899L, 0xFFEF4444L, 0xFFF5F5F7L)
    AppDialog("挑个颜色", onDismiss, 420.dp, buttons = {
        TextButton(onDismiss) { Text("取消") }
        Button({ onPick(color) }) { Text("用这个颜色") }
    }) {
        FlowRowCompat { presets.forEach { a -> Box(Modifier.padding(4.dp)) { Swatch(Color(a)) { color = Color(a); hex = "#%06X".format(a and 0xFFFFFF) } } } }
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(36.dp).clip(RoundedCornerShape(8.dp)).background(color))
            Spacer(Modifier.width(8.dp))
            // Only exactly six hex digits after an optional # change the colour, and alpha is
            // forced to opaque. Any other text still updates the field but keeps the previous
            // colour.
            AppTextField(hex, { t -> hex = t; t.removePrefix("#").takeIf { it.length == 6 }?.toLongOrNull(16)?.let { color = Color(0xFF000000L or it) } }, placeholder = "#RRGGBB")
        }
    }
}

/** 玻璃调参：按部位调圆角、模糊、折射和底色浓淡；可存成本地预设。 */
@Composable
private fun GlassTuningSection(c: AppController, onBack: () -> Unit) {
    val st by c.hub.local.store.state.collectAsState()
    val gt = st.settings.glassTuning
    val clipboard = LocalClipboardManager.current
    var target by remember { mutableStateOf(GlassTarget.CARD) }
    var preview by remember { mutableStateOf(PreviewBg.WALLPAPER) }
    var naming by remember { mutableStateOf<GlassPreset?>(null) }
    var name by remember { mutableStateOf("") }
    // Parameters of the selected target. The sliders below edit a copy and write it back for that
    // target only.
    val p = gt.paramsFor(target)
    // Builds on it.glassTuning, the settings current when the save runs, so a save does not roll
    // back other targets to this composition's snapshot.
    fun set(np: GlassParams) = c.updateLocalSettings { it.copy(glassTuning = it.glassTuning.with(target, np)) }
    TextButton(onBack) { Text("‹ 返回外观") }
    PageHeader("调玻璃", "改了马上能看到效果。")
    // 预览：选一种底，看玻璃卡片叠在上面的样子。
    Row { for (b in PreviewBg.entries) { Pill(b.label, if (preview == b) MaterialTheme.colorScheme.primary else Ext.c.subtle) { preview = b }; Spacer(Modifier.width(6.dp)) } }
    // Gives the glass something to refract: a fixed gradient, the saved solid background colour,
    // or the theme background for the other choices.
    Box(Modifier.fillMaxWidth().height(120.dp).padding(vertical = 8.dp).clip(RoundedCornerShape(12.dp)).then(when (preview) {
        PreviewBg.GRADIENT -> Modifier.background(Brush.linearGradient(listOf(Color(0xFF8B7CFF), Color(0xFF3CE8D8))))
        PreviewBg.SOLID -> Modifier.background(Color(st.settings.background.solidArgb))
        else -> Modifier.background(MaterialTheme.colorScheme.background)
    }), contentAlignment = Alignment.Center) {
        if (preview == PreviewBg.TEXT) Text("这是一段在玻璃后面的字。".repeat(6), color = Ext.c.subtle)
        // Corner radius is capped at 60 here and on the slider, matching the slider's range, so a
        // larger stored value shows as 60 until it is dragged.
        GlassSurface(RoundedCornerShape(p.cornerRadiusDp.coerceAtMost(60f).dp), Modifier.size(200.dp, 70.dp), target) {
            Box(contentAlignment = Alignment.Center) { Text(target.label) }
        }
    }
    SectionCard {
        FlowRowCompat { for (t in GlassTarget.entries) { Pill(t.label, if (target == t) MaterialTheme.colorScheme.primary else Ext.c.subtle) { target = t }; Spacer(Modifier.width(6.dp)) } }
        BgSlider("圆角", p.cornerRadiusDp.coerceAtMost(60f), 0f..60f) { set(p.copy(cornerRadiusDp = it)) }
        BgSlider("模糊", p.blurRadiusDp, 0f..30f) { set(p.copy(blurRadiusDp = it)) }
        BgSlider("折射高度", p.refractionHeightDp, 0f..100f) { set(p.copy(refractionHeightDp = it)) }
        BgSlider("折射强度", p.refractionAmountDp, 0f..150f) { set(p.copy(refractionAmountDp = it)) }
        BgSlider("浅色底", p.surfaceLight, 0f..1f) { set(p.copy(surfaceLight = it)) }
        BgSlider("深色底", p.surfaceDark, 0f..1f) { set(p.copy(surfaceDark = it)) }
        SwitchRow("色散", "边上透出一点彩虹色", p.chromaticAberration) { set(p.copy(chromaticAberration = it)) }
        Row {
            OutlinedButton({ c.updateLocalSettings { it.copy(glassTuning = it.glassTuning.reset(target)) } }) { Text("恢复默认") }
            Spacer(Modifier.width(8.dp))
            OutlinedButton({
                // Copies the parameters of every target as one JSON object keyed by string, not
                // only the selected target.
                clipboard.setText(AnnotatedString(appJson.encodeToString(MapSerializer(String.serializer(), GlassParams.serializer()), gt.snapshot())))
                c.toast("参数复制好了")
            }) { Text("复制参数") }
        }
    }
    Spacer(Modifier.height(12.dp))
    SectionCard {
        FieldLabel("预设")
        // A built-in preset shows as selected only when the whole current snapshot equals its
        // parameters exactly.
        for (pr in GlassDefaults.builtIns) RadioRow(gt.snapshot() == pr.params, pr.name, if (pr.id == GlassDefaults.BUILT_IN_DEFAULT) "回到出厂的样子" else "") {
            c.updateLocalSettings { it.copy(glassTuning = it.glassTuning.apply(pr)) }
        }
        for (pr in gt.presets) Row(verticalAlignment = Alignment.CenterVertically) {
            Text(pr.name, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
            OutlinedButton({ c.updateLocalSettings { it.copy(glassTuning = it.glassTuning.apply(pr)) } }) { Text("应用") }
            TextButton({ naming = pr; name = pr.name }) { Text("改名") }
            TextButton({ c.updateLocalSettings { it.copy(glassTuning = it.glassTuning.copy(presets = it.glassTuning.presets.filter { x -> x.id != pr.id })) } }) { Text("删除", color = MaterialTheme.colorScheme.error) }
        }
        // A new preset gets a fresh random id and the current snapshot. It is saved only when the
        // name dialog is confirmed.
        Button({ naming = GlassPreset(UUID.randomUUID().toString(), "", gt.snapshot()); name = "我的玻璃 ${gt.presets.size + 1}" }) { Text("把现在的存成新预设") }
    }
    naming?.let { pr ->
        AppDialog("预设叫什么", { naming = null }, buttons = {
            TextButton({ naming = null }) { Text("取消") }
            Button({
                naming = null
                // A blank name falls back to a default name instead of being saved empty.
                val np = pr.copy(name = name.trim().ifBlank { "我的玻璃" })
                // Any entry with the same id is removed before appending, so the same step saves
                // new and renamed presets; a renamed preset moves to the end of the list.
                c.updateLocalSettings { it.copy(glassTuning = it.glassTuning.copy(presets = it.glassTuning.presets.filter { x -> x.id != np.id } + np)) }
            }) { Text("确定") }
        }) { AppTextField(name, { name = it }) }
    }
}
