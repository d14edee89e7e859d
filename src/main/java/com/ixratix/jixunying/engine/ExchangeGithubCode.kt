package com.ixratix.jixunying.engine

/** 带上 pending 的 clientId/clientSecret 调用 githubExchange。 */
suspend fun Account.exchangeGithubCode(pending: Account.GithubPending, code: String, state: String, sessionId: String) =
    githubExchange(pending.clientId, pending.clientSecret, code, state, sessionId)
