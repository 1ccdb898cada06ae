/*
 * JUnit tests for PDFTools that build fixture PDFs in memory with the com.lowagie library and
 * check the output by reading it back. Text, annotations and image resources are inspected through
 * PDFBox. Raw page content streams are read with PdfReader, so the tests can check the drawing
 * order of stamps. Each helper opens its document and closes it in a finally block, and no state
 * is shared between tests apart from the constant NO_PDF.
 */
package at.erven.pdftools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.lowagie.text.Document;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDPixelMap;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.util.PDFTextStripper;
import org.junit.Test;

public class PDFToolsTest {

	/**
	 * ASCII bytes with no PDF structure, used wherever an input has to fail parsing.
	 */
	private static final byte[] NO_PDF = "kein PDF".getBytes(StandardCharsets.US_ASCII);

	@Test
	public void validate() throws Exception {
		assertTrue(PDFTools.isValidPDF(pdf("A")));
		assertFalse(PDFTools.isValidPDF(null));
		assertFalse(PDFTools.isValidPDF(NO_PDF));

		// An empty array is rejected by checkPDF with this exact message, while isValidPDF just
		// returns false for null or unparsable data.
		assertEquals("PDF-Daten waren leer!", assertThrows(IllegalArgumentException.class,
				() -> PDFTools.checkPDF(new byte[0])).getMessage());
	}

	@Test
	public void getPageCount() throws Exception {
		assertEquals(3, PDFTools.getPageCount(pdf("A", "B", "C")));
	}

	@Test
	public void splitPages() throws Exception {
		byte[][] parts = PDFTools.splitPages(pdf("Eins", "Zwei", "Drei"));
		assertEquals(3, parts.length);
		for (int i = 0; i < 3; i++) {
			assertEquals(1, PDFTools.getPageCount(parts[i]));
		}
		assertTrue(PDFTools.getTextFromPDF(parts[1]).contains("Zwei"));

		// With 2 as the second argument, a three-page input yields only two parts.
		assertEquals(2, PDFTools.splitPages(pdf("Eins", "Zwei", "Drei"), 2).length);

		byte[] single = pdf("Eins");
		// A one-page input comes back as the very same array instance.
		assertSame(single, PDFTools.splitPages(single)[0]);
	}

	@Test
	public void concatenatePDFs() throws Exception {
		byte[] all = PDFTools.concatenatePDFs(pdf("Eins", "Zwei"), pdf("Drei"));
		assertEquals(3, PDFTools.getPageCount(all));
		assertTrue(pageText(all, 1).contains("Eins"));
		assertTrue(pageText(all, 3).contains("Drei"));
	}

	@Test
	public void concatenatePDFsFeedback() throws Exception {
		// The four inputs are valid, null, unparsable and valid. The null entry counts as zero
		// pages with no message, and only the unparsable one gets a message. The result joins 2 +
		// 1 = 3 pages.
		PDFConcatResult r = PDFTools.concatenatePDFsFeedback(pdf("Eins", "Zwei"), null, NO_PDF,
				pdf("Drei"));
		assertEquals(4, r.getLength());
		assertEquals(2, r.getNumPages(0));
		assertNull(r.getMsg(0));
		assertEquals(0, r.getNumPages(1));
		assertNull(r.getMsg(1));
		assertNotNull(r.getMsg(2));
		assertEquals(1, r.getNumPages(3));
		assertEquals(3, PDFTools.getPageCount(r.getResultPdf()));

		// With no inputs at all the method returns null, not an empty result.
		assertNull(PDFTools.concatenatePDFsFeedback());
	}

	@Test
	public void getTextFromPDF() throws Exception {
		assertTrue(PDFTools.getTextFromPDF(pdf("Hallo Welt")).contains("Hallo Welt"));
	}

