/*
 * Holds process-wide switches and numeric limits as @Volatile fields of one singleton. Any thread
 * reads the latest value written to each field, but a group of fields is never updated atomically.
 * On first access the property initializers run, then init calls loadFromEnv, which passes each
 * SOLTEMEX_RIGIDITY_* variable to set. set is the single path from a short string ID to a field
 * and can also be called at runtime. snapshot reads current values into an insertion-ordered map,
 * and resetAll writes fixed values back to a subset of the fields.
 */
package io.soltemex.governor

/**
 * ═══════════════════════════════════════════════════════════════════════════
 *  RigidityFlags — 경직화 타점 Strangler Toggle
 * ═══════════════════════════════════════════════════════════════════════════
 *
 *  플래그 이름은 타점 ID와 일치시켜 grep 한 방에 추적 가능하게 한다.
 *
 *  환경변수 오버라이드: SOLTEMEX_RIGIDITY_{ID}=true|false 또는 =1|0 (Int 플래그는 숫자).
 *  예: SOLTEMEX_RIGIDITY_A1=true SOLTEMEX_RIGIDITY_C1=3
 *
 *  부팅 시 환경변수를 스캔해 플래그를 재설정한다.
 */
object RigidityFlags {

    // ─── A 계열 ───────────────────────────────────────────────────────
    @Volatile var A1_project_init_active_shortcut: Boolean = true
    /**
     * A2, A3 and the flags below in this group are written by set under their short ID ("A2",
     * "A3", "K1", "WK1"…), so renaming a field means updating the matching branch in set, snapshot
     * and resetAll by hand; nothing ties these together at compile time.
     */
    @Volatile var A2_project_init_modify_shortcut: Boolean = true
    @Volatile var A3_project_init_length_shortcut: Boolean = true
    @Volatile var K1_llm_context_native_project_init: Boolean = true
    /**
     * WK1, WD1 and WS1 use three-letter IDs; set matches the whole upper-cased key, so "WK" or
     * "WK1X" falls to the else branch and returns false.
     */
    @Volatile var WK1_workflow_create_confirm: Boolean = true
    @Volatile var WD1_workflow_delete_confirm: Boolean = true
    @Volatile var WS1_workflow_schedule_confirm: Boolean = true

    // ─── B 계열: 메시지 하드코딩 ──────────────────────────────────────
    @Volatile var B1_msg_codegen_continue_hardcoded: Boolean = true
    @Volatile var B2_msg_project_modify_hardcoded: Boolean = true
    @Volatile var B3_msg_project_create_hardcoded: Boolean = true
    /**
     * Unlike B1 to B3, B4 starts false; resetAll also writes false, so its baseline equals its
     * declared default.
     */
    @Volatile var B4_preserve_router_message: Boolean = false

    // ─── C 계열: 한도 ─────────────────────────────────────────────────
    @Volatile var C1_phantom_achievement_limit: Int = 2
    /**
     * Limits are parsed with toIntOrNull, so any Int including 0 or a negative number is accepted,
     * while "2.5", "true" or an empty value leaves the current limit in place and set returns
     * false.
     */
    @Volatile var C2_db_verification_missing_limit: Int = 2
    @Volatile var C3_empty_tables_limit: Int = 2
    @Volatile var C4_hallucination_limit: Int = 3
    @Volatile var C5_build_failed_limit: Int = 5
    /**
     * C6 starts above C5 (8 versus 5); nothing here enforces an ordering between the two, so an
     * override can put C6 below C5.
     */
    @Volatile var C6_build_retry_extended_limit: Int = 8

    // ─── D 계열 ───────────────────────────────────────────────────────
    @Volatile var D1_sanitized_40char_done: Boolean = true
    @Volatile var D2_codeblock_extraction_fallback: Boolean = true
    /**
     * D3 and D4 start false while D1 and D2 start true; resetAll writes these same four values.
     */
    @Volatile var D3_future_intention_guard: Boolean = false
    @Volatile var D4_claude_code_xml_guard: Boolean = false

