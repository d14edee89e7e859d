package com.ixratix.jixunying.ui

// 组名为空的组排在最前
