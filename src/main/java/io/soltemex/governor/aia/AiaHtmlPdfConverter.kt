/*
 * Renders HTML strings through one shared headless Chromium-family browser into four outputs: A4
 * report PDFs, 960×540 slide PDFs, per-slide JPEG backgrounds with extracted text JSON for PPTX
 * building, and PNG captures of selected elements. Every public render method first calls
 * ensureBrowser, which lazily starts a Playwright driver and browser and keeps both in volatile
 * fields for reuse by later calls. Each call then opens its own context and page, sets the theme
 * attribute and colour scheme, injects CSS, waits for layout to settle and closes the page and
 * context in finally. The public methods are @Synchronized on the object, so renders run one at a
 * time, and shutdown clears both fields so the next call relaunches.
 */
package io.soltemex.governor.aia

import com.microsoft.playwright.Browser
import com.microsoft.playwright.BrowserType
import com.microsoft.playwright.ElementHandle
import com.microsoft.playwright.Page
import com.microsoft.playwright.Playwright
import com.microsoft.playwright.options.ColorScheme
import com.microsoft.playwright.options.Margin
import com.microsoft.playwright.options.Media
import com.microsoft.playwright.options.ScreenshotType
import com.microsoft.playwright.options.WaitUntilState

/**
 * Playwright(헤드리스 Chromium 계열)로 HTML을 PDF·슬라이드 이미지·요소 캡처로 렌더한다.
 */
object AiaHtmlPdfConverter {

    // 라이트 팔레트 테마. 이외는 다크.
    private val lightThemes = setOf("paper", "slate")

    // A4 리포트 인쇄용 CSS
    private const val printCss = "@media print {\n" +
        "    @page { size: A4; }\n" +
        "    html { background: var(--aiad-bg-0); -webkit-print-color-adjust: exact; print-color-adjust: exact; }\n" +
        "    body { margin: 0; padding: 0 25.4mm; box-sizing: border-box; }   /* \uc88c\uc6b0 \uc5ec\ubc31\uc740 \ucabd \uc5ec\ubc31 \ub300\uc2e0 \ubcf8\ubb38 \uc548\ucabd\uc73c\ub85c \u2014 \ud14c\ub9c8 \ubc30\uacbd\uc774 \ucabd \ub05d\uae4c\uc9c0 */\n" +
        "\n" +
        "    h1,h2,h3,h4,.a-h2,.a-h3,.a-eyebrow { break-after: avoid; }\n" +
        "    .m-card,.m-callout,.m-table-wrap,.o-kpi-strip,.m-pipeline,\n" +
        "    .m-checklist,.m-number-card,figure,blockquote { break-inside: avoid; }\n" +
        "    img { break-inside: avoid; max-width: 100%; }\n" +
        "    p,.a-p,.a-p-lg { orphans: 3; widows: 3; }\n" +
        "\n" +
        "    pre { white-space: pre-wrap; word-wrap: break-word; overflow-x: hidden; max-width: 100%; break-inside: avoid; }\n" +
        "    code { word-wrap: break-word; }\n" +
        "\n" +
        "    table { max-width: 100%; word-wrap: break-word; }\n" +
        "    td,th { word-wrap: break-word; overflow-wrap: break-word; }\n" +
        "\n" +
        "    .o-section,.o-container,.o-content-panel,.o-content-panel-main {\n" +
        "        overflow: hidden; max-width: 100%; box-sizing: border-box;\n" +
        "    }\n" +
        "    /* 10/25: \ud654\uba74 \ubb38\uc11c \uce78\uc774 A4 \ubcf8\ubb38 \ud3ed\uacfc \uac19\uc544\uc838(602px) \uce74\ub4dc \ubb36\uc74c\u00b7\ub450 \ub2e8\uc744 \ud55c \uc904\uc529 \uc313\uc9c0 \uc54a\ub294\ub2e4 \u2014\n" +
        "       \uc313\uc73c\uba74 \ud070 \uc22b\uc790 \uc0c1\uc790 \ud558\ub098\uac00 \ucabd \ud3ed\uc744 \ub2e4 \ucc28\uc9c0\ud574 \ubc18\ucbe4 \ube48 \ucabd\uc774 \uc774\uc5b4\uc84c\ub2e4(\uacac\ubcf8 \ubc18\ub3c4\uccb4 3\uc0ac PDF 37\ucabd) */\n" +
        "    .o-hero { break-after: page; }\n" +
        "    /* 10/25: \ucabd \uc5ec\ubc31\uc774 \uc774\ubbf8 2.54cm \u2014 \uce78 \uc548\ucabd \uc5ec\ubc31\uae4c\uc9c0 \ube7c\uba74 \ubcf8\ubb38\uc774 \ud654\uba74(602px)\ubcf4\ub2e4 \uc881\uc544\uc9c4\ub2e4 */\n" +
        "    .o-container, .theme-bar-inner { max-width: none !important; padding-left: 0 !important; padding-right: 0 !important; }\n" +
        "}"

