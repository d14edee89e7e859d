package com.ixratix.jixunying.engine

/** 阻塞等待 GitHub 授权回调（路径 /auth/github）。 */
fun Account.waitGithubCallback(pending: Account.GithubPending, timeoutMs: Long): Map<String, String> =
    ChatGptAuth.waitCallback(pending.server, timeoutMs, "/auth/github", "GitHub")
