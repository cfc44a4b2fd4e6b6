package ISPack;

import ISPack.ISUtil.JPDBRecoverDocData;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISRecoverDoc;

import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBString;

import NSMS.CSMSFileStruct;
import NSMS.CSMSRqstr;
import NSMS.SMSfOpenMode;
import java.io.IOException;
import java.lang.reflect.Array;

public class CPISIOInterface implements JPISErrors,JPISConstants,SMSfOpenMode
{

	/**
	 * Writes one document and its recovery header to the remote SMS. With the per-document flag
	 * off, both go into the shared volume block image file: the header at DocOffset and the
	 * document right after it. With the flag on, each goes into its own file at offset 0. The
	 * document is written before the header.
	 */
	protected static void ISAddDocFromBuffer1_MT( short	VolumeId,
											   short	HomeSite,
											   int	VolBlockId,
											   String	VolBlockPath,
											   JPISRecoverDoc  DocInfo,
											   JPDBRecoverDocData DocDBInfo,
											   byte[]	Buf,
											   int	DocOffset,
											   String HomeAdd,
											   short HomePort,   
	                                           String Version,
	                                           JPDBString oneDocumentPerPNFileFlag)
		throws JPISException 
	{
		int Stat = 0;
		CSMSRqstr   hRemoteSMS = null;
		String message = null;
		
		int lWriteOffset;
		int lDocSize;
		int lRecoverSize;
		
		try
		{	
			JPDBString	ImgFileName = new JPDBString();
			String sFileName = null;
			
			// The image file name is built from the volume, block and home site, and later
			// appended to the directory part of VolBlockPath. A false return ends the call with
			// -6001.
			if ( ! CPISGeneral.BuildImageFileName( VolumeId, VolBlockId, HomeSite, (short)0, (short)0, Version, ImgFileName ) )
			{
				CPISGeneral.ErrorLog_MT( 3, 
										-6001, 
										"ISAddDocFromBuffer1_MT", 
										"Conversion failed while building Image File name",
										false , null);
				message = "ISAddDocFromBuffer1_MT : Conversion failed while building Image File name";
				throw( new JPISException( -6001, message ) );
			}

			JPDBString SMSLabel = new JPDBString();
			JPDBString SMSFilePath = new JPDBString();

			// ProcessSMSPath splits VolBlockPath into the SMS label and the file path. Any nonzero
			// status is reported as an invalid label length.
			Stat = CPISGeneral.ProcessSMSPath( VolBlockPath, SMSLabel, SMSFilePath );

			if ( Stat != 0 ) 
			{
				CPISGeneral.ErrorLog_MT( 3, 
										-6001, 
										"ISAddDocFromBuffer1_MT", 
										"Invalid SMS label length",
										false , null);
				message = "ISAddDocFromBuffer1_MT : Invalid SMS label length";
				throw( new JPISException( -6001, message ) );
			}
			SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);

			lWriteOffset = DocOffset;
			lDocSize = DocInfo.m_nDocSize;

			// size of the recovery header stored in front of the document data
			lRecoverSize = 965;
							
			byte[]	recData = null;
						
			try
			{
				// The header bytes must be exactly lRecoverSize long. The offset arithmetic below
				// reserves exactly that many bytes in front of the document, so a longer header
				// would overwrite document bytes.
				recData = CPISGeneral.ConvertRecoveryInfoToByteArray( DocInfo, DocDBInfo );
				
				if( Array.getLength( recData ) != lRecoverSize )
				{
					CPISGeneral.ErrorLog_MT( 3, 
											-6001, 
											"ISAddDocFromBuffer1_MT", 
											"Recovery info data not build properly",
											false , null);
					message = "ISAddDocFromBuffer1_MT : Recovery info data not build properly";
					throw( new JPISException( -6001, message ) );	
				}
			} 
			catch ( IOException ISExcep )
			{
				CPISGeneral.ErrorLog_MT( 3, 
										-6012, 
										"ISAddDocFromBuffer1_MT", 
										"Exception occured while building recovery info data "+ISExcep.getMessage(),
										false , null, ISExcep);
				message = "ISAddDocFromBuffer1_MT : Exception occured while building recovery info data " + ISExcep.getMessage();
				throw( new JPISException( -6012, message ) );		
				
			}
			catch (NullPointerException e) 
			{
				CPISGeneral.ErrorLog_MT( 3, 
										-6020, 
										"ISAddDocFromBuffer1_MT", 
										"Null values while parsing recovery info",
										false , null, e);
				message = "ISAddDocFromBuffer1_MT : Null values while parsing recovery info";
				throw( new JPISException( -6020, message ) );		
			}

							
			// If the document data has been changed during the operation
			// then the Error.
			if( lDocSize != Array.getLength( Buf ) )
			{
				CPISGeneral.ErrorLog_MT( 4, 
										-7000, 
										"ISAddDocFromBuffer1_MT", 
										"Size of Buffer to be added has been changed during operation",
										false , null);
				message = "ISAddDocFromBuffer1_MT : Size of Buffer to be added has been changed during operation";
				throw( new JPISException( -7000, message ) );
			}


			CSMSFileStruct SMSFile = new CSMSFileStruct();				

			SMSFile.m_nSize = lDocSize;
			
			// Only "Y", in any case, selects one file per document. Any other value, including an
			// empty one, uses the shared block file.
			boolean oneDocPerPNFile = oneDocumentPerPNFileFlag.value.equalsIgnoreCase("Y");
			
			if( oneDocPerPNFile )
			{
				// Document file name is the image path plus "_<docIndex>_d". For example, path
				// ".../IMG01" and index 7 give ".../IMG01_7_d".
				sFileName = new StringBuffer(SMSFilePath.value).append("_").append(DocInfo.m_nDocIndex).append("_d").toString();
				SMSFile.SetFileAttributes( sFileName, SMSLabel.value, 65536 );
				SMSFile.m_nOffset = 0;
			}
			else
			{
				// In the shared file the document starts after its header. For example, DocOffset
				// 1000 puts the header at 1000..1964 and the document at 1965.
				SMSFile.SetFileAttributes( SMSFilePath.value, SMSLabel.value, 196610 );
				lWriteOffset += lRecoverSize;
				SMSFile.m_nOffset = lWriteOffset;
			}
		//connectToRemoteSMS
			hRemoteSMS = new CSMSRqstr();
			
			ISConnectToRemoteSMS_MT(hRemoteSMS, HomeAdd, HomePort, false, null );
			
			// If this write fails, the header is never written and the connection is closed before
			// the exception is thrown.
			Stat = hRemoteSMS.WriteFile( SMSFile, Buf );
			if ( Stat != 0 )
			{
				String mess = new String( hRemoteSMS.m_errStr );
				mess = mess + " " + SMSFile.m_sFileName;
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);				
				CPISGeneral.ErrorLog_MT( 1, 
										Stat, 
										"ISAddDocFromBuffer1_MT/WriteFile", 
										mess,
										false , null);
				mess = "ISAddDocFromBuffer1_MT : " + mess;
				throw( new JPISException( Stat, mess ) );
			}