    // 슬라이드 PDF용 CSS — 960×540px 쪽마다 .slide 하나
    private const val slidePrintCss =
        "@page{margin:0;size:960px 540px}*{transition:none!important}html,body{width:960px;height:auto;overflow:visible;-webkit-print-color-adjust:exact;print-color-adjust:exact}html{font-size:12px!important}.slide:is([data-variant=split-media],[data-variant=split-media-left],[data-variant=number-hero],[data-variant=portrait]){display:grid!important}.deck-container{width:960px;height:auto;position:static}.slide{position:relative!important;display:flex!important;width:960px!important;height:540px!important;page-break-after:always;break-after:page;page-break-inside:avoid;break-inside:avoid;overflow:hidden;opacity:1!important;visibility:visible!important;transform:none!important}.slide:last-of-type{page-break-after:auto;break-after:auto}.slide-nav{display:none!important}html,body{margin:0!important;padding:0!important}body{display:block!important}.deck-container{margin:0!important;padding:0!important}"

    @Volatile
    private var playwright: Playwright? = null
    @Volatile
    private var browser: Browser? = null
    private val lock = Any()

    /**
     * Uses double-checked locking: a connected browser is returned without locking, otherwise the
     * check is repeated under lock before anything is launched. The first channel that launches is
     * stored and returned; if every channel fails, a final bundled-Chromium launch is tried, and
     * an exception from that launch reaches the caller.
     */
    private fun ensureBrowser(): Browser {
        val b = browser
        if (b != null && b.isConnected()) return b
        synchronized(lock) {
            // Re-checks under the lock, because another thread may have launched a browser after
            // the unlocked check.
            browser?.takeIf { connected -> connected.isConnected() }?.let { return it }
            if (playwright == null) {
                // PLAYWRIGHT_SKIP_BROWSER_DOWNLOAD stops this driver from fetching browsers, so
                // the channel loop tries only what is already installed.
                playwright = Playwright.create(
                    Playwright.CreateOptions()
                        .setEnv(mapOf("PLAYWRIGHT_SKIP_BROWSER_DOWNLOAD" to "1"))
                )
            }
            // A missing os.name becomes an empty string and so gets the non-Windows order; for
            // example "Windows 11" tries msedge, then chrome, then bundled Chromium.
            val windows = (System.getProperty("os.name") ?: "").lowercase().contains("win")
            // 시도할 채널 순서 — null은 Playwright 기본 Chromium
            val channels = if (windows) listOf("msedge", "chrome", null) else listOf(null, "chrome", "msedge")
            for (ch in channels) {
                try {
                    val opts = BrowserType.LaunchOptions().setHeadless(true)
                    if (ch != null) opts.setChannel(ch)
                    // A launch failure is caught below, logged with only the first line of its
                    // message, and the loop moves on to the next channel.
                    browser = playwright!!.chromium().launch(opts)
                    println("[AIA-PDF] browser: ${ch ?: "chromium"}")
                    return browser!!
                } catch (e: Exception) {
                    println("[AIA-PDF] browser ${ch ?: "chromium"} not usable: ${e.message?.lineSequence()?.firstOrNull()}")
                }
            }
            // 모든 채널 실패 → 다운로드를 막지 않는 새 Playwright로 Chromium 실행
            playwright?.close()
            // A plain create() without the skip variable may install Chromium; the earlier driver
            // is closed first so only one driver stays alive.
            playwright = Playwright.create()
            browser = playwright!!.chromium().launch(
                BrowserType.LaunchOptions().setHeadless(true)
            )
            println("[AIA-PDF] browser: chromium (downloaded)")
            return browser!!
        }
    }

