package com.ixratix.jixunying.ui

// 组名为空的组排在最前
// 同档的组按组内最近一次更新从新到旧
