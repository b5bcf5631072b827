package io.soltemex.governor.aia

import com.microsoft.playwright.Browser
import com.microsoft.playwright.BrowserType
import com.microsoft.playwright.ElementHandle
import com.microsoft.playwright.Page
import com.microsoft.playwright.Playwright
import com.microsoft.playwright.options.Media
import com.microsoft.playwright.options.ScreenshotType
import com.microsoft.playwright.options.WaitUntilState
import com.microsoft.playwright.options.ColorScheme
import kotlin.text.Charsets

/**
 * PDF 렌더러 — Playwright(Chromium) 기반.
 *
 * HttpServer 없음 — Playwright가 직접 HTML 텍스트를 Chromium에 전달.
 * CSS, 폰트, 차트, 테마 전부 Chromium이 네이티브로 처리.
 */
object PdfRenderer {

    // A4 문서형 PDF용 인쇄 CSS — printPdf에서 페이지에 주입된다.
    private val printCss = """
@media print {
    @page { size: A4; }
    html { background: var(--aiad-bg-0); -webkit-print-color-adjust: exact; print-color-adjust: exact; }
    body { margin: 0; padding: 0 25.4mm; box-sizing: border-box; }   /* 좌우 여백은 쪽 여백 대신 본문 안쪽으로 — 테마 배경이 쪽 끝까지 */

    h1,h2,h3,h4,.a-h2,.a-h3,.a-eyebrow { break-after: avoid; }
    .m-card,.m-callout,.m-table-wrap,.o-kpi-strip,.m-pipeline,
    .m-checklist,.m-number-card,figure,blockquote { break-inside: avoid; }
    img { break-inside: avoid; max-width: 100%; }
    p,.a-p,.a-p-lg { orphans: 3; widows: 3; }

    pre { white-space: pre-wrap; word-wrap: break-word; overflow-x: hidden; max-width: 100%; break-inside: avoid; }
    code { word-wrap: break-word; }

    table { max-width: 100%; word-wrap: break-word; }
    td,th { word-wrap: break-word; overflow-wrap: break-word; }

    .o-section,.o-container,.o-content-panel,.o-content-panel-main {
        overflow: hidden; max-width: 100%; box-sizing: border-box;
    }
    /* 10/25: 화면 문서 칸이 A4 본문 폭과 같아져(602px) 카드 묶음·두 단을 한 줄씩 쌓지 않는다 —
       쌓으면 큰 숫자 상자 하나가 쪽 폭을 다 차지해 반쯤 빈 쪽이 이어졌다(견본 반도체 3사 PDF 37쪽) */
    .o-hero { break-after: page; }
    /* 10/25: 쪽 여백이 이미 2.54cm — 칸 안쪽 여백까지 빼면 본문이 화면(602px)보다 좁아진다 */
    .o-container, .theme-bar-inner { max-width: none !important; padding-left: 0 !important; padding-right: 0 !important; }
}
    """.trimIndent()

    private const val pageCss =
        "@page{margin:0;size:960px 540px}*{transition:none!important}html,body{width:960px;height:auto;overflow:visible;-webkit-print-color-adjust:exact;print-color-adjust:exact}html{font-size:12px!important}.slide:is([data-variant=split-media],[data-variant=split-media-left],[data-variant=number-hero],[data-variant=portrait]){display:grid!important}.deck-container{width:960px;height:auto;position:static}.slide{position:relative!important;display:flex!important;width:960px!important;height:540px!important;page-break-after:always;break-after:page;page-break-inside:avoid;break-inside:avoid;overflow:hidden;opacity:1!important;visibility:visible!important;transform:none!important}.slide:last-of-type{page-break-after:auto;break-after:auto}.slide-nav{display:none!important}html,body{margin:0!important;padding:0!important}body{display:block!important}.deck-container{margin:0!important;padding:0!important}"

    private val lock = Any()
    @Volatile private var playwright: Playwright? = null
    @Volatile private var browser: Browser? = null

