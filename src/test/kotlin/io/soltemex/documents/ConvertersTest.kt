/*
 * Converts small HTML reports and slide decks with AiaDocxConverter and AiaPptxConverter, then
 * reads the bytes back with Apache POI. The checks cover headings, table cells, list nesting,
 * speaker notes and the colours a named theme applies. Each test builds its input as a literal,
 * converts it in memory and parses the result from a ByteArrayInputStream, so nothing is written
 * to disk.
 */
package io.soltemex.documents

import io.soltemex.governor.aia.AiaDocxConverter
import io.soltemex.governor.aia.AiaPptxConverter
import org.apache.poi.xslf.usermodel.XMLSlideShow
import org.apache.poi.xslf.usermodel.XSLFTextShape
import org.apache.poi.xwpf.usermodel.XWPFDocument
import java.io.ByteArrayInputStream
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ConvertersTest {

    /**
     * Two o-section blocks supply the input for the heading, table and page-break checks; the
     * first section's table has a header row and two body rows.
     */
    private val report = """
        <html><body><div class="o-container">
        <section class="o-section"><h2>Market Overview</h2>
          <p>Revenue grew in the last quarter.</p>
          <table><thead><tr><th>Region</th><th>Sales</th></tr></thead>
            <tbody><tr><td>North</td><td>1,200</td></tr><tr><td>South</td><td>950</td></tr></tbody></table>
        </section>
        <section class="o-section"><h2>Outlook</h2><p>Growth is expected to continue.</p></section>
        </div></body></html>
    """.trimIndent()

    @Test
    fun `report html becomes a docx with both headings, the table and the theme accent`() {
        val doc = XWPFDocument(ByteArrayInputStream(AiaDocxConverter.convert(report, "paper")))
        // Paragraph texts are joined by newlines; table text is held in doc.tables, not here.
        val text = doc.paragraphs.joinToString("\n") { it.text }
        assertTrue("Market Overview" in text && "Outlook" in text, text)
        val cells = doc.tables.flatMap { t -> t.rows.flatMap { r -> r.tableCells.map { it.text } } }
        assertTrue(cells.containsAll(listOf("Region", "Sales", "North", "1,200", "South", "950")), cells.toString())
        // "paper" accent colours the section heading
        val heading = doc.paragraphs.first { "Outlook" in it.text }.runs.first { it.text() == "Outlook" }
        assertEquals("1B4C40", heading.color)
        // the second section starts on a new page
        assertTrue(doc.paragraphs.any { p -> p.runs.any { r -> r.ctr.brList.isNotEmpty() } })
    }

    @Test
    fun `slide html becomes a pptx with one slide a section, the table and the theme colours`() {
        val deck = """
            <html><body>
            <section class="slide so-title-slide"><h1>Quarterly Review</h1><p class="subtitle">Two sections</p></section>
            <section class="slide so-comparison-slide" data-variant="table"><h2 class="sa-headline">Sales by Region</h2>
              <table class="sa-comparison-table"><thead><tr><th>Region</th><th>Sales</th></tr></thead>
              <tbody><tr><td>North</td><td>1,200</td></tr></tbody></table></section>
            </body></html>
        """.trimIndent()
        // The second argument names the theme, and each section of class slide becomes one slide.
        val show = XMLSlideShow(ByteArrayInputStream(AiaPptxConverter.convertHtml2(deck, "ocean")))
        assertEquals(2, show.slides.size)
        // Local helper that lists the text of every text shape on slide i.
        fun texts(i: Int) = show.slides[i].shapes.filterIsInstance<XSLFTextShape>().map { it.text }
        assertTrue("Quarterly Review" in texts(0), texts(0).toString())
        val second = texts(1).joinToString("|")
        assertTrue("Sales by Region" in second && "Region" in second && "1,200" in second, second)
        // the headline is drawn in the "ocean" text colour (0D2137)
        val headline = show.slides[1].shapes.filterIsInstance<XSLFTextShape>().first { it.text == "Sales by Region" }
        val color = headline.textParagraphs[0].textRuns[0].fontColor
        // fontColor is a PaintStyle, and the cast to SolidPaint throws if the headline is painted
        // any other way.
        assertEquals(java.awt.Color(0x0D, 0x21, 0x37), (color as org.apache.poi.sl.usermodel.PaintStyle.SolidPaint).solidColor.color)
    }

    @Test
    fun `a nested list is kept inside its parent item, not repeated as items of its own`() {
        val html = """
            <html><body><div class="o-container"><section class="o-section"><h2>Steps</h2>
              <ol><li>Prepare<ol><li>Clean</li></ol></li><li>Cook</li></ol>
            </section></div></body></html>
        """.trimIndent()
        val doc = XWPFDocument(ByteArrayInputStream(AiaDocxConverter.convert(html, "paper")))
        // Only paragraphs that start with a number, a dot and a space count as items. The expected
        // list puts the inner item's text on its parent's line and numbers only the outer items.
        val items = doc.paragraphs.map { it.text }.filter { Regex("""^\d+\. """).containsMatchIn(it) }
        assertEquals(listOf("1. Prepare Clean", "2. Cook"), items)
    }

    @Test
    fun `speaker notes of a slide reach its notes page`() {
        val deck = """<html><body><section class="slide so-title-slide" data-notes="Greet the board first"><h1>Plan</h1></section></body></html>"""
        val show = XMLSlideShow(ByteArrayInputStream(AiaPptxConverter.convertHtml2(deck, "ocean")))
        // If the slide has no notes page, the text is empty and the assertion fails with that
        // empty string shown.
        val notes = show.slides[0].notes?.placeholders?.joinToString("|") { it.text }.orEmpty()
        assertTrue("Greet the board first" in notes, notes)
    }
}