	@Test
	public void stampImage() throws Exception {
		byte[] in = pdf("Eins", "Zwei");
		byte[] stamped = PDFTools.stampImage(in, Image.getInstance(jpeg(8, 8)));
		// The stamp image is added once to the resources of every page, and the original text
		// stays in place.
		assertEquals(1, imageCount(stamped, 1));
		assertEquals(1, imageCount(stamped, 2));
		assertTrue(pageText(stamped, 2).contains("Zwei"));

		// The file-name overload needs stamp.png to be resolvable when the test runs. A null name
		// returns the input array unchanged, and a missing file throws IllegalArgumentException.
		assertEquals(1, imageCount(PDFTools.stampImage(in, "stamp.png"), 2));
		assertSame(in, PDFTools.stampImage(in, (String) null));
		assertThrows(IllegalArgumentException.class, () -> PDFTools.stampImage(in, "fehlt.png"));
	}

	@Test
	public void stampKopie() throws Exception {
		byte[] stamped = PDFTools.stampKopie(pdf("Inhalt"));
		String content = content(stamped, 1);
		// The default stamp is set at font size 192 and is written before the page's own text, so
		// it is drawn underneath it.
		assertTrue(content.contains(" 192 Tf"));
		assertTrue(content.indexOf("(KOPIE)") < content.indexOf("(Inhalt)"));

		content = content(PDFTools.stampKopie(pdf("Inhalt"), "ENTWURF", 20, true), 1);
		// With true, ENTWURF is written after the page text, so it is drawn on top.
		assertTrue(content.indexOf("(ENTWURF)") > content.indexOf("(Inhalt)"));

		stamped = PDFTools.stampKopie(pdf("A", "B", "C"), "ENTWURF", 20, true, 2);
		// The trailing 2 limits stamping here so that page 2 carries the text and page 3 does not.
		assertTrue(content(stamped, 2).contains("(ENTWURF)"));
		assertFalse(content(stamped, 3).contains("(ENTWURF)"));
	}

	@Test
	public void stampAnnotation() throws Exception {
		byte[] noted = PDFTools.stampAnnotation(pdf("A", "B"), "Kopf", "Notiz");
		PDDocument doc = PDDocument.load(new ByteArrayInputStream(noted));
		try {
			List<?> pages = doc.getDocumentCatalog().getAllPages();
			List<PDAnnotation> annotations = ((PDPage) pages.get(0)).getAnnotations();
			// Only the first page gets the annotation, and its contents hold the second string.
			assertEquals(1, annotations.size());
			assertEquals("Notiz", annotations.get(0).getContents());
			assertTrue(((PDPage) pages.get(1)).getAnnotations().isEmpty());
		} finally {
			doc.close();
		}
	}

	@Test
	public void mergePDFs() throws Exception {
		byte[] under = pdf("U1", "U2");
		byte[] over = pdf("O1", "O2", "O3", "O4", "O5");
		// The 5 overlay pages fix the page count. CONTINUE cycles the 2 underlay pages (U1 U2 U1
		// U2 U1). REPEAT keeps reusing the last underlay page. FIRST uses each underlay page once
		// and leaves pages 3 to 5 bare.
		assertMerged(under, over, PDFTools.MERGE_STYLE.CONTINUE, "U1", "U2", "U1", "U2", "U1");
		assertMerged(under, over, PDFTools.MERGE_STYLE.REPEAT, "U1", "U2", "U2", "U2", "U2");
		assertMerged(under, over, PDFTools.MERGE_STYLE.FIRST, "U1", "U2", "", "", "");
	}

	@Test
	public void createPDFFromImage() throws Exception {
		byte[] pdf = PDFTools.createPDFFromImage(jpeg(80, 60));
		PdfReader reader = new PdfReader(pdf);
		assertEquals(1, reader.getNumberOfPages());
		Rectangle size = reader.getPageSize(1);
		// The page size in points equals the image size in pixels, 80 by 60.
		assertEquals(80, size.getWidth(), 0.01);
		assertEquals(60, size.getHeight(), 0.01);
		reader.close();
	}

