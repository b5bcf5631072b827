package io.soltemex.knowledge

import io.soltemex.execution.LlmStub
import io.soltemex.knowledge.chunk.MarkdownSectionChunker2
import io.soltemex.knowledge.embedding.OllamaEmbeddingProvider
import io.soltemex.knowledge.vector.InMemoryVectorStore2
import io.soltemex.server.registry.ServiceRegistry
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.apache.poi.xwpf.usermodel.XWPFDocument
import java.io.File
import java.nio.file.Files
import java.util.UUID
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** Files ingested into the knowledge indexer, and the registry's reindex of the stored documents, on the LLM stand-in's embeddings. */
class KnowledgeIndexingTest {

    private val stub = LlmStub()
    private val run = UUID.randomUUID().toString().take(8)

    @AfterTest
    fun close() = stub.close()

    @Test
    fun `an empty store gets every stored document, a later run drops the vectors of a removed one`() = runBlocking {
        ServiceRegistry.start()
        val ps = ServiceRegistry.platformStore!!
        val kept = "reindex-kept-$run"
        val removed = "reindex-removed-$run"
        for (id in listOf(kept, removed)) {
            ps.saveKnowledgeDocument(KnowledgeDocument(documentId = id, title = id, content = "Lighthouses guide ships $id", contentHash = id))
        }
        val store = InMemoryVectorStore2("reindex-$run")
        val indexer = KnowledgeIndexer(OllamaEmbeddingProvider(stub.baseUrl), store)
        try {
            ServiceRegistry.indexKnowledge(indexer)
            assertTrue(store.getSources().containsAll(listOf(kept, removed)), store.getSources().toString())

            ps.deleteKnowledgeDocument(removed)
            ServiceRegistry.indexKnowledge(indexer)
            assertTrue(kept in store.getSources())
            assertFalse(removed in store.getSources())
            assertEquals(1, store.countBySource(kept), "a document indexed again replaces its chunks")
        } finally {
            ps.deleteKnowledgeDocument(kept)
        }
    }

    @Test
    fun `a DOCX and a PDF file are read, embedded and found by their own text`() = runBlocking {
        val dir = Files.createTempDirectory("kb-files").toFile()
        val docx = File(dir, "harbour.docx").also { f ->
            XWPFDocument().use { d -> d.createParagraph().createRun().setText("The harbour pilot boards ships near the breakwater."); f.outputStream().use(d::write) }
        }
        val pdf = File(dir, "orchard.pdf").also { f ->
            PDDocument().use { d ->
                val page = PDPage().also(d::addPage)
                PDPageContentStream(d, page).use { c ->
                    c.beginText(); c.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA), 12f); c.newLineAtOffset(50f, 700f)
                    c.showText("Apple orchards bloom in spring and the growers prune the trees."); c.endText()
                }
                d.save(f)
            }
        }
        val indexer = KnowledgeIndexer(OllamaEmbeddingProvider(stub.baseUrl), InMemoryVectorStore2("files-$run"))
        assertTrue(indexer.ingestFile(docx).success)
        assertTrue(indexer.ingestFile(pdf).success)

        val hit = indexer.search("apple orchards growers prune trees", topK = 1).hits.single()
        assertTrue("orchards" in hit.content, hit.content)
        assertEquals(pdf.absolutePath, hit.metadata["filePath"])
        dir.deleteRecursively()
        Unit
    }

    @Test
    fun `a markdown text with a long opening paragraph before its first heading is chunked whole`() = runBlocking {
        val text = "Lighthouse keepers log the weather every hour. ".repeat(50) +
            "\nThe log book stays in the tower.\n# Supplies\nOil and wicks arrive by boat."
        val indexer = KnowledgeIndexer(OllamaEmbeddingProvider(stub.baseUrl), InMemoryVectorStore2("md-$run"), MarkdownSectionChunker2())
        val result = indexer.ingest(Document(id = "md-$run", content = text))
        assertTrue(result.success, result.error)
        assertEquals(3, result.chunkCount)
    }
}