    /**
     * HTML 문서를 A4 PDF 바이트로 렌더한다. 기본 테마 "paper".
     */
    @Synchronized
    fun convert(html: String, theme: String = "paper"): ByteArray {
        val b = ensureBrowser()
        // Only "paper" and "slate" get LIGHT; any other theme name renders with
        // prefers-color-scheme dark.
        val colorScheme = if (theme in lightThemes) ColorScheme.LIGHT else ColorScheme.DARK
        val context = b.newContext(
            Browser.NewContextOptions().setColorScheme(colorScheme)
        )
        val page = context.newPage()
        try {
            // Waiting for LOAD means stylesheets and images have loaded before the scripts below
            // read computed styles.
            page.setContent(html, Page.SetContentOptions().setWaitUntil(WaitUntilState.LOAD))
            // The theme is passed as a script argument rather than spliced into the source, so
            // quotes in it cannot break the script.
            page.evaluate("t => document.documentElement.setAttribute('data-aiad-theme', t)", theme)
            // 테마 전환 바(.theme-bar) 제거
            page.evaluate("document.querySelector('.theme-bar')?.remove()")
            // 인쇄 전용 CSS 주입
            page.evaluate("const s=document.createElement('style');s.textContent=`$printCss`;document.head.appendChild(s)")
            // 테마 배경(--aiad-bg-0 또는 body 배경)을 헤더/푸터 띠에 칠한다 — 값이 색이 아니면 흰색
            val bg = (page.evaluate("(()=>{const v=getComputedStyle(document.documentElement).getPropertyValue('--aiad-bg-0').trim();if(v)return v;const b=getComputedStyle(document.body).backgroundColor;return b==='rgba(0, 0, 0, 0)'?'':b})()") as? String)
                ?.takeIf { it.matches(Regex("#[0-9A-Fa-f]{3,8}|rgba?\\([0-9., ]+\\)")) } ?: "#ffffff"
            // bg takes --aiad-bg-0 first, then the body background; a transparent body yields an
            // empty string, which fails the hex/rgb pattern and falls back to white, as would a
            // value such as hsl(...) or a named colour. The band is 26 mm tall, a little more than
            // the 25.4 mm top and bottom margins set below, so each band covers its margin strip.
            val band = "width:100%;height:26mm;margin:0;padding:0;background:$bg;-webkit-print-color-adjust:exact;print-color-adjust:exact;"
            // 헤더/푸터 템플릿 문서의 기본 여백 제거
            val reset = "<style>html,body{margin:0!important;padding:0!important;-webkit-print-color-adjust:exact}#header,#footer{padding:0!important}</style>"
            // Left and right margins are zero because printCss pads the body by 25.4 mm on each
            // side instead, letting the page background run to the paper edge. Chromium fills the
            // pageNumber and totalPages spans in the footer, for example "3 / 12".
            val pdfBytes = page.pdf(
                Page.PdfOptions()
                    .setFormat("A4")
                    .setPrintBackground(true)
                    .setDisplayHeaderFooter(true)
                    .setHeaderTemplate(reset + "<div style=\"$band\"></div>")
                    .setFooterTemplate(reset + "<div style=\"$band" +
                        "display:flex;align-items:center;justify-content:center;font-size:9px;color:#999;font-family:sans-serif\">" +
                        "<span class=\"pageNumber\"></span>&nbsp;/&nbsp;<span class=\"totalPages\"></span></div>")
                    .setMargin(Margin().setTop("25.4mm").setBottom("25.4mm").setLeft("0").setRight("0"))
            )
            // The PDF bytes are returned before finally runs, so the page and context close after
            // pdf() has finished.
            return pdfBytes
        } finally {
            // Runs even when rendering throws; only the page and context are closed, and the
            // browser stays open for the next call.
            page.close()
            context.close()
        }
    }

