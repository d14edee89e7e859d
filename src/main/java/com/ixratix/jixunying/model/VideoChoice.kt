package com.ixratix.jixunying.model

/** 选好的视频线路和模型；note 是换了模型时给用户的说明。 */
data class VideoChoice(
    val providerId: String,
    val providerName: String,
    val model: VideoModel,
    val note: String = "",
)
