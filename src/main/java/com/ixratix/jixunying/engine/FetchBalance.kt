/*
 * Queries a provider's balance automatically and combines it with any manual balance entered under
 * that provider's id.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.model.BalanceInfo
import com.ixratix.jixunying.model.ManualBalance
import com.ixratix.jixunying.model.ProviderConfig

/** 余额;manual 赋值包装。 */
internal class FetchBalance(private val engine: Engine, private val p: ProviderConfig, private val manual: Map<String, ManualBalance>) {

    /** post: 自动查得到 → 自查优先(附上手填值);自动查不出 + 有手填 → 用手填 */
    suspend fun run(): BalanceInfo {
        val auto = engine.balances.query(p, engine.now())
        val m = manual[p.id] ?: return auto
        // A successful query keeps its own figures and only carries the manual value, while a
        // failed one goes to engine.withManual.
        return if (auto.ok) auto.copy(manual = m) else engine.withManual(auto, p, m)
    }
}
