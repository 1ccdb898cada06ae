package at.erven.pdftools;

import java.awt.Color;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfCopy;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSmartCopy;
import com.lowagie.text.pdf.PdfStamper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.graphics.color.PDGamma;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDJpeg;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDXObjectImage;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationText;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDBorderStyleDictionary;
import org.apache.pdfbox.util.PDFTextStripper;

/**
 * Kleine Zusammenstellung mehrer Funktionen, um PDFs zum Beispiel
 * zusammenzumergen.
 */
public class PDFTools {

	/**
	 * How mergePDFs picks an under page once the over document has more pages than the under
	 * document.
	 */
	public static enum MERGE_STYLE {
		REPEAT, FIRST, CONTINUE
	};

	/**
	 * Prüft ob ein byte [] ein valides PDF ist
	 * 
	 * @param pdf
	 *            bytes die geparst werden sollen und ob diese ein valides PDF
	 *            liefern
	 * @return true wenn pdf valide, false wenn es sich nicht um ein valides PDF
	 *         handelt
	 */
	public static boolean isValidPDF(byte[] pdf) {
		// Any exception, including one for null or empty input, yields false.
		try {
			// we're really just interested if it throws an exception or not
			checkPDF(pdf);

			return true;
		} catch (Exception e) {
		}

		return false;
	}

	/**
	 * Makes sure, that the pdf is an actual pdf, throws an exception, if it is
	 * not. This exception can be caught and handled to print an error message
	 * like "this is not a valid pdf".
	 * 
	 * @param pdf
	 * @throws Exception
	 *             If anything is wrong with the pdf, an exception is thrown
	 */
	public static void checkPDF(byte[] pdf) throws Exception {
		if (pdf == null || pdf.length == 0) {
			throw new IllegalArgumentException("PDF-Daten waren leer!");
		}

		// Only checks that PdfReader can parse the bytes; the reader is opened just to be closed
		// again.
		PdfReader p = new PdfReader(pdf);
		p.close();
	}

	/**
	 * Returns the number of pages of a pdf. An exception is thrown, if the byte
	 * array is not a pdf.
	 * 
	 * @param pdf
	 * @return
	 * @throws Exception
	 */
	public static int getPageCount(byte[] pdf) throws Exception {
		if (pdf == null || pdf.length == 0) {
			throw new IllegalArgumentException("PDF-Daten waren leer!");
		}

		PdfReader p = new PdfReader(pdf);
		try {
			return p.getNumberOfPages();
		} finally {
			p.close();
		}
	}

	/**
	 * Splits a pdf in n byte arrays, one for each page of the pdf.
	 * 
	 * @param pdfBytes
	 *            the Bytes of the pdf to be split
	 * @return a byte[n][] Array where n is the number of pages
	 * @throws Exception
	 */
	public static byte[][] splitPages(byte[] pdfBytes) throws Exception {
		return splitPages(pdfBytes, 0);
	}

	/**
	 * Splits a pdf in n byte arrays, one for each page of the pdf.
	 * 
	 * @param pdfBytes
	 *            the Bytes of the pdf to be split
	 * @param maxPages
	 *            maximum number of pages to be split from the pdf, 0 for no
	 *            limit
	 * @return a byte[n][] Array where n is the number of pages
	 * @throws Exception
	 */
	public static byte[][] splitPages(byte[] pdfBytes, int maxPages)
			throws Exception {
		if (pdfBytes == null || pdfBytes.length == 0) {
			throw new IllegalArgumentException("PDF-Daten waren leer!");
		}

		PdfReader pdf = new PdfReader(pdfBytes);
		try {
			int pageCount = pdf.getNumberOfPages();

			// only one page? return it.
			if (pageCount == 1) {
				// A single-page input comes back as the same array, not a copy.
				return new byte[][] { pdfBytes };
			}

			// Checked after the one-page case, so a zero-page PDF throws rather than returning an
			// empty array.
			if (pageCount == 0) {
				throw new IllegalArgumentException(
						"PDF-Daten ergeben ein PDF mit null Seiten, das ist nicht gut.");
			}

			// A maxPages of 0 or less, or one not below pageCount, means every page. For example,
			// 10 pages with maxPages 3 give 3 parts.
			int limit = maxPages > 0 && maxPages < pageCount ? maxPages
					: pageCount;

			byte[][] back = new byte[limit][];

			for (int i = 0; i < limit; i++) {
				ByteArrayOutputStream bas = new ByteArrayOutputStream();
				// Every part's Document starts from page 1's rotated size.
				Document document = new Document(
						pdf.getPageSizeWithRotation(1));
				PdfCopy writer = new PdfCopy(document, bas);
				document.open();
				PdfImportedPage page = writer.getImportedPage(pdf, i + 1);
				writer.addPage(page);
				document.close();
				writer.close();

				back[i] = bas.toByteArray();
			}

			return back;
		} finally {
			pdf.close();
		}
	}

