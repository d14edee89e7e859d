package com.ixratix.jixunying.ui

// Merged into SemanticUi.kt: this file is to be deleted.
