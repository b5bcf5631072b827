/*
 * Builds the text prompts for a staged pipeline that turns research into either a long report or a
 * slide deck. System prompts are read by key from the "aia-sections" prompt store through
 * loadSection, while user prompts are Kotlin raw-string templates filled with the caller's data.
 * Many builders branch on isSlide to pick a slide-deck or report variant, and several fill %NAME%
 * placeholders in a stored section with caller text or with other stored sections. Language lines
 * come from ResponseLanguage.languageDirective via languageInstruction, and some builders pass
 * briefs, Bible text or research through MoneyNormalizer.normalizeMoney first. The object keeps no
 * state of its own.
 */
package io.soltemex.governor.aia

import io.soltemex.governor.GovernorPrompt
import java.time.LocalDate

/** The AIA stages' LLM prompts: system prompts from the "aia-sections" pdb and user-prompt builders. */
object AiaPromptCatalog {

    /**
     * AIA-R: Research
     */

    fun researchSystemPrompt(): String = loadSection("AIA_R_SYSTEM")

    /**
     * The raw string opens with a newline, so its first line is blank and trimIndent drops it; the
     * topic is inserted unchanged, so a multi-line topic keeps its own line breaks inside the
     * prompt.
     */
    fun researchPrompt(topic: String): String = """
Research the following topic thoroughly:

$topic

Search for: key facts, recent statistics, market data, expert analysis, comparisons, and trends.
Return your findings as structured JSON.
""".trimIndent()

    /**
     * Like every loadSection getter, this throws instead of returning an empty prompt when the key
     * is missing or its text is blank, so a bad prompt store fails the stage at once.
     */
    fun routingSystemPrompt(): String = loadSection("AIA_R0_ROUTING_SYSTEM")

    /**
     * User-side companion to routingSystemPrompt: the intent and the session state go under
     * separate headings, in that order, and are not trimmed or escaped, so any markdown they
     * contain merges with these headings.
     */
    fun channelRoutingPrompt(userIntent: String, sessionState: String): String = """
## User Intent
$userIntent

## Current Session State
$sessionState

Decide which channels to activate for collecting research material.
""".trimIndent()

    /**
     * AIA-R2: Integration
     */

    fun integrationSystemPrompt(): String = loadSection("AIA_R2_INTEGRATION_SYSTEM")

    /**
     * AIA-R3: Sufficiency Judge
     */

    fun sufficiencySystemPrompt(): String = loadSection("AIA_R3_SUFFICIENCY_SYSTEM")

    /**
     * AIA-C: Content Architect
     */
    fun contentSystemPrompt(isSlide: Boolean = false, sectionCount: Int = 0): String {
        // Slide mode returns before sectionCount is looked at, so no %SECTION_GUIDANCE%
        // replacement happens on the slide system prompt.
        if (isSlide) return slideSystemPrompt()
        // The branches are checked from the top and the first match wins, so the thresholds must
        // stay in falling order. Example: sectionCount 20 fails the first test and matches the
        // second, giving "Design 20-24 sections (never more than 24)"; 12 gives "12-14"; the
        // default 0, or any negative value, falls to the 6-8 section text.
        val sectionGuidance = when {
            // At 25 or more sections this stage asks only for 8-15 chapters; the per-section
            // detail is produced later, chapter by chapter, through expandSystemPrompt and
            // chapterExpandPrompt.
            sectionCount >= 25 -> "Design 8-15 MAJOR CHAPTERS (not individual sections). This document will have $sectionCount+ total sections, but at this stage only identify the major topic divisions. Each chapter should have a clear title and 2-3 key_points describing its scope. Do NOT try to list individual subsections — just the top-level chapters."
            sectionCount >= 15 -> "Design $sectionCount-${sectionCount + 4} sections (never more than ${sectionCount + 4}). This is a COMPREHENSIVE document — cover every major topic and subtopic. Each topic deserves its own section. Do NOT merge multiple topics into one section."
            sectionCount >= 10 -> "Design $sectionCount-${sectionCount + 2} sections (never more than ${sectionCount + 2}) with clear progression from overview through analysis, data, comparison and outlook to conclusions. Each section covers one topic in depth."
            else -> "Design 6-8 sections with clear progression (overview → analysis → data → comparison → conclusion). Keep it concise: word_count_target 150-300 per section, about 3-5 A4 pages in total."
        }
        // If the stored AIA_C_SYSTEM text has no %SECTION_GUIDANCE% marker, replace changes
        // nothing and the guidance chosen above is silently left out.
        return loadSection("AIA_C_SYSTEM").replace("%SECTION_GUIDANCE%", sectionGuidance)
    }

    /**
     * Slide-only counterpart of the content architect prompt, reached only through
     * contentSystemPrompt with isSlide set.
     */
    private fun slideSystemPrompt(): String = loadSection("AIA_C_SLIDE_SYSTEM")

    /**
     * The argument order flips here: the override goes first and the intent second to
     * languageDirective. Callers pass whatever text should decide the language, which is not
     * always an intent.
     */
    private fun languageInstruction(intent: String, languageOverride: String? = null): String =
        ResponseLanguage.languageDirective(languageOverride, intent)

