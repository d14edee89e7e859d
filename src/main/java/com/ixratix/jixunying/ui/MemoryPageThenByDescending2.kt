package com.ixratix.jixunying.ui

// 同档的组按组内最近一次更新从新到旧
