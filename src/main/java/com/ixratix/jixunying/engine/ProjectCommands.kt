/*
 * Loads the slash commands defined for the project at the given path.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.model.SlashCommand
import java.io.File

internal fun projectCommands(path: String): List<SlashCommand> = Slash.fromProject(File(path))
