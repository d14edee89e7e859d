/*
 * Lists every request the interface can issue as one sealed, serializable hierarchy, grouped by
 * area. Each subtype only carries data, and requests without fields are data objects. None of the
 * types has a @SerialName, so kotlinx.serialization tags each one with its fully qualified class
 * name. Renaming or moving a subtype therefore changes what both ends of a connection must agree
 * on.
 */
package com.ixratix.jixunying.model

import kotlinx.serialization.Serializable

/** 界面让引擎做的事（本机直接交给 Engine，连着电脑时经 WireFrame.Req 发过去）。 */
@Serializable
sealed interface Command {
    // ── 对话 ──
    @Serializable data class LoadMessages(val convId: String) : Command
    /**
     * Addresses one tool step inside one message. None of the three ids has a default, so a
     * payload missing any of them fails to decode.
     */
    @Serializable data class LoadStep(val convId: String, val messageId: String, val stepId: String) : Command
    /**
     * Carries the whole Conversation object rather than only the changed fields.
     */
    @Serializable data class UpdateConversation(val conversation: Conversation) : Command
    /** 删掉这些对话（连同消息和附件），留下删除记号给联机同步。 */
    @Serializable data class DeleteConversations(val ids: List<String>) : Command
    /** 在全部对话里按内容找；回 data=HistoryHit 列表的 JSON。 */
    @Serializable data class SearchHistory(val query: String, val limit: Int = 30) : Command
    /**
     * Only convId and text are required. attachments, makeVideo, drawImage and fromPhone become
     * empty or false when their keys are absent.
     */
    @Serializable data class SendMessage(
        val convId: String,
        val text: String,
        val attachments: List<Attachment> = emptyList(),
        val makeVideo: Boolean = false,
        val drawImage: Boolean = false,
        val fromPhone: Boolean = false,
    ) : Command
    @Serializable data class Regenerate(val convId: String, val messageId: String, val fromPhone: Boolean = false) : Command
    /**
     * memberId and mode are plain strings that default to empty, so an omitted key decodes as ""
     * rather than null.
     */
    @Serializable data class AnswerAgain(
        val convId: String,
        val messageId: String,
        val memberId: String = "",
        val mode: String = "",
        val fromPhone: Boolean = false,
    ) : Command
    /** 对工具步骤的批准：decision 为 allow / widen / deny。 */
    @Serializable data class ChatDecide(val convId: String, val stepId: String, val decision: String, val note: String = "") : Command
    /**
     * paths is carried as one complete list, not as a single addition.
     */
    @Serializable data class ChatSetGranted(val convId: String, val paths: List<String>) : Command
    @Serializable data class FileSuggest(val convId: String, val query: String) : Command
    @Serializable data class SlashList(val convId: String) : Command
    /**
     * BgOutput and BgStop both address one background process by procId within a conversation.
     */
    @Serializable data class BgOutput(val convId: String, val procId: String) : Command
    @Serializable data class BgStop(val convId: String, val procId: String) : Command
    /**
     * command is carried as one raw string; this type does no splitting or quoting.
     */
    @Serializable data class TermRun(val convId: String, val command: String) : Command

