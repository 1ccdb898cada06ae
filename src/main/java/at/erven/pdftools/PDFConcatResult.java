/*
 * Records, per source index, the pages copied and any error text, plus the merged PDF bytes.
 */
package at.erven.pdftools;

public class PDFConcatResult {

	private int[] numpages;
	private String[] msg;
	private byte[] resultPdf = null;
	private int length;

	public PDFConcatResult(int length) {
		this.length = length;
		numpages = new int[length];
		msg = new String[length];
	}

	/**
	 * idx must be below length; slots never set keep 0 pages and a null message.
	 */
	public void setResult(int idx, int numpages, String msg) {
		this.numpages[idx] = numpages;
		this.msg[idx] = msg;
	}

	public byte[] getResultPdf() {
		return resultPdf;
	}

	public void setResultPdf(byte[] resultPdf) {
		this.resultPdf = resultPdf;
	}

	public String getMsg(int idx) {
		return msg[idx];
	}

	public int getNumPages(int idx) {
		return numpages[idx];
	}

	public int getLength() {
		return length;
	}

}
