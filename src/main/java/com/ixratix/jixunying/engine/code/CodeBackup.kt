/*
 * Keeps one pre-change snapshot per change id in a directory: either `<id>.orig` holding the
 * original bytes, or an empty `<id>.new` marker meaning the file did not exist. save or saveBytes
 * must run before the change is applied. restore later copies `.orig` back or deletes the file.
 * Once a snapshot exists for an id it is never replaced.
 */
package com.ixratix.jixunying.engine.code

import java.io.File

/**
 * Agent 改文件的「原件备份」。
 *
 * 每次 Agent 改一个文件，应用前把**原文件内容**（或「改前不存在」的记号）留下来，
 * 撤销一条改动时就用原件直接覆盖回去 / 或删掉新建出来的文件。
 */
class CodeBackup(private val dir: File) {

    /**
     * 应用一条改动**之前**调：把原文件留一份原件。
     * 若已经有这条改动的原件记录了，不重复存（保留最初那份，连改两次也能一键回到原样）。
     * @return 改前文件是否**不存在**（true = Agent 会新建这个文件，撤销时删掉它即可）
     */
    fun save(changeId: String, file: File): Boolean {
        // The id is spliced into file names, so it is checked first; for example, `../x` fails the
        // regex and throws IllegalArgumentException.
        require(changeId.matches(SAFE_ID)) { "changeId 不合法" }
        dir.mkdirs()
        val orig = File(dir, "$changeId.orig")
        val missing = File(dir, "$changeId.new")
        // 已备份过（不论先前备的是原件还是「不存在」记号）→ 不动
        if (orig.exists() || missing.exists()) return missing.exists()
        if (file.isFile) {
            file.copyTo(orig, overwrite = false)
            return false
        }
        missing.writeText("") // 记号：改前不存在
        return true
    }

    /** save 的 ByteArray 版本：直接给出原件内容（null = 改前不存在）。 */
    fun saveBytes(changeId: String, before: ByteArray?) {
        require(changeId.matches(SAFE_ID)) { "changeId 不合法" }
        dir.mkdirs()
        val orig = File(dir, "$changeId.orig")
        val missing = File(dir, "$changeId.new")
        if (orig.exists() || missing.exists()) return
        if (before != null) orig.writeBytes(before) else missing.writeText("")
    }

    /** 读出某条改动的原件内容；没有 / 它当时是新建文件（改前不存在）→ null。 */
    fun original(changeId: String): ByteArray? = File(dir, "$changeId.orig").takeIf { it.isFile }?.readBytes()

    /** 是否备了这条改动的原件（判定是不是能安全撤销的记录） */
    fun has(changeId: String): Boolean =
        File(dir, "$changeId.orig").exists() || File(dir, "$changeId.new").exists()

    /**
     * 撤销这条改动的文件侧：用原件覆盖回去 / 删掉 Agent 新建的文件。
     * @return true = 已处理；false = 没有这条改动的备份
     */
    fun restore(changeId: String, file: File): Boolean {
        val orig = File(dir, "$changeId.orig")
        val missing = File(dir, "$changeId.new")
        return when {
            orig.isFile -> { file.parentFile?.mkdirs(); orig.copyTo(file, overwrite = true); true }
            // The marker means the change created the file, so undo deletes it; an already-absent
            // file still counts as handled.
            missing.exists() -> { if (file.isFile) file.delete(); true }
            else -> false // 连记号都没有 → 无法处理
        }
    }

    /** 整个备份目录清掉 */
    fun deleteAll() { dir.deleteRecursively() }

    private companion object {
        /** changeId 只允许字母、数字、下划线、横线——备份文件名直接拼它，挡掉路径穿越 */
        val SAFE_ID = Regex("[A-Za-z0-9_-]{1,64}")
    }
}