	/**
	 * 
	 * Merget mehrere PDF Dateien in ein PDF zusammen.
	 * 
	 * 
	 * @param sourcePDFs
	 *            byte[] von mehreren PDF-Dateien.
	 * @return Array von Bytes
	 * @throws IOException
	 * @throws DocumentException
	 */
	public static byte[] concatenatePDFs(byte[]... sourcePDFs)
			throws DocumentException, IOException {
		return concatenatePDFsFeedback(sourcePDFs).getResultPdf();
	}

	public static PDFConcatResult concatenatePDFsFeedback(byte[]... sourcePDFs)
			throws DocumentException, IOException {
		// No sources give null, not an empty PDF.
		if (sourcePDFs == null || sourcePDFs.length == 0) {
			return null;
		}

		PDFConcatResult r = new PDFConcatResult(sourcePDFs.length);
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		Document outputPDFDoc = new Document();
		// PdfSmartCopy shares identical resources across sources, which keeps the merged file
		// smaller.
		PdfSmartCopy writer = new PdfSmartCopy(outputPDFDoc, bout);
		outputPDFDoc.open();

		for (int i = 0; i < sourcePDFs.length; i++) {
			byte[] iPDF = sourcePDFs[i];
			// A skipped source keeps 0 pages and a null message in the result.
			if (iPDF == null || iPDF.length == 0) {
				continue;
			}

			int page = 0;
			int donepages = 0;
			try {
				PdfReader reader = new PdfReader(iPDF);
				try {
					// Named destinations are turned into explicit ones before import, so links
					// inside a source keep pointing at the right page.
					reader.consolidateNamedDestinations();

					for (page = 1; page <= reader.getNumberOfPages(); page++) {
						PdfImportedPage newPage = writer.getImportedPage(
								reader, page);
						writer.addPage(newPage);

						donepages++;
					}

					r.setResult(i, donepages, null);
				} finally {
					reader.close();
				}
			} catch (Exception x) {
				// A failing source records the pages already copied and the exception text. Those
				// pages stay in the output, and the next source is still processed.
				r.setResult(i, donepages, "" + x);
			}
		}

		outputPDFDoc.close();
		r.setResultPdf(bout.toByteArray());

		return r;
	}

	/**
	 * Extrahiert Text aus einem PDF
	 * 
	 * 
	 * @param pdf
	 *            PDF als Byte-Array
	 * @return Den Text
	 * @throws IOException
	 */
	public static String getTextFromPDF(byte[] pdf) throws IOException {
		return getTextFromPDF(new ByteArrayInputStream(pdf));
	}

	/**
	 * 
	 * Extrahiert Text aus einem PDF
	 * 
	 * 
	 * @param pdfIN
	 *            PDF als InputStream
	 * @return Den Text
	 * @throws IOException
	 */
	public static String getTextFromPDF(InputStream pdfIN) throws IOException {
		PDDocument document = PDDocument.load(pdfIN);

		StringWriter sw = new StringWriter();
		try {
			PDFTextStripper stripper = new PDFTextStripper();
			// Text is ordered by its position on the page rather than by content stream order.
			stripper.setSortByPosition(true);
			stripper.writeText(document, sw);
		} finally {
			document.close();
		}
		return sw.toString();
	}