    // PPTX 캡처용 슬라이드 CSS — 960×540px 고정, 전환 효과 없음
    private const val slideRenderCss =
        "*{transition:none!important}" +
        "html{font-size:12px!important}" +
        ".slide:is([data-variant=split-media],[data-variant=split-media-left],[data-variant=number-hero],[data-variant=portrait]){display:grid!important}" +
        ".deck-container{width:960px;height:auto;position:static;margin:0!important;padding:0!important}" +
        ".slide{position:relative!important;display:flex!important;width:960px!important;height:540px!important;" +
        "overflow:hidden;opacity:1!important;visibility:visible!important;transform:none!important}" +
        ".slide-nav{display:none!important}" +
        "html,body{margin:0!important;padding:0!important;width:960px!important;min-width:0!important;height:auto!important;overflow:visible!important}body{display:block!important}"

    // 진행 중인 애니메이션을 모두 끝 상태로 보낸다
    private const val finishAnimationsJs = "document.getAnimations().forEach(function(a){try{a.finish()}catch(e){}})"

    // 굵기 600 이상의 serif 텍스트 요소에 글자색 0.03em text-stroke를 입혀 굵기를 보강한다(sans-serif 제외)
    private val fauxBoldSerif =
        "document.querySelectorAll('.slide *').forEach(function(e){var c=getComputedStyle(e);if((parseInt(c.fontWeight)||400)<600)return;var f=c.fontFamily.toLowerCase();if(f.indexOf('sans-serif')>=0||f.indexOf('serif')<0)return;if(!Array.prototype.some.call(e.childNodes,function(n){return n.nodeType===3&&n.nodeValue.trim()}))return;e.style.webkitTextStroke='0.03em '+c.color;})"

    /**
     * .slide 요소를 960×540px 한 쪽씩 PDF로 렌더한다.
     */
    @Synchronized
    fun convertSlides(html: String, theme: String = "paper"): ByteArray {
        val b = ensureBrowser()
        val colorScheme = if (theme in lightThemes) ColorScheme.LIGHT else ColorScheme.DARK
        // The viewport matches the 960×540 slide size fixed by slidePrintCss.
        val context = b.newContext(
            Browser.NewContextOptions()
                .setColorScheme(colorScheme)
                .setViewportSize(960, 540)
        )
        val page = context.newPage()
        try {
            page.setContent(html, Page.SetContentOptions().setWaitUntil(WaitUntilState.LOAD))
            page.evaluate("t => document.documentElement.setAttribute('data-aiad-theme', t)", theme)
            // The navigation bar is removed before printing, and slidePrintCss also hides any
            // .slide-nav that remains.
            page.evaluate("document.querySelector('.slide-nav')?.remove()")
            // 전 슬라이드 .active + 슬라이드 인쇄 CSS 주입
            page.evaluate(
                """
                (function() {
                    document.querySelectorAll('.slide').forEach(function(s) { s.classList.add('active'); });
                    var st = document.createElement('style');
                    st.textContent = '${slidePrintCss.replace("'", "\\'")}';
                    document.head.appendChild(st);
                })();
            """.trimIndent()
            )
            // The CSS above is spliced into a single-quoted JS string with only apostrophes
            // escaped, so slidePrintCss must stay free of backslashes and line breaks. The 300 ms
            // pause lets the .active class and new styles apply before settleLayout.
            page.waitForTimeout(300.0)
            // Must run after the CSS is injected, so the resize and chart redraw measure the final
            // 960 px layout.
            settleLayout(page)
            // 화면 미디어로 렌더
            page.emulateMedia(Page.EmulateMediaOptions().setMedia(Media.SCREEN))
            // 굵기 보강은 Windows에서만 적용
            val os = System.getProperty("os.name") ?: ""
            // The check matches the one in ensureBrowser. The script skips weights below 600 (an
            // unparsable weight counts as 400), skips families that contain "sans-serif" or lack
            // "serif", and skips elements with no non-blank text node of their own; a 700-weight
            // Georgia, serif heading gets a 0.03em stroke in its own text colour.
            if (os.lowercase().contains("win")) page.evaluate(fauxBoldSerif)
            // preferCSSPageSize applies the @page size of 960px by 540px, so each 540 px .slide
            // with break-after:page fills one page, and the last slide's break-after:auto leaves
            // no blank trailing page.
            return page.pdf(
                Page.PdfOptions()
                    .setPreferCSSPageSize(true)
                    .setPrintBackground(true)
                    .setMargin(Margin().setTop("0mm").setBottom("0mm").setLeft("0mm").setRight("0mm"))
            )
        } finally {
            page.close()
            context.close()
        }
    }

