package ISPack;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISRecoverVolBlock;

import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBString;

import NSMS.CSMSFileStruct;
import NSMS.CSMSRqstr;
import NSMS.SMSfOpenMode;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Array;

public class CPISIOInterface implements JPISErrors, JPISConstants,SMSfOpenMode 
{

   /**
    * Sets a new volume block size in the header of a volume block's image file. Both paths work as
    * read, decode, change one field, encode and write; any failure ends with a JPISException.
    */
   protected static void ISChangeVolBlockSize_MT( short VolumeId,int VolBlockId,short SiteId,
					String VolBlockPath,String SiteAddress, short PortId
					,short NewVolBlockSize, CSMSRqstr handleToSMS,String Version
                    , String CabinetName,short SMSType,JtsImgSrvr JtsIsrvr)throws JPISException
   {
	   	JPDBString ImgFileName = new JPDBString();
		String message = null ;
	    try
		{ 
			// Retrieve Image File Name  
			if (!CPISGeneral.BuildImageFileName( VolumeId, VolBlockId, SiteId
							   , (short)0 ,(short)0, Version, ImgFileName))
				  {
				 	CPISGeneral.ErrorLog_MT( 3, -6001, "ISChangeVolBlockSize_MT", "Conversion failed while building Image File name" , false, null);
					throw new JPISException ( -6001, "ISChangeVolBlockSize_MT: Conversion failed while building Image File name");
				   }

			// Parsing SMS file path to obtain File name and File path.
			JPDBString SMSLabel = new JPDBString();
            JPDBString SMSFilePath = new JPDBString();
            int Stat = CPISGeneral.ProcessSMSPath( VolBlockPath, SMSLabel, SMSFilePath);
			if (Stat == 0){
				// Relative RecoInfo offset within the Image File is 0 
			 	short  VolBlockHeader;
	            // Determine the Volume Header Size
	            if (Version.trim().equals("3.0"))
			         VolBlockHeader=112;
					else 
					if (Version.trim().equals("3.5")||Version.trim().equals("4.0"))
				    	VolBlockHeader=433;
					else 
				    	VolBlockHeader=0;
				// Complete the SMS path name with file name.
				SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);
				
				// SM Server Related changes
		
				if( SMSType > 1 )
				{

                   // The source name is the lower-cased cabinet name, the SMS path with the image
                   // file name, and the suffix 0, each joined by an underscore; with cabinet
                   // "Main" and path "vol/img" this gives "main_vol/img_0".
                   String sourceFileName = new StringBuilder(CabinetName.toLowerCase()).append("_").append(SMSFilePath.value).append("_").append(0).toString();


			       ByteArrayOutputStream fwriteStream = new ByteArrayOutputStream();
  		           CPISClient client = CPISClient.get( SMSType);

				   try {

				         // The -1 argument and the VolBlockHeader length are passed straight to
				         // the client, which returns the header bytes into fwriteStream.
				         client.getDocument(sourceFileName , fwriteStream , SiteId, 
					    SMSLabel.value, CabinetName, JtsIsrvr, -1, VolumeId, VolBlockId, VolBlockHeader);

				   }

				          catch( JPISException JPISex )
									{
										 // If the link to master file is created with cabinet name, check for the file with this cabinetname in the src file name
										String prefixreturned = CImageServer.readIniForSMS("CABINETNAMEPREFIXFORPNFILE", CabinetName );
										if(prefixreturned == null || prefixreturned.isEmpty())
										{
											// With no prefix configured there is no alternative
											// name to try, so the original failure is rethrown
											// unchanged and then wrapped as -1000 by the outer
											// catch.
											throw JPISex;
										}
										// The retry reuses fwriteStream without resetting it, so
										// any bytes written by the failed first attempt stay in
										// front of the second attempt's data and feed the
										// conversion below.
										sourceFileName = new StringBuilder(prefixreturned).append("_").append(SMSFilePath.value).append("_").append(0).toString();
										client.getDocument(sourceFileName , fwriteStream, SiteId, 
									    SMSLabel.value, CabinetName, JtsIsrvr, -1, VolumeId, VolBlockId, VolBlockHeader);
									}
                    
                   JPISRecoverVolBlock VolBlkInfo = new JPISRecoverVolBlock();

                   try
                   {
                       CPISGeneral.ConvertByteArrayToVolBlockInfo( fwriteStream.toByteArray(), VolBlkInfo, Version );
                   }
               
                   catch (java.io.IOException e) 	
                   {
                      CPISGeneral.ErrorLog_MT( 3, -6012, "ISChangeVolBlockSize_MT/ConvertByteArrayToVolBlockInfo", "Exception occured while preparing VolBlock info " + e.getMessage(), false, null, e);
                      throw new JPISException ( -6012, "ISChangeVolBlockSize_MT/ConvertByteArrayToVolBlockInfo : Exception occured while preparing VolBlock info " + e.getMessage());
                   }

				   // Only the block size is changed; every other field decoded from the stored
				   // header is written back as it was read.
				   VolBlkInfo.m_sVolBlockSize = NewVolBlockSize;
				   byte[] inData;

					try{		 
						inData = CPISGeneral.ConvertVolBlockInfoToByteArray( VolBlkInfo, Version    );    
					  // The rebuilt header must be exactly VolBlockHeader bytes so the write
					  // covers the header region and nothing more; any other length is rejected
					  // with -6001 before anything is written.
					  if( Array.getLength(inData) != VolBlockHeader)
							{
								CPISGeneral.ErrorLog_MT( 3, -6001, "ISChangeVolBlockSize_MT/ConvertVolBlockInfoToByteArray", "Recovery info data not build properly" , false, null);
								throw new JPISException ( -6001, "ISChangeVolBlockSize_MT/ConvertVolBlockInfoToByteArray : Recovery info data not build properly");
							}
						}
						catch( java.io.IOException ISExcep)	
						{
					        CPISGeneral.ErrorLog_MT(  3, -6012, "ISChangeVolBlockSize_MT/ConvertVolBlockInfoToByteArray", "Exception occured while preparing Recovery info data " + ISExcep.getMessage(), false, null, ISExcep);
							throw new JPISException ( -6012, "ISChangeVolBlockSize_MT/ConvertVolBlockInfoToByteArray : Exception occured while preparing Recovery info data " + ISExcep.getMessage());
						}

                       // The header is written back under whichever source name succeeded, so
                       // after the prefix fallback the update goes to the prefixed file rather
                       // than the cabinet-named one.
                       String strDestDocHeaderFileName = sourceFileName;
		               String strDestDocImageFileName = null;
                       // Only the header bytes are sent; the image file name is passed as null, so
                       // only the header file is written.
                       client.addDocument((String) null, SiteId, inData, strDestDocImageFileName, strDestDocHeaderFileName, 
                           SMSLabel.value, CabinetName, JtsIsrvr,VolumeId, 0,  0, -1); 

				}
				else
				{
					CSMSFileStruct SMSFile = new CSMSFileStruct();
					// 196609 opens the file for reading at offset 0 over VolBlockHeader bytes; the
					// same structure is reused with 196610 further down for the write.
					SMSFile.SetAllAttributes( SMSFilePath.value, SMSLabel.value, 196609 
										    , 0, VolBlockHeader);
					// Version 2.0 image files are left alone here, so for 2.0 this path returns
					// without reading or writing anything.
					if (!Version.trim().equals("2.0"))
					{	
						// Need not execute for Image Files  - Version 2.0
						byte[] outData = new byte[VolBlockHeader];
						int SMSStat = handleToSMS.ReadFile( SMSFile, outData);
						if ( SMSStat!= 0 )    { 
								CPISGeneral.ErrorLog_MT( 1, SMSStat, "ISChangeVolBlockSize_MT/ReadFile", handleToSMS.m_errStr , false, null);
								throw new JPISException ( SMSStat, "ISChangeVolBlockSize_MT: " + handleToSMS.m_errStr);
						     }
						else {
                                JPISRecoverVolBlock VolBlkInfo = new JPISRecoverVolBlock();

								try
								{
									CPISGeneral.ConvertByteArrayToVolBlockInfo(outData, VolBlkInfo, Version    );
								}
								catch (java.io.IOException e) { 
								CPISGeneral.ErrorLog_MT( 3, -6012, "ISChangeVolBlockSize_MT/ConvertByteArrayToVolBlockInfo", "Exception occured while preparing VolBlock info " + e.getMessage(), false, null, e);
								throw new JPISException ( -6012, "ISChangeVolBlockSize_MT/ConvertByteArrayToVolBlockInfo: Exception occured while preparing VolBlock info " + e.getMessage());
									}
							VolBlkInfo.m_sVolBlockSize = NewVolBlockSize;
							// Write Recoinfo into the file 
							// Modify Mode attribute of the file structure
							SMSFile.SetAllAttributes( SMSFilePath.value, SMSLabel.value, 196610 
								                    , 0, VolBlockHeader);	
							byte[] inData;
							try 
								{		 
								inData = CPISGeneral.ConvertVolBlockInfoToByteArray( VolBlkInfo, Version    );
								// Same length rule as the SM Server path: a header that does not
								// match VolBlockHeader is refused before WriteFile is called.
								if( Array.getLength(inData) != VolBlockHeader)
									{
									CPISGeneral.ErrorLog_MT( 3, -6001, "ISChangeVolBlockSize_MT/ConvertVolBlockInfoToByteArray", "Recovery info data not build properly" , false, null);
									throw new JPISException ( -6001, "ISChangeVolBlockSize_MT/ConvertVolBlockInfoToByteArray :Recovery info data not build properly");
									}
								}
							catch( java.io.IOException ISExcep)	
								{
								CPISGeneral.ErrorLog_MT(  3, -6012, "ISChangeVolBlockSize_MT", "Exception occured while preparing Recovery info data" , false, null, ISExcep);
								throw new JPISException ( -6012, "ISChangeVolBlockSize_MT :Exception occured while preparing Recovery info data");
								}


							// The header is written back at offset 0, so it replaces the one just
							// read; a nonzero status is logged with handleToSMS.m_errStr and
							// thrown.
							SMSStat = handleToSMS.WriteFile( SMSFile, inData);
							if ( SMSStat != 0 ) {
								CPISGeneral.ErrorLog_MT( 1, SMSStat, "ISChangeVolBlockSize_MT/WriteFile", handleToSMS.m_errStr , false, null);
								throw new JPISException ( SMSStat, "ISChangeVolBlockSize_MT/WriteFile " + handleToSMS.m_errStr);
							} // end of WriteFile 
						}// end of ReadFile
					} // end of if Version 2.0
				}
			}// if status=0 for cvt sms label
			else {
					// A nonzero status from ProcessSMSPath is always reported as an invalid label
					// length, whatever the actual cause.
					CPISGeneral.ErrorLog_MT( 3, -6001, "ISChangeVolBlockSize_MT", "Invalid SMS label length" , false, null);
					throw new JPISException ( -6001, "ISChangeVolBlockSize_MT: Invalid SMS label length");
					}
			}