	@Test
	public void extractImages() throws Exception {
		byte[] pdf = PDFTools.createPDFFromImage(jpeg(80, 60));
		Map<String, File> images = PDFTools.extractImages(new ByteArrayInputStream(pdf));
		assertEquals(1, images.size());
		// The map values are files written by extractImages; the test deletes this one after
		// reading it.
		File f = images.values().iterator().next();
		BufferedImage img = ImageIO.read(f);
		f.delete();
		assertEquals(80, img.getWidth());
		assertEquals(60, img.getHeight());

		PDDocument doc = new PDDocument();
		PDPage page = new PDPage();
		doc.addPage(page);
		PDPixelMap noColorSpace = new PDPixelMap(doc, new BufferedImage(4, 4,
				BufferedImage.TYPE_INT_RGB));
		// The image loses its ColorSpace entry, and the expected empty map shows that
		// extractImages skips such images.
		noColorSpace.getCOSStream().removeItem(COSName.COLORSPACE);
		page.setResources(new PDResources());
		page.getResources().addXObject(noColorSpace, "Im");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		doc.save(out);
		doc.close();
		assertTrue(PDFTools.extractImages(new ByteArrayInputStream(out.toByteArray())).isEmpty());
	}

	private static void assertMerged(byte[] under, byte[] over, PDFTools.MERGE_STYLE how,
			String... underTexts) throws Exception {
		byte[] merged = PDFTools.mergePDFs(under, over, how);
		assertEquals(5, PDFTools.getPageCount(merged));
		String[] found = new String[5];
		for (int i = 0; i < 5; i++) {
			String text = pageText(merged, i + 1);
			assertTrue(text.contains("O" + (i + 1)));
			// U1 is checked before U2, and "" means that neither underlay text appears on the
			// page.
			found[i] = text.contains("U1") ? "U1" : text.contains("U2") ? "U2" : "";
		}
		assertArrayEquals(how.name(), underTexts, found);
	}

	private static byte[] pdf(String... pages) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Document doc = new Document();
		PdfWriter.getInstance(doc, out);
		doc.open();
		for (String text : pages) {
			// Calling newPage before each paragraph gives one page per string; the getPageCount
			// test expects 3 pages for 3 strings.
			doc.newPage();
			doc.add(new Paragraph(text));
		}
		doc.close();
		return out.toByteArray();
	}

	private static byte[] jpeg(int width, int height) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The new BufferedImage is all black, so only its dimensions carry meaning.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
		return out.toByteArray();
	}

	private static String pageText(byte[] pdf, int page) throws IOException {
		PDDocument doc = PDDocument.load(new ByteArrayInputStream(pdf));
		try {
			PDFTextStripper stripper = new PDFTextStripper();
			// Overlapping text must be kept, because merged pages draw underlay and overlay text
			// over each other.
			stripper.setSuppressDuplicateOverlappingText(false);
			stripper.setStartPage(page);
			stripper.setEndPage(page);
			return stripper.getText(doc);
		} finally {
			doc.close();
		}
	}

	private static String content(byte[] pdf, int page) throws IOException {
		PdfReader reader = new PdfReader(pdf);
		try {
			// ISO-8859-1 maps each byte to one char, so operators such as " 192 Tf" can be
			// searched without decoding errors.
			return new String(reader.getPageContent(page), StandardCharsets.ISO_8859_1);
		} finally {
			reader.close();
		}
	}

	private static int imageCount(byte[] pdf, int page) throws IOException {
		PDDocument doc = PDDocument.load(new ByteArrayInputStream(pdf));
		try {
			// The page argument is 1-based and the page list is 0-based.
			PDPage p = (PDPage) doc.getDocumentCatalog().getAllPages().get(page - 1);
			return p.getResources().getImages().size();
		} finally {
			doc.close();
		}
	}

}
