/*
 * Identifies which of five known platforms a shared link belongs to, and reads the JSON object
 * that EXTRACT_JS returns from a loaded page into usable material: a video address, post image
 * links, an image count, a blocked-page check and a formatted text block. Each reader takes the
 * same page object and prefers its nested "note" object, falling back to page-level fields such as
 * videos, postImages, title, desc and text. Only the host lookup needs a Platform; the other
 * readers work on the page object alone, and format uses the Platform just for its display name.
 */
package com.ixratix.jixunying.engine

import java.net.URI
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * 社媒链接解析：抖音 / 小红书 / 快手 / 微博 / B 站。
 */
object SocialLinks {

    /**
     * One entry in the fixed table below; hosts holds bare domains that platformOf matches exactly
     * or as a dot-separated suffix.
     */
    data class Platform(
        val id: String,
        val name: String,
        val hosts: List<String>,
        val cookieDomain: String,
        val loginCookies: List<String>,
        val loginUrl: String,
    )

    /**
     * platformOf and byId both return the first entry that matches, in this list order.
     */
    val all = listOf(
        Platform("douyin", "抖音", listOf("douyin.com", "iesdouyin.com"),
            "douyin.com", listOf("sessionid", "sessionid_ss"), "https://www.douyin.com/"),
        Platform("xhs", "小红书", listOf("xiaohongshu.com", "xhslink.com"),
            "xiaohongshu.com", emptyList(), "https://www.xiaohongshu.com/explore"),
        Platform("kuaishou", "快手", listOf("kuaishou.com", "chenzhongtech.com", "kwai.com"),
            "kuaishou.com", listOf("userId", "kuaishou.server.web_st"), "https://www.kuaishou.com/"),
        Platform("weibo", "微博", listOf("weibo.com", "weibo.cn"),
            "weibo.com", listOf("SUB"), "https://weibo.com/"),
        Platform("bilibili", "B站", listOf("bilibili.com", "b23.tv"),
            "bilibili.com", listOf("SESSDATA"), "https://www.bilibili.com/"),
    )

    fun platformOf(url: String): Platform? {
        val host = runCatching { URI(url.trim()).host?.lowercase() }.getOrNull() ?: return null
        /**
         * The leading dot stops look-alike hosts from matching: "v.douyin.com" ends with
         * ".douyin.com" and matches, while "notdouyin.com" matches neither test.
         */
        return all.firstOrNull { p -> p.hosts.any { host == it || host.endsWith(".$it") } }
    }

    /**
     * Exact, case-sensitive comparison with Platform.id; an unknown id gives null.
     */
    fun byId(id: String): Platform? = all.find { it.id == id }

    // 作品的视频地址：先看 note.video，再取页面 videos 里第一个不是 douyinstatic.com 的。
    fun videoOf(page: JsonObject): String? {
        (page["note"] as? JsonObject)?.str("video")?.takeIf { it.isNotBlank() }?.let { return it }
        page["videos"]?.let { vs ->
            val list = vs as? JsonArray ?: return@let
            val urls = list.mapNotNull { (it as? JsonPrimitive)?.content }
            // Keeps page order and returns the first address that does not contain that domain,
            // even if later entries would also pass.
            urls.firstOrNull { "douyinstatic.com" !in it }?.let { return it }
        }
        return null
    }

    // 作品的整套配图直链：优先 note.images，没有再用页面上抓到的 postImages。
    fun postImages(page: JsonObject): List<String> {
        val images = (page["note"] as? JsonObject)?.get("images") as? JsonArray
        // An empty note.images array counts as missing, so postImages is used instead; when
        // neither field is an array, the result is an empty list.
        return (images?.takeIf { it.isNotEmpty() } ?: page["postImages"] as? JsonArray)
            ?.mapNotNull { (it as? JsonPrimitive)?.content?.trim() }
            ?.filter { it.startsWith("http") }?.distinct().orEmpty()
    }

    // 正文里单独一行的“1/N”图集计数，取 N。
    fun imageCount(page: JsonObject): Int? {
        val text = page.str("text").orEmpty()
        // Only a whole trimmed line of 1 to 3 digits after "1/" matches: "1/12" gives 12, but
        // "2/12" and "1/12 张" do not.
        val re = Regex("^1/(\\d{1,3})$")
        // Lines are checked in order and the first match wins.
        text.lineSequence().map { it.trim() }.forEach { line ->
            re.matchEntire(line)?.groupValues?.get(1)?.toIntOrNull()?.let { return it }
        }
        return null
    }

    fun blocked(page: JsonObject): Boolean {
        // A parsed note object means the content was extracted, so the page counts as not blocked
        // whatever else it shows.
        if (page["note"] is JsonObject) return false
        val title = page.str("title").orEmpty()
        val url = page.str("url").orEmpty()
        val text = page.str("text").orEmpty()
        if ("验证码" in title || "出错啦" in title) return true
        // The "captcha" test ignores case; the "/login" and "passport" tests are case-sensitive.
        if ("/login" in url || "passport" in url || "captcha" in url.lowercase()) return true
        if ("安全风控" in text || "访问请求被拒绝" in text) return true
        // Short text that mentions login or code scanning but has no publish-time label is taken
        // as a login wall: for example, 300 characters that contain "登录" and no "发布时间" return
        // true.
        if (text.length < 400 && ("登录" in text || "扫码" in text) && "发布时间" !in text) return true
        return false
    }

