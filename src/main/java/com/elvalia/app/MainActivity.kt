/*
 * Hosts the site in a native stack of WebViews, where `pages` holds the live views in stack order
 * and `currentIndex` marks the visible one. Link clicks reach `handleNavigation`, and calls from
 * the injected script reach `NavBridge`; both lead to `pushPage`, which shows a matching stack
 * page, revives a cached detail page, or builds a new one through `addPage`. Pages leaving the
 * stack are either parked in `detailCache` or destroyed. At startup a splash stays up until the
 * first page has loaded and a hidden prefetch walk has ended, with a 12-second fallback;
 * background tab warmup then adds hidden tab pages. All stack changes run on the main-looper
 * `handler`, and the class also handles file choosing, camera capture, runtime permissions and
 * fullscreen video.
 */
package com.elvalia.app

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.provider.MediaStore
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import java.io.File
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.IdentityHashMap
import java.util.Locale

/**
 * 原生多 WebView 栈。
 * - 主 Tab 页：常驻栈内
 * - 详情页（所有非 Tab 页）：退栈后进入缓存，最多保留 DETAIL_CACHE_MAX 个，同 URL 只留一份
 * - 切详情 = showPage，不 loadUrl 不 reload
 */
class MainActivity : Activity() {

    /**
     * `REQ_CAMERA` serves as both the permission request code and the activity result code for
     * capture, so the two result callbacks each branch on it separately.
     */
    companion object {
        /**
         * Every relative path from the bridge, prefetch and warmup is joined onto this origin, and
         * `isSiteOrigin` accepts only this origin.
         */
        private const val SITE = "https://app-site.example"
        private const val REQ_CAMERA = 1001
        private const val REQ_FILES = 1002
        private const val REQ_PERMS = 1003
        /** 栈内最多页面数（含首页 Tab） */
        private const val MAX_PAGES = 12
        /** 详情缓存最多保留的页面数 */
        private const val DETAIL_CACHE_MAX = 6
        /**
         * Paths loaded after the splash closes; each one becomes a hidden stack page unless some
         * stack page already has the same normalized URL.
         */
        private val WARMUP_TABS = listOf("/explore", "/chats", "/notifications")
        /**
         * Paths loaded one after another by a single hidden WebView, only to fill the cache; the
         * splash waits for this walk once it has started.
         */
        private val PREFETCH_PATHS = listOf(
            "/", "/discover", "/search", "/notifications", "/messages", "/me", "/live", "/posts/new"
        )
    }

    /**
     * Stack order matters: `popPage` removes at `currentIndex`, and trimming removes the lowest
     * non-tab page first.
     */
    private val pages = ArrayList<WebView>()
    /**
     * Keyed by `detailKey`. Insertion order makes the first key the oldest, and `remove` followed
     * by re-insert moves an entry to the end.
     */
    private val detailCache = LinkedHashMap<String, WebView>()
    /**
     * A value of -1 means nothing has been added yet; `current` then returns null.
     */
    private var currentIndex = -1

    private lateinit var root: FrameLayout
    private lateinit var progressBar: ProgressBar
    private lateinit var splash: FrameLayout
    /**
     * Bridge methods and timers post here, so `pages`, `detailCache` and the warmup maps are
     * changed on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /** 后台预热页 → 目标地址；加载完成后加入栈 */
    private val warmTargets = IdentityHashMap<WebView, String>()
    /**
     * Set once, so tab warmup starts at most once per activity instance.
     */
    private var warmupDone = false
    private val showMainRunnable = Runnable { showMain() }
    /**
     * Set by the first finish or main-frame error of the current page; together with the prefetch
     * flags it gates `maybeShowMain`.
     */
    private var mainReady = false
    private var prefetchStarted = false
    private var prefetchDone = false
    private var prefetchIndex = 0
    /**
     * Bumped on every `prefetchNext`, so a delayed timeout advances the walk only if no newer step
     * has begun since it was scheduled.
     */
    private var prefetchToken = 0
    private var prefetchWebView: WebView? = null
    private var coldStartLogged = false

    /**
     * Null while `currentIndex` is out of range, for example -1 before the first `addPage`.
     */
    private val current: WebView?
        get() = pages.getOrNull(currentIndex)

    /**
     * Root and `/home` collapse into one entry, while explore/search and chats/chat stay distinct;
     * this set decides which pages are destroyed rather than cached.
     */
    private val tabBases = listOf(
        SITE, "$SITE/home", "$SITE/explore", "$SITE/search",
        "$SITE/notifications", "$SITE/chats", "$SITE/chat"
    ).map(::normalizeUrl).toSet()

    /**
     * The fragment is cut before the query so a '?' inside a fragment is not read as a query, then
     * trailing slashes are trimmed. Example: "$SITE/home/?x=1#top" becomes "$SITE/home/", then
     * "$SITE/home", and finally SITE.
     */
    private fun normalizeUrl(raw: String): String {
        val base = raw.substringBefore("#").substringBefore("?").trimEnd('/')
        return if (base == SITE || base == "$SITE/home") SITE else base
    }

    /**
     * Scheme and host compare case-insensitively; ports compare exactly. `Uri.getPort` gives -1
     * when no port is written, so an origin with an explicit ":443" does not match a SITE written
     * without one. A null origin returns false.
     */
    private fun isSiteOrigin(origin: String?): Boolean {
        val o = Uri.parse(origin ?: return false)
        val s = Uri.parse(SITE)
        return o.scheme.equals(s.scheme, true) && o.host.equals(s.host, true) && o.port == s.port
    }

