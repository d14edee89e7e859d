/*
 * Reports whether the given page browser is currently running.
 */
package com.ixratix.jixunying.engine

internal suspend fun isRunning(browser: PageBrowser): Boolean = browser.running()