    /**
     * Builds the user prompt for the outline stage. Slide mode returns one template early;
     * document mode assembles optional scale, coverage and document blocks around the research
     * data.
     */
    fun buildStructurePrompt(
        researchData: String,
        intent: String,
        isSlide: Boolean = false,
        targetSlides: Int? = null,
        sectionCount: Int = 0,
        coverage: String = "",
        languageOverride: String? = null,
        documentNames: List<String> = emptyList(),
    ): String {
        // Worked out before the branch because both the slide and the document templates embed
        // langLine.
        val langInstruction = languageInstruction(intent, languageOverride)
        // Empty when no files are attached. Otherwise the names are joined with ", " (for example
        // "a.pdf, b.docx"), and the wording switches between slide and section forms by isSlide.
        // The block begins with a newline, so it can be placed right after other text.
        val docBlock = if (documentNames.isEmpty()) "" else """

## User-Provided Documents (primary source)
The user attached these files and asked for a document based on them: ${documentNames.joinToString(", ")}.
Their content is in the Research Data (DOCUMENT blocks).
- Give every major topic of these files that the request is about its own ${if (isSlide) "slide" else "section or key_point"} — for an organization, for example: identity and founding ideals, history, organization and membership or network figures, each business line and affiliate, programs and events, roadmap.
- Put the files' own concrete facts (names, dates, member counts, places, programs, figures) into the key_points.
- Outside (web) data is background only: it may support these topics but must not replace them or take more ${if (isSlide) "slides" else "sections"} than they do.
"""
        // The same language line is used in both modes.
        val langLine = "## Language\nWrite ALL slide titles, bullet points, stat labels, quotes, and other text content in $langInstruction."
        // The slide branch ignores sectionCount and coverage; only targetSlides, the documents and
        // the language change its text.
        if (isSlide) {
            // A null target falls back to the fixed 14-18 slide request; any number, including
            // zero or a negative one, is inserted as given.
            val slideCountBlock = if (targetSlides != null)
                "Target slide count: approximately $targetSlides slides."
            else
                "Design a rich, detailed deck with 14-18 slides. Never fewer than 12."
            // The slide template places the document block after the language line. The chart-type
            // and layout-variant rules it states should stay in line with slideAuthorPrompt and
            // slideChunkPrompt, which repeat them for later stages.
            return """
Based on the following research data, design a comprehensive, content-rich presentation slide deck.

## Original Intent
$intent

## Research Data
$researchData

$slideCountBlock

$langLine
$docBlock
## Content Density Requirements
- Extract ALL specific numbers, percentages, dollar amounts, dates, and named entities from the research data
- Each so-content-slide: 4-6 bullet points, each a complete sentence with specific data
- Each so-data-slide: 3-4 stat blocks with real numeric values from the research
- Each so-chart-slide: specify chart type AND layout variant. Provide data arrays with real numeric values.
- Each so-comparison-slide: both cards filled with 3-4 substantive points. Use variant="table" for structured comparisons (rankings, specs, feature matrices)
- Each so-quote-slide: a real, impactful quote with proper attribution
- Each so-process-slide: 3-5 steps, each with a clear title and 1-sentence description
- Each so-card-grid-slide: 4-6 cards, each with an emoji icon, title, and 1-sentence description
- Each so-timeline-slide: 3-6 dated milestones with title and 1-sentence description
- Do NOT produce skeleton outlines — this is an enterprise-grade presentation

## Chart Type Selection (CRITICAL — diversity is mandatory)
Available chart types: bar, line, combo, pie, donut, hbar, stacked-bar, radar, gantt
- bar: comparing values across categories (market share, revenue by segment)
- line: trends over time (growth rates, historical data)
- combo: dual-axis bar+line (revenue + growth rate together)
- pie/donut: proportions of a whole (market share %, composition)
- hbar: horizontal bars for rankings or long-label items
- stacked-bar: composition breakdown within categories
- radar: multi-dimensional comparison (feature scores, performance metrics across 4+ axes)
- NEVER use the same chart type more than once. If you have 3 chart slides, use 3 DIFFERENT types.
- Prefer visual variety: e.g., bar + donut + radar, or line + hbar + pie
- MINIMUM DATA POINTS: bar/line/hbar/stacked-bar MUST have at least 3 labels (data points). A single-bar chart is meaningless — use so-data-slide stat block instead. pie/donut MUST have at least 3 slices.
- NO NULL VALUES: every dataset's values array MUST have a real number for EVERY label. Never use null/None. If data doesn't exist for a label, remove that label entirely. Sparse data with nulls produces broken, unreadable charts.

## Chart Slide Layout Variants (CRITICAL — no monotony)
so-chart-slide supports these layout variants. NEVER use the same variant twice:
- (no variant): title + full-width chart below (default 3-tier)
- "chart-left": chart on left 60%, text/insights on right 35%
- "chart-right": text/insights on left 35%, chart on right 60%
- "big-chart": minimal title, chart fills 80%+ of the slide
- "dual-chart": two charts side by side (use for comparing related datasets)
- "triple-chart": three small charts in a row (use for multi-metric overview)
- "chart-stats": chart on top, 3-4 stat highlight blocks below
- "chart-table": chart on left, data table on right

When designing so-chart-slide, ALWAYS specify a variant in the slide structure:
  "variant": "chart-left" (or chart-right, big-chart, dual-chart, etc.)

## Slide Type Distribution (10/25: only as the research allows — never invent numbers to fill a type)
- Use so-chart-slide for each set of at least two real comparable figures in the research (up to about 3 in a deck); without such figures, use no chart slide.
- Vary chart types and layout variants when the data fits; a type may repeat.
- Use so-comparison-slide with variant="table" when comparing 3+ items across criteria the research describes.
- Use so-data-slide when the research gives 3-4 real figures for one point.
- When the research gives real numbers for a point, prefer a chart or data slide over plain bullets.
- NEVER use more than 2 consecutive so-content-slide — break with chart/data/comparison/timeline slides.

Design each slide with a clear type (so-*), one core message, and RICH supporting content. First = so-title-slide, last = so-closing-slide.
""".trimIndent()
        }
        // Uses the same 25 and 15 thresholds as contentSystemPrompt, so the outline request and
        // the system guidance agree on chapters against sections. Below 15 the block is empty, so
        // a count of 10-14 is steered only by the system prompt.
        val scaleBlock = when {
            sectionCount >= 25 -> """

## Scale Requirement
This is a LARGE-SCALE document targeting $sectionCount+ total sections. At this stage, design 8-15 major CHAPTERS only. Each chapter represents a broad topic area that will be expanded into detailed subsections in the next phase. Do NOT try to list all $sectionCount sections — just the major divisions.
"""
            // For 15-24 sections the wording asks for at least sectionCount sections, while the
            // system guidance caps it at sectionCount + 4, so the model gets both a floor and a
            // ceiling.
            sectionCount >= 15 -> """

## Scale Requirement
This is a COMPREHENSIVE document. You MUST produce at least $sectionCount sections. Each major topic and subtopic gets its own section. Do NOT compress multiple topics into one section.
"""
            else -> ""
        }
        // Switched on by any non-blank coverage text, which is also quoted at the end of the
        // block. The same flag adds a closing "stay within the data" sentence in the return
        // template below.
        val coverageBlock = if (coverage.isNotBlank()) """

## SOURCE GROUNDING (MANDATORY — coverage boundary active)
This document is based on LIMITED, USER-PROVIDED source data. You MUST:
- Design sections that are DIRECTLY supported by facts/numbers in the Research Data above
- NEVER design sections about frameworks, methodologies, or analytical concepts not present in the data
  (e.g., BCG Matrix, Porter's Five Forces, LTV/CAC analysis, ARR/NDR metrics, Six Sigma, OKR — unless these terms explicitly appear in the Research Data)
- If the data contains "채널별 매출", design a section analyzing channel revenue — NOT about "CRM 도입" or "고객 여정 맵핑"
- If the data has quarterly figures, analyze those figures — NOT invent strategic frameworks around them
- Each section's key_points MUST reference specific data from the Research Data
- If you cannot identify at least 2 data points from the Research Data to support a section, do NOT include that section

Coverage assessment: $coverage
""" else ""
        // The scale, coverage and document blocks are joined with no separator because each one
        // that is present starts with its own newline. When all three are empty they leave one
        // blank line, which trimIndent keeps because it is not the first or last line.
        return """
Based on the following research data, create a structured document outline.

$langLine

## Original Intent
$intent

## Research Data
$researchData
$scaleBlock$coverageBlock$docBlock
Design a compelling document structure with clear sections, data elements, and narrative flow.${if (coverage.isNotBlank()) " Stay strictly within the scope of the provided data." else ""}
""".trimIndent()
    }

