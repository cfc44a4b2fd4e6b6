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
 * Creates image-server volumes. It checks every argument first, then registers the volume in the
 * database, creates it physically through the storage layer, and finalises the database entry
 * last.
 */
public class CPISVolumeTxn implements JPISErrors, JPISConstants{

	/**
	 * This method is static synchronized, so all volume creations in the process run one at a
	 * time. NewVolumeId is an output holder that receives the id the server assigns. Either JtsCon
	 * or JtsAddress must be given, unless JNDI is enabled.
	 */
	public static synchronized void CreateVolume_MT(JtsConnection JtsCon,String JtsAddress,short PortId,
			String cabinetName, short HomeSite, String VolumeName, short VolBlockSize, String VolBlockPath,
			char RepType, char VolEncrFlag, String PasswordAlgorithm , String VolEncrServiceClass, 
			JPDBShort NewVolumeId,String oneDocPerPNFile,char OnePNFilePerDoc, char OneFormat)
	throws JPISException
	{
		int RemoteVolBlockId = 0;
		JtsImgSrvr JtsIsrvr      = null;
		boolean JtsCloseConFlag  = false;
		String message           = null;
		// The encoding is read once, so every JtsImgSrvr built in this call uses the same value.
		String ISEncoding        = CImageServer.ISEncoding;
		String EncrKey           = null;

		// Validation runs before any connection is opened, so a rejected argument never leaves a
		// connection to close.
		try{
			/** 
			 * Trim all String Values
			 */
			if( VolumeName != null )
				VolumeName = VolumeName.trim();
			
			if( VolBlockPath != null )
				VolBlockPath = VolBlockPath.trim();
			
			if( VolEncrServiceClass != null )
				VolEncrServiceClass = VolEncrServiceClass.trim();
				
			// *************** CHECK IF DIRECT CONNECTION INFORMATION IS PROVIDED i.e jtsAddress, portId ************
			if( JtsCon == null && JtsAddress == null)
			{
				if( CImageServer.IsDebugLogEnabled )
					CImageServer.writeImageServerDebugLog(cabinetName, 
						"Connection_Details: <JtsCon>" +  JtsCon +" </JtsCon> <JtsAddress> " + JtsAddress +
						" </JtsAddress> <PortId> " + PortId +" </PortId>. "+
						"<HomeSite>" + HomeSite + "</HomeSite> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . " +
						"Volume Details : <VolumeName> " + VolumeName + " </VolumeName>" + 
						" <VolBlockSize>" + VolBlockSize + "</VolBlockSize>" + 
						" <VolBlockPath>" + VolBlockPath + "</VolBlockPath>" +
						" <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + "</VolEncrFlag> " + 
						"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>"+
						" <NewVolumeId>" + NewVolumeId + "</NewVolumeId>"+
						" <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>");
						
					CPISGeneral.ErrorLog_MT(3, -6001, 
						"CreateVolume_MT", "Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
						false,null); 
					message = " CreateVolume_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server. ";
					throw new JPISException(-6001, message);
			}// End of Check for Valid Connection Parameters

			// *************** CHECK IF PORT-ID is correctly specified ************
			if( (PortId < 0) || (PortId > 65535) )
			{
				if( CImageServer.IsDebugLogEnabled )
					CImageServer.writeImageServerDebugLog(cabinetName, 
						"Connection_Details: <JtsCon>" +  JtsCon +" </JtsCon> <JtsAddress> " + JtsAddress +
						" </JtsAddress> <PortId> " + PortId +" </PortId>. "+
						"<HomeSite>" + HomeSite + "</HomeSite> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . " +
						"Volume Details : <VolumeName> " + VolumeName + " </VolumeName>" + 
						" <VolBlockSize>" + VolBlockSize + "</VolBlockSize>" + 
						" <VolBlockPath>" + VolBlockPath + "</VolBlockPath>" +
						" <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + "</VolEncrFlag> " + 
						"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>"+
						" <NewVolumeId>" + NewVolumeId + "</NewVolumeId>"+
						" <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>");
					
					CPISGeneral.ErrorLog_MT(3, -6001, 
						"CreateVolume_MT", "Invalid PortId specified.",
						false,null);
					
					message = " CreateVolume_MT : Invalid PortId : " + PortId + "specified";
					throw new JPISException(-6001, message);
			}// End of PortId Check


			// *************** CHECK FOR VALID CABINET NAME ************
			if(cabinetName == null)
			{
				if( CImageServer.IsDebugLogEnabled )
					CImageServer.writeImageServerDebugLog(cabinetName, 
						"Connection_Details: <JtsCon>" +  JtsCon +" </JtsCon> <JtsAddress> " + JtsAddress +
						" </JtsAddress> <PortId> " + PortId +" </PortId>. "+
						"<HomeSite>" + HomeSite + "</HomeSite> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . " +
						"Volume Details : <VolumeName> " + VolumeName + " </VolumeName>" + 
						" <VolBlockSize>" + VolBlockSize + "</VolBlockSize>" + 
						" <VolBlockPath>" + VolBlockPath + "</VolBlockPath>" +
						" <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + "</VolEncrFlag> " + 
						"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>"+
						" <NewVolumeId>" + NewVolumeId + "</NewVolumeId>"+
						" <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>");
						
						CPISGeneral.ErrorLog_MT(3, -6001, 
							"CreateVolume_MT", "Invalid cabinet name specified.",
							false,null);
							message = " CreateVolume_MT : Invalid cabinetName : " + cabinetName + "specified";
							throw new JPISException(-6001, message);
			}// End of Cabinetname check


			// *************** CHECK FOR VALID HOMESITE ************
			if( HomeSite <=0 )
			{
				if( CImageServer.IsDebugLogEnabled )
					CImageServer.writeImageServerDebugLog(cabinetName, 
						"Connection_Details: <JtsCon>" +  JtsCon +" </JtsCon> <JtsAddress> " + JtsAddress +
						" </JtsAddress> <PortId> " + PortId +" </PortId>. "+
						"<HomeSite>" + HomeSite + "</HomeSite> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . " +
						"Volume Details : <VolumeName> " + VolumeName + " </VolumeName>" + 
						" <VolBlockSize>" + VolBlockSize + "</VolBlockSize>" + 
						" <VolBlockPath>" + VolBlockPath + "</VolBlockPath>" +
						" <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + "</VolEncrFlag> " + 
						"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>"+
						" <NewVolumeId>" + NewVolumeId + "</NewVolumeId>"+
						" <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>");
						
					CPISGeneral.ErrorLog_MT(3, -6001, 
						"CreateVolume_MT", "Invalid HomeSite Specified",
						false,null);
					message = " CreateVolume_MT : Invalid HomeSite : " + HomeSite + "specified";
					throw new JPISException(-6001, message);
			}// End of Invalid HomeSite Check

			// *************** CHECK FOR VALID VOLUME NAME ************
			if( (VolumeName != null) && (VolumeName.length() > 34) )
			{
				if( CImageServer.IsDebugLogEnabled )
					CImageServer.writeImageServerDebugLog(cabinetName, 
						"Connection_Details: <JtsCon>" +  JtsCon +" </JtsCon> <JtsAddress> " + JtsAddress +
						" </JtsAddress> <PortId> " + PortId +" </PortId>. "+
						"<HomeSite>" + HomeSite + "</HomeSite> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . " +
						"Volume Details : <VolumeName> " + VolumeName + " </VolumeName>" + 
						" <VolBlockSize>" + VolBlockSize + "</VolBlockSize>" + 
						" <VolBlockPath>" + VolBlockPath + "</VolBlockPath>" +
						" <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + "</VolEncrFlag> " + 
						"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>"+
						" <NewVolumeId>" + NewVolumeId + "</NewVolumeId>"+
						" <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>");
						
					CPISGeneral.ErrorLog_MT(3, -6001, 
						"CreateVolume_MT", "Invalid VolumeName Specified",
						false,null);
					message = " CreateVolume_MT : Invalid VolumeName : " + VolumeName + "specified";
					throw new JPISException(-6001, message);
			}// End of Invalid VolumeName Check

			// *************** CHECK FOR VALID VOLBLOCKSIZE ************
			if( (VolBlockSize <=0) || (VolBlockSize >= 2048) )
			{
				if( CImageServer.IsDebugLogEnabled )
					CImageServer.writeImageServerDebugLog(cabinetName, 
						"Connection_Details: <JtsCon>" +  JtsCon +" </JtsCon> <JtsAddress> " + JtsAddress +
						" </JtsAddress> <PortId> " + PortId +" </PortId>. "+
						"<HomeSite>" + HomeSite + "</HomeSite> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . " +
						"Volume Details : <VolumeName> " + VolumeName + " </VolumeName>" + 
						" <VolBlockSize>" + VolBlockSize + "</VolBlockSize>" + 
						" <VolBlockPath>" + VolBlockPath + "</VolBlockPath>" +
						" <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + "</VolEncrFlag> " + 
						"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>"+
						" <NewVolumeId>" + NewVolumeId + "</NewVolumeId>"+
						" <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>");
						
					CPISGeneral.ErrorLog_MT(3, -6001, 
						"CreateVolume_MT", "Volume Block Size is beyond the limits. It should be greater than 0 and less than 2048",false,null);
					
					message = " CreateVolume_MT : Invalid VolBlockSize : " + VolBlockSize + "specified";
					throw new JPISException(-6001, message);
			}// End of Invalid VolBlockSize Check


			// *************** CHECK FOR VALID REPTYPE ************
			if( (RepType !='A') && (RepType !='L'))
			{
				if( CImageServer.IsDebugLogEnabled )
					CImageServer.writeImageServerDebugLog(cabinetName, 
						"Connection_Details: <JtsCon>" +  JtsCon +" </JtsCon> <JtsAddress> " + JtsAddress +
						" </JtsAddress> <PortId> " + PortId +" </PortId>. "+
						"<HomeSite>" + HomeSite + "</HomeSite> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . " +
						"Volume Details : <VolumeName> " + VolumeName + " </VolumeName>" + 
						" <VolBlockSize>" + VolBlockSize + "</VolBlockSize>" + 
						" <VolBlockPath>" + VolBlockPath + "</VolBlockPath>" +
						" <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + "</VolEncrFlag> " + 
						"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>"+
						" <NewVolumeId>" + NewVolumeId + "</NewVolumeId>"+
						" <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>");
						
					CPISGeneral.ErrorLog_MT(3, -6001, 
						"CreateVolume_MT", "Invalid ReplicateType Specified",
						false,null);
					message = " CreateVolume_MT : Invalid RepType : " + RepType + "specified";
					throw new JPISException(-6001, message);
			}// End of Invalid RepType Check


			// *************** CHECK FOR VALID VOLUME ENCRYPTION FLAG ************
			if( (VolEncrFlag != 'Y') && (VolEncrFlag != 'N') )
			{
				if( CImageServer.IsDebugLogEnabled )
					CImageServer.writeImageServerDebugLog(cabinetName, 
						"Connection_Details: <JtsCon>" +  JtsCon +" </JtsCon> <JtsAddress> " + JtsAddress +
						" </JtsAddress> <PortId> " + PortId +" </PortId>. "+
						"<HomeSite>" + HomeSite + "</HomeSite> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . " +
						"Volume Details : <VolumeName> " + VolumeName + " </VolumeName>" + 
						" <VolBlockSize>" + VolBlockSize + "</VolBlockSize>" + 
						" <VolBlockPath>" + VolBlockPath + "</VolBlockPath>" +
						" <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + "</VolEncrFlag> " + 
						"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>"+
						" <NewVolumeId>" + NewVolumeId + "</NewVolumeId>"+
						" <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>");
						
					CPISGeneral.ErrorLog_MT(3, -6001, 
						"CreateVolume_MT", "Invalid EncryptionFlag Specified",
						false,null);
					message = " CreateVolume_MT : Invalid EncryptionFlag : " + VolEncrFlag + "specified";
					throw new JPISException(-6001, message);
			}// End of Invalid Volume Encryption Flag Check
				
				// Encryption without an algorithm defaults to AES. That name is later passed to
				// KeyGenerator and sent to the server, so it must be a valid KeyGenerator
				// algorithm.
				if(VolEncrFlag =='Y' && PasswordAlgorithm==null) 
					PasswordAlgorithm ="AES";
				
			// ****************Check for Custom Encryption Service Class***********************************
				// If The Class specified is not found the it will throw ClassNotFoundException
				if(VolEncrFlag == 'Y' && VolEncrServiceClass!=null && !"".equals(VolEncrServiceClass))
				{
					try{
						// Class.forName loads and initialises the class, or throws
						// ClassNotFoundException. It does not return null, so the missing-class
						// case is handled in the catch below.
						Class customEncryClass = Class.forName(VolEncrServiceClass);
						if( customEncryClass==null ) {
							
							if( CImageServer.IsDebugLogEnabled )
								CImageServer.writeImageServerDebugLog(cabinetName, 
										"Connection_Details: <JtsCon>" +  JtsCon +" </JtsCon> <JtsAddress> " + JtsAddress +
										" </JtsAddress> <PortId> " + PortId +" </PortId>. "+
										"<HomeSite>" + HomeSite + "</HomeSite> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . " +
										"Volume Details : <VolumeName> " + VolumeName + " </VolumeName>" + 
										" <VolBlockSize>" + VolBlockSize + "</VolBlockSize>" + 
										" <VolBlockPath>" + VolBlockPath + "</VolBlockPath>" +
										" <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + 
										"</VolEncrFlag> " + 
										"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>"+
										" <NewVolumeId>" + NewVolumeId + "</NewVolumeId> "+
										" <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>. " +
										"Cause: Custom Encryption class is null");
										
							CPISGeneral.ErrorLog_MT(3, -6001, 
									"CreateVolume_MT", "Encryption Service Class not found.",
									false,null);
							message = "CreateVolume_MT : Encryption Service Class not found.";
							throw new JPISException(-6001, message);
						}
					}
					catch (ClassNotFoundException cnfe) {
						if( CImageServer.IsDebugLogEnabled )
							CImageServer.writeImageServerDebugLog(cabinetName, 
									"Connection_Details: <JtsCon>" +  JtsCon +" </JtsCon> <JtsAddress> " + JtsAddress +
									" </JtsAddress> <PortId> " + PortId +" </PortId>. "+
									"<HomeSite>" + HomeSite + "</HomeSite> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . " +
									"Volume Details : <VolumeName> " + VolumeName + " </VolumeName>" + 
									" <VolBlockSize>" + VolBlockSize + "</VolBlockSize>" + 
									" <VolBlockPath>" + VolBlockPath + "</VolBlockPath>" +
									" <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + 
									"</VolEncrFlag> " + 
									"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>"+
									" <NewVolumeId>" + NewVolumeId + "</NewVolumeId> "+
									" <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>. " +
									"Exception : " + cnfe);
									
						CPISGeneral.ErrorLog_MT(3, -6001, 
								"CreateVolume_MT", "Encryption Service Class not found.",
								false,null,cnfe);
						message = "CreateVolume_MT : Encryption Service Class not found.";
						throw new JPISException(-6001, message);
					}
				} // *********** END Check for Custom Encryption Service Class *************************************
				
			// *************** CHECK FOR OUTPUT PARAMETER NULL OF NEWVOLUMEID ************
			if(NewVolumeId == null)
			{
				if( CImageServer.IsDebugLogEnabled )
					CImageServer.writeImageServerDebugLog(cabinetName, 
						"Connection_Details: <JtsCon>" +  JtsCon +" </JtsCon> <JtsAddress> " + JtsAddress +
						" </JtsAddress> <PortId> " + PortId +" </PortId>. "+
						"<HomeSite>" + HomeSite + "</HomeSite> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . " +
						"Volume Details : <VolumeName> " + VolumeName + " </VolumeName>" + 
						" <VolBlockSize>" + VolBlockSize + "</VolBlockSize>" + 
						" <VolBlockPath>" + VolBlockPath + "</VolBlockPath>" +
						" <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + "</VolEncrFlag> " +
						"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>"+ 
						" <NewVolumeId>" + NewVolumeId + "</NewVolumeId>"+
						" <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>");
						
					CPISGeneral.ErrorLog_MT(3, -6001, 
						"CreateVolume_MT", "Invalid Output Parameter For NewVolumeId:NULL specified",
						false,null);
					message = " CreateVolume_MT :Invalid Output Parameter For NewVolumeId: " + NewVolumeId + "specified";
					throw new JPISException(-6001, message);
			}// check for output parameter null of NewVolumeId
			
			// Because && binds tighter than ||, this reads as null OR (not "Y" AND not "N"). The
			// null test comes first, which keeps the equals calls from running on a null value.
			if( (oneDocPerPNFile == null) || ( !oneDocPerPNFile.equals( "Y" )) && (!oneDocPerPNFile.equals("N")) )
			{
				if( CImageServer.IsDebugLogEnabled )
					CImageServer.writeImageServerDebugLog(cabinetName, 
					"Connection_Details: <JtsCon>" +  JtsCon +" </JtsCon> <JtsAddress> " + JtsAddress +
					" </JtsAddress> <PortId> " + PortId +" </PortId>. "+
					"<HomeSite>" + HomeSite + "</HomeSite> .After NGOISCreateVolume_Input call , inside CreateVolume_MT ." +
					"Invalid oneDocPerPnFile value Volume Details : <VolumeName> " + VolumeName + " </VolumeName>" + 
					" <VolBlockSize>" + VolBlockSize + "</VolBlockSize>" + 
					" <VolBlockPath>" + VolBlockPath + "</VolBlockPath>" +
					" <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + "</VolEncrFlag> " +
					"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>"+ 
					" <NewVolumeId>" + NewVolumeId + "</NewVolumeId>"+
					" <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>");
					
					CPISGeneral.ErrorLog_MT(3,-6001,
											"CreateVolume_MT", 
											"Invalid Input Parameter for One Document per PN FIle.",
											false ,null);
					message = " CreateVolume_MT :Invalid value for oneDocPerPNFile"+oneDocPerPNFile+" specified";
					throw new JPISException(-6001 , message);		
				}
				
				// The flag must be exactly 'Y' or 'N'. OneFormat is passed on without any check.
				if( (OnePNFilePerDoc != 'N') && ( OnePNFilePerDoc != 'Y' ))
				{
					if( CImageServer.IsDebugLogEnabled )
					CImageServer.writeImageServerDebugLog(cabinetName, 
					"Connection_Details: <JtsCon>" +  JtsCon +" </JtsCon> <JtsAddress> " + JtsAddress +
					" </JtsAddress> <PortId> " + PortId +" </PortId>. "+
					"<HomeSite>" + HomeSite + "</HomeSite> .After NGOISCreateVolume_Input call , inside CreateVolume_MT ." +
					"Invalid oneDocPerPnFile value Volume Details : <VolumeName> " + VolumeName + " </VolumeName>" + 
					" <VolBlockSize>" + VolBlockSize + "</VolBlockSize>" + 
					" <VolBlockPath>" + VolBlockPath + "</VolBlockPath>" +
					" <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + "</VolEncrFlag> " +
					"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>"+ 
					" <NewVolumeId>" + NewVolumeId + "</NewVolumeId>"+
					" <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>"+
					"<OnePNFilePerDoc>"+OnePNFilePerDoc+
					"</OnePNFilePerDoc><OneFormat>"+OneFormat+"</OneFormat>");
					
					CPISGeneral.ErrorLog_MT(3,-6001,
					"CreateVolume_MT",
					"Invalid Input Parameter for One PN FIle Per one Document .",
					false ,null);
					message = " CreateVolume_MT :Invalid value for OnePNFilePerDoc"+OnePNFilePerDoc+" specified";
						throw new JPISException(-6001 , message);		
					}
		// *************** CHECK IF JNDI IS ENABLED AND CREATE NECESSARY INFORMATION ACCORDINGLY ************
		if( CImageServer.IsJNDI )
		{
			try{
				JtsIsrvr = new JtsImgSrvr( ISEncoding );
				JtsIsrvr.NGOConnectToServer( 	CImageServer.ISProviderURL, 
												CImageServer.ISJndiContextFactory, 
												CImageServer.ISLookupBean, 
												CImageServer.ISUrlPackagePrefix, 
												CImageServer.ISPartitionName);
				// The flag records that this call opened the connection. Every exit path tests it,
				// so only a connection opened here is closed and a caller's JtsCon is left open.
				JtsCloseConFlag = true;
			}
			catch (JtsException JtsExcep)
			{
				JtsIsrvr = null;
				int JtsCode = JtsExcep.getErrorCode();
				if( CImageServer.IsDebugLogEnabled )
					CImageServer.writeImageServerDebugLog(cabinetName, 
						"Connection_Details: <JtsCon>" +  JtsCon +" </JtsCon> <JtsAddress> " + JtsAddress +
						" </JtsAddress> <PortId> " + PortId +" </PortId>. "+
						"<HomeSite>" + HomeSite + "</HomeSite> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . " +
						"Volume Details : <VolumeName> " + VolumeName + " </VolumeName>" + 
						" <VolBlockSize>" + VolBlockSize + "</VolBlockSize>" + 
						" <VolBlockPath>" + VolBlockPath + "</VolBlockPath>" +
						" <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + "</VolEncrFlag> " +
						"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>"+ 
						" <NewVolumeId>" + NewVolumeId + "</NewVolumeId>"+
						" <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>. " +
						"Cause  : CImageServer.IsJNDI is true -> " + JtsExcep + 
						" Code: " + JtsCode );
					
				CPISGeneral.ErrorLog_MT(5, JtsCode, 
					"CreateVolume_MT",JtsExcep.errorMsg,false,null,JtsExcep);

				message = " CreateVolume_MT : " + JtsExcep.errorMsg;
				throw new JPISException(JtsCode, message);
			}
		} // if : IS_JNDI is enabled
		else
		{
			// *************** CHECK IF JtsConnection Object parameter is provided to the function ************
			if( JtsCon == null )
			{
				try
				{
					JtsIsrvr = new JtsImgSrvr( ISEncoding );
					JtsIsrvr.NGOConnectToServer(JtsAddress,PortId,0);
					JtsCloseConFlag = true;
				}
				catch (JtsException JtsExcep)
				{
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					if( CImageServer.IsDebugLogEnabled )
						CImageServer.writeImageServerDebugLog(cabinetName, 
							"Connection_Details: <JtsCon>" +  JtsCon +" </JtsCon> <JtsAddress> " + JtsAddress +
							" </JtsAddress> <PortId> " + PortId +" </PortId>. "+
							"<HomeSite>" + HomeSite + "</HomeSite> .After NGOISCreateVolume_Input call , inside CreateVolume_MT , " +
							"JtsIsrvr.NGOConnectToServer failure. Volume Details : " +
							"<VolumeName> " + VolumeName + " </VolumeName>" + 
							" <VolBlockSize>" + VolBlockSize + "</VolBlockSize>" + 
							" <VolBlockPath>" + VolBlockPath + "</VolBlockPath>" +
							" <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + "</VolEncrFlag> " +
							"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>"+ 
							" <NewVolumeId>" + NewVolumeId + "</NewVolumeId>"+
							" <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>. " +
							"Cause  : CImageServer.IsJNDI is false -> " + JtsExcep + 
							" Code: " + JtsCode);
						
					CPISGeneral.ErrorLog_MT(5, JtsCode, 
						"CreateVolume_MT",JtsExcep.errorMsg,false,null,JtsExcep);
					message = " CreateVolume_MT : " + JtsExcep.errorMsg;
					throw new JPISException(JtsCode, message);
				}
			} // If - JTSConnection object is NULL
			else
			{
				// This wraps the caller's connection. JtsCloseConFlag stays false, so the
				// connection is never closed here.
				JtsIsrvr = new JtsImgSrvr( JtsCon, ISEncoding );
			}// Else - JTSConnection object is NOT NULL
		} // If - IS_JNDI is disabled
	// ****************************** JTS CONNECTION CREATED *******************************************
			
		JPDBString oRemoteSiteAdd = new JPDBString();
		JPDBShort oRemotePortId   = new JPDBShort();
		JPDBInteger oSQLStat = new JPDBInteger();
		try
		{
			// get remote site address and port ID
			JtsIsrvr.NGOISCheckSite(cabinetName, HomeSite, oRemoteSiteAdd, oRemotePortId, oSQLStat);
			if(oSQLStat.value != 0)
			{
				if( CImageServer.IsDebugLogEnabled )
					CImageServer.writeImageServerDebugLog(cabinetName, 
						"Connection_Details: <JtsCon>" +  JtsCon +" </JtsCon> <JtsAddress> " + JtsAddress +
						" </JtsAddress> <PortId> " + PortId +" </PortId>. "+
						"<HomeSite>" + HomeSite + "</HomeSite> .After NGOISCreateVolume_Input call , inside CreateVolume_MT, " +
						"JtsIsrvr.NGOISCheckSite failure . Volume Details : <VolumeName> " + VolumeName + " </VolumeName>" + 
						" <VolBlockSize>" + VolBlockSize + "</VolBlockSize>" + 
						" <VolBlockPath>" + VolBlockPath + "</VolBlockPath>" +
						" <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + "</VolEncrFlag> " +
						"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>"+ 
						" <NewVolumeId>" + NewVolumeId + "</NewVolumeId>"+
						" <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>");
						
					CPISGeneral.ErrorLog_MT(2, oSQLStat.value, 
							"CreateVolume_MT",  oSQLStat.errorMsg,false,null);
					message = " CreateVolume_MT : " + oSQLStat.errorMsg;
					// Close connection with server as error occurred
					if( JtsCloseConFlag )
						JtsIsrvr.NGOCloseConnection();
					throw new JPISException(oSQLStat.value, message);
			}
		}catch(JtsException JtsExcep)
		{
			int JtsCode = JtsExcep.getErrorCode();
			if( CImageServer.IsDebugLogEnabled )
				CImageServer.writeImageServerDebugLog(cabinetName, 
					"Connection_Details: <JtsCon>" +  JtsCon +" </JtsCon> <JtsAddress> " + JtsAddress +
					" </JtsAddress> <PortId> " + PortId +" </PortId>. "+
					"<HomeSite>" + HomeSite + "</HomeSite> .After NGOISCreateVolume_Input " +
					"call , inside CreateVolume_MT, " +
					"JtsIsrvr.NGOISCheckSite failure . Volume Details : " +
					"<VolumeName> " + VolumeName + " </VolumeName>" + 
					" <VolBlockSize>" + VolBlockSize + "</VolBlockSize>" + 
					" <VolBlockPath>" + VolBlockPath + "</VolBlockPath>" +
					" <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + "</VolEncrFlag> " +
					"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>"+ 
					" <NewVolumeId>" + NewVolumeId + "</NewVolumeId>"+
					" <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>. " +
					"Cause -> " + JtsExcep + " Code: " + JtsCode );
					
				CPISGeneral.ErrorLog_MT(5, JtsCode, 
						"CreateVolume_MT",JtsExcep.errorMsg,false,null,JtsExcep);
				message = " CreateVolume_MT : " + JtsExcep.errorMsg;
					// Close connection with server as error occurred
					if( JtsCloseConFlag )
						JtsIsrvr.NGOCloseConnection();
				throw new JPISException(JtsCode, message);
		} //catch
		
		// If specified VolBlockPath is NULL, Get the first label from SMS and use it as the default Path.
		if( VolBlockPath == null)
		{
			CSMSRqstr hRemoteSMS = new CSMSRqstr();
			
			try {
				// Connect to available SMS on remote site
				CPISIOInterface.ISConnectToRemoteSMS_MT(hRemoteSMS, 
					oRemoteSiteAdd.value, 
					oRemotePortId.value,
					false,
					null);
					
			} catch (JPISException e) {
				// Close connection with server as error occurred
				if( JtsCloseConFlag )
					JtsIsrvr.NGOCloseConnection();
				
				throw e;
			}
			
			// get all SMS labels
			JPDBShort NoOfLabels 	= new JPDBShort();
			Vector SMSLabelsList = new Vector();
			
			try
			{
				CPISIOInterface.ISGetSMSLabels(HomeSite, oRemoteSiteAdd.value, oRemotePortId.value, NoOfLabels, SMSLabelsList);
				
			}catch( JPISException ISExcep)
			{
				// ********************** Close connection with server as error occurred
				if( JtsCloseConFlag )
					JtsIsrvr.NGOCloseConnection();
					
				
				// Disconnect from remote SMS and close SMS connection...
					CPISIOInterface.ISDisconnectFromRemoteSMS_MT( hRemoteSMS, false, null );
								
				// RE-Throw the exception
				throw ISExcep;
			}
				//Disconnect from remote SMS
			
				CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false,null);
					
			
			
			if(NoOfLabels.value == 0)
			{
				if( CImageServer.IsDebugLogEnabled )
					CImageServer.writeImageServerDebugLog(cabinetName, 
						"Connection_Details: <JtsCon>" +  JtsCon +" </JtsCon> <JtsAddress> " + JtsAddress +
						" </JtsAddress> <PortId> " + PortId +" </PortId>. "+
						"<HomeSite>" + HomeSite + "</HomeSite> . NoOfLabels.value = 0 . " +
						"Volume Details : <VolumeName> " + VolumeName + " </VolumeName>" + 
						" <VolBlockSize>" + VolBlockSize + "</VolBlockSize>" + 
						" <VolBlockPath>" + VolBlockPath + "</VolBlockPath>" +
						" <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + "</VolEncrFlag> " +
						"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>"+ 
						" <NewVolumeId>" + NewVolumeId + "</NewVolumeId>"+
						" <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>");
						
					CPISGeneral.ErrorLog_MT(3, -6023, 
						"CreateVolume_MT",  "No labels found on SMS.",false,null);
					message = " CreateVolume_MT : No labels found on SMS. ";
					// Close connection with server as error occurred
					if( JtsCloseConFlag )
						JtsIsrvr.NGOCloseConnection();
					throw new JPISException(-6023, message);
			}
			// The path becomes "SMS:" followed by the label of the first entry in the list. For a
			// label LBL1 the path is "SMS:LBL1".
			VolBlockPath = "SMS:"+ ((SMSVolumeInfo)SMSLabelsList.elementAt(0)).label;
		}
		else // Value of defPath( VolBlockPath) is provided by the user
		{
			// Check the VolBlockPath parameter for 'SMS:' prefix
			if( (VolBlockPath.length()>35) ||
				(VolBlockPath.length()<=4) ||
				!(VolBlockPath.substring(0,4)).equalsIgnoreCase( "SMS:" ) 
			)
			{
				if( CImageServer.IsDebugLogEnabled )
					CImageServer.writeImageServerDebugLog(cabinetName, 
						"Connection_Details: <JtsCon>" +  JtsCon +" </JtsCon> <JtsAddress> " + JtsAddress +
						" </JtsAddress> <PortId> " + PortId +" </PortId>. "+
						"<HomeSite>" + HomeSite + "</HomeSite> . Invalid VolBlockPath Specified. " +
						"Volume Details : <VolumeName> " + VolumeName + " </VolumeName>" + 
						" <VolBlockSize>" + VolBlockSize + "</VolBlockSize>" + 
						" <VolBlockPath>" + VolBlockPath + "</VolBlockPath>" +
						" <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + "</VolEncrFlag> " +
						"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>"+  
						" <NewVolumeId>" + NewVolumeId + "</NewVolumeId>"+
						" <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>");
					
					CPISGeneral.ErrorLog_MT(3, -6001, 
						"CreateVolume_MT",  "Invalid VolBlockPath Specified",false,null);
					message = " CreateVolume_MT : Invalid VolBlockPath Specified ";
					// Close connection with server as error occurred
					if( JtsCloseConFlag )
						JtsIsrvr.NGOCloseConnection();
					throw new JPISException(-6001, message);
					
			}					
						
		} // else - If VolBlockPath is specified
			// Generate a volume encryption key when no custom encryption service class is given
			if(VolEncrFlag =='Y' &&
			(VolEncrServiceClass==null || "".equals(VolEncrServiceClass)))
			{
						KeyGenerator kgen = KeyGenerator.getInstance( PasswordAlgorithm );
						// The key size is fixed at 256 bits, so the algorithm must accept a
						// 256-bit key. If it does not, init throws and the outer catch reports
						// -1000.
						int keySize = 256;
						kgen.init( keySize );
						SecretKey key = kgen.generateKey();
						// The raw key bytes are encoded into text before being sent to the server
						// together with the algorithm name.
						EncrKey = EncodeImage.encodeImageData(key.getEncoded()).toString();
			}			
		// A fresh status holder is used so that the site-check status cannot be mistaken for the
		// result of volume creation.
		oSQLStat = new JPDBInteger();
		JPDBString HomeAdd = new JPDBString();
		JPDBShort HomePort = new JPDBShort();
		JPDBShort oSMSType = new JPDBShort();
		
		try
		{
			// This registers the volume in the database and fills NewVolumeId, HomeAdd, HomePort
			// and oSMSType. Those outputs drive the physical creation further down.
			JtsIsrvr.NGOISCreateVolume( cabinetName, HomeSite, VolumeName, VolBlockSize, VolBlockPath, RepType, NewVolumeId, 
										HomeAdd, HomePort, oSQLStat, oSMSType , 
										VolEncrFlag , PasswordAlgorithm  , EncrKey , VolEncrServiceClass,oneDocPerPNFile,OnePNFilePerDoc,OneFormat);
										

			if( oSQLStat.value != 0 )
			{
				if( CImageServer.IsDebugLogEnabled )
					CImageServer.writeImageServerDebugLog(cabinetName, 
						"Connection_Details: <JtsCon>" +  JtsCon +" </JtsCon> <JtsAddress> " + JtsAddress +
						" </JtsAddress> <PortId> " + PortId +" </PortId>. "+
						"<HomeSite>" + HomeSite + "</HomeSite> . JtsIsrvr.NGOISCreateVolume failed. " +
						"Volume Details : <VolumeName> " + VolumeName + " </VolumeName>" + 
						" <VolBlockSize>" + VolBlockSize + "</VolBlockSize>" + 
						" <VolBlockPath>" + VolBlockPath + "</VolBlockPath>" +
						" <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + "</VolEncrFlag> "+
						"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>" + 
						" <NewVolumeId>" + NewVolumeId + "</NewVolumeId>"+
						" <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>");
					
					CPISGeneral.ErrorLog_MT(2, oSQLStat.value, 
						"CreateVolume_MT",  oSQLStat.errorMsg,false,null);
					message = " CreateVolume_MT : " + oSQLStat.errorMsg;
					// Close connection with server as error occurred
					if( JtsCloseConFlag )
						JtsIsrvr.NGOCloseConnection();
					throw new JPISException(oSQLStat.value, message);
			}// error check on function status
		} catch (JtsException Excep)
		{
			int JtsCode = Excep.getErrorCode();
			if( CImageServer.IsDebugLogEnabled )
				CImageServer.writeImageServerDebugLog(cabinetName, 
					"Connection_Details: <JtsCon>" +  JtsCon +" </JtsCon> <JtsAddress> " + JtsAddress +
					" </JtsAddress> <PortId> " + PortId +" </PortId>. "+
					"<HomeSite>" + HomeSite + "</HomeSite> . JtsIsrvr.NGOISCreateVolume failed. " +
					"Volume Details : <VolumeName> " + VolumeName + " </VolumeName>" + 
					" <VolBlockSize>" + VolBlockSize + "</VolBlockSize>" + 
					" <VolBlockPath>" + VolBlockPath + "</VolBlockPath>" +
					" <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + "</VolEncrFlag> " +
					"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>" + 
					" <NewVolumeId>" + NewVolumeId + "</NewVolumeId>"+
					" <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>. " +
					"Cause  : " + Excep  + " Code : " + JtsCode);
			
				
			CPISGeneral.ErrorLog_MT(5, JtsCode, 
				"CreateVolume_MT",  Excep.errorMsg,false,null,Excep);
			message = " CreateVolume_MT : " + Excep.errorMsg;
			
			// Close connection with server as error occurred
			if( JtsCloseConFlag )
				JtsIsrvr.NGOCloseConnection();
				
			throw new JPISException(JtsCode, message);
		}
			
		JPISRecoverVolBlock oBlockRecInfo = new JPISRecoverVolBlock();
		JPDBString 	oSiteName  		= new JPDBString();
		JPDBShort 	oHomeSite  		= new JPDBShort();
		JPDBString 	oVolumeName     = new JPDBString();
		JPDBShort 	oVolBlockSize   = new JPDBShort();
		JPDBChar 	oRepType  		= new JPDBChar();
		JPDBString 	oVolBlockPath   = new JPDBString();
		JPDBChar 	oVolEncrFlag	= new JPDBChar();
		JPDBString	oEncrKey = new JPDBString();
		JPDBString	oSecretWordAlgorithm	= new JPDBString();
		JPDBString	oVolEncrServiceClass	= new JPDBString();
		JPDBString oneDocumentPerPNFileFlag = new JPDBString();
		JPDBChar oOnePNFilePerDoc			= new JPDBChar();
		JPDBChar oOneFormat					= new JPDBChar();
		// check for label if specified was NULL
		if( VolumeName==null || VolumeName.equals(""))
		{
				
			try
			{
				// get default label if no label was specified
				JtsIsrvr.NGOISGetVolumeAttributes(	cabinetName, 
													NewVolumeId.value, 
													oHomeSite,
													oSiteName,
													oVolumeName,
													oVolBlockSize,
													oRepType,
													oVolBlockPath,
													oSQLStat,
													oVolEncrFlag , 
													oSecretWordAlgorithm ,
													oEncrKey  ,
													oVolEncrServiceClass,
													oneDocumentPerPNFileFlag,
													oOnePNFilePerDoc,
													oOneFormat);
				
				if(oSQLStat.value!=0)
				{
					if( CImageServer.IsDebugLogEnabled )
						CImageServer.writeImageServerDebugLog(cabinetName, 
							"Connection_Details: <JtsCon>" +  JtsCon +" </JtsCon> <JtsAddress> " + JtsAddress +
							" </JtsAddress> <PortId> " + PortId +" </PortId>. "+
							"<HomeSite>" + HomeSite + "</HomeSite> . JtsIsrvr.NGOISGetVolumeAttributes failed. " +
							"Volume Details : <VolumeName> " + VolumeName + " </VolumeName>" + 
							" <VolBlockSize>" + VolBlockSize + "</VolBlockSize>" + 
							" <VolBlockPath>" + VolBlockPath + "</VolBlockPath>" +
							" <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + "</VolEncrFlag> " +
							"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>" + 
							" <NewVolumeId>" + NewVolumeId + "</NewVolumeId>"+
							" <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>");
						
						CPISGeneral.ErrorLog_MT(2, oSQLStat.value, 
							"CreateVolume_MT",  oSQLStat.errorMsg,false,null);
						message = " CreateVolume_MT : " + oSQLStat.errorMsg;
						// Close connection with server as error occurred
						if( JtsCloseConFlag )
							JtsIsrvr.NGOCloseConnection();
						throw new JPISException(oSQLStat.value, message);
				}
			
				// Only the name is taken from the attributes. The other fetched values are not
				// used here.
				VolumeName = oVolumeName.value;
			}catch( JtsException Excep)
			{
				int JtsCode = Excep.getErrorCode();
				if( CImageServer.IsDebugLogEnabled )
					CImageServer.writeImageServerDebugLog(cabinetName, 
						"Connection_Details: <JtsCon>" +  JtsCon +" </JtsCon> <JtsAddress> " + JtsAddress +
						" </JtsAddress> <PortId> " + PortId +" </PortId>. "+
						"<HomeSite>" + HomeSite + "</HomeSite> . JtsIsrvr.NGOISGetVolumeAttributes failed. " +
						"Volume Details : <VolumeName> " + VolumeName + " </VolumeName>" + 
						" <VolBlockSize>" + VolBlockSize + "</VolBlockSize>" + 
						" <VolBlockPath>" + VolBlockPath + "</VolBlockPath>" +
						" <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + "</VolEncrFlag> " +
						"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>" + 
						" <NewVolumeId>" + NewVolumeId + "</NewVolumeId>"+
						" <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>. " +
						"Cause : " + Excep + "Code: " + JtsCode);
				
					
				CPISGeneral.ErrorLog_MT(5, JtsCode, 
					"CreateVolume_MT",  Excep.errorMsg,false,null,Excep);
				message = " CreateVolume_MT : " + Excep.errorMsg;
				
				// Close connection with server as error occurred
				if( JtsCloseConFlag )
					JtsIsrvr.NGOCloseConnection();
				throw new JPISException(JtsCode, message);
			}
		}// end of if( VolumeName==null..)		
		
		 // ****************** CREATE VOLUME : ISCreateVolume_MT ********************
		oBlockRecInfo.m_sHomeSite				= HomeSite;
		oBlockRecInfo.m_strDefVolumePath      	= VolBlockPath;
		oBlockRecInfo.m_strVolumeName  			= VolumeName;
		oBlockRecInfo.m_sVolBlockSize    		= VolBlockSize;
		oBlockRecInfo.m_cReplicateType  		= RepType;
		oBlockRecInfo.m_strVolBlockPath  		= VolBlockPath;
	
		// This version string is passed unchanged to the physical volume creation.
		String Version = "4.0";
		try
		{
			// The volume is created on storage only after the database row exists. On failure the
			// row is deleted below, so no unfinalised entry is left behind.
			CPISIOInterface.ISCreateVolume_MT( 
				oBlockRecInfo, 
				NewVolumeId.value, 
				HomeAdd.value, 
				HomePort.value, 
				Version,
				cabinetName,
				oSMSType.value,
				JtsIsrvr,
				OneFormat );
			
		}catch( JPISException ISExcep)
		{
			// The storage failure is logged before rollback, so it is recorded even if the delete
			// fails and throws its own error.
			CPISGeneral.ErrorLog_MT(1 , ISExcep.m_nError, 
				"CreateVolume_MT/ISCreateVolume_MT" , ISExcep.m_strMsg,false,null,ISExcep);
			
			// Delete the volume entry from DB on failure
			try
			{
				// This rolls back the database entry made by NGOISCreateVolume when physical
				// creation fails.
				JtsIsrvr.NGOISDeleteVolumeFromDB( cabinetName, NewVolumeId.value, oSQLStat);
	
				if( oSQLStat.value != 0 )
				{
					if( CImageServer.IsDebugLogEnabled )
						CImageServer.writeImageServerDebugLog(cabinetName, 
							"Connection_Details: <JtsCon>" +  JtsCon +" </JtsCon> <JtsAddress> " + JtsAddress +
							" </JtsAddress> <PortId> " + PortId +" </PortId>. "+
							"<HomeSite>" + HomeSite + "</HomeSite> . JtsIsrvr.NGOISCreateVolume failed. " +
							"Volume Details : <VolumeName> " + VolumeName + " </VolumeName>" + 
							" <VolBlockSize>" + VolBlockSize + "</VolBlockSize>" + 
							" <VolBlockPath>" + VolBlockPath + "</VolBlockPath>" +
							" <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + "</VolEncrFlag> " +
							"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>" + 
							" <NewVolumeId>" + NewVolumeId + "</NewVolumeId>"+
							" <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>");
						
					CPISGeneral.ErrorLog_MT(2, oSQLStat.value, 
						"CreateVolume_MT",  oSQLStat.errorMsg,false,null);
					message = " CreateVolume_MT : " + oSQLStat.errorMsg;
					// Close connection with server as error occurred
					if( JtsCloseConFlag )
						JtsIsrvr.NGOCloseConnection();
					throw new JPISException(oSQLStat.value, message);
				}
			}catch( JtsException Excep)
			{
				int JtsCode = Excep.getErrorCode();
				if( CImageServer.IsDebugLogEnabled )
					CImageServer.writeImageServerDebugLog(cabinetName, 
						"Connection_Details: <JtsCon>" +  JtsCon +" </JtsCon> <JtsAddress> " + JtsAddress +
						" </JtsAddress> <PortId> " + PortId +" </PortId>. "+
						"<HomeSite>" + HomeSite + "</HomeSite> . JtsIsrvr.NGOISCreateVolume failed. " +
						"Volume Details : <VolumeName> " + VolumeName + " </VolumeName>" + 
						" <VolBlockSize>" + VolBlockSize + "</VolBlockSize>" + 
						" <VolBlockPath>" + VolBlockPath + "</VolBlockPath>" +
						" <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + "</VolEncrFlag> " +
						"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>" + 
						" <NewVolumeId>" + NewVolumeId + "</NewVolumeId>"+
						" <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>. " +
						"Cause  : " + Excep  + " Code : " + JtsCode);
					
					
				CPISGeneral.ErrorLog_MT(5, JtsCode, 
					"CreateVolume_MT",  Excep.errorMsg,false,null,Excep);
				message = " CreateVolume_MT : " + Excep.errorMsg;
				
				// Close connection with server as error occurred
				if( JtsCloseConFlag )
					JtsIsrvr.NGOCloseConnection();
				throw new JPISException(JtsCode, message);
			}
			
			// Close connection with server as error occurred
			if( JtsCloseConFlag )
				JtsIsrvr.NGOCloseConnection();
				
			// RE-Throw the exception
			throw ISExcep;
		}
				
			// ************************ FINALISE VOLUME DATABASE TXN *****************************************
			try
			{
				// The volume is finalised only after physical creation succeeds. A failure here
				// leaves the storage volume and the database row in place.
				JtsIsrvr.NGOISFinaliseVolume(cabinetName, NewVolumeId.value, oSQLStat);
					
				if( oSQLStat.value != 0 )
				{
					if( CImageServer.IsDebugLogEnabled )
						CImageServer.writeImageServerDebugLog(cabinetName, 
							"Connection_Details: <JtsCon>" +  JtsCon +" </JtsCon> <JtsAddress> " + JtsAddress +
							" </JtsAddress> <PortId> " + PortId +" </PortId>. "+
							"<HomeSite>" + HomeSite + "</HomeSite> . JtsIsrvr.NGOISFinaliseVolume failed. " +
							"Volume Details : <VolumeName> " + VolumeName + " </VolumeName>" + 
							" <VolBlockSize>" + VolBlockSize + "</VolBlockSize>" + 
							" <VolBlockPath>" + VolBlockPath + "</VolBlockPath>" +
							" <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + "</VolEncrFlag> "+
							"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>" + 
							" <NewVolumeId>" + NewVolumeId + "</NewVolumeId>"+
							" <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>");
						
					CPISGeneral.ErrorLog_MT(2, oSQLStat.value, 
						"CreateVolume_MT",  oSQLStat.errorMsg,false,null);
					message = " CreateVolume_MT : " + oSQLStat.errorMsg;
					// Close connection with server as error occurred
					if( JtsCloseConFlag )
						JtsIsrvr.NGOCloseConnection();
					throw new JPISException(oSQLStat.value, message);
				}// error check on function status
				// ************************************* END OF DATABASE TXN **************************
			}catch( JtsException Excep)
			{
				int JtsCode = Excep.getErrorCode();
				if( CImageServer.IsDebugLogEnabled )
					CImageServer.writeImageServerDebugLog(cabinetName, 
						"Connection_Details: <JtsCon>" +  JtsCon +" </JtsCon> <JtsAddress> " + JtsAddress +
						" </JtsAddress> <PortId> " + PortId +" </PortId>. "+
						"<HomeSite>" + HomeSite + "</HomeSite> . JtsIsrvr.NGOISGetVolumeAttributes failed. " +
						"Volume Details : <VolumeName> " + VolumeName + " </VolumeName>" + 
						" <VolBlockSize>" + VolBlockSize + "</VolBlockSize>" + 
						" <VolBlockPath>" + VolBlockPath + "</VolBlockPath>" +
						" <RepType>" + RepType + "</RepType> <VolEncrFlag>" + VolEncrFlag + "</VolEncrFlag> " +
						"<PasswordAlgorithm>"+PasswordAlgorithm+"</PasswordAlgorithm>"+ 
						" <NewVolumeId>" + NewVolumeId + "</NewVolumeId>"+
						" <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>. " +
						"Cause : " + Excep  + "Code: " + JtsCode);
				
						
				CPISGeneral.ErrorLog_MT(5, JtsCode, 
					"CreateVolume_MT",  Excep.errorMsg,false,null,Excep);
				message = " CreateVolume_MT : " + Excep.errorMsg;
				
				// Close connection with server as error occurred
				if( JtsCloseConFlag )
					JtsIsrvr.NGOCloseConnection();
				throw new JPISException(JtsCode, message);
			}
	// Close connection with server
	if( JtsCloseConFlag )
			JtsIsrvr.NGOCloseConnection();

	}// End of Try
	catch(Exception e){
		// Any other exception, such as one from KeyGenerator, is logged and rethrown as a
		// JPISException with code -1000. The connection is closed first if this call opened it.
		int JtsCode=-1000;
		CPISGeneral.ErrorLog_MT(JtsCode,JtsCode,
			"CreateVolume_MT/Exception",e.getMessage(),
				false,null,e);
		message = "CreateVolume_MT/Exception : "+e.getMessage();
		
		if( JtsCloseConFlag )
				JtsIsrvr.NGOCloseConnection();
		throw new JPISException(JtsCode,message);
	}	
	catch(Error er){
		int JtsCode=-1000;
		CPISGeneral.ErrorLog_MT(JtsCode,JtsCode,"CreateVolume_MT/Error",
			er.getMessage(),
				false,null,er);
		message = "CreateVolume_MT/Error : "+er.getMessage();
		
		if( JtsCloseConFlag )
				JtsIsrvr.NGOCloseConnection();
		throw new JPISException(JtsCode,message);
	}	
	} // End of CreateVolume_MT()
}
