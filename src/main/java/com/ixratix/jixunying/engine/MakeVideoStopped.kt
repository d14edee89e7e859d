/*
 * Handles a stop request on a video generation step: it tries to cancel the provider task and
 * records how the step ended. There are three outcomes: the task was never submitted, the provider
 * canceled it while queued, or the job had already started. In the last case it returns a
 * background job that waits for the video. That job either keeps and digests the result or bills
 * usage when the download fails. The taskId and made holders pass the task id in and carry the
 * kept attachment back out.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.model.Attachment
import com.ixratix.jixunying.model.ProviderConfig
import com.ixratix.jixunying.model.VideoChoice
import com.ixratix.jixunying.model.VideoGenSettings
import com.ixratix.jixunying.model.VideoPick

import kotlin.coroutines.EmptyCoroutineContext
import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonObject

internal class MakeVideoStopped(private val receiver: Engine, private val taskId: Ref.ObjectRef<String>, private val choice: VideoChoice, private val v: VideoGenSettings, private val duration: Int, private val inputs: List<VideoInput>, private val tag: UsageTag?, private val p: ProviderConfig, private val convId: String, private val msgId: String, private val stepId: String, private val made: Ref.ObjectRef<Attachment>, private val cost: Double, private val swapped: Ref.ObjectRef<String>, private val args: JsonObject) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? {
        val id = taskId.element
        // 先试着取消任务，最多等 15 秒拿到取消结果
        val status = if (id != null) withTimeoutOrNull(15_000) {
            receiver.videos.cancel(p, choice.model.id, id)
        } else null
        // With no task id nothing reached the provider, so cancel is skipped and the step is
        // marked as free.
        if (id == null) {
            return receiver.makeVideoStep(convId, msgId, stepId, true) {
                    step ->
                step.copy(ok = false, note = "停了（还没提交，不收费）")
            }
        }
        // Any status other than CANCELED or FAILED, including the null from a timeout, means the
        // provider keeps generating and charging.
        if (status != "CANCELED" && status != "FAILED") {
            receiver.makeVideoStep(convId, msgId, stepId, true) { step ->
                step.copy(note = "停了，但${choice.providerName}那边已经开始生成，取消不了（只能取消排队中的），做完照样按秒收费；做好了会放回这条回答下面")
            }
            val res = VideoPick.resolutionFor(choice.model, v.resolution)
            // A negative duration passes through as -1 instead of going through durationFor.
            val secs = if ((duration) < 0) -1 else VideoPick.durationFor(choice.model, duration)
            // Only inputs used as first frame, last frame or reference image are counted; the
            // count goes to await along with resolution and seconds.
            val nInputs = (inputs).count { m -> m.use in setOf("first_frame", "last_frame", "reference_image") }
            // The launched Job is returned at once; when a tag is present it joins the coroutine
            // context.
            return receiver.scope.launch(tag ?: EmptyCoroutineContext) {
                try {
                    val usage = receiver.videos.await(p, choice.model.id, id, res, secs, nInputs)
                    receiver.makeVideoKeep(
                        choice,
                        convId,
                        msgId,
                        cost,
                        swapped,
                        args,
                        made,
                        p,
                        tag,
                        stepId,
                        usage,
                        "（点停止之后做完的）"
                    )
                    // The made holder is filled by makeVideoKeep, so digesting happens only when
                    // that call stored an attachment.
                    val att = made.element
                    if ((att) != null) receiver.digestMade(
                        convId,
                        msgId,
                        att
                    )
                } catch (stopped: VideoGen.DownloadFailed) {
                    // 视频已生成但下载失败：用量照样记账
                    receiver.makeVideoBill(choice, p, tag, stopped.usage, stopped.resolution)
                    receiver.makeVideoStep(convId, msgId, stepId, true) { step ->
                        step.copy(ok = false, note = "停了之后做完了（已按 ${VideoMedia.fmt(stopped.seconds)} 秒收费），但是${stopped.message}")
                    }
                } catch (e: Throwable) {
                    // 其他失败不记账
                    receiver.makeVideoStep(convId, msgId, stepId, true) { step ->
                        step.copy(ok = false, note = "停了之后没做成（不收费）：${receiver.friendlyError(e)}")
                    }
                }
            }
        }
        // Reached only when the provider answered CANCELED or FAILED.
        return receiver.makeVideoStep(convId, msgId, stepId, true) { step ->
            step.copy(ok = false, note = "停了：任务还在排队，已经取消，不收费")
        }
    }
}