    /**
     * Unlike most system prompts this one is written inline, not loaded from the store. The JSON
     * shape it asks for (total_sections, grounded_count, and an ungrounded list of id, title and
     * reason) is what a reader of the audit reply would have to parse.
     */
    fun groundingAuditSystemPrompt(): String = """
You are a source-grounding auditor. Given a document outline and the research data it was based on, you verify whether each section is supported by the actual source data.

## Task
For each section in the outline, determine:
- GROUNDED: The section title and key_points reference concepts/data that actually exist in the Research Data
- UNGROUNDED: The section introduces concepts, frameworks, methodologies, or analytical models that do NOT appear in the Research Data

## What counts as UNGROUNDED
- Section about "BCG 매트릭스" when the source has no mention of BCG Matrix
- Section about "LTV/CAC 분석" when the source has no LTV or CAC data
- Section about "CRM 도입 전략" when the source only has channel revenue data
- Section about "ARR/NDR 메트릭" when the source has no recurring revenue metrics
- Section about "Porter's Five Forces" when the source doesn't mention competitive analysis
- Section proposing specific frameworks (Six Sigma, OKR, Balanced Scorecard) not in the source
- Section with key_points that require data not present in the source

## What counts as GROUNDED
- Section analyzing channel revenue when the source has channel data
- Section on customer satisfaction trends when the source has satisfaction scores
- Section on quarterly performance when the source has quarterly figures
- Section with key_points that directly reference numbers from the source
- General overview/summary sections that synthesize existing source data

## Output Format (strict JSON)
```json
{
  "total_sections": 12,
  "grounded_count": 8,
  "ungrounded": [
    {"id": "section-3", "title": "...", "reason": "BCG Matrix not mentioned in source data"},
    {"id": "section-7", "title": "...", "reason": "LTV/CAC concepts absent from source"}
  ]
}
```

Output ONLY the JSON. No explanation. Be strict — if a concept is not in the source, it is ungrounded.
    """.trimIndent()

    /**
     * Only the research data is cut, to its first 15000 characters, and a shorter string stays
     * whole; the outline is sent in full. Facts past the cut cannot count as grounding for the
     * auditor.
     */
    fun groundingVerifyPrompt(outline: String, researchData: String): String = """
Verify whether each section in this outline is grounded in the research data.

## Document Outline
$outline

## Research Data (the ONLY allowed source)
${researchData.take(15000)}

Check every section. Output the JSON verdict.
    """.trimIndent()

    /**
     * AIA-D: Visual Design
     */

    fun visualDesignSystemPrompt(catalog: String, isSlide: Boolean = false): String {
        // Slide mode fills a different placeholder (%AIAD_SLIDE_CATALOG%) in a different section,
        // so the caller passes the same catalog argument in either mode.
        if (isSlide) return slideDesignSystemPrompt(catalog)
        // If the stored section lacks the %AIAD_CATALOG% marker, the catalog is silently left out.
        return loadSection("AIA_D_SYSTEM").replace("%AIAD_CATALOG%", catalog)
    }

    /**
     * The catalog is mandatory through loadSection, but the themes section is optional: a missing
     * or blank AIA_D_SLIDE_THEMES becomes an empty string rather than an error.
     */
    private fun slideDesignSystemPrompt(catalog: String): String = loadSection("AIA_D_SLIDE_SYSTEM")
        .replace("%AIAD_SLIDE_CATALOG%", catalog)
        .replace("%AIAD_SLIDE_THEMES%", lookupSectionText("aia-sections", "AIA_D_SLIDE_THEMES") ?: "")

    /**
     * The tone is inserted in a heading line; withImages decides both the image status line and an
     * extra instruction, and without images that instruction is an empty string, leaving a
     * trailing space after the final sentence.
     */
    fun layoutPrompt(structure: String, tone: String, withImages: Boolean, isSlide: Boolean = false): String {
        // Slide layouts ask for 16:9 image prompts and cover every slide; the document branch
        // below asks only for sections that benefit from an image.
        if (isSlide) {
            // The image status line for slides: asks for image prompts on the title and key slides
            // when images are on, and for clean slides without backgrounds when they are off.
            val imgMsg = if (withImages) "YES - Generate D5 image prompts for title slide and key visual slides (16:9)" else "NO - Clean slides without background images"
            // When images are on, this asks for an image_prompt on every slide, which is wider
            // than the title and key slides named in imgMsg.
            val imgInstruction = if (withImages) "Include image_prompt for EVERY slide. Title/section slides: cinematic style. Content slides: abstract gradient-art that won't compete with card content." else ""
            return """
Design the visual layout for this presentation.

## Slide Structure
$structure

## Tone: $tone
## Background Images: $imgMsg

Select theme, confirm slide types, define palette. $imgInstruction
""".trimIndent()
        }
        // Document-mode status line; unlike the slide text it gives no aspect ratio.
        val imgMsg = if (withImages) "YES - Generate D5 image prompts for key sections" else "NO - Clean HTML without images"
        // Asks for image_prompt only on sections that benefit from an image; empty when images are
        // off.
        val imgInstruction = if (withImages) "Include image_prompt for each section that benefits from visual illustration." else ""
        // The document layout template asks the model to map components, while the slide template
        // asks it to confirm slide types.
        return """
Design the visual presentation for this document.

## Content Structure
$structure

## Tone: $tone
## Images: $imgMsg

Select theme, map components, define palette. $imgInstruction
""".trimIndent()
    }

    /**
     * Chooses between the report and the slide CSS system prompt and fills the given CSS into that
     * section's placeholder.
     */
    fun cssSystemPrompt(css: String, isSlide: Boolean = false): String {
        // The slide section uses the %AIAD_SLIDE_CSS% marker rather than %AIAD_CSS%, so the two
        // stored sections must keep their own marker names.
        if (isSlide) return slideCssSystemPrompt(css)
        // If the section lacks the %AIAD_CSS% marker, replace changes nothing and the CSS is left
        // out.
        return loadSection("AIA_G_SYSTEM").replace("%AIAD_CSS%", css)
    }

    /**
     * Slide-mode CSS system prompt; loadSection throws when AIA_G_SLIDE_SYSTEM is missing or
     * blank.
     */
    private fun slideCssSystemPrompt(css: String): String =
        loadSection("AIA_G_SLIDE_SYSTEM").replace("%AIAD_SLIDE_CSS%", css)