    private val lightThemes = setOf("paper", "slate")

    /** 브라우저 채널 획득 (Windows: msedge → chrome → bundled, 그 외: bundled → chrome → msedge) */
    private fun acquireBrowser(): Browser {
        // Fast path without the lock: browser is @Volatile, so a connected instance launched by
        // another thread is seen here and reused.
        val b = browser
        if (b != null && b.isConnected) return b

        // Check again under the lock, so two threads arriving together launch only one browser.
        synchronized(lock) {
            val existing = browser
            if (existing != null && existing.isConnected) return existing

            // The skip-download env var stops Playwright from fetching its bundled browser on
            // create, so installed Edge or Chrome channels are tried before any download.
            if (playwright == null) {
                playwright = Playwright.create(
                    Playwright.CreateOptions().setEnv(mapOf("PLAYWRIGHT_SKIP_BROWSER_DOWNLOAD" to "1"))
                )
            }

            val os = (System.getProperty("os.name") ?: "").lowercase()
            // A null channel means Playwright's own Chromium. Windows tries installed Edge first;
            // other systems try the bundled build first.
            val channels: List<String?> = if (os.contains("win"))
                listOf("msedge", "chrome", null) else listOf(null, "chrome", "msedge")

            for (channel in channels) {
                try {
                    val opts = BrowserType.LaunchOptions().setHeadless(true)
                    if (channel != null) opts.setChannel(channel)
                    // Non-null here because it is assigned above, inside the same lock.
                    val launched = playwright!!.chromium().launch(opts)
                    browser = launched
                    println("[AIA-PDF] browser: ${channel ?: "chromium"}")
                    return launched
                } catch (e: Exception) {
                    // A failed channel is logged by the first line of its message only, and the
                    // loop moves on to the next channel.
                    println("[AIA-PDF] browser ${channel ?: "chromium"} not usable: ${e.message?.lineSequence()?.firstOrNull()}")
                }
            }

            // 모든 채널 실패 → 번들 Chromium 다운로드 폴백
            playwright?.close()
            // Recreated without the skip env var so Playwright may download its bundled Chromium.
            // A launch failure here is not caught and reaches the caller.
            playwright = Playwright.create()
            val launched = playwright!!.chromium().launch(BrowserType.LaunchOptions().setHeadless(true))
            browser = launched
            println("[AIA-PDF] browser: chromium (downloaded)")
            return launched
        }
    }