    // resize 이벤트 → 차트 다시 그리기 → 애니메이션 종료 순으로 레이아웃을 안정시킨다
    internal fun settleLayout(page: Page) {
        // The order matters: the resize event lets layout-dependent scripts re-measure, the redraw
        // hook runs only if the page defines it, and finishing animations last means the capture
        // shows end states. finish() throws for animations with an infinite end, and the try/catch
        // in finishAnimationsJs skips those.
        page.evaluate("window.dispatchEvent(new Event('resize'))")
        page.waitForTimeout(600.0)
        page.evaluate("if (typeof window.__aiadChartRedraw === 'function') window.__aiadChartRedraw()")
        page.waitForTimeout(150.0)
        page.evaluate(finishAnimationsJs)
    }

    // 슬라이드별 JPEG 배경 + pptx_extract.js가 만든 텍스트 JSON
    data class RenderedSlides(val backgrounds: List<ByteArray>, val textJson: String)

    /**
     * Sets up the page like convertSlides but with deviceScaleFactor 2.0, so each 960×540
     * CSS-pixel clip becomes a 1920×1080-pixel JPEG.
     */
    @Synchronized
    fun renderSlidesForPptx(html: String, theme: String = "paper"): RenderedSlides {
        val b = ensureBrowser()
        val colorScheme = if (theme in lightThemes) ColorScheme.LIGHT else ColorScheme.DARK
        val context = b.newContext(
            Browser.NewContextOptions()
                .setColorScheme(colorScheme)
                .setViewportSize(960, 540)
                .setDeviceScaleFactor(2.0)
        )
        val page = context.newPage()
        try {
            page.setContent(html, Page.SetContentOptions().setWaitUntil(WaitUntilState.LOAD))
            page.evaluate("t => document.documentElement.setAttribute('data-aiad-theme', t)", theme)
            page.evaluate("document.querySelector('.slide-nav')?.remove()")
            // 전 슬라이드 .active + 렌더 CSS 주입 — CSS는 인자로 넘긴다
            page.evaluate(
                "css => { document.querySelectorAll('.slide').forEach(function(s){ s.classList.add('active'); }); "
                + "var st=document.createElement('style'); st.textContent=css; document.head.appendChild(st); }",
                slideRenderCss
            )
            page.waitForTimeout(300.0)
            // The slide count is read once here; the loop below visits exactly that many .slide
            // elements in document order.
            val slideCount = (page.evaluate("document.querySelectorAll('.slide').length") as Number).toInt()
            settleLayout(page)

            val jsPath = "/scripts/pptx_extract.js"
            // The script is read from the classpath on every call; if the resource is absent, the
            // !! throws and finally still closes the page.
            val extractJs = AiaHtmlPdfConverter::class.java.getResourceAsStream(jsPath)!!
                .readBytes().toString(Charsets.UTF_8)
            // The extraction script must return a string; any other result makes this cast throw.
            val textJson = page.evaluate(extractJs) as String

            // 슬라이드마다 스크롤해 960×540 영역을 JPEG로 캡처
            val bgs = mutableListOf<ByteArray>()
            for (i in 0 until slideCount) {
                // Scrolling by the slide's top brings that slide into the viewport, and its new
                // position becomes the origin of the 960×540 clip.
                val rect = page.evaluate(
                    "i => { var s = document.querySelectorAll('.slide')[i]; "
                    + "window.scrollBy(0, s.getBoundingClientRect().top); "
                    + "var r = s.getBoundingClientRect(); return [r.x, r.y]; }", i
                ) as List<*>
                // Gives the browser 30 ms to repaint after the scroll before the screenshot.
                page.waitForTimeout(30.0)
                bgs.add(page.screenshot(
                    Page.ScreenshotOptions()
                        .setClip((rect[0] as Number).toDouble(), (rect[1] as Number).toDouble(), 960.0, 540.0)
                        .setType(ScreenshotType.JPEG)
                        .setQuality(90)
                ))
            }
            return RenderedSlides(backgrounds = bgs, textJson = textJson)
        } finally {
            page.close()
            context.close()
        }
    }

