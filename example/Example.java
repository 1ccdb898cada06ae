/*
 * Reads every file named after args[0], joins them while recording per-input results, prints each
 * input's page count or its message, then stamps the joined PDF, writes it to args[0] and prints
 * its page count.
 */
import at.erven.pdftools.PDFConcatResult;
import at.erven.pdftools.PDFTools;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Haengt die PDFs args[1..] aneinander, stempelt "KOPIE" darauf und schreibt das Ergebnis nach
 * args[0].
 */
public class Example {

	public static void main(String[] args) throws Exception {
		byte[][] sources = new byte[args.length - 1][];
		for (int i = 1; i < args.length; i++) {
			sources[i - 1] = Files.readAllBytes(Path.of(args[i]));
		}

		PDFConcatResult r = PDFTools.concatenatePDFsFeedback(sources);
		for (int i = 0; i < r.getLength(); i++) {
			// Result index i belongs to args[i + 1]; a null message means that input was taken, so
			// its page count is shown instead.
			System.out.println(args[i + 1] + ": "
					+ (r.getMsg(i) == null ? r.getNumPages(i) + " pages" : r.getMsg(i)));
		}

		byte[] out = PDFTools.stampKopie(r.getResultPdf());
		Files.write(Path.of(args[0]), out);
		System.out.println(args[0] + ": " + PDFTools.getPageCount(out) + " pages");
	}

}