            // The header gets its own file, named without the "_d" suffix, for example
            // ".../IMG01_7". It is written at offset 0 with the fixed header size.
            if( oneDocPerPNFile )
			{
				sFileName = new StringBuilder(SMSFilePath.value).append("_").append(DocInfo.m_nDocIndex).toString();
				SMSFile.m_nOffset = 0;
				SMSFile.m_nSize = lRecoverSize;
				SMSFile.m_sFileName = sFileName;
			}
			else
			{
				// The header goes back to the original DocOffset, into the gap reserved in front
				// of the document.
				SMSFile.m_nOffset = DocOffset;
				SMSFile.m_nSize = lRecoverSize;
			}
			
			Stat = hRemoteSMS.WriteFile( SMSFile, recData );
			
			if ( Stat != 0 )
			{
				String mess = new String( hRemoteSMS.m_errStr );
				mess = mess + " " + SMSFile.m_sFileName;
				ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);								
				CPISGeneral.ErrorLog_MT( 1, 
										Stat, 
										"ISAddDocFromBuffer1_MT/WriteFile", 
										mess,
										false , null);
				mess = "ISAddDocFromBuffer1_MT : " + mess;
				throw( new JPISException( Stat, mess ) );
			}

			ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);												
			return;
			
		} catch ( Exception e ) {
			  int JtsCode = -1000;
			  CPISGeneral.ErrorLog_MT( -1000, 
									  JtsCode, 
									  "ISAddDocFromBuffer1_MT/Exception", 
									  e.getMessage(),
									  false , null,e);
			  message = "ISAddDocFromBuffer1_MT/Exception : " + e.getMessage();
			  if ( hRemoteSMS != null ) 
			  {
				  ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);												  
			  }
			  throw( new JPISException( JtsCode, message ) );
			  
		  } catch ( Error er ) {
			  int JtsCode = -1000;
			  CPISGeneral.ErrorLog_MT( -1000, 
									  JtsCode, 
									  "ISAddDocFromBuffer1_MT/Error", 
									  er.getMessage(),
									  false , null,er);
			  message = "ISAddDocFromBuffer1_MT/Error : " + er.getMessage();
			  if ( hRemoteSMS != null ) 
			  {
				  ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);												
			  }
			  throw( new JPISException( JtsCode, message ) );
			  
		  }	 
	}
	
	/**
	 * Same as the other overload, but an SMSType above 1 hands the document to the CPISClient for
	 * that type instead of writing through CSMSRqstr. In that case no SMS connection is opened and
	 * the per-document flag is not consulted.
	 */
	protected static void ISAddDocFromBuffer1_MT( short	VolumeId,
	                                               short	HomeSite,
	                                               int	VolBlockId,
	                                               String	VolBlockPath,
	                                               JPISRecoverDoc  DocInfo,
	                                               JPDBRecoverDocData DocDBInfo,
	                                               byte[]	Buf,
	                                               int	DocOffset,
	                                               String HomeAdd,
	                                               short HomePort,   
	                                               String Version,
	                                               String cabinetName,
	                                               short SMSType,
	                                               JtsImgSrvr JtsIsrvr,
	                                               JPDBString oneDocumentPerPNFileFlag)
	        throws JPISException 
	{
	    int Stat = 0;
	    CSMSRqstr   hRemoteSMS = null;
	    String message = null;
	    
	    int lWriteOffset;
	    int lDocSize;
	    int lRecoverSize;
	    
	    long time1 = 0, time2 = 0, time3 = 0, time4 = 0, time5 = 0, time6 = 0, time7 = 0, time8 = 0, endtime = 0;
	    
	    try
	    {	
	        JPDBString	ImgFileName = new JPDBString();
	        String sFileName = null;
	        
	        if ( ! CPISGeneral.BuildImageFileName( VolumeId, VolBlockId, HomeSite, (short)0, (short)0, Version, ImgFileName ) )
	        {
	            CPISGeneral.ErrorLog_MT( 3, 
	                    -6001, 
	                    "ISAddDocFromBuffer1_MT", 
	                    "Conversion failed while building Image File name",
	                    false , null);
	            message = "ISAddDocFromBuffer1_MT : Conversion failed while building Image File name";
	            throw( new JPISException( -6001, message ) );
	        }
	        
	        JPDBString SMSLabel = new JPDBString();
	        JPDBString SMSFilePath = new JPDBString();
	        
	        Stat = CPISGeneral.ProcessSMSPath( VolBlockPath, SMSLabel, SMSFilePath );
	        
	        if ( Stat != 0 ) 
	        {
	            CPISGeneral.ErrorLog_MT( 3, 
	                    -6001, 
	                    "ISAddDocFromBuffer1_MT", 
	                    "Invalid SMS label length",
	                    false , null);
	            message = "ISAddDocFromBuffer1_MT : Invalid SMS label length";
	            throw( new JPISException( -6001, message ) );
	        }
	        // The image file name is appended to the directory part of the SMS path to give the
	        // full block file path.
	        SMSFilePath.value = SMSFilePath.value.concat(ImgFileName.value);
	        
	        lWriteOffset = DocOffset;
	        lDocSize = DocInfo.m_nDocSize;
	        
	        // size of the recovery header stored in front of the document data
	        lRecoverSize = 965;
	        
	        byte[]	recData = null;
	        
	        try
	        {
	            recData = CPISGeneral.ConvertRecoveryInfoToByteArray( DocInfo, DocDBInfo );
	            
	            if( Array.getLength( recData ) != lRecoverSize )
	            {
	                CPISGeneral.ErrorLog_MT( 3, 
	                        -6001, 
	                        "ISAddDocFromBuffer1_MT", 
	                        "Recovery info data not build properly",
	                        false , null);
	                message = "ISAddDocFromBuffer1_MT : Recovery info data not build properly";
	                throw( new JPISException( -6001, message ) );	
	            }
	        } 
	        catch ( IOException ISExcep )
	        {
	            CPISGeneral.ErrorLog_MT( 3, 
	                    -6012, 
	                    "ISAddDocFromBuffer1_MT", 
	                    "Exception occured while building recovery info data "+ISExcep.getMessage(),
	                    false , null, ISExcep);
	            message = "ISAddDocFromBuffer1_MT : Exception occured while building recovery info data " + ISExcep.getMessage();
	            throw( new JPISException( -6012, message ) );		
	            
	        }
	        catch (NullPointerException e) 
	        {
	            CPISGeneral.ErrorLog_MT( 3, 
	                    -6020, 
	                    "ISAddDocFromBuffer1_MT", 
	                    "Null values while parsing recovery info",
	                    false , null, e);
	            message = "ISAddDocFromBuffer1_MT : Null values while parsing recovery info";
	            throw( new JPISException( -6020, message ) );		
	        }
	        
	        
	        // If the document data has been changed during the operation
	        // then the Error.
	        if( lDocSize != Array.getLength( Buf ) )
	        {
	            CPISGeneral.ErrorLog_MT( 4, 
	                    -7000, 
	                    "ISAddDocFromBuffer1_MT", 
	                    "Size of Buffer to be added has been changed during operation",
	                    false , null);
	            message = "ISAddDocFromBuffer1_MT : Size of Buffer to be added has been changed during operation";
	            throw( new JPISException( -7000, message ) );
	        }
	        
            // Here lWriteOffset still equals DocOffset, because it is only advanced in the
            // CSMSRqstr branch further down.
            if(SMSType > 1) {
                CPISClient cpisClient = CPISClient.get(SMSType);
                
                // Header and image names encode the lowercase cabinet name, the block path and the
                // byte offset. For example, cabinet "Main", path "p", DocOffset 1000 and header
                // size 965 give "main_p_1000" for the header and "main_p_1965" for the image. A
                // null cabinetName fails here with a NullPointerException, which is reported as
                // -1000.
                String strDestDocHeaderFileName =new StringBuilder(cabinetName.toLowerCase()).append("_").append(SMSFilePath.value).append("_").append(lWriteOffset).toString();
                String strDestDocImageFileName =  new StringBuilder(cabinetName.toLowerCase()).append("_").append(SMSFilePath.value).append("_").append(lWriteOffset + lRecoverSize).toString(); 
                String sSMSLabel = SMSLabel.value;
                cpisClient.addDocument(Buf, HomeSite, recData, strDestDocImageFileName, strDestDocHeaderFileName, sSMSLabel, cabinetName, JtsIsrvr, VolumeId, VolBlockId, lDocSize, -1);
                // Returns without touching hRemoteSMS, so no disconnect is needed on this path.
                return;
            }
	        
	        CSMSFileStruct SMSFile = new CSMSFileStruct();				
	        
	        SMSFile.m_nSize = lDocSize;
	        
            // Only "Y", in any case, selects one file per document. Any other value writes into
            // the shared block file.
            boolean oneDocPerPNFile = oneDocumentPerPNFileFlag.value.equalsIgnoreCase("Y");
            
            if( oneDocPerPNFile )
            {
                sFileName = new StringBuilder(SMSFilePath.value).append("_").append(DocInfo.m_nDocIndex).append("_d").toString();
                SMSFile.SetFileAttributes( sFileName, SMSLabel.value, 65536 );
                SMSFile.m_nOffset = 0;
            }
            else
            {
                SMSFile.SetFileAttributes( SMSFilePath.value, SMSLabel.value, 196610 );
                // The document goes after the space reserved for its header at DocOffset.
                lWriteOffset += lRecoverSize;
                SMSFile.m_nOffset = lWriteOffset;
            }
	        
	        //connectToRemoteSMS
	        hRemoteSMS = new CSMSRqstr();
	        
	        ISConnectToRemoteSMS_MT(hRemoteSMS, HomeAdd, HomePort, false, null );
	        
	        // The document is written first. If this write fails, no header is written.
	        Stat = hRemoteSMS.WriteFile( SMSFile, Buf );
	        if ( Stat != 0 )
	        {
	            String mess = new String( hRemoteSMS.m_errStr );
	            mess = mess + " " + SMSFile.m_sFileName;
	            ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);				
	            CPISGeneral.ErrorLog_MT( 1, 
	                    Stat, 
	                    "ISAddDocFromBuffer1_MT/WriteFile", 
	                    mess,
	                    false , null);
	            mess = "ISAddDocFromBuffer1_MT : " + mess;
	            throw( new JPISException( Stat, mess ) );
	        }
	        
            // The per-document header file uses the same name as the document file without the
            // "_d" suffix, at offset 0.
            if( oneDocPerPNFile )
            {
                sFileName = new StringBuilder(SMSFilePath.value).append("_").append(DocInfo.m_nDocIndex).toString();
                SMSFile.m_nOffset = 0;
                SMSFile.m_nSize = lRecoverSize;
                SMSFile.m_sFileName = sFileName;
            }
            else
            {
                // Fills the header gap left at DocOffset in front of the document written above.
                SMSFile.m_nOffset = DocOffset;
                SMSFile.m_nSize = lRecoverSize;
            }
	        
	        Stat = hRemoteSMS.WriteFile( SMSFile, recData );
	        
	        if ( Stat != 0 )
	        {
	            String mess = new String( hRemoteSMS.m_errStr );
	            mess = mess + " " + SMSFile.m_sFileName;
	            ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);								
	            CPISGeneral.ErrorLog_MT( 1, 
	                    Stat, 
	                    "ISAddDocFromBuffer1_MT/WriteFile", 
	                    mess,
	                    false , null);
	            mess = "ISAddDocFromBuffer1_MT : " + mess;
	            throw( new JPISException( Stat, mess ) );
	        }
	        
	        ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);												
	        return;
	    } catch ( Exception e ) {
	        int JtsCode = -1000;
	        CPISGeneral.ErrorLog_MT( -1000, 
	                JtsCode, 
	                "ISAddDocFromBuffer1_MT/Exception", 
	                e.getMessage(),
	                false , null,e);
	        message = "ISAddDocFromBuffer1_MT/Exception : " + e.getMessage();
	        if ( hRemoteSMS != null ) 
	        {
	            ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);												  
	        }
	        throw( new JPISException( JtsCode, message ) );
	        
	    } catch ( Error er ) {
	        int JtsCode = -1000;
	        CPISGeneral.ErrorLog_MT( -1000, 
	                JtsCode, 
	                "ISAddDocFromBuffer1_MT/Error", 
	                er.getMessage(),
	                false , null,er);
	        message = "ISAddDocFromBuffer1_MT/Error : " + er.getMessage();
	        if ( hRemoteSMS != null ) 
	        {
	            ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);												
	        }
	        throw( new JPISException( JtsCode, message ) );
	        
	    }	 
	}

}
