package ISPack;

import ISPack.ISUtil.JPDBRecoverDocData;
import ISPack.ISUtil.JPISBoolean;
import ISPack.ISUtil.JPISCabinetName;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISDocRepStat;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;
import ISPack.ISUtil.JPISRecoverDoc;
import ISPack.ISUtil.JPISRecoverVolBlock;

import Jdts.Client.JtsConnection;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBChar;
import Jdts.DataObject.JPDBISSite;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;
import NSMS.SMSfOpenMode;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.UUID;
import java.util.Vector;

/**
 * Adds documents to image-server volumes: records each document through the transaction server,
 * writes its bytes to the storage server of the volume's home site, and then replicates it to the
 * volume's other sites.
 */
public class CPISDocumentTxn implements JPISErrors,JPISConstants,SMSfOpenMode
{

	/**
	 * Timestamps of the stages of the last AddDocument1_MT call. They are static and shared by all
	 * threads, so concurrent calls overwrite each other's values in the timing log.
	 */
	public static long time1=0;
	public static long time2=0;
	public static long time3=0;
	public static long time4=0;
	public static long time5=0;
	public static long time6=0;
	public static long endtime=0;
	
	/**
	 * Most attempts AddDocumentRename_MT makes; only error -10156 is retried.
	 */
	private static int NO_OF_RETRYS=5;

	/**
	 * Validates the input, opens or wraps a transaction-server connection, encrypts the file if
	 * the volume asks for it, registers the document, creating a new volume block when the server
	 * reports one is needed, and writes the bytes to the storage server. For any volume whose
	 * replicate type is not 'L' it then replicates to every site of the volume. The document index
	 * is returned through NewIsIndex. A connection this method opened is closed before it returns
	 * or throws; a connection passed in JtsCon is only wrapped and is left open.
	 */
	public static void AddDocument1_MT(JtsConnection JtsCon,String JtsAddress,short PortId,String cabinetName,short VolumeId,String FileName,JPDBRecoverDocData oDocDBData,String UserIndex,JPISIsIndex NewIsIndex,String tranFlag)
	throws JPISException
	{
		time1=System.currentTimeMillis();
		if(CImageServer.IsDebugLogEnabled){
		  CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = After entering AddDocument_MT:\r\n\t<VolumeId>" + VolumeId 
																							 + "</VolumeId> <FileName>" + FileName + "</FileName>");
		}
		int vSize=0;
		int lVolBlockId=-1;
		Vector vSiteList = new Vector();
		Vector vVolReplicas=new Vector();
		JtsImgSrvr JtsIsrvr=null;
		boolean JtsCloseConFlag=false;
		String message=null;
		Hashtable	VolumeSitesLocal=new Hashtable();
		String  ISEncoding = CImageServer.ISEncoding;
		String SecretWordAlgorithm = null;
		String EncrKey = null;
		String EFileName = null;
		StringBuilder EFileDir = null;
		String EncrServiceClass = null;
		String FileExt="";

		try{

		//Validating the parameters passed before moving further

		if(JtsCon==null && JtsAddress==null)
		{
			CPISGeneral.ErrorLog_MT(3,-6001,"AddDocument_MT","Invalid Socket Handle or Connection parameters to connect to Transaction Server.",false,null);
			message="AddDocument_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
			throw new JPISException(-6001,message);
		}
		if(PortId<0 || PortId>65535)
		{
			CPISGeneral.ErrorLog_MT(3,-6001,"AddDocument_MT","Invalid PortId specified.",false,null);
			message="AddDocument_MT : Invalid PortId"+":"+" "+PortId+" specified.";
			throw new JPISException(-6001,message);
		}
		if(cabinetName==null)
		{
			CPISGeneral.ErrorLog_MT(3,-6001,"AddDocument_MT","Invalid cabinet name specified.",false,null);
			message="AddDocument_MT : Invalid Cabinet Name"+":"+" "+cabinetName+" specified.";
			throw new JPISException(-6001,message);
		}
		// The cabinet name is recorded here, before the remaining checks, so later work runs
		// against this cabinet.
		JPISCabinetName.setCabinetName(cabinetName);
		if(VolumeId<=0)
		{
			CPISGeneral.ErrorLog_MT(3,-6001,"AddDocument_MT","Invalid VolumeId specified.",false,null);
			message="AddDocument_MT : Invalid Volume ID"+":"+" "+VolumeId+" specified.";
			throw new JPISException(-6001,message);
		}
		// A null user index is treated as an empty string from here on.
		if(UserIndex==null)
			UserIndex=new String("");
		if((FileName==null))
		{
			CPISGeneral.ErrorLog_MT(3,-6001,"AddDocument_MT","Invalid Filename specified.",false,null);
			message="AddDocument_MT : Invalid File Name"+":"+" "+FileName+" specified.";
			throw new JPISException(-6001,message);
		}
    if(NewIsIndex==null)
		{
			CPISGeneral.ErrorLog_MT(3,-6001,"AddDocument_MT","Invalid Output Parameter For NewIsIndex:NULL specified.",false,null);
			message="AddDocument_MT : Invalid Output Parameter For NewIsIndex"+":"+" "+NewIsIndex+" specified.";
			throw new JPISException(-6001,message);
		}
		
		//Checking the input file and its size
		if(CImageServer.IsDebugLogEnabled){
		  CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = Before opening document file:\r\n\t<VolumeId>" + VolumeId 
																							 + "</VolumeId> <FileName>" + FileName + "</FileName>");
		}      

