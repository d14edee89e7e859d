/*
 * Fetches balances for enabled providers in parallel on the IO dispatcher, giving each its manual
 * balance entry if one exists, and returns the results in provider order.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.model.BalanceInfo
import com.ixratix.jixunying.model.ManualBalance
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun CoroutineScope.fetchBalances(engine: Engine, manual: Map<String, ManualBalance>): List<BalanceInfo> = engine.state.providers
        .filter { it.enabled }
        .map { cfg -> async(Dispatchers.IO) { engine.fetchBalance(cfg, manual[cfg.id]) } }
        .awaitAll()
