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
 * Volume-creation transaction for the image server. It implements the error and constant
 * interfaces so their members can be used without qualification.
 */
public class CPISVolumeTxn
	implements JPISErrors,JPISConstants
{
	
	/*
	 * Validates the volume parameters, connects to the transaction server,
	 * resolves the block path from the SMS labels when none is given, creates
	 * the volume and finalises it. If the volume cannot be created on the SMS,
	 * its database record is deleted again.
	 */
	public static synchronized void CreateVolume_MT ( 
			JtsConnection JtsCon, String JtsAddress,short PortId ,
				String cabinetName,short HomeSite,
				String VolumeName,short VolBlockSize,
				String VolBlockPath,char RepType,
				char VolEncrFlag,String PasswordAlgorithm,String VolEncrServiceClass,JPDBShort NewVolumeId,String oneDocPerPNFile )
	throws JPISException
	{
			CSMSRqstr	hRemoteSMS;
			JPDBShort		NoOfLabels;
			int			RemoteVolBlockId = 0;
			JtsImgSrvr JtsIsrvr = null;
			boolean JtsCloseConFlag=false;
			Vector		SMSLabelsList;
			String message=null;
	
			String ISEncoding = CImageServer.ISEncoding ;
			String EncrKey = null;
	
		try {
		
			if(VolumeName != null){
				VolumeName=VolumeName.trim();
			}
			
			if(VolBlockPath != null){
				VolBlockPath=VolBlockPath.trim();
			}
			if(VolEncrServiceClass != null){
				VolEncrServiceClass=VolEncrServiceClass.trim();
			}
			
			// At least one way to reach the transaction server is required: either an open
			// connection or an address to connect to.
			if ( JtsCon == null && JtsAddress == null) {
								
				if(CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName, "Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+JtsAddress+" </JtsAddress> <PortId> "+PortId+" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . Volume Details : <VolumeName> "+VolumeName+" </VolumeName> <VolBlockSize>"+VolBlockSize+"</VolBlockSize> <VolBlockPath>"+
							VolBlockPath + "</VolBlockPath> <RepType>"+RepType+"</RepType> <VolEncrFlag>"+VolEncrFlag+ "</VolEncrFlag> <PasswordAlgorithm>"+PasswordAlgorithm +"</PasswordAlgorithm> <NewVolumeId>"+NewVolumeId+"</NewVolumeId> <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>");
				}
				CPISGeneral.ErrorLog_MT( 3, -6001, "CreateVolume_MT",
						"Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false, null);
				message=" CreateVolume_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server. ";
				throw new JPISException(-6001 ,message);
			}
			// A negative port is rejected. The value is a short, so it cannot exceed 32767.
			if ( PortId < 0 || PortId > 65535 ) {
								
				if(CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName, "Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+JtsAddress+" </JtsAddress> <PortId> "+PortId+" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . Volume Details : <VolumeName> "+VolumeName+" </VolumeName> <VolBlockSize>"+VolBlockSize+"</VolBlockSize> <VolBlockPath>"+
							VolBlockPath + "</VolBlockPath> <RepType>"+RepType+"</RepType> <VolEncrFlag>"+VolEncrFlag+ "</VolEncrFlag> <PasswordAlgorithm>"+PasswordAlgorithm +"</PasswordAlgorithm> <NewVolumeId>"+NewVolumeId+"</NewVolumeId> <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>");
				}
				CPISGeneral.ErrorLog_MT( 3, -6001, "CreateVolume_MT",
						"Invalid PortId specified.", false, null);
				message=" CreateVolume_MT : Invalid PortId : " + PortId + "specified";
				throw new JPISException(-6001 , message);
			}
			if ( cabinetName == null ) {
								
				if(CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName, "Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+JtsAddress+" </JtsAddress> <PortId> "+PortId+" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . Volume Details : <VolumeName> "+VolumeName+" </VolumeName> <VolBlockSize>"+VolBlockSize+"</VolBlockSize> <VolBlockPath>"+
							VolBlockPath + "</VolBlockPath> <RepType>"+RepType+"</RepType> <VolEncrFlag>"+VolEncrFlag+ "</VolEncrFlag> <PasswordAlgorithm>"+PasswordAlgorithm +"</PasswordAlgorithm> <NewVolumeId>"+NewVolumeId+"</NewVolumeId> <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>");
				}
				CPISGeneral.ErrorLog_MT( 3, -6001, "CreateVolume_MT",
						"Invalid cabinet name specified.", false, null);
				message=" CreateVolume_MT : Invalid cabinetName : " + cabinetName + "specified";
				throw new JPISException(-6001 , message);
			}
			// Site ids start at 1; zero and negative values are rejected.
			if ( HomeSite <= 0 ) {
								
				if(CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName, "Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+JtsAddress+" </JtsAddress> <PortId> "+PortId+" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . Volume Details : <VolumeName> "+VolumeName+" </VolumeName> <VolBlockSize>"+VolBlockSize+"</VolBlockSize> <VolBlockPath>"+
							VolBlockPath + "</VolBlockPath> <RepType>"+RepType+"</RepType> <VolEncrFlag>"+VolEncrFlag+ "</VolEncrFlag> <PasswordAlgorithm>"+PasswordAlgorithm +"</PasswordAlgorithm> <NewVolumeId>"+NewVolumeId+"</NewVolumeId> <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>");
				}
				CPISGeneral.ErrorLog_MT( 3, -6001, "CreateVolume_MT",
						"Invalid HomeSite Specified", false, null);
				message=" CreateVolume_MT : Invalid HomeSite : " + HomeSite +"specified";
				throw new JPISException(-6001 , message);
			}
			// A null or empty name is allowed, and the server then assigns one, which is read back
			// further down. A given name is trimmed first and may then be at most 34 characters.
			if ( VolumeName != null && VolumeName.length() > 34){
								
				if(CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName, "Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+JtsAddress+" </JtsAddress> <PortId> "+PortId+" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . Volume Details : <VolumeName> "+VolumeName+" </VolumeName> <VolBlockSize>"+VolBlockSize+"</VolBlockSize> <VolBlockPath>"+
							VolBlockPath + "</VolBlockPath> <RepType>"+RepType+"</RepType> <VolEncrFlag>"+VolEncrFlag+ "</VolEncrFlag> <PasswordAlgorithm>"+PasswordAlgorithm +"</PasswordAlgorithm> <NewVolumeId>"+NewVolumeId+"</NewVolumeId> <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>");
				}
				CPISGeneral.ErrorLog_MT( 3, -6001, "CreateVolume_MT",
						"Invalid VolumeName Specified", false, null);
				message=" CreateVolume_MT : Invalid VolumeName : " + VolumeName+ "specified";
				throw new JPISException(-6001, message);
			}
			// The accepted block size is 1 through 2047 inclusive.
			if ( VolBlockSize <=0 || VolBlockSize >= 2048) {
								
				if(CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName, "Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+JtsAddress+" </JtsAddress> <PortId> "+PortId+" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . Volume Details : <VolumeName> "+VolumeName+" </VolumeName> <VolBlockSize>"+VolBlockSize+"</VolBlockSize> <VolBlockPath>"+
							VolBlockPath + "</VolBlockPath> <RepType>"+RepType+"</RepType> <VolEncrFlag>"+VolEncrFlag+ "</VolEncrFlag> <PasswordAlgorithm>"+PasswordAlgorithm +"</PasswordAlgorithm> <NewVolumeId>"+NewVolumeId+"</NewVolumeId> <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>");
				}
				CPISGeneral.ErrorLog_MT( 3, -6001, "CreateVolume_MT",
						"Volume Block Size is beyond the limits. It should be greater than 0 and less than 2048", false, null);
				message=" CreateVolume_MT : Invalid VolBlockSize : " + VolBlockSize+ "specified";
				throw new JPISException(-6001, message);
			}
				
			// Only the replication types 'A' and 'L' are accepted, and the check is
			// case-sensitive.
			if ( RepType != 'A' &&
				 RepType != 'L' ) {
								
				if(CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName, "Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+JtsAddress+" </JtsAddress> <PortId> "+PortId+" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . Volume Details : <VolumeName> "+VolumeName+" </VolumeName> <VolBlockSize>"+VolBlockSize+"</VolBlockSize> <VolBlockPath>"+
							VolBlockPath + "</VolBlockPath> <RepType>"+RepType+"</RepType> <VolEncrFlag>"+VolEncrFlag+ "</VolEncrFlag> <PasswordAlgorithm>"+PasswordAlgorithm +"</PasswordAlgorithm> <NewVolumeId>"+NewVolumeId+"</NewVolumeId> <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>");
				}
				CPISGeneral.ErrorLog_MT( 3, -6001, "CreateVolume_MT",
						"Invalid ReplicateType Specified", false, null);
				message=" CreateVolume_MT : Invalid RepType : " + RepType+ "specified";
				throw new JPISException( -6001, message);
			}
			// The flag must be an upper-case 'Y' or 'N'. It is not trimmed or normalised.
			if(VolEncrFlag != 'Y' && VolEncrFlag != 'N'){
								
				if(CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName, "Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+JtsAddress+" </JtsAddress> <PortId> "+PortId+" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . Volume Details : <VolumeName> "+VolumeName+" </VolumeName> <VolBlockSize>"+VolBlockSize+"</VolBlockSize> <VolBlockPath>"+
							VolBlockPath + "</VolBlockPath> <RepType>"+RepType+"</RepType> <VolEncrFlag>"+VolEncrFlag+ "</VolEncrFlag> <PasswordAlgorithm>"+PasswordAlgorithm +"</PasswordAlgorithm> <NewVolumeId>"+NewVolumeId+"</NewVolumeId> <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>");
				}
				CPISGeneral.ErrorLog_MT( 3, -6001, "CreateVolume_MT",
						"Invalid EncryptionFlag Specified", false, null);
				message=" CreateVolume_MT : Invalid EncryptionFlag : " + VolEncrFlag+ "specified";
				throw new JPISException( -6001, message);
			}
			
			// When encryption is requested without an algorithm, AES is the default. Later steps
			// rely on this value being non-null.
			if(VolEncrFlag == 'Y' && PasswordAlgorithm == null){
				PasswordAlgorithm = "AES";
			}
			
			// The class is only loaded to prove it is on the classpath; it is never instantiated
			// here. Class.forName throws instead of returning null, so a missing class is reported
			// through the ClassNotFoundException branch.
			if(VolEncrFlag == 'Y' && VolEncrServiceClass != null && !"".equals(VolEncrServiceClass)){
	 			try{
					Class customEncryClass = Class.forName(VolEncrServiceClass);
					if(customEncryClass == null){
						if(CImageServer.IsDebugLogEnabled)
						{
							CImageServer.writeImageServerDebugLog(cabinetName, "Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+JtsAddress+" </JtsAddress> <PortId> "+PortId+" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . Volume Details : <VolumeName> "+VolumeName+" </VolumeName> <VolBlockSize>"+VolBlockSize+"</VolBlockSize> <VolBlockPath>"+
									VolBlockPath + "</VolBlockPath> <RepType>"+RepType+"</RepType> <VolEncrFlag>"+VolEncrFlag+ "</VolEncrFlag> <PasswordAlgorithm>"+PasswordAlgorithm +"</PasswordAlgorithm> <NewVolumeId>"+NewVolumeId+"</NewVolumeId>  <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>. Cause: Custom Encryption class is null");
						}
						CPISGeneral.ErrorLog_MT( 3, -6001, "CreateVolume_MT",
								"Encryption Service Class not found.", false, null);
						message="CreateVolume_MT : Encryption Service Class not found.";
						throw new JPISException( -6001, message);
					}
				}catch(ClassNotFoundException cnfe){
					if(CImageServer.IsDebugLogEnabled)
					{
						CImageServer.writeImageServerDebugLog(cabinetName, "Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+JtsAddress+" </JtsAddress> <PortId> "+PortId+" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . Volume Details : <VolumeName> "+VolumeName+" </VolumeName> <VolBlockSize>"+VolBlockSize+"</VolBlockSize> <VolBlockPath>"+
								VolBlockPath + "</VolBlockPath> <RepType>"+RepType+"</RepType> <VolEncrFlag>"+VolEncrFlag+ "</VolEncrFlag> <PasswordAlgorithm>"+PasswordAlgorithm +"</PasswordAlgorithm> <NewVolumeId>"+NewVolumeId+"</NewVolumeId>  <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>. Exception : " + cnfe);
					}
					CPISGeneral.ErrorLog_MT( 3, -6001, "CreateVolume_MT",
							"Encryption Service Class not found.", false, null, cnfe ); 
					message="CreateVolume_MT : Encryption Service Class not found.";
					throw new JPISException( -6001, message);
				}
	 		}
	
			// NewVolumeId is an output holder that the server fills, so it must be supplied
			// non-null.
			if ( NewVolumeId == null ) { 
								
				if(CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName, "Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+JtsAddress+" </JtsAddress> <PortId> "+PortId+" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . Volume Details : <VolumeName> "+VolumeName+" </VolumeName> <VolBlockSize>"+VolBlockSize+"</VolBlockSize> <VolBlockPath>"+
							VolBlockPath + "</VolBlockPath> <RepType>"+RepType+"</RepType> <VolEncrFlag>"+VolEncrFlag+ "</VolEncrFlag> <PasswordAlgorithm>"+PasswordAlgorithm +"</PasswordAlgorithm> <NewVolumeId>"+NewVolumeId+"</NewVolumeId> <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>");
				}
				CPISGeneral.ErrorLog_MT( 3, -6001, "CreateVolume_MT",
						"Invalid Output Parameter For NewVolumeId:NULL specified", false, null);
				message=" CreateVolume_MT :Invalid Output Parameter For NewVolumeId: " + NewVolumeId+ "specified";
				throw new JPISException(-6001,message);
			}
			
			
			
			// The value must be exactly "Y" or "N". Unlike the other strings it is not trimmed, so
			// " Y" or "y" are rejected.
			if(oneDocPerPNFile == null || (!oneDocPerPNFile.equals("Y") && !oneDocPerPNFile.equals("N"))){
								
				if(CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName, "Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+JtsAddress+" </JtsAddress> <PortId> "+PortId+" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> .After NGOISCreateVolume_Input call , inside CreateVolume_MT .Invalid oneDocPerPnFile value Volume Details : <VolumeName> "+VolumeName+" </VolumeName> <VolBlockSize>"+VolBlockSize+"</VolBlockSize> <VolBlockPath>"+
							VolBlockPath + "</VolBlockPath> <RepType>"+RepType+"</RepType> <VolEncrFlag>"+VolEncrFlag+ "</VolEncrFlag> <PasswordAlgorithm>"+PasswordAlgorithm +"</PasswordAlgorithm> <NewVolumeId>"+NewVolumeId+"</NewVolumeId> <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>");
				}
				CPISGeneral.ErrorLog_MT( 3, -6001, "CreateVolume_MT",
						"Invalid Input Parameter for One Document per PN FIle.", false, null);
				message=" CreateVolume_MT :Invalid value for oneDocPerPNFile" + oneDocPerPNFile+ " specified";
				throw new JPISException(-6001,message);
			}
			// The JNDI setting takes precedence over both a supplied connection and an address. In
			// that mode a new connection is always opened, even if JtsCon was passed in.
			if ( CImageServer.IsJNDI ) {
				try {
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer ( CImageServer.ISProviderURL,CImageServer.ISJndiContextFactory,CImageServer.ISLookupBean,
										CImageServer.ISUrlPackagePrefix,CImageServer.ISPartitionName );
					// The flag records that this method opened the connection and therefore owns
					// it. Every exit path checks it, so a connection supplied by the caller is
					// never closed here.
					JtsCloseConFlag=true;
				
				}catch(JtsException JtsExcep){ 
					JtsIsrvr=null;
					int JtsCode = JtsExcep.getErrorCode();
					if(CImageServer.IsDebugLogEnabled)
					{
						CImageServer.writeImageServerDebugLog(cabinetName, "Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+JtsAddress+" </JtsAddress> <PortId> "+PortId+" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> .After NGOISCreateVolume_Input call , inside CreateVolume_MT . Volume Details : <VolumeName> "+VolumeName+" </VolumeName> <VolBlockSize>"+VolBlockSize+"</VolBlockSize> <VolBlockPath>"+
								VolBlockPath + "</VolBlockPath> <RepType>"+RepType+"</RepType> <VolEncrFlag>"+VolEncrFlag+ "</VolEncrFlag> <PasswordAlgorithm>"+PasswordAlgorithm +"</PasswordAlgorithm> <NewVolumeId>"+NewVolumeId+"</NewVolumeId> <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>. Cause  : CImageServer.IsJNDI is true -> " +  JtsExcep + " Code: " + JtsCode);
					}
					CPISGeneral.ErrorLog_MT( 5, JtsCode  , "CreateVolume_MT",
							JtsExcep.errorMsg,false,null, JtsExcep);
					 message = " CreateVolume_MT : " + JtsExcep.errorMsg ;
					throw new JPISException( JtsCode ,  message);
				}
			} else if ( JtsCon == null )  {
				try {
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer ( JtsAddress , PortId , 0 );
					JtsCloseConFlag=true;
				
				}catch(JtsException JtsExcep) {
					JtsIsrvr=null;
					int JtsCode = JtsExcep.getErrorCode();
					if(CImageServer.IsDebugLogEnabled)
					{
						CImageServer.writeImageServerDebugLog(cabinetName, "Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+JtsAddress+" </JtsAddress> <PortId> "+PortId+" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> .After NGOISCreateVolume_Input call , inside CreateVolume_MT , JtsIsrvr.NGOConnectToServer failure. Volume Details : <VolumeName> "+VolumeName+" </VolumeName> <VolBlockSize>"+VolBlockSize+"</VolBlockSize> <VolBlockPath>"+
								VolBlockPath + "</VolBlockPath> <RepType>"+RepType+"</RepType> <VolEncrFlag>"+VolEncrFlag+ "</VolEncrFlag> <PasswordAlgorithm>"+PasswordAlgorithm +"</PasswordAlgorithm> <NewVolumeId>"+NewVolumeId+"</NewVolumeId> <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>. Cause  : CImageServer.IsJNDI is false -> " +  JtsExcep + " Code: " + JtsCode);
					}
					CPISGeneral.ErrorLog_MT( 5, JtsCode  , "CreateVolume_MT",
							JtsExcep.errorMsg,false,null, JtsExcep);
					 message = " CreateVolume_MT : " + JtsExcep.errorMsg ;
					throw new JPISException ( JtsCode , message );
				}
			}else {
				// The caller's connection is wrapped without setting the close flag, so it stays
				// open after this method returns or throws.
				JtsIsrvr = new JtsImgSrvr(JtsCon,ISEncoding);
				
			}
	
			JPDBString oRemoteSiteAdd = new JPDBString();
			JPDBShort oRemotePortId = new JPDBShort();
			JPDBInteger oSQLStat = new JPDBInteger();
			
			try{
				
			// Besides checking that the site exists, this fills the remote address and port. The
			// SMS calls below use them to look up labels.
			JtsIsrvr.NGOISCheckSite( cabinetName , HomeSite , 
									  oRemoteSiteAdd , oRemotePortId ,
									  oSQLStat );
	
			// A non-zero status means the site check failed. The status value itself becomes the
			// error code of the thrown exception.
			if ( oSQLStat.value != 0 ) 
			{
								
				if(CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName, "Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+JtsAddress+" </JtsAddress> <PortId> "+PortId+" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> .After NGOISCreateVolume_Input call , inside CreateVolume_MT, JtsIsrvr.NGOISCheckSite failure . Volume Details : <VolumeName> "+VolumeName+" </VolumeName> <VolBlockSize>"+VolBlockSize+"</VolBlockSize> <VolBlockPath>"+
							VolBlockPath + "</VolBlockPath> <RepType>"+RepType+"</RepType> <VolEncrFlag>"+VolEncrFlag+ "</VolEncrFlag> <PasswordAlgorithm>"+PasswordAlgorithm +"</PasswordAlgorithm> <NewVolumeId>"+NewVolumeId+"</NewVolumeId> <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>");
				}
				CPISGeneral.ErrorLog_MT( 2, oSQLStat.value, "CreateVolume_MT",
						oSQLStat.errorMsg, false, null );
				 message = " CreateVolume_MT : " + oSQLStat.errorMsg ;
			
				// The connection is closed before throwing because the outer handlers do not reach
				// this point again. Only a connection opened here is closed.
				if(JtsCloseConFlag) {
					JtsIsrvr.NGOCloseConnection();
				}
				throw new JPISException ( oSQLStat.value  , message );
				
				
			}
			
			}catch (JtsException JtsExcep) {
				int JtsCode = JtsExcep.getErrorCode();
				if(CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName, "Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+JtsAddress+" </JtsAddress> <PortId> "+PortId+" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> .After NGOISCreateVolume_Input call , inside CreateVolume_MT, JtsIsrvr.NGOISCheckSite failure . Volume Details : <VolumeName> "+VolumeName+" </VolumeName> <VolBlockSize>"+VolBlockSize+"</VolBlockSize> <VolBlockPath>"+
						VolBlockPath + "</VolBlockPath> <RepType>"+RepType+"</RepType> <VolEncrFlag>"+VolEncrFlag+ "</VolEncrFlag> <PasswordAlgorithm>"+PasswordAlgorithm +"</PasswordAlgorithm> <NewVolumeId>"+NewVolumeId+"</NewVolumeId> <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>. Cause -> " + JtsExcep + " Code: " + JtsCode);
				}
				CPISGeneral.ErrorLog_MT( 5, JtsCode  , "CreateVolume_MT",
						JtsExcep.errorMsg,false,null, JtsExcep);
				 message = " CreateVolume_MT : " + JtsExcep.errorMsg ;
				
				if(JtsCloseConFlag) {
					JtsIsrvr.NGOCloseConnection();
				}
				throw new JPISException( JtsCode , message );
			}
								
			
			// With no block path given, the first label reported by the SMS of the home site is
			// used. A path the caller gives must be 5 to 35 characters long and start with "SMS:"
			// in any letter case. For example "SMS:A" (5 characters) passes, while "SMS:" (4
			// characters) and "VOL:ABC" are rejected with -6001.
			if ( VolBlockPath == null ) {
				hRemoteSMS = new CSMSRqstr();
				try{
				
					// If connecting to the SMS fails, the database connection is released and the
					// original exception is rethrown unchanged.
					CPISIOInterface.ISConnectToRemoteSMS_MT (hRemoteSMS, oRemoteSiteAdd.value, oRemotePortId.value,false,null);
				}catch(JPISException ISExcep)
				{
					if(JtsCloseConFlag) {
						JtsIsrvr.NGOCloseConnection();
					}
					
					throw ISExcep;
				}
	
				NoOfLabels = new JPDBShort();
				SMSLabelsList = new Vector();
					
					
				  try{
					  CPISIOInterface.ISGetSMSLabels ( HomeSite,
									 oRemoteSiteAdd.value,oRemotePortId.value,
									 NoOfLabels,
									 SMSLabelsList );
				  }catch(JPISException ISExcep)
				  {
					  if(JtsCloseConFlag) {
						JtsIsrvr.NGOCloseConnection();
					  }
					
						// On a label lookup failure the SMS connection is dropped as well, so no
						// remote session is left open.
						CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
						 
					 
						throw ISExcep;
					
				  }
				   	
	
					// The SMS session is disconnected before the label count is checked. This way
					// it is released on both the empty and the non-empty path.
					CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null);
	
				if (  NoOfLabels.value == 0 )  {
								
					if(CImageServer.IsDebugLogEnabled)
					{
						CImageServer.writeImageServerDebugLog(cabinetName, "Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+JtsAddress+" </JtsAddress> <PortId> "+PortId+" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> . NoOfLabels.value = 0 . Volume Details : <VolumeName> "+VolumeName+" </VolumeName> <VolBlockSize>"+VolBlockSize+"</VolBlockSize> <VolBlockPath>"+
								VolBlockPath + "</VolBlockPath> <RepType>"+RepType+"</RepType> <VolEncrFlag>"+VolEncrFlag+ "</VolEncrFlag> <PasswordAlgorithm>"+PasswordAlgorithm +"</PasswordAlgorithm> <NewVolumeId>"+NewVolumeId+"</NewVolumeId> <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>");
					}
					CPISGeneral.ErrorLog_MT( 3, -6023, "CreateVolume_MT",
							"No labels found on SMS.", false, null );
					 message = " CreateVolume_MT : No labels found on SMS. ";
					if(JtsCloseConFlag) {
						JtsIsrvr.NGOCloseConnection();
					}
					
					throw new JPISException(-6023 , message );
				}
	
				// Only the first label in the list is taken, so the path becomes "SMS:" followed
				// by that label. The list is known to be non-empty here because a count of zero
				// has already thrown -6023.
				VolBlockPath = "SMS:" + ((SMSVolumeInfo)SMSLabelsList.elementAt(0)).label;
			} else if ( VolBlockPath.length() > 35 || VolBlockPath.length() <= 4 || ! VolBlockPath.substring(0,4).equalsIgnoreCase ( "SMS:" ) ) {
								
				if(CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName, "Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+JtsAddress+" </JtsAddress> <PortId> "+PortId+" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> . Invalid VolBlockPath Specified. Volume Details : <VolumeName> "+VolumeName+" </VolumeName> <VolBlockSize>"+VolBlockSize+"</VolBlockSize> <VolBlockPath>"+
							VolBlockPath + "</VolBlockPath> <RepType>"+RepType+"</RepType> <VolEncrFlag>"+VolEncrFlag+ "</VolEncrFlag> <PasswordAlgorithm>"+PasswordAlgorithm +"</PasswordAlgorithm> <NewVolumeId>"+NewVolumeId+"</NewVolumeId> <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>");
				}
				CPISGeneral.ErrorLog_MT(3, -6001, "CreateVolume_MT",
						"Invalid VolBlockPath Specified", false, null );
				 message = " CreateVolume_MT : Invalid VolBlockPath Specified ";
								
				if(JtsCloseConFlag) {
					JtsIsrvr.NGOCloseConnection();
				}
	
				throw new JPISException( -6001 , message);
			} 
			
			// A key is generated only when encryption is on and no custom service class is named.
			// With a service class set, EncrKey stays null and the class is expected to handle the
			// keys.
			if(VolEncrFlag == 'Y' && (VolEncrServiceClass == null || "".equals(VolEncrServiceClass))){
				// PasswordAlgorithm is "AES" unless the caller supplied one. An algorithm name
				// that KeyGenerator does not know, or one that rejects a 256-bit size, throws
				// here. That exception reaches the outer catch and is rethrown with code -1000.
				KeyGenerator kgen = KeyGenerator.getInstance(PasswordAlgorithm);
	            kgen.init(256);
	            SecretKey key = kgen.generateKey();
	            // The raw key bytes are encoded before being passed with the volume attributes, so
	            // the stored key is text rather than binary.
	            EncrKey = EncodeImage.encodeImageData(key.getEncoded()).toString();
			} 
	
			// A fresh status holder is used so that a leftover value from the site check cannot be
			// mistaken for the create result.
			oSQLStat = new JPDBInteger();
			JPDBString	HomeAdd  	 	= new JPDBString();
			JPDBShort   HomePort 		= new JPDBShort();
			JPDBShort	oSMSType 		= new JPDBShort();
	
			try{
			// This creates the volume record in the database. HomeAdd, HomePort and oSMSType are
			// filled here and used by the SMS creation step that follows.
			JtsIsrvr.NGOISCreateVolume ( cabinetName, HomeSite,
									VolumeName,VolBlockSize,VolBlockPath,
									RepType,NewVolumeId,HomeAdd,HomePort,
									oSQLStat,oSMSType,VolEncrFlag,PasswordAlgorithm,EncrKey,
									VolEncrServiceClass,oneDocPerPNFile);
				if ( oSQLStat.value != 0 ) 
				{
										
					if(CImageServer.IsDebugLogEnabled)
					{
						CImageServer.writeImageServerDebugLog(cabinetName, "Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+JtsAddress+" </JtsAddress> <PortId> "+PortId+" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> . JtsIsrvr.NGOISCreateVolume failed. Volume Details : <VolumeName> "+VolumeName+" </VolumeName> <VolBlockSize>"+VolBlockSize+"</VolBlockSize> <VolBlockPath>"+
								VolBlockPath + "</VolBlockPath> <RepType>"+RepType+"</RepType> <VolEncrFlag>"+VolEncrFlag+ "</VolEncrFlag> <PasswordAlgorithm>"+PasswordAlgorithm +"</PasswordAlgorithm> <NewVolumeId>"+NewVolumeId+"</NewVolumeId> <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>");
					}
					CPISGeneral.ErrorLog_MT( 2, oSQLStat.value, "CreateVolume_MT",
							oSQLStat.errorMsg, false, null );
					 message = " CreateVolume_MT : " + oSQLStat.errorMsg ;
					if(JtsCloseConFlag) {
						JtsIsrvr.NGOCloseConnection();
					}
	
						throw new JPISException( oSQLStat.value , message );
	
				}
			}catch(JtsException Excep)
			{
				int JtsCode= Excep.getErrorCode();
				
				if(CImageServer.IsDebugLogEnabled)
				{
					CImageServer.writeImageServerDebugLog(cabinetName, "Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+JtsAddress+" </JtsAddress> <PortId> "+PortId+" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> . JtsIsrvr.NGOISCreateVolume failed. Volume Details : <VolumeName> "+VolumeName+" </VolumeName> <VolBlockSize>"+VolBlockSize+"</VolBlockSize> <VolBlockPath>"+
							VolBlockPath + "</VolBlockPath> <RepType>"+RepType+"</RepType> <VolEncrFlag>"+VolEncrFlag+ "</VolEncrFlag> <PasswordAlgorithm>"+PasswordAlgorithm +"</PasswordAlgorithm> <NewVolumeId>"+NewVolumeId+"</NewVolumeId> <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>. Cause  : " + Excep + " Code : " + JtsCode );
				}
					CPISGeneral.ErrorLog_MT( 5, JtsCode  , "CreateVolume_MT",
							Excep.errorMsg,false,null, Excep);
					 message = " CreateVolume_MT : " + Excep.errorMsg ;
									if(JtsCloseConFlag) {
										JtsIsrvr.NGOCloseConnection();
									}
					
							throw new JPISException( JtsCode , message );
			}
	
			
			
			JPISRecoverVolBlock oBlockRecInfo=new JPISRecoverVolBlock();
			JPDBString  	oSiteName 			= new JPDBString();
			JPDBShort		oHomeSite		= new JPDBShort();
			JPDBString	 	oVolumeName		= new JPDBString();
			JPDBShort	 	oVolBlockSize		= new JPDBShort();
			JPDBChar	 	oRepType 			= new JPDBChar();
			JPDBString	 	oVolBlockPath		= new JPDBString();
			JPDBChar		oVolEncrFlag 		= new JPDBChar();
			JPDBString		oEncrKey			= new JPDBString();
			JPDBString		oSecretWordAlgorithm = new JPDBString();
			JPDBString		oVolEncrServiceClass = new JPDBString();
			JPDBString		oneDocumentPerPNFileFlag = new JPDBString();
			JPDBString		oneFormat = new JPDBString();
			
			// no name given: read back the name the server assigned
			if(VolumeName == null || "".equals(VolumeName)){
				try{
				
					JtsIsrvr.NGOISGetVolumeAttributes (	cabinetName,NewVolumeId.value,
								oHomeSite,oSiteName,oVolumeName,oVolBlockSize,oRepType,
								oVolBlockPath,oSQLStat,oVolEncrFlag,oSecretWordAlgorithm,oEncrKey,oVolEncrServiceClass,oneDocumentPerPNFileFlag,oneFormat);
								if ( oSQLStat.value != 0 ) 
								{
									
									if(CImageServer.IsDebugLogEnabled)
									{
										CImageServer.writeImageServerDebugLog(cabinetName, "Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+JtsAddress+" </JtsAddress> <PortId> "+PortId+" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> . JtsIsrvr.NGOISGetVolumeAttributes failed. Volume Details : <VolumeName> "+VolumeName+" </VolumeName> <VolBlockSize>"+VolBlockSize+"</VolBlockSize> <VolBlockPath>"+
												VolBlockPath + "</VolBlockPath> <RepType>"+RepType+"</RepType> <VolEncrFlag>"+VolEncrFlag+ "</VolEncrFlag> <PasswordAlgorithm>"+PasswordAlgorithm +"</PasswordAlgorithm> <NewVolumeId>"+NewVolumeId+"</NewVolumeId> <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>");
									}
									CPISGeneral.ErrorLog_MT( 2, oSQLStat.value, "CreateVolume_MT",
											oSQLStat.errorMsg, false, null );
									message = " CreateVolume_MT : " + oSQLStat.errorMsg ;
									if(JtsCloseConFlag) {
										JtsIsrvr.NGOCloseConnection();
									}
									throw new JPISException( oSQLStat.value , message );
								}
								// Only the name is taken from the attributes read back; the other
								// returned values are not used to overwrite the caller's inputs.
								VolumeName = oVolumeName.value;
				}catch(JtsException Excep)
				{
					int JtsCode= Excep.getErrorCode();
					if(CImageServer.IsDebugLogEnabled)
					{
						CImageServer.writeImageServerDebugLog(cabinetName, "Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+JtsAddress+" </JtsAddress> <PortId> "+PortId+" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> . JtsIsrvr.NGOISGetVolumeAttributes failed. Volume Details : <VolumeName> "+VolumeName+" </VolumeName> <VolBlockSize>"+VolBlockSize+"</VolBlockSize> <VolBlockPath>"+
								VolBlockPath + "</VolBlockPath> <RepType>"+RepType+"</RepType> <VolEncrFlag>"+VolEncrFlag+ "</VolEncrFlag> <PasswordAlgorithm>"+PasswordAlgorithm +"</PasswordAlgorithm> <NewVolumeId>"+NewVolumeId+"</NewVolumeId> <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>. Cause : " + Excep + "Code: " + JtsCode);
					}
						CPISGeneral.ErrorLog_MT( 5, JtsCode  , "CreateVolume_MT",
								Excep.errorMsg,false,null, Excep);
						 message = " CreateVolume_MT : " + Excep.errorMsg ;
										if(JtsCloseConFlag) {
											JtsIsrvr.NGOCloseConnection();
										}
						
								throw new JPISException( JtsCode , message );
				}
			}
	
			
			// The recovery block gets the same path as both the default volume path and the block
			// path.
			oBlockRecInfo.m_sHomeSite = HomeSite;
			oBlockRecInfo.m_strDefVolumePath = VolBlockPath;
			oBlockRecInfo.m_strVolumeName = VolumeName;
			oBlockRecInfo.m_sVolBlockSize = VolBlockSize;
			oBlockRecInfo.m_cReplicateType = RepType;
			oBlockRecInfo.m_strVolBlockPath = VolBlockPath;
					
			// This version string is passed to the SMS volume creation as given.
			String Version = "4.0";

			try{
				// The volume is created on the SMS only after the database record exists. A
				// failure here triggers deletion of that record.
				CPISIOInterface.ISCreateVolume_MT ( 
							oBlockRecInfo,NewVolumeId.value,HomeAdd.value,HomePort.value,
								Version,cabinetName,
								oSMSType.value,
								JtsIsrvr,oneFormat.value.charAt(0) );
			}catch(JPISException ISExcep)
				{
					CPISGeneral.ErrorLog_MT( 1, ISExcep.m_nError  , "CreateVolume_MT/ISCreateVolume_MT",
							ISExcep.m_strMsg,false,null, ISExcep);
					
					// roll back the volume record created in the database
					try{
					// This rolls back the database record so that a volume that does not exist on
					// the SMS is not left behind. If the delete itself fails, its error is thrown
					// in place of the original SMS error.
					JtsIsrvr.NGOISDeleteVolumeFromDB ( cabinetName, NewVolumeId.value, oSQLStat );
					if ( oSQLStat.value != 0 ) 
					{	
						if(CImageServer.IsDebugLogEnabled)
						{
							CImageServer.writeImageServerDebugLog(cabinetName, "Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+JtsAddress+" </JtsAddress> <PortId> "+PortId+" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> . JtsIsrvr.NGOISCreateVolume failed. Volume Details : <VolumeName> "+VolumeName+" </VolumeName> <VolBlockSize>"+VolBlockSize+"</VolBlockSize> <VolBlockPath>"+
									VolBlockPath + "</VolBlockPath> <RepType>"+RepType+"</RepType> <VolEncrFlag>"+VolEncrFlag+ "</VolEncrFlag> <PasswordAlgorithm>"+PasswordAlgorithm +"</PasswordAlgorithm> <NewVolumeId>"+NewVolumeId+"</NewVolumeId> <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>");
						}
						CPISGeneral.ErrorLog_MT( 2, oSQLStat.value, "CreateVolume_MT",
								oSQLStat.errorMsg, false, null );
						message = " CreateVolume_MT : " + oSQLStat.errorMsg ;
						
						if(JtsCloseConFlag) {
							JtsIsrvr.NGOCloseConnection();
						}
	
							throw new JPISException( oSQLStat.value , message );
		
					}
					}catch(JtsException Excep)
					{
						int JtsCode= Excep.getErrorCode();
						if(CImageServer.IsDebugLogEnabled)
						{
							CImageServer.writeImageServerDebugLog(cabinetName, "Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+JtsAddress+" </JtsAddress> <PortId> "+PortId+" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> . JtsIsrvr.NGOISCreateVolume failed. Volume Details : <VolumeName> "+VolumeName+" </VolumeName> <VolBlockSize>"+VolBlockSize+"</VolBlockSize> <VolBlockPath>"+
									VolBlockPath + "</VolBlockPath> <RepType>"+RepType+"</RepType> <VolEncrFlag>"+VolEncrFlag+ "</VolEncrFlag> <PasswordAlgorithm>"+PasswordAlgorithm +"</PasswordAlgorithm> <NewVolumeId>"+NewVolumeId+"</NewVolumeId> <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>. Cause  : " + Excep + " Code : " + JtsCode );
						}
							CPISGeneral.ErrorLog_MT( 5, JtsCode  , "CreateVolume_MT",
									Excep.errorMsg,false,null, Excep);
							 message = " CreateVolume_MT : " + Excep.errorMsg ;
											if(JtsCloseConFlag) {
												JtsIsrvr.NGOCloseConnection();
											}
							
									throw new JPISException( JtsCode , message );
					}
					if(JtsCloseConFlag) {
						JtsIsrvr.NGOCloseConnection();
					}
					// After a successful rollback, the SMS exception is rethrown as it was.
					throw ISExcep;
				}
				
					
					try{
					
					// The volume is finalised only after both the database record and the SMS
					// volume exist. A failure here does not delete the record.
					JtsIsrvr.NGOISFinaliseVolume ( cabinetName, NewVolumeId.value, oSQLStat );
					if ( oSQLStat.value != 0 ) 
					{
										
						if(CImageServer.IsDebugLogEnabled)
						{
							CImageServer.writeImageServerDebugLog(cabinetName, "Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+JtsAddress+" </JtsAddress> <PortId> "+PortId+" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> . JtsIsrvr.NGOISFinaliseVolume failed. Volume Details : <VolumeName> "+VolumeName+" </VolumeName> <VolBlockSize>"+VolBlockSize+"</VolBlockSize> <VolBlockPath>"+
									VolBlockPath + "</VolBlockPath> <RepType>"+RepType+"</RepType> <VolEncrFlag>"+VolEncrFlag+ "</VolEncrFlag> <PasswordAlgorithm>"+PasswordAlgorithm +"</PasswordAlgorithm> <NewVolumeId>"+NewVolumeId+"</NewVolumeId> <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>");
						}
						CPISGeneral.ErrorLog_MT( 2, oSQLStat.value, "CreateVolume_MT",
								oSQLStat.errorMsg, false, null );
						message = " CreateVolume_MT : " + oSQLStat.errorMsg ;
						if(JtsCloseConFlag) {
							JtsIsrvr.NGOCloseConnection();
						}
	
						throw new JPISException( oSQLStat.value , message );
						
						
					}
					}catch(JtsException Excep)
					{
						int JtsCode= Excep.getErrorCode();
						if(CImageServer.IsDebugLogEnabled)
						{
							CImageServer.writeImageServerDebugLog(cabinetName, "Connection_Details: <JtsCon>"+JtsCon+" </JtsCon> <JtsAddress> "+JtsAddress+" </JtsAddress> <PortId> "+PortId+" </PortId>. <HomeSite>"+HomeSite+"</HomeSite> . JtsIsrvr.NGOISGetVolumeAttributes failed. Volume Details : <VolumeName> "+VolumeName+" </VolumeName> <VolBlockSize>"+VolBlockSize+"</VolBlockSize> <VolBlockPath>"+
									VolBlockPath + "</VolBlockPath> <RepType>"+RepType+"</RepType> <VolEncrFlag>"+VolEncrFlag+ "</VolEncrFlag> <PasswordAlgorithm>"+PasswordAlgorithm +"</PasswordAlgorithm> <NewVolumeId>"+NewVolumeId+"</NewVolumeId> <oneDocPerPNFile>"+oneDocPerPNFile+"</oneDocPerPNFile>. Cause : " + Excep + "Code: " + JtsCode);
						}
							CPISGeneral.ErrorLog_MT( 5, JtsCode  , "CreateVolume_MT",
									Excep.errorMsg,false,null, Excep);
							message = " CreateVolume_MT : " + Excep.errorMsg ;
											if(JtsCloseConFlag) {
												JtsIsrvr.NGOCloseConnection();
											}
							
									throw new JPISException( JtsCode , message );
					}
					// This is the normal exit. A connection opened here is closed, and one
					// supplied by the caller stays open.
					if(JtsCloseConFlag) {
						JtsIsrvr.NGOCloseConnection();
					}
		}catch(Exception e)
		{
			// Any Exception reaching this handler is logged and rethrown as a JPISException with
			// code -1000, and the original cause survives only in the log.
			int JtsCode=-1000;
			CPISGeneral.ErrorLog_MT( -1000, JtsCode , "CreateVolume_MT/Exception",
					e.getMessage(),false,null, e);
			message = "CreateVolume_MT/Exception : " + e.getMessage();
									if(JtsCloseConFlag) {
										JtsIsrvr.NGOCloseConnection();
									}
					
							throw new JPISException( JtsCode , message);
		}catch(Error er)
		{
			// Errors such as linkage or memory failures are likewise converted to a JPISException
			// with code -1000, after the owned connection is closed.
			int JtsCode=-1000;
			CPISGeneral.ErrorLog_MT( -1000, JtsCode , "CreateVolume_MT/Error",
					er.getMessage(),false,null, er);
			message = "CreateVolume_MT/Error : " + er.getMessage();
									if(JtsCloseConFlag) {
										JtsIsrvr.NGOCloseConnection();
									}
					
							throw new JPISException( JtsCode , message);
		}
	}
	
	
	
}