		// Size sent to the server as an int. It holds the clamped size of the original file,
		// whether or not the volume is encrypted.
		int OrgDocSize=0;
		try
		{
			File hFile = new File(FileName);
			boolean fileFlag = hFile.isFile();
			if(!fileFlag)
			{
				CPISGeneral.ErrorLog_MT(4,-6004,"AddDocument_MT","Specified file "+FileName+" not found.",false,null);
				message="AddDocument_MT : Specified File"+":"+" "+FileName+" not found.";
				throw new JPISException(-6004,message);
			}

			long OrgActualDocSize = hFile.length();
			if(OrgActualDocSize > CImageServer.MaximumFileSize){
				CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Invalid Size of Document : " + OrgActualDocSize + " specified for the specified file : " + FileName + ".", false, null);
				message = "AddDocument_MT : Document Size Exceeded" + "for the specified file : " + FileName + ".";
				throw new JPISException(-6001, message);
			}
			// Sizes above 1677721600 bytes (1600 x 1048576, i.e. 1600 MB) are capped at that value
			// so the int cast cannot overflow. For example, a 2 GB file that passes the
			// MaximumFileSize check is still reported as 1677721600.
			if(OrgActualDocSize > 1677721600){
				OrgDocSize = 1677721600;   //if file size greater than 1600 MB,going with Max Limit
			}
			else{
				OrgDocSize = (int)OrgActualDocSize;
			}
			
			// Zero-byte files are rejected. File.length() also returns 0 when the size cannot be
			// read.
			if(OrgDocSize == 0)
			{
				CPISGeneral.ErrorLog_MT(4, -7000, "AddDocument_MT", "Unable to find the size of source file." + FileName, false, null);
				message = "AddDocument_MT : Unable to find the size of source file : " + FileName;
				throw new JPISException(-7000, message);
			}
		}
		catch(NullPointerException Excep)
		{
			CPISGeneral.ErrorLog_MT(3,-6001,"AddDocument_MT","FileName cannot be NULL.",false,null,Excep);
			message="AddDocument_MT : FileName cannot be NULL.";
			throw new JPISException(-6001,message);
		}
		catch(SecurityException Excep)
		{
			String Message=Excep.getMessage();
			CPISGeneral.ErrorLog_MT(4,-7000,"AddDocument_MT",Message,false,null,Excep);
			message="AddDocument_MT : "+Message;
			throw new JPISException(-7000,message);
		}
		time2=System.currentTimeMillis();

