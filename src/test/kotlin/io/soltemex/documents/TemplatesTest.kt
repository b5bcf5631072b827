/*
 * Tests the template library end to end. A Word file is written into a temporary folder and its
 * {{...}} variables are extracted. It is then registered, listed, resolved to a stored file and
 * deleted under one owner, while a second owner sees and removes nothing. A second test checks
 * that registration rejects a file type that does not fit the plug-in and a name containing a path
 * step.
 */
package io.soltemex.documents

import io.soltemex.templates.TemplateRegistry
import io.soltemex.templates.TemplateVariableExtractor
import io.soltemex.templates.Visibility
import org.apache.poi.xwpf.usermodel.XWPFDocument
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class TemplatesTest {

    private val dir: File = Files.createTempDirectory("soltemex-templates").toFile()

    /**
     * Builds a .docx with one paragraph holding text in a single run, and returns its file.
     */
    private fun docx(name: String, text: String): File = File(dir, name).also { f ->
        XWPFDocument().use { d -> d.createParagraph().createRun().setText(text); f.outputStream().use { d.write(it) } }
    }

    @Test
    fun `a template uploaded is listed with its variables and deleted`() {
        val registry = TemplateRegistry(File(dir, "lib")).also { it.ensureDirs() }
        val src = docx("offer.docx", "Dear {{ name }}, your offer is {{amount}}.")
        registry.register(src, "Offer", "word", Visibility.PERSONAL, "7",
            variables = TemplateVariableExtractor.extract(src, "word"))

        val listed = registry.list("7")
        assertEquals(listOf("Offer"), listed.map { it.name })
        // Spaces inside the braces are dropped, and names keep their order of appearance: "{{ name
        // }}" comes before "{{amount}}".
        assertEquals(listOf("name", "amount"), listed.single().variables)
        assertTrue(registry.pathOf(listed.single()).isFile)
        // another user neither sees nor deletes it
        assertTrue(registry.list("8").isEmpty())
        // A delete by the wrong owner reports false, and the template stays listed for owner 7
        // until the next delete.
        assertFalse(registry.delete("Offer", "word", Visibility.PERSONAL, "8"))

        assertTrue(registry.delete("Offer", "word", Visibility.PERSONAL, "7"))
        assertTrue(registry.list("7").isEmpty())
    }

    @Test
    fun `a template whose extension does not fit its plug-in or whose name leaves the library is refused`() {
        val registry = TemplateRegistry(File(dir, "lib2")).also { it.ensureDirs() }
        val src = docx("offer.docx", "{{x}}")
        // A .docx file does not fit the spreadsheet plug-in, and "../escape" would point outside
        // the lib2 library.
        assertFailsWith<IllegalArgumentException> { registry.register(src, "Offer", "spreadsheet", Visibility.PERSONAL, "7") }
        assertFailsWith<IllegalArgumentException> { registry.register(src, "../escape", "word", Visibility.PERSONAL, "7") }
    }
}
