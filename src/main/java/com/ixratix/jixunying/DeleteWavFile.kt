/*
 * Deletes the file and returns false if it was not removed.
 */
package com.ixratix.jixunying

import java.io.File

internal fun deleteWavFile(file: File): Boolean = file.delete()