	/**
	 * Stempelt ein Bild ueber ein Objekt.
	 * 
	 * Anmerkung: Das Bild muss auch im Klassenpfad liegen.
	 * 
	 * @param pdfDaten
	 *            Byte-Array
	 * @param filename
	 *            Dateiname des Bildes als Resource im Klassenpfad
	 * @return Byte-Array - das PDF das über das * gestempelt wurde
	 */
	public static byte[] stampImage(byte[] pdfDaten, String filename) {
		try {
			// A null file name means no stamp, so the input comes back unchanged.
			if (filename == null) {
				return pdfDaten;
			}

			// The image is loaded through the system class loader. A missing resource or any other
			// failure ends in IllegalArgumentException.
			Image image = Image
					.getInstance(ClassLoader.getSystemResource(filename));

			return stampImage(pdfDaten, image);
		} catch (Exception e) {
			e.printStackTrace();
			throw new IllegalArgumentException(
					"Beim Aufstempeln des Bildes gab es ein Problem: " + e);
		}
	}

	/**
	 * Stempelt ein Bild ueber ein Objekt.
	 * 
	 * @param pdfDaten
	 *            Byte-Array
	 * @param image
	 *            das Bild
	 * @return Byte-Array - das PDF das über das * gestempelt wurde
	 */
	public static byte[] stampImage(byte[] pdfDaten, Image image) {
		try {
			PdfReader reader = new PdfReader(pdfDaten);

			// The image is sized to the first page only. That size is reused on every page, placed
			// at the lower left corner behind the content.
			Rectangle psize = reader.getPageSize(1);
			float width = psize.getWidth();
			float height = psize.getHeight();

			image.setAbsolutePosition(0, 0);
			image.scaleAbsolute(width, height);

			int numPages = reader.getNumberOfPages();
			ByteArrayOutputStream fout = new ByteArrayOutputStream();
			PdfStamper stamp = new PdfStamper(reader, fout);

			int i = 0;
			while (i < numPages) {
				i++;
				PdfContentByte under = stamp.getUnderContent(i);
				under.addImage(image);
			}
			stamp.close();

			return fout.toByteArray();
		} catch (Exception de) {
			de.printStackTrace();
			throw new IllegalArgumentException(de);
		}
	}

	/**
	 * Stempel "KOPIE" über ein PDF mit standard Einstellungen
	 * 
	 * @param pdfDaten
	 *            PDF
	 * @return PDF gestempelt mit "KOPIE" als Wasserzeichen.
	 */
	public static byte[] stampKopie(byte[] pdfDaten) {
		// Defaults are 192 pt text drawn under the page content, on all pages.
		return stampKopie(pdfDaten, "KOPIE", 192, false);
	}

	/**
	 * Stempel ein Wasserzeichen (gerne "KOPIE") ueber das PDF.
	 * 
	 * Default ist hier ab, das Wasserzeichen soll ja nicht ueber den Text
	 * geschrieben werden.
	 * 
	 * @param pdfDaten
	 *            PDF
	 * @param text
	 *            das Wasserzeichen
	 * @param fontSize
	 *            Schriftgroesse
	 * @param useOverContent
	 *            gesetzt wird dieses Feature indem über den Content geschrieben
	 *            wird
	 * @return PDF gestempelt
	 */
	public static byte[] stampKopie(byte[] pdfDaten, String text, int fontSize,
			boolean useOverContent) {
		return stampKopie(pdfDaten, text, fontSize, useOverContent,
				Integer.MAX_VALUE);
	}