    /**
     * HTML 문자열 → PDF (A4, document-flow).
     *
     * @param html HTML 문서
     * @param theme 테마 ID (paper/slate는 라이트, 그 외는 다크 색 구성)
     */
    @Synchronized
    fun printPdf(html: String, theme: String = "paper"): ByteArray {
        val b = acquireBrowser()

        // Only "paper" and "slate" are light; any other ID, unknown ones included, gets the dark
        // scheme.
        val colorScheme = if (theme in lightThemes) ColorScheme.LIGHT else ColorScheme.DARK
        val context = b.newContext(
            Browser.NewContextOptions().setColorScheme(colorScheme)
        )
        val page: Page = context.newPage()

        // Page and context are closed on success or failure. The shared browser stays open for
        // later calls.
        try {
            // 원본 HTML 그대로 — HttpServer 없이 직접 전달
            page.setContent(html, Page.SetContentOptions().setWaitUntil(WaitUntilState.LOAD))

            // html[data-aiad-theme] 갱신
            page.evaluate("t => document.documentElement.setAttribute('data-aiad-theme', t)", theme)

            // 테마 전환 바 제거
            page.evaluate("document.querySelector('.theme-bar')?.remove()")

            // A4 인쇄 CSS 주입
            page.evaluate("""
                const s=document.createElement('style');
                s.textContent=`$printCss`;
                document.head.appendChild(s)
            """.trimIndent())

            // 테마 배경색을 추출해 머리글·바닥글 여백칸에 채운다 (추출 실패 시 흰색)
            // 머리글·바닥글 템플릿은 페이지의 CSS 변수(--aiad-bg-0)를 읽지 못하므로 직접 추출
            val bgRaw = page.evaluate("""(()=>{
                const v=getComputedStyle(document.documentElement).getPropertyValue('--aiad-bg-0').trim();
                if(v) return v;
                const b=getComputedStyle(document.body).backgroundColor;
                return b==='rgba(0, 0, 0, 0)' ? '' : b;
            })()""") as? String
            // The value goes into a style attribute of the header and footer templates, so only
            // hex or rgb()/rgba() text is accepted. For example, "rgb(15, 17, 21)" passes, while a
            // named color or hsl() value falls back to #ffffff.
            val bg = bgRaw?.takeIf { it.matches(Regex("""#[0-9A-Fa-f]{3,8}|rgba?\([0-9., ]+\)""")) } ?: "#ffffff"
            // At 26mm the band is slightly taller than the 25.4mm top and bottom margins it is
            // drawn in, so the margin strip is fully covered by the theme color.
            val bandStyle =
                "width:100%;height:26mm;margin:0;padding:0;background:$bg;" +
                "-webkit-print-color-adjust:exact;print-color-adjust:exact;"
            // Chromium header/footer 문서는 최상위 페이지와 CSS가 격리되 있어 body margin 0이 직접 먹지 않음.
            // 명시 0으로 한 번 더 박아 header/footer 자체 여백이 본문 폭을 좁혀 테마 배경에 하얀띠가 생기는 것을 막는다
            val frameCss =
                "<style>html,body{margin:0!important;padding:0!important;" +
                "-webkit-print-color-adjust:exact}#header,#footer{padding:0!important}</style>"
            val pdfBytes = page.pdf(
                Page.PdfOptions()
                    .setFormat("A4")
                    .setPrintBackground(true)
                    .setDisplayHeaderFooter(true)
                    .setHeaderTemplate(
                        frameCss +
                        "<div style=\"$bandStyle\"></div>"
                    )
                    .setFooterTemplate(
                        frameCss +
                        "<div style=\"$bandStyle" +
                        "display:flex;align-items:center;justify-content:center;" +
                        "font-size:9px;color:#999;font-family:sans-serif\">" +
                        "<span class=\"pageNumber\"></span>&nbsp;/&nbsp;" +
                        "<span class=\"totalPages\"></span>" +
                        "</div>"
                    )
                    // 상하 25.4mm 여백은 테마 배경색의 머리글·바닥글 띠가 채우고,
                    // 좌우 여백은 printCss의 본문 안쪽 패딩이 대신한다
                    .setMargin(com.microsoft.playwright.options.Margin()
                        .setTop("25.4mm").setBottom("25.4mm")
                        .setLeft("0").setRight("0"))
            )

            return pdfBytes

        } finally {
            page.close()
            context.close()
        }
    }

    // ══════════════════════════════════════════════════
    // Slide → 이미지 (960x540, 2x 스케일, 슬라이드 1장 = 이미지 1장)
    // ══════════════════════════════════════════════════

    private val screenCss =
        "*{transition:none!important}" +
        "html{font-size:12px!important}" +
        ".slide:is([data-variant=split-media],[data-variant=split-media-left],[data-variant=number-hero],[data-variant=portrait])" +
            "{display:grid!important}" +
        ".deck-container{width:960px;height:auto;position:static;margin:0!important;padding:0!important}" +
        ".slide{position:relative!important;display:flex!important;width:960px!important;height:540px!important;" +
            "overflow:hidden;opacity:1!important;visibility:visible!important;transform:none!important}" +
        ".slide-nav{display:none!important}" +
        "html,body{margin:0!important;padding:0!important;width:960px!important;min-width:0!important;height:auto!important;overflow:visible!important}" +
        "body{display:block!important}"