    /**
     * A null URL, such as a page that has not loaded yet, counts as not a tab.
     */
    private fun isTabUrl(url: String?): Boolean {
        val n = normalizeUrl(url ?: return false)
        return n in tabBases
    }

    /**
     * WebView waits for exactly one answer on this callback. The cancel, failure,
     * permission-denied and result paths each deliver null or URIs and then clear it.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    private var cameraUri: Uri? = null
    /**
     * Non-null while fullscreen media is shown; `doBack` and `onShowCustomView` both check it
     * first.
     */
    private var customView: View? = null
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null
    private var fullscreenContainer: FrameLayout? = null

    /**
     * Wall-clock time at activity construction; the `ready` and `first_screen` durations are
     * measured from it.
     */
    private val perfAppStart = System.currentTimeMillis()
    /**
     * Entries are removed on the first finish or main-frame error, so only a page's first load is
     * timed.
     */
    private val perfLoadStart = IdentityHashMap<WebView, Long>()
    private val perfLoadLabel = IdentityHashMap<WebView, String>()
    private var perfFlushRunnable: Runnable? = null

    /**
     * Back priority runs as follows: leave fullscreen, then pop any page above the bottom, then
     * step through in-page history on the bottom page, and finally fall back to the default
     * behaviour, which finishes the activity.
     */
    private fun doBack() {
        when {
            customView != null -> hideFullscreen()
            currentIndex > 0 -> popPage()
            else -> {
                val wv = current
                if (wv != null && wv.canGoBack()) wv.goBack()
                else super.onBackPressed()
            }
        }
    }

    /**
     * The bottom page is never popped. The page below `currentIndex` is shown, not the last one,
     * because `currentIndex` can point lower than the stack top.
     */
    private fun popPage() {
        if (currentIndex <= 0 || pages.isEmpty()) return
        val leaving = pages.removeAt(currentIndex)
        // Dropped so the identity set does not keep a reference to a page that is now cached or
        // destroyed.
        pendingLoad.remove(leaving)
        retirePage(leaving)
        showPage(currentIndex - 1)
    }

    /** 页面加载后注入平滑导航桥接 */
    private fun injectNavBridge(wv: WebView) {
        // The window flag makes the wrapper install once per document, even when `onPageFinished`
        // fires again. The script stops when either the bridge object or the page's SPA helper is
        // missing. Reloads and `push_state === false` calls, such as history pops, still use the
        // original `spa_load`. Other URLs go to `switchTab` when their path maps to a tab name and
        // to `navigate` otherwise. Back and jump-back go to the native stack, with the original
        // function used only if the bridge call throws.
        try {
            wv.evaluateJavascript("""
(function(){
  if (window.__tiksBridgeInjected === true) return;
  window.__tiksBridgeInjected = true;
  var B = window.TiksNav;
  if (!B) return;
  var smc = window.SMColibri || window._smc;
  if (!smc) return;
  // 保存原函数：reload / popstate 场景仍走原逻辑，保证发帖刷新、返回历史不破坏
  var origSpa = smc.spa_load;
  // 底部 tab 归一：命中则走原生 switchTab（栈内秒切），其余仍 navigate 新建页
  function normTab(u){
    try {
      var a = document.createElement('a'); a.href = u;
      var p = a.pathname;
      while (p.length > 1 && p.charAt(p.length - 1) === '/') p = p.slice(0, -1);
      if (p === '/' || p === '/home') return 'home';
      if (p === '/explore' || p === '/search') return 'explore';
      if (p === '/notifications') return 'notifications';
      if (p === '/chats' || p === '/chat') return 'chat';
    } catch(e){}
    return '';
  }
  smc.spa_load = function(url, push_state, reload){
    if (reload === true || push_state === false) {
      if (origSpa) return origSpa.apply(this, arguments);
      return;
    }
    if (url) {
      try {
        var u = String(url);
        if (normTab(u)) { B.switchTab(u); }
        else { B.navigate(u); }
      } catch(e){}
    }
  };
  var origBack = smc.go_back;
  smc.go_back = function(){ try { B.goBack(); } catch(e){ if (origSpa) return origBack.apply(this, arguments); } };
  var origJump = smc.jump_back;
  smc.jump_back = function(step){ try { B.goBack(); } catch(e){ if (origJump) return origJump.apply(this, arguments); } };
})();
""".trimIndent(), null)
        } catch (_: Exception) {}
    }