	/**
	 * Stempel ein Wasserzeichen (gerne "KOPIE") ueber das PDF.
	 * 
	 * Default ist hier ab, das Wasserzeichen soll ja nicht ueber den Text
	 * geschrieben werden.
	 * 
	 * @param pdfDaten
	 *            PDF
	 * @param text
	 *            das Wasserzeichen
	 * @param fontSize
	 *            Schriftgroesse
	 * @param useOverContent
	 *            gesetzt wird dieses Feature indem über den Content geschrieben
	 *            wird
	 * @param maxPages
	 *            maximale Anzahl gestempelter Seiten
	 * @return PDF gestempelt
	 */
	public static byte[] stampKopie(byte[] pdfDaten, String text, int fontSize,
			boolean useOverContent, int maxPages) {
		try {
			PdfReader reader = new PdfReader(pdfDaten);

			int numPages = reader.getNumberOfPages();

			ByteArrayOutputStream fout = new ByteArrayOutputStream();
			PdfStamper stamp = new PdfStamper(reader, fout);

			int i = 0;
			BaseFont bf = BaseFont.createFont("Helvetica", "Cp1252", false);
			// i only grows while it is below numPages, so pages 1 to min(numPages, maxPages) get
			// stamped. With 5 pages and maxPages 3, pages 1 to 3 are stamped. Integer.MAX_VALUE
			// cannot overflow i here, and a maxPages of 0 or less stamps nothing.
			while (i < numPages && ++i <= maxPages) {
				Rectangle pageSize = reader.getPageSize(i);
				PdfContentByte content;
				if (useOverContent) {
					content = stamp.getOverContent(i);
				} else {
					content = stamp.getUnderContent(i);
				}

				content.beginText();
				content.setColorFill(Color.LIGHT_GRAY);
				content.setFontAndSize(bf, fontSize);
				// The text is centred on each page's own size and rotated 45 degrees.
				content.showTextAligned(Element.ALIGN_CENTER, text,
						pageSize.getWidth() / 2, pageSize.getHeight() / 2, 45);
				content.endText();
			}
			stamp.close();

			return fout.toByteArray();
		} catch (Exception de) {
			de.printStackTrace();
			throw new IllegalArgumentException(de);
		}
	}

	/***********
	 * 
	 * Notizen hinzufügen.
	 * 
	 * @param pdfDaten
	 * @param head
	 * @param text
	 * @return
	 */
	public static byte[] stampAnnotation(byte[] pdfDaten, String head,
			String text) {
		PDDocument doc = null;
		try {
			doc = PDDocument.load(new ByteArrayInputStream(pdfDaten));
			// Only the first page gets the note.
			PDPage page = (PDPage) doc.getDocumentCatalog().getAllPages().get(0);

			PDRectangle box = page.findMediaBox();

			// The rectangle has zero size. Both corners sit 5% of the width left of the media box
			// and at 95% of its height. A box from 0,0 to 600,800 puts the note at x -30, y 760.
			PDRectangle p = new PDRectangle();
			float f = -0.05f;
			float calcX = box.getLowerLeftX()
					+ f
					* (box.getUpperRightX() - box
							.getLowerLeftX());

			f = 0.95f;
			float calcY = box.getLowerLeftY()
					+ f
					* (box.getUpperRightY() - box
							.getLowerLeftY());
			p.setUpperRightX(calcX);
			p.setUpperRightY(calcY);
			p.setLowerLeftX(p.getUpperRightX());
			p.setLowerLeftY(p.getUpperRightY());

			List<PDAnnotation> annotations = page.getAnnotations();
			PDGamma red = new PDGamma();
			red.setR(1.f);
			PDBorderStyleDictionary border = new PDBorderStyleDictionary();
			border.setWidth(6);

			PDAnnotationText ann = new PDAnnotationText();

			ann.setAnnotationName(head);
			ann.setColour(red);
			ann.setContents(text);
			ann.setSubject(head);
			ann.setOpen(true);
			ann.setCreationDate(Calendar.getInstance());
			ann.setRectangle(p);
			annotations.add(ann);

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			doc.save(out);
			doc.close();
			return out.toByteArray();
		} catch (Exception de) {
			de.printStackTrace();
			// The document is closed before the failure is rethrown as IllegalArgumentException.
			if (doc != null) {
				try {
					doc.close();
				} catch (IOException e) {
				}
			}
			throw new IllegalArgumentException(de);
		}
	}

