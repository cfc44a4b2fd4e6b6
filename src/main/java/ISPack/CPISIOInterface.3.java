package ISPack;

import ISPack.ISUtil.JPDBRecoverDocData;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISRecoverDoc;
import Jdts.DataObject.JPDBString;

import NSMS.CSMSFileStruct;
import NSMS.CSMSRqstr;
import NSMS.SMSfOpenMode;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Array;

public class CPISIOInterface implements JPISErrors, JPISConstants, SMSfOpenMode { 



    /* ------------------------------------------------------------------------
    ** Routine      : ISAddDoc
    ** Description  : Adding a document to the Specified location. The document is
	read from the file specified by the 'FileName'. The Document is located
	indicated by the various parameters like volume Id, home site of the document,
	volume Block Id and total size of the document. Also
	recovery related information is supplied in the structure 'DocInfo' and its
	extension in the structure 'DocDBInfo'. Here a distinction is made on the 
	basis of document location; for a local document, the information is
	written through the local SMS while for a remote document, the
	document is written using the write utility of the remote SMS.
    ** Input      : -volume Id, home site, volume block Id and path of the volume
	block ID as found in the volume information table.
		-document related information
		-File name of the file from which image is to be read.
		-offset of this document in the image file.
		-home address and port where the remote server is running
			for remote documents.
		-version to which this volume block is mapped currently.
    ** Output     : none
    ** Returns    : none; throws JPISException on failure
    **------------------------------------------------------------------------
    */
    protected static synchronized void ISAddDoc(
			short VolumeId,
			short HomeSite,
			int VolBlockId,
			String VolBlockPath,
			JPISRecoverDoc DocInfo,
			JPDBRecoverDocData DocDBInfo,
			String FileName,
			int DocOffset,
			String HomeAdd,
			short HomePort,
			String Version
		)
	throws JPISException
    {
	CSMSRqstr hRemoteSMS = null; // Remote SMS connection

	// Building the ImageFileName according to the Volume and Version
	JPDBString ImgFileName = new JPDBString();
	// Both zero arguments take part in the image file name, so every call in this method addresses
	// the same image file for a given volume, block, site and version.
	if (!CPISGeneral.BuildImageFileName(VolumeId,VolBlockId,HomeSite,
		(short)0,(short)0,Version,ImgFileName))
	{
		CPISGeneral.ErrorLog(3,-6001,"ISAddDoc/BuildImageFileName",
		"Conversion failed while building Image File Name");
		throw CImageServer.oExcep;
	}

	// Retrieving the VolumeBlock Path
	JPDBString SMSLabel = new JPDBString();
	JPDBString SMSFilePath = new JPDBString();

	int Stat = CPISGeneral.ProcessSMSPath(VolBlockPath,SMSLabel,SMSFilePath);
	if (Stat != 0)
	{
		CPISGeneral.ErrorLog(3,-6001,"ISAddDoc/ProcessSMSPath",
		"Invalid SMS label length");
		throw CImageServer.oExcep;
	}

	// The Complete SMS Path name
	SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);

    	// Client Site
    	short ClientSite = CImageServer.oClientSite.getClientSite();
    	// A negative client site means there is no SMS connection. The local-versus-remote
    	// decision below depends on a valid site.
    	if(ClientSite < 0)
    	{
  	   	CPISGeneral.ErrorLog(3,-6013,"ISAddDoc",
		"Client not connected to SMS");
		throw CImageServer.oExcep;
    	}

    	int lWriteOffset = DocOffset;
    	int lDocSize = DocInfo.m_nDocSize;
    	// The stored layout is a fixed 965-byte recovery header at DocOffset, followed directly by
    	// the document bytes. Example: DocOffset 0 with a 1000-byte document puts the header at
    	// 0..964 and the data at 965..1964.
    	int lRecoverSize = 965; // Size of Recovery info
	int lReadSize = lDocSize + lRecoverSize;
	// lReadSize and lExpandSize are computed here but are not used anywhere later in this method.
	int lExpandSize = lWriteOffset + lDocSize + lRecoverSize;

