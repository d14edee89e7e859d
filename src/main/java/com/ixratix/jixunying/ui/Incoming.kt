/*
 * Groups picked files and model attachments together and lists all their names, files first.
 */
package com.ixratix.jixunying.ui

import com.ixratix.jixunying.model.Attachment

class Incoming(
    val files: List<PickedFile> = emptyList(),
    val attachments: List<Attachment> = emptyList(),
) {
    val names: List<String> get() = files.map { it.name } + attachments.map { it.name }
}