	/**
	 * Merget mehrere PDF Dateien in ein PDF zusammen.
	 * 
	 * Bitte beachten: Es wird eine Vorlage (unter) verwendet und diese mit der
	 * Datei (over) gemischt. Es wird aber kein PDF durch eine Vorlage gejagt.
	 * Also, nicht 7 Vorlagendokumente ueber 7 zu erstellende Dokumente mergen.
	 * 
	 * 
	 * @param under
	 * @param over
	 * @param how
	 * @return
	 */
	public static byte[] mergePDFs(byte[] under, byte[] over, MERGE_STYLE how)
			throws IOException, DocumentException {
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		PdfReader rUnder = new PdfReader(under);
		rUnder.consolidateNamedDestinations();

		PdfReader rOver = new PdfReader(over);
		rOver.consolidateNamedDestinations();

		// The stamper writes the over document, so the result has exactly its pages. The under
		// document only supplies backgrounds.
		PdfStamper copy = new PdfStamper(rOver, bOut);

		int overPages = rOver.getNumberOfPages();
		int underPages = rUnder.getNumberOfPages();

		int overPage = 0;
		int underPage = 0;

		boolean cont = how == MERGE_STYLE.CONTINUE;
		boolean repeat = how == MERGE_STYLE.REPEAT;

		// Both counters advance on each pass. The left operand runs first, so once the over pages
		// are used up the under counter is not advanced. FIRST ends the loop when the under pages
		// run out, leaving later over pages without a background. CONTINUE and REPEAT keep going.
		while (++overPage <= overPages
				&& (++underPage <= underPages || cont || repeat)) {
			// Past the last under page, CONTINUE restarts at 1 and REPEAT keeps the last one. With
			// 2 under pages and 5 over pages, CONTINUE gives 1,2,1,2,1 and REPEAT gives 1,2,2,2,2.
			if (underPage > underPages) {
				if (cont) {
					underPage = 1;
				} else if (repeat) {
					underPage = underPages;
				}
			}

			// The under page is placed unscaled at the origin, behind the over page's content.
			// Page sizes are not matched.
			copy.getUnderContent(overPage).addTemplate(
					copy.getImportedPage(rUnder, underPage), 0, 0);
		}

		copy.close();

		return bOut.toByteArray();
	}

	/******
	 * 
	 * Erzeugt aus einem JPEG-Bild ein 1 Seiten PDF.
	 * 
	 * @param jpg
	 *            byte[] with jpeg image
	 * @return byte[] with pdf document
	 */
	public static byte[] createPDFFromImage(byte[] jpg) throws Exception {

		PDDocument doc = null;
		try {
			doc = new PDDocument();
			PDPage page = new PDPage();
			doc.addPage(page);
			// The input must be JPEG data.
			PDXObjectImage ximage = new PDJpeg(doc, new ByteArrayInputStream(
					jpg));

			PDPageContentStream contentStream = new PDPageContentStream(doc,
					page);
			// The page takes the image's pixel size in points, so drawing at the origin fills it
			// exactly. An 800x600 image gives an 800x600 point page.
			page.setMediaBox(new PDRectangle(ximage.getWidth(), ximage
					.getHeight()));
			contentStream.drawImage(ximage, 0, 0);
			contentStream.close();

			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			doc.save(bo);

			return bo.toByteArray();
		} finally {
			if (doc != null) {
				doc.close();
			}
		}
	}

	/**
	 * Extract the images from a PDF into temporary png files.
	 * 
	 * 
	 * @return A map, that looks like resource key -> tempFile
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, File> extractImages(InputStream in)
			throws Exception {
		// Keys are XObject resource names. The caller owns the temp files; they are never deleted
		// here.
		Map<String, File> r = new HashMap<String, File>();

		PDDocument document = PDDocument.load(in);
		try {
			List<PDPage> list = document.getDocumentCatalog().getAllPages();

			for (PDPage page : list) {
				PDResources pdResources = page.getResources();

				Map<String, PDXObject> pageImages = pdResources.getXObjects();
				if (pageImages != null) {
					for (Map.Entry<String, PDXObject> epi : pageImages.entrySet()) {
						String key = epi.getKey();
						// Resource names repeat across pages. The first image found under a name
						// wins, even if a later page uses that name for another image.
						if (r.containsKey(key)) {
							continue;
						}

						PDXObject value = epi.getValue();

						// Form XObjects and other non-image objects are ignored.
						if (value instanceof PDXObjectImage) {
							PDXObjectImage pdxObjectImage = (PDXObjectImage) value;

							BufferedImage img = pdxObjectImage.getRGBImage();
							// An image that cannot be converted to RGB is skipped.
							if (img == null) {
								continue;
							}
							File f = File
									.createTempFile("pdftools-extractimages-"
											+ key + "__", ".png");

							ImageIO.write(img, "png", f);

							r.put(key, f);
						}
					}
				}
			}
		} finally {
			document.close();
		}

		return r;
	}

}
