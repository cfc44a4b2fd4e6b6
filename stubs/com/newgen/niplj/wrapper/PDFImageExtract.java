/* Stand-in for the vendor imaging library (niplj), which cannot be had: PDF page count, done with Apache PDFBox. */
package com.newgen.niplj.wrapper;

import com.newgen.niplj.io.RandomInputStream;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;

public class PDFImageExtract
{
	public static int getNumberOfPages(RandomInputStream in) throws Exception
	{
		try (PDDocument doc = Loader.loadPDF(in.readAllBytes())) {
			return doc.getNumberOfPages();
		}
	}
}