    /**
     * 슬라이드 캡처 — 단일 페이지 로드, 스크린샷 이미지 + pptx_extract.js 텍스트 JSON
     *
     * 전환+애니메이션 억제 후 모든 캡처를 한 페이지에서 수행.
     * 배경: 960x540 영역 JPEG (2x 스케일, Q90)
     */
    @Synchronized
    fun renderSlides(html: String, theme: String = "paper"): RenderedSlides {
        val b = acquireBrowser()

        val colorScheme = if (theme in lightThemes) ColorScheme.LIGHT else ColorScheme.DARK
        // With a 960×540 viewport at scale factor 2, each 960×540 clip becomes a 1920×1080 JPEG.
        val context = b.newContext(
            Browser.NewContextOptions()
                .setColorScheme(colorScheme)
                .setViewportSize(960, 540)
                .setDeviceScaleFactor(2.0)
        )
        val page: Page = context.newPage()

        try {
            page.setContent(html, Page.SetContentOptions().setWaitUntil(WaitUntilState.LOAD))
            page.evaluate("t => document.documentElement.setAttribute('data-aiad-theme', t)", theme)
            page.evaluate("document.querySelector('.slide-nav')?.remove()")
            // Every slide gets the active class, and screenCss stacks them as fixed 960×540
            // blocks, so all slides can be captured from one load.
            page.evaluate("css => { document.querySelectorAll('.slide').forEach(function(s){ s.classList.add('active'); }); var st=document.createElement('style'); st.textContent=css; document.head.appendChild(st); }", screenCss)
            page.waitForTimeout(300.0)

            // The count is read after the styles are injected. evaluate may return an Integer or a
            // Double, hence the cast through Number.
            val slideCount = (page.evaluate("document.querySelectorAll('.slide').length") as Number).toInt()

            // 차트·애니메이션 정착 (모든 슬라이드 한 번에)
            prepareForCapture(page)

            // 텍스트 추출 (1회, 전체 슬라이드)
            val jsStream = PdfRenderer::class.java.getResourceAsStream("/scripts/pptx_extract.js")!!
            // The extract script must evaluate to a string, or this cast throws. A missing
            // resource fails earlier at the !! above.
            val textJson = page.evaluate(String(jsStream.readBytes(), Charsets.UTF_8)) as String

            // 슬라이드별 스크린샷 캡처
            val backgrounds = mutableListOf<ByteArray>()
            for (i in 0 until slideCount) {
                // Scrolls until the slide's top meets the viewport top, then reads the rect again,
                // because a clip is given in viewport coordinates.
                val bounds = page.evaluate("i => { var s = document.querySelectorAll('.slide')[i]; window.scrollBy(0, s.getBoundingClientRect().top); var r = s.getBoundingClientRect(); return [r.x, r.y]; }", i) as List<*>
                page.waitForTimeout(30.0)  // scroll 렌더링 대기 (clip 캡처 전)
                val clip = com.microsoft.playwright.options.Clip(
                    (bounds[0] as Number).toDouble(), (bounds[1] as Number).toDouble(),
                    960.0, 540.0
                )
                val jpeg = page.screenshot(Page.ScreenshotOptions().setClip(clip).setType(com.microsoft.playwright.options.ScreenshotType.JPEG).setQuality(90))
                backgrounds.add(jpeg)
            }

            // backgrounds[i] belongs to the i-th .slide in document order.
            return RenderedSlides(backgrounds, textJson)

        } finally {
            page.close()
            context.close()
        }
    }

    // 진행 중인 애니메이션을 모두 즉시 완료 상태로 만든다
    private const val finishAnimationsJs =
        "document.getAnimations().forEach(function(a){try{a.finish()}catch(e){}})"