    // ─── E 계열: 워크플로 패턴 ────────────────────────────────────────
    @Volatile var E1_already_reflected_shortcut: Boolean = false
    /**
     * E1 to E3 are declared false but resetAll writes true to each, so a reset does not return
     * them to their startup state; with no env override, E1 goes from false to true on resetAll.
     */
    @Volatile var E2_workflow_confirmed_hardcoded: Boolean = false
    @Volatile var E3_work_order_short_restore: Boolean = false
    @Volatile var E4_node_reduction_rejection: Boolean = true
    @Volatile var E5_workflow_creation_required_msg: Boolean = true
    /**
     * E6 to E11 are settable through set but are not assigned in resetAll, so they keep whatever
     * value they held before a reset.
     */
    @Volatile var E6_wf_confirm_keyword_gate: Boolean = false
    @Volatile var E7_wf_tasktype_transition_lock: Boolean = false
    @Volatile var E8_wf_execute_confirm_forceback: Boolean = false
    @Volatile var E9_wf_spec_length_threshold: Boolean = false
    /**
     * E10 and E11 have two-digit IDs; because set matches whole keys, "E1" never touches E10 or
     * E11.
     */
    @Volatile var E10_wo_save_length_threshold: Boolean = false
    @Volatile var E11_wf_regen_keyword_gate: Boolean = false

    // ─── F 계열 ───────────────────────────────────────────────────────
    @Volatile var F1_hlw_parse_fail_fixed: Boolean = true
    @Volatile var F2_not_executable_shortcut: Boolean = true
    @Volatile var F3_missing_info_fixed_msg: Boolean = true
    @Volatile var F4_credential_safety_gate: Boolean = true
    @Volatile var F5_risky_command_fixed_msg: Boolean = true

    // ─── G 계열: 압축 ────────────────────────────────────────────────
    @Volatile var G1_compress_constraint_dilution: Boolean = true

    // ─── W 계열: Workflow lifecycle ──────────────────────────────────
    @Volatile var W1_inject_workflow_catalog: Boolean = true
    /**
     * W1 to W3 are reached with keys "W1" to "W3"; like the H2, K2 and V3 fields they are left
     * untouched by resetAll.
     */
    @Volatile var W2_done_workflow_id_verify: Boolean = true
    @Volatile var W3_schedule_direct_path: Boolean = false

    // ─── H 계열 ──────────────────────────────────────────────────────
    @Volatile var H2_xml_abort_escalate_to_primary: Boolean = true

    // ─── K2 계열: Workflow Intent ────────────────────────────────────
    @Volatile var K2_workflow_intent_llm_native: Boolean = false
    /**
     * The three K2 fields share a prefix, so set tells them apart by suffixed keys "K2_INTENT",
     * "K2_DUP" and "K2_CRYST"; a bare "K2" matches none and returns false.
     */
    @Volatile var K2_duplicate_semantic_check: Boolean = false
    @Volatile var K2_crystallize_structured_field: Boolean = false

    // ─── V3 계열: Post-Mutation Verify ───────────────────────────────
    @Volatile var V3_post_mutation_state_verify: Boolean = false
    /**
     * Set through key "V3_LIMIT", which parses as Int: SOLTEMEX_RIGIDITY_V3_LIMIT=4 stores 4,
     * while SOLTEMEX_RIGIDITY_V3=4 is rejected because the "V3" branch expects a boolean form.
     */
    @Volatile var V3_verify_retry_limit: Int = 2

    // ─── L1 계열 ─────────────────────────────────────────────────────
    @Volatile var L1_action_marker_retry: Boolean = true

    // ─── M 계열 ──────────────────────────────────────────────────────
    @Volatile var M1_memory_prefetch_db_inspect: Boolean = true
    /**
     * M2, M3 and M5 start false and M1, M4 true; resetAll writes those same values.
     */
    @Volatile var M2_auto_verify_before_done: Boolean = false
    @Volatile var M3_auto_build_verify: Boolean = false
    @Volatile var M4_write_sql_requires_run: Boolean = true
    @Volatile var M5_future_promise_done: Boolean = false

    // ─── V1 ──────────────────────────────────────────────────────────
    @Volatile var V1_verifier_llm_post_response: Boolean = false

    // 기본값 초기화가 끝난 뒤에 환경변수를 반영해야 오버라이드가 유지된다.
    init { loadFromEnv() }

