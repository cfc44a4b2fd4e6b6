package ISPack;

import ISPack.ISUtil.JPDBRecoverDocData;
import ISPack.ISUtil.JPISBoolean;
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
import java.util.Hashtable;
import java.util.Vector;

/**
 * Static helpers that add a document to an image server volume. The static timing fields are
 * shared by every caller, so concurrent calls overwrite each other's timestamps.
 */
public class CPISDocumentTxn implements JPISErrors,JPISConstants,SMSfOpenMode
{
	public static long time1,time2,time3,time4,time5,time6,endtime;

	/*
	 * Adds the document held in buffer to the given volume: validates the input, connects to the
	 * transaction server, creates volume blocks while the server asks for one (status 60040), writes
	 * the document on the SMS and replicates it to the other sites, recording timing data along the way.
	 */
	public static void AddDocumentFromBuffer1( JtsConnection JtsCon, String JtsAddress,short PortId, String cabinetName, short VolumeId, byte[] buffer, JPDBRecoverDocData oDocDBData, String UserIndex,JPISIsIndex NewIsIndex)throws JPISException
	{
		boolean bErrorLog=false;
		time1 = System.currentTimeMillis();
		if(CImageServer.IsDebugLogEnabled)
			CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentFromBuffer = After entering AddDocumentFromBuffer:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> buffer length: "+(buffer != null ? buffer.length : 0));
		int DocSize=0,vSize=0;
		int lVolBlockId=-1;
		Vector vSiteList =new Vector();
		Vector vVolReplicas = new Vector();
		JtsImgSrvr JtsIsrvr = null;
		boolean JtsCloseConFlag = false;
		String message = null;
		Hashtable VolumeSitesLocal=new Hashtable();
		String ISEncoding = CImageServer.ISEncoding;

		//Main try block starts here
		try
		{
			 if(JtsCon == null && JtsAddress == null )
                {
                        CPISGeneral.ErrorLog_MT(3,-6001,"AddDocumentFromBuffer","Invalid Socket Handle or Connection parameters to connect to Transaction Server.",bErrorLog,null);
                        message = "AddDocumentFromBuffer"+" : " +"Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
                        throw new JPISException(-6001,message);
                }
				if ( PortId < 0 || PortId > 65535)
				{
					 CPISGeneral.ErrorLog_MT(3,-6001,"AddDocumentFromBuffer","Invalid PortId specified.",bErrorLog,null);
							message = "AddDocumentFromBuffer"+" : "+"Invalid PortId : "+PortId+" specified.";
							throw new JPISException(-6001,message);
				 }

                if ( cabinetName == null)
                {
                        CPISGeneral.ErrorLog_MT(3,-6001,"AddDocumentFromBuffer","Invalid cabinet name specified.",bErrorLog,null);
                        message = "AddDocumentFromBuffer"+" : "+"Invalid Cabinet Name : "+cabinetName+" specified.";
                        throw new JPISException(-6001,message);
				}

				  if(VolumeId <= 0)		   
                   {
							CPISGeneral.ErrorLog_MT(3,-6001,"AddDocumentFromBuffer","Invalid VolumeId specified.",bErrorLog,null);
							message = "AddDocumentFromBuffer"+" : "+"Invalid Volume ID : "+VolumeId+" specified.";
							throw new JPISException(-6001,message);
			       }
               	if(UserIndex == null)        
                {     
                        // A missing user index is sent to the server as an empty string rather
                        // than rejected.
                        UserIndex= new String("");
                 }
                if(buffer == null)
                {
                        CPISGeneral.ErrorLog_MT(3,-6001,"AddDocumentFromBuffer","Buffer Empty.",bErrorLog,null);
                        message = "AddDocumentFromBuffer"+" : " +"Buffer Empty.";
                        throw new JPISException(-6001,message);
                }
                 if( NewIsIndex == null )
                {
                        CPISGeneral.ErrorLog_MT(3,-6001,"AddDocumentFromBuffer","Invalid Output Parameter For NewIsIndex:NULL specified.",bErrorLog,null);
                        message = "AddDocumentFromBuffer"+" : "+"Invalid Output Parameter For NewIsIndex : "+NewIsIndex+" specified.";
                        throw new JPISException(-6001,message);
				}


                try
				{

					// A null buffer was rejected above with -6001. An empty buffer reaches this
					// point and fails with -7000, because a zero-size document is not added.
					if (buffer != null && buffer.length>0)
					{
			  			DocSize = buffer.length;
					}
					else
					{
						CPISGeneral.ErrorLog_MT(4,-7000,"AddDocumentFromBuffer","Data not found.",bErrorLog,null);
						message = "AddDocumentFromBuffer"+" : "+ "Data not found";
						throw new JPISException(-7000,message);
					}
				}catch (NullPointerException Excep)
				{
					CPISGeneral.ErrorLog_MT(3,-6001,"AddDocumentFromBuffer","FileName cannot be NULL.",bErrorLog,null,Excep);
					message = "AddDocumentFromBuffer"+" : " +"FileName cannot be NULL.";
					throw new JPISException(-6001,message);
				}
				catch ( SecurityException Excep )
				{
					String Message =Excep.getMessage();
					CPISGeneral.ErrorLog_MT(4,-7000,"AddDocumentFromBuffer",Message,bErrorLog,null,Excep);
					message = "AddDocumentFromBuffer"+" : "+Message;
					throw new JPISException(-7000,message);
				}
			time2 = System.currentTimeMillis();
			if(CImageServer.IsDebugLogEnabled)
				CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentFromBuffer = Before connecting JTS:\r\n\t<VolumeId>"+VolumeId+"</VolumeId>");
			// In JNDI mode the caller's connection and address are ignored and a new connection is
			// always opened. The close flag is set only for connections opened here, so a
			// connection the caller passed in is never closed by this method.
			if (CImageServer.IsJNDI)
			{	 	
				try
				{	
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL,CImageServer.ISJndiContextFactory,CImageServer.ISLookupBean,CImageServer.ISUrlPackagePrefix,CImageServer.ISPartitionName);
					JtsCloseConFlag=true;
				}catch (JtsException JtsExcep)
				{				
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					if(CImageServer.IsDebugLogEnabled)
						CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentFromBuffer = JTS Connection(IsJNDI) failed:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <JtsCode>"+JtsCode+"</JtsCode>");
					CPISGeneral.ErrorLog_MT(5,JtsCode,"AddDocumentFromBuffer",JtsExcep.errorMsg,bErrorLog,null,JtsExcep);
					message = "AddDocumentFromBuffer"+" : " + JtsExcep.errorMsg;
					throw new JPISException(JtsCode,message);
				} 
			} 
			else
			{
				if ( JtsCon == null)
				{
					try
	        		{
						JtsIsrvr = new JtsImgSrvr(ISEncoding);
						JtsIsrvr.NGOConnectToServer(JtsAddress,PortId,0);
						JtsCloseConFlag=true; 
					}catch ( JtsException JtsExcep )
					{
						JtsIsrvr = null;
		        		int JtsCode = JtsExcep.getErrorCode();
						if(CImageServer.IsDebugLogEnabled)
							CImageServer.writeImageServerDebugLog(cabinetName,  "AddDocumentFromBuffer = JTS Connection failed:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <JtsCode>"+JtsCode+"</JtsCode>");
						CPISGeneral.ErrorLog_MT(5,JtsCode,"AddDocumentFromBuffer",JtsExcep.errorMsg,bErrorLog,null,JtsExcep);
						message = "AddDocumentFromBuffer"+" : " + JtsExcep.errorMsg;
						throw new JPISException(JtsCode,message);
					}
				}
				else
					JtsIsrvr = new JtsImgSrvr(JtsCon,ISEncoding);
			}
			if(CImageServer.IsDebugLogEnabled)
				CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentFromBuffer = After connecting JTS and before NGOISAddDocument call:\r\n\t<VolumeId>"+VolumeId+"</VolumeId>");

			
			JPISRecoverVolBlock oBlockRecInfo = new JPISRecoverVolBlock();
			JPISRecoverDoc oDocRecInfo = new JPISRecoverDoc();
			JPDBInteger oSQLStat= new JPDBInteger();
			JPDBInteger oDocIndex = new JPDBInteger();
			JPDBInteger oVolBlockId = new JPDBInteger();
			JPDBString  oVolBlockPath = new JPDBString(); 
			JPDBInteger oDocOffset = new JPDBInteger();
			JPDBString  oVolumeName = new JPDBString() ; 
			JPDBShort oVolBlockSize = new JPDBShort(); 
			JPDBChar oReplicateType = new JPDBChar();
			JPDBShort oHomeSite = new JPDBShort();
			JPDBString oHomeAdd = new JPDBString();
			JPDBShort oHomePort = new JPDBShort();
			JPDBShort oSMSType = new JPDBShort();
			
			time3 = System.currentTimeMillis();
			try{//try-JTS-1
				JtsIsrvr.NGOISAddDocument(cabinetName,VolumeId,DocSize,UserIndex,oDocIndex,oVolBlockId,oVolBlockPath,oDocOffset,oVolumeName,oVolBlockSize,oReplicateType,oHomeSite,oHomeAdd,oHomePort,oSQLStat,oSMSType);
				// Status 60040 is not a failure: the server is asking for a new volume block
				// before the document can be placed, which the loop below handles. Any other
				// non-zero status aborts the add.
				if((oSQLStat.value != 0)&&(oSQLStat.value!=60040))
				{
					if(CImageServer.IsDebugLogEnabled)
						CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentFromBuffer = NGOISAddDocument failed:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <SQLStat>"+oSQLStat.value+"</SQLStat>");
					CPISGeneral.ErrorLog_MT(2,oSQLStat.value,"AddDocumentFromBuffer/NGOISAddDocument",oSQLStat.errorMsg,false,null);
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					message = "AddDocumentFromBuffer/NGOISAddDocument"+" : "+oSQLStat.errorMsg;
					throw new JPISException(oSQLStat.value,message);		
				}
			}catch (JtsException Excep)
			{//catch-JTS-1
				int JtsCode = Excep.getErrorCode();
				if(CImageServer.IsDebugLogEnabled)
					CImageServer.writeImageServerDebugLog(cabinetName,  "AddDocumentFromBuffer = NGOISAddDocument failed:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <JtsCode>"+oSQLStat.value+"</JtsCode>");
				CPISGeneral.ErrorLog_MT(5,JtsCode,"AddDocumentFromBuffer/NGOISAddDocument",Excep.errorMsg,false,null,Excep);
				message = "AddDocumentFromBuffer/NGOISAddDocument"+" : "+Excep.errorMsg;		
                        	if(JtsCloseConFlag)                                        
                                JtsIsrvr.NGOCloseConnection();
				throw new JPISException(JtsCode,message);
			}//catch-JTS-1
 			time4 = System.currentTimeMillis();
			if(CImageServer.IsDebugLogEnabled)
				CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentFromBuffer = After NGOISAddDocument:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <DocOffset>"+oDocOffset.value+"</DocOffset> <DocIndex>"+oDocIndex.value+"</DocIndex> <VolBlockId>"+oVolBlockId.value+"</VolBlockId>");

			// Without a 60040 status, the block chosen by the first add call is the one written
			// to.
			lVolBlockId=oVolBlockId.value;

			String Version="4.0";
			if(oSQLStat.value==60040)
			{
				if(CImageServer.IsDebugLogEnabled)
					CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentFromBuffer = In CreateVolBlock:\r\n\t<VolumeId>"+VolumeId+"</VolumeId>");
				// Repeats while the server keeps answering 60040. Each pass creates the block it
				// asked for on the SMS and then retries the add against that block. The home site,
				// path and size outputs are refreshed by every server call, so each pass uses the
				// latest values.
				do
				{
					 oBlockRecInfo.m_sHomeSite = oHomeSite.value;
					 oBlockRecInfo.m_strDefVolumePath =  oVolBlockPath.value;
					 oBlockRecInfo.m_strVolumeName =  oVolumeName.value;
					 oBlockRecInfo.m_sVolBlockSize = oVolBlockSize.value;                                                         
					 oBlockRecInfo.m_cReplicateType = oReplicateType.value;
					 oBlockRecInfo.m_strVolBlockPath = oVolBlockPath.value; 
					 boolean BError=false;
					 short port=0;
					 String tempstr1 = "";
					 String tempstr2 = "";
					 try
					 {
						 // The SMS settings are read for the current home site, which the server
						 // may change on each pass.
						 tempstr1 = CImageServer.readIniForSMS("SMSIp",oHomeSite.value,cabinetName);
						 tempstr2 = CImageServer.readIniForSMS("SMSPort",oHomeSite.value,cabinetName);
						 try
						 {
							port = Short.parseShort(tempstr2);
						 } 
						 catch (NumberFormatException e) 
						 {
							 BError=true;
						 }

						 if(CImageServer.IsDebugLogEnabled)
							 CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentFromBuffer = Before ISCreateIntermediateVolBlock_MT:\r\n\t<VolumeId>"+VolumeId+"</VolumeId>");						 
						 // use the SMS address configured for the home site when it is valid
						 if((!tempstr1.equalsIgnoreCase(""))&&(!tempstr2.equalsIgnoreCase(""))&&(!BError))
						 {
							 CPISGeneral.ErrorLog(6,0,"RegisterConnection","Connecting to SMS using IP:"+tempstr1+": Port :"+port+":");
							 CPISIOInterface.ISCreateIntermediateVolBlock_MT(VolumeId,oHomeSite.value,oBlockRecInfo,tempstr1,port,oVolBlockId.value,Version);							 
						 }
						 else
						 {	
							 CPISIOInterface.ISCreateIntermediateVolBlock_MT(VolumeId,oHomeSite.value,oBlockRecInfo,oHomeAdd.value,oHomePort.value,oVolBlockId.value,Version,cabinetName,oSMSType.value,JtsIsrvr);							 
						 }
						 if(CImageServer.IsDebugLogEnabled)
							 CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentFromBuffer = After ISCreateIntermediateVolBlock_MT:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <VolBlockId>"+oVolBlockId.value+"</VolBlockId>");
					 }
					 catch(JPISException ISExcep)
					 {
						if(CImageServer.IsDebugLogEnabled)
							CImageServer.writeImageServerDebugLog(cabinetName,  "AddDocumentFromBuffer = ISCreateIntermediateVolBlock_MT failed:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <ErrorCode>"+ISExcep.m_nError+"</ErrorCode>");
						
						if(JtsCloseConFlag)                                        
							JtsIsrvr.NGOCloseConnection();
						
						throw ISExcep;
					 }
					 // This is the id of the block just created on the SMS, handed to the server
					 // so it records the document in that block.
					 lVolBlockId=oVolBlockId.value;
					 // A fresh holder is used so the block id read on the next pass comes only
					 // from this call's output, not from the block just created.
					 oVolBlockId=new JPDBInteger();/*Need to Clear the value so that while loop exits properly*/
					 try{   //try-JTS-2
					 JtsIsrvr.NGOISAddDocWithVolBlockCreation(cabinetName,VolumeId,DocSize,UserIndex,lVolBlockId,oDocIndex,oVolBlockId,oVolBlockPath,oDocOffset,oVolumeName,oVolBlockSize,oReplicateType,oHomeSite,oHomeAdd,oHomePort,oSQLStat);
					 lVolBlockId=oVolBlockId.value;
					 if((oSQLStat.value != 0)&&(oSQLStat.value!=60040))
					 {
						 CPISGeneral.ErrorLog_MT(2,oSQLStat.value,"AddDocumentFromBuffer/NGOISAddDocWithVolBlockCreation",oSQLStat.errorMsg,false,null);
						 if(CImageServer.IsDebugLogEnabled)
							 CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentFromBuffer = NGOISAddDocWithVolBlockCreation failed:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <SQLStat>"+oSQLStat.value+"</SQLStat>");
						 if(JtsCloseConFlag)                                        
							JtsIsrvr.NGOCloseConnection();
						 message = "AddDocumentFromBuffer/NGOISAddDocWithVolBlockCreation"+" : "+oSQLStat.errorMsg;
						 throw new JPISException(oSQLStat.value,message);		
					 }
					 }catch (JtsException Excep)
					 {//catch-JTS-2
						int JtsCode = Excep.getErrorCode();
						CPISGeneral.ErrorLog_MT(5,JtsCode,"AddDocumentFromBuffer/NGOISAddDocWithVolBlockCreation",Excep.errorMsg,false,null,Excep);
						if(CImageServer.IsDebugLogEnabled)
							CImageServer.writeImageServerDebugLog(cabinetName,  "AddDocumentFromBuffer = NGOISAddDocWithVolBlockCreation failed Deleting VolBlock:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <JtsCode>"+JtsCode+"</JtsCode>");
						// The server rejected the add after the block was created, so the new
						// block is removed from the SMS. A failed removal is only logged, and the
						// server's original error code is what the caller receives.
						try{
							if((!tempstr1.equalsIgnoreCase(""))&&(!tempstr2.equalsIgnoreCase(""))&&(!BError))
							{		
								CPISGeneral.ErrorLog(6,0,"RegisterConnection","Connecting to SMS using IP:"+tempstr1+": Port :"+port+":");
								CPISIOInterface.ISDeleteVolBlock_MT(VolumeId,oHomeSite.value,lVolBlockId,oVolBlockPath.value,tempstr1,port,(short)-1,(short)-1,Version);						
							}
							else
							{				
								CPISIOInterface.ISDeleteVolBlock_MT(VolumeId,oHomeSite.value,lVolBlockId,oVolBlockPath.value,oHomeAdd.value,oHomePort.value,(short)-1,(short)-1,Version);
							}
						}catch(JPISException ISExcep)
						{
							CPISGeneral.ErrorLog_MT(1,ISExcep.m_nError,"AddDocumentFromBuffer/DeleteVolume_MT","ISDeleteVolBlock failed for VolBlockId = "+oVolBlockId.value+" "+ISExcep.m_strMsg,false,null,ISExcep);
						}
						message = "AddDocumentFromBuffer/NGOISAddDocWithVolBlockCreation"+" : "+Excep.errorMsg;
						if(JtsCloseConFlag)                                        
							JtsIsrvr.NGOCloseConnection();
						throw new JPISException(JtsCode,message);        
						
					 }//catch-JTS-2
					if(CImageServer.IsDebugLogEnabled)
						CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentFromBuffer = After NGOISAddDocWithVolBlockCreation :\r\n\t<VolumeId>"+VolumeId+"</VolumeId>");
				}while(oSQLStat.value==60040);/*If return status is 60040 then iterate*/
			}

		JPDBString siteName = new JPDBString(); 
		JPDBShort homeSite = new JPDBShort(); 
		JPDBString volumeName= new JPDBString(); 
		JPDBShort	volBlockSize= new JPDBShort();   
		JPDBChar repType= new JPDBChar();
		JPDBString volBlockPath =  new JPDBString();
		JPDBChar volEncrFlag = new JPDBChar();
		JPDBString encrKey= new JPDBString();
		JPDBString passwordAlgorithm= new JPDBString();
		JPDBString oEncrServiceClass = new JPDBString();
		JPDBString oneDocumentPerPNFileFlag = new JPDBString();
		JPDBString oneFormat = new JPDBString();
		
		// The volume attributes are needed mainly for the one-document-per-file flag passed to the
		// SMS write. A non-zero status here is logged and reported under the GetDocInFile_MT name.
		JtsIsrvr.NGOISGetVolumeAttributes(cabinetName,VolumeId,homeSite,siteName,volumeName,volBlockSize,repType,volBlockPath,oSQLStat,volEncrFlag,passwordAlgorithm,encrKey,oEncrServiceClass,oneDocumentPerPNFileFlag,oneFormat);
	if (oSQLStat.value != 0)
		{
			CPISGeneral.ErrorLog_MT(2,oSQLStat.value,"GetDocInFile_MT",oSQLStat.errorMsg,false,null);
			message = " GetDocInFile_MT : " + oSQLStat.errorMsg;
			if(JtsCloseConFlag)                                        
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(oSQLStat.value,message);
		}
		oDocRecInfo.m_nDocIndex = oDocIndex.value;
		oDocRecInfo.m_nDocSize = DocSize;

		try{
			boolean BError=false;
			short port=0;
			// The same rule as during block creation applies here: the configured SMS address wins
			// only when both values are present and the port parses.
			String tempstr1 = CImageServer.readIniForSMS("SMSIp",oHomeSite.value,cabinetName);
			String tempstr2 = CImageServer.readIniForSMS("SMSPort",oHomeSite.value,cabinetName);
			
			try {
				port = Short.parseShort(tempstr2);
			} catch (NumberFormatException e) {
					BError=true;
			}
			/////////ADD DOC TO SMS/////////////
			if(CImageServer.IsDebugLogEnabled)
				CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentFromBuffer = Before ISAddDoc_MT:\r\n\t<VolumeId>"+VolumeId+"</VolumeId>");
			time5 = System.currentTimeMillis();		
			if((!tempstr1.equalsIgnoreCase(""))&&(!tempstr2.equalsIgnoreCase(""))&&(!BError))
			{
				CPISGeneral.ErrorLog(6,0,"RegisterConnection","Connecting to SMS using IP:"+tempstr1+": Port :"+port+":");
				CPISIOInterface.ISAddDocFromBuffer1_MT(VolumeId,oHomeSite.value,lVolBlockId,oVolBlockPath.value,oDocRecInfo,oDocDBData,buffer,oDocOffset.value,tempstr1,port,Version,cabinetName,oSMSType.value,JtsIsrvr,oneDocumentPerPNFileFlag);
			}
			else
			{
				CPISGeneral.ErrorLog(6,0,"RegisterConnection","Connecting to SMS using IP: "+oHomeAdd.value+": Port: "+oHomePort.value);
				CPISIOInterface.ISAddDocFromBuffer1_MT(VolumeId,oHomeSite.value,lVolBlockId,oVolBlockPath.value,oDocRecInfo,oDocDBData,buffer,oDocOffset.value,oHomeAdd.value,oHomePort.value,Version,cabinetName,oSMSType.value,JtsIsrvr,oneDocumentPerPNFileFlag);
			}				
			time6 = System.currentTimeMillis();
			if(CImageServer.IsDebugLogEnabled)
				CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentFromBuffer = After ISAddDoc_MT:\r\n\t<VolumeId>"+VolumeId+"</VolumeId>");
		}//try
		catch(JPISException ISExcep)
		{
			CPISGeneral.ErrorLog_MT(2,oSQLStat.value,"AddDocumentFromBuffer/JPISException",oSQLStat.errorMsg,bErrorLog,null,ISExcep);
			if(CImageServer.IsDebugLogEnabled)
				CImageServer.writeImageServerDebugLog(cabinetName,  "AddDocumentFromBuffer = ISAddDoc_MT failed Deleting Doc from DB:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <ErrorCode>"+ISExcep.m_nError+"</ErrorCode>");
			// The SMS write failed after the server had already registered the document, so its
			// database entry is deleted to avoid a record with no data. Deletion failures are only
			// logged, and the SMS exception is rethrown.
			try{//try-JTS-3
				JtsIsrvr.NGOISDeleteDoc(cabinetName,VolumeId,oDocIndex.value,oSQLStat);
				if(oSQLStat.value != 0)
					CPISGeneral.ErrorLog_MT(2,oSQLStat.value,"AddDocumentFromBuffer/NGOISDeleteDoc",oSQLStat.errorMsg,false,null);
			}catch (JtsException Excep)
			{//catch-JTS-3
				int JtsCode = Excep.getErrorCode();
				CPISGeneral.ErrorLog_MT(5,JtsCode,"AddDocumentFromBuffer/NGOISDeleteDoc",Excep.errorMsg,false,null,Excep);
			}//catch-JTS-3
			if(JtsCloseConFlag)                            
				JtsIsrvr.NGOCloseConnection();
			throw ISExcep;

		}
		
			// The output index is filled in before replication. A caller that gets the -6025
			// replication error still finds the document's index set here.
			NewIsIndex.m_sVolumeId = VolumeId;
			NewIsIndex.m_nDocIndex = oDocIndex.value;



			// Replication type 'L' stops here with no copies to other sites. Any other type
			// continues to replicate.
			if( oReplicateType.value == 'L' )
			{
				endtime = System.currentTimeMillis();
				if(CImageServer.ISPACKTIMELOG)
				{
					// Each column is one stage: validation, connecting, the add call, block
					// creation with attribute lookup, the SMS write, and the remainder. For
					// example, with time1=1000, time2=1004, time3=1030, time4=1060, time5=1075,
					// time6=1190 and endtime=1192, the line reads 4, 26, 30, 15, 115, 2, total
					// 192.
					String TimeMessage= "Time taken by file in AddDocumentFromBuffer\t\t"+(time2-time1)+"\t"+(time3-time2)+"\t"+(time4-time3)+"\t"+(time5-time4)+"\t"+(time6-time5)+"\t"+((endtime-time6))+"\tTotal Time : "+(endtime-time1);
					CPISGeneral.ErrorLog_MT(0,0,"AddDocumentFromBuffer",TimeMessage,false,null);
				}
				if(CImageServer.IsDebugLogEnabled)
					CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentFromBuffer = Before returning from AddDocumentFromBuffer for replication type 'L':\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <DocIndex>"+oDocIndex.value+"</DocIndex>");

				if(JtsCloseConFlag)                                        
					JtsIsrvr.NGOCloseConnection();
				return;
			}

			try{

				JtsIsrvr.NGOISGetSitesForAllVolumes(cabinetName,vVolReplicas,oSQLStat);

				if(oSQLStat.value != 0)
				{
					if(CImageServer.IsDebugLogEnabled)
						CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentFromBuffer = NGOISGetSitesForAllVolumes failed:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <ErrorCode>"+oSQLStat.value+"</ErrorCode>");
					CPISGeneral.ErrorLog_MT(2,oSQLStat.value,"AddDocumentFromBuffer/NGOISGetSitesForAllVolumes",oSQLStat.errorMsg,false,null);
					if(JtsCloseConFlag)                                        
						JtsIsrvr.NGOCloseConnection();
					throw new JPISException (oSQLStat.value,oSQLStat.errorMsg);
				}
			}catch(JtsException Excep)
			{
				int JtsCode = Excep.getErrorCode();
				if(CImageServer.IsDebugLogEnabled)
					CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentFromBuffer = NGOISGetSitesForAllVolumes failed:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <JtsCode>"+JtsCode+"</JtsCode>");
				CPISGeneral.ErrorLog_MT(5,JtsCode,"AddDocumentFromBuffer/NGOISGetSitesForAllVolumes",Excep.errorMsg,false,null,Excep);
				message = "AddDocumentFromBuffer/NGOISGetSitesForAllVolumes"+" : "+Excep.errorMsg;
				if(JtsCloseConFlag)                                        
					JtsIsrvr.NGOCloseConnection();
				throw new JPISException(JtsCode,message);
			}
			if(CImageServer.IsDebugLogEnabled)
				CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentFromBuffer = After NGOISGetSitesForAllVolumes:\r\n\t<VolumeId>"+VolumeId+"</VolumeId>");
			CPISGeneral.PrepareSitesForVolume(vVolReplicas,VolumeSitesLocal);
			// The map is looked up with a boxed Short. Hashtable keys compare with equals, so an
			// entry stored under an Integer with the same number would not be found.
			vSiteList =(Vector)VolumeSitesLocal.get(new Short(VolumeId));
			  // A volume with no replica sites counts as a successful add. The connection is
			  // closed and the method returns without starting replication.
			  if(vSiteList == null || (vSize=vSiteList.size()) == 0)
			{
				
				if(JtsCloseConFlag)                                        
					JtsIsrvr.NGOCloseConnection();
				return;								
			}
			
			JPDBISSite[] oSiteList = new JPDBISSite[vSize];
	 		if(vSiteList != null)
			{
				vSize = vSiteList.size();
				oSiteList = new JPDBISSite[vSize];
				vSiteList.copyInto(oSiteList);
			}
			int i=0;				
			JPISDocRepStat[] oRepStatList = new JPISDocRepStat[vSize];
			
			// Every site starts marked as not yet holding the document. Each entry pairs a site id
			// with the site's path and port in the same position of the site array.
			for(i=0;i<vSize;i++)
			{
				oRepStatList[i] = new JPISDocRepStat();
				oRepStatList[i].m_sSiteId = oSiteList[i].m_nId;
				oRepStatList[i].m_bDocStatus = false;
			}
			if(CImageServer.IsDebugLogEnabled)
				CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentFromBuffer = Before CPISReplication:\r\n\t<VolumeId>"+VolumeId+"</VolumeId>");
			// This instance is built with the buffer and document data before the per-site threads
			// start. Its reference is not kept.
			new CPISReplication(JtsIsrvr,cabinetName,VolumeId,oDocIndex.value,DocSize,oHomeSite.value,UserIndex,oDocRecInfo,oDocDBData,null,buffer,2);
			if(CImageServer.IsDebugLogEnabled)
				CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentFromBuffer = After CPISReplication:\r\n\t<VolumeId>"+VolumeId+"</VolumeId>");
			// One flag is shared by all replication threads. If any single site fails, the whole
			// call reports -6025 even when other sites succeeded.
			JPISBoolean Error1 = new JPISBoolean(false);
			for(i=0;i<vSize;i++ )
			{
				CPISReplication replicas = new CPISReplication(JtsIsrvr,oRepStatList[i].m_sSiteId,oSiteList[i].m_strPath,oSiteList[i].m_nPortId,Error1);
				replicas.start();
			}
			if(CImageServer.IsDebugLogEnabled)
				CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentFromBuffer = After CPISReplication loop:\r\n\t<VolumeId>"+VolumeId+"</VolumeId>");

			 // wait until every replication thread has finished
			 while(CPISReplication.replicationGroup.activeCount()!=0)
			 {
				try
				{
					Thread.sleep(1000);
                }
				catch (Exception e)
				{
					CImageServer.writeErrorLog(cabinetName, "", e);
				}
			 }

			if(JtsCloseConFlag)  
				JtsIsrvr.NGOCloseConnection();
			if(Error1.getValue())
			{
				JPISException excp = new JPISException(-6025,"Error in document addition");
				if(CImageServer.IsDebugLogEnabled)
					CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentFromBuffer =Error in document addition:\r\n\t<VolumeId>"+VolumeId+"</VolumeId> <Error>"+Error1.getValue()+"</Error>");
				CPISGeneral.ErrorLog_MT(3,-6025,"AddDocumentFromBuffer","Error in document addition",bErrorLog,null);
				if(JtsCloseConFlag)                                        
					JtsIsrvr.NGOCloseConnection();
				throw excp;
			}

			if(JtsCloseConFlag)                                        
				JtsIsrvr.NGOCloseConnection();
			if(CImageServer.IsDebugLogEnabled)
				CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentFromBuffer = Before returning from AddDocumentFromBuffer for replication type 'A':\r\n\t<VolumeId>"+VolumeId+"</VolumeId>");
			return;

		}//Main-try
		catch ( Exception e )
		{
			int JtsCode = -1000;			
			CPISGeneral.ErrorLog_MT(-1000,JtsCode,"AddDocumentFromBuffer/Exception",e.getMessage(),false,null,e);
			message = "AddDocumentFromBuffer/Exception"+" : "+ e.getMessage();
			if(JtsCloseConFlag)                                        
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode,message);
		}
		catch ( Error er )
		{
			int JtsCode = -1000;			
			CPISGeneral.ErrorLog_MT(-1000,JtsCode,"AddDocumentFromBuffer/Error",er.getMessage(),false,null,er);
			message = "AddDocumentFromBuffer/Error"+" : "+ er.getMessage();
			if(JtsCloseConFlag)                                        
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode,message);
		}
	}
}
