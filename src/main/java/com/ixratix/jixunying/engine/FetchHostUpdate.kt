/*
 * Passes a HostFetchUpdate command, with its sha, id and destination file, straight to the
 * engine's hostFetchNow.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.model.Command
import com.ixratix.jixunying.model.CommandResult
import java.io.File

internal suspend fun fetchHostUpdate(
    engine: Engine,
    command: Command.HostFetchUpdate,
    sha: String,
    id: String,
    dest: File,
): CommandResult = engine.hostFetchNow(command, sha, id, dest)