    /**
     * Builds the one-shot HTML generation prompt from the content structure and the design spec;
     * isSlide picks a deck template with content-quality checks or a full-length report template.
     */
    fun htmlGenerationPrompt(
        contentStructure: String,
        designSpec: String,
        isSlide: Boolean = false,
        language: String = "",
        languageOverride: String? = null,
    ): String {
        // The note is added when language is non-blank or an override is set. Example: language ""
        // with an override still adds it, because language is passed as the intent and the
        // override decides. With neither, langNote is "" and the template keeps an empty line.
        val langNote = if (language.isNotBlank() || languageOverride != null) {
            "\nIMPORTANT: All visible text content (titles, bullets, labels, captions, quotes) MUST be in ${languageInstruction(language, languageOverride)}.\n"
        } else ""
        // Both templates start with the structure, then the spec, then langNote; only the slide
        // one ends with a numbered checklist the model must verify before output.
        if (isSlide) {
            return """
Generate the complete HTML slide deck.

## Slide Structure (what to present)
$contentStructure

## Design Specification (how to style — includes design_bible for visual identity)
$designSpec
$langNote
Produce a complete, self-contained HTML presentation. Apply the design_bible's mood, visual_rhythm, and decorative_strategy throughout. Each slide must use the correct so-* class. Include navigation script and all 5 theme CSS definitions.

## Content Quality — CRITICAL (thin slides = failure)
- Use ALL data from the slide structure. Never skip or abbreviate provided content.
- Every bullet MUST be a complete sentence (15-30 words) with specific data, NOT a short label.
- When the slide structure provides numbers, percentages, names, dates — include ALL of them.
- so-content-slide bullets: each a full thought with evidence ("시장 규모는 2024년 48.2B에서 2028년 72.1B로 연평균 10.6% 성장 전망"), NOT ("시장 규모 성장 전망")
- If content_brief provides 3-5 sentences of substance, ALL must appear on the slide.
- so-chart-slide contains a <canvas data-chart='...'> built only from the real values in its data points; if they give no real series, use a table or cards instead — never add values to make a chart.
- so-comparison-slide with variant="table" MUST contain a full <table> with real data rows. NEVER substitute with cards.

MANDATORY before output — verify EVERY content slide:
1. <p class="sa-eyebrow">LABEL</p> above the h2
2. stat values colored with style="color: var(--aiad-accent)"
3. at least 1 in 3 slides has a sa-highlight-box with accent border
4. NO bullet is fewer than 10 words (delete and replace any skeleton bullets)
5. ALL numbers from the slide structure appear in the output
""".trimIndent()
        }
        // Report template: asks for 300-800 words of prose per section and forbids bullet-only
        // sections, in contrast to the slide rules above.
        return """
Generate the complete HTML document.

## Content Structure (what to write)
$contentStructure

## Design Specification (how to style)
$designSpec
$langNote
## Document Mode: FULL-LENGTH REPORT
This is a REPORT document, NOT a presentation. Write DENSE, SUBSTANTIVE body text throughout.
- Every section: multiple paragraphs of analytical prose (300-800 words each)
- Include specific data, statistics, examples, and argumentation in every section
- NEVER produce slide-like bullet-only sections or summary boxes as the main content
- Think: published policy brief, academic report, or think-tank intelligence assessment

Produce a complete, self-contained HTML document. Use real data from the content structure. Apply the design specification exactly.
""".trimIndent()
    }

    /**
     * AIA-EXPAND: Chapter-by-Chapter Expansion
     */
    fun expandSystemPrompt(sectionsPerChapter: Int): String = loadSection("AIA_EXPAND_SYSTEM")
        .replace("%SECTIONS_PER_CHAPTER%", sectionsPerChapter.toString())

    /**
     * Builds the per-chapter expansion prompt used after a 25+ section outline has been reduced to
     * chapters.
     */
    fun chapterExpandPrompt(
        chapterTitle: String,
        chapterBrief: String,
        chapterNumber: Int,
        sectionsPerChapter: Int,
        researchContext: String,
        originalIntent: String,
        languageOverride: String? = null,
    ): String {
        // The chapter prompt takes its language from the original intent, not from the chapter
        // text, so every chapter gets the same language.
        val langInstruction = languageInstruction(originalIntent, languageOverride)
        // chapterNumber is treated as 1-based. Example: chapter 3 with 5 sections per chapter
        // gives startId (3-1)*5+1 = 11 and the range section-11 to section-15. Chapter 0 would
        // give a negative start, and chapters must share one sectionsPerChapter value or the ID
        // ranges overlap or leave gaps.
        val startId = (chapterNumber - 1) * sectionsPerChapter + 1
        // The range line lists the first two IDs and the last one, startId + sectionsPerChapter -
        // 1. With one section per chapter it shows startId, startId+1 and startId, so the middle
        // ID runs past the range.
        return """
Expand chapter "$chapterTitle" into $sectionsPerChapter detailed sections.

## Language
Write ALL section titles, key_points, and eyebrow labels in $langInstruction.

## Chapter Brief
$chapterBrief

## Section ID Range
Start section IDs from section-$startId (section-$startId, section-${startId + 1}, ..., section-${startId + sectionsPerChapter - 1}).
Set eyebrow to "$chapterTitle" for all sections.

## Context from Research
$researchContext

## Original Document Intent
$originalIntent

Create $sectionsPerChapter sections that thoroughly cover this chapter's scope. Each section should be specific enough to generate 600-1200 words of content.
""".trimIndent()
    }

    /**
     * AIA-PLAN: Expansion Planning
     */

    fun planSystemPrompt(isGroup: Boolean = false): String =
        loadSection(if (isGroup) "AIA_PLAN_SYSTEM_GROUP" else "AIA_PLAN_SYSTEM_EXPAND")

    /**
     * Builds the prompt that turns the content structure into chapters, sections and the Bible,
     * optionally with source IDs for key facts and a cap on sections.
     */
    fun outlineBiblePrompt(
        contentStructure: String,
        researchData: String,
        intent: String,
        sourceRefs: String = "",
        maxSections: Int = 0,
        languageOverride: String? = null,
    ): String {
        // Language comes from the intent or the override; the template asks for it even where the
        // structure or research uses English headings.
        val langInstruction = languageInstruction(intent, languageOverride)
        // Added only for non-blank source references, which are pasted as given; the model is told
        // to use their IDs in each key_fact's ref_ids array.
        val sourceRefsBlock = if (sourceRefs.isNotBlank()) """

## Available Source References (for key_facts ref_ids)
Each key_fact should include a "ref_ids" array linking to the source references below (by ID).
Only assign ref_ids when a fact clearly originates from that source.

$sourceRefs
""" else ""
        // A cap is stated only for a positive maxSections; zero or a negative value means no cap
        // line at all.
        val sectionCapBlock = if (maxSections > 0)
            "\n## Section count\nUse at most $maxSections sections in total — keep the sections of the content structure; do not split them further (2026-10-21: 분량 기준 유지).\n"
        else ""
        // The research is cut to 15000 characters as in groundingVerifyPrompt, so key facts can
        // only come from that prefix. The source and cap blocks follow it directly, since each
        // starts with a newline.
        return """
Organize this document structure into chapters and sections, and build the Bible.

## Language
Write the chapter titles, section titles, section briefs and the Bible (glossary, style guide, golden anchor) in $langInstruction — even when the content structure or research uses English headings; keep English only for proper nouns and established abbreviations.

## Original Intent
$intent

## Content Structure (from Phase C)
$contentStructure

## Research Data (for key facts extraction)
${researchData.take(15000)}
$sourceRefsBlock$sectionCapBlock
Create the hierarchical outline and Bible. Ensure every section has clear scope boundaries.
""".trimIndent()
    }

    /**
     * Fills two markers: the CSS is required input, while a missing or blank typography section
     * becomes an empty string.
     */
    fun slideChunkCssPrompt(css: String): String =
        loadSection("AIA_G_SLIDE_CHUNK_SYSTEM")
            .replace("%AIAD_SLIDE_CSS%", css)
            .replace("%AIAD_SLIDE_TYPOGRAPHY%",
                lookupSectionText("aia-sections", "AIA_G_SLIDE_TYPOGRAPHY") ?: "")

    /**
     * Report-mode chunk CSS prompt; unlike the slide version it fills only the CSS marker.
     */
    fun chunkCssPrompt(css: String): String {
        return loadSection("AIA_G_CHUNK_SYSTEM").replace("%AIAD_CSS%", css)
    }

    /**
     * AIA-M: Section-by-Section Generation
     */

