package ISPack;
import ISPack.ISUtil.JPISCabinetName;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;

import Jdts.Client.JtsConnection;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBChar;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;
import NSMS.SMSfOpenMode;
import java.io.OutputStream;

public class CPISDocumentTxn implements JPISErrors, JPISConstants, SMSfOpenMode {
 
   public static long time1,time3,endtime;

	/**
	 * Looks up where a document is stored: site, volume block, offset, size and headers. The
	 * results go into the caller's output holders. It opens its own transaction-server connection
	 * when none is supplied or when JNDI is configured.
	 */
	public static void GetDocattrib_MT(	JtsConnection JtsCon,
										String JtsAddress,
										short PortId,
										String cabinetName,
										short SiteId, 
										short VolumeId,
										int DocIndex,
										String UserIndex,
										JPDBString oSiteName,
										JPDBInteger oVolBlockId,
										JPDBShort oRemotePortId,
										JPDBShort oRemoteSiteId,
										JPDBShort DocHeader,
										JPDBShort VolBlockHeader,
										JPDBString oVolBlockPath,
										JPDBString oRemoteSiteAdd,
										JPDBString Version,
										JPDBShort DiskId, 
										JPDBInteger oDocOnRemoteSite,
										JPDBInteger oDocOffset,
										JPDBInteger oSQLStat,
										JPDBInteger oDocSize ,
										JPDBShort OldVolumeId)
                                                throws JPISException
	{
		
		JtsImgSrvr	JtsIsrvr = null;
		boolean		JtsCloseConFlag = false;
		String		message = null;
		String      ISEncoding = CImageServer.ISEncoding;

		try
		{

		// Every JPISException thrown inside this outer try is caught by the catch(Exception)
		// below. The caller therefore always receives code -1000 with a
		// "GetDocattrib_MT/Exception" prefix, not -6001 or the server code.
		if (JtsCon==null && JtsAddress==null)
		{
			CPISGeneral.ErrorLog_MT(	3, 
						-6001,
						"GetDocattrib_MT",
						"Invalid Socket Handle or Connection parameters to " +
						"connect to Transaction Server.",
						false,
						null);

			message = "GetDocattrib_MT : Invalid Socket Handle or Connection parameters to "
						+ "connect to Transaction Server.";
			throw new JPISException(-6001,message);
		}
		// PortId is a short, so it can never exceed 32767. Only the negative check can reject a
		// value.
		if (PortId < 0 || PortId > 65535)
		{
			CPISGeneral.ErrorLog_MT(	3, 
						-6001,
						"GetDocattrib_MT",
						"Invalid PortId specified.",
						false,
						null);

			message = "GetDocattrib_MT : Invalid PortId  : "+ PortId+"specified .";
			throw new JPISException(-6001,message);
		}
		if(cabinetName == null)
		{
			CPISGeneral.ErrorLog_MT(	3, 
					-6001,
					"GetDocattrib_MT",
					"Invalid cabinet name specified.",
					false,
					null);

			message = "GetDocattrib_MT : Invalid cabinet name  : "+ cabinetName+"specified .";
			throw new JPISException(-6001,message);
		}
                // Stored so that the single-cabinet GetDocInFile_MT overload can read it back
                // through getCabinetName.
                JPISCabinetName.setCabinetName(cabinetName);

		if(VolumeId <= 0)
		{
			CPISGeneral.ErrorLog_MT(	3, 
					-6001,
					"GetDocattrib_MT",
					"Invalid VolumeId specified.",
					false,
					null);

			message = "GetDocattrib_MT : Invalid VolumeId  : "+ VolumeId+"specified .";
			throw new JPISException(-6001,message);
		}
		if(SiteId <= 0)
		{
			CPISGeneral.ErrorLog_MT(	3, 
					-6001,
					"GetDocattrib_MT",
					"Invalid SiteId specified.",
					false,
					null);

			message = "GetDocattrib_MT : Invalid SiteId  : "+ SiteId+"specified .";
			throw new JPISException(-6001,message);
		}
		// A null user index is sent to the server as an empty string.
		if(UserIndex == null)
			UserIndex =new String("");
		if(DocIndex < 0)
		{
			CPISGeneral.ErrorLog_MT(	3, 
					-6001,
					"GetDocattrib_MT",
					"Invalid DocIndex specified.",
					false,
					null);

			message = "GetDocattrib_MT : Invalid DocIndex  : "+ DocIndex+"specified .";
			throw new JPISException(-6001,message);
		}
		if(oSiteName == null)
		{
			CPISGeneral.ErrorLog_MT(	3, 
					-6001,
					"GetDocattrib_MT",
					"Invalid Output Parameter For SiteName:NULL specified.",
					false,
					null);

			message = "GetDocattrib_MT : Invalid Output Parameter For SiteName: "
					  + oSiteName+"specified .";
			throw new JPISException(-6001,message);
		}

		// In JNDI mode both JtsCon and JtsAddress are ignored, and a new connection is always
		// opened from the CImageServer settings.
		if(CImageServer.IsJNDI)
                {
			try
                	{
				JtsIsrvr = new JtsImgSrvr(ISEncoding);
				
				JtsIsrvr.NGOConnectToServer( CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean,CImageServer.ISUrlPackagePrefix,CImageServer.ISPartitionName);
				
				// The flag marks connections opened here. Only those are closed by this method.
				JtsCloseConFlag = true;
			}
			catch (JtsException JtsExcep)
			{
		
				JtsIsrvr = null;
				int JtsCode = JtsExcep.getErrorCode();
				CPISGeneral.ErrorLog_MT(	5, 
						JtsCode,
						"GetDocattrib_MT",
						JtsExcep.errorMsg,
						false,
						null,JtsExcep);

				message = "GetDocattrib_MT : "+ JtsExcep.errorMsg;
				throw new JPISException(JtsCode,message);
			}
                }
                else
		{
			if (JtsCon == null)
			{
				try
				{
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(JtsAddress, PortId, 0);
					JtsCloseConFlag = true;
				}
				catch (JtsException JtsExcep)
				{
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(	5, 
							JtsCode,
							"GetDocattrib_MT",
							JtsExcep.errorMsg,
							false,
							null,JtsExcep);

					message = "GetDocattrib_MT : "+ JtsExcep.errorMsg;
					throw new JPISException(JtsCode,message);
				}
			}
			else
			{
				// This wraps the caller's connection. The flag stays false, so the caller keeps
				// ownership and the connection is not closed here.
				JtsIsrvr=new JtsImgSrvr(JtsCon, ISEncoding);
			}
		}

		try
		{
		  JtsIsrvr.NGOISGetDocument( cabinetName, VolumeId, SiteId, DocIndex,
						UserIndex,oDocOnRemoteSite, oVolBlockId,
						oVolBlockPath, oDocOffset, oDocSize,
						oSiteName, oRemoteSiteId, oRemoteSiteAdd,
						oRemotePortId,Version, DocHeader, VolBlockHeader,
						DiskId,OldVolumeId, oSQLStat);
			// A nonzero oSQLStat means the server rejected the lookup even though no JtsException
			// was raised.
			if (oSQLStat.value != 0)
			{
				CPISGeneral.ErrorLog_MT(	2, 
						oSQLStat.value,
						"GetDocattrib_MT",
						oSQLStat.errorMsg,
						false,
						null);

				// The connection is closed before throwing because the outer handlers close only
				// on the flag and do not otherwise clean up.
				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				message = "GetDocattrib_MT : "+ oSQLStat.errorMsg;
				throw new JPISException(oSQLStat.value,message);
			}

		}
		catch(JtsException Excep)
		{
			int JtsCode = Excep.getErrorCode();
			CPISGeneral.ErrorLog_MT(	5, 
					JtsCode,
					"GetDocattrib_MT",
					Excep.errorMsg,
					false,
					null,Excep);

			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			message = "GetDocattrib_MT : "+ Excep.errorMsg;
			throw new JPISException(JtsCode,message);
		}
			if (JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();

		}// END OF TRY BLOCK
			catch(Exception e)
		{
			// Catches everything, including this method's own JPISExceptions, and rewraps it with
			// code -1000.
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(	-1000, 
						JtsCode,
						"GetDocattrib_MT/Exception",
						e.getMessage(),
						false,
						null,e);

			message = "GetDocattrib_MT/Exception : "+ e.getMessage();
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode,message);
		}
		catch(Error er)
		{
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(	-1000, 
						JtsCode,
						"GetDocattrib_MT/Error",
						er.getMessage(),
						false,
						null,er);

			message = "GetDocattrib_MT/Error : "+ er.getMessage();
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode,message);
		}
	}
	/**
	 * Streams the document body to Buf, reading DocHeader, oDocOffset and oDocSize from the
	 * caller. The cabinet name comes from JPISCabinetName, so it must be set first, as the
	 * overload below does.
	 */
	public static void GetDocInFile_MT(short VolumeId,
										OutputStream Buf,
										JPDBInteger oVolBlockId, 
										JPDBShort oRemotePortId,
										JPDBShort oRemoteSiteId,
										JPDBString oVolBlockPath,
										JPDBString oRemoteSiteAdd,
										JPDBString Version,
										JPDBShort DiskId,
										JPDBInteger oDocOffset,
										JPDBShort DocHeader,
										JPDBInteger oDocSize,
										JPDBShort OldVolumeId,
										int DocIndex) throws JPISException

	{
		// time1 and endtime are static and shared by all calls. Concurrent calls overwrite each
		// other's timings.
		time1=System.currentTimeMillis();

		if (CImageServer.IsDebugLogEnabled) 
	        { 
	            CImageServer.writeImageServerDebugLog(JPISCabinetName.getCabinetName(),
	                                                  "GetDocInFile_MT = After entering GetDocInFile_MT:"+"\r\n\t" + 
	                                                  "<VolumeId>"+VolumeId+"</VolumeId>" + 
	                                                  " <DocIndex>"+DocIndex+"</DocIndex>");
	        } 
		
		String message = null;

		try
		{
			JPISIsIndex IsIndex = new JPISIsIndex();
			IsIndex.m_sVolumeId = VolumeId;
			IsIndex.m_nDocIndex = DocIndex;

			// Adds the header length to the caller's offset holder before the parameter is
			// repointed further down, so the caller sees the adjusted offset. ReadSize is taken
			// from the caller's oDocSize for the same reason: both must be read before the
			// reassignments.
			oDocOffset.value += DocHeader.value;
			int ReadSize = oDocSize.value;

				JtsImgSrvr JtsIsrvr = null;
				boolean		JtsCloseConFlag = false;
				String	ISEncoding= CImageServer.ISEncoding;

				JPDBString siteName = new JPDBString();

 				JPDBShort homeSite=new JPDBShort();
				JPDBString volumeName = new JPDBString();
				JPDBShort volBlockSize=new JPDBShort();
				JPDBChar repType = new JPDBChar();
				JPDBString  volBlockPath  = new JPDBString();
				JPDBChar volEncrFlag=new JPDBChar();
				JPDBString encrKey=new JPDBString();

				JPDBString passwordAlgorithm=new JPDBString();
				JPDBString oEncrServiceClass=new JPDBString();


				JPDBString oneDocumentPerPNFileFlag = new JPDBString();
				JPDBString oneFormat = new JPDBString();

				String cabinetName = JPISCabinetName.getCabinetName();

				// This instance is never connected or closed in this method.
				JtsIsrvr = new JtsImgSrvr(ISEncoding);

			JPDBInteger oDocOnRemoteSite = new JPDBInteger();
			// From here the output parameters are pointed at new holders, so anything filled in
			// later stays local to this method and never reaches the caller's objects.
			oVolBlockId		=  new JPDBInteger();
		 	oVolBlockPath	= new JPDBString();
		 	oDocOffset	= new JPDBInteger();
		 	oDocSize	= new JPDBInteger();
		 	JPDBInteger oSQLStat = new JPDBInteger();

			
		 	oRemoteSiteId	= new JPDBShort();
		 	oRemotePortId	= new JPDBShort();
		 	oRemoteSiteAdd	= new JPDBString();

			
			IsIndex.m_sVolumeId = VolumeId;
			IsIndex.m_nDocIndex = DocIndex;

			Version			= new JPDBString();
				 	DocHeader		= new JPDBShort();
					JPDBShort VolBlockHeader = new JPDBShort();
					DiskId			= new JPDBShort();
					OldVolumeId		= new JPDBShort();                                                  

					JPDBShort oSMSType				= new JPDBShort();
					JPDBChar oIsEncrypt		= new JPDBChar() ;
					JPDBInteger oActualDocSize		= new JPDBInteger();
					JPDBString oFileExt		= new JPDBString();
					JPDBString oFileType	= new JPDBString();
					JPDBString createdDate	= new JPDBString();
                                        JPDBString oSiteName      = new JPDBString();

				time3=System.currentTimeMillis();
						
			// Volume attributes supply oneFormat, which decides whether the document location is
			// fetched again below.
			JtsIsrvr.NGOISGetVolumeAttributes(cabinetName,VolumeId,
				homeSite,siteName,volumeName,
				volBlockSize,repType,volBlockPath,oSQLStat,
				volEncrFlag,passwordAlgorithm,encrKey,
				oEncrServiceClass,oneDocumentPerPNFileFlag,oneFormat);



				// The document location is looked up again only when the volume reports oneFormat
				// "Y". In every other case the call below gets the holders exactly as they were
				// created above.
				if(oneFormat.value.equals("Y"))	
				{
				JtsIsrvr.NGOISGetDocument(cabinetName,VolumeId,oRemoteSiteId.value,DocIndex,
					"0",oDocOnRemoteSite,oVolBlockId,
					oVolBlockPath,oDocOffset,oDocSize,
					oSiteName,oRemoteSiteId,oRemoteSiteAdd,
					oRemotePortId,Version,DocHeader,VolBlockHeader,
					DiskId,OldVolumeId,oSQLStat,oSMSType,oIsEncrypt,
					oActualDocSize,oFileExt,oFileType,createdDate);
				}
										

			// The offset passed here comes from the holder reassigned above, not from the
			// header-adjusted offset computed earlier.
			CPISIOInterface.ISGetRemoteDocInFile_MT(IsIndex, oRemoteSiteId.value,
									oRemoteSiteAdd.value, oRemotePortId.value,
									oVolBlockId.value, oVolBlockPath.value,
									ReadSize,(int) oDocOffset.value,
									Buf,OldVolumeId.value,DiskId.value,Version.value,
									oneFormat.value,createdDate.value);
			endtime=System.currentTimeMillis();

			if(CImageServer.ISPACKTIMELOG)
			{
				// Both figures are endtime minus time1, so the log shows the same number twice.
				String TimeMessage = "Time taken by DocIndex: "+DocIndex+" in GetDocInFile_MT"+
									 "\t\t"+"" + (endtime-time1)+"\t"+"Total Time : "+(endtime-time1);		
					
				CPISGeneral.ErrorLog_MT(	0, 
								0,"GetDocInFile_MT",TimeMessage,
								false,null);
			}

			if (CImageServer.IsDebugLogEnabled) 
		        { 
		            CImageServer.writeImageServerDebugLog(JPISCabinetName.getCabinetName(),
		                                                  "GetDocInFile_MT = Before returning from GetDocInFile_MT:"+"\r\n\t" + 
		                                                  "<VolumeId>"+VolumeId+"</VolumeId>" + 
		                                                  " <DocIndex>"+DocIndex+"</DocIndex>");
		        
		        } 
		}
		catch(Exception e)
		{
			// Errors from the remote read are rewrapped with code -1000. Their original code
			// survives only in the log.
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(	-1000, 
						JtsCode,
						"GetDocInFile_MT/Exception",
						e.getMessage(),
						false,
						null,e);

			message = "GetDocInFile_MT/Exception : "+ e.getMessage();
			throw new JPISException(JtsCode,message);
		}
		catch(Error er)
		{
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(	-1000, 
						JtsCode,
						"GetDocInFile_MT/Error",
						er.getMessage(),
						false,
						null,er);

			message = "GetDocInFile_MT/Error : "+ er.getMessage();
			throw new JPISException(JtsCode,message);
		}
	}

