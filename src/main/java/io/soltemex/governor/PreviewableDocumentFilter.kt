package io.soltemex.governor

import java.io.File

private object PreviewableDocumentFilter : Function1<File, Boolean> {
  override fun invoke(file: File): Boolean = file.length() > 0 || listOf(".csv", ".json", ".md", ".txt", ".html").any<String>{
      file.getName().endsWith(it)
    }
}
