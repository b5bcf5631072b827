/*
 * Returns the text of an Apache POI Word table cell, so it can serve as a joinToString transform.
 */
package io.soltemex.governor

import org.apache.poi.xwpf.usermodel.XWPFTableCell

private object CellTextExtractor : Function1<XWPFTableCell, CharSequence> {
  override fun invoke(p1: XWPFTableCell): CharSequence = p1.getText()
}