    fun sectionHtmlPrompt(
        sectionTitle: String,
        sectionBrief: String,
        chapterTitle: String,
        bibleText: String,
        previousSummary: String,
        goldenAnchor: String,
        anchorText: String,
        positionInDocument: String,
        otherChapters: String = "",
        coverageNote: String = "",
        languageOverride: String? = null,
        wordCount: String = "600-1200",
    ): String {
        // Written only when an override is set; languageInstruction gets an empty intent, so the
        // override alone decides. If the returned directive starts with "Japanese", an extra line
        // about kanji forms is added, which depends on the wording languageDirective produces.
        val langBlock = if (languageOverride != null) {
            val langInstruction = languageInstruction("", languageOverride)
            "\n\n## Language\nWrite ALL text (headings, body, labels, table cells, chart labels, captions) in $langInstruction.${if (langInstruction.startsWith("Japanese")) "\nUse Japanese kanji forms and Japanese vocabulary only — never simplified Chinese characters or Chinese words (e.g. write 重要, 単一, 独占 — not 关键, 单一, 垄断)." else ""}\nMoney amounts in the material are already written in $langInstruction units (e.g. \"8,520억 달러\") — copy them exactly as written; never convert or recompute an amount yourself, and never write \"Billion\"/\"Million\".\nKeep English only for proper nouns, product names and established abbreviations (e.g. OpenAI, GPT-4o, GPU, CAGR); do not use English headings or English filler words.\n"
        } else ""
        // When there are other chapters, this block tells the model not to re-explain their topics
        // and not to point to specific sections.
        val otherChaptersBlock = if (otherChapters.isNotBlank()) """

## CONTENT COVERED BY OTHER CHAPTERS — DO NOT REPEAT
The following topics are handled by OTHER chapters in this document. Do NOT re-explain, re-define, or re-introduce them. A brief mention that the topic exists is sufficient — do NOT write a cross-reference pointing to a specific section.

$otherChapters
""" else ""
        // Non-blank coverage text limits the section to claims found in the Bible or research;
        // this mirrors the grounding check that sectionEvaluatePrompt applies later.
        val coverageBlock = if (coverageNote.isNotBlank()) """

## COVERAGE BOUNDARY — SOURCE DATA CONSTRAINT
This report is based on LIMITED source data provided by the user. You MUST:
- ONLY make claims, cite statistics, and reference facts that appear in the Bible or research data above
- NEVER fabricate company names, market figures, percentages, dates, or business frameworks not in the source
- If the source data does not cover a subtopic in the brief, write "Data not available" or skip it — do NOT invent content
- Do NOT introduce industry acronyms (CRM, ERP, OKR, etc.) unless they explicitly appear in the source data

Coverage assessment: $coverageNote
""" else ""
        // Only the brief and the Bible go through MoneyNormalizer with the override; the golden
        // anchor, the previous summary and the anchor text are inserted as given. wordCount is a
        // free string, by default "600-1200".
        return """
Generate the HTML for section "$sectionTitle".
$langBlock
## Position in Document
$positionInDocument

## Chapter: $chapterTitle

## Section Brief (what to write / what NOT to write)
${MoneyNormalizer.normalizeMoney(sectionBrief, languageOverride)}
$otherChaptersBlock$coverageBlock
## Bible — Consistency Reference
${MoneyNormalizer.normalizeMoney(bibleText, languageOverride)}

## Golden Anchor (match this writing style)
$goldenAnchor

## Previous Sections Summary (what the reader already knows — do NOT repeat this content)
$previousSummary

## Anchor Text (last 2-3 paragraphs of the previous section — continue naturally from here)
$anchorText

## Content Length
Write $wordCount words of SUBSTANTIVE content for this section. Reach the length with analysis, explanation and context built on the material — never with unsupported specifics. Include:
- Detailed explanations with concrete examples
- Code samples where appropriate (use data-lang)
- Tables, charts, or diagrams where they add value
- Practical tips and best practices
Do NOT write a brief summary — write a full, detailed section as if for a published reference book.

## WHOSE FIGURE IS IT
Every figure belongs to a subject (a company, a platform, a market, a country). When a figure is about anyone other than the subject this document describes, name that subject in the same sentence and in any label, caption or table header (e.g. "Weverse monthly users 13.37M", not "MAU 13.37M"). Never put such a figure in a stat box, KPI block or key-figures panel that presents the document subject's own results or performance — those hold only the subject's own figures.

## ANTI-DUPLICATION RULE
Each section must contribute UNIQUE analysis. If the outline assigns a topic to another section, do NOT re-explain it — a brief mention is sufficient. Do NOT write cross-references pointing to other sections (no "~에서 분석된", "~에서 논의될" patterns). Each section must stand alone.

Write the section HTML fragment now. Be thorough and detailed. Follow the Bible strictly.
""".trimIndent()
    }

    /**
     * AIA-V: Section Verification
     */

    fun visualChunkSystemPrompt(): String = loadSection("AIA_V_CHUNK_SYSTEM")

    /**
     * Builds the evaluation prompt for one generated section; the optional blocks below decide
     * which checks the judge applies.
     */
    fun sectionEvaluatePrompt(
        sectionTitle: String,
        sectionBrief: String,
        sectionHtml: String,
        bibleText: String,
        previousSummary: String,
        statsCited: String = "",
        coverageNote: String = "",
        invalidSourceIds: List<String> = emptyList(),
    ): String {
        // Shown only when statistics from earlier sections are passed; repeating one verbatim
        // lowers the Continuity score.
        val statsBlock = if (statsCited.isNotBlank()) """

## Statistics Already Cited in Other Sections
The following statistics have already appeared in earlier sections. If this section repeats the SAME statistic verbatim, deduct from Continuity score.
$statsCited
""" else ""
        // Shown only when coverage text is present, and then any figure or framework missing from
        // the Bible's key_facts gets factual score 1.
        val groundingBlock = if (coverageNote.isNotBlank()) """

## SOURCE GROUNDING CHECK (coverage boundary active)
This document uses BOUNDED source data. Apply STRICT factual grounding:
- ANY specific number, percentage, statistic, or dollar amount that is NOT traceable to the Bible's key_facts = automatic factual score 1 (REVISE)
- ANY framework, methodology, or analytical model (BCG Matrix, Porter's, LTV/CAC, ARR/NDR, Six Sigma, OKR, etc.) not in the Bible's key_facts = automatic factual score 1 (REVISE)
- ANY invented historical data (past revenue figures, dates, events not in source) = automatic factual score 1 (REVISE)
- Include a "fabricated_claims" array in your JSON output listing EVERY specific claim that cannot be traced to the Bible. Each entry: "claim text — reason it's fabricated"
Coverage: $coverageNote
""" else ""
        // Its condition is the inverse of groundingBlock's, so exactly one of the two appears in
        // each prompt. Today's date uses LocalDate.now() in the JVM default zone, and the extra
        // stale and consistency rules appear only when the environment variable
        // SOLTEMEX_AIA_V_STALE is exactly "true", read at each call.
        val factCheckBlock = if (coverageNote.isBlank()) """

## FACT CHECK (always)
Check every claim about specific entities — company facilities and their locations, joint ventures and partners, supply relationships, product and model names, contract values, counts, dates, laws and their thresholds.
- If such a claim is NOT supported by the Bible/brief AND you are not highly confident it is true, or it contradicts well-established facts, list it in a "fabricated_claims" array: "claim text — reason". Score factual accuracy 2 or lower when any exist.
- Do not list claims that are supported by the Bible/brief or that you know to be true.
- Chart, table or card values that are scores, ratings or indices made up for the section (e.g. companies rated 95/80/75 on "ecosystem") are fabricated unless the Bible states them — list them.
- Today is ${java.time.LocalDate.now()}. Your own knowledge stops earlier, so recent figures (valuations, revenue, prices, market sizes, releases) can be newer than what you remember. A recent figure that the Bible/brief states is supported — never list it only because it differs from your memory.
${if (System.getenv("SOLTEMEX_AIA_V_STALE") == "true") """- Out of date (10/26 블라인드 비교 5쌍: 지난 내용이 줄지 않아 기본 끔 — 견본 검토: 끝난 보조금·폐지된 행정명령·옛 모델을 현행으로 쓴 문장이 검증을 통과했다): a statement that presents as current, latest or upcoming something the Bible/brief does not support as current as of today — an older product or model named as today's flagship or latest, a revoked or replaced policy or law described as in force, an ended subsidy described as available, a past event written as upcoming, an officeholder who has left. List it as "claim — out of date: …".
- Period and scope mix-ups: a quarterly figure presented as annual (or annualized wrongly), a part bigger than its whole, the same number used for two different metrics, or a figure whose stated sum or ratio does not add up with the other figures in this section. List it as "claim — inconsistent: …".""" else ""}
""" else ""
        // Shown only for a non-empty list; the IDs are joined with ", ", and the judge is told to
        // mark their sentences as fabricated unless the Bible supports them.
        val invalidCitationBlock = if (invalidSourceIds.isNotEmpty()) """

## INVALID CITATIONS
This section cites source ids that do not exist in the source list: ${invalidSourceIds.joinToString(", ")}. The sentences carrying them have no real source. Add each of those sentences to "fabricated_claims" unless the Bible/brief supports them.
""" else ""
        // The four optional blocks follow the previous summary with no separator, and the section
        // HTML comes last, so a long section does not push the rules away from the start of the
        // prompt.
        return """
Evaluate section "$sectionTitle".

## Section Brief (what it should cover / not cover)
$sectionBrief

## Bible — Consistency Reference
$bibleText

## Previous Sections Summary
$previousSummary
$statsBlock$groundingBlock$factCheckBlock$invalidCitationBlock
## Section HTML to Evaluate
$sectionHtml
""".trimIndent()
    }