    /**
     * index is the element's position among all matches for its selector, counting skipped
     * elements, so the indices in the results can have gaps. width and height are bounding-box CSS
     * pixels truncated toward zero, so 120.7 becomes 120.
     */
    data class ElementCapture(val selector: String, val index: Int, val png: ByteArray, val width: Int, val height: Int)

    /**
     * Results follow selector order, then document order. An element matched by two selectors is
     * captured twice, and an empty selector list returns an empty list after the page has loaded.
     */
    @Synchronized
    fun captureElements(html: String, selectors: List<String>, theme: String = "paper"): List<ElementCapture> {
        val b = ensureBrowser()
        val colorScheme = if (theme in lightThemes) ColorScheme.LIGHT else ColorScheme.DARK
        val context = b.newContext(
            Browser.NewContextOptions()
                .setColorScheme(colorScheme)
                .setViewportSize(900, 600)
        )
        val page = context.newPage()
        val results = mutableListOf<ElementCapture>()
        try {
            page.setContent(html, Page.SetContentOptions().setWaitUntil(WaitUntilState.LOAD))
            page.evaluate("t => document.documentElement.setAttribute('data-aiad-theme', t)", theme)
            page.evaluate("document.querySelector('.theme-bar')?.remove()")
            // Waits a fixed 1000 ms for the page's own scripts, such as chart drawing, before
            // canvases are resized.
            page.waitForTimeout(1000.0)
            // 너비가 100 미만인 차트 캔버스는 800×400으로 키워 다시 그린다
            page.evaluate("""
                (function() {
                    if (typeof window.__aiadChartRedraw === 'function') window.__aiadChartRedraw();
                    document.querySelectorAll('canvas[data-chart]').forEach(function(cv) {
                        if (cv.width < 100) { cv.width = 800; cv.height = 400; }
                    });
                    if (typeof window.__aiadChartRedraw === 'function') window.__aiadChartRedraw();
                })();
            """.trimIndent())
            // Gives the second redraw 500 ms to paint before any element is captured.
            page.waitForTimeout(500.0)

            for (selector in selectors) {
                // An invalid selector makes this call throw outside the per-element try, so the
                // whole call fails and returns no captures, while finally still closes the page.
                val elements = page.querySelectorAll(selector)
                // 건너뛴 요소도 번호를 차지한다
                for ((idx, el) in elements.withIndex()) {
                    try {
                        // Elements that are not rendered have no bounding box and are skipped.
                        val box = el.boundingBox() ?: continue
                        // Elements under 10 px in either dimension are skipped; for example, a
                        // 300×8 divider is dropped.
                        if (box.width < 10 || box.height < 10) continue
                        val png = el.screenshot(
                            ElementHandle.ScreenshotOptions()
                                .setType(ScreenshotType.PNG)
                        )
                        // A screenshot failure for one element is swallowed by the catch, so only
                        // that element is left out.
                        results += ElementCapture(selector, idx, png, box.width.toInt(), box.height.toInt())
                    } catch (_: Exception) {}
                }
            }
        } finally {
            page.close()
            context.close()
        }
        return results
    }

    @Synchronized
    fun shutdown() {
        synchronized(lock) {
            browser?.close(); browser = null
            playwright?.close(); playwright = null
        }
    }
}
