/*
 * Wraps the git and gh command-line tools for a project folder: it checks that they are installed
 * and signed in, reads repository state, commits, pushes, creates repositories and pull requests,
 * and reads CI results. Every command is built as one string in either PowerShell or cmd syntax,
 * gets an optional proxy prefix, and runs through CodeRunner inside the given folder. create first
 * calls initLocal, which in turn calls commit. The check and log readers parse gh's JSON output
 * with kotlinx.serialization.
 */
package com.ixratix.jixunying.engine.code

import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * GitHub 能力：确认依赖、看仓库状态、代做提交/推送/建 PR。
 */
class GitHub(
    private val runner: CodeRunner,
    private val shell: String,
    private val proxy: String,
    private val ghPath: String,
) {
    /**
     * ok is true only when the exit code was 0; text is the trimmed output.
     */
    class Result(val ok: Boolean, val text: String)

    /**
     * A blank shell setting counts as PowerShell, so only a shell other than "powershell" gets cmd
     * syntax.
     */
    private val ps = shell.trim().lowercase().let { it.isEmpty() || it == "powershell" }

    /** 把代理前缀接到命令前面。 */
    private fun withProxy(cmd: String): String {
        val p = proxy.trim()
        if (p.isBlank()) return cmd
        val url = if (p.startsWith("http")) p else "http://$p"
        // In the cmd form there is no space before &&, because cmd's set would otherwise keep a
        // trailing space in the value.
        return if (ps) "\$env:HTTPS_PROXY='$url'; \$env:HTTP_PROXY='$url'; $cmd"
        else "set HTTPS_PROXY=$url&& set HTTP_PROXY=$url&& $cmd"
    }

    /** gh 的完整调用串（优先用用户指定路径）。 */
    private fun gh(args: String): String {
        val g = ghPath.trim()
        return when {
            g.isEmpty() -> "gh $args"
            // PowerShell needs the & call operator to run a quoted path, and single quotes inside
            // it are doubled: C:\It's\gh.exe becomes & 'C:\It''s\gh.exe'.
            ps -> "& '" + g.replace("'", "''") + "' $args"
            else -> "\"$g\" $args"
        }
    }

    suspend fun run(cmd: String, dir: File, timeoutSec: Int = 120): Result {
        val r = runner.run(withProxy(cmd), dir, shell, timeoutSec, 20_000)
        // On a timeout the note is appended to the output, and ok still follows the exit code.
        val out = r.output.trim() + if (r.timedOut) "\n（超时了）" else ""
        return Result(r.exitCode == 0, out)
    }

    // 看有没有装 Git、gh，以及有没有登录。
    suspend fun status(dir: File): Pair<Boolean, String> {
        val git = run("git --version", dir, timeoutSec = 30)
        val ghv = run(gh("--version"), dir, timeoutSec = 30)
        // Login is checked only when gh was found; otherwise auth stays null and no login line is
        // shown.
        val auth = if (ghv.ok) run(gh("auth status"), dir, timeoutSec = 60) else null

        var account: String? = null
        if (auth != null) {
            // The pattern "account X" is tried first, and "as X" is the fallback.
            account = Regex("account (\\S+)").find(auth.text)?.groupValues?.get(1)
                ?: Regex("as (\\S+)").find(auth.text)?.groupValues?.get(1)
        }

        val lines = mutableListOf<String>()
        lines += if (git.ok) "Git：" + git.text.lineSequence().first()
        else "Git：没找到（先装 Git：https://git-scm.com/downloads）"
        lines += if (ghv.ok) "GitHub 命令行（gh）：" + ghv.text.lineSequence().first()
        else "GitHub 命令行（gh）：没找到（装一个：https://cli.github.com/ ，或者在下面填 gh.exe 的位置）"
        if (auth != null) {
            lines += if (auth.ok) "已登录 GitHub" + (account?.let { "：$it" } ?: "")
            else "还没登录 GitHub：点「登录 GitHub」"
        }
        // The overall flag is true only if Git and gh were found and the login check succeeded.
        return (git.ok && ghv.ok && auth?.ok == true) to lines.joinToString("\n")
    }

    // 看仓库当前的状态。
    suspend fun repo(dir: File): Map<String, String> {
        val inside = run("git rev-parse --is-inside-work-tree", dir, timeoutSec = 30)
        // Outside a work tree, the map holds only the "repo" key.
        if (!inside.ok || "true" !in inside.text) return mapOf("repo" to "false")

        val branch = run("git branch --show-current", dir, timeoutSec = 30).text.trim()
        val changes = run("git status --porcelain", dir, timeoutSec = 30).text.trim()
        val remote = run("git remote get-url origin", dir, timeoutSec = 30)
        // This fails when the branch has no upstream, and then "ahead" is an empty string. Double
        // quotes keep @{u} whole in cmd, PowerShell and sh alike.
        val ahead = run("git rev-list --count \"@{u}..HEAD\"", dir, timeoutSec = 30)
        return mapOf(
            "repo" to "true",
            "branch" to branch,
            "changes" to changes,
            "remote" to if (remote.ok) remote.text.trim() else "",
            "ahead" to if (ahead.ok) ahead.text.trim() else "",
        )
    }

    // 把工作夹里所有改动存起来并提交。
    suspend fun commit(dir: File, message: String): Result {
        val add = run("git add -A", dir)
        if (!add.ok) return add

        val st = run("git status --porcelain", dir, timeoutSec = 30)
        // Empty porcelain output after add -A means nothing is staged, which counts as success.
        if (st.text.isBlank()) return Result(true, "没有要提交的改动")

        // 把提交说明写进临时文件，用完就删。
        val msgFile = File.createTempFile("jxy-commit", ".txt")
        msgFile.writeText(message.ifBlank { "更新" }, Charsets.UTF_8)
        return try {
            run("git commit -F \"${msgFile.absolutePath}\"", dir)
        } finally {
            // finally deletes the file even if the commit throws or the coroutine is cancelled.
            msgFile.delete()
        }
    }

    suspend fun push(dir: File): Result = run("git push -u origin HEAD", dir, timeoutSec = 300)

    suspend fun pr(dir: File): Result = run(gh("pr create --fill"), dir, timeoutSec = 300)

    // 把「这台电脑上的项目」发到 GitHub，不管之前有没有 Git 仓库。
    // 仓库名取自 name，不合规的字符换成「-」。
    suspend fun create(dir: File, name: String, isPrivate: Boolean, message: String): Result {
        val log = StringBuilder()

        val init = initLocal(dir, message)
        log.appendLine(init.text)
        if (!init.ok) return Result(false, log.toString())

        // For example, " My App! " becomes "My-App-" and then "My-App"; a name that ends up blank
        // falls back to my-project.
        val clean = name.trim().replace(Regex("[^A-Za-z0-9._-]"), "-").trim('-')
        val repo = clean.ifBlank { "my-project" }
        // --source . uses dir as the local source, adds it as origin and pushes in the same step.
        val r = run(
            gh("repo create $repo ${if (isPrivate) "--private" else "--public"} --source . --remote origin --push"),
            dir, timeoutSec = 300,
        )
        log.appendLine(r.text)
        return Result(r.ok, log.toString().trim())
    }

    // 查 GitHub 上的检查结果（要登录 gh）。
    suspend fun prChecks(dir: File): Triple<String, String, List<Pair<String, String>>>? {
        val r = run(gh("pr view --json url,state,statusCheckRollup"), dir, timeoutSec = 60)
        if (!r.ok) return null

        val obj = runCatching {
            // Text before the first brace is skipped. If there is no brace, indexOf gives -1,
            // substring throws, and runCatching turns that into null.
            Json.parseToJsonElement(r.text.substring(r.text.indexOf('{'))) as JsonObject
        }.getOrNull() ?: return null

        val checks = (obj["statusCheckRollup"] as? JsonArray)
            ?.filterIsInstance<JsonObject>()
            ?.map { c ->
                val name = str(c["name"])
                    .ifBlank { str(c["context"]) }
                val conc = str(c["conclusion"])
                    .ifBlank { str(c["state"]) }
                    .ifBlank { str(c["status"]) }
                    .uppercase()
                name to conc
            }.orEmpty()

        return Triple(
            str(obj["url"]),
            str(obj["state"]),
            checks,
        )
    }

    /** 取 JSON 基本值的文字，不是基本值就给空串。 */
    private fun str(element: JsonElement?): String = (element as? JsonPrimitive)?.content.orEmpty()

    // 读失败工作流程的错误记录。
    suspend fun failedLog(dir: File): String {
        val runs = run(gh("run list --limit 5 --json databaseId,conclusion,headBranch"), dir, timeoutSec = 60)
        // In a detached HEAD this prints nothing, so failures on any branch are accepted.
        val branch = run("git branch --show-current", dir, timeoutSec = 30).text.trim()

        val arr = runCatching {
            Json.parseToJsonElement(runs.text.substring(runs.text.indexOf('['))) as JsonArray
        }.getOrNull() ?: return "取不到检查记录：" + runs.text.take(300)

        // Only the five newest runs are searched, and the first failure that matches is used.
        val failed = arr.filterIsInstance<JsonObject>().firstOrNull { r ->
            (r["conclusion"] as? JsonPrimitive)?.content == "failure" &&
                (branch.isEmpty() || (r["headBranch"] as? JsonPrimitive)?.content == branch)
        } ?: return "最近没有失败的检查。"

        val idElement = failed["databaseId"] ?: return "最近没有失败的检查。"
        val id = (idElement as JsonPrimitive).content
        val log = run(gh("run view $id --log-failed"), dir, timeoutSec = 120)
        // Only the last 15,000 characters are kept.
        return log.text.takeLast(15_000)
    }

    // 开自动合并。
    suspend fun autoMerge(dir: File): Result = run(gh("pr merge --auto --squash"), dir, timeoutSec = 120)

    // 打开登录 GitHub（网页）的窗口，让 gh 在里面完成登录。
    fun openLoginWindow(dir: File): Boolean = try {
        val cmd = withProxy(gh("auth login --web --git-protocol https"))
        val pb = if (ps)
            // start treats the first quoted argument as the window title. -NoExit and /k keep the
            // window open while gh waits for the browser login.
            ProcessBuilder("cmd.exe", "/c", "start", "\"登录 GitHub\"", "powershell", "-NoExit", "-Command", cmd)
        else
            ProcessBuilder("cmd.exe", "/c", "start", "\"登录 GitHub\"", "cmd", "/k", cmd)
        pb.directory(dir).start()
        // true means only that the window started, not that the login succeeded.
        true
    } catch (_: Throwable) {
        false
    }

    // 还不是 Git 仓库就先初始化一个，然后提交全部改动。
    suspend fun initLocal(dir: File, message: String): Result {
        val log = StringBuilder()

        val inRepo = run("git rev-parse --is-inside-work-tree", dir, timeoutSec = 30)
        // Any output without "true", including a failed check, leads to git init with main as the
        // first branch.
        if ("true" !in inRepo.text) {
            val init = run("git init -b main", dir)
            log.appendLine(init.text)
            if (!init.ok) return Result(false, log.toString())
        }

        // commit runs whether or not git init was needed.
        val c = commit(dir, message)
        log.appendLine(c.text)
        return Result(c.ok, log.toString().trim())
    }
}