    /**
     * AIA-M2: Full Document Editing
     */

    fun sectionsSystemPrompt(): String = loadSection("AIA_M_SECTIONS_SYSTEM")

    /**
     * Builds the user prompt for planning edits: the outline, the first lines of each section,
     * then the request. An empty sectionBeginnings still leaves its heading in place.
     */
    fun sectionEditPlanPrompt(outline: String, userRequest: String, sectionBeginnings: String = ""): String = """
## Document Outline
$outline

## Section Beginnings (id: first lines of the current text)
$sectionBeginnings

## User's Request
$userRequest

Identify which sections to edit and what changes are requested.
""".trimIndent()

    /**
     * AIA-PROOFREAD: Proofreading Pass
     */

    fun proofreadSystemPrompt(): String = loadSection("AIA_PROOFREAD_SYSTEM")

    /**
     * The system-prompt getters from here down each read one fixed key through loadSection, so
     * each one throws when its key is missing or blank.
     */
    fun chartAuditSystemPrompt(): String = loadSection("AIA_CHART_AUDIT_SYSTEM")

    fun chartMeaningSystemPrompt(): String = loadSection("AIA_CHART_MEANING_SYSTEM")

    fun bgArtPickSystemPrompt(): String = loadSection("AIA_BG_ART_PICK_SYSTEM")

    fun imageReuseSystemPrompt(): String = loadSection("AIA_IMG_REUSE_SYSTEM")

    fun coverLanguageSystemPrompt(): String = loadSection("AIA_COVER_LANG_SYSTEM")

    fun sourceLineSystemPrompt(): String = loadSection("AIA_SOURCE_LINE_SYSTEM")

    fun deckFigureScopeSystemPrompt(): String = loadSection("AIA_DECK_FIGURE_SCOPE_SYSTEM")

    fun headingLanguageSystemPrompt(): String = loadSection("AIA_HEADING_LANG_SYSTEM")

    fun itemCoverageSystemPrompt(): String = loadSection("AIA_C_ITEM_COVERAGE_SYSTEM")

    fun chartExtractSystemPrompt(): String = loadSection("AIA_CHART_EXTRACT_SYSTEM")

    fun keyFactCheckSystemPrompt(): String = loadSection("AIA_KEYFACT_CHECK_SYSTEM")

    fun sourceAssignSystemPrompt(): String = loadSection("AIA_SOURCE_ASSIGN_SYSTEM")

    /**
     * The key for the sentence-fix prompt belongs to the section-verification group, as the AIA_V
     * prefix shared with visualChunkSystemPrompt shows.
     */
    fun sentenceFixSystemPrompt(): String = loadSection("AIA_V_SENTENCE_FIX_SYSTEM")

    fun figureLedgerSystemPrompt(): String = loadSection("AIA_FIGURE_LEDGER_SYSTEM")

    fun priorResultCheckSystemPrompt(): String = loadSection("AIA_PRIOR_RESULT_CHECK_SYSTEM")

    fun finalCheckSystemPrompt(): String = loadSection("AIA_FINAL_CHECK_SYSTEM")

    fun planGroundSystemPrompt(): String = loadSection("AIA_PLAN_GROUND_SYSTEM")

    fun numFactsSystemPrompt(): String = loadSection("AIA_NUM_FACTS_SYSTEM")

    fun numJudgeSystemPrompt(): String = loadSection("AIA_NUM_JUDGE_SYSTEM")

    fun numFixSystemPrompt(): String = loadSection("AIA_NUM_FIX_SYSTEM")

    fun priorCalcSystemPrompt(): String = loadSection("AIA_PRIOR_CALC_SYSTEM")

    fun priorGroundSystemPrompt(): String = loadSection("AIA_PRIOR_GROUND_SYSTEM")

    fun numDropSystemPrompt(): String = loadSection("AIA_NUM_DROP_SYSTEM")

    /**
     * These two return stored text as a complete prompt with no placeholder filled, even though
     * their names lack "System".
     */
    fun sectionFiguresPrompt(): String = loadSection("AIA_G_SECTION_FIGURES")

    fun noSourceSectionPrompt(): String = loadSection("AIA_G_NO_SOURCE_SECTION")

    fun sourceTierSystemPrompt(): String = loadSection("AIA_SOURCE_TIER_SYSTEM")

    fun citeCheckSystemPrompt(): String = loadSection("AIA_CITE_CHECK_SYSTEM")

    fun citedSourceKindSystemPrompt(): String = loadSection("AIA_CITED_SOURCE_KIND_SYSTEM")

    fun proofFocusSystemPrompt(): String = loadSection("AIA_PROOF_FOCUS_SYSTEM")

    fun verifyScopeSystemPrompt(): String = loadSection("AIA_V_SCOPE_SYSTEM")

    /**
     * System-side partner of sectionEditPrompt for editing one section of a finished document.
     */
    fun editSectionSystemPrompt(): String = loadSection("AIA_M_EDIT_SECTION_SYSTEM")

