// Stand-in for the backdrop library's backdrops (com.kashif_e.backdrop.backdrops), not served by the registry:
// a layer backdrop records a composable's drawing into a GraphicsLayer; canvas, combined and wrapped backdrops
// draw from a lambda, from several backdrops, or through a transform.
package com.kashif_e.backdrop.backdrops

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.findRootCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.unit.toSize
import com.kashif_e.backdrop.Backdrop

/** 把 [layerBackdrop] 所在的那块内容录成图层，供别的表面在自己身后画出来。 */
class LayerBackdrop internal constructor(internal val layer: GraphicsLayer) : Backdrop {
    internal var coords: LayoutCoordinates? = null
    override fun draw(scope: DrawScope, at: LayoutCoordinates?) {
        val src = coords
        val off = if (src != null && at != null && src.isAttached && at.isAttached) at.localPositionOf(src, androidx.compose.ui.geometry.Offset.Zero)
            else androidx.compose.ui.geometry.Offset.Zero
        with(scope) { translate(off.x, off.y) { drawLayer(layer) } }
    }
}

@Composable
fun rememberLayerBackdrop(): LayerBackdrop {
    val layer = rememberGraphicsLayer()
    return remember(layer) { LayerBackdrop(layer) }
}

/** 照常画出内容，同时录进 backdrop 的图层。 */
fun Modifier.layerBackdrop(backdrop: LayerBackdrop): Modifier = this
    .onGloballyPositioned { backdrop.coords = it }
    .drawWithContent {
        backdrop.layer.record { this@drawWithContent.drawContent() }
        drawLayer(backdrop.layer)
    }

/** 由画函数铺满整个窗口的 backdrop（按表面位置取其中一块）。 */
@Composable
fun rememberCanvasBackdrop(onDraw: DrawScope.() -> Unit): Backdrop {
    val draw = rememberUpdatedState(onDraw)
    return remember {
        object : Backdrop {
            override fun draw(scope: DrawScope, at: LayoutCoordinates?) = with(scope) {
                if (at == null || !at.isAttached) { draw.value(this); return@with }
                val pos = at.positionInRoot()
                translate(-pos.x, -pos.y) {
                    val old = drawContext.size
                    drawContext.size = at.findRootCoordinates().size.toSize()
                    draw.value(this)
                    drawContext.size = old
                }
            }
        }
    }
}

/** 依次叠画几个 backdrop。 */
@Composable
fun rememberCombinedBackdrop(vararg backdrops: Backdrop): Backdrop {
    val list = rememberUpdatedState(backdrops.toList())
    return remember {
        object : Backdrop {
            override fun draw(scope: DrawScope, at: LayoutCoordinates?) { list.value.forEach { it.draw(scope, at) } }
        }
    }
}

/** 包一层画法：onDraw 里调 drawBackdrop() 画出原 backdrop（可先做变换）。 */
@Composable
fun rememberBackdrop(backdrop: Backdrop, onDraw: DrawScope.(drawBackdrop: DrawScope.() -> Unit) -> Unit): Backdrop {
    val inner = rememberUpdatedState(backdrop)
    val draw = rememberUpdatedState(onDraw)
    return remember {
        object : Backdrop {
            override fun draw(scope: DrawScope, at: LayoutCoordinates?) {
                draw.value(scope) { inner.value.draw(this, at) }
            }
        }
    }
}
