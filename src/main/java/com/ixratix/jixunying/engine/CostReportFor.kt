/*
 * Builds the cost report for a GetCosts command's period; any other command type fails the cast.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.model.Command
import com.ixratix.jixunying.model.CostReport

internal suspend fun costReportFor(engine: Engine, command: Command): CostReport =
    engine.costs.report((command as Command.GetCosts).period)