	// Build the Recover Info structure as Byte Array
	byte[] recData;
	try
	{
		recData = CPISGeneral.ConvertRecoveryInfoToByteArray(DocInfo,DocDBInfo);
		// ConvertRecoveryInfoToByteArray must yield exactly lRecoverSize bytes. A shorter or
		// longer array would shift the document data away from the offset the header describes.
		if (Array.getLength(recData) != lRecoverSize)
		{
  	   		CPISGeneral.ErrorLog(3,-6001,"ISAddDoc/ConvertRecoveryInfoToByteArray",
			"Recovery info data not build properly");
			throw CImageServer.oExcep;
		}
	}
	catch (IOException ISExcep)
	{
  	   	CPISGeneral.ErrorLog(3,-6012,"ISAddDoc/ConvertRecoveryInfoToByteArray",
		"Exception occured while building recovery info "+ISExcep.getMessage());
		throw CImageServer.oExcep;
	}
	catch (NullPointerException e)
	{
  	   	CPISGeneral.ErrorLog(3,-6020,"ISAddDoc/ConvertRecoveryInfoToByteArray",
		"Null values while parsing recovery info");
		throw CImageServer.oExcep;
	}

    	// Open the File If it could be opened
    	File hFile = new File(FileName);
    	FileInputStream freadStream;

	try
	{
		freadStream = new FileInputStream(hFile);
	}
	catch (FileNotFoundException ISExcep)
	{
		CPISGeneral.ErrorLog(4,-7000,"ISAddDoc",
		"File not found "+ISExcep.getMessage());
		throw CImageServer.oExcep;
	}

	// The document size from DocInfo has to match the file on disk. Otherwise the chunked copy
	// below would read past the end of the file or leave part of it unread.
	if (lDocSize != hFile.length())
    	{
  	   CPISGeneral.ErrorLog(4,-7000,"ISAddDoc",
		"Size of File to be added has been changed during operation");
		throw CImageServer.oExcep;
    	}