    // ── 캡처 전 정착: 차트 재그림 + 애니메이션 완료 ───────────────────────────────
    // resize 이벤트로 레이아웃을 다시 잡게 한 뒤, 재그림 핸들러(window.__aiadChartRedraw)가 있으면 호출하고
    // 마지막에 애니메이션만 확정한다.
    fun prepareForCapture(page: Page) {
        // The order matters: the resize first lets charts lay out again, then the redraw handler
        // runs, and animations are finished last so that ones started by the redraw also end.
        page.evaluate("window.dispatchEvent(new Event('resize'))")
        page.waitForTimeout(600.0)   // 리사이즈 처리 대기
        page.evaluate("if (typeof window.__aiadChartRedraw === 'function') window.__aiadChartRedraw()")
        page.waitForTimeout(150.0)
        // finish() throws on animations with an infinite end, so each call is wrapped and the
        // other animations are still finished.
        page.evaluate(finishAnimationsJs)
    }

    /** 슬라이드별 렌더 결과 — backgrounds: 배경 JPEG, textJson: pptx_extract.js 텍스트. 한 페이지 로드에서 생성. */
    data class RenderedSlides(val backgrounds: List<ByteArray>, val textJson: String)

    // Windows 전용 보정 — 굵은(600 이상) 세리프 텍스트에 얇은 text-stroke를 더한다.
    private val textStrokeJs =
        "document.querySelectorAll('.slide *').forEach(function(e){" +
        "var c=getComputedStyle(e);if((parseInt(c.fontWeight)||400)<600)return;" +
        "var f=c.fontFamily.toLowerCase();if(f.indexOf('sans-serif')>=0||f.indexOf('serif')<0)return;" +
        "if(!Array.prototype.some.call(e.childNodes,function(n){return n.nodeType===3&&n.nodeValue.trim()}))return;" +
        "e.style.webkitTextStroke='0.03em '+c.color;})"

    // ══════════════════════════════════════════════════
    // Slide → Mini PDF (벡터 PDF, 슬라이드 1장 = PDF 1페이지)
    // ══════════════════════════════════════════════════

    /**
     * 슬라이드 덱 → PDF.
     * 960×540px 슬라이드 1장을 같은 크기의 PDF 1페이지로 출력하고, 텍스트는 벡터로 남는다.
     *
     * @param html 슬라이드 덱 HTML
     * @param theme 테마 ID
     */
    @Synchronized
    fun renderSlidesPdf(html: String, theme: String = "paper"): ByteArray {
        val b = acquireBrowser()

        val colorScheme = if (theme in lightThemes) ColorScheme.LIGHT else ColorScheme.DARK
        val context = b.newContext(
            Browser.NewContextOptions().setColorScheme(colorScheme)
                .setViewportSize(960, 540)
        )
        val page: Page = context.newPage()

        try {
            page.setContent(html, Page.SetContentOptions().setWaitUntil(WaitUntilState.LOAD))
            page.evaluate("t => document.documentElement.setAttribute('data-aiad-theme', t)", theme)
            page.evaluate("document.querySelector('.slide-nav')?.remove()")
            // pageCss is placed inside a single-quoted JS string, so its single quotes are escaped
            // to keep the script valid.
            page.evaluate("""
                (function() {
                    document.querySelectorAll('.slide').forEach(function(s) { s.classList.add('active'); });
                    var st = document.createElement('style');
                    st.textContent = '${pageCss.replace("'", "\\'")}';
                    document.head.appendChild(st);
                })();
            """.trimIndent())
            page.waitForTimeout(300.0)

            // 차트·애니메이션 정착 (슬라이드 캡처와 동일 경로)
            prepareForCapture(page)

            // 화면 미디어로 출력 — 페이지 크기는 pageCss의 @page(960×540px)를 따른다 (preferCSSPageSize)
            page.emulateMedia(Page.EmulateMediaOptions().setMedia(Media.SCREEN))
            val os = (System.getProperty("os.name") ?: "").lowercase()
            // The text-stroke pass runs only on Windows, after screen media is set and before
            // printing, so it appears only in the PDF.
            if (os.contains("win")) {
                page.evaluate(textStrokeJs)
            }
            // No format is set. preferCSSPageSize lets the @page size in pageCss decide the page,
            // and zero margins keep each slide at the page edges.
            val pdfBytes = page.pdf(
                Page.PdfOptions()
                    .setPreferCSSPageSize(true)
                    .setPrintBackground(true)
                    .setMargin(
                        com.microsoft.playwright.options.Margin()
                            .setTop("0mm").setBottom("0mm")
                            .setLeft("0mm").setRight("0mm")
                    )
            )

            return pdfBytes

        } finally {
            page.close()
            context.close()
        }
    }