    // DOM 抽取脚本：返回 {url,title,desc,ogImage,text,videos,images,postImages,note?} 的 JSON 字符串。
    // note 取自页面 __INITIAL_STATE__ 里 noteDetailMap 的第一条；没有也不影响基本抽取。
    val EXTRACT_JS = """(() => {
  const q = s => document.querySelector(s);
  const meta = n => (q('meta[property="' + n + '"]') || q('meta[name="' + n + '"]') || {}).content || '';
  const out = {
    url: location.href, title: document.title,
    desc: meta('og:description') || meta('description'),
    ogImage: meta('og:image'),
    text: ((document.body && document.body.innerText) || '').slice(0, 30000),
  };
  const vids = [...document.querySelectorAll('video')].map(v => v.currentSrc || v.src || ((v.querySelector('source') || {}).src)).filter(s => s && !s.startsWith('blob:'));
  out.videos = [...new Set(vids)].slice(0, 5);
  out.images = [...new Set([...document.images].filter(i => i.naturalWidth >= 300 && i.naturalHeight >= 300).map(i => i.currentSrc || i.src))].slice(0, 20);
  // 抖音图文作品自己的图（2026-11-04 实测）：地址里带 biz_tag=aweme_images，封面是 pcweb_cover、评论表情是 aweme_comment、
  // 相关推荐的封面带 WEBPC_RELATED；作品的图全放在页面上（12 张的那条 12 张都在），按页面顺序；同一张换了参数的只留一个
  const postKeys = new Set();
  out.postImages = [...document.images].map(i => i.currentSrc || i.src)
    .filter(s => s && s.indexOf('biz_tag=aweme_images') >= 0)
    .filter(s => { const k = s.split('?')[0].split('~')[0]; if (postKeys.has(k)) return false; postKeys.add(k); return true; })
    .slice(0, 40);
  try {
    const st = window.__INITIAL_STATE__;
    const m = st && st.note && (st.note.noteDetailMap || (st.note._value && st.note._value.noteDetailMap));
    if (m) {
      const k = Object.keys(m)[0];
      const n = m[k] && (m[k].note || (m[k]._value && m[k]._value.note));
      if (n) {
        const s = JSON.stringify((n.video && n.video.media) || {});
        const mu = s.match(/"masterUrl":"([^"]+)"/);
        out.note = {
          title: n.title || '', desc: n.desc || '', type: n.type || '',
          user: (n.user && n.user.nickname) || '',
          images: (n.imageList || []).map(i => i.urlDefault || i.url || '').filter(Boolean),
          likes: n.interactInfo ? String(n.interactInfo.likedCount || '') : '',
          tags: (n.tagList || []).map(t => t.name),
          video: mu ? mu[1] : '',
        };
      }
    }
  } catch (e) {}
  return JSON.stringify(out);
})()"""

    // 把抽取结果整理成作品素材文本：有 note 时按字段列出，
    // 没有时列标题、简介、视频地址和页面文字（最多 12000 字）。
    fun format(p: Platform, page: kotlinx.serialization.json.JsonObject): String {
        val sb = StringBuilder()
        sb.appendLine("【${p.name}】${page.str("url")}")
        // The note branch replaces the page title and description, and it also leaves out the page
        // text below.
        val note = page["note"] as? JsonObject
        if (note != null) {
            note.str("title")?.takeIf { it.isNotBlank() }?.let { sb.appendLine("标题：$it") }
            note.str("user")?.takeIf { it.isNotBlank() }?.let { sb.appendLine("作者：$it") }
            note.str("likes")?.takeIf { it.isNotBlank() }?.let { sb.appendLine("点赞：$it") }
            (note["tags"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content }
                ?.takeIf { it.isNotEmpty() }?.let { sb.appendLine("话题：${it.joinToString("、")}") }
            note.str("desc")?.takeIf { it.isNotBlank() }?.let { sb.appendLine("正文：\n$it") }
            (note["images"] as? JsonArray)?.let { if (it.isNotEmpty()) sb.appendLine("图片 ${it.size} 张") }
            note.str("video")?.takeIf { it.isNotBlank() }?.let { sb.appendLine("视频地址：$it") }
            // The blank line sets the note fields apart from what follows.
            sb.appendLine()
        } else {
            page.str("title")?.takeIf { it.isNotBlank() }?.let { sb.appendLine("标题：$it") }
            page.str("desc")?.takeIf { it.isNotBlank() }?.let { sb.appendLine("简介：$it") }
        }
        // 视频地址：去掉 douyinstatic.com 的，只在没有 note 时写第一个
        val pv = (page["videos"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content }
            ?.filter { "douyinstatic.com" !in it }.orEmpty()
        // With a note present, the page video is skipped so that a note's own video line is not
        // repeated.
        if (pv.isNotEmpty() && note == null) sb.appendLine("视频地址：${pv.first()}")
        if (note == null) {
            sb.appendLine("页面上的文字（含评论区，可能有导航栏杂字）：")
            // Lines are trimmed and empty ones dropped before the 12000-character cap is applied
            // to the joined text, so the cut can fall in the middle of a line; no newline is added
            // at the end.
            sb.append(page.str("text").orEmpty().lines().map { it.trim() }
                .filter { it.isNotEmpty() }.joinToString("\n").take(12000))
        }
        return sb.toString()
    }
}
