/*
 * Encrypts or decrypts a whole file into another file with a JCE cipher, using a key decoded from
 * a string by EncodeImage.decodeImageData. Both methods build the key and cipher from one
 * algorithm name, stream the source through a CipherInputStream into the destination, then close
 * the streams. Failures are logged through CPISGeneral.ErrorLog_MT and reported as JPISException.
 */
package ISPack;

import ISPack.ISUtil.JPISCabinetName;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;

import com.newgen.omni.jts.security.EncodeImage;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.SecretKeySpec;

public class CPISSecureTxn implements JPISErrors,JPISConstants  {

	/**
	 * Encrypts the source file into the destination file using the given
	 * algorithm and the encoded secret word.
	 * @param SFileName
	 * @param SecretWordAlgorithm
	 * @param EncrSecretWord
	 * @param DFileName
	 * @throws JPISException
	 */
	  public static void EncryptDoc_MT(String SFileName,
              String SecretWordAlgorithm,
              String EncrSecretWord,String DFileName)throws JPISException{
 String message = null;
 
 try{
// Any exception thrown while decoding the secret word, building the cipher or opening either file
// skips the copy and goes to the Exception handler below.
byte bytSecretWord[] = EncodeImage.decodeImageData(EncrSecretWord);
// The same algorithm string serves as the key's algorithm and as the Cipher transformation.
SecretKeySpec sckey=new SecretKeySpec(bytSecretWord, SecretWordAlgorithm);
Cipher encrCipher=Cipher.getInstance(SecretWordAlgorithm);
encrCipher.init(Cipher.ENCRYPT_MODE, sckey); 
FileInputStream fis=new FileInputStream(SFileName);
CipherInputStream cis=new CipherInputStream(fis,encrCipher);
FileOutputStream fos=new FileOutputStream(DFileName);
byte[] b;
int i ;
try
{
	// Bytes are copied in reads of up to 634880 bytes (620 KiB), and each read's cipher output is
	// written as it arrives, so the file is never held whole in memory.
	b= new byte[634880];
    for(i = cis.read(b); i != -1; i = cis.read(b))
    {
	fos.write(b, 0, i);
    }
}
catch(IOException ISExcep)
{
	// On a read or write failure, both the cipher stream and the output file are closed, with
	// close failures only logged, before a JPISException with code -6012 naming the source file is
	// thrown.
	try {
		if (cis != null) {
			 cis.close();
		}
	} catch (IOException e) {
		 CImageServer.writeErrorLog(JPISCabinetName.getCabinetName(), "", e);
	}
	try {
		fos.close();
	} catch (IOException e) {
		 CImageServer.writeErrorLog(JPISCabinetName.getCabinetName(), "", e);
	}
	message = "EncryptDoc_MT : Exception occured while reading from the file" + SFileName + " " +  ISExcep.getMessage();
	throw new JPISException(-6012, message);
}
// On success the output is closed first, then the cipher stream, then the source stream.
if(fos != null)
	fos.close();
if (cis != null) {
	cis.close();
}
if (fis != null) {
	fis.close();
}
 }
 catch(Exception e)
 {
	// Exceptions from key set-up, file opening or the closes above are logged and turned into a
	// JPISException with code -1000 carrying the original message.
	int JtsCode = -1000;
	 CPISGeneral.ErrorLog_MT(-1000, JtsCode, "EncryptDoc_MT/Exception", e.getMessage(),
				false, null,e);
	 message = "EncryptDoc_MT/Exception : " +  e.getMessage();
	 throw new JPISException(JtsCode, message);
 }  
 catch(Error er)
 {
	// Errors such as running out of memory are also logged and mapped to code -1000, so they reach
	// the caller as JPISException.
	int JtsCode= -1000;	 
	 CPISGeneral.ErrorLog_MT(-1000, JtsCode, "EncryptDoc_MT/Error", er.getMessage(),
				false, null,er);
	 message = "EncryptDoc_MT/Error : " +  er.getMessage();
	 throw new JPISException(JtsCode, message);
 }  
   }
                              

	  /**
	   * Decrypts the source file into the destination file using the given
	   * algorithm and the encoded secret word.
	   * @param SFileName
	   * @param SecretWordAlgorithm
	   * @param EncrSecretWord
	   * @param DFileName
	   * @throws JPISException
	   */
      public static void DecryptDoc_MT(String SFileName,
              String SecretWordAlgorithm,
              String EncrSecretWord,String DFileName)throws JPISException{
    	  String message = null;
          try{
  byte bytSecretWord[] = EncodeImage.decodeImageData(EncrSecretWord);
  SecretKeySpec sckey=new SecretKeySpec(bytSecretWord, SecretWordAlgorithm);
  Cipher encrCipher=Cipher.getInstance(SecretWordAlgorithm);
  // Same steps as EncryptDoc_MT except for DECRYPT_MODE, so the algorithm and secret word must
  // match those used to encrypt the source.
  encrCipher.init(Cipher.DECRYPT_MODE, sckey); 
  FileInputStream fis=new FileInputStream(SFileName);
  CipherInputStream cis=new CipherInputStream(fis,encrCipher);
  FileOutputStream fos=new FileOutputStream(DFileName);
  byte[] b;
  int i ;

  try
  {
      b = new byte[634880];
  for(i = cis.read(b); i != -1; i = cis.read(b))
  {
  fos.write(b, 0, i);
  }
  }
  catch(IOException ISExcep)
  {
	try {
		if (cis != null) {
			 cis.close();
		}
	} catch (IOException e) {
		 CImageServer.writeErrorLog(JPISCabinetName.getCabinetName(), "", e);
	}
	try {
		fos.close();
	} catch (IOException e) {
		 CImageServer.writeErrorLog(JPISCabinetName.getCabinetName(), "", e);
	}
	// The message and -6012 code mirror EncryptDoc_MT, with this method's name.
	message = "DecryptDoc_MT : Exception occured while reading from the file" + SFileName + " " +  ISExcep.getMessage();
	throw new JPISException(-6012, message);
  }
  if(fos != null)
	  fos.close();
  if (cis != null) {
		cis.close();
	}
if (fis != null) {
	fis.close();
}
  
  
   }
   catch(Exception e)
   {
	   // Failures outside the copy loop get code -1000, as in EncryptDoc_MT.
	   int JtsCode = -1000;
	   CPISGeneral.ErrorLog_MT(-1000, JtsCode, "DecryptDoc_MT/Exception", e.getMessage(),
				false, null,e);
	   message = "DecryptDoc_MT/Exception : " +  e.getMessage();
	   throw new JPISException(JtsCode, message);
   }  
 
   catch(Error er)
   {
	   int JtsCode = -1000;
	   CPISGeneral.ErrorLog_MT(-1000, JtsCode, "DecryptDoc_MT/Error", er.getMessage(),
				false, null,er);
	   message = "DecryptDoc_MT/Error : " +  er.getMessage();
	   throw new JPISException(JtsCode, message);
   }  
   
   }  
  
}
