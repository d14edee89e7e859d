package com.ixratix.jixunying.ui

/** 主界面的四个子页。 */
enum class MainPage { DOCS, STANCES, COSTS, GUIDE }
