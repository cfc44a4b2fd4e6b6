package ISPack;

import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISRecoverVolBlock;

import Jdts.Client.JtsConnection;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBChar;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;

import NSMS.CSMSRqstr;
import NSMS.SMSVolumeInfo;

import com.newgen.omni.jts.security.EncodeImage;
import java.util.Vector;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class CPISVolumeTxn implements JPISErrors, JPISConstants
{
	/**
	 * This method creates a volume in two phases. First it adds the database entry, then it builds
	 * the storage block, and then it finalises the entry. If the storage phase fails, the database
	 * entry is removed. The method is synchronized on the class, so only one volume is created at
	 * a time. NewVolumeId receives the new id. Every failure surfaces as a JPISException.
	 */
	public static synchronized void CreateVolume_MT(JtsConnection JtsCon, String JtsAddress, short
													PortId, String cabinetName,
	   short HomeSite, String VolumeName, short VolBlockSize, String VolBlockPath, char RepType, char VolEncrFlag,
	   String PasswordAlgorithm,String VolEncrServiceClass,
	   JPDBShort NewVolumeId) throws JPISException
	{
		// This value is not read anywhere in the method.
		int RemoteVolBlockId = 0;
		JtsImgSrvr JtsIsrvr = null;
		boolean JtsCloseConFlag = false;
		String message = null;
        String ISEncoding = CImageServer.ISEncoding;
        String EncrKey = null;
        
		try
		{
		         // Inputs are trimmed before validation, so the length limits and the empty-string
		         // tests all apply to the trimmed values.
		         if(VolumeName != null)
			         VolumeName = VolumeName.trim();
		         if(VolBlockPath != null)
			         VolBlockPath = VolBlockPath.trim();
			 if(VolEncrServiceClass != null)
				 VolEncrServiceClass = VolEncrServiceClass.trim();

			// At least one way to reach the transaction server must be given. Either a pooled
			// connection or an address is enough.
			if((JtsCon == null) && (JtsAddress == null))
			{
			        if(CImageServer.IsDebugLogEnabled  == true)
		                        CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: "
							+"<JtsCon>" +JtsCon +" </JtsCon>"
							+" <JtsAddress> "+JtsAddress+" </JtsAddress>"  +" <PortId> " +PortId +" </PortId>. "
							+"<HomeSite>" +HomeSite+"</HomeSite>"
							+" .After NGOISCreateVolume_Input call , inside CreateVolume_MT . "
			                                +"Volume Details : "
						 	+"<VolumeName> " +VolumeName +" </VolumeName> " 
							+"<VolBlockSize>" +VolBlockSize+"</VolBlockSize> "
							+"<VolBlockPath>" +VolBlockPath+"</VolBlockPath> "
							+"<RepType>" +RepType+"</RepType> "
							+"<VolEncrFlag>" +VolEncrFlag+"</VolEncrFlag> "
							+"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>"
							+" <NewVolumeId>"+NewVolumeId+"</NewVolumeId>");
			    CPISGeneral.ErrorLog_MT(3, -6001,"CreateVolume_MT",
					"Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
					false,null);
			    message = " CreateVolume_MT : Invalid Socket Handle or "+
				            "Connection parameters to connect to Transaction Server. ";
			    throw new JPISException(-6001, message);
			} // end of if pointing to Dummy Socket handle.
			// PortId is a short, so it is never above 65535. In practice this check only rejects
			// negative values.
			if(PortId < 0 || PortId > 65535){
				if(CImageServer.IsDebugLogEnabled  == true)
		                        CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: "
							+"<JtsCon>" +JtsCon +" </JtsCon>"
							+" <JtsAddress> "+JtsAddress+" </JtsAddress>"  +" <PortId> " +PortId +" </PortId>. "
							+"<HomeSite>" +HomeSite+"</HomeSite>"
							+" .After NGOISCreateVolume_Input call , inside CreateVolume_MT . "
			                                +"Volume Details : "
						 	+"<VolumeName> " +VolumeName +" </VolumeName> " 
							+"<VolBlockSize>" +VolBlockSize+"</VolBlockSize> "
							+"<VolBlockPath>" +VolBlockPath+"</VolBlockPath> "
							+"<RepType>" +RepType+"</RepType> "
							+"<VolEncrFlag>" +VolEncrFlag+"</VolEncrFlag> "
							+"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>"
							+" <NewVolumeId>"+NewVolumeId+"</NewVolumeId>");
			    CPISGeneral.ErrorLog_MT(3, -6001,"CreateVolume_MT",
					       "Invalid PortId specified.",false,null);
			    message = " CreateVolume_MT : Invalid PortId : " + PortId + "specified";
			    throw new JPISException(-6001, message);
			} // end of if pointing to invalid port specified.
			if(cabinetName == null){
				if(CImageServer.IsDebugLogEnabled  == true)
		                        CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: "
							+"<JtsCon>" +JtsCon +" </JtsCon>"
							+" <JtsAddress> "+JtsAddress+" </JtsAddress>"  +" <PortId> " +PortId +" </PortId>. "
							+"<HomeSite>" +HomeSite+"</HomeSite>"
							+" .After NGOISCreateVolume_Input call , inside CreateVolume_MT . "
			                                +"Volume Details : "
						 	+"<VolumeName> " +VolumeName +" </VolumeName> " 
							+"<VolBlockSize>" +VolBlockSize+"</VolBlockSize> "
							+"<VolBlockPath>" +VolBlockPath+"</VolBlockPath> "
							+"<RepType>" +RepType+"</RepType> "
							+"<VolEncrFlag>" +VolEncrFlag+"</VolEncrFlag> "
							+"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>"
							+" <NewVolumeId>"+NewVolumeId+"</NewVolumeId>");
			    CPISGeneral.ErrorLog_MT(3, -6001,"CreateVolume_MT",
					       "Invalid cabinet name specified.",false,null);
			    message = " CreateVolume_MT : Invalid cabinetName : " + cabinetName + "specified";
			    throw new JPISException(-6001, message);
			} // end of if pointing to invalid cabinet name specified.
			if(HomeSite <= 0)
			{
				if(CImageServer.IsDebugLogEnabled  == true)
		                        CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: "
							+"<JtsCon>" +JtsCon +" </JtsCon>"
							+" <JtsAddress> "+JtsAddress+" </JtsAddress>"  +" <PortId> " +PortId +" </PortId>. "
							+"<HomeSite>" +HomeSite+"</HomeSite>"
							+" .After NGOISCreateVolume_Input call , inside CreateVolume_MT . "
			                                +"Volume Details : "
						 	+"<VolumeName> " +VolumeName +" </VolumeName> " 
							+"<VolBlockSize>" +VolBlockSize+"</VolBlockSize> "
							+"<VolBlockPath>" +VolBlockPath+"</VolBlockPath> "
							+"<RepType>" +RepType+"</RepType> "
							+"<VolEncrFlag>" +VolEncrFlag+"</VolEncrFlag> "
							+"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>"
							+" <NewVolumeId>"+NewVolumeId+"</NewVolumeId>");
			    CPISGeneral.ErrorLog_MT(3, -6001,"CreateVolume_MT","Invalid HomeSite Specified",
					false,null);
			    message = " CreateVolume_MT : Invalid HomeSite : " + HomeSite + "specified";
			    throw new JPISException(-6001, message);

			}// end of if Invalid home site specified.
			// Names are trimmed before this check, so the 34-character limit applies to the
			// trimmed text. A null or empty name passes and is named by the server later.
			if(VolumeName != null && VolumeName.length() > 34)
			{
				if(CImageServer.IsDebugLogEnabled  == true)
		                        CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: "
							+"<JtsCon>" +JtsCon +" </JtsCon>"
							+" <JtsAddress> "+JtsAddress+" </JtsAddress>"  +" <PortId> " +PortId +" </PortId>. "
							+"<HomeSite>" +HomeSite+"</HomeSite>"
							+" .After NGOISCreateVolume_Input call , inside CreateVolume_MT . "
			                                +"Volume Details : "
						 	+"<VolumeName> " +VolumeName +" </VolumeName> " 
							+"<VolBlockSize>" +VolBlockSize+"</VolBlockSize> "
							+"<VolBlockPath>" +VolBlockPath+"</VolBlockPath> "
							+"<RepType>" +RepType+"</RepType> "
							+"<VolEncrFlag>" +VolEncrFlag+"</VolEncrFlag> "
							+"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>"
							+" <NewVolumeId>"+NewVolumeId+"</NewVolumeId>");
			    CPISGeneral.ErrorLog_MT(3, -6001,"CreateVolume_MT","Invalid VolumeName Specified",
						false,null);
			    message = " CreateVolume_MT : Invalid VolumeName : " + VolumeName+"specified" ;
			    throw new JPISException(-6001, message);
			} // end of if Invalid VolName is Specified.
			// The block size must be between 1 and 2047 inclusive.
			if(VolBlockSize <= 0 || VolBlockSize >= 2048)
			{
				if(CImageServer.IsDebugLogEnabled  == true)
		                        CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: "
							+"<JtsCon>" +JtsCon +" </JtsCon>"
							+" <JtsAddress> "+JtsAddress+" </JtsAddress>"  +" <PortId> " +PortId +" </PortId>. "
							+"<HomeSite>" +HomeSite+"</HomeSite>"
							+" .After NGOISCreateVolume_Input call , inside CreateVolume_MT . "
			                                +"Volume Details : "
						 	+"<VolumeName> " +VolumeName +" </VolumeName> " 
							+"<VolBlockSize>" +VolBlockSize+"</VolBlockSize> "
							+"<VolBlockPath>" +VolBlockPath+"</VolBlockPath> "
							+"<RepType>" +RepType+"</RepType> "
							+"<VolEncrFlag>" +VolEncrFlag+"</VolEncrFlag> "
							+"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>"
							+" <NewVolumeId>"+NewVolumeId+"</NewVolumeId>");
				CPISGeneral.ErrorLog_MT(3, -6001,"CreateVolume_MT",
						"Volume Block Size is beyond the limits. It should be "
			                        +"greater than 0 and less than 2048",false,null);
				message = " CreateVolume_MT : Invalid VolBlockSize : " + VolBlockSize+"specified";
				throw new JPISException(-6001, message);
			}// end of valid volume block size specified.
			// The replication type must be exactly 'A' or 'L' in upper case. Lower-case letters
			// are rejected.
			if(RepType != 'A' && RepType != 'L')
			{
				if(CImageServer.IsDebugLogEnabled  == true)
		                        CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: "
							+"<JtsCon>" +JtsCon +" </JtsCon>"
							+" <JtsAddress> "+JtsAddress+" </JtsAddress>"  +" <PortId> " +PortId +" </PortId>. "
							+"<HomeSite>" +HomeSite+"</HomeSite>"
							+" .After NGOISCreateVolume_Input call , inside CreateVolume_MT . "
			                                +"Volume Details : "
						 	+"<VolumeName> " +VolumeName +" </VolumeName> " 
							+"<VolBlockSize>" +VolBlockSize+"</VolBlockSize> "
							+"<VolBlockPath>" +VolBlockPath+"</VolBlockPath> "
							+"<RepType>" +RepType+"</RepType> "
							+"<VolEncrFlag>" +VolEncrFlag+"</VolEncrFlag> "
							+"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>"
							+" <NewVolumeId>"+NewVolumeId+"</NewVolumeId>");
				CPISGeneral.ErrorLog_MT(3, -6001,"CreateVolume_MT","Invalid ReplicateType Specified",
						false,null);
				message = " CreateVolume_MT : Invalid RepType : " + RepType+"specified";
				throw new JPISException(-6001, message);
			}// end of valid Replicate Type specified.
			// The encryption flag is case sensitive and must be exactly 'Y' or 'N'.
			if(VolEncrFlag != 'Y' && VolEncrFlag != 'N')
			{
				// Invalid Encryption flag specified.
				if(CImageServer.IsDebugLogEnabled  == true)
		                        CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: "
							+"<JtsCon>" +JtsCon +" </JtsCon>"
							+" <JtsAddress> "+JtsAddress+" </JtsAddress>"  +" <PortId> " +PortId +" </PortId>. "
							+"<HomeSite>" +HomeSite+"</HomeSite>"
							+" .After NGOISCreateVolume_Input call , inside CreateVolume_MT . "
			                                +"Volume Details : "
						 	+"<VolumeName> " +VolumeName +" </VolumeName> " 
							+"<VolBlockSize>" +VolBlockSize+"</VolBlockSize> "
							+"<VolBlockPath>" +VolBlockPath+"</VolBlockPath> "
							+"<RepType>" +RepType+"</RepType> "
							+"<VolEncrFlag>" +VolEncrFlag+"</VolEncrFlag> "
							+"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>"
							+" <NewVolumeId>"+NewVolumeId+"</NewVolumeId>");
				CPISGeneral.ErrorLog_MT(3, -6001,"CreateVolume_MT",
						"Invalid EncryptionFlag Specified",false,null);
				message = " CreateVolume_MT : Invalid EncryptionFlag : "
						+ VolEncrFlag+"specified";
				throw new JPISException(-6001, message);
			}
			// Built-in encryption defaults to AES when no algorithm is named. When the flag is
			// 'N', the algorithm is passed through unchanged, even if it is null.
			if(VolEncrFlag == 'Y'&& PasswordAlgorithm == null)
			{
			    PasswordAlgorithm = "AES";
			} 
		    // A custom encryption class must be loadable by name before anything is written. This
		    // stops a volume from being created whose encryption service cannot be found later. An
		    // empty class name means built-in encryption is used.
		    if(VolEncrFlag == 'Y'&& VolEncrServiceClass!=null && !"".equals(VolEncrServiceClass))
		    {
			    try
			    {
			        // Verify the Class for Custom Encryption
			        Class customEncryClass  = Class.forName(VolEncrServiceClass);
			        if(customEncryClass == null)
			        {
			            // Invalid Encryption Service for custom Encryption.
			            if(CImageServer.IsDebugLogEnabled  == true)
				                            CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: "
								    +"<JtsCon>" +JtsCon +" </JtsCon>"
								    +" <JtsAddress> "+JtsAddress+" </JtsAddress>"  +" <PortId> " +PortId +" </PortId>. "
								    +"<HomeSite>" +HomeSite+"</HomeSite>"
								    +" .After NGOISCreateVolume_Input call , inside CreateVolume_MT . "
			                                            +"Volume Details : "
							            +"<VolumeName> " +VolumeName +" </VolumeName> "
							            +"<VolBlockSize>" +VolBlockSize+"</VolBlockSize> "  
							            +"<VolBlockPath>" +VolBlockPath+"</VolBlockPath> "  
							            +"<RepType>" +RepType+"</RepType> "  
							            +"<VolEncrFlag>" +VolEncrFlag+"</VolEncrFlag> "
							            +"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>"
							            +" <NewVolumeId>"+NewVolumeId+"</NewVolumeId>"
							            +" . Cause: Custom Encryption class is null");

				    CPISGeneral.ErrorLog_MT(3, -6001,"CreateVolume_MT",
						"Encryption Service Class not found.",
				    		false,null);
				    message ="CreateVolume_MT : Encryption Service Class not found.";
				    throw new JPISException(-6001, message);
			        }
			    }
			    catch(ClassNotFoundException cnfe)
			    {
			        if(CImageServer.IsDebugLogEnabled  == true)
			                        CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: "
						    +"<JtsCon>" +JtsCon +" </JtsCon>"
							    +" <JtsAddress> "+JtsAddress+" </JtsAddress>"  +" <PortId> " +PortId +" </PortId>. "
							    +"<HomeSite>" +HomeSite+"</HomeSite>"
							    +" .After NGOISCreateVolume_Input call , inside CreateVolume_MT . "
			                                    +"Volume Details : "
							    +"<VolumeName> " +VolumeName +" </VolumeName> "
							    +"<VolBlockSize>" +VolBlockSize+"</VolBlockSize> "  
							    +"<VolBlockPath>" +VolBlockPath+"</VolBlockPath> "  
							    +"<RepType>" +RepType+"</RepType> "  
							    +"<VolEncrFlag>" +VolEncrFlag+"</VolEncrFlag> "
							    +"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>"
							    +" <NewVolumeId>"+NewVolumeId+"</NewVolumeId>"
							    +". Exception : "+cnfe);
				        CPISGeneral.ErrorLog_MT(3, -6001,"CreateVolume_MT",
					    "Encryption Service Class not found.",
					    false,null,cnfe);
				    message ="CreateVolume_MT : Encryption Service Class not found.";
				    throw new JPISException(-6001, message);
			    }
		    }			
			// NewVolumeId is an output holder for the id the server assigns. It is checked before
			// connecting, because the create call and every later step read NewVolumeId.value.
			if(NewVolumeId == null)
			{
				if(CImageServer.IsDebugLogEnabled  == true)
		                        CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: "
							+"<JtsCon>" +JtsCon +" </JtsCon>"
							+" <JtsAddress> "+JtsAddress+" </JtsAddress>"  +" <PortId> " +PortId +" </PortId>. "
							+"<HomeSite>" +HomeSite+"</HomeSite>"
							+" .After NGOISCreateVolume_Input call , inside CreateVolume_MT . "
			                                +"Volume Details : "
						 	+"<VolumeName> " +VolumeName +" </VolumeName> " 
							+"<VolBlockSize>" +VolBlockSize+"</VolBlockSize> "
							+"<VolBlockPath>" +VolBlockPath+"</VolBlockPath> "
							+"<RepType>" +RepType+"</RepType> "
							+"<VolEncrFlag>" +VolEncrFlag+"</VolEncrFlag> "
							+"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>"
							+" <NewVolumeId>"+NewVolumeId+"</NewVolumeId>");
				CPISGeneral.ErrorLog_MT(3, -6001,"CreateVolume_MT",
					"Invalid Output Parameter For NewVolumeId:NULL specified",
					false,null);
				message = " CreateVolume_MT :Invalid Output Parameter For NewVolumeId: "
					+ NewVolumeId+"specified";
				throw new JPISException(-6001, message);
			}// end of if invalid NewVolumeId output parameter specified.
			// The connection mode is chosen in this order: JNDI first, then a direct socket when
			// no pooled connection is given, and otherwise the caller's pooled connection.
			// JtsCloseConFlag is set only in the first two modes, because only there does this
			// method own the connection.
			if(CImageServer.IsJNDI) // if using JNDI mode to do the transaction
			{
				try{
				    JtsIsrvr = new JtsImgSrvr(ISEncoding);
				    JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName);
				    JtsCloseConFlag =true;

				}catch(JtsException JtsExcep){
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					if(CImageServer.IsDebugLogEnabled  == true)
		                                CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: "
							+"<JtsCon>" +JtsCon +" </JtsCon>"
							+" <JtsAddress> "+JtsAddress+" </JtsAddress>"  +" <PortId> " +PortId +" </PortId>. "
							+"<HomeSite>" +HomeSite+"</HomeSite>"
							+" .After NGOISCreateVolume_Input call , inside CreateVolume_MT . "
			                                +"Volume Details : "
						 	+"<VolumeName> " +VolumeName +" </VolumeName> " 
							+"<VolBlockSize>" +VolBlockSize+"</VolBlockSize> "
							+"<VolBlockPath>" +VolBlockPath+"</VolBlockPath> "
							+"<RepType>" +RepType+"</RepType> "
							+"<VolEncrFlag>" +VolEncrFlag+"</VolEncrFlag> "
							+"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>"
							+" <NewVolumeId>"+NewVolumeId+"</NewVolumeId>"
							+" . Cause  : CImageServer.IsJNDI is true -> "
							+ JtsExcep+" Code: "+JtsCode);
					CPISGeneral.ErrorLog_MT(5, JtsCode,"CreateVolume_MT",
						     JtsExcep.errorMsg, false, null, JtsExcep);
					message = " CreateVolume_MT : " + JtsExcep.errorMsg;
					throw new JPISException(JtsCode, message);
				}
			}
			else if(JtsCon == null) // if using non-pooling mode to do the transaction
			{
				try{
				    JtsIsrvr = new JtsImgSrvr(ISEncoding);
					// JtsAddress and PortId are used only in this mode. The earlier check
					// guarantees that JtsAddress is non-null whenever JtsCon is null.
					JtsIsrvr.NGOConnectToServer(JtsAddress, PortId, 0);
				    JtsCloseConFlag =true;
				}catch(JtsException JtsExcep){
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					if(CImageServer.IsDebugLogEnabled  == true)
		                                CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: "
							+"<JtsCon>" +JtsCon +" </JtsCon>"
							+" <JtsAddress> "+JtsAddress+" </JtsAddress>"  +" <PortId> " +PortId +" </PortId>. "
							+"<HomeSite>" +HomeSite+"</HomeSite>"
							+" .After NGOISCreateVolume_Input call , inside CreateVolume_MT , JtsIsrvr.NGOConnectToServer failure."
			                                +" Volume Details : "
						 	+"<VolumeName> " +VolumeName +" </VolumeName> " 
							+"<VolBlockSize>" +VolBlockSize+"</VolBlockSize> "
							+"<VolBlockPath>" +VolBlockPath+"</VolBlockPath> "
							+"<RepType>" +RepType+"</RepType> "
							+"<VolEncrFlag>" +VolEncrFlag+"</VolEncrFlag> "
							+"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>"
							+" <NewVolumeId>"+NewVolumeId+"</NewVolumeId>"
							+" . Cause  : CImageServer.IsJNDI is false -> "
							+ JtsExcep+" Code: "+JtsCode);
					CPISGeneral.ErrorLog_MT(5, JtsCode,"CreateVolume_MT",
						     JtsExcep.errorMsg, false, null, JtsExcep);
					message = " CreateVolume_MT : " + JtsExcep.errorMsg;
					throw new JPISException(JtsCode, message);
				}
			}
			else // if using pooling mode to do the transaction
				JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
			// These holders receive the remote site address, the port and the SQL status from the
			// site check.
			JPDBString oRemoteSiteAdd = new JPDBString();
			JPDBShort oRemotePortId = new JPDBShort();
			JPDBInteger oSQLStat = new JPDBInteger();
			try
			{
				// The check confirms that the home site exists, and it returns the site's storage
				// manager address and port, which the path lookup and the create call rely on.
				JtsIsrvr.NGOISCheckSite(cabinetName,
						HomeSite, oRemoteSiteAdd,
						oRemotePortId,
						oSQLStat);
				if(oSQLStat.value != 0)
				{
					if(CImageServer.IsDebugLogEnabled  == true)
		                                CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: "
							+"<JtsCon>" +JtsCon +" </JtsCon>"
							+" <JtsAddress> "+JtsAddress+" </JtsAddress>"  +" <PortId> " +PortId +" </PortId>. "
							+"<HomeSite>" +HomeSite+"</HomeSite>"
							+" .After NGOISCreateVolume_Input call , inside CreateVolume_MT, "
							+"JtsIsrvr.NGOISCheckSite failure . "
			                                +"Volume Details : "
						 	+"<VolumeName> " +VolumeName +" </VolumeName> " 
							+"<VolBlockSize>" +VolBlockSize+"</VolBlockSize> "
							+"<VolBlockPath>" +VolBlockPath+"</VolBlockPath> "
							+"<RepType>" +RepType+"</RepType> "
							+"<VolEncrFlag>" +VolEncrFlag+"</VolEncrFlag> "
							+"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>"
							+" <NewVolumeId>"+NewVolumeId+"</NewVolumeId>");
				    CPISGeneral.ErrorLog_MT(2, oSQLStat.value,"CreateVolume_MT",
						     oSQLStat.errorMsg, false, null);
				    message = " CreateVolume_MT : " + oSQLStat.errorMsg;
					// Even when this check fails, the error is thrown only after any connection
					// this method opened has been closed.
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					throw new JPISException(oSQLStat.value, message);
				}
			}
			catch(JtsException JtsExcep){
				int JtsCode = JtsExcep.getErrorCode();
				if(CImageServer.IsDebugLogEnabled  == true)
                                      CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: "
					    +"<JtsCon>" +JtsCon +" </JtsCon>"
					    +" <JtsAddress> "+JtsAddress+" </JtsAddress>"  +" <PortId> " +PortId +" </PortId>. "
					    +"<HomeSite>" +HomeSite+"</HomeSite>"
					    +" .After NGOISCreateVolume_Input call , inside CreateVolume_MT, "
					    +"JtsIsrvr.NGOISCheckSite failure . "
			                    +"Volume Details : "
						+"<VolumeName> " +VolumeName +" </VolumeName> " 
					    +"<VolBlockSize>" +VolBlockSize+"</VolBlockSize> "
					    +"<VolBlockPath>" +VolBlockPath+"</VolBlockPath> "
					    +"<RepType>" +RepType+"</RepType> "
					    +"<VolEncrFlag>" +VolEncrFlag+"</VolEncrFlag> "
					    +"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>"
					    +" <NewVolumeId>"+NewVolumeId+"</NewVolumeId>"
					    +" . Cause -> " + JtsExcep+" Code: "+JtsCode);
				CPISGeneral.ErrorLog_MT(5, JtsCode,"CreateVolume_MT",
					     JtsExcep.errorMsg, false, null, JtsExcep);
					message = " CreateVolume_MT : " + JtsExcep.errorMsg;
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					throw new JPISException(JtsCode, message);
			}

			// With no path given, the first label reported by the storage manager of the home site
			// is used. The address and port for that lookup come from NGOISCheckSite, so the site
			// check must run before this step.
			if(VolBlockPath == null)
			{
				CSMSRqstr hRemoteSMS = new CSMSRqstr();
				try{
					CPISIOInterface.ISConnectToRemoteSMS_MT(hRemoteSMS,
						oRemoteSiteAdd.value, oRemotePortId.value,
						false, null);
				}catch(JPISException e){
					if(JtsCloseConFlag == true){	
						JtsIsrvr.NGOCloseConnection();
					}
					throw e;
				}
				JPDBShort NoOfLabels = new JPDBShort();
				Vector SMSLabelsList = new Vector();
				try{
					CPISIOInterface.ISGetSMSLabels(HomeSite,
						oRemoteSiteAdd.value,
						oRemotePortId.value, NoOfLabels,
						SMSLabelsList);
				}catch(JPISException ISExcep){
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					// The remote storage manager session is closed on both the error path and the
					// success path, so no session is left open.
					CPISIOInterface.ISDisconnectFromRemoteSMS_MT(
						hRemoteSMS,false,null);
					throw ISExcep;
				}
				CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS,
						false, null);
				if(NoOfLabels.value == 0)
				{
					if(CImageServer.IsDebugLogEnabled  == true)
	                                CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: "
	                                    +"<JtsCon>" +JtsCon +" </JtsCon>"
	                                    +" <JtsAddress> "+JtsAddress+" </JtsAddress>"  +" <PortId> " +PortId +" </PortId>. "
	                                    +"<HomeSite>" +HomeSite+"</HomeSite>"
	                                    +" . NoOfLabels.value = 0 . "
	                                    +"Volume Details : "
					    +"<VolumeName> " +VolumeName +" </VolumeName> " 
	                                    +"<VolBlockSize>" +VolBlockSize+"</VolBlockSize> "
	                                    +"<VolBlockPath>" +VolBlockPath+"</VolBlockPath> "
	                                    +"<RepType>" +RepType+"</RepType> "
	                                    +"<VolEncrFlag>" +VolEncrFlag+"</VolEncrFlag> "
	                                    +"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>"
	                                    +" <NewVolumeId>"+NewVolumeId+"</NewVolumeId>");
                    CPISGeneral.ErrorLog_MT(3, -6023,"CreateVolume_MT",
						"No labels found on SMS.", false,null);
						
						
						message = " CreateVolume_MT : No labels found on SMS. ";
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					throw new JPISException(-6023, message);
				} // end of if no labels.
				// Only the first label is taken. The zero-label check above ensures that
				// elementAt(0) exists.
				VolBlockPath = "SMS:"+((SMSVolumeInfo)SMSLabelsList.elementAt(0)).label;							
			}// end of VolBlockPath is null.
			else if(VolBlockPath.length() > 35 || VolBlockPath.length() <= 4
						|| !VolBlockPath.substring(0,4).equalsIgnoreCase("SMS:"))
			{
				if(CImageServer.IsDebugLogEnabled  == true)
		                        CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: "
							+"<JtsCon>" +JtsCon +" </JtsCon>"
							+" <JtsAddress> "+JtsAddress+" </JtsAddress>"  +" <PortId> " +PortId +" </PortId>. "
							+"<HomeSite>" +HomeSite+"</HomeSite>"
							+" . Invalid VolBlockPath Specified. "
			                                +"Volume Details : "
						 	+"<VolumeName> " +VolumeName +" </VolumeName> " 
							+"<VolBlockSize>" +VolBlockSize+"</VolBlockSize> "
							+"<VolBlockPath>" +VolBlockPath+"</VolBlockPath> "
							+"<RepType>" +RepType+"</RepType> "
							+"<VolEncrFlag>" +VolEncrFlag+"</VolEncrFlag> "
							+"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>"
							+" <NewVolumeId>"+NewVolumeId+"</NewVolumeId>");
					CPISGeneral.ErrorLog_MT(3, -6001,"CreateVolume_MT",
							"Invalid VolBlockPath Specified",false,null);
					message =" CreateVolume_MT : Invalid VolBlockPath Specified ";
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					throw new JPISException(-6001, message);
			}
				
			if(VolEncrFlag == 'Y'&& (VolEncrServiceClass == null || "".equals(VolEncrServiceClass)))
			{
                                // A key is generated only for built-in encryption.
                                // PasswordAlgorithm was defaulted to "AES" earlier when it was
                                // missing, so it is never null here. An algorithm name the JCE
                                // does not know raises an exception, which the outer handler
                                // reports as -1000.
                                KeyGenerator kgen = KeyGenerator.getInstance(PasswordAlgorithm);  
			        // The 256-bit key size is fixed whatever the algorithm. If the algorithm does
			        // not accept that size, init throws and the volume is not created.
			        int keySize = 256; // Key size of 256 bits.

				kgen.init(keySize);
				SecretKey key = kgen.generateKey();
				// The raw key bytes are encoded into a string, because the server call takes the
				// key as text.
				EncrKey = EncodeImage.encodeImageData(key.getEncoded()).toString();
			}
			// A fresh status holder is used, so the result of the site check cannot be mistaken
			// for the result of the create call.
			oSQLStat = new JPDBInteger();
			JPDBString HomeAdd = new JPDBString();
			JPDBShort HomePort = new JPDBShort(); 
			JPDBShort oSMSType = new JPDBShort();
			try
			{
				// EncrKey is null unless a built-in key was generated above. With a custom service
				// class, or with encryption off, the server gets no key from here. On success,
				// NewVolumeId, HomeAdd, HomePort and oSMSType are filled for the storage step.
				JtsIsrvr.NGOISCreateVolume( cabinetName, HomeSite, VolumeName,
								VolBlockSize, VolBlockPath, 
								RepType, NewVolumeId, HomeAdd, 
								HomePort, oSQLStat,oSMSType, VolEncrFlag, PasswordAlgorithm, EncrKey , VolEncrServiceClass);
				if(oSQLStat.value != 0)
				{
					if(CImageServer.IsDebugLogEnabled  == true)
		                                CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: "
			                                     +"<JtsCon>" +JtsCon +" </JtsCon>"
					                     +" <JtsAddress> "+JtsAddress+" </JtsAddress>" 
							     +" <PortId> " +PortId +" </PortId>. "
					                     +"<HomeSite>" +HomeSite+"</HomeSite>"
							     +" . JtsIsrvr.NGOISCreateVolume failed. "
			                                     +"Volume Details : "
						 	     +"<VolumeName> " +VolumeName +" </VolumeName> " 
							     +"<VolBlockSize>" +VolBlockSize+"</VolBlockSize> "
							     +"<VolBlockPath>" +VolBlockPath+"</VolBlockPath> "
							     +"<RepType>" +RepType+"</RepType> "
							     +"<VolEncrFlag>" +VolEncrFlag+"</VolEncrFlag> "
							     +"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>"
							     +" <NewVolumeId>"+NewVolumeId+"</NewVolumeId>");
					CPISGeneral.ErrorLog_MT(2, oSQLStat.value,
						"CreateVolume_MT", oSQLStat.errorMsg,
						false, null);
					message = " CreateVolume_MT : " + oSQLStat.errorMsg;
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					throw new JPISException(oSQLStat.value, message);
				}
			}
			catch(JtsException Excep){
				int JtsCode = Excep.getErrorCode();
				if(CImageServer.IsDebugLogEnabled  == true)
		                        CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: "
							+"<JtsCon>" +JtsCon +" </JtsCon>"
							+" <JtsAddress> "+JtsAddress+" </JtsAddress>"  +" <PortId> " +PortId +" </PortId>. "
							+"<HomeSite>" +HomeSite+"</HomeSite>"
							+" . JtsIsrvr.NGOISCreateVolume failed. "
			                                +"Volume Details : "
						 	+"<VolumeName> " +VolumeName +" </VolumeName> " 
							+"<VolBlockSize>" +VolBlockSize+"</VolBlockSize> "
							+"<VolBlockPath>" +VolBlockPath+"</VolBlockPath> "
							+"<RepType>" +RepType+"</RepType> "
							+"<VolEncrFlag>" +VolEncrFlag+"</VolEncrFlag> "
							+"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>"
							+" <NewVolumeId>"+NewVolumeId+"</NewVolumeId>"
							+" . Cause  : " + Excep+" Code : "+JtsCode);
						CPISGeneral.ErrorLog_MT(5, JtsCode,"CreateVolume_MT", 
							Excep.errorMsg,	false, null, Excep);
						message = " CreateVolume_MT : " + Excep.errorMsg;
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					throw new JPISException(JtsCode, message);
			}
			// These output holders exist only for the attribute read-back. Only the volume name
			// taken from them is used afterwards.
			JPISRecoverVolBlock oBlockRecInfo = 
						new JPISRecoverVolBlock();
			JPDBString oSiteName= new JPDBString();
			JPDBShort oHomeSite= new JPDBShort();
			JPDBString oVolumeName= new JPDBString();
			JPDBShort oVolBlockSize= new JPDBShort();
			JPDBChar oRepType = new JPDBChar();
			JPDBString oVolBlockPath= new JPDBString();
			JPDBChar oVolEncrFlag= new JPDBChar();
			JPDBString oEncrKey= new JPDBString();
			JPDBString oPasswordAlgorithm= new JPDBString();
			JPDBString oVolEncrServiceClass= new JPDBString();
			// An empty or missing name lets the server pick one. The chosen name is read back so
			// that the storage block record carries the real name and not null.
			if(VolumeName==null || "".equals(VolumeName))
			{
				// No volume name given: read back the name assigned on creation.
				try
				{
					JtsIsrvr.NGOISGetVolumeAttributes(cabinetName,
								NewVolumeId.value, 
								oHomeSite, 
								oSiteName, 
								oVolumeName, 
								oVolBlockSize, 
								oRepType, 
								oVolBlockPath, 
								oSQLStat,
								oVolEncrFlag,
								oPasswordAlgorithm, 
								oEncrKey,
								oVolEncrServiceClass
								);

					if(oSQLStat.value != 0)
					{
						if(CImageServer.IsDebugLogEnabled  == true)
		                                CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: "
								+"<JtsCon>" +JtsCon +" </JtsCon>"
								+" <JtsAddress> "+JtsAddress+" </JtsAddress>"  +" <PortId> " +PortId +" </PortId>. "
								+"<HomeSite>" +HomeSite+"</HomeSite>"
								+" . JtsIsrvr.NGOISGetVolumeAttributes failed. "
			                                        +"Volume Details : "
						 		+"<VolumeName> " +VolumeName +" </VolumeName> " 
								+"<VolBlockSize>" +VolBlockSize+"</VolBlockSize> "
								+"<VolBlockPath>" +VolBlockPath+"</VolBlockPath> "
								+"<RepType>" +RepType+"</RepType> "
								+"<VolEncrFlag>" +VolEncrFlag+"</VolEncrFlag> "
								+"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>"
								+" <NewVolumeId>"+NewVolumeId+"</NewVolumeId>");
						CPISGeneral.ErrorLog_MT(2, oSQLStat.value,
							"CreateVolume_MT", oSQLStat.errorMsg,
							false, null);
						message = " CreateVolume_MT : " + oSQLStat.errorMsg;
						if(JtsCloseConFlag)
							JtsIsrvr.NGOCloseConnection();
						throw new JPISException(oSQLStat.value,
								message);
					}
					else
						VolumeName=oVolumeName.value;
				}
				catch(JtsException Excep){
					int JtsCode = Excep.getErrorCode();
					if(CImageServer.IsDebugLogEnabled  == true)
		                                CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: "
							+"<JtsCon>" +JtsCon +" </JtsCon>"
							+" <JtsAddress> "+JtsAddress+" </JtsAddress>"  +" <PortId> " +PortId +" </PortId>. "
							+"<HomeSite>" +HomeSite+"</HomeSite>"
							+" . JtsIsrvr.NGOISGetVolumeAttributes failed. "
			                                +"Volume Details : "
						 	+"<VolumeName> " +VolumeName +" </VolumeName> " 
							+"<VolBlockSize>" +VolBlockSize+"</VolBlockSize> "
							+"<VolBlockPath>" +VolBlockPath+"</VolBlockPath> "
							+"<RepType>" +RepType+"</RepType> "
							+"<VolEncrFlag>" +VolEncrFlag+"</VolEncrFlag> "
							+"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>"
							+" <NewVolumeId>"+NewVolumeId+"</NewVolumeId>"
							+". Cause : " + Excep+
				                    	   "Code: "+JtsCode);
					CPISGeneral.ErrorLog_MT(5, JtsCode,
						"CreateVolume_MT",Excep.errorMsg,
						false, null, Excep);
					message = " CreateVolume_MT : " + Excep.errorMsg;
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					throw new JPISException(JtsCode, message);
				}
			}
			// The same path goes into both the default path and the block path of the recovery
			// record.
			oBlockRecInfo.m_sHomeSite = HomeSite;
			oBlockRecInfo.m_strDefVolumePath = VolBlockPath;
	
			oBlockRecInfo.m_strVolumeName = VolumeName;
			oBlockRecInfo.m_sVolBlockSize = VolBlockSize;
			oBlockRecInfo.m_cReplicateType = RepType;
			oBlockRecInfo.m_strVolBlockPath = VolBlockPath;
			// These are the version string and format flag handed to the storage layer for a new
			// volume. Every volume created here gets the same pair.
			String Version = "4.0";
			char oneFormat = 'N';
			try
			{
				CPISIOInterface.ISCreateVolume_MT(oBlockRecInfo,
					NewVolumeId.value, HomeAdd.value, 
					HomePort.value, Version, cabinetName,
					oSMSType.value, JtsIsrvr, oneFormat);
			}
			catch(JPISException ISExcep)
			{
				// Roll back the database entry of the volume that could not be created.
				CPISGeneral.ErrorLog_MT(1, ISExcep.m_nError, 
					"CreateVolume_MT/ISCreateVolume_MT",
					ISExcep.m_strMsg, false, null, ISExcep);
				try
				{
					// This cleans up the row that NGOISCreateVolume added, using the id it
					// returned in NewVolumeId. If the cleanup fails, its own error is thrown in
					// place of the original storage error.
					JtsIsrvr.NGOISDeleteVolumeFromDB(cabinetName,
							NewVolumeId.value, oSQLStat);
					if(oSQLStat.value != 0)
					{
						if(CImageServer.IsDebugLogEnabled  == true)
		                                        CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: "
							      +"<JtsCon>" +JtsCon +" </JtsCon>"
							      +" <JtsAddress> "+JtsAddress+" </JtsAddress>"  +" <PortId> " +PortId +" </PortId>. "
							      +"<HomeSite>" +HomeSite+"</HomeSite>"
							      +" . CPISIOInterface.ISCreateVolume_MT and "
							      +"JtsIsrvr.NGOISDeleteVolumeFromDB failed. "
			                                      +"Volume Details : "
						 	      +"<VolumeName> " +VolumeName +" </VolumeName> " 
							      +"<VolBlockSize>" +VolBlockSize+"</VolBlockSize> "
							      +"<VolBlockPath>" +VolBlockPath+"</VolBlockPath> "
							      +"<RepType>" +RepType+"</RepType> "
							      +"<VolEncrFlag>" +VolEncrFlag+"</VolEncrFlag> "
							      +"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>"
							      +" <NewVolumeId>"+NewVolumeId+"</NewVolumeId>");
						CPISGeneral.ErrorLog_MT(2, oSQLStat.value,
							"CreateVolume_MT", 
							oSQLStat.errorMsg,
							false, null);
						message = " CreateVolume_MT : " +
							oSQLStat.errorMsg;
						if(JtsCloseConFlag)
							JtsIsrvr.NGOCloseConnection();
						throw new JPISException(oSQLStat.value, message);
					}
				}catch(JtsException Excep){
					int JtsCode = Excep.getErrorCode();
					if(CImageServer.IsDebugLogEnabled  == true)
		                                CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: "
							+"<JtsCon>" +JtsCon +" </JtsCon>"
							+" <JtsAddress> "+JtsAddress+" </JtsAddress>"  +" <PortId> " +PortId +" </PortId>. "
							+"<HomeSite>" +HomeSite+"</HomeSite>"
							+" . CPISIOInterface.ISCreateVolume_MT and "
							+"JtsIsrvr.NGOISDeleteVolumeFromDB failed. "
			                                +"Volume Details : "
						 	+"<VolumeName> " +VolumeName +" </VolumeName> " 
							+"<VolBlockSize>" +VolBlockSize+"</VolBlockSize> "
							+"<VolBlockPath>" +VolBlockPath+"</VolBlockPath> "
							+"<RepType>" +RepType+"</RepType> "
							+"<VolEncrFlag>" +VolEncrFlag+"</VolEncrFlag> "
							+"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>"
							+" <NewVolumeId>"+NewVolumeId+"</NewVolumeId>"
							+"  Cause : " + Excep+ 
					               "Code: "+JtsCode);
						CPISGeneral.ErrorLog_MT(5, JtsCode,
						"CreateVolume_MT", Excep.errorMsg,
						false, null, Excep);
					message = " CreateVolume_MT : " + Excep.errorMsg;
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					throw new JPISException(JtsCode, message);
				}
				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				// The cleanup succeeded, so the caller gets the original storage error rather than
				// a cleanup error.
				throw ISExcep;
			}
			try
			{
				// Finalising is the last database step. It runs only after the storage block was
				// created, so a failure here leaves both the row and the block in place.
				JtsIsrvr.NGOISFinaliseVolume(cabinetName,
						NewVolumeId.value,oSQLStat);
				if(oSQLStat.value != 0)
				{
					if(CImageServer.IsDebugLogEnabled  == true)
		                            CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: "
							+"<JtsCon>" +JtsCon +" </JtsCon>"
							+" <JtsAddress> "+JtsAddress+" </JtsAddress>"  +" <PortId> " +PortId +" </PortId>. "
							+"<HomeSite>" +HomeSite+"</HomeSite>"
							+" . JtsIsrvr.NGOISFinaliseVolume failed. "
			                                +"Volume Details : "
						 	+"<VolumeName> " +VolumeName +" </VolumeName> " 
							+"<VolBlockSize>" +VolBlockSize+"</VolBlockSize> "
							+"<VolBlockPath>" +VolBlockPath+"</VolBlockPath> "
							+"<RepType>" +RepType+"</RepType> "
							+"<VolEncrFlag>" +VolEncrFlag+"</VolEncrFlag> "
							+"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>"
							+" <NewVolumeId>"+NewVolumeId+"</NewVolumeId>");
					CPISGeneral.ErrorLog_MT(2, oSQLStat.value,
						"CreateVolume_MT", oSQLStat.errorMsg,
						false, null);
					message = " CreateVolume_MT : " +oSQLStat.errorMsg;
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					throw new JPISException(oSQLStat.value,
								message);
				}
			}catch(JtsException Excep){
				int JtsCode = Excep.getErrorCode();
				if(CImageServer.IsDebugLogEnabled  == true)
		                        CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: "
						+"<JtsCon>" +JtsCon +" </JtsCon>"
						+" <JtsAddress> "+JtsAddress+" </JtsAddress>"  +" <PortId> " +PortId +" </PortId>. "
						+"<HomeSite>" +HomeSite+"</HomeSite>"
						+" . JtsIsrvr.NGOISFinaliseVolume failed. "
			                        +"Volume Details : "
						+"<VolumeName> " +VolumeName +" </VolumeName> " 
						+"<VolBlockSize>" +VolBlockSize+"</VolBlockSize> "
						+"<VolBlockPath>" +VolBlockPath+"</VolBlockPath> "
						+"<RepType>" +RepType+"</RepType> "
						+"<VolEncrFlag>" +VolEncrFlag+"</VolEncrFlag> "
						+"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>"
						+" <NewVolumeId>"+NewVolumeId+"</NewVolumeId>"
						+" . Cause : " + Excep + 
		                                "Code: "+JtsCode);
						CPISGeneral.ErrorLog_MT(5, JtsCode,
							"CreateVolume_MT", Excep.errorMsg, 
							false, null, Excep);
					message = " CreateVolume_MT : " + Excep.errorMsg;
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					throw new JPISException(JtsCode, message);
			}
			// This is the normal exit. An owned connection is closed only after finalisation has
			// succeeded.
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			return;
		}
		catch(Exception e)
		{
			// Any exception reaching this handler is logged and rethrown as a JPISException with
			// code -1000, so callers see one error type whatever the cause.
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(JtsCode, JtsCode,
				"CreateVolume_MT/Exception", e.getMessage(), 
				false, null, e);
			message = "CreateVolume_MT/Exception : " + e.getMessage();
			// Only connections this method opened itself are closed here. A pooled connection
			// passed in as JtsCon belongs to the caller and is left open.
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode, message);
		}
		catch(Error er)
		{
			// Errors such as an out-of-memory condition are also turned into code -1000 so the
			// caller gets a JPISException.
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(JtsCode, JtsCode,
				"CreateVolume_MT/Error", er.getMessage(),
				false, null, er);
			message = "CreateVolume_MT/Error : " + er.getMessage();
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode, message);
		}
	}
}
