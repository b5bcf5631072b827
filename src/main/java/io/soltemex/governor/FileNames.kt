package io.soltemex.governor

/** 첨부 [FileEntry] 의 순수 파일명 (경로 분리자 이후). */
internal fun ConversationalGovernor.FileEntry.fileNameOf(): String = path.substringAfterLast('/')
