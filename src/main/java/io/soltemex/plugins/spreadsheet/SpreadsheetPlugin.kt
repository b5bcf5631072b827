/*
 * Describes a spreadsheet plug-in to the plug-in host: its identity, the executor that does the
 * work, and the actions that executor accepts, with their parameters and risk. The host reads
 * executorMeta and actions to learn what a step may call. It then builds a SpreadsheetExecutor
 * through createExecutor to run those steps. The action names and their risk levels are written
 * out in both executorMeta and actions.
 */
package io.soltemex.plugins.spreadsheet

import io.soltemex.execution.Capability
import io.soltemex.execution.Executor
import io.soltemex.execution.ExecutorMeta
import io.soltemex.execution.RiskLevel
import io.soltemex.execution.StepType
import io.soltemex.plugin.PluginAction
import io.soltemex.plugin.PluginConfig
import io.soltemex.plugin.PluginKind
import io.soltemex.plugin.SoltemexPlugin

/**
 * SpreadsheetPlugin — CSV 읽기/질의/쓰기, .xlsx 셀 채움과 보고서 생성 플러그인 (StepType.PLUGIN)
 *
 * SoltemexPlugin SPI 구현.
 *
 * 액션 (5):
 *  - read_csv    (LOW)    CSV → 행 JSON ([CsvHandler.read])
 *  - query_csv   (LOW)    CSV 필터/필드/정렬 질의 ([CsvHandler.query])
 *  - write_csv   (MEDIUM) 행 JSON → CSV ([CsvHandler.write])
 *  - fill_cells  (MEDIUM) .xlsx 의 셀/범위/라벨 옆 칸 채움 ([ExcelCellFiller.fill])
 *  - write_xlsx  (MEDIUM) 문서 JSON → .xlsx 보고서 ([ExcelReportHandler.write])
 */
class SpreadsheetPlugin : SoltemexPlugin {
    /**
     * The id is also used as the executor type in executorMeta, so changing it renames that as
     * well.
     */
    override val pluginId = "spreadsheet"
    override val displayName = "Spreadsheet (CSV / Excel)"
    override val version = "1.0.0"
    override val kinds = setOf(PluginKind.DOCUMENT)

    /**
     * Every call returns a new SpreadsheetExecutor bound to the given config; this class shares
     * nothing between them.
     */
    override fun createExecutor(config: PluginConfig): Executor = SpreadsheetExecutor(config)

    /**
     * The executor as a whole is marked MEDIUM and not idempotent, matching the three actions that
     * write files. actionRiskLevels gives each action its own level and must name the same five
     * actions, at the same levels, as actions().
     */
    override fun executorMeta() = ExecutorMeta(
        type = pluginId,
        name = "SpreadsheetExecutor",
        capabilities = setOf(Capability.READ, Capability.WRITE),
        idempotent = false,
        riskLevel = RiskLevel.MEDIUM,
        stepType = StepType.PLUGIN,
        description = "CSV 읽기/질의/쓰기, .xlsx 셀 채움, .xlsx 보고서 생성",
        actionRiskLevels = mapOf(
            "read_csv" to RiskLevel.LOW,
            "query_csv" to RiskLevel.LOW,
            "write_csv" to RiskLevel.MEDIUM,
            "fill_cells" to RiskLevel.MEDIUM,
            "write_xlsx" to RiskLevel.MEDIUM,
        )
    )

    /**
     * Each PluginAction lists, in order, the action name, a description, its risk level, the
     * capabilities it needs, the required parameters and the optional ones; write_xlsx passes no
     * optional list. fill_cells needs both READ and WRITE because it opens an existing workbook
     * and saves it to output_path or back over path.
     */
    override fun actions() = listOf(
        PluginAction(
            "read_csv",
            "CSV 파일 → 행 JSON 배열 (헤더 이름이 키)",
            RiskLevel.LOW,
            setOf(Capability.READ),
            listOf("path"),
            listOf("delimiter", "encoding", "has_header", "max_rows")
        ),
        PluginAction(
            "query_csv",
            "CSV 질의. filter: JSON object (열 → 값 | [값들] | {\">\":\"100\"}), fields: 쉼표 목록, sort: \"열\" 또는 \"-열\"(내림차순)",
            RiskLevel.LOW,
            setOf(Capability.READ),
            listOf("path"),
            listOf("filter", "fields", "sort", "limit", "delimiter", "encoding")
        ),
        PluginAction(
            "write_csv",
            "행 JSON 배열(data) → CSV 파일 (첫 객체의 키가 헤더)",
            RiskLevel.MEDIUM,
            setOf(Capability.WRITE),
            listOf("path", "data"),
            listOf("delimiter", "encoding", "write_header")
        ),
        PluginAction(
            "fill_cells",
            ".xlsx 셀 채움. cells: JSON 배열, 항목은 {sheet?, cell, value|formula} / {sheet?, range, values|values_2d} / {sheet?, label, value|formula}. output_path 없으면 path 에 덮어씀.",
            RiskLevel.MEDIUM,
            setOf(Capability.READ, Capability.WRITE),
            listOf("path", "cells"),
            listOf("output_path")
        ),
        PluginAction(
            "write_xlsx",
            "문서 JSON({sheets:[{name, columns, rows, formulas, conditional_formatting, charts}]}) → .xlsx 파일",
            RiskLevel.MEDIUM,
            setOf(Capability.WRITE),
            listOf("path", "document")
        )
    )
}