/**
 * Overload that sets the cabinet name and then delegates. Use it when the cabinet name has not yet
 * been stored for this call path.
 */
public static void GetDocInFile_MT(short VolumeId,
									OutputStream Buf,
									JPDBInteger oVolBlockId, 
									JPDBShort oRemotePortId,
									JPDBShort oRemoteSiteId,
									JPDBString oVolBlockPath,
									JPDBString oRemoteSiteAdd,
									JPDBString Version,
									JPDBShort DiskId,
									JPDBInteger oDocOffset,
									JPDBShort DocHeader,
									JPDBInteger oDocSize,
									JPDBShort OldVolumeId,
									int DocIndex,
									String cabinetName) throws JPISException

	{
		time1=System.currentTimeMillis();
		
		if (CImageServer.IsDebugLogEnabled) 
	        { 
	            CImageServer.writeImageServerDebugLog(cabinetName,
	                                                  "GetDocInFile_MT = After entering GetDocInFile_MT:"+"\r\n\t" + 
	                                                  "<VolumeId>"+VolumeId+"</VolumeId>" + 
	                                                  " <DocIndex>"+DocIndex+"</DocIndex>");
	        } 
		
		String message = null;

		try
		{
			/*
			 * Checking the cabinet name to validate for getting cabinetName
			 */
			
			if (cabinetName == null)
			{
				CPISGeneral.ErrorLog_MT(	3, -6001,"DeleteDoc_MT",
	                    "Invalid cabinetName specified",false,null);

				message = "DeleteDoc_MT : Invalid cabinetName  : "+cabinetName + " specified.";
				throw new JPISException(-6001,message);
			}
			
			JPISCabinetName.setCabinetName(cabinetName);
			
			// Any JPISException from the delegate, already coded -1000, is caught below and
			// wrapped again. The message then carries the "GetDocInFile_MT/Exception" prefix
			// twice.
			GetDocInFile_MT(VolumeId,
							Buf,
							oVolBlockId, 
							oRemotePortId,
							oRemoteSiteId,
							oVolBlockPath,
							oRemoteSiteAdd,
							Version,
							DiskId,
							oDocOffset,
							DocHeader,
							oDocSize,
							OldVolumeId,
							DocIndex);
		}
		catch(Exception e)
		{
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(	-1000, 
						JtsCode,
						"GetDocInFile_MT/Exception",
						e.getMessage(),
						false,
						null,e);

			message = "GetDocInFile_MT/Exception : "+ e.getMessage();
			throw new JPISException(JtsCode,message);
		}
		catch(Error er)
		{
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(	-1000, 
						JtsCode,
						"GetDocInFile_MT/Error",
						er.getMessage(),
						false,
						null,er);

			message = "GetDocInFile_MT/Error : "+ er.getMessage();
			throw new JPISException(JtsCode,message);
		}
	}

 }