		//Opening a connection to JTS
		if(CImageServer.IsDebugLogEnabled){
		  CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = Before connecting JTS:\r\n\t<VolumeId>" + VolumeId 
																							 + "</VolumeId> <FileName>" + FileName + "</FileName>");
		}
		
		//Create the JTS connection depending upon whether an existing connection is specified or not.
		//Create JTS Connection using JNDI if IsJNDI=true
		if(CImageServer.IsJNDI){
		  try{
		  	JtsIsrvr=new JtsImgSrvr(ISEncoding);
				JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL,CImageServer.ISJndiContextFactory,CImageServer.ISLookupBean,CImageServer.ISUrlPackagePrefix,CImageServer.ISPartitionName);
				JtsCloseConFlag=true;
	    }
		  catch(JtsException JtsExcep)
		  {
			JtsIsrvr=null;
			int JtsCode=JtsExcep.getErrorCode();
      if(CImageServer.IsDebugLogEnabled){
	  		CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = JTS Connection(IsJNDI) failed:\r\n\t<VolumeId>" + VolumeId 
																								 + "</VolumeId> <FileName>" + FileName + "</FileName> <JtsCode>" 
																								 + JtsCode + "</JtsCode>");
      }																							 
			message="AddDocument_MT : "+JtsExcep.errorMsg;
			CPISGeneral.ErrorLog_MT(5,JtsCode,"AddDocument_MT",JtsExcep.errorMsg,false,null,JtsExcep);
			throw new JPISException(JtsCode,message);
		  }//end of JtsException catch
		}//end of if for IsJNDI
		else if(JtsCon==null)
		{
			try
			{
				//Creating a connection with the given JtsAddress and connection parameters
				JtsIsrvr=new JtsImgSrvr(ISEncoding);
				JtsIsrvr.NGOConnectToServer(JtsAddress,PortId,0);
				JtsCloseConFlag=true;
			}
			catch(JtsException JtsExcep)
			{
				JtsIsrvr=null;
				int JtsCode=JtsExcep.getErrorCode();
        if(CImageServer.IsDebugLogEnabled){
	  		CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = JTS Connection failed:\r\n\t<VolumeId>" + VolumeId 
																								 + "</VolumeId> <FileName>" + FileName + "</FileName> <JtsCode>" 
																								 + JtsCode + "</JtsCode>");
        }																							 
				message="AddDocument_MT : "+JtsExcep.errorMsg;
				CPISGeneral.ErrorLog_MT(5,JtsCode,"AddDocument_MT",JtsExcep.errorMsg,false,null,JtsExcep);
				throw new JPISException(JtsCode,message);
			}//end of JtsException catch
		}//end of else
		else
		{
			// Only an existing connection is wrapped here. JtsCloseConFlag stays false, so this
			// method never closes it.
			JtsIsrvr=new JtsImgSrvr(JtsCon,ISEncoding);
		}//end of else
	    if(CImageServer.IsDebugLogEnabled){
	      CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = After connecting JTS and before NGOISAddDocument call:\r\n\t<VolumeId>" + VolumeId 
																							 + "</VolumeId> <FileName>" + FileName + "</FileName>");
    }																					 
		JPDBShort oHomeSite=new JPDBShort();
		JPDBString oVolumeName=new JPDBString();
		JPDBShort oVolBlockSize=new JPDBShort();
		JPDBString oVolBlockPath=new JPDBString();
		JPDBInteger oSQLStat=new JPDBInteger();
		JPDBString oSiteName=new JPDBString();
		JPDBChar oRepType=new JPDBChar();
		JPDBChar oVolEncrFlag = new JPDBChar();
		JPDBString oEncrSecret = new JPDBString();
		JPDBString oSecretWordAlgorithm = new JPDBString();
		JPDBString oEncrServiceClass = new JPDBString(); 
		JPDBString oneDocumentPerPNFileFlag=new JPDBString();
		JPDBString oneFormat = new JPDBString();
		JPDBString createdDate = new JPDBString();
		char VolEncrFlag='N';
		//Retrieving the volume attributes by calling remote method on the JtsImgSrvr
		try
		{
			// Besides the volume details, this call returns the encryption flag, the algorithm,
			// the key and the optional custom encryption class, which decide whether and how the
			// file is encrypted.
			JtsIsrvr.NGOISGetVolumeAttributes(cabinetName,VolumeId,oHomeSite,oSiteName,oVolumeName,oVolBlockSize,oRepType,oVolBlockPath,oSQLStat,oVolEncrFlag,oSecretWordAlgorithm,oEncrSecret,oEncrServiceClass,oneDocumentPerPNFileFlag,oneFormat);
			if(oSQLStat.value!=0)
			{
				CPISGeneral.ErrorLog_MT(2,oSQLStat.value,"AddDocument_MT",oSQLStat.errorMsg,false,null);
				message=" AddDocument_MT : "+oSQLStat.errorMsg;
				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				throw new JPISException(oSQLStat.value,message);
			}	
			VolEncrFlag = oVolEncrFlag.value;
			EncrKey = oEncrSecret.value;
			SecretWordAlgorithm = oSecretWordAlgorithm.value;
			EncrServiceClass = oEncrServiceClass.value;
		}
		catch(JtsException Excep)
		{
			int JtsCode=Excep.getErrorCode();
			CPISGeneral.ErrorLog_MT(5,JtsCode,"AddDocument_MT",Excep.errorMsg,false,null,Excep);
			message=" AddDocument_MT : "+Excep.errorMsg;
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode,message);
		}
		

		// DocSize is the size actually stored. It equals OrgDocSize unless the volume is
		// encrypted, in which case it becomes the size of the encrypted copy.
		int DocSize=OrgDocSize;
		if(VolEncrFlag == 'Y'){

			// A fresh directory under the cache for each call keeps concurrent calls that add
			// files with the same base name from writing the same encrypted file.
			String uniqueDocPath = "abc_"+UUID.randomUUID()+System.nanoTime(); 
			EFileDir = new StringBuilder();
			EFileDir.append(CImageServer.CacheDir.getAbsolutePath()).append(System.getProperty("file.separator")).append(uniqueDocPath);
			File dir = new File(new StringBuilder().append(CImageServer.CacheDir.getAbsolutePath()).append(System.getProperty("file.separator")).append(uniqueDocPath).toString());
			if (!dir.exists()) {
				dir.mkdirs();
			}
			// Base name of the source file. With no separator in the path, lastIndexOf gives -1,
			// so the whole name is kept.
			String tmpFile = FileName.substring(FileName.lastIndexOf(System.getProperty("file.separator")) + 1);
			EFileName = new StringBuilder().append(CImageServer.CacheDir.getAbsolutePath()).append(System.getProperty("file.separator")).append(uniqueDocPath).append(System.getProperty("file.separator")).append(tmpFile).toString();
			try{
				// A configured service class takes precedence over the built-in EncryptDoc_MT. It
				// has to implement ISEncryptionService and have a no-argument constructor.
				if(EncrServiceClass != null && !"".equals(EncrServiceClass)){
					try{
						Class customEncryClass = Class.forName(EncrServiceClass);
						ISEncryptionService obj = (ISEncryptionService)customEncryClass.newInstance(); 
						obj.encryptDoc(FileName, EFileName, UserIndex);
					}
					catch (ClassNotFoundException cnfe) {
						CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Custom Encrypted Class not found.", false, null,cnfe);
						message = "AddDocument_MT : Custom Encrypted Class not found.";
							throw new JPISException(-6001,message);
					} catch (IllegalAccessException iae) {
						CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Not able to access Custom Encryption.", false, null,iae);
						message = "AddDocument_MT : Not able to access Custom Encryption.";
							throw new JPISException(-6001,message);
					} catch (IllegalArgumentException iaex){
						CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Illegal argument in custom encryption method.", false, null,iaex);
						message = "AddDocument_MT : Illegal argument in custom encryption method.";
							throw new JPISException(-6001,message);
					} catch (Exception e) {
						String Message = e.getMessage();
						CPISGeneral.ErrorLog_MT(4, -7000, "AddDocument_MT", Message, false, null,e);
						message = "AddDocument_MT : " + Message;
						throw new JPISException(-7000,message);
					}
				}
				else{
					CPISSecureTxn.EncryptDoc_MT(FileName,SecretWordAlgorithm,EncrKey,EFileName);
				}
			} catch (JPISException ISExcep){
				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				throw ISExcep;
			}
			try{
					File hFile = new File(EFileName);
					boolean fileFlag = hFile.isFile();
					if(!fileFlag)
					{
						CPISGeneral.ErrorLog_MT(4,-6004,"AddDocument_MT","Specified Encrypted file "+EFileName+" not found.",false,null);
						message="AddDocument_MT : Specified Encrypted File"+":"+" "+EFileName+" not found.";
						throw new JPISException(-6004,message);
					}
					
					// The encrypted copy may differ in size from the original, so its size is
					// measured again. Unlike the original file, it is not clamped to the 1600 MB
					// cap.
					DocSize = (int)hFile.length();
					if(DocSize == 0){
						CPISGeneral.ErrorLog_MT(4, -7000, "AddDocument_MT", "Unable to find the size of Encrypted file." + EFileName, false, null);
						message = "AddDocument_MT : Unable to find the size of Encrypted file : " + EFileName;
						throw new JPISException(-7000, message);
					}
			}catch(NullPointerException Excep)
			{
				CPISGeneral.ErrorLog_MT(3,-6001,"AddDocument_MT","Encrypted FileName cannot be NULL.",false,null,Excep);
				message="AddDocument_MT : Encrypted FileName cannot be NULL.";
				throw new JPISException(-6001,message);
			}
			catch(SecurityException Excep)
			{
				String Message=Excep.getMessage();
				CPISGeneral.ErrorLog_MT(4,-7000,"AddDocument_MT",Message,false,null,Excep);
				message="AddDocument_MT : "+Message;
				throw new JPISException(-7000,message);
			}
		}//End of if(VolEncrFlag == 'Y')
		// Holders are recreated so the add call fills empty objects instead of values left over
		// from the volume-attribute lookup.
		JPISRecoverVolBlock oBlockRecInfo=new JPISRecoverVolBlock();
		JPISRecoverDoc oDocRecInfo=new JPISRecoverDoc();
		oSQLStat=new JPDBInteger();
		JPDBInteger oDocIndex=new JPDBInteger();
		JPDBInteger oVolBlockId=new JPDBInteger();
		oVolBlockPath=new JPDBString();
		JPDBInteger oDocOffset=new JPDBInteger();
		oVolumeName=new JPDBString();
		oVolBlockSize=new JPDBShort();
		JPDBChar oReplicateType=new JPDBChar();
		oHomeSite=new JPDBShort();
		JPDBString oHomeAdd=new JPDBString();
		JPDBShort oHomePort=new JPDBShort();
		JPDBShort oSMSType=new JPDBShort();
		JPDBString oFileType = new JPDBString();
		
		time3=System.currentTimeMillis();

		// Separate Extension from File Name (with full absolute path) for use in calling JTS 
		int fileExtPos = FileName.lastIndexOf(".");
		if(fileExtPos > -1) 
			FileExt = FileName.substring(fileExtPos+1).trim();
		
		try{
			//Adding the document 
			JtsIsrvr.NGOISAddDocument(cabinetName,VolumeId,DocSize,UserIndex,oDocIndex,oVolBlockId,oVolBlockPath,oDocOffset,oVolumeName,oVolBlockSize,oReplicateType,oHomeSite,oHomeAdd,oHomePort,oSQLStat, tranFlag, oSMSType, OrgDocSize,VolEncrFlag,FileExt,oFileType,createdDate);
			// 60040 is not a failure. It means the current volume block is full and a new one must
			// be created before the add is repeated.
			if(oSQLStat.value!=0 && oSQLStat.value!=60040)
			{
			  if(CImageServer.IsDebugLogEnabled){
	    	  CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = NGOISAddDocument failed:\r\n\t<VolumeId>" + VolumeId 
																								   + "</VolumeId> <FileName>" + FileName + "</FileName> <SQLStat>" 
																								   + oSQLStat.value + "</SQLStat>");
			  }																								   
				CPISGeneral.ErrorLog_MT(2,oSQLStat.value,"AddDocument_MT/NGOISAddDocument",oSQLStat.errorMsg,false,null);
				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				message="AddDocument_MT/NGOISAddDocument : "+oSQLStat.errorMsg;
				throw new JPISException(oSQLStat.value,message);
			}
		}
		catch(JtsException Excep)
		{
			int JtsCode=Excep.getErrorCode();
			if(CImageServer.IsDebugLogEnabled){
			  CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = NGOISAddDocument failed:\r\n\t<VolumeId>" + VolumeId 
																						   + "</VolumeId> <FileName>" + FileName + "</FileName> <JtsCode>" 
																						   + oSQLStat.value + "</JtsCode>");
			}																						   
			CPISGeneral.ErrorLog_MT(5,JtsCode,"AddDocument_MT/NGOISAddDocument",Excep.errorMsg,false,null,Excep);
			message="AddDocument_MT/NGOISAddDocument : "+Excep.errorMsg;
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode,message);
		}
		time4=System.currentTimeMillis();
	  if(CImageServer.IsDebugLogEnabled){
      CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = After NGOISAddDocument:\r\n\t<VolumeId>" + VolumeId 
																							 + "</VolumeId> <FileName>" + FileName + "</FileName>" 
																							 + " <DocOffset>" + oDocOffset.value + "</DocOffset>" 
																							 + " <DocIndex>"  + oDocIndex.value + "</DocIndex>" 
																							 + " <VolBlockId>" + oVolBlockId.value + "</VolBlockId>");
    }																					 	
		lVolBlockId=oVolBlockId.value;
		/*Verifying whether a new volblock needs to be created.If yes then the volblock is created on the SMS
		of the home site and the addition of this document is repeated */
		String Version="4.0";
		if(oSQLStat.value==60040)
		{
		  if(CImageServer.IsDebugLogEnabled){
		    CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = In CreateVolBlock:\r\n\t<VolumeId>" + VolumeId 
																								   + "</VolumeId> <FileName>" + FileName + "</FileName>");
		  }																								   
			// Repeats until the server stops asking for another volume block. Each pass creates
			// one block and retries the add against it.
			do
			{   
				oBlockRecInfo.m_sHomeSite=oHomeSite.value;
				oBlockRecInfo.m_strDefVolumePath=oVolBlockPath.value;
				oBlockRecInfo.m_strVolumeName=oVolumeName.value;
				oBlockRecInfo.m_sVolBlockSize=oVolBlockSize.value;
				oBlockRecInfo.m_cReplicateType=oReplicateType.value;
				oBlockRecInfo.m_strVolBlockPath=oVolBlockPath.value;

				boolean BError = false;
				short port = 0;
				String tempstr1 = "";
				String tempstr2 = "";
				try
				{
					//Creating a create volblock request to DT
					tempstr1 = CImageServer.readIniForSMS("SMSIp", oHomeSite.value, cabinetName);
					tempstr2 = CImageServer.readIniForSMS("SMSPort", oHomeSite.value, cabinetName);

					try
					{
						// Short.parseShort rejects ports above 32767 and anything non-numeric.
						// BError then sends the request to the home address the server returned.
						port = Short.parseShort(tempstr2);
					}
					catch (NumberFormatException e)
					{
						BError = true;
					}


                    if(CImageServer.IsDebugLogEnabled){
					  CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = Before ISCreateIntermediateVolBlock_MT:\r\n\t<VolumeId>" + VolumeId 
																									 + "</VolumeId> <FileName>" + FileName + "</FileName>");
                    }																							

					// Storage-server IP and port from the ini file override the server's home
					// address only when both are present and the port parses.
					if (!tempstr1.equalsIgnoreCase("") && !tempstr2.equalsIgnoreCase("") && !BError)
					{
						CPISGeneral.ErrorLog(6, 0, "RegisterConnection", "Connecting to SMS using IP:" + tempstr1 + ": Port :" + port + ":");
						CPISIOInterface.ISCreateIntermediateVolBlock_MT(VolumeId,oHomeSite.value,oBlockRecInfo,tempstr1,port,oVolBlockId.value,Version);

					}
					else
					{
						CPISIOInterface.ISCreateIntermediateVolBlock_MT(VolumeId,oHomeSite.value,oBlockRecInfo,oHomeAdd.value,oHomePort.value,oVolBlockId.value,Version,cabinetName,oSMSType.value,JtsIsrvr); 
				    }
				    if(CImageServer.IsDebugLogEnabled){
				      CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = After ISCreateIntermediateVolBlock_MT:\r\n\t<VolumeId>" + VolumeId 
																									   + "</VolumeId> <FileName>" + FileName + "</FileName>" 
																									   + " <VolBlockId>" + oVolBlockId.value + "</VolBlockId>");
				    }																								   
				}
				catch(JPISException ISExcep)
				{
					int ErrCode=ISExcep.m_nError;
          if(CImageServer.IsDebugLogEnabled){
		  	  CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = ISCreateIntermediateVolBlock_MT failed:\r\n\t<VolumeId>" 
																									+ VolumeId + "</VolumeId> <FileName>" + FileName 
																									+ "</FileName> <ErrorCode>" + ErrCode + "</ErrorCode>");
          }																							
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					throw ISExcep;
				}//end of ISException catch
				lVolBlockId=oVolBlockId.value;
				// A new holder is used for the retried add so that the id returned for it is not
				// confused with the block just created.
				oVolBlockId=new JPDBInteger();
				
				try
				{
					//after creating the VolBlock the document is added again
					JtsIsrvr.NGOISAddDocWithVolBlockCreation(cabinetName,VolumeId,DocSize,UserIndex,lVolBlockId,oDocIndex,oVolBlockId,oVolBlockPath,oDocOffset,oVolumeName,oVolBlockSize,oReplicateType,oHomeSite,oHomeAdd,oHomePort,oSQLStat, tranFlag, OrgDocSize,VolEncrFlag);
					// From here, lVolBlockId holds the block the document was placed in, which
					// later SMS writes use.
					lVolBlockId=oVolBlockId.value;
					if(oSQLStat.value!=0 && oSQLStat.value!=60040)
					{
            if(CImageServer.IsDebugLogEnabled){
	  			  CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = NGOISAddDocWithVolBlockCreation failed:\r\n\t<VolumeId>" + VolumeId 
																									  + "</VolumeId> <FileName>" + FileName + "</FileName> <SQLStat>" 
																									  + oSQLStat.value + "</SQLStat>");
            }																							  
						CPISGeneral.ErrorLog_MT(2,oSQLStat.value,"AddDocument_MT/NGOISAddDocWithVolBlockCreation",oSQLStat.errorMsg,false,null);
						if(JtsCloseConFlag)
							JtsIsrvr.NGOCloseConnection();
						message="AddDocument_MT/NGOISAddDocWithVolBlockCreation : "+oSQLStat.errorMsg;
						throw new JPISException(oSQLStat.value,message);
					}
				}
				catch(JtsException Excep)
				{
					int JtsCode=Excep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5,JtsCode,"AddDocument_MT/NGOISAddDocWithVolBlockCreation",Excep.errorMsg,false,null,Excep);		
		  	  if(CImageServer.IsDebugLogEnabled){
	  			CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = NGOISAddDocWithVolBlockCreation failed Deleting VolBlock:\r\n\t<VolumeId>" + VolumeId 
																									  + "</VolumeId> <FileName>" + FileName + "</FileName> <JtsCode>" 
																									  + JtsCode + "</JtsCode>");
          }                                                                            
					// If the retried add fails, the volume block just created is deleted so that
					// no block is left without a record. A failure of that delete is only logged,
					// and the original transaction-server error is what gets thrown.
					try
					{
						if (!tempstr1.equalsIgnoreCase("") && !tempstr2.equalsIgnoreCase("") && !BError)
						{
							CPISGeneral.ErrorLog(6, 0, "RegisterConnection", "Connecting to SMS using IP:" + tempstr1 + ": Port :" + port + ":");
							CPISIOInterface.ISDeleteVolBlock_MT(VolumeId,oHomeSite.value,lVolBlockId,oVolBlockPath.value,tempstr1,port,(short)-1,(short)-1,Version);

						}
						else
						{
							CPISIOInterface.ISDeleteVolBlock_MT(VolumeId,oHomeSite.value,lVolBlockId,oVolBlockPath.value,oHomeAdd.value,oHomePort.value,(short)-1,(short)-1,Version);
						}
					}
					catch(JPISException ISExcep)
					{
						CPISGeneral.ErrorLog_MT(1,ISExcep.m_nError,"AddDocument_MT/DeleteVolume_MT","ISDeleteVolBlock failed for VolBlockId = "+oVolBlockId.value+" "+ISExcep.m_strMsg,false,null,ISExcep);
					}
					
					message="AddDocument_MT/NGOISAddDocWithVolBlockCreation : "+Excep.errorMsg;
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					throw new JPISException(JtsCode,message);
				}//end of JtsIsrvrException catch
				if(CImageServer.IsDebugLogEnabled){
		  	  CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = After NGOISAddDocWithVolBlockCreation :\r\n\t<VolumeId>" + VolumeId 
																								   + "</VolumeId> <FileName>" + FileName + "</FileName>");
         }																							   
			}
			while(oSQLStat.value==60040);
		}//end of if

		oDocRecInfo.m_nDocIndex=oDocIndex.value;
		// The recorded size is the stored size, so on encrypted volumes it is the size of the
		// encrypted copy.
		oDocRecInfo.m_nDocSize=DocSize;
		try
		{
			boolean BError = false;
			// SMS IP and Port
			short port = 0;
			String tempstr1 = CImageServer.readIniForSMS("SMSIp", oHomeSite.value, cabinetName);
			String tempstr2 = CImageServer.readIniForSMS("SMSPort", oHomeSite.value, cabinetName);

			try
			{
				port = Short.parseShort(tempstr2);
			}
			catch (NumberFormatException e)
			{
				BError = true;
			}
			if(CImageServer.IsDebugLogEnabled){
		  	CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = Before ISAddDoc_MT:\r\n\t<VolumeId>" + VolumeId 
																							   + "</VolumeId> <FileName>" + FileName + "</FileName>");
      }																							 

			time5=System.currentTimeMillis();
			// On encrypted volumes the encrypted copy in EFileName is written to the storage
			// server, not the original file.
			if(VolEncrFlag == 'Y'){
				if (!tempstr1.equalsIgnoreCase("") && !tempstr2.equalsIgnoreCase("") && !BError)
				{
					CPISGeneral.ErrorLog(6, 0, "RegisterConnection", "Connecting to SMS using IP:" + tempstr1 + ": Port :" + port + ":");
					CPISIOInterface.ISAddDoc_MT(VolumeId,oHomeSite.value,lVolBlockId,oVolBlockPath.value,oDocRecInfo,oDocDBData,EFileName,oDocOffset.value,tempstr1,port,Version,oDocIndex,FileExt,oFileType.value,oneDocumentPerPNFileFlag);

				}
				else
					CPISIOInterface.ISAddDoc_MT(VolumeId,oHomeSite.value,lVolBlockId,oVolBlockPath.value,oDocRecInfo,oDocDBData,EFileName,oDocOffset.value,oHomeAdd.value,oHomePort.value,Version,cabinetName,oSMSType.value,JtsIsrvr,oDocIndex.value,FileExt,oFileType.value,oneDocumentPerPNFileFlag,oneFormat,createdDate); 
			}
			else{
				//Writing the document to the SMS
				if (!tempstr1.equalsIgnoreCase("") && !tempstr2.equalsIgnoreCase("") && !BError)
				{
					CPISGeneral.ErrorLog(6, 0, "RegisterConnection", "Connecting to SMS using IP:" + tempstr1 + ": Port :" + port + ":");
					CPISIOInterface.ISAddDoc_MT(VolumeId,oHomeSite.value,lVolBlockId,oVolBlockPath.value,oDocRecInfo,oDocDBData,FileName,oDocOffset.value,tempstr1,port,Version,oDocIndex,FileExt,oFileType.value,oneDocumentPerPNFileFlag);

				}
				else
					CPISIOInterface.ISAddDoc_MT(VolumeId,oHomeSite.value,lVolBlockId,oVolBlockPath.value,oDocRecInfo,oDocDBData,FileName,oDocOffset.value,oHomeAdd.value,oHomePort.value,Version,cabinetName,oSMSType.value,JtsIsrvr,oDocIndex.value,FileExt,oFileType.value,oneDocumentPerPNFileFlag,oneFormat,createdDate); 	
			}//end of else
			time6=System.currentTimeMillis();
		  if(CImageServer.IsDebugLogEnabled){
		  	CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = After ISAddDoc_MT:\r\n\t<VolumeId>" + VolumeId 
																							   + "</VolumeId> <FileName>" + FileName + "</FileName>");
      }																							 
		}
		catch(JPISException ISExcep)
		{
			int ErrCode=ISExcep.m_nError;
		  if(CImageServer.IsDebugLogEnabled){
		  	CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = ISAddDoc_MT failed Deleting Doc from DB:\r\n\t<VolumeId>" + VolumeId 
																								+ "</VolumeId> <FileName>" + FileName + "</FileName> <ErrorCode>" + ErrCode + "</ErrorCode>");
      }																							
		  //when error occurs document is deleted from database 							 
			try
			{
			   JtsIsrvr.NGOISDeleteDoc(cabinetName,VolumeId,oDocIndex.value,oSQLStat);
			   if(oSQLStat.value!=0)
					CPISGeneral.ErrorLog_MT(2,oSQLStat.value,"AddDocument_MT/NGOISDeleteDoc",oSQLStat.errorMsg,false,null);
			}
			catch(JtsException Excep)
			{
				int JtsCode=Excep.getErrorCode();
				CPISGeneral.ErrorLog_MT(5,JtsCode,"AddDocument_MT/NGOISDeleteDoc",Excep.errorMsg,false,null,Excep);
			}
			if(JtsCloseConFlag)
		    JtsIsrvr.NGOCloseConnection();
			throw ISExcep;
		}//end of catch
		NewIsIndex.m_sVolumeId=VolumeId;
		NewIsIndex.m_nDocIndex=oDocIndex.value;
		// With replicate type 'L' the document is done after the home-site write. There is no
		// replication, and only this path writes the timing log.
		if(oReplicateType.value=='L')
		{
		// Calculate Time and log it - this works for Local Replication only
		endtime=System.currentTimeMillis();
		if(CImageServer.ISPACKTIMELOG) {
			String TimeMessage = "Time taken by file: "+FileName
									+" in AddDocument_MT\t\t"
									+(time2-time1)+"\t"
									+(time3-time2)+"\t"
									+(time4-time3)+"\t"
									+(time5-time4)+"\t"
									+(time6-time5)+"\t"
									+(endtime-time6)+"\t"
									+"Total Time : "+(endtime-time1);
	
			CPISGeneral.ErrorLog_MT(0,0,"AddDocument_MT",TimeMessage,false,null);
		}
			if(CImageServer.IsDebugLogEnabled){
		  	CImageServer.writeImageServerDebugLog(cabinetName,
		  	"AddDocument_MT = Before returning from AddDocument_MT for replication type 'L':\r\n\t<VolumeId>" 
												+ VolumeId + "</VolumeId> <DocIndex>" + oDocIndex.value + "</DocIndex> <FileName>" 
												+ FileName + "</FileName>");
            }
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			return;
		}
		try
		{
			//For document replication we need to get the information about volume sites
			JtsIsrvr.NGOISGetSitesForAllVolumes(cabinetName,vVolReplicas,oSQLStat);
			if(oSQLStat.value!=0)
			{
			  if(CImageServer.IsDebugLogEnabled){
          CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = NGOISGetSitesForAllVolumes failed:\r\n\t<VolumeId>" + VolumeId 
																									+ "</VolumeId> <FileName>" + FileName + "</FileName> <ErrorCode>" 
																									+ oSQLStat.value + "</ErrorCode>");
        }																								
  			CPISGeneral.ErrorLog_MT(2,oSQLStat.value,"AddDocument_MT/NGOISGetSitesForAllVolumes",oSQLStat.errorMsg,false,null);
	  		if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				throw new JPISException(oSQLStat.value,oSQLStat.errorMsg);
			}	
		}
		catch(JtsException Excep)
		{
			int JtsCode=Excep.getErrorCode();
			if(CImageServer.IsDebugLogEnabled){
		  	CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = NGOISGetSitesForAllVolumes failed:\r\n\t<VolumeId>" + VolumeId 
																									+ "</VolumeId> <FileName>" + FileName + "</FileName> <JtsCode>" 
																									+ JtsCode + "</JtsCode>");
      }																									
			CPISGeneral.ErrorLog_MT(5,JtsCode,"AddDocument_MT/NGOISGetSitesForAllVolumes",Excep.errorMsg,false,null,Excep);	
			message="AddDocument_MT/NGOISGetSitesForAllVolumes : "+Excep.errorMsg;
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode,message);
		}//end of JtsException catch
		if(CImageServer.IsDebugLogEnabled){
      CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = After NGOISGetSitesForAllVolumes:\r\n\t<VolumeId>" + VolumeId 
																						+ "</VolumeId> <FileName>" + FileName + "</FileName>");
    }																						
		//PrepareSitesForVolume preparing the datastructures according to the volume id
		CPISGeneral.PrepareSitesForVolume(vVolReplicas,VolumeSitesLocal);
		// The site table is keyed by Short, so the volume id is boxed to look it up.
		vSiteList=(Vector)VolumeSitesLocal.get(new Short(VolumeId));
		// If the volume has no other sites there is nothing to replicate, and the add counts as
		// successful.
		if(vSiteList==null || (vSize=vSiteList.size())==0)
		{
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			return;
		}	
		JPDBISSite[] oSiteList=new JPDBISSite[vSize];
		if(vSiteList!=null)
		{
			vSize=vSiteList.size();
			oSiteList=new JPDBISSite[vSize];
			vSiteList.copyInto(oSiteList);
		}
		int i;
		JPISDocRepStat[] oRepStatList=new JPISDocRepStat[vSize];
		for(i=0;i<vSize;i++)
		{	
			oRepStatList[i]=new JPISDocRepStat();
			oRepStatList[i].m_sSiteId=oSiteList[i].m_nId;
			oRepStatList[i].m_bDocStatus=false;
		}
	  if(CImageServer.IsDebugLogEnabled){
      CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = Before CPISReplication:\r\n\t<VolumeId>" + VolumeId 
																						+ "</VolumeId> <FileName>" + FileName + "</FileName>");
    }																							
		//Prepare the replication data for the document
		new CPISReplication(JtsIsrvr,cabinetName,VolumeId,oDocIndex.value,DocSize,oHomeSite.value,UserIndex,oDocRecInfo,oDocDBData,FileName,null,1);
	  if(CImageServer.IsDebugLogEnabled){
      CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = After CPISReplication:\r\n\t<VolumeId>" + VolumeId 
																						+ "</VolumeId> <FileName>" + FileName + "</FileName>");
    }																						
		// One flag is shared by all replication threads. Any thread can set it, and a single
		// failing site is enough to fail the whole add.
		JPISBoolean Error1 = new JPISBoolean(false);
		for(i=0;i<vSize;i++)
		{
			CPISReplication replicas=new CPISReplication(JtsIsrvr,oRepStatList[i].m_sSiteId,oSiteList[i].m_strPath,oSiteList[i].m_nPortId,Error1);
			replicas.start();
		}
		if(CImageServer.IsDebugLogEnabled){
      CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = After CPISReplication loop:\r\n\t<VolumeId>" + VolumeId 
																						+ "</VolumeId> <FileName>" + FileName + "</FileName>");
    }																						
		/*Wait until all threads of the CPISReplication.replicationGroup thread group are done*/
		while(CPISReplication.replicationGroup.activeCount()!=0)
		{
			try
			{
				Thread.sleep(1000);
			}
			catch(Exception e)
			{
        CImageServer.writeErrorLog(cabinetName,"",e);
			}
		}
   
		if(JtsCloseConFlag)
		  JtsIsrvr.NGOCloseConnection();

		// Checked only after every thread has ended, so that each site has finished before error
		// -6025 is reported.
		if(Error1.getValue()) {
			JPISException excp= new JPISException(-6025,"Error in document addition");
			CPISGeneral.ErrorLog_MT(3,-6025,"AddDocument_MT","Error in document addition",false,null);
	      if(CImageServer.IsDebugLogEnabled){
		  	CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT =Error in document addition:\r\n\t<VolumeId>" + VolumeId 
																								  + "</VolumeId> <FileName>" + FileName + "</FileName> <Error>" 
																								  + Error1.getValue() + "</Error>");
         }																							  
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw excp;
		}
			
		if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
		if(CImageServer.IsDebugLogEnabled){
									 
		  CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = Before returning from AddDocument_MT for replication type 'A':\r\n\t<VolumeId>" + VolumeId 
																								   + "</VolumeId> <FileName>" + FileName + "</FileName>");
		}																								   
		}
		catch(Exception e)
		{
			int JtsCode=-1000;
			CPISGeneral.ErrorLog_MT(-1000,JtsCode,"AddDocument_MT/Exception",e.getMessage(),false,null,e);	
			message="AddDocument_MT/Exception : "+e.getMessage();
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode,message);
		}
		catch(Error er)
		{
			int JtsCode=-1000;
			CPISGeneral.ErrorLog_MT(-1000,JtsCode,"AddDocument_MT/Error",er.getMessage(),false,null,er);	
			message="AddDocument_MT/Error : "+er.getMessage();
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode,message);
		}
		finally{
			try{
				if(EFileName != null){
					Path path = Paths.get(EFileName);
					if(Files.exists(path)){
						Files.delete(path);
					}
					Path directory = Paths.get(EFileDir.toString());
					if(Files.exists(directory) && Files.isDirectory(directory)){
						Files.delete(directory);
					}
				}
			}catch(Exception e){

				CPISGeneral.ErrorLog(3,-6001,"AddDocument_MT",e.getMessage());
			}
		}
	}//end of AddDocument1_MT()

	/**
	 * Calls AddDocument1Rename_MT up to NO_OF_RETRYS (5) times. It retries only on error -10156
	 * and stops at the first success. Any other error, or -10156 on the fifth attempt, is logged
	 * and rethrown.
	 */
	public static void AddDocumentRename_MT(JtsConnection JtsCon,String JtsAddress,short PortId,String cabinetName,short VolumeId,String FileName,JPDBRecoverDocData oDocDBData,String UserIndex,JPISIsIndex NewIsIndex,String tranFlag) 
	throws JPISException
	{
		int count=0;
		while(count<NO_OF_RETRYS)
		{
			try
			{
				AddDocument1Rename_MT(JtsCon,JtsAddress,PortId,cabinetName,VolumeId,FileName,oDocDBData,UserIndex,NewIsIndex,tranFlag);
				break;
			}
			catch(JPISException Excep)
			{
				// The count check makes the last allowed attempt rethrow instead of retrying
				// again.
				if(Excep.m_nError==-10156 && count<(NO_OF_RETRYS-1))
				{
				  if(CImageServer.IsDebugLogEnabled){
					CImageServer.writeImageServerDebugLog(cabinetName,"AddDocumentRename_MT = Error -10156 in AddDocument1Rename_MT retrying...:\r\n\t<VolumeId>" + VolumeId 
																													   + "</VolumeId> <FileName>" + FileName 
																													   + "</FileName> <NoOfAttemptsSoFar>" + (count+1) + "</NoOfAttemptsSoFar>");
          }																													   
				}
				else
				{
			    CPISGeneral.ErrorLog_MT(3,Excep.m_nError,"AddDocumentRename_MT",Excep.m_strMsg,false,null,Excep);
         if(CImageServer.IsDebugLogEnabled){
					CImageServer.writeImageServerDebugLog(cabinetName,"AddDocumentRename_MT = Exception in AddDocument1Rename_MT:\r\n\t<VolumeId>" + VolumeId 
																														+ "</VolumeId> <FileName>" + FileName + "</FileName> <ErrorCode>" 
																														+ Excep.m_nError + "</ErrorCode>");
         }																														
					throw Excep;
				}
			}
			count=count+1;
		}
		
		return;
	}
}