    // ── Code 栏 ──
    @Serializable data class CodeCreate(
        val folder: String,
        val providerId: String,
        val modelId: String,
        val mode: CodeMode = CodeMode.MANUAL,
        val fromPhone: Boolean = false,
    ) : Command
    /**
     * Same shape as SendMessage, minus the media flags.
     */
    @Serializable data class CodeSend(
        val convId: String,
        val text: String,
        val attachments: List<Attachment> = emptyList(),
        val fromPhone: Boolean = false,
    ) : Command
    @Serializable data class CodeStop(val convId: String) : Command
    /** decision 为 allow / widen / deny。 */
    @Serializable data class CodeDecide(val convId: String, val stepId: String, val decision: String, val note: String = "") : Command
    /**
     * Unlike CodeCreate, mode has no default here. Under appJson an unrecognised CodeMode name
     * therefore makes decoding fail instead of being coerced to MANUAL.
     */
    @Serializable data class CodeSetMode(val convId: String, val mode: CodeMode, val fromPhone: Boolean = false) : Command
    /** 收下或拒绝一处文件改动。 */
    @Serializable data class CodeReview(val convId: String, val changeId: String, val accept: Boolean) : Command
    /**
     * CodeRevertTask and CodeRewind both take a message id that marks the point in the
     * conversation they act on.
     */
    @Serializable data class CodeRevertTask(val convId: String, val messageId: String) : Command
    @Serializable data class CodeRewind(val convId: String, val messageId: String) : Command
    /**
     * All three access flags travel together and each defaults to false. One command thus states
     * the whole combination, and an omitted flag reads as off.
     */
    @Serializable data class CodeSetAccess(
        val convId: String,
        val autoMode: Boolean = false,
        val openAll: Boolean = false,
        val unattended: Boolean = false,
    ) : Command
    @Serializable data class CodeSetProject(val convId: String, val folder: String) : Command
    /**
     * Carries the complete TeamSeat list rather than changes to single seats.
     */
    @Serializable data class CodeSetTeam(val convId: String, val team: List<TeamSeat>) : Command
    /**
     * flow here and effort on the next line are free strings, so their values are not checked when
     * decoding.
     */
    @Serializable data class CodeSetFlow(val convId: String, val flow: String) : Command
    @Serializable data class CodeSetEffort(val convId: String, val effort: String) : Command
    /** op：repo / status / commit / push / pr / create…；手机上只许 repo。 */
    @Serializable data class CodeGit(val convId: String, val op: String, val message: String = "") : Command
    @Serializable data class AgentStatus(val agent: String) : Command
    /**
     * This and the other requests without fields are data objects, so each encodes as just its
     * type tag.
     */
    @Serializable data object ClaudeStatus : Command
    @Serializable data object ClaudeLogin : Command
    @Serializable data object GitHubStatus : Command
    @Serializable data object GitHubLogin : Command
    /**
     * Carries a full McpServerConfig instead of a reference to one.
     */
    @Serializable data class McpTest(val server: McpServerConfig) : Command

    // ── 设置、服务商、人物 ──
    @Serializable data class SaveSettings(val settings: Settings) : Command
    /**
     * SaveProvider and SaveMember carry whole objects, while DeleteProvider names only the id.
     */
    @Serializable data class SaveProvider(val provider: ProviderConfig) : Command
    @Serializable data class DeleteProvider(val id: String) : Command
    @Serializable data class FetchModels(val providerId: String) : Command
    /**
     * The three Test requests name a model by providerId plus modelId. TestImage's prompt defaults
     * to empty.
     */
    @Serializable data class TestProvider(val providerId: String, val modelId: String) : Command
    @Serializable data class TestContext(val providerId: String, val modelId: String) : Command
    @Serializable data class TestImage(val providerId: String, val modelId: String, val prompt: String = "") : Command
    @Serializable data class SaveMember(val member: Member) : Command
    @Serializable data object ChatGptSignIn : Command
    /** 登录社媒平台（platformId 如 douyin、bilibili）。 */
    @Serializable data class PlatformLogin(val platformId: String) : Command

    // ── 账号 ──
    @Serializable data object AccountGitHubSignIn : Command
    @Serializable data object AccountGitHubUnbind : Command
    @Serializable data object AccountExport : Command
    @Serializable data class AccountImport(val code: String) : Command
    @Serializable data class GitHubExchange(val code: String, val clientId: String, val clientSecret: String) : Command

    // ── 文档、语义、费用 ──
    @Serializable data class DocSearch(val query: String, val limit: Int = 20) : Command
    /** 重新扫一遍文档文件夹。 */
    @Serializable data object DocScan : Command
    /** 立场：采用 AI 的判定 / 删掉记错的一条。 */
    @Serializable data class StanceVerdict(val topicId: String, val verdict: String) : Command
    /**
     * Takes only the topic id, whereas StanceVerdict above also needs a verdict string.
     */
    @Serializable data class StanceDelete(val topicId: String) : Command
    /** scope 为空表示全部重算。 */
    @Serializable data class SemanticRebuild(val scope: String) : Command
    @Serializable data object SemanticEstimate : Command
    /** period：today / week / month / all。 */
    @Serializable data class GetCosts(val period: String) : Command

