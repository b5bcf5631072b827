package io.soltemex.governor

import java.io.File

private object PreviewableDocumentFilter : Function1<File, Boolean> {
  override fun invoke(p1: File): Boolean = p1.length() > 0 || listOf(".csv", ".json", ".md", ".txt", ".html").any<String>{
      p1.getName().endsWith(it)
    }
}