    /**
     * The language of new text follows the user's request unless an override is given; the section
     * HTML comes last and is not escaped.
     */
    fun sectionEditPrompt(
        sectionHtml: String,
        edit: String,
        userRequest: String,
        languageOverride: String? = null,
    ): String = """
## Edit for this section
$edit

## The user's whole request (for context)
$userRequest

## Language
Write any new or changed text in ${languageInstruction(userRequest, languageOverride)}.

## Current section HTML
$sectionHtml
""".trimIndent()

    /**
     * System-side partner of slidesEditPrompt, loaded from its own key.
     */
    fun editSlidesSystemPrompt(): String = loadSection("AIA_M_EDIT_SLIDES_SYSTEM")

    /**
     * Slide-deck version of sectionEditPrompt with the same layout and the same way of picking the
     * language.
     */
    fun slidesEditPrompt(
        slidesHtml: String,
        edit: String,
        userRequest: String,
        languageOverride: String? = null,
    ): String = """
## Edit for these slides
$edit

## The user's whole request (for context)
$userRequest

## Language
Write any new or changed text in ${languageInstruction(userRequest, languageOverride)}.

## Current slides HTML
$slidesHtml
""".trimIndent()

    /**
     * Slide editing's system prompt, matched with slideEditPlanPrompt as sectionsSystemPrompt is
     * with sectionEditPlanPrompt.
     */
    fun slidesSystemPrompt(): String = loadSection("AIA_M_SLIDES_SYSTEM")

    /**
     * The slide text is grouped by the caller; an empty slideText leaves its heading with nothing
     * under it.
     */
    fun slideEditPlanPrompt(slideList: String, userRequest: String, slideText: String = ""): String = """
## Slide List
$slideList

## Current Slide Text (by group)
$slideText

## User's Request
$userRequest

Identify which slides to edit and what changes are requested.
""".trimIndent()

    /**
     * System-side partner of slideAuthorPrompt for the deep content plan.
     */
    fun authorSlideSystemPrompt(): String = loadSection("AIA_AUTHOR_SLIDE_SYSTEM")

    /**
     * Builds the content-plan prompt for a deck. It counts the slides already in the outline and,
     * when they fall short of targetSlides, demands extra slides.
     */
    fun slideAuthorPrompt(
        slideStructure: String,
        researchData: String,
        intent: String,
        targetSlides: Int = 12,
        languageOverride: String? = null,
    ): String {
        // Language comes from the intent or the override, as in buildStructurePrompt.
        val langInstruction = languageInstruction(intent, languageOverride)
        // Number of slides already present in the outline
        val slideCount = Regex("\"slide_number\"\\s*:\\s*\\d+").findAll(slideStructure).count()
        // The count is every "slide_number": <digits> match in the text, nested ones included.
        // Example: 9 matches against the default target 12 asks for 12 - 9 = 3 more slides; 12 or
        // more matches leave the block empty.
        val expansionBlock = if (slideCount < targetSlides) """

## CRITICAL: Slide Expansion Required
The outline has only $slideCount slides, but the target is $targetSlides slides.
You MUST ADD ${targetSlides - slideCount} more slides to reach the target.
Expand topics that deserve deeper coverage — add data slides, comparison slides, regional breakdowns, timeline slides, or case study slides. Every added slide must have a full content_brief with 3-5 sentences.
""" else ""
        // The structure and the research both go through MoneyNormalizer before they are inserted;
        // unlike other builders, the research is not cut to a length here.
        return """
Author the deep content plan for this presentation.

## Language
All content_brief, titles, data_points labels MUST be written in $langInstruction.

## Target Slide Count
$targetSlides slides (minimum)
$expansionBlock
## Original Intent
$intent

## Slide Structure from Phase C
${MoneyNormalizer.normalizeMoney(slideStructure, languageOverride)}

## Research Data
${MoneyNormalizer.normalizeMoney(researchData, languageOverride)}

Read the research data thoroughly. For EACH slide, write a detailed content_brief (3-5 sentences) that captures the exact substance this slide must present. Extract every relevant number, percentage, name, and date. Build the Bible with key terms and figures that must stay consistent across all slides.

## Chart & Table Slide Authoring (CRITICAL)
- For so-chart-slide: the content_brief MUST specify:
  1. Chart type (bar/line/combo/pie/donut/hbar/stacked-bar/radar)
  2. Layout variant (chart-left/chart-right/big-chart/dual-chart/triple-chart/chart-stats/chart-table or null)
  3. X-axis labels, Y-axis numeric values, and the key insight the chart reveals
  4. For "chart-left"/"chart-right": also write 2-3 insight sentences for the side text panel
  5. For "dual-chart"/"triple-chart": specify data for EACH chart separately
  6. For "chart-stats": specify 3-4 stat blocks below the chart
  7. For "chart-table": specify table data (rows/columns) for the right panel
- For so-comparison-slide with variant="table": the content_brief MUST list the exact rows, columns, and cell values for the table. Never leave table data vague.
- data_points for chart slides MUST contain the raw numeric data arrays that will be plotted.
- NEVER use the same chart type twice across chart slides. Mix bar, line, donut, radar, combo, hbar, etc.
""".trimIndent()
    }

