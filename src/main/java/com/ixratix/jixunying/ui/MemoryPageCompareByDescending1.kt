package com.ixratix.jixunying.ui

// 置顶的在前