    	// Determine the Home Site Id Of Volume
    	CSMSFileStruct SMSFile = new CSMSFileStruct();
	// Setting the file attributes
	SMSFile.SetFileAttributes(SMSFilePath.value,SMSLabel.value,196610);
    	// A document whose home site is this client is written through the shared local SMS
    	// handle. Any other document is written through a fresh connection to the SMS at
    	// HomeAdd/HomePort, and that connection is closed on every exit path in that branch.
    	if (ClientSite == HomeSite)    		// If locally created
    	{
		// Fix the Record Info Offset
		lWriteOffset += lRecoverSize;
		// Copying the file
		while (lDocSize >= 634880)
    		{
		  	// Allocate Buffer of 634880 bytes

		  	// Reading the File
		  	try
		  	{
				byte[] inData = new byte[634880];
				int lStat = readDataFromFile(freadStream,inData);
		    		if (lStat != 634880)
		    		{
			   		CPISGeneral.ErrorLog(4,-7000,"ISAddDoc",
					"Unable to read data from the File");
					freadStream.close();
					throw CImageServer.oExcep;
		    		}

		    		// Writing File to the SMS
		    		SMSFile.m_nOffset = lWriteOffset;
		    		SMSFile.m_nSize = 634880;

				int SMSStat = CImageServer.hSMS.WriteFile(SMSFile,inData);
		    		if (SMSStat != 0)
		    		{
	           			// Error in writing file to SMS
					CPISGeneral.ErrorLog(1,SMSStat,"ISAddDoc/WriteFile",CImageServer.hSMS.m_errStr);
	           			// Close the File
					freadStream.close();
					throw CImageServer.oExcep;
		    		}
		  	}
		  	catch (IOException ISExcep)
		  	{
			  	// An IOException from the read or the close leaves freadStream open when the
			  	// exception is thrown.
			  	CPISGeneral.ErrorLog(4,-6012,"ISAddDoc",
				"Exception occured while reading from the file "+ISExcep.getMessage());
				throw CImageServer.oExcep;
		  	}

		  	lWriteOffset += 634880;
		  	lDocSize -= 634880;
    		}

		// This handles the tail shorter than one chunk. A document whose size is an exact multiple
		// of 634880 leaves lDocSize at 0, and nothing more is read.
		if (lDocSize > 0 && lDocSize < 634880)
    		{
  	   		// Allocate Buffer for the remaining bytes
  	   		byte[] inData = new byte[lDocSize];

			// Reading File
			try
			{
  				int lStat = readDataFromFile(freadStream,inData);
				if (lStat != lDocSize)
				{
			   		CPISGeneral.ErrorLog(4,-7000,"ISAddDoc",
					"Unable to read data from the File");
  	      				// Close the File
					freadStream.close();
					throw CImageServer.oExcep;
				}

				// Writing File to SMS
				SMSFile.m_nOffset = lWriteOffset;
				SMSFile.m_nSize = lDocSize;

				int SMSStat = CImageServer.hSMS.WriteFile(SMSFile,inData);
				if (SMSStat != 0)
				{
		   			// Error in writing file to SMS
	   				CPISGeneral.ErrorLog(1,SMSStat,"ISAddDoc/WriteFile",CImageServer.hSMS.m_errStr);
			   		// Close the File
					freadStream.close();
					throw CImageServer.oExcep;
				}
			}
  			catch (IOException ISExcep)
  			{
			  	CPISGeneral.ErrorLog(4,-6012,"ISAddDoc",
				"Exception occured while reading from the file "+ISExcep.getMessage());
				throw CImageServer.oExcep;
  			}
    		}

	    	// Set Offset to start of the Record Structure
	    	SMSFile.m_nOffset = DocOffset;   	// Start of the document
    		SMSFile.m_nSize = lRecoverSize;

            	// The recovery header is written last, after all the data chunks have succeeded.
            	// If a data write fails, the image therefore has no new header for this document.
            	int SMSStat = CImageServer.hSMS.WriteFile(SMSFile,recData);
            	if (SMSStat != 0)
            	{
               		// Error in writing file to SMS
		   	CPISGeneral.ErrorLog(1,SMSStat,"ISAddDoc/WriteFile",CImageServer.hSMS.m_errStr);
			throw CImageServer.oExcep;
            	}
    	}    	
	else
    	{
		// This else tests whether the document is not created on the local site,
		// it means that the document is from a remote site.
		hRemoteSMS = new CSMSRqstr();
		// If the connection fails here, the file stream opened above is not closed before control
		// leaves the method.
		ISConnectToRemoteSMS(hRemoteSMS,HomeAdd,HomePort);
			lWriteOffset += lRecoverSize;

			// Copying the file
			while (lDocSize >= 634880)
			{
		  		// Allocate Buffer of 634880 bytes
		  		// Reading File
				try
				{
      					byte[] inData = new byte[634880];
					int lStat = readDataFromFile(freadStream,inData);
					if (lStat != 634880)
					{
				   		ISDisconnectFromRemoteSMS(hRemoteSMS);	// Disconnect from the remote SMS
				   		CPISGeneral.ErrorLog(4,-7000,"ISAddDoc",
						"Unable to read data from the File");
				   		// Close the File
						freadStream.close();
						throw CImageServer.oExcep;
					}

					// Writing File to SMS
					SMSFile.m_nOffset = lWriteOffset;
					SMSFile.m_nSize = 634880;
					int SMSStat = hRemoteSMS.WriteFile(SMSFile,inData);
					if (SMSStat != 0)
					{
		   				// Error in writing file to SMS
						String mess = new String(hRemoteSMS.m_errStr);
						// Add the file name for tracing errors
     						mess += " " + SMSFile.m_sFileName;
						ISDisconnectFromRemoteSMS(hRemoteSMS);	// Disconnect from the remote SMS
		   				CPISGeneral.ErrorLog(1,SMSStat,"ISAddDoc/WriteFile",
						mess);
  						// Close the File
						freadStream.close();
						throw CImageServer.oExcep;
					}
				}
  				catch (IOException ISExcep)
  				{
				  	ISDisconnectFromRemoteSMS(hRemoteSMS);	// Disconnect from the remote SMS
			  		CPISGeneral.ErrorLog(4,-6012,"ISAddDoc",
					"Exception occured while reading from the file "+ISExcep.getMessage());
					throw CImageServer.oExcep;
  				}
				lWriteOffset += 634880;
				lDocSize -= 634880;
			}

			if (lDocSize > 0 && lDocSize < 634880)
			{
				// Allocate Buffer for the remaining bytes
				byte[] inData = new byte[lDocSize];
				try
				{
					int lStat = readDataFromFile(freadStream,inData);
					if (lStat != lDocSize)
					{
				   		ISDisconnectFromRemoteSMS(hRemoteSMS);	// Disconnect from the remote SMS
				   		CPISGeneral.ErrorLog(4,-7000,"ISAddDoc",
						"Unable to read data from the File");
						freadStream.close();
						throw CImageServer.oExcep;
					}
					// Writing File to SMS
					SMSFile.m_nOffset = lWriteOffset;
					SMSFile.m_nSize = lDocSize;
					int SMSStat = hRemoteSMS.WriteFile(SMSFile,inData);
					if (SMSStat != 0)
					{
		   				// Error in writing file to SMS
						String mess = new String(hRemoteSMS.m_errStr);
						// Add the file name for tracing errors
						mess += " " + SMSFile.m_sFileName;
						ISDisconnectFromRemoteSMS(hRemoteSMS);	// Disconnect from the remote SMS
			   			CPISGeneral.ErrorLog(1,SMSStat,"ISAddDoc/WriteFile",
						mess);
			   			// Close file stream
						freadStream.close();
						throw CImageServer.oExcep;
					}
				}
				catch (IOException ISExcep)
				{
				  	ISDisconnectFromRemoteSMS(hRemoteSMS);	// Disconnect from the remote SMS
			  		CPISGeneral.ErrorLog(4,-6012,"ISAddDoc",
					"Exception occured while reading from the file "+ISExcep.getMessage());
					throw CImageServer.oExcep;
				}
			}

	    		// Set Offset to start of the Record Structure
	    		SMSFile.m_nOffset = DocOffset;   	// Start of the document
			SMSFile.m_nSize = lRecoverSize;
	            	int SMSStat = hRemoteSMS.WriteFile(SMSFile,recData);
	            	if (SMSStat != 0)
	            	{
	               		// Error in writing file to SMS
				String mess = new String(hRemoteSMS.m_errStr);
				// Add the file name for tracing errors
     				mess += " " + SMSFile.m_sFileName;
				ISDisconnectFromRemoteSMS(hRemoteSMS);
				CPISGeneral.ErrorLog(1,SMSStat,"ISAddDoc/WriteFile",
					mess);
				throw CImageServer.oExcep;
	            	}
			// The remote connection is closed only after both the data and the header writes have
			// succeeded. Each error path above disconnects on its own before it throws.
			ISDisconnectFromRemoteSMS(hRemoteSMS);
    	}

	// Close the File
	try
	{
		// The input stream is closed only after every write has finished. The error paths above
		// close it themselves before throwing.
		freadStream.close();
	}
	catch (IOException ISExcep)
	{
  	 	CPISGeneral.ErrorLog(4,-6012,"ISAddDoc",
		"Exception while closing the file "+ISExcep.getMessage());
		throw CImageServer.oExcep;
	}
    }

}
