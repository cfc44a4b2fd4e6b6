/*
 * Declares a contract turning document bytes, given their extension, into PDF.
 */
package ISPack;

import java.io.ByteArrayOutputStream;

public interface ISPDFConvertorService {

	 ByteArrayOutputStream convertToPDF(byte[] inputdatabyteArray,String fileextn) throws Exception ;
	
}
