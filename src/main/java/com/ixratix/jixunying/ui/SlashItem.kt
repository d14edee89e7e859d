/*
 * Plain holder grouping a slash entry's name, description, text and source strings.
 */
package com.ixratix.jixunying.ui

class SlashItem(val name: String, val description: String, val text: String, val source: String)
