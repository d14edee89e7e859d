package com.ixratix.jixunying

import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.ixratix.jixunying.client.Hub
import com.ixratix.jixunying.engine.AndroidEnv
import com.ixratix.jixunying.engine.Engine
import com.ixratix.jixunying.ui.App
import java.io.File

/** 启动入口：本机引擎和配对的电脑交给 Hub，界面是 App；启动 Intent 可带路由串（[ROUTE]）。 */
class MainActivity : ComponentActivity() {
    lateinit var platform: MainActivityPlatform

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AndroidEnv.context = applicationContext
        platform = MainActivityPlatform(this)
        platform.takeIntent(intent)
        val hub = Hub(Engine(), File(filesDir, "hub"), Build.MODEL ?: "手机")
        setContent { App(hub, platform, intent.getStringExtra(ROUTE)) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        platform.takeIntent(intent)
    }

    companion object {
        /** 启动路由串，如 settings:PROVIDERS、newchat、conv:ID@MSG#dialog。 */
        const val ROUTE = "route"
    }
}