			catch (Exception e) {  
				int JtsCode = -1000;
				CPISGeneral.ErrorLog_MT( JtsCode,JtsCode,"ISChangeVolBlockSize_MT/Exception", e.getMessage() , false, null, e);	
				message = "ISChangeVolBlockSize_MT/Exception : " + e.getMessage() ;
				// Every Exception raised above, including JPISException with a specific code such
				// as -6001, -6012 or an SMS status, is caught here and rethrown as -1000, so
				// callers only ever see -1000 and the original code survives only in the message
				// text.
				throw new JPISException (JtsCode, message );
					}
			catch(Error er) {  
				int JtsCode = -1000;
				CPISGeneral.ErrorLog_MT( JtsCode,JtsCode,"ISChangeVolBlockSize_MT/Error", er.getMessage() , false, null, er);	
				message ="ISChangeVolBlockSize_MT/Error : " +  er.getMessage() ;
				throw new JPISException (JtsCode, message );
					}


	}



   
   /**
    * Sets the replicate type in a volume block's header by reading it over handleToSMS, changing
    * that single field and writing it back to the same place. Files of version 2.0 are skipped.
    */
   protected static void ISChangeReplicateType_MT( short VolumeId,int VolBlockId, short SiteId
            ,String VolBlockPath, String SiteAddress, short PortId, char NewReplicateType
            , CSMSRqstr handleToSMS,String Version )throws JPISException
   {
	   JPDBString ImgFileName = new JPDBString();
	   String message = null;
	    try
        { 
         // Retrieve Image File Name
         if (!CPISGeneral.BuildImageFileName( VolumeId, VolBlockId, SiteId
            , (short)0 ,(short)0, Version, ImgFileName))
         {
            CPISGeneral.ErrorLog_MT( 3, -6001, "ISChangeReplicateType_MT", "Conversion failed while building Image File name" , false, null);
			throw new JPISException ( -6001, "ISChangeReplicateType_MT: Conversion failed while building Image File name");
         }

		// Parsing SMS file path to obtain File name and File path.
			JPDBString SMSLabel = new JPDBString();
            JPDBString SMSFilePath = new JPDBString();
            int Stat = CPISGeneral.ProcessSMSPath( VolBlockPath, SMSLabel, SMSFilePath);
			if (Stat == 0) {
				// Relative RecoInfo offset within the Image File is 0 
				short VolBlockHeader;
		
			// Determine the Volume Header Size
				if (Version.trim().equals("3.0") ) 
					VolBlockHeader = 112;
				else if (Version.trim().equals("3.5")||Version.trim().equals("4.0"))
					VolBlockHeader=433;
				else 
					VolBlockHeader = 0;
				// Complete the SMS path name with file name.
				SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);
				CSMSFileStruct SMSFile = new CSMSFileStruct();
				SMSFile.SetAllAttributes( SMSFilePath.value, SMSLabel.value, 196609 
										, 0, VolBlockHeader);
				if (!Version.trim().equals("2.0") )
				{ // Need not execute for Image Files  - Version 2.0
					byte[] outData = new byte[VolBlockHeader];
					int SMSStat = handleToSMS.ReadFile( SMSFile, outData);
					if ( SMSStat != 0 ) {
						CPISGeneral.ErrorLog_MT( 1, SMSStat, "ISChangeReplicateType_MT/ReadFile", handleToSMS.m_errStr , false, null);
						throw new JPISException ( SMSStat, "ISChangeReplicateType_MT/ReadFile: " + handleToSMS.m_errStr);
					}
					else {
                            JPISRecoverVolBlock VolBlkInfo = new JPISRecoverVolBlock();

							try
							{
								CPISGeneral.ConvertByteArrayToVolBlockInfo(outData, VolBlkInfo, Version    );
							}
							catch (java.io.IOException e) { 
							CPISGeneral.ErrorLog_MT( 3, -6012, "ISChangeReplicateType_MT/ConvertByteArrayToVolBlockInfo","Exception occured while preparing VolBlock info " + e.getMessage(), false, null, e);
							throw new JPISException ( -6012, "ISChangeReplicateType_MT/ConvertByteArrayToVolBlockInfo: Exception occured while preparing VolBlock info " + e.getMessage());
							}
						// Only the replicate type changes; all other decoded fields are written
						// back unchanged.
						VolBlkInfo.m_cReplicateType = NewReplicateType;

						// Write Recoinfo into the file 
						// Modify Mode attribute of the file structure
						SMSFile.SetAllAttributes( SMSFilePath.value, SMSLabel.value, 196610 
											    , 0, VolBlockHeader);
						byte[] inData;
						try 
						{		 
						inData = CPISGeneral.ConvertVolBlockInfoToByteArray( VolBlkInfo, Version    );
						// The rebuilt header must be exactly the size that was read, so the write
						// overwrites only the header region; a mismatch ends with -6001 and
						// nothing is written.
						if( Array.getLength(inData) != VolBlockHeader)
							{
							CPISGeneral.ErrorLog_MT( 3, -6001, "ISChangeReplicateType_MT/ConvertVolBlockInfoToByteArray", "Recovery info data not build properly" , false, null);
							throw new JPISException ( -6001, "ISChangeReplicateType_MT/ConvertVolBlockInfoToByteArray : Recovery info data not build properly");
							}
						}
						catch( java.io.IOException ISExcep)	
							{
							CPISGeneral.ErrorLog_MT(  3, -6012, "ISChangeReplicateType_MT/ConvertVolBlockInfoToByteArray", "Exception occured while preparing recovery info data " + ISExcep.getMessage(), false, null, ISExcep);
							throw new JPISException ( -6012, "ISChangeReplicateType_MT/ConvertVolBlockInfoToByteArray : Exception occured while preparing recovery info data " + ISExcep.getMessage());
							}


						SMSStat = handleToSMS.WriteFile( SMSFile, inData);

						if ( SMSStat != 0 ) {
							CPISGeneral.ErrorLog_MT( 1, SMSStat, "ISChangeReplicateType_MT/WriteFile", handleToSMS.m_errStr , false, null);	
							throw new JPISException ( SMSStat, "ISChangeReplicateType_MT/WriteFile : " + handleToSMS.m_errStr);
						} // end of WriteFile 
					}// end of ReadFile
				} // end of if Version 2.0
		}//if status=0 for cvt sms label
		else {
			CPISGeneral.ErrorLog_MT( 3, -6001, "ISChangeReplicateType_MT", "Invalid SMS label length" , false, null);
			throw new JPISException ( -6001, "ISChangeReplicateType_MT: Invalid SMS label length");
			}
			}	
			catch (Exception e) {  
				int JtsCode = -1000;
				CPISGeneral.ErrorLog_MT( JtsCode,JtsCode,"ISChangeReplicateType_MT/Exception", e.getMessage() , false, null, e);	
				message = "ISChangeReplicateType_MT/Exception : " + e.getMessage();
				// Every failure above, including the specific -6001, -6012 and SMS status codes,
				// reaches callers as -1000; the original code is kept only inside the message.
				throw new JPISException (JtsCode, message );
					}
			catch(Error er) {  
				int JtsCode = -1000;
				CPISGeneral.ErrorLog_MT( JtsCode,JtsCode,"ISChangeReplicateType_MT/Error", er.getMessage() , false, null, er);	
				message = "ISChangeReplicateType_MT/Error : " + er.getMessage();
				throw new JPISException (JtsCode, message );
					}

   }



   /**
    * Sets the one-PN-file-per-document flag in a volume block's header. SM Server types 2 and 3
    * are skipped, and so are version 2.0 files; log and exception texts use the
    * ISChangeReplicateType_MT name.
    */
   protected static void ISChangeOnePNFilePerDoc_MT( short VolumeId,int VolBlockId,short SiteId
							,String VolBlockPath,String SiteAddress, short PortId,char OnePNFilePerDoc 
            , CSMSRqstr handleToSMS,String Version
			, String CabinetName,short SMSType,JtsImgSrvr JtsIsrvr)throws JPISException
   {
	JPDBString ImgFileName = new JPDBString();
	String message = null;
	 try
     {
	    // Retrieve Image File Name  
		if (!CPISGeneral.BuildImageFileName( VolumeId, VolBlockId, SiteId
								 , (short)0 ,(short)0, Version, ImgFileName))
		   {
				CPISGeneral.ErrorLog_MT( 3, -6001, "ISChangeReplicateType_MT", "Conversion failed while building Image File name" , false, null);
				throw new JPISException ( -6001, "ISChangeReplicateType_MT: Conversion failed while building Image File name");
		   }
		
		// Parsing SMS file path to obtain File name and File path.
        JPDBString SMSLabel = new JPDBString();
        JPDBString SMSFilePath = new JPDBString();
        int Stat = CPISGeneral.ProcessSMSPath( VolBlockPath, SMSLabel, SMSFilePath);
		if (Stat == 0) {
			// Relative RecoInfo offset within the Image File is 0 
			short VolBlockHeader;
			
			if (Version.trim().equals("3.0") ) 
					VolBlockHeader = 112;
			else if (Version.trim().equals("3.5")||Version.trim().equals("4.0"))
					VolBlockHeader=433;
			else 
					VolBlockHeader = 0;	

			// Complete the SMS path name with file name.
			SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value); 
			
			// Nothing to update for SM Server types 2 and 3
			if( SMSType == 2 || SMSType == 3 ) 
				{
				}

			else
			{
				CSMSFileStruct SMSFile = new CSMSFileStruct();
				SMSFile.SetAllAttributes( SMSFilePath.value, SMSLabel.value, 196609 
										,0, VolBlockHeader);
				if (!Version.trim().equals("2.0"))
				{ // Need not execute for Image Files  - Version 2.0
					byte[] outData = new byte[VolBlockHeader];
					int SMSStat = handleToSMS.ReadFile( SMSFile, outData);
					if ( SMSStat != 0 ) {
						CPISGeneral.ErrorLog_MT( 1, SMSStat, "ISChangeReplicateType_MT/ReadFile", handleToSMS.m_errStr , false, null);	
						throw new JPISException ( SMSStat, "ISChangeReplicateType_MT/ReadFile: " + handleToSMS.m_errStr);
					}
					else {
                            JPISRecoverVolBlock VolBlkInfo = new JPISRecoverVolBlock();

							try
							{
								CPISGeneral.ConvertByteArrayToVolBlockInfo(outData, VolBlkInfo, Version    );
							}
							catch (java.io.IOException e) { 
							CPISGeneral.ErrorLog_MT( 3, -6012, "ISChangeReplicateType_MT/ConvertByteArrayToVolBlockInfo", "Exception occured while preparing VolBlock info " + e.getMessage(), false, null, e);
							throw new JPISException ( -6012, "ISChangeReplicateType_MT/ConvertByteArrayToVolBlockInfo: Exception occured while preparing VolBlock info " + e.getMessage());

							}
					// Only this flag changes; the rest of the header is written back as it was
					// decoded.
					VolBlkInfo.m_cOnePNFilePerDoc = OnePNFilePerDoc;
		
					// Write Recoinfo into the file 
					// Modify Mode attribute of the file structure
					SMSFile.SetAllAttributes( SMSFilePath.value, SMSLabel.value, 196610 
										    , 0, VolBlockHeader);

					byte[] inData;
					try 
						{		 
						inData = CPISGeneral.ConvertVolBlockInfoToByteArray( VolBlkInfo, Version    );
						// The encoded header must match VolBlockHeader exactly before WriteFile is
						// called; otherwise the method fails with -6001 and nothing is written.
						if( Array.getLength(inData) != VolBlockHeader)
							{
							CPISGeneral.ErrorLog_MT( 3, -6001, "ISChangeReplicateType_MT/ConvertVolBlockInfoToByteArray", "Recovery info data not build properly" , false, null);
							throw new JPISException ( -6001, "ISChangeReplicateType_MT/ConvertVolBlockInfoToByteArray : Recovery info data not build properly");
							}
					}
						catch( java.io.IOException ISExcep)	
							{
							CPISGeneral.ErrorLog_MT(  3, -6012, "ISChangeReplicateType_MT/ConvertVolBlockInfoToByteArray", "Exception occured while preparing recovery info data " + ISExcep.getMessage(), false, null, ISExcep);
							throw new JPISException ( -6012, "ISChangeReplicateType_MT/ConvertVolBlockInfoToByteArray : Exception occured while preparing recovery info data " + ISExcep.getMessage());

							}

					SMSStat = handleToSMS.WriteFile( SMSFile, inData);
					if ( SMSStat != 0 ) {
						CPISGeneral.ErrorLog_MT( 1, SMSStat, "ISChangeReplicateType_MT/WriteFile", handleToSMS.m_errStr , false, null);	
						throw new JPISException ( SMSStat, "ISChangeReplicateType_MT/WriteFile : " + handleToSMS.m_errStr);
					} // end of WriteFile 
					}// if status=0 for ReadInfo
				} // end of if Version 2.0
			} // end of else 
		}// if status=0 for cvt sms label
		else {
				CPISGeneral.ErrorLog_MT( 3, -6001, "ISChangeReplicateType_MT", "Invalid SMS label length" , false, null);
				throw new JPISException ( -6001, "ISChangeReplicateType_MT: Invalid SMS label length");
			 }

	}
			catch (Exception e) {
				int JtsCode = -1000;
				CPISGeneral.ErrorLog_MT( JtsCode,JtsCode,"ISChangeReplicateType_MT/Exception", e.getMessage() , false, null, e);	
				message = "ISChangeReplicateType_MT/Exception : " + e.getMessage();
				// As in the other methods, all inner error codes are replaced by -1000 here; only
				// the message text carries the original reason.
				throw new JPISException (JtsCode, message );
				}
			catch(Error er) {  
				int JtsCode = -1000;
				CPISGeneral.ErrorLog_MT( JtsCode,JtsCode,"ISChangeReplicateType_MT/Error", er.getMessage() , false, null, er);	
				message = "ISChangeReplicateType_MT/Error : " + er.getMessage();
				throw new JPISException (JtsCode, message );
				}
    }
}
