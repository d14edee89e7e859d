/*
 * Writes the Commander MCP config for a session into a new temporary JSON file.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.engine.code.Commander
import java.io.File

/** MCP 配置临时文件。 */
internal fun createMcpConfigFile(port: Int?, session: Commander.Session): File = File.createTempFile("jxy-mcp-", ".json").also {
    // port must be non-null here, otherwise this throws NullPointerException.
    it.writeText(Commander.config(port!!, session.token))
}