    /**
     * Builds the prompt for one chunk of slides. The language is inferred from the slides text
     * itself, passed as the intent, unless an override is set; languageInstruction runs twice,
     * once for the line and once for the Japanese test. ${'$'}12B writes a literal "$12B" into the
     * example markup.
     */
    fun slideChunkPrompt(
        slides: String,
        bibleText: String,
        designSpec: String,
        previousSummary: String,
        slideRange: String,
        totalSlides: Int,
        languageOverride: String? = null,
    ): String = """
Generate the HTML for slides $slideRange of $totalSlides.
Today is ${LocalDate.now()} — use this year for any date line or footer.
Write every visible text on the slides (titles, subtitles, labels, captions, notes) in ${languageInstruction(slides, languageOverride)} — never in another language.${if (languageInstruction(slides, languageOverride).startsWith("Japanese")) " Use Japanese kanji forms only — never simplified Chinese characters or Chinese words." else ""}

## Bible — Consistency Reference
${MoneyNormalizer.normalizeMoney(bibleText, languageOverride)}

## Design Specification
$designSpec

## Previous Slides Summary (audience already knows this)
$previousSummary

## Slides to Generate (with deep content briefs)
${MoneyNormalizer.normalizeMoney(slides, languageOverride)}

## Content Quality — CRITICAL (thin slides = rejection at verify)
- You are generating ONE slide. Invest all your effort into making it excellent.
- Use the content_brief as your primary source — it contains the actual substance. Transfer ALL of it into the slide, not a summary.
- Do NOT thin down content_brief into skeleton bullet points. If the brief has 5 sentences, reflect all 5 in the output.
- Every number in data_points MUST appear verbatim in the HTML.
- Every bullet must be a COMPLETE SENTENCE (15-30 words) with specific evidence, NOT a short label.
- If the slide_type is so-chart-slide, generate a <canvas data-chart='...'> from exactly the real values in the content_brief and data_points; if they give no real series, use a table or cards instead — never add values to make a chart.
- If the slide specifies variant="table", you MUST generate a full <table class="sa-comparison-table"> with real data rows. NEVER substitute with cards or bullets.
- Write in the SAME LANGUAGE as the intent/content_brief. If the brief is in Korean, ALL slide text must be in Korean. NEVER mix Chinese characters (简体/繁體) into Korean text.

## Chart Slide Layout Variants (so-chart-slide)
For each so-chart-slide, select a layout variant using data-variant (vary them across the deck).
If the authoring plan specifies a variant, use it. If NOT specified (variant is null), auto-assign based on slide content:
- If the chart has insights/analysis text → use "chart-left" or "chart-right"
- If the chart is the main focus with minimal text → use "big-chart"
- If the chart compares with tabular data → use "chart-table"
- If there are key stats to highlight → use "chart-stats"
NEVER generate two chart slides with the same variant. NEVER use the plain default (no variant) for chart slides.
Also: NEVER use the same chart type twice. If the previous chart was "bar", this one must be different (line, combo, pie, donut, hbar, radar, stacked-bar).
MINIMUM DATA POINTS: bar/line/hbar/stacked-bar MUST have at least 3 labels. A single-bar chart is useless. pie/donut MUST have at least 3 slices. If you have fewer data points, use a so-data-slide stat block instead.
NO NULL VALUES: every dataset's values array MUST have a real number for EVERY label. Never use null/None. If data doesn't exist for a label, remove that label. Sparse null-filled data produces broken charts.

### Default (no variant) — title + full-width chart
<section class="slide so-chart-slide" data-slide="N" data-notes="...">
  <p class="sa-eyebrow">LABEL</p><h2 class="sa-headline">Title</h2>
  <div class="chart-wrap"><canvas data-chart='JSON'></canvas></div>
</section>

### variant="chart-left" — chart left 60%, insights right 35%
<section class="slide so-chart-slide" data-slide="N" data-variant="chart-left" data-notes="...">
  <p class="sa-eyebrow">LABEL</p><h2 class="sa-headline">Title</h2>
  <div class="chart-row">
    <div class="chart-col"><div class="chart-wrap"><canvas data-chart='JSON'></canvas></div></div>
    <div class="chart-side-text"><h3>(short heading in the deck language)</h3><ul class="sa-bullet-list"><li>Insight 1</li><li>Insight 2</li></ul></div>
  </div>
</section>

### variant="chart-right" — insights left 35%, chart right 60%
Same as chart-left but chart-row renders in reverse order (CSS handles direction).

### variant="big-chart" — minimal title, large chart
<section class="slide so-chart-slide" data-slide="N" data-variant="big-chart" data-notes="...">
  <h2 class="sa-headline" style="font-size:1.1em;margin-bottom:8px">Title</h2>
  <div class="chart-wrap" style="flex:1"><canvas data-chart='JSON'></canvas></div>
</section>

### variant="dual-chart" — two charts side by side
<section class="slide so-chart-slide" data-slide="N" data-variant="dual-chart" data-notes="...">
  <p class="sa-eyebrow">LABEL</p><h2 class="sa-headline">Title</h2>
  <div class="chart-row">
    <div class="chart-col"><div class="chart-wrap"><canvas data-chart='JSON_CHART_1'></canvas></div></div>
    <div class="chart-col"><div class="chart-wrap"><canvas data-chart='JSON_CHART_2'></canvas></div></div>
  </div>
</section>

### variant="triple-chart" — three charts in a row
Same as dual-chart but with 3 chart-col divs.

### variant="chart-stats" — chart above, stat blocks below
<section class="slide so-chart-slide" data-slide="N" data-variant="chart-stats" data-notes="...">
  <p class="sa-eyebrow">LABEL</p><h2 class="sa-headline">Title</h2>
  <div class="chart-wrap"><canvas data-chart='JSON'></canvas></div>
  <div class="stat-grid"><div class="sa-stat-block"><span class="stat-value" style="color:var(--aiad-accent)">${'$'}12B</span><span class="stat-label">Label</span></div></div>
</section>

### variant="chart-table" — chart left, table right
<section class="slide so-chart-slide" data-slide="N" data-variant="chart-table" data-notes="...">
  <p class="sa-eyebrow">LABEL</p><h2 class="sa-headline">Title</h2>
  <div class="chart-row">
    <div class="chart-col"><div class="chart-wrap"><canvas data-chart='JSON'></canvas></div></div>
    <div class="chart-table-side"><table class="sa-comparison-table"><thead><tr><th>Item</th><th>Value</th></tr></thead><tbody><tr><td>A</td><td>100</td></tr></tbody></table></div>
  </div>
</section>
""".trimIndent()

    /**
     * The gates text is optional: a missing or blank AIA_V_SLIDE_GATES leaves the marker replaced
     * by an empty string.
     */
    fun slideVerifySystemPrompt(): String = loadSection("AIA_V_SLIDE_CHUNK_SYSTEM")
        .replace("%AIAD_SLIDE_GATES%", lookupSectionText("aia-sections", "AIA_V_SLIDE_GATES") ?: "")

    /**
     * Evaluates a range of slides against the C-AUTHOR plan; the date line uses LocalDate.now(),
     * so the same input gives different prompts on different days.
     */
    fun slideEvaluatePrompt(
        slideRange: String,
        expectedContent: String,
        slideHtml: String,
        bibleText: String,
        previousSummary: String,
    ): String = """
Evaluate slides $slideRange.

## Fact check (today is ${LocalDate.now()})
Check dates, counts, money amounts and names of real events against the Bible and well-established facts (e.g. a launch dated in the wrong year, a historical cost labelled "at the time" that is actually inflation-adjusted, a truncated proper name). Treat any such error as a content defect that requires revision, and name it in your feedback. Big-number cards (stat-value) must hold a real figure — a word such as "TOP", "OPEN" or "Hybrid" in a stat-value is a defect. A chart that turns events or milestones into 0/1 values is a defect (use a timeline).

## Expected Content (from C-AUTHOR)
$expectedContent

## Bible — Consistency Reference
$bibleText

## Previous Slides Summary
$previousSummary

## Slide HTML to Evaluate
$slideHtml
""".trimIndent()

    /**
     * stylePrefix is put directly before "Illustration" with no separator, so the caller supplies
     * any trailing space; an empty prefix starts the prompt with that word.
     */
    fun sectionImagePrompt(topic: String, theme: String, stylePrefix: String): String = """
${stylePrefix}Illustration for a document section about: $topic. Consistent with the $theme theme palette. No text, no letters, no words, no labels.
""".trimIndent()

    /**
     * error() throws IllegalStateException naming the missing key; this is the one place where a
     * required prompt stops the pipeline.
     */
    private fun loadSection(section: String): String =
        lookupSectionText("aia-sections", section) ?: error("pdb section not found: aia-sections/$section")

    // A blank or unreadable section counts as missing.
    private fun lookupSectionText(file: String, section: String): String? = try {
        // ifBlank turns empty or whitespace-only text into null, so callers cannot tell a blank
        // section from a missing one.
        GovernorPrompt.loadSection(file, section).ifBlank { null }
    } catch (e: Exception) {
        // Any Exception from the store is swallowed here, so read failures look like a missing
        // section: loadSection then throws its own error, while optional inserts become "".
        null
    }
}