    // ══════════════════════════════════════════════════
    // Element capture — DOM 요소 개별 PNG 캡처
    // ══════════════════════════════════════════════════

    /** 셀렉터로 캡처한 DOM 요소 하나의 PNG와 크기 */
    data class ElementCapture(
        val selector: String,
        val index: Int,
        val png: ByteArray,
        val width: Int,
        val height: Int
    )

    /**
     * HTML 문자열에서 특정 셀렉터의 DOM 요소를 개별 PNG로 캡처.
     *
     * @param html 풀 HTML 문서
     * @param selectors CSS 셀렉터 목록
     * @param theme 테마 ID
     * @return 셀렉터별 캡처 결과 목록
     */
    @Synchronized
    fun captureElements(html: String, selectors: List<String>, theme: String = "paper"): List<ElementCapture> {
        val b = acquireBrowser()
        val colorScheme = if (theme in lightThemes) ColorScheme.LIGHT else ColorScheme.DARK
        val context = b.newContext(
            Browser.NewContextOptions()
                .setColorScheme(colorScheme)
                .setViewportSize(900, 600)
        )
        val page: Page = context.newPage()
        val results = mutableListOf<ElementCapture>()

        try {
            page.setContent(html, Page.SetContentOptions().setWaitUntil(WaitUntilState.LOAD))
            page.evaluate("t => document.documentElement.setAttribute('data-aiad-theme', t)", theme)
            // theme-bar가 있으면 제거
            page.evaluate("document.querySelector('.theme-bar')?.remove()")
            // 차트 렌더 완료 대기
            page.waitForTimeout(1000.0)
            // Canvas 차트 재그림 — 너무 작은 캔버스는 800×400으로 키운 뒤 다시 그린다
            page.evaluate("""
                (function() {
                    if (typeof window.__aiadChartRedraw === 'function') window.__aiadChartRedraw();
                    document.querySelectorAll('canvas[data-chart]').forEach(function(cv) {
                        if (cv.width < 100) { cv.width = 800; cv.height = 400; }
                    });
                    if (typeof window.__aiadChartRedraw === 'function') window.__aiadChartRedraw();
                })();
            """.trimIndent())
            page.waitForTimeout(500.0)

            for (selector in selectors) {
                val elements = page.querySelectorAll(selector)
                elements.forEachIndexed { idx, el ->
                    try {
                        // A null box means the element is not rendered, so it is skipped. idx
                        // still counts it, which leaves gaps in index.
                        val box = el.boundingBox() ?: return@forEachIndexed
                        // Elements under 10px in either direction are skipped.
                        if (box.width < 10 || box.height < 10) return@forEachIndexed  // 너무 작은 요소 스킵
                        val png = el.screenshot(ElementHandle.ScreenshotOptions().setType(ScreenshotType.PNG))
                        // Width and height come from the CSS box truncated toward zero, for
                        // example 123.7 becomes 123.
                        results.add(ElementCapture(selector, idx, png, box.width.toInt(), box.height.toInt()))
                    } catch (e: Exception) {
                        // 개별 요소 캡처 실패 → 스킵
                    }
                }
            }
        } finally {
            page.close()
            context.close()
        }

        return results
    }

    /** 브라우저와 Playwright 종료 */
    @Synchronized
    fun shutdown() {
        // This holds the same lock as acquireBrowser, so a launch in progress cannot interleave.
        // The next call creates Playwright and the browser again.
        synchronized(lock) {
            browser?.close(); browser = null
            playwright?.close(); playwright = null
        }
    }
}
