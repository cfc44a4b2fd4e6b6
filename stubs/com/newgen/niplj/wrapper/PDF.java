/* Stand-in for the vendor imaging library (niplj), which cannot be had: single-page extraction from a PDF, done
   with Apache PDFBox. Errors: -6009 page does not exist, -7372 locked (password) PDF, -6010 not a readable PDF. */
package com.newgen.niplj.wrapper;

import com.newgen.niplj.generic.NGIMException;
import java.io.ByteArrayOutputStream;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;

public class PDF
{
	public PDF() {}

	/** Appends page (1-based) of the PDF as a single-page PDF to out; out is left untouched on failure. */
	public static void extractPage(byte[] pdf, String password, int page, ByteArrayOutputStream out) throws NGIMException
	{
		try (PDDocument doc = Loader.loadPDF(pdf, password == null ? "" : password); PDDocument one = new PDDocument()) {
			if (page < 1 || page > doc.getNumberOfPages())
				throw new NGIMException(-6009, "Page " + page + " does not exist (" + doc.getNumberOfPages() + " pages)");
			one.importPage(doc.getPage(page - 1));
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			one.save(b);
			b.writeTo(out);
		} catch (InvalidPasswordException e) {
			throw new NGIMException(-7372, "PDF is locked: " + e.getMessage());
		} catch (NGIMException e) {
			throw e;
		} catch (Exception e) {
			throw new NGIMException(-6010, "Unable to read the PDF: " + e);
		}
	}
}
