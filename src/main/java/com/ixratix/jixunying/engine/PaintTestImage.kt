/*
 * Paints a 1024x1024 test image from a TestImage command's prompt with the chosen image setup.
 */
package com.ixratix.jixunying.engine

import com.ixratix.jixunying.model.Command
import com.ixratix.jixunying.model.ImageChoice

internal suspend fun paintTestImage(engine: Engine, command: Command, choice: ImageChoice): Engine.Painted {
    val cmd = command as Command.TestImage
    // A blank prompt falls back to a fixed Chinese sample scene.
    val p = cmd.prompt.ifBlank { "一只坐在窗台上晒太阳的橘猫，水彩画风格，暖色调" }
    return engine.paintAuto(p, "1024x1024", choice)
}