    // 按配置开关 FLAG_SECURE 截屏防护
    private fun applyScreenshotBlock(block: Boolean) {
        // Sets or clears `FLAG_SECURE` on the window; any exception is swallowed, so a failure
        // leaves the previous flag unchanged.
        try { if (block) window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE) else window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE) } catch (_: Exception) {}
    }
    private fun refreshScreenshotBlock() {
        // Runs from `onCreate` and every `onResume`; whatever boolean the callback gets is applied
        // as the block flag.
        try { AppConfig.refresh(applicationContext) { block -> applyScreenshotBlock(block) } } catch (_: Exception) {}
    }

    /**
     * The cached flag is applied before any content shows, and the refresh may change it later.
     * `setDecorFitsSystemWindows(false)` lets content draw under the system bars, which
     * `applyRootInsets` then pads. `buildUi` must run before `addPage`, because `root` and
     * `progressBar` are lateinit and `createWebView` touches them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyScreenshotBlock(AppConfig.cachedBlock(applicationContext))
        refreshScreenshotBlock()
        WindowCompat.setDecorFitsSystemWindows(window, false)
        DeviceReporter.report(applicationContext)
        PerfReporter.init(applicationContext)
        // Reposts itself every 15 s until `onDestroy` removes it.
        perfFlushRunnable = object : Runnable {
            override fun run() {
                try { PerfReporter.flush() } catch (_: Exception) {}
                handler.postDelayed(this, 15000)
            }
        }.also { handler.postDelayed(it, 15000) }
        startPushPolling()
        buildUi()
        requestPermissionsIfNeeded()
        addPage(createWebView(), url = SITE)
        // Fallback that closes the splash after 12 s even if neither the page nor the prefetch
        // walk has finished; `showMain` cancels it.
        handler.postDelayed(showMainRunnable, 12000)
        val push = intent?.getStringExtra("push_url")
        if (!push.isNullOrBlank()) {
            // Delayed 1.5 s so the home page is already on the stack; the pushed URL then opens
            // above it.
            handler.postDelayed({ NavBridge().navigate(push) }, 1500)
        }
    }

    /** 已在运行时点击推送通知：CLEAR_TOP|SINGLE_TOP 经此送达 push_url */
    override fun onNewIntent(intent: Intent?) {
        // A blank or missing `push_url` is ignored; relative paths are resolved by `navigate`.
        super.onNewIntent(intent)
        val push = intent?.getStringExtra("push_url")
        if (!push.isNullOrBlank()) NavBridge().navigate(push)
    }

    /** 定时轮询推送：首次 3 秒后，之后每 30 秒一次 */
    private fun startPushPolling() {
        // Removing first keeps repeated calls from running two polling loops.
        handler.removeCallbacks(pushPollRunnable)
        handler.postDelayed(pushPollRunnable, 3000)
    }

    /**
     * Property initializers finish at construction, before `onCreate` calls `startPushPolling`, so
     * this is set by then. It reposts every 30 s until `onDestroy`.
     */
    private val pushPollRunnable: Runnable = object : Runnable {
        override fun run() {
            try { AppPush.poll(applicationContext) } catch (_: Exception) {}
            handler.postDelayed(this, 30000)
        }
    }

    /**
     * Truncates toward zero. Example: at density 2.75, 140 becomes 385 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    /**
     * A FrameLayout draws later children on top. WebViews are inserted at index 0, so the splash,
     * added first, stays above them until it is set to GONE.
     */
    private fun buildUi() {
        root = FrameLayout(this).apply {
            layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
            setBackgroundColor(Color.WHITE)
        }

        splash = FrameLayout(this).apply {
            setBackgroundColor(Color.WHITE)
            layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        }
        splash.addView(ImageView(this).apply {
            setImageResource(R.drawable.site_logo)
            adjustViewBounds = true
            scaleType = ImageView.ScaleType.FIT_CENTER
            layoutParams = FrameLayout.LayoutParams(dp(140), dp(140), Gravity.CENTER)
        })
        // Indeterminate, so the later `progress` updates do not move it; only its visibility
        // changes.
        progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            isIndeterminate = true
            layoutParams = FrameLayout.LayoutParams(dp(160), dp(5), Gravity.CENTER).apply { topMargin = dp(110) }
        }
        splash.addView(progressBar)

        root.addView(splash)

        setContentView(root)
        applyRootInsets(root)
    }

    /**
     * Only the fragment is dropped, so "?id=1" and "?id=2" are separate cache keys. A null URL
     * gives "".
     */
    private fun detailKey(url: String?): String =
        (url ?: "").substringBefore("#")

    /**
     * Pauses every `video` and `audio` element through JavaScript before a page is hidden; script
     * errors and call exceptions are swallowed.
     */
    private fun pauseMedia(wv: WebView) {
        try {
            wv.evaluateJavascript(
                "(function(){try{var v=document.querySelectorAll('video,audio');" +
                    "for(var i=0;i<v.length;i++){if(v[i].pause){v[i].pause();}}}catch(e){}})()",
                null
            )
        } catch (_: Exception) {}
    }

    /**
     * Detaches and destroys the view; after this it must not be shown or cached again.
     */
    private fun evictDetail(wv: WebView) {
        (wv.parent as? ViewGroup)?.removeView(wv)
        try { wv.stopLoading(); wv.destroy() } catch (_: Exception) {}
    }

    /** 详情页：最多保留 DETAIL_CACHE_MAX 个，超出销毁最早的；同 URL 独占一份 */
    private fun cacheDetail(wv: WebView) {
        // Any older view under the same key is destroyed first. The page is then paused, detached
        // and appended, and the oldest keys are dropped while the size is above six. Example: the
        // seventh distinct key evicts the first one inserted.
        if (isTabUrl(wv.url)) {
            evictDetail(wv)
            return
        }
        // 同 URL 去重
        val key = detailKey(wv.url)
        detailCache.remove(key)?.let { evictDetail(it) }
        pauseMedia(wv)
        (wv.parent as? ViewGroup)?.removeView(wv)
        try { wv.onPause() } catch (_: Exception) {}
        detailCache[key] = wv
        while (detailCache.size > DETAIL_CACHE_MAX) {
            val oldest = detailCache.keys.first()
            detailCache.remove(oldest)?.let { evictDetail(it) }
        }
    }

    /**
     * Tab pages are destroyed; any other page goes to the detail cache.
     */
    private fun retirePage(wv: WebView) {
        if (!isTabUrl(wv.url)) cacheDetail(wv) else evictDetail(wv)
    }

    /**
     * The new page is appended and attached beneath the others. Above `MAX_PAGES`, the lowest
     * non-tab page is retired, or index 0 if every page is a tab. Load timing starts just before
     * `loadUrl`, and a null `url` adds the view without loading.
     */
    private fun addPage(wv: WebView, url: String? = null) {
        pages.add(wv)
        root.addView(wv, 0, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        if (pages.size > MAX_PAGES) {
            // Example: with 13 pages where index 0 is home and index 1 is a detail page, index 1
            // is removed and `currentIndex` moves down by one before being reset to the top.
            val idx = pages.indexOfFirst { !isTabUrl(it.url) }.let { if (it >= 0) it else 0 }
            val removed = pages.removeAt(idx)
            if (currentIndex >= idx) currentIndex--
            retirePage(removed)
        }
        currentIndex = pages.size - 1
        showPage(currentIndex)
        perfLoadStart[wv] = System.currentTimeMillis()
        url?.let { perfLoadLabel[wv] = it }
        url?.let { wv.loadUrl(it) }
    }

    /**
     * An out-of-range index does nothing. Otherwise exactly one page is visible and resumed, and
     * every other page has its media paused before `onPause`.
     */
    private fun showPage(index: Int) {
        if (index !in pages.indices) return
        for ((i, wv) in pages.withIndex()) {
            if (i == index) {
                wv.visibility = View.VISIBLE
                try { wv.onResume() } catch (_: Exception) {}
            } else {
                wv.visibility = View.GONE
                pauseMedia(wv)
                try { wv.onPause() } catch (_: Exception) {}
            }
        }
        currentIndex = index
    }

    /** 新建后首次加载中的页面：此期间其自身的跳转不拦截 */
    private val pendingLoad = Collections.newSetFromMap(IdentityHashMap<WebView, Boolean>())

    /** 详情页跳转：优先本地栈/详情缓存复用 */
    private fun pushPage(url: String) {
        // Pages compare by `detailKey`. Example: the current page "$SITE/p/1#c" and a target of
        // "$SITE/p/1" share a key, so nothing happens.
        val target = detailKey(url)
        val cur = current?.url?.let { detailKey(it) }.orEmpty()
        if (target == cur) return
        // A page already on the stack is shown where it sits; it is not reordered or reloaded.
        val idx = pages.indexOfFirst { detailKey(it.url) == target }
        if (idx >= 0) {
            showPage(idx)
            try { PerfReporter.log("detail", "reuse:stack", 0, 1) } catch (_: Exception) {}
            return
        }
        // A cached page returns to the top of the stack without reloading, keeping its scroll
        // position and DOM.
        val cached = detailCache.remove(target)
        if (cached != null) {
            (cached.parent as? ViewGroup)?.removeView(cached)
            pages.add(cached)
            root.addView(cached, 0, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            pendingLoad.remove(cached)
            currentIndex = pages.size - 1
            showPage(currentIndex)
            try { PerfReporter.log("detail", "reuse:cache", 0, 1) } catch (_: Exception) {}
            return
        }
        val wv = createWebView()
        // While the page is in `pendingLoad`, `handleNavigation` lets its own redirects load in
        // place instead of opening more pages; the entry is cleared 1.5 s later.
        pendingLoad.add(wv)
        addPage(wv, url = url)
        handler.postDelayed({ pendingLoad.remove(wv) }, 1500)
    }

    /**
     * Returning true stops the WebView from loading the URL. Non-http schemes and `.apk` links are
     * handed to another activity, and the URL counts as handled even if no activity can open it.
     * Hidden or pending pages, and the same URL with only a different query or fragment, load in
     * place. Example: going from "$SITE/search?q=a" to "$SITE/search?q=b" stays in the same page.
     */
    private fun handleNavigation(url: String, from: WebView?): Boolean {
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            return try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))); true
            } catch (_: Exception) { true }
        }
        if (url.endsWith(".apk", true)) {
            return try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))); true } catch (_: Exception) { true }
        }
        if (from !== current) return false
        if (from != null && from in pendingLoad) return false
        val cur = from?.url
        if (url == cur) return false
        if (cur != null && cur.substringBefore("#").substringBefore("?") == url.substringBefore("#").substringBefore("?")) return false
        pushPage(url)
        return true
    }

    /**
     * The top is left unpadded so content extends under the status bar; left, right and bottom
     * follow the system bars. The insets are returned unconsumed.
     */
    private fun applyRootInsets(container: View) {
        ViewCompat.setOnApplyWindowInsetsListener(container) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(bars.left, 0, bars.right, bars.bottom)
            insets
        }
    }

    /**
     * `LOAD_CACHE_ELSE_NETWORK` serves any cached copy, even a stale one, before the network. Each
     * view gets its own `NavBridge` under the name the injected script reads, and WebViews made
     * for `onCreateWindow` get the same clients.
     */
    private fun createWebView(): WebView {
        val wv = WebView(this)
        wv.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            setJavaScriptCanOpenWindowsAutomatically(false)
            loadWithOverviewMode = true
            useWideViewPort = true
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false
            cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
            mediaPlaybackRequiresUserGesture = false
            allowFileAccess = true
            allowContentAccess = true
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            userAgentString = userAgentString + " ELVALIAApp/3.6.9"
        }
        enableCookies(wv)
        wv.addJavascriptInterface(NavBridge(), "TiksNav")

        wv.webViewClient = object : WebViewClient() {
            // Runs on a WebView background thread; a null result lets the WebView fetch normally.
            override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
                return LocalCache.intercept(request ?: return null)
            }
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val url = request?.url?.toString() ?: return false
                return handleNavigation(url, view)
            }
            // Only the current view drives the progress bar, the prefetch start (site URLs without
            // "/guest") and the splash. Every loaded page gets the bridge script. Warmup pages go
            // to `onWarmLoaded`; other pages log their first load time, which happens once because
            // the start entry is removed.
            override fun onPageFinished(view: WebView?, url: String?) {
                if (view === current) {
                    progressBar.visibility = View.GONE
                    if (!prefetchStarted && !url.isNullOrEmpty() && url.startsWith(SITE) && !url.contains("/guest")) startPrefetch()
                    mainReady = true
                    maybeShowMain()
                    try { PerfReporter.log("ready", "", System.currentTimeMillis() - perfAppStart, 2) } catch (_: Exception) {}
                }
                // 桥接注入：SPA 页就绪后劫持 spa_load/go_back，平滑导航交给宿主
                injectNavBridge(wv)
                if (warmTargets.containsKey(wv)) {
                    onWarmLoaded(wv)
                } else {
                    val st = perfLoadStart.remove(wv)
                    if (st != null) {
                        val ms = System.currentTimeMillis() - st
                        val lb = perfLoadLabel.remove(wv) ?: ""
                        try { PerfReporter.log("detail", lb, ms, 0) } catch (_: Exception) {}
                    }
                }
            }
            // A main-frame failure drops the timing entry. A failed warmup page is destroyed, and
            // `startNextWarmup` is posted, which picks the first tab path that has neither a stack
            // page nor a warm load. A failure in the current view still releases the splash.
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                if (request?.isForMainFrame == true && perfLoadStart.remove(wv) != null) perfLoadLabel.remove(wv)
                if (warmTargets.containsKey(wv) && request?.isForMainFrame == true) {
                    try { PerfReporter.log("warm", "fail", 0, 0) } catch (_: Exception) {}
                    warmTargets.remove(wv)
                    pendingLoad.remove(wv)
                    (wv.parent as? ViewGroup)?.removeView(wv)
                    try { wv.stopLoading(); wv.destroy() } catch (_: Exception) {}
                    handler.post { startNextWarmup() }
                }
                if (view === current) {
                    progressBar.visibility = View.GONE
                    mainReady = true
                    maybeShowMain()
                }
            }
        }

        wv.webChromeClient = object : WebChromeClient() {
            // The bar shows for the current page and hides once progress reaches 95.
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                if (view === current) {
                    progressBar.visibility = View.VISIBLE
                    progressBar.progress = newProgress
                    if (newProgress >= 95) progressBar.visibility = View.GONE
                }
            }
            // Replaces any pending callback. Returning true promises that this class will answer
            // it.
            override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: FileChooserParams?): Boolean {
                this@MainActivity.filePathCallback = filePathCallback
                val accept = fileChooserParams?.acceptTypes?.joinToString(",") ?: "*/*"
                val capture = fileChooserParams?.isCaptureEnabled == true
                showFileChooser(accept, capture)
                return true
            }
            // The new view goes to the WebView through the transport message and becomes the top
            // page, with the same trimming as `addPage`. Only the opener is hidden, by setting
            // visibility directly; other pages are not paused. Returns false when no transport is
            // present.
            override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
                val trans = resultMsg?.obj as? WebView.WebViewTransport ?: return false
                val newWv = createWebView()
                trans.webView = newWv
                resultMsg.sendToTarget()
                // 新开窗口作为栈顶页加入
                pages.add(newWv)
                root.addView(newWv, 0, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
                if (pages.size > MAX_PAGES) {
                    val idx = pages.indexOfFirst { !isTabUrl(it.url) }.let { if (it >= 0) it else 0 }
                    val removed = pages.removeAt(idx)
                    if (currentIndex >= idx) currentIndex--
                    retirePage(removed)
                }
                currentIndex = pages.size - 1
                newWv.visibility = View.VISIBLE
                view?.visibility = View.GONE
                return true
            }
            override fun onPermissionRequest(request: PermissionRequest?) {
                request ?: return
                if (!isSiteOrigin(request.origin?.toString())) { request.deny(); return }
                // Only camera and microphone are kept. Example: a request for [VIDEO,
                // PROTECTED_MEDIA] grants VIDEO only. A request with neither is granted as asked.
                val ok = request.resources.filter {
                    it == PermissionRequest.RESOURCE_VIDEO_CAPTURE || it == PermissionRequest.RESOURCE_AUDIO_CAPTURE
                }.toTypedArray()
                if (ok.isNotEmpty()) request.grant(ok) else request.grant(request.resources)
            }
            override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
                // Allowed only for the site origin, and the decision is not retained, so later
                // requests prompt this callback again.
                callback?.invoke(origin, isSiteOrigin(origin), false)
            }
            override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                // A second request while fullscreen is already showing is refused at once, so
                // `customView` always belongs to the active callback.
                if (customView != null) { callback?.onCustomViewHidden(); return }
                customView = view
                customViewCallback = callback
                // The container goes onto the decor view, above `root` and the system-bar padding.
                val decor = window.decorView as FrameLayout
                fullscreenContainer = FrameLayout(this@MainActivity).apply {
                    setBackgroundColor(Color.BLACK)
                    addView(view, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
                }
                decor.addView(fullscreenContainer, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
                current?.visibility = View.GONE
            }
            override fun onHideCustomView() { hideFullscreen() }
            override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                // Each path resolves `result` once; returning true tells the WebView the dialog is
                // handled here.
                AlertDialog.Builder(this@MainActivity).setMessage(message).setPositiveButton(android.R.string.ok) { _, _ -> result?.confirm() }.setOnCancelListener { result?.cancel() }.show()
                return true
            }
            override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                AlertDialog.Builder(this@MainActivity).setMessage(message).setPositiveButton(android.R.string.ok) { _, _ -> result?.confirm() }.setNegativeButton(android.R.string.cancel) { _, _ -> result?.cancel() }.setOnCancelListener { result?.cancel() }.show()
                return true
            }
        }
        return wv
    }

    private fun enableCookies(wv: WebView) {
        // `CookieManager` is process-wide; only the third-party flag is set per view.
        CookieManager.getInstance().apply { setAcceptCookie(true); setAcceptThirdPartyCookies(wv, true) }
    }

    /** 冷启动：后台顺序预热主路由，灌本地 HTTP 缓存（不干扰当前栈与详情） */
    private fun startPrefetch() {
        // A single hidden 1×1 WebView with its own client, no bridge and no navigation handling.
        // Both a finish and a main-frame error advance the walk.
        if (prefetchStarted) return
        prefetchStarted = true
        val wv = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
            settings.mediaPlaybackRequiresUserGesture = true
            settings.javaScriptCanOpenWindowsAutomatically = false
            visibility = View.GONE
            webViewClient = object : WebViewClient() {
                override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
                    return LocalCache.intercept(request ?: return null)
                }
                override fun onPageFinished(view: WebView?, url: String?) { super.onPageFinished(view, url); prefetchNext() }
                override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                    super.onReceivedError(view, request, error); if (request?.isForMainFrame == true) prefetchNext()
                }
            }
        }
        prefetchWebView = wv
        root.addView(wv, FrameLayout.LayoutParams(1, 1))
        prefetchIndex = 0
        prefetchNext()
    }

    /**
     * Each step loads one path and arms a 1.2 s timeout. Example: path 3 finishes at 500 ms and
     * `prefetchNext` raises the token to 4, so path 3's timeout, holding token 3, does nothing.
     * After the last path, the view is destroyed and the splash may close.
     */
    private fun prefetchNext() {
        val token = ++prefetchToken
        if (prefetchIndex >= PREFETCH_PATHS.size) {
            prefetchDone = true
            destroyPrefetch()
            maybeShowMain()
            return
        }
        val path = PREFETCH_PATHS[prefetchIndex++]
        try {
            prefetchWebView?.loadUrl("$SITE$path")
        } catch (_: Exception) {
            // Posted rather than called directly, so a run of failures does not recurse.
            handler.post { prefetchNext() }
            return
        }
        handler.postDelayed({ if (token == prefetchToken) prefetchNext() }, 1200)
    }

    /**
     * Safe to call repeatedly because the field is nulled.
     */
    private fun destroyPrefetch() {
        prefetchWebView?.let { wv ->
            (wv.parent as? ViewGroup)?.removeView(wv)
            try { wv.stopLoading(); wv.destroy() } catch (_: Exception) {}
        }
        prefetchWebView = null
    }

    private fun maybeShowMain() {
        // Needs the current page done, and the prefetch walk either finished or never started.
        if (mainReady && (prefetchDone || !prefetchStarted)) showMain()
    }

    /** 主页 ready 后在后台建 WebView loadUrl，同 Tab 秒切不进详情池 */
    private fun startTabWarmup() {
        // The flag makes repeated `showMain` timers start the chain only once.
        if (warmupDone) return
        warmupDone = true
        startNextWarmup()
    }

    /**
     * One warm load runs at a time, because the next starts only from `onWarmLoaded` or an error.
     * The view is not attached until it has loaded, and its redirects pass through for 2 s.
     */
    private fun startNextWarmup() {
        val nextPath = WARMUP_TABS.firstOrNull { path ->
            val key = normalizeUrl("$SITE$path")
            pages.none { normalizeUrl(it.url ?: "") == key } &&
                warmTargets.values.none { normalizeUrl(it) == key }
        } ?: return
        val wv = createWebView()
        warmTargets[wv] = "$SITE$nextPath"
        perfLoadStart[wv] = System.currentTimeMillis()
        pendingLoad.add(wv)
        wv.loadUrl("$SITE$nextPath")
        handler.postDelayed({ pendingLoad.remove(wv) }, 2000)
    }

    private fun onWarmLoaded(wv: WebView) {
        // Guards against `onPageFinished` firing again for the same view.
        if (!warmTargets.containsKey(wv)) return
        val warmUrl = warmTargets[wv] ?: ""
        val st = perfLoadStart.remove(wv)
        perfLoadLabel.remove(wv)
        try { PerfReporter.log("warm", warmUrl, if (st != null) System.currentTimeMillis() - st else 0, 1) } catch (_: Exception) {}
        warmTargets.remove(wv)
        // 预热页加入栈内常驻，成为可秒切的 Tab
        pages.add(wv)
        root.addView(wv, 0, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        wv.visibility = View.GONE
        try { wv.onPause() } catch (_: Exception) {}
        // 预热页追加到末尾后，把当前页移回栈顶
        if (currentIndex in pages.indices && currentIndex != pages.size - 1) {
            val cur = pages.removeAt(currentIndex)
            pages.add(cur)
            currentIndex = pages.size - 1
        }
        startNextWarmup()
    }

    private fun showMain() {
        // The splash visibility makes this run at most once, so the 12 s fallback and the ready
        // path cannot both log.
        if (splash.visibility == View.GONE) return
        handler.removeCallbacks(showMainRunnable)
        splash.visibility = View.GONE
        // cold_start 只记录一次
        if (!coldStartLogged) {
            coldStartLogged = true
            try {
                PerfReporter.log("cold_start", "", SystemClock.elapsedRealtime() - App.coldStartTime, 2)
            } catch (_: Exception) {}
        }
        try { PerfReporter.log("first_screen", "", System.currentTimeMillis() - perfAppStart, 2) } catch (_: Exception) {}
        // 预热已完成或尚未开始时释放预热 WebView
        if (prefetchDone || !prefetchStarted) destroyPrefetch()
        handler.postDelayed({ startTabWarmup() }, 800)
    }

    private fun showFileChooser(accept: String, capture: Boolean) {
        val options = ArrayList<String>()
        if (capture || accept.contains("image") || accept == "*/*") options.add("拍照")
        options.add("从相册或文件选择")
        AlertDialog.Builder(this).setTitle("选择文件")
            .setItems(options.toTypedArray()) { _, which ->
                when (options[which]) { "拍照" -> openCamera(); else -> openPicker(accept) }
            }
            .setOnCancelListener { filePathCallback?.onReceiveValue(null); filePathCallback = null }
            .show()
    }

    private fun openCamera() {
        // Without permission the flow resumes in `onRequestPermissionsResult`, which calls back
        // here when permission is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), REQ_CAMERA); return
        }
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        cameraUri = createImageUri()
        // The camera app writes the photo to this URI; the result intent carries no data.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri)
        try { startActivityForResult(intent, REQ_CAMERA) } catch (_: Exception) { filePathCallback?.onReceiveValue(null); filePathCallback = null }
    }

    /**
     * The file name is timestamped to the second. The authority must match the manifest's
     * FileProvider, and null is returned if the provider rejects the path.
     */
    private fun createImageUri(): Uri? {
        val ts = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: cacheDir
        val file = File(dir, "IMG_$ts.jpg")
        return try { FileProvider.getUriForFile(this, "$packageName.fileprovider", file) } catch (_: Exception) { null }
    }

    private fun openPicker(accept: String) {
        // The mime type is a single wildcard chosen from the accept string; multiple selection is
        // requested.
        val mime = when {
            accept.contains("image") && accept.contains("video") -> "*/*"
            accept.contains("image") -> "image/*"
            accept.contains("video") -> "video/*"
            else -> "*/*"
        }
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = mime
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            addCategory(Intent.CATEGORY_OPENABLE)
        }
        try { startActivityForResult(Intent.createChooser(intent, "选择文件"), REQ_FILES) } catch (_: Exception) { filePathCallback?.onReceiveValue(null); filePathCallback = null }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Without a pending callback the result is ignored.
        val cb = filePathCallback ?: return
        when (requestCode) {
            REQ_CAMERA -> {
                val uri = cameraUri
                if (resultCode == Activity.RESULT_OK && uri != null) cb.onReceiveValue(arrayOf(uri)) else cb.onReceiveValue(null)
                filePathCallback = null; cameraUri = null
            }
            REQ_FILES -> {
                val results = ArrayList<Uri>()
                if (resultCode == Activity.RESULT_OK && data != null) {
                    val clip = data.clipData
                    // Multi-select results arrive in `clipData`; a single pick may arrive only in
                    // `data`.
                    if (clip != null && clip.itemCount > 0) for (i in 0 until clip.itemCount) results.add(clip.getItemAt(i).uri)
                    else data.data?.let { results.add(it) }
                }
                filePathCallback?.onReceiveValue(if (results.isEmpty()) null else results.toTypedArray())
                filePathCallback = null
            }
        }
    }

    /**
     * API 33 and above asks for media and notification permissions; older versions ask for
     * external storage. One request covers everything missing, and its result is not acted on.
     */
    private fun requestPermissionsIfNeeded() {
        val perms = ArrayList<String>()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            perms.add(Manifest.permission.READ_MEDIA_IMAGES)
            perms.add(Manifest.permission.READ_MEDIA_VIDEO)
            perms.add(Manifest.permission.READ_MEDIA_AUDIO)
            perms.add(Manifest.permission.POST_NOTIFICATIONS)
        } else perms.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        perms.add(Manifest.permission.CAMERA)
        perms.add(Manifest.permission.RECORD_AUDIO)
        perms.add(Manifest.permission.ACCESS_FINE_LOCATION)
        perms.add(Manifest.permission.ACCESS_COARSE_LOCATION)
        val missing = perms.filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isNotEmpty()) ActivityCompat.requestPermissions(this, missing.toTypedArray(), REQ_PERMS)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A cancelled permission dialog gives empty arrays, which takes the null-answer branch.
        if (requestCode == REQ_CAMERA && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) openCamera()
        else if (requestCode == REQ_CAMERA) { filePathCallback?.onReceiveValue(null); filePathCallback = null }
    }

    /**
     * Removes the container, shows the current page again, then tells the WebView the view is
     * gone.
     */
    private fun hideFullscreen() {
        fullscreenContainer?.let { (window.decorView as? FrameLayout)?.removeView(it) }
        fullscreenContainer = null; customView = null
        current?.visibility = View.VISIBLE
        customViewCallback?.onCustomViewHidden(); customViewCallback = null
    }

    /**
     * Every back press goes through `doBack`.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() { doBack() }

    override fun onPause() {
        super.onPause()
        // Every stack page is paused, but only the current one is resumed, matching `showPage`.
        for (wv in pages) { try { wv.onPause() } catch (_: Exception) {} }
    }
    override fun onResume() {
        super.onResume()
        try { current?.onResume() } catch (_: Exception) {}
        // Polls once on each resume as well as on the 30 s timer.
        try { AppPush.poll(applicationContext) } catch (_: Exception) {}
        refreshScreenshotBlock()
    }

    override fun onDestroy() {
        try { PerfReporter.flush() } catch (_: Exception) {}
        perfFlushRunnable?.let { handler.removeCallbacks(it) }
        handler.removeCallbacks(showMainRunnable)
        handler.removeCallbacks(pushPollRunnable)
        // Also drops pending warmup, prefetch and bridge posts, so none of them runs on destroyed
        // views.
        handler.removeCallbacksAndMessages(null)
        for (wv in pages) { try { wv.stopLoading(); wv.destroy() } catch (_: Exception) {} }
        pages.clear()
        // Warm views still loading are not on `pages`, so they are destroyed here.
        for (wv in detailCache.values + warmTargets.keys) evictDetail(wv)
        detailCache.clear(); warmTargets.clear()
        destroyPrefetch()
        super.onDestroy()
    }

    /**
     * JavascriptInterface methods run on a WebView binder thread, so every method posts its work
     * to `handler`.
     */
    private inner class NavBridge {
        @android.webkit.JavascriptInterface
        fun navigate(url: String) {
            // Example: "post/5" becomes "$SITE/post/5". Comparison uses `normalizeUrl`, so
            // "/search?q=b" is ignored while "$SITE/search?q=a" is showing.
            if (url.isBlank()) return
            handler.post {
                try {
                    var u = url
                    if (!u.startsWith("http://") && !u.startsWith("https://")) {
                        u = if (u.startsWith("/")) SITE + u else "$SITE/" + u
                    }
                    val cur = normalizeUrl(current?.url ?: "")
                    if (normalizeUrl(u) == cur) return@post
                    pushPage(u)
                } catch (_: Exception) {}
            }
        }

        @android.webkit.JavascriptInterface
        fun goBack() {
            // Runs the same back logic as the hardware back button.
            handler.post { doBack() }
        }

        /** 底部 tab：栈内已有 → 原生切页（不 loadUrl，秒切）；栈内没有 → pushPage 建页 */
        @android.webkit.JavascriptInterface
        fun switchTab(anchor: String) {
            // Example: "explore" becomes "/explore" and then SITE + "/explore". When the tab is
            // found, non-tab pages above it go to the cache until a tab reaches the top, and the
            // tab is then moved to the end and shown. Example: [home, explore, detailA] with
            // switchTab("/") caches detailA, stops at explore, and ends as [explore, home].
            if (anchor.isBlank()) return
            handler.post {
                try {
                    var url = anchor
                    if (!url.startsWith("http")) {
                        if (!url.startsWith("/")) url = "/" + url
                        url = SITE + url
                    }
                    val n = normalizeUrl(url)
                    val idx = pages.indexOfFirst { normalizeUrl(it.url ?: "") == n }
                    if (idx >= 0) {
                        // 该 tab 之上的详情页退栈进缓存，留住 tab 本身
                        while (pages.size - 1 > idx && !isTabUrl(pages.last().url)) {
                            val top = pages.removeAt(pages.size - 1)
                            if (currentIndex >= pages.size) currentIndex = pages.size - 1
                            cacheDetail(top)
                        }
                        if (idx != pages.size - 1) {
                            val tabWv = pages.removeAt(idx)
                            pages.add(tabWv)
                        }
                        showPage(pages.size - 1)
                        PerfReporter.log("tab", normalizeUrl(url), 1, 1)
                        return@post
                    }
                    try { PerfReporter.log("tab", normalizeUrl(url), 0, 0) } catch (_: Exception) {}
                    pushPage(url)
                } catch (_: Exception) {}
            }
        }
    }
}