    // ─── 환경변수 오버라이드 ──────────────────────────────────────────
    /**
     * 부팅 시 SOLTEMEX_RIGIDITY_* 환경변수를 스캔해 플래그에 반영.
     * 형식: SOLTEMEX_RIGIDITY_A1=true / SOLTEMEX_RIGIDITY_C1=3 / SOLTEMEX_RIGIDITY_M2=1 (등).
     * boolean이면 true/false/1/0 허용, Int면 숫자 파싱. 매칭 실패 시 현재 값 유지.
     */
    fun loadFromEnv() {
        // System.getenv returns the whole environment as an unmodifiable map read at call time, so
        // calling loadFromEnv again later re-applies overrides on top of values changed through
        // set or resetAll.
        val env = System.getenv()
        // Map iteration order is not defined; it matters only when two variables resolve to the
        // same flag, e.g. SOLTEMEX_RIGIDITY_a1 and SOLTEMEX_RIGIDITY_A1 both reach A1 once set
        // upper-cases the key, and the one visited last wins.
        for ((rawKey, rawVal) in env) {
            // The prefix test is case-sensitive, so "soltemex_rigidity_A1" is skipped even though
            // set() itself accepts a lower-case flag key.
            if (!rawKey.startsWith("SOLTEMEX_RIGIDITY_")) continue
            // Only the prefix is stripped: SOLTEMEX_RIGIDITY_C1=3 reaches set() as key "C1", value
            // "3".
            val key = rawKey.removePrefix("SOLTEMEX_RIGIDITY_")
            val ok = set(key, rawVal)
            // Only accepted overrides are logged; an unknown ID or an unparsable value is dropped
            // silently and the flag keeps its declared default.
            if (ok) println("[RIGIDITY-FLAGS] env: $key = $rawVal")
        }
    }

    /** 이름으로 플래그 설정. boolean 플래그는 true/false/1/0 허용, Int 플래그는 숫자 파싱. */
    fun set(key: String, value: String): Boolean {
        // toBooleanStrictOrNull accepts only exact lower-case "true" or "false", so "TRUE" or
        // "yes" yields null; the fallback adds "1" and "0". Both parses run for every key, so "1"
        // is also a valid intVal and sets an Int flag to 1.
        val boolVal = value.toBooleanStrictOrNull() ?: when (value) { "1" -> true; "0" -> false; else -> null }
        // toIntOrNull rejects surrounding spaces and decimals, e.g. " 3" gives null and a C or
        // V3_LIMIT key then returns false.
        val intVal = value.toIntOrNull()
        // Each branch assigns only when its parse succeeded and reports whether it did: let
        // returns Unit after the assignment, so != null is true exactly when the value was
        // written. Keys are upper-cased first, so "c1" with "3" sets C1 to 3, while "c1" with
        // "true" returns false and leaves it at 2.
        return when (key.uppercase()) {
            "A1" -> boolVal?.let { A1_project_init_active_shortcut = it } != null
            "A2" -> boolVal?.let { A2_project_init_modify_shortcut = it } != null
            "A3" -> boolVal?.let { A3_project_init_length_shortcut = it } != null
            "B1" -> boolVal?.let { B1_msg_codegen_continue_hardcoded = it } != null
            "B2" -> boolVal?.let { B2_msg_project_modify_hardcoded = it } != null
            "B3" -> boolVal?.let { B3_msg_project_create_hardcoded = it } != null
            "B4" -> boolVal?.let { B4_preserve_router_message = it } != null
            "C1" -> intVal?.let { C1_phantom_achievement_limit = it } != null
            "C2" -> intVal?.let { C2_db_verification_missing_limit = it } != null
            "C3" -> intVal?.let { C3_empty_tables_limit = it } != null
            "C4" -> intVal?.let { C4_hallucination_limit = it } != null
            "C5" -> intVal?.let { C5_build_failed_limit = it } != null
            "C6" -> intVal?.let { C6_build_retry_extended_limit = it } != null
            "D1" -> boolVal?.let { D1_sanitized_40char_done = it } != null
            "D2" -> boolVal?.let { D2_codeblock_extraction_fallback = it } != null
            "D3" -> boolVal?.let { D3_future_intention_guard = it } != null
            "D4" -> boolVal?.let { D4_claude_code_xml_guard = it } != null
            "E1" -> boolVal?.let { E1_already_reflected_shortcut = it } != null
            "E2" -> boolVal?.let { E2_workflow_confirmed_hardcoded = it } != null
            "E3" -> boolVal?.let { E3_work_order_short_restore = it } != null
            "E4" -> boolVal?.let { E4_node_reduction_rejection = it } != null
            "E5" -> boolVal?.let { E5_workflow_creation_required_msg = it } != null
            "E6" -> boolVal?.let { E6_wf_confirm_keyword_gate = it } != null
            "E7" -> boolVal?.let { E7_wf_tasktype_transition_lock = it } != null
            "E8" -> boolVal?.let { E8_wf_execute_confirm_forceback = it } != null
            "E9" -> boolVal?.let { E9_wf_spec_length_threshold = it } != null
            "F1" -> boolVal?.let { F1_hlw_parse_fail_fixed = it } != null
            "F2" -> boolVal?.let { F2_not_executable_shortcut = it } != null
            "F3" -> boolVal?.let { F3_missing_info_fixed_msg = it } != null
            "F4" -> boolVal?.let { F4_credential_safety_gate = it } != null
            "F5" -> boolVal?.let { F5_risky_command_fixed_msg = it } != null
            "G1" -> boolVal?.let { G1_compress_constraint_dilution = it } != null
            "W1" -> boolVal?.let { W1_inject_workflow_catalog = it } != null
            "W2" -> boolVal?.let { W2_done_workflow_id_verify = it } != null
            "W3" -> boolVal?.let { W3_schedule_direct_path = it } != null
            "H2" -> boolVal?.let { H2_xml_abort_escalate_to_primary = it } != null
            "K1" -> boolVal?.let { K1_llm_context_native_project_init = it } != null
            "K2_INTENT" -> boolVal?.let { K2_workflow_intent_llm_native = it } != null
            "K2_DUP" -> boolVal?.let { K2_duplicate_semantic_check = it } != null
            "E10" -> boolVal?.let { E10_wo_save_length_threshold = it } != null
            "E11" -> boolVal?.let { E11_wf_regen_keyword_gate = it } != null
            "WK1" -> boolVal?.let { WK1_workflow_create_confirm = it } != null
            "WD1" -> boolVal?.let { WD1_workflow_delete_confirm = it } != null
            "WS1" -> boolVal?.let { WS1_workflow_schedule_confirm = it } != null
            "K2_CRYST" -> boolVal?.let { K2_crystallize_structured_field = it } != null
            "L1" -> boolVal?.let { L1_action_marker_retry = it } != null
            "M1" -> boolVal?.let { M1_memory_prefetch_db_inspect = it } != null
            "M2" -> boolVal?.let { M2_auto_verify_before_done = it } != null
            "M3" -> boolVal?.let { M3_auto_build_verify = it } != null
            "M4" -> boolVal?.let { M4_write_sql_requires_run = it } != null
            "M5" -> boolVal?.let { M5_future_promise_done = it } != null
            "V1" -> boolVal?.let { V1_verifier_llm_post_response = it } != null
            "V3" -> boolVal?.let { V3_post_mutation_state_verify = it } != null
            "V3_LIMIT" -> intVal?.let { V3_verify_retry_limit = it } != null
            else -> false
        }
    }

