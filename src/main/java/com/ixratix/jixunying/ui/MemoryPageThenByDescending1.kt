package com.ixratix.jixunying.ui

// 同档按更新时间从新到旧
