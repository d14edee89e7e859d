/*
 * Holds one terminal entry's directory and command, with output and code mutable.
 */
package com.ixratix.jixunying.ui

internal class TermLine(val cwd: String, val command: String, var output: String, var code: String)