    /** 현재 상태 스냅샷. */
    fun snapshot(): Map<String, Any> = linkedMapOf(
        "A1_project_init_active_shortcut" to A1_project_init_active_shortcut,
        "A2_project_init_modify_shortcut" to A2_project_init_modify_shortcut,
        "A3_project_init_length_shortcut" to A3_project_init_length_shortcut,
        "B1_msg_codegen_continue_hardcoded" to B1_msg_codegen_continue_hardcoded,
        "B2_msg_project_modify_hardcoded" to B2_msg_project_modify_hardcoded,
        "B3_msg_project_create_hardcoded" to B3_msg_project_create_hardcoded,
        "B4_preserve_router_message" to B4_preserve_router_message,
        "C1_phantom_achievement_limit" to C1_phantom_achievement_limit,
        "C2_db_verification_missing_limit" to C2_db_verification_missing_limit,
        "C3_empty_tables_limit" to C3_empty_tables_limit,
        "C4_hallucination_limit" to C4_hallucination_limit,
        "C5_build_failed_limit" to C5_build_failed_limit,
        "C6_build_retry_extended_limit" to C6_build_retry_extended_limit,
        "D1_sanitized_40char_done" to D1_sanitized_40char_done,
        "D2_codeblock_extraction_fallback" to D2_codeblock_extraction_fallback,
        "D3_future_intention_guard" to D3_future_intention_guard,
        "D4_claude_code_xml_guard" to D4_claude_code_xml_guard,
        "E1_already_reflected_shortcut" to E1_already_reflected_shortcut,
        "E2_workflow_confirmed_hardcoded" to E2_workflow_confirmed_hardcoded,
        "E3_work_order_short_restore" to E3_work_order_short_restore,
        "E4_node_reduction_rejection" to E4_node_reduction_rejection,
        "E5_workflow_creation_required_msg" to E5_workflow_creation_required_msg,
        "E6_wf_confirm_keyword_gate" to E6_wf_confirm_keyword_gate,
        "E7_wf_tasktype_transition_lock" to E7_wf_tasktype_transition_lock,
        "E8_wf_execute_confirm_forceback" to E8_wf_execute_confirm_forceback,
        "E9_wf_spec_length_threshold" to E9_wf_spec_length_threshold,
        "E10_wo_save_length_threshold" to E10_wo_save_length_threshold,
        "E11_wf_regen_keyword_gate" to E11_wf_regen_keyword_gate,
        "K2_workflow_intent_llm_native" to K2_workflow_intent_llm_native,
        "K2_duplicate_semantic_check" to K2_duplicate_semantic_check,
        "K2_crystallize_structured_field" to K2_crystallize_structured_field,
        "H2_xml_abort_escalate_to_primary" to H2_xml_abort_escalate_to_primary,
        "V3_post_mutation_state_verify" to V3_post_mutation_state_verify,
        "V3_verify_retry_limit" to V3_verify_retry_limit,
        "F1_hlw_parse_fail_fixed" to F1_hlw_parse_fail_fixed,
        "F2_not_executable_shortcut" to F2_not_executable_shortcut,
        "F3_missing_info_fixed_msg" to F3_missing_info_fixed_msg,
        "F4_credential_safety_gate" to F4_credential_safety_gate,
        "F5_risky_command_fixed_msg" to F5_risky_command_fixed_msg,
        "G1_compress_constraint_dilution" to G1_compress_constraint_dilution,
        "K1_llm_context_native_project_init" to K1_llm_context_native_project_init,
        "WK1_workflow_create_confirm" to WK1_workflow_create_confirm,
        "WD1_workflow_delete_confirm" to WD1_workflow_delete_confirm,
        "WS1_workflow_schedule_confirm" to WS1_workflow_schedule_confirm,
        "L1_action_marker_retry" to L1_action_marker_retry,
        "M1_memory_prefetch_db_inspect" to M1_memory_prefetch_db_inspect,
        "M2_auto_verify_before_done" to M2_auto_verify_before_done,
        "M3_auto_build_verify" to M3_auto_build_verify,
        "M4_write_sql_requires_run" to M4_write_sql_requires_run,
        "M5_future_promise_done" to M5_future_promise_done,
        "V1_verifier_llm_post_response" to V1_verifier_llm_post_response,
    )

