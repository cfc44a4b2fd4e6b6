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

/**
 * Creates image-server volumes. It validates the inputs, registers the volume through the
 * transaction server, creates its storage, and then finalises the volume.
 */
public class CPISVolumeTxn implements JPISErrors, JPISConstants
{
	/**
	 * Being synchronized static, only one volume creation runs at a time in this JVM, across all
	 * callers. The new volume id is returned through NewVolumeId, which must be non-null. A null
	 * VolumeName is filled from the cabinet, and a null VolBlockPath is filled from the first SMS
	 * label.
	 */
	public synchronized static void	CreateVolume_MT(JtsConnection JtsCon,
						String JtsAddress,short PortId,String cabinetName, short HomeSite,String VolumeName, 
						 short VolBlockSize,String VolBlockPath, char RepType,char VolEncrFlag,String PasswordAlgorithm,JPDBShort NewVolumeId)
	throws JPISException
	{
		// Several of these locals are declared here but never read later in this method.
		int RemoteVolBlockId = 0;
		JtsImgSrvr JtsIsrvr = null;
		JPDBString oRemoteSiteAdd = null;
		JPDBShort oRemotePortId = null;
		JPDBShort oSMSType = null;
		JPDBInteger oSQLStat = null;
		JPDBString  HomeAdd = null;
		JPDBShort HomePort = null;
		// This version string is passed unchanged to ISCreateVolume_MT when the storage is
		// created.
		String version="4.0";
		// This flag is true only when this method opened the connection itself. A JtsCon supplied
		// by the caller is wrapped but never closed here, so the caller keeps ownership of it.
		boolean JtsCloseConFlag = false;
		JPISRecoverVolBlock oBlockRecInfo = null;
		String message = null;
		String EncrKey = null;
		String strKeySize = "";
		
        // The same encoding is used for every JtsImgSrvr built below, whichever way the connection
        // is made.
        String ISEncoding = CImageServer.ISEncoding;
		try 
		{
			int JtsCode = 0;
			
			// Trimming happens before the length checks, so surrounding blanks do not count toward
			// the 34 and 35 character limits.
			if(VolumeName != null)
				VolumeName	= VolumeName.trim();
			if(VolBlockPath != null)
				VolBlockPath	= VolBlockPath.trim();																

			// At least one way to reach the transaction server is required: an open connection or
			// an address. When JNDI is enabled, neither one is actually used further down.
			if(JtsCon == null && JtsAddress == null)
	 		{ 
				if(CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+ JtsAddress + " </JtsAddress> <PortId> "+ PortId +" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . Volume Details : <VolumeName> " + VolumeName + " </VolumeName> <VolBlockSize>" + VolBlockSize + "</VolBlockSize> <VolBlockPath>" + VolBlockPath + "</VolBlockPath> <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + "</VolEncrFlag> <PasswordAlgorithm>" + PasswordAlgorithm + "</PasswordAlgorithm> <NewVolumeId>" + NewVolumeId + "</NewVolumeId>");
				}
				CPISGeneral.ErrorLog_MT(3,-6001,"CreateVolume_MT",
										"Invalid Socket Handle or Connection parameters to connect to Transaction Server.",false,null);
				message  = " CreateVolume_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server. ";			
				throw new JPISException(-6001,message);
		 	}
			
			// The port range check runs even when a ready-made JtsCon is supplied and the port
			// will not be used.
			if(PortId < 0  ||  PortId > 65535)
	 		{
				if(CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+ JtsAddress + " </JtsAddress> <PortId> "+ PortId +" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . Volume Details : <VolumeName> " + VolumeName + " </VolumeName> <VolBlockSize>" + VolBlockSize + "</VolBlockSize> <VolBlockPath>" + VolBlockPath + "</VolBlockPath> <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + "</VolEncrFlag> <PasswordAlgorithm>" + PasswordAlgorithm + "</PasswordAlgorithm> <NewVolumeId>" + NewVolumeId + "</NewVolumeId>");
				}
				CPISGeneral.ErrorLog_MT(3,-6001,"CreateVolume_MT",
										"Invalid PortId specified.",false,null);
				message  = " CreateVolume_MT : Invalid PortId : " + PortId + "specified";			
				throw new JPISException(-6001,message);
		 	}
			
			// A null cabinet name is rejected, but an empty one passes this check.
			if(cabinetName == null)	
			{
				if(CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+ JtsAddress + " </JtsAddress> <PortId> "+ PortId +" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . Volume Details : <VolumeName> " + VolumeName + " </VolumeName> <VolBlockSize>" + VolBlockSize + "</VolBlockSize> <VolBlockPath>" + VolBlockPath + "</VolBlockPath> <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + "</VolEncrFlag> <PasswordAlgorithm>" + PasswordAlgorithm + "</PasswordAlgorithm> <NewVolumeId>" + NewVolumeId + "</NewVolumeId>");
				}
				CPISGeneral.ErrorLog_MT(3,-6001,"CreateVolume_MT",
										"Invalid cabinet name specified.",false,null);
				message  = " CreateVolume_MT : Invalid cabinetName : " + cabinetName + "specified";			
				throw new JPISException(-6001,message);
			}
			
			// Site numbers start at 1, so zero and negative values are rejected.
			if(HomeSite	<= 0) 
			{
				if(CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+ JtsAddress + " </JtsAddress> <PortId> "+ PortId +" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . Volume Details : <VolumeName> " + VolumeName + " </VolumeName> <VolBlockSize>" + VolBlockSize + "</VolBlockSize> <VolBlockPath>" + VolBlockPath + "</VolBlockPath> <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + "</VolEncrFlag> <PasswordAlgorithm>" + PasswordAlgorithm + "</PasswordAlgorithm> <NewVolumeId>" + NewVolumeId + "</NewVolumeId>");
				}
				CPISGeneral.ErrorLog_MT(3,-6001,"CreateVolume_MT",
										"Invalid HomeSite Specified",false,null);
				message  = " CreateVolume_MT : Invalid HomeSite : " + HomeSite + "specified";		
				throw new JPISException(-6001,message);
			}

			// A null name is allowed here. It is resolved from the cabinet after the volume record
			// exists.
			if(VolumeName != null)
			{
				if(VolumeName.length() > 34)
				{
					if(CImageServer.IsDebugLogEnabled)
					{
						CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+ JtsAddress + " </JtsAddress> <PortId> "+ PortId +" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . Volume Details : <VolumeName> " + VolumeName + " </VolumeName> <VolBlockSize>" + VolBlockSize + "</VolBlockSize> <VolBlockPath>" + VolBlockPath + "</VolBlockPath> <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + "</VolEncrFlag> <PasswordAlgorithm>" + PasswordAlgorithm + "</PasswordAlgorithm> <NewVolumeId>" + NewVolumeId + "</NewVolumeId>");
					}
					CPISGeneral.ErrorLog_MT(3,-6001,"CreateVolume_MT",
											"Invalid VolumeName Specified",false,null);
					message  = " CreateVolume_MT : Invalid VolumeName : " + VolumeName + "specified";		
					throw new JPISException(-6001,message);
				}
			}
			
			// The allowed block size range is 1 to 2047 inclusive. For example, 2047 passes and
			// 2048 is rejected.
			if((VolBlockSize	<= 0) || (VolBlockSize >= 2048)) 
			{
				if(CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+ JtsAddress + " </JtsAddress> <PortId> "+ PortId +" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . Volume Details : <VolumeName> " + VolumeName + " </VolumeName> <VolBlockSize>" + VolBlockSize + "</VolBlockSize> <VolBlockPath>" + VolBlockPath + "</VolBlockPath> <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + "</VolEncrFlag> <PasswordAlgorithm>" + PasswordAlgorithm + "</PasswordAlgorithm> <NewVolumeId>" + NewVolumeId + "</NewVolumeId>");
				}
				CPISGeneral.ErrorLog_MT(3,-6001,"CreateVolume_MT","Volume Block Size is beyond the limits. It should be greater than 0 and less than 2048",false,null);
				message  = " CreateVolume_MT : Invalid VolBlockSize : " + VolBlockSize + "specified";			
				throw new JPISException(-6001,message);
			}
			
			// Only 'A' and 'L' are accepted as replicate types, and the comparison is
			// case-sensitive.
			if ( (RepType != 'A') && (RepType != 'L'))
			{
				if(CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+ JtsAddress + " </JtsAddress> <PortId> "+ PortId +" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . Volume Details : <VolumeName> " + VolumeName + " </VolumeName> <VolBlockSize>" + VolBlockSize + "</VolBlockSize> <VolBlockPath>" + VolBlockPath + "</VolBlockPath> <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + "</VolEncrFlag> <PasswordAlgorithm>" + PasswordAlgorithm + "</PasswordAlgorithm> <NewVolumeId>" + NewVolumeId + "</NewVolumeId>");
				}
				CPISGeneral.ErrorLog_MT(3,-6001,"CreateVolume_MT",
										"Invalid ReplicateType Specified",false,null);
				message  = " CreateVolume_MT : Invalid RepType : " + RepType + "specified";	
				throw new JPISException(-6001,message);
			}
													
			
			// Only uppercase 'Y' or 'N' are accepted. Lowercase values fail here.
			if (VolEncrFlag != 'Y' &&  VolEncrFlag != 'N')
	 		{
				if(CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+ JtsAddress + " </JtsAddress> <PortId> "+ PortId +" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . Volume Details : <VolumeName> " + VolumeName + " </VolumeName> <VolBlockSize>" + VolBlockSize + "</VolBlockSize> <VolBlockPath>" + VolBlockPath + "</VolBlockPath> <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + "</VolEncrFlag> <PasswordAlgorithm>" + PasswordAlgorithm + "</PasswordAlgorithm> <NewVolumeId>" + NewVolumeId + "</NewVolumeId>");
				}
				CPISGeneral.ErrorLog_MT(3,-6001,"CreateVolume_MT",
										"Invalid EncryptionFlag Specified",false,null);
				message  = " CreateVolume_MT : Invalid EncryptionFlag : " + VolEncrFlag + "specified";							
				throw new JPISException(-6001,message);
		 	}
			
			// AES is used only when encryption is on and the caller gave no algorithm. With 'N',
			// PasswordAlgorithm is passed through as it came, including null.
			if(VolEncrFlag == 'Y')
			{
				if(PasswordAlgorithm == null)
				 	PasswordAlgorithm = "AES";
			}
			
			
			// This holder is checked before any connection is opened, so a missing output slot
			// never leaves a connection to clean up.
			if(NewVolumeId	== null) 	
			{
				if(CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+ JtsAddress + " </JtsAddress> <PortId> "+ PortId +" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . Volume Details : <VolumeName> " + VolumeName + " </VolumeName> <VolBlockSize>" + VolBlockSize + "</VolBlockSize> <VolBlockPath>" + VolBlockPath + "</VolBlockPath> <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + "</VolEncrFlag> <PasswordAlgorithm>" + PasswordAlgorithm + "</PasswordAlgorithm> <NewVolumeId>" + NewVolumeId + "</NewVolumeId>");
				}
				CPISGeneral.ErrorLog_MT(3,-6001,"CreateVolume_MT",
										"Invalid Output Parameter For NewVolumeId:NULL specified",false,null);
				message  = " CreateVolume_MT :Invalid Output Parameter For NewVolumeId: " + NewVolumeId + "specified";							
				throw new JPISException(-6001,message);
			}

			JtsIsrvr = null;
			// With JNDI enabled, the provider settings from CImageServer decide where to connect,
			// and JtsCon, JtsAddress and PortId are ignored.
			if(CImageServer.IsJNDI) // Checks whether JNDI is enabled
			{
				try
				{
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName);
					JtsCloseConFlag = true;	
				}
				catch(JtsException JtsExcep)
				{
					// The reference is cleared before rethrowing. JtsCloseConFlag is still false
					// at that point, so no handler will try to close it.
					JtsIsrvr = null;
					JtsCode = JtsExcep.getErrorCode();
					if(CImageServer.IsDebugLogEnabled)
					{
						CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+ JtsAddress + " </JtsAddress> <PortId> "+ PortId +" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . Volume Details : <VolumeName> " + VolumeName + " </VolumeName> <VolBlockSize>" + VolBlockSize + "</VolBlockSize> <VolBlockPath>" + VolBlockPath + "</VolBlockPath> <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + "</VolEncrFlag> <PasswordAlgorithm>" + PasswordAlgorithm + "</PasswordAlgorithm> <NewVolumeId>" + NewVolumeId + "</NewVolumeId> . Cause  : CImageServer.IsJNDI is true -> "+JtsExcep+" Code: " + JtsCode);
					}
					CPISGeneral.ErrorLog_MT(5, JtsCode,"CreateVolume_MT",JtsExcep.errorMsg,false,null,JtsExcep);
					message  = " CreateVolume_MT : " + JtsExcep.errorMsg;
					throw new JPISException(JtsCode,message);
				}
			}
			else
			{
				if(JtsCon == null)  // no connection given: connect by address and port
				{
					try
					{
					    JtsIsrvr = new JtsImgSrvr(ISEncoding);
						// Connecting by address and port is the only branch that uses PortId.
						JtsIsrvr.NGOConnectToServer(JtsAddress, PortId, 0); 
						JtsCloseConFlag = true;	
					}
					catch(JtsException JtsExcep)
					{
						JtsIsrvr = null;
						JtsCode = JtsExcep.getErrorCode();
						
						if(CImageServer.IsDebugLogEnabled)
						{
							CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+ JtsAddress + " </JtsAddress> <PortId> "+ PortId +" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . Volume Details : <VolumeName> " + VolumeName + " </VolumeName> <VolBlockSize>" + VolBlockSize + "</VolBlockSize> <VolBlockPath>" + VolBlockPath + "</VolBlockPath> <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + "</VolEncrFlag> <PasswordAlgorithm>" + PasswordAlgorithm + "</PasswordAlgorithm> <NewVolumeId>" + NewVolumeId + "</NewVolumeId> . Cause  : CImageServer.IsJNDI is false -> "+JtsExcep+" Code: " + JtsCode);
						}
						
						CPISGeneral.ErrorLog_MT(5, JtsCode,"CreateVolume_MT",JtsExcep.errorMsg,false,null,JtsExcep);
						message  = " CreateVolume_MT : " + JtsExcep.errorMsg;
						throw new JPISException(JtsCode,message);
					}
				}
				else
					JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
			}
			//====NGOISCheckSite==
			oRemoteSiteAdd = new JPDBString();
			oRemotePortId = new JPDBShort();
			oSQLStat = new JPDBInteger();
		    try
			{
				JtsIsrvr.NGOISCheckSite(cabinetName, HomeSite, oRemoteSiteAdd, oRemotePortId, oSQLStat);
		        
				// A non-zero SQL status is a failure even though no exception was thrown. The same
				// rule applies to every later server call in this method.
				if(oSQLStat.value != 0)
				{
					CPISGeneral.ErrorLog_MT(2, oSQLStat.value,"CreateVolume_MT",oSQLStat.errorMsg,
		    									false, null);	
					message = " CreateVolume_MT : " + oSQLStat.errorMsg;
					if(CImageServer.IsDebugLogEnabled)
					{
						CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+ JtsAddress + " </JtsAddress> <PortId> "+ PortId +" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> . JtsIsrvr.NGOISCheckSite failure. Volume Details : <VolumeName> " + VolumeName + " </VolumeName> <VolBlockSize>" + VolBlockSize + "</VolBlockSize> <VolBlockPath>" + VolBlockPath + "</VolBlockPath> <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + "</VolEncrFlag> <PasswordAlgorithm>" + PasswordAlgorithm + "</PasswordAlgorithm> <NewVolumeId>" + NewVolumeId + "</NewVolumeId>");
					}
					// Every early exit after this point closes the connection only if this method
					// opened it. Keep this pattern on any new exit path.
					if(JtsCloseConFlag)
							JtsIsrvr.NGOCloseConnection();
					throw new JPISException(oSQLStat.value,message);
				}
			}
			catch(JtsException JtsExcep)
			{
				JtsCode = JtsExcep.getErrorCode();
				CPISGeneral.ErrorLog_MT(5, JtsCode,"CreateVolume_MT",JtsExcep.errorMsg,false,null,JtsExcep);
				message = " CreateVolume_MT : " + JtsExcep.errorMsg;			
				if(CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+ JtsAddress + " </JtsAddress> <PortId> "+ PortId +" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> .After NGOISCreateVolume_Input call , inside CreateVolume_MT, JtsIsrvr.NGOISCheckSite failure . Volume Details : <VolumeName> " + VolumeName + " </VolumeName> <VolBlockSize>" + VolBlockSize + "</VolBlockSize> <VolBlockPath>" + VolBlockPath + "</VolBlockPath> <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + "</VolEncrFlag> <PasswordAlgorithm>" + PasswordAlgorithm + "</PasswordAlgorithm> <NewVolumeId>" + NewVolumeId + "</NewVolumeId> . Cause  -> "+JtsExcep+" Code: " + JtsCode);
				}
				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				throw new JPISException(JtsCode,message);
			}
			
			// No path given: use the first label found on the SMS
			if(VolBlockPath == null)
			{
				// Both the label count and the label list are filled by ISGetSMSLabels.
				JPDBShort NoOfLabels = new JPDBShort(); //To hold number of labels
				CSMSRqstr hRemoteSMS = new CSMSRqstr();
				try
				{
					// The SMS session is opened only so the labels can be read. It is closed again
					// on both the success path and the failure path below.
					CPISIOInterface.ISConnectToRemoteSMS_MT(hRemoteSMS, oRemoteSiteAdd.value, oRemotePortId.value, false, null);
				}
				catch(JPISException e)
				{
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					
					throw e;
				}
                Vector SMSLabelsList = new Vector();
				try
				{
                    CPISIOInterface.ISGetSMSLabels(HomeSite,oRemoteSiteAdd.value, oRemotePortId.value, NoOfLabels, SMSLabelsList);
				}
				catch(JPISException ISExcep)
				{
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					 // On a label-read failure, the transaction connection is closed before the
					 // SMS session is disconnected.
					 CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false, null);

					 throw ISExcep;
				}
				CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false,null);
					// If the SMS has no labels, no default path can be formed, so the call fails
					// with -6023.
					if(NoOfLabels.value	== 0)
					{
						if(CImageServer.IsDebugLogEnabled)
						{
							CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+ JtsAddress + " </JtsAddress> <PortId> "+ PortId +" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> . NoOfLabels.value = 0 . Volume Details : <VolumeName> " + VolumeName + " </VolumeName> <VolBlockSize>" + VolBlockSize + "</VolBlockSize> <VolBlockPath>" + VolBlockPath + "</VolBlockPath> <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + "</VolEncrFlag> <PasswordAlgorithm>" + PasswordAlgorithm + "</PasswordAlgorithm> <NewVolumeId>" + NewVolumeId + "</NewVolumeId>");
						}
						CPISGeneral.ErrorLog_MT(3,-6023,"CreateVolume_MT",
												"No labels found on SMS.",false,null);
						message  = " CreateVolume_MT : No labels found on SMS. ";	
						if(JtsCloseConFlag)
								JtsIsrvr.NGOCloseConnection();
						throw new JPISException(-6023,message);
					} 
					// Only the first label returned is used. For example, a label "VOL1" becomes
					// the path "SMS:VOL1". The length and prefix checks in the else branch are not
					// applied to this derived path.
					VolBlockPath = "SMS:" + ((SMSVolumeInfo)SMSLabelsList.elementAt( 0 )).label;
			}
			else if((VolBlockPath.length() > 35) || (VolBlockPath.length() <= 4)||(!VolBlockPath.substring(0,4).equalsIgnoreCase("SMS:") ))
			{
				if(CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+ JtsAddress + " </JtsAddress> <PortId> "+ PortId +" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> . Invalid VolBlockPath Specified. Volume Details : <VolumeName> " + VolumeName + " </VolumeName> <VolBlockSize>" + VolBlockSize + "</VolBlockSize> <VolBlockPath>" + VolBlockPath + "</VolBlockPath> <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + "</VolEncrFlag> <PasswordAlgorithm>" + PasswordAlgorithm + "</PasswordAlgorithm> <NewVolumeId>" + NewVolumeId + "</NewVolumeId>");
				}
				CPISGeneral.ErrorLog_MT(3,-6001,"CreateVolume_MT",
										"Invalid VolBlockPath Specified",false,null);
				message  = " CreateVolume_MT : Invalid VolBlockPath Specified ";									
				if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
				throw new JPISException(-6001,message);
			}
			
			if (VolEncrFlag == 'Y')
			{
			    
			    //Read the KeySize value from the INI file.
			    int keySize = 256;
			    // The key size defaults to 256 bits. A non-empty KeySize entry in the INI replaces
			    // it. A non-numeric entry, or a size the algorithm rejects, throws an exception
			    // that the general handler at the end reports with code -1000.
			    strKeySize = CImageServer.readIniForSMS("KeySize");
			    if(!strKeySize.isEmpty())
			        keySize = Integer.parseInt(strKeySize);
			    
			    // An unknown algorithm name makes getInstance throw. That also ends in the general
			    // handler with code -1000.
			    KeyGenerator kgen = KeyGenerator.getInstance(PasswordAlgorithm);
			    kgen.init(keySize);
			    SecretKey key = kgen.generateKey();
			    // The raw key bytes are encoded to text so they can be sent with the create
			    // request. EncrKey stays null when encryption is off.
			    EncrKey = EncodeImage.encodeImageData(key.getEncoded()).toString();
			}

			try
			{
				// Fresh holders are used so no status or output from the site check carries into
				// this call.
				oSQLStat = new JPDBInteger();
			    HomeAdd = new JPDBString();
				HomePort = new JPDBShort();
				oSMSType = new JPDBShort();
				
				// On success, this call assigns NewVolumeId and returns the home address, home
				// port and SMS type. The storage creation below needs all of them.
				JtsIsrvr.NGOISCreateVolume(cabinetName,HomeSite,VolumeName,VolBlockSize,VolBlockPath, RepType,NewVolumeId,HomeAdd,HomePort,oSQLStat,oSMSType,VolEncrFlag,PasswordAlgorithm,EncrKey);
		        
		        if(oSQLStat.value	!= 0)
		        {
		        	if(CImageServer.IsDebugLogEnabled)
					{
		        		CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+ JtsAddress + " </JtsAddress> <PortId> "+ PortId +" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> . JtsIsrvr.NGOISCreateVolume failed. Volume Details : <VolumeName> " + VolumeName + " </VolumeName> <VolBlockSize>" + VolBlockSize + "</VolBlockSize> <VolBlockPath>" + VolBlockPath + "</VolBlockPath> <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + "</VolEncrFlag> <PasswordAlgorithm>" + PasswordAlgorithm + "</PasswordAlgorithm> <NewVolumeId>" + NewVolumeId + "</NewVolumeId>");
					}
		        	CPISGeneral.ErrorLog_MT(2, oSQLStat.value,"CreateVolume_MT",oSQLStat.errorMsg,
										false, null);
					message = " CreateVolume_MT : " + oSQLStat.errorMsg;
					
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();
					throw new JPISException(oSQLStat.value,message);
		        }
			}
			catch(JtsException Excep)
			{
				JtsCode = Excep.getErrorCode();
				if(CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+ JtsAddress + " </JtsAddress> <PortId> "+ PortId +" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> . JtsIsrvr.NGOISCreateVolume failed. Volume Details : <VolumeName> " + VolumeName + " </VolumeName> <VolBlockSize>" + VolBlockSize + "</VolBlockSize> <VolBlockPath>" + VolBlockPath + "</VolBlockPath> <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + "</VolEncrFlag> <PasswordAlgorithm>" + PasswordAlgorithm + "</PasswordAlgorithm> <NewVolumeId>" + NewVolumeId + "</NewVolumeId> . Cause  : "+Excep);
				}
			    CPISGeneral.ErrorLog_MT(5, JtsCode,"CreateVolume_MT",Excep.errorMsg,false,null,Excep);
				message  = " CreateVolume_MT : " + Excep.errorMsg;
				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				throw new JPISException(JtsCode,message);
			}
			
			// The recovery block is built only after the database record exists, because it needs
			// the final volume name.
			oBlockRecInfo = new JPISRecoverVolBlock();
			
			//if the volumename is not specified in the input, we have to take it from the cabinet.
			if(VolumeName == null || VolumeName.isEmpty())
			{
				JPDBShort oHomeSite = new JPDBShort();	
				JPDBString oSiteName = new JPDBString();
				JPDBString oVolumeName = new JPDBString();
				JPDBShort oVolBlockSize = new JPDBShort();
				JPDBChar oRepType = new JPDBChar();
				JPDBString oVolBlockPath = new JPDBString();
				JPDBChar oVolEncrFlag = new JPDBChar();
				JPDBString oEncrKey = new JPDBString();
				JPDBString oSecretWordAlgorithm = new JPDBString();

				try
				{
					// The other attributes read here are discarded. Only the volume name is taken
					// from this call.
					JtsIsrvr.NGOISGetVolumeAttributes(cabinetName, NewVolumeId.value, oHomeSite, oSiteName, oVolumeName, oVolBlockSize, oRepType, oVolBlockPath, oSQLStat, oVolEncrFlag, oSecretWordAlgorithm, oEncrKey);
			        
					if(oSQLStat.value != 0)
					{
			        	if(CImageServer.IsDebugLogEnabled)
						{
			        		CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+ JtsAddress + " </JtsAddress> <PortId> "+ PortId +" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> . JtsIsrvr.NGOISGetVolumeAttributes failed. Volume Details : <VolumeName> " + VolumeName + " </VolumeName> <VolBlockSize>" + VolBlockSize + "</VolBlockSize> <VolBlockPath>" + VolBlockPath + "</VolBlockPath> <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + "</VolEncrFlag> <PasswordAlgorithm>" + PasswordAlgorithm + "</PasswordAlgorithm> <NewVolumeId>" + NewVolumeId + "</NewVolumeId>");
						}
			        	CPISGeneral.ErrorLog_MT(2, oSQLStat.value,"CreateVolume_MT",oSQLStat.errorMsg,
												false, null);
						message = " CreateVolume_MT : " + oSQLStat.errorMsg;
						
						if(JtsCloseConFlag)
								JtsIsrvr.NGOCloseConnection();
						throw new JPISException(oSQLStat.value,message);
					}
					VolumeName = oVolumeName.value;
				}
				catch(JtsException Excep)
				{
					JtsCode = Excep.getErrorCode();
					if(CImageServer.IsDebugLogEnabled)
					{
						CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+ JtsAddress + " </JtsAddress> <PortId> "+ PortId +" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> . JtsIsrvr.NGOISGetVolumeAttributes failed. Volume Details : <VolumeName> " + VolumeName + " </VolumeName> <VolBlockSize>" + VolBlockSize + "</VolBlockSize> <VolBlockPath>" + VolBlockPath + "</VolBlockPath> <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + "</VolEncrFlag> <PasswordAlgorithm>" + PasswordAlgorithm + "</PasswordAlgorithm> <NewVolumeId>" + NewVolumeId + "</NewVolumeId>. Cause : "+Excep + "Code: " + JtsCode);
					}
				    CPISGeneral.ErrorLog_MT(5, JtsCode,"CreateVolume_MT",Excep.errorMsg,false,null,Excep);
					message  = " CreateVolume_MT : " + Excep.errorMsg;
					if(JtsCloseConFlag)
							JtsIsrvr.NGOCloseConnection();
					throw new JPISException(JtsCode,message);
				}
			}
			
			//Creating the structure.
			oBlockRecInfo.m_sHomeSite = HomeSite;
			oBlockRecInfo.m_strDefVolumePath = VolBlockPath;
			oBlockRecInfo.m_strVolumeName = VolumeName;
			oBlockRecInfo.m_sVolBlockSize = VolBlockSize;
			oBlockRecInfo.m_cReplicateType = RepType;
			oBlockRecInfo.m_strVolBlockPath = VolBlockPath;
			 
			try
			{
			    // Physical storage is created only after the database record exists. The final 'N'
			    // is passed as given.
			    CPISIOInterface.ISCreateVolume_MT(oBlockRecInfo, NewVolumeId.value, HomeAdd.value, HomePort.value,
												version, cabinetName, oSMSType.value,JtsIsrvr,'N');
			}
			catch(JPISException ISExcep)
			{
				if(CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+ JtsAddress + " </JtsAddress> <PortId> "+ PortId +" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> . CPISIOInterface.ISCreateVolume_MT failed. Volume Details : <VolumeName> " + VolumeName + " </VolumeName> <VolBlockSize>" + VolBlockSize + "</VolBlockSize> <VolBlockPath>" + VolBlockPath + "</VolBlockPath> <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + "</VolEncrFlag> <PasswordAlgorithm>" + PasswordAlgorithm + "</PasswordAlgorithm> <NewVolumeId>" + NewVolumeId + "</NewVolumeId>  Cause : "+ISExcep);
				}
			    CPISGeneral.ErrorLog_MT(1, ISExcep.m_nError,"CreateVolume_MT/ISCreateVolume_MT",ISExcep.m_strMsg,
						false, null,ISExcep);
				
				// Storage creation failed: delete the volume record again.
				try
				{
					JtsIsrvr.NGOISDeleteVolumeFromDB(cabinetName, NewVolumeId.value, oSQLStat);
					if(oSQLStat.value != 0)
					{
						if(CImageServer.IsDebugLogEnabled)
						{
				        	CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+ JtsAddress + " </JtsAddress> <PortId> "+ PortId +" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> . CPISIOInterface.ISCreateVolume_MT and JtsIsrvr.NGOISDeleteVolumeFromDB failed. Volume Details : <VolumeName> " + VolumeName + " </VolumeName> <VolBlockSize>" + VolBlockSize + "</VolBlockSize> <VolBlockPath>" + VolBlockPath + "</VolBlockPath> <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + "</VolEncrFlag> <PasswordAlgorithm>" + PasswordAlgorithm + "</PasswordAlgorithm> <NewVolumeId>" + NewVolumeId + "</NewVolumeId>");
						}
						CPISGeneral.ErrorLog_MT(2, oSQLStat.value,"CreateVolume_MT",oSQLStat.errorMsg,false, null);
						message = " CreateVolume_MT : " + oSQLStat.errorMsg;
						if(JtsCloseConFlag)
								JtsIsrvr.NGOCloseConnection();
						throw new JPISException(oSQLStat.value,message);
					}
				}
				catch(JtsException Excep)
				{
					JtsCode = Excep.getErrorCode();
					if(CImageServer.IsDebugLogEnabled)
					{
						CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+ JtsAddress + " </JtsAddress> <PortId> "+ PortId +" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> . CPISIOInterface.ISCreateVolume_MT and JtsIsrvr.NGOISDeleteVolumeFromDB failed. Volume Details : <VolumeName> " + VolumeName + " </VolumeName> <VolBlockSize>" + VolBlockSize + "</VolBlockSize> <VolBlockPath>" + VolBlockPath + "</VolBlockPath> <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + "</VolEncrFlag> <PasswordAlgorithm>" + PasswordAlgorithm + "</PasswordAlgorithm> <NewVolumeId>" + NewVolumeId + "</NewVolumeId>  Cause : "+ Excep + "Code: " + JtsCode);
					}
					CPISGeneral.ErrorLog_MT(5, JtsCode,"CreateVolume_MT",Excep.errorMsg,false,null,Excep);
					message  = " CreateVolume_MT : " + Excep.errorMsg;
					if(JtsCloseConFlag)
							JtsIsrvr.NGOCloseConnection();	
					throw new JPISException(JtsCode,message);
				}
				// This line is reached only after a successful delete. The original storage
				// exception is rethrown, not a new one.
				if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();	
				throw ISExcep;
			}
				
			//try to finalize the volume.
			try
			{
				JtsIsrvr.NGOISFinaliseVolume(cabinetName, NewVolumeId.value, oSQLStat);
				if(oSQLStat.value != 0)
				{
					if(CImageServer.IsDebugLogEnabled)
					{
						CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+ JtsAddress + " </JtsAddress> <PortId> "+ PortId +" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> . JtsIsrvr.NGOISFinaliseVolume failed. Volume Details : <VolumeName> " + VolumeName + " </VolumeName> <VolBlockSize>" + VolBlockSize + "</VolBlockSize> <VolBlockPath>" + VolBlockPath + "</VolBlockPath> <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + "</VolEncrFlag> <PasswordAlgorithm>" + PasswordAlgorithm + "</PasswordAlgorithm> <NewVolumeId>" + NewVolumeId + "</NewVolumeId>");
					}
					CPISGeneral.ErrorLog_MT(2, oSQLStat.value,"CreateVolume_MT",oSQLStat.errorMsg,false, null);
					message = " CreateVolume_MT : " + oSQLStat.errorMsg;
					if(JtsCloseConFlag)	JtsIsrvr.NGOCloseConnection();
					throw new JPISException(oSQLStat.value,message);
				}
			}
			catch(JtsException Excep)
			{
				JtsCode = Excep.getErrorCode();
				if(CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName,"Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+ JtsAddress + " </JtsAddress> <PortId> "+ PortId +" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> . JtsIsrvr.NGOISFinaliseVolume failed. Volume Details : <VolumeName> " + VolumeName + " </VolumeName> <VolBlockSize>" + VolBlockSize + "</VolBlockSize> <VolBlockPath>" + VolBlockPath + "</VolBlockPath> <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + "</VolEncrFlag> <PasswordAlgorithm>" + PasswordAlgorithm + "</PasswordAlgorithm> <NewVolumeId>" + NewVolumeId + "</NewVolumeId> . Cause : "+ Excep + "Code: " + JtsCode);
				}
			    CPISGeneral.ErrorLog_MT(5, JtsCode,"CreateVolume_MT",Excep.errorMsg,false, null,Excep);
				message  = " CreateVolume_MT : " + Excep.errorMsg;
				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();
				throw new JPISException(JtsCode,message);
			}
			// On success, a connection is closed only if it was opened here. The caller's JtsCon
			// stays open.
			if(JtsCloseConFlag)
	 			JtsIsrvr.NGOCloseConnection();
	 		return;
		}
		catch(Exception e)
		{
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(JtsCode, JtsCode,"CreateVolume_MT/Exception",e.getMessage(),
								false, null,e);
			message = "CreateVolume_MT/Exception : " + e.getMessage();
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode,message);
		}
		catch(Error er)
		{
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(JtsCode, JtsCode,"CreateVolume_MT/Error",er.getMessage(),
								false, null,er);
			message = "CreateVolume_MT/Error : " + er.getMessage();
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode,message);
		}
	} //CreateVolume_MT() Fn.	
}