    // ── 语音 ──
    @Serializable data class SpeakPlan(val text: String) : Command
    /**
     * providerId and modelId default to empty strings and playNow to false, so only text is
     * required.
     */
    @Serializable data class Speak(
        val text: String,
        val providerId: String = "",
        val modelId: String = "",
        val playNow: Boolean = false,
    ) : Command
    /** audio：录音的 Base64。 */
    @Serializable data class Transcribe(val audio: String) : Command

    // ── 设备、配对、同步 ──
    @Serializable data object NewPairingCode : Command
    /**
     * Devices are addressed by id, and renaming sends the new name with it.
     */
    @Serializable data class RemoveDevice(val id: String) : Command
    @Serializable data class RenameDevice(val id: String, val name: String) : Command
    @Serializable data object ReadLog : Command
    @Serializable data class SaveDeviceLog(val device: String, val text: String) : Command
    /** 手机分段发来的导出文件：data 为这一段的 Base64，last 为最后一段，manifest 为清单文件。 */
    @Serializable data class SaveDeviceExportPart(
        val dir: String,
        val name: String,
        val offset: Long,
        val data: String,
        val last: Boolean,
        val manifest: Boolean = false,
    ) : Command
    /**
     * Carries a whole PeerConfig, deletion tombstones included.
     */
    @Serializable data class SyncConfig(val config: PeerConfig) : Command
    /**
     * since and limit travel with each batch. SyncChannel has the same shape with a ChannelBatch.
     */
    @Serializable data class SyncLedger(val batch: LedgerBatch, val device: String, val since: Long, val limit: Int) : Command
    @Serializable data class SyncChannel(val batch: ChannelBatch, val device: String, val since: Long, val limit: Int) : Command
    @Serializable data class SyncDone(val summary: String) : Command
    @Serializable data class SyncMemories(val bundle: MemoryBundle) : Command

    // ── 交给电脑做的事 ──
    /** messages：HostChatCodec.request 编好的请求。 */
    @Serializable data class HostChat(val providerId: String, val model: String, val messages: String) : Command
    @Serializable data class HostPage(val url: String) : Command
    @Serializable data class HostListen(val url: String, val media: String) : Command
    /**
     * Carries the expected SHA-256 text and the byte size together with the URL.
     */
    @Serializable data class HostFetchUpdate(val url: String, val sha256: String, val size: Long) : Command

    // ── 更新 ──
    @Serializable data object UpdateCheck : Command
    @Serializable data object UpdateDownload : Command
    /**
     * route is a free string, unlike the fieldless UpdateDownload.
     */
    @Serializable data class UpdateDownloadVia(val route: String) : Command
    @Serializable data object UpdateStop : Command

    // ── 微信 ──
    @Serializable data object WeixinShare : Command
    @Serializable data object WeixinShareAll : Command
    @Serializable data class WeixinImport(val data: String) : Command
    /**
     * WeixinSetBackup and WeixinSetReadFiles both address one bot by botId.
     */
    @Serializable data class WeixinSetBackup(val botId: String, val backup: String) : Command
    @Serializable data class WeixinSetReadFiles(val botId: String, val readFiles: Boolean) : Command

    // ── 狼人杀 ──
    @Serializable data class WolfStart(
        val roles: List<WolfRole>,
        val picks: List<WolfSeatPick>,
        val presetName: String,
        val stepMode: Boolean,
        val judge: Boolean,
        val useExp: Boolean,
    ) : Command
    /** 真人玩家回答引擎的提问（WolfAsk）。 */
    @Serializable data class WolfAnswer(val askId: String, val answer: String) : Command
    /**
     * Neither paused nor stepMode has a default, so both must be present to decode.
     */
    @Serializable data class WolfPause(val paused: Boolean, val stepMode: Boolean) : Command
    @Serializable data object WolfStop : Command
}