    /** 베이스라인 모드 — 일부 플래그를 기준값으로 복원. 비교 실험용. */
    fun resetAll() {
        // Writes the literals below without consulting the environment, so any SOLTEMEX_RIGIDITY_*
        // override on these fields is lost until loadFromEnv runs again; each write is a separate
        // volatile store, so a concurrent reader can see a mix of old and new values mid-reset.
        A1_project_init_active_shortcut = true
        A2_project_init_modify_shortcut = true
        A3_project_init_length_shortcut = true
        B1_msg_codegen_continue_hardcoded = true
        B2_msg_project_modify_hardcoded = true
        B3_msg_project_create_hardcoded = true
        B4_preserve_router_message = false
        // Limits return to the same numbers as their declarations: 2, 2, 2, 3, 5 and 8.
        C1_phantom_achievement_limit = 2
        C2_db_verification_missing_limit = 2
        C3_empty_tables_limit = 2
        C4_hallucination_limit = 3
        C5_build_failed_limit = 5
        C6_build_retry_extended_limit = 8
        D1_sanitized_40char_done = true
        D2_codeblock_extraction_fallback = true
        D3_future_intention_guard = false
        D4_claude_code_xml_guard = false
        E1_already_reflected_shortcut = true
        E2_workflow_confirmed_hardcoded = true
        E3_work_order_short_restore = true
        E4_node_reduction_rejection = true
        E5_workflow_creation_required_msg = true
        F1_hlw_parse_fail_fixed = true
        F2_not_executable_shortcut = true
        F3_missing_info_fixed_msg = true
        F4_credential_safety_gate = true
        F5_risky_command_fixed_msg = true
        G1_compress_constraint_dilution = true
        K1_llm_context_native_project_init = true
        WK1_workflow_create_confirm = true
        WD1_workflow_delete_confirm = true
        WS1_workflow_schedule_confirm = true
        L1_action_marker_retry = true
        M1_memory_prefetch_db_inspect = true
        M2_auto_verify_before_done = false
        M3_auto_build_verify = false
        M4_write_sql_requires_run = true
        M5_future_promise_done = false
        V1_verifier_llm_post_response = false
    }
}
