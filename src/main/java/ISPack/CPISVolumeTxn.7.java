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
import java.util.Vector;

/**
 * Volume transactions against the image server. The class implements the error and constant
 * interfaces so their values are available without qualification.
 */
public class CPISVolumeTxn implements JPISErrors, JPISConstants
{
	/**
	* Purpose:  Creates A New Volume In A Cabinet.
	*           
	*           This API runs a MT safe.
	*           
	* @parameter  jtsCon The Image Server Connection Reference
	* @parameter  jtsAddress The  Image Server IP Address
	* @parameter  portId The Image Server Port.
	* @parameter  cabname Cabinet Name.
	* @Parameter  homesite The Site Where The Volume Is Created.
	* @parameter  volumeName The User Defined Volume Name (Can  be null).
	* @parameter  volBlockSize Volume Block Size(0 < VolBlockSize < 2048).
	* @parameter  volBlockPath The Path Where The Volume Is Created (Can be null).
	* @parameter  repType Replicate Type, 'A' or 'L'.
	* @parameter  newVolumeId New  Volume Id
	*/
	public static synchronized void CreateVolume_MT(JtsConnection jtsCon, String jtsAddress, short portId, String cabname, short homesite, 
									   String volumeName, short volBlockSize, String volBlockPath, char repType,JPDBShort newVolumeId) throws JPISException
	{
		// Validation runs in a fixed order, and each check logs at level 3 and throws -6001 on
		// failure. Server-side errors are logged at level 2 when they come from the SQL status and
		// at level 5 when they come from a JtsException.
		int remoteVolBlockId = 0; 
		JtsImgSrvr jtsIsrvr = null;
		boolean jtsCloseConFlag = false;
		
		String errorMsg = null;
		int errorCode = 0;
		int JtsCode = 0;
		String ISEncoding = CImageServer.ISEncoding;
		String source = null;
		
		try{
		
		// Names and paths are trimmed before validation, so the length rules below apply to the
		// trimmed text.
		if( volumeName != null )
			volumeName = volumeName.trim();
		
		if( volBlockPath != null )
			volBlockPath = volBlockPath.trim();

		
		// At least one of jtsCon or jtsAddress is needed to reach the server. Both being null is
		// rejected with -6001 before any connection is attempted.
		if( jtsCon == null && jtsAddress == null )
		{
			if( CImageServer.IsDebugLogEnabled )
			{
				CImageServer.writeImageServerDebugLog(cabname,"Connection_Details: <JtsCon>"+jtsCon+" </JtsCon> <JtsAddress> "+jtsAddress+" </JtsAddress> " +
						"<PortId> "+portId+" </PortId>. <HomeSite>"+homesite+"</HomeSite> " +
						".After NGOISCreateVolume_Input call , inside CreateVolume_MT . Volume Details : <VolumeName> "+volumeName+ 
						" </VolumeName> <VolBlockSize>"+volBlockSize+"</VolBlockSize> <VolBlockPath>"+volBlockPath+"</VolBlockPath> <RepType>"+repType+"</RepType> " +
						"<NewVolumeId>"+newVolumeId+"</NewVolumeId>");
			}
			errorCode = -6001;
			source = "CreateVolume_MT";
			errorMsg = "Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
			CPISGeneral.ErrorLog_MT(3 , errorCode , 
							   source , errorMsg , false , null);
			errorMsg = " CreateVolume_MT : " + errorMsg + " ";
			throw new JPISException(errorCode , errorMsg);
		}

		// portId is a short, so it can never exceed 65535. The effective check here is on negative
		// values.
		if(  (portId < 0 ) || ( portId > 65535 ) )
		{
			if( CImageServer.IsDebugLogEnabled )
			{
				CImageServer.writeImageServerDebugLog(cabname,"Connection_Details: <JtsCon>"+jtsCon+" </JtsCon> <JtsAddress> "+jtsAddress+" </JtsAddress> " +
						"<PortId> "+portId+" </PortId>. <HomeSite>"+homesite+"</HomeSite> " +
						".After NGOISCreateVolume_Input call , inside CreateVolume_MT . Volume Details : <VolumeName> "+volumeName+ 
						" </VolumeName> <VolBlockSize>"+volBlockSize+"</VolBlockSize> <VolBlockPath>"+volBlockPath+"</VolBlockPath> <RepType>"+repType+"</RepType> " +
						"<NewVolumeId>"+newVolumeId+"</NewVolumeId>");
			}
			errorCode = -6001;
			source = "CreateVolume_MT";
			errorMsg = "Invalid PortId specified.";
			CPISGeneral.ErrorLog_MT(3 , errorCode , 
							   source , errorMsg , false , null);
			errorMsg = " CreateVolume_MT : " + "Invalid PortId : "+portId+"specified";
			throw new JPISException(errorCode , errorMsg);
		}
		
		if(cabname == null )
		{
			if( CImageServer.IsDebugLogEnabled )
			{
				CImageServer.writeImageServerDebugLog(cabname,"Connection_Details: <JtsCon>"+jtsCon+" </JtsCon> <JtsAddress> "+jtsAddress+" </JtsAddress> " +
						"<PortId> "+portId+" </PortId>. <HomeSite>"+homesite+"</HomeSite> " +
						".After NGOISCreateVolume_Input call , inside CreateVolume_MT . Volume Details : <VolumeName> "+volumeName+ 
						" </VolumeName> <VolBlockSize>"+volBlockSize+"</VolBlockSize> <VolBlockPath>"+volBlockPath+"</VolBlockPath> <RepType>"+repType+"</RepType> " +
						"<NewVolumeId>"+newVolumeId+"</NewVolumeId>");
			}
			errorCode = -6001;
			source = "CreateVolume_MT";
			errorMsg = "Invalid cabinet name specified.";
			CPISGeneral.ErrorLog_MT(3 , errorCode , 
							   source , errorMsg , false , null);
			errorMsg = " CreateVolume_MT : " + "Invalid cabinetName : "+cabname+"specified";
			throw new JPISException(errorCode , errorMsg);
		}
		
		// homesite must be positive. Zero and negative site ids are rejected.
		if( homesite <= 0 )
		{
			if( CImageServer.IsDebugLogEnabled )
			{
				CImageServer.writeImageServerDebugLog(cabname,"Connection_Details: <JtsCon>"+jtsCon+" </JtsCon> <JtsAddress> "+jtsAddress+" </JtsAddress> " +
						"<PortId> "+portId+" </PortId>. <HomeSite>"+homesite+"</HomeSite> " +
						".After NGOISCreateVolume_Input call , inside CreateVolume_MT . Volume Details : <VolumeName> "+volumeName+ 
						" </VolumeName> <VolBlockSize>"+volBlockSize+"</VolBlockSize> <VolBlockPath>"+volBlockPath+"</VolBlockPath> <RepType>"+repType+"</RepType> " +
						"<NewVolumeId>"+newVolumeId+"</NewVolumeId>");
			}
			errorCode = -6001;
			source = "CreateVolume_MT";
			errorMsg = "Invalid HomeSite Specified";
			CPISGeneral.ErrorLog_MT(3 , errorCode , 
							   source , errorMsg , false , null);
			errorMsg = " CreateVolume_MT : " + "Invalid HomeSite : "+homesite+"specified";
			throw new JPISException(errorCode , errorMsg);
		}

		
		// The length is checked after trimming, so surrounding spaces do not count toward the
		// 34-character limit. A null name passes and is filled in by the server later.
		if( (volumeName != null) && ( volumeName.length() > 34 ) )
		{
			if( CImageServer.IsDebugLogEnabled )
			{
				CImageServer.writeImageServerDebugLog(cabname,"Connection_Details: <JtsCon>"+jtsCon+" </JtsCon> <JtsAddress> "+jtsAddress+" </JtsAddress> " +
						"<PortId> "+portId+" </PortId>. <HomeSite>"+homesite+"</HomeSite> " +
						".After NGOISCreateVolume_Input call , inside CreateVolume_MT . Volume Details : <VolumeName> "+volumeName+ 
						" </VolumeName> <VolBlockSize>"+volBlockSize+"</VolBlockSize> <VolBlockPath>"+volBlockPath+"</VolBlockPath> <RepType>"+repType+"</RepType> " +
						"<NewVolumeId>"+newVolumeId+"</NewVolumeId>");
			}
			errorCode = -6001;
			source = "CreateVolume_MT";
			errorMsg = "Invalid VolumeName Specified";
			CPISGeneral.ErrorLog_MT(3 , errorCode , 
							   source , errorMsg , false , null);
			errorMsg = " CreateVolume_MT : " + "Invalid VolumeName : "+volumeName+"specified";
			throw new JPISException(errorCode , errorMsg);
		}
		
		// Both ends are exclusive, so 1 through 2047 are accepted and 0 and 2048 are rejected.
		if( (volBlockSize <= 0 ) || ( volBlockSize>= 2048) )
		{
			if( CImageServer.IsDebugLogEnabled )
			{
				CImageServer.writeImageServerDebugLog(cabname,"Connection_Details: <JtsCon>"+jtsCon+" </JtsCon> <JtsAddress> "+jtsAddress+" </JtsAddress> " +
						"<PortId> "+portId+" </PortId>. <HomeSite>"+homesite+"</HomeSite> " +
						".After NGOISCreateVolume_Input call , inside CreateVolume_MT . Volume Details : <VolumeName> "+volumeName+ 
						" </VolumeName> <VolBlockSize>"+volBlockSize+"</VolBlockSize> <VolBlockPath>"+volBlockPath+"</VolBlockPath> <RepType>"+repType+"</RepType> " +
						"<NewVolumeId>"+newVolumeId+"</NewVolumeId>");
			}
			errorCode = -6001;
			source = "CreateVolume_MT";
			errorMsg = "Volume Block Size is beyond the limits. It should be greater than 0 and less than 2048";
			CPISGeneral.ErrorLog_MT(3 , errorCode , 
							   source , errorMsg , false , null);
			errorMsg = " CreateVolume_MT : " + "Invalid VolBlockSize : "+volBlockSize+"specified";
			throw new JPISException(errorCode , errorMsg);
		}
	
		// Only uppercase 'A' and 'L' are accepted. Lowercase letters are rejected.
		if(( repType != 'A') && ( repType !='L'))
		{
			if( CImageServer.IsDebugLogEnabled )
			{
				CImageServer.writeImageServerDebugLog(cabname,"Connection_Details: <JtsCon>"+jtsCon+" </JtsCon> <JtsAddress> "+jtsAddress+" </JtsAddress> " +
						"<PortId> "+portId+" </PortId>. <HomeSite>"+homesite+"</HomeSite> " +
						".After NGOISCreateVolume_Input call , inside CreateVolume_MT . Volume Details : <VolumeName> "+volumeName+ 
						" </VolumeName> <VolBlockSize>"+volBlockSize+"</VolBlockSize> <VolBlockPath>"+volBlockPath+"</VolBlockPath> <RepType>"+repType+"</RepType> " +
						"<NewVolumeId>"+newVolumeId+"</NewVolumeId>");
			}
			errorCode = -6001;
			source = "CreateVolume_MT";
			errorMsg = "Invalid ReplicateType Specified";
			CPISGeneral.ErrorLog_MT(3 , errorCode , 
							   source , errorMsg , false , null);
			errorMsg = " CreateVolume_MT : " + "Invalid RepType : "+repType+"specified";
			throw new JPISException(errorCode , errorMsg);
		}
		
			
		// newVolumeId receives the id assigned by NGOISCreateVolume. It is then needed for the
		// attribute lookup, the IO call, the rollback and finalising, so a null value is refused
		// up front.
		if(newVolumeId == null )
		{
			if( CImageServer.IsDebugLogEnabled )
			{
				CImageServer.writeImageServerDebugLog(cabname,"Connection_Details: <JtsCon>"+jtsCon+" </JtsCon> <JtsAddress> "+jtsAddress+" </JtsAddress> " +
						"<PortId> "+portId+" </PortId>. <HomeSite>"+homesite+"</HomeSite> " +
						".After NGOISCreateVolume_Input call , inside CreateVolume_MT . Volume Details : <VolumeName> "+volumeName+ 
						" </VolumeName> <VolBlockSize>"+volBlockSize+"</VolBlockSize> <VolBlockPath>"+volBlockPath+"</VolBlockPath> <RepType>"+repType+"</RepType> " +
						"<NewVolumeId>"+newVolumeId+"</NewVolumeId>");
			}
			errorCode = -6001;
			source = "CreateVolume_MT";
			errorMsg = "Invalid Output Parameter For NewVolumeId:NULL specified";
			CPISGeneral.ErrorLog_MT(3 , errorCode , 
							   source , errorMsg , false , null);
			errorMsg = " CreateVolume_MT :" + "Invalid Output Parameter For NewVolumeId: "+newVolumeId+"specified";
			throw new JPISException(errorCode , errorMsg);
		}
		// With JNDI enabled, the connection parameters come from CImageServer settings, and
		// jtsCon, jtsAddress and portId are used only for logging.
		if(CImageServer.IsJNDI)
		{
			try
			{
				jtsIsrvr = new JtsImgSrvr(ISEncoding);

				jtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory,
												CImageServer.ISLookupBean,CImageServer.ISUrlPackagePrefix,
												CImageServer.ISPartitionName);
				// jtsCloseConFlag is true only when this method opened the connection itself.
				// Every exit path checks it, so a connection passed in by the caller is never
				// closed here.
				jtsCloseConFlag = true;
			}
			catch(JtsException jtsexcep)
			{
				jtsIsrvr = null;
				JtsCode = jtsexcep.getErrorCode();
				if( CImageServer.IsDebugLogEnabled )
				{
					CImageServer.writeImageServerDebugLog(cabname,"Connection_Details: <JtsCon>"+jtsCon+" </JtsCon> <JtsAddress> "+jtsAddress+" </JtsAddress> " +
						"<PortId> "+portId+" </PortId>. <HomeSite>"+homesite+"</HomeSite> " +
						".After NGOISCreateVolume_Input call , inside CreateVolume_MT . Volume Details : <VolumeName> "+volumeName+   
						" </VolumeName> <VolBlockSize>"+volBlockSize+"</VolBlockSize> <VolBlockPath>"+volBlockPath+"</VolBlockPath> <RepType>"+repType+"</RepType> " +
						"<NewVolumeId>"+newVolumeId+"</NewVolumeId> . Cause  : CImageServer.IsJNDI is true -> "+jtsexcep+" Code: "+JtsCode);
				}
				CPISGeneral.ErrorLog_MT(5 , JtsCode , 
									   "CreateVolume_MT" , jtsexcep.errorMsg , false , null , jtsexcep );
				errorMsg = " CreateVolume_MT : "+jtsexcep.errorMsg;
				throw new JPISException(JtsCode , errorMsg);
			}
		}
		else
		{
			// Without JNDI, a null jtsCon means a new socket connection is opened to
			// jtsAddress:portId.
			if(jtsCon == null )
			{
				try
				{
					jtsIsrvr = new JtsImgSrvr(ISEncoding);
					jtsIsrvr.NGOConnectToServer(jtsAddress , portId , 0);
					jtsCloseConFlag = true;
				}
				catch(JtsException jtsexcep)
				{
					jtsIsrvr = null;
					JtsCode = jtsexcep.getErrorCode();
					if( CImageServer.IsDebugLogEnabled )
					{
						CImageServer.writeImageServerDebugLog(cabname,"Connection_Details: <JtsCon>"+jtsCon+" </JtsCon> <JtsAddress> "+jtsAddress+" </JtsAddress> " +
							"<PortId> "+portId+" </PortId>. <HomeSite>"+homesite+"</HomeSite> " +
							".After NGOISCreateVolume_Input call , inside CreateVolume_MT . Volume Details : <VolumeName> "+volumeName+ 
							" </VolumeName> <VolBlockSize>"+volBlockSize+"</VolBlockSize> <VolBlockPath>"+volBlockPath+"</VolBlockPath> <RepType>"+repType+"</RepType> " +
							"<NewVolumeId>"+newVolumeId+"</NewVolumeId> . Cause  : CImageServer.IsJNDI is false -> "+jtsexcep+" Code: "+JtsCode);
					}
					CPISGeneral.ErrorLog_MT(5 , JtsCode , 
										   "CreateVolume_MT" , jtsexcep.errorMsg , false , null , jtsexcep );
					errorMsg = " CreateVolume_MT : "+jtsexcep.errorMsg;
					throw new JPISException(JtsCode , errorMsg);
				}
			}
			else
			{
				// The caller's connection is wrapped rather than reopened, and ownership stays
				// with the caller.
				jtsIsrvr = new JtsImgSrvr(jtsCon, ISEncoding);
			}
		}
		
		//Check whether the home Site is With in the Cabinet And get its Remote Site Address And Port Id.
		
		JPDBString oRemoteSiteAdd = new JPDBString();
		JPDBShort oRemotePortId = new JPDBShort();
		JPDBInteger oSQLStat = new JPDBInteger();
		
		try{
			
			jtsIsrvr.NGOISCheckSite(cabname , homesite , oRemoteSiteAdd , oRemotePortId , oSQLStat);
		
			if(oSQLStat.value != 0) //Server Error.
			{
				if( CImageServer.IsDebugLogEnabled )
				{
					CImageServer.writeImageServerDebugLog(cabname,"Connection_Details: <JtsCon>"+jtsCon+" </JtsCon> <JtsAddress> "+jtsAddress+" </JtsAddress> " +
							"<PortId> "+portId+" </PortId>. <HomeSite>"+homesite+"</HomeSite> " +
							".After NGOISCreateVolume_Input call , inside CreateVolume_MT, JtsIsrvr.NGOISCheckSite failure . Volume Details : <VolumeName> "+volumeName+ 
							" </VolumeName> <VolBlockSize>"+volBlockSize+"</VolBlockSize> <VolBlockPath>"+volBlockPath+"</VolBlockPath> <RepType>"+repType+"</RepType> " +
							"<NewVolumeId>"+newVolumeId+"</NewVolumeId>");
				}
				CPISGeneral.ErrorLog_MT(2 , oSQLStat.value , 
									   "CreateVolume_MT" , oSQLStat.errorMsg , false , null);
				errorMsg = " CreateVolume_MT : "+oSQLStat.errorMsg;
				if(jtsCloseConFlag)//To Close The Imange Server Connection.
				jtsIsrvr.NGOCloseConnection();
				throw new JPISException(oSQLStat.value , errorMsg);
			}
		}
		catch(JtsException jtsexcep)
		{
			JtsCode = jtsexcep.getErrorCode();
			if( CImageServer.IsDebugLogEnabled )
			{
				CImageServer.writeImageServerDebugLog(cabname,"Connection_Details: <JtsCon>"+jtsCon+" </JtsCon> <JtsAddress> "+jtsAddress+" </JtsAddress> " +
					"<PortId> "+portId+" </PortId>. <HomeSite>"+homesite+"</HomeSite> " +
					".After NGOISCreateVolume_Input call , inside CreateVolume_MT, JtsIsrvr.NGOISCheckSite failure . Volume Details : <VolumeName> "+volumeName+ 
					" </VolumeName> <VolBlockSize>"+volBlockSize+"</VolBlockSize> <VolBlockPath>"+volBlockPath+"</VolBlockPath> <RepType>"+repType+"</RepType> " +
					"<NewVolumeId>"+newVolumeId+"</NewVolumeId> . Cause -> "+jtsexcep+" Code: "+JtsCode);
			}
			CPISGeneral.ErrorLog_MT(5 , JtsCode , "CreateVolume_MT" , 
								   jtsexcep.errorMsg , false , null , jtsexcep );
			errorMsg = " CreateVolume_MT : "+jtsexcep.errorMsg;
			if(jtsCloseConFlag)//To Close The Imange Server Connection.
			jtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode , errorMsg);
		}
	
//if volBlockPath is null then use the first label associated with the SMS.
	if( volBlockPath == null )
	{
		CSMSRqstr hRemoteSMS = new CSMSRqstr();
		try
		{
			// Connect to the remote SMS And Return a Handle.
			CPISIOInterface.ISConnectToRemoteSMS_MT(hRemoteSMS , 
										   oRemoteSiteAdd.value , oRemotePortId.value , false , null);
		}
		catch(JPISException e)
		{
			if(jtsCloseConFlag)//Close The Image server connection in Case of failure.
			jtsIsrvr.NGOCloseConnection();
			throw e;
		}
		
		JPDBShort NoOfLabels = new JPDBShort();
		Vector SMSLabelsList = new Vector();
		
		try
		{
		CPISIOInterface.ISGetSMSLabels(homesite , oRemoteSiteAdd.value , oRemotePortId.value , 
							  NoOfLabels , SMSLabelsList );
		}
		catch(JPISException ISExcep)
		{
			if( CImageServer.IsDebugLogEnabled )
			{
				CImageServer.writeImageServerDebugLog(cabname,"Connection_Details: <JtsCon>"+jtsCon+" </JtsCon> <JtsAddress> "+jtsAddress+" </JtsAddress> " +
						"<PortId> "+portId+" </PortId>. <HomeSite>"+homesite+"</HomeSite> " +
						".CPISIOInterface.ISGetSMSLabels failure . Volume Details : <VolumeName> "+volumeName+ 
						" </VolumeName> <VolBlockSize>"+volBlockSize+"</VolBlockSize> <VolBlockPath>"+volBlockPath+"</VolBlockPath> <RepType>"+repType+"</RepType> " +
						"<NewVolumeId>"+newVolumeId+"</NewVolumeId> . Cause -> "+ISExcep);
			}
			if(jtsCloseConFlag)//To Close The Imange Server Connection.
			jtsIsrvr.NGOCloseConnection();
			// On a label lookup failure the SMS handle is released here, because the normal
			// disconnect below is skipped when the exception is thrown.
			CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS , false , null );
			throw ISExcep;
		}
		
		//Disconnect From The Remote SMS.
		CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS, false , null);

	//IF NoOfLabels is 0 then no label Found Error.
	if(NoOfLabels.value == 0)
	{
		if( CImageServer.IsDebugLogEnabled )
		{
			CImageServer.writeImageServerDebugLog(cabname,"Connection_Details: <JtsCon>"+jtsCon+" </JtsCon> <JtsAddress> "+jtsAddress+" </JtsAddress> " +
					"<PortId> "+portId+" </PortId>. <HomeSite>"+homesite+"</HomeSite> " +
					". NoOfLabels.value = 0 . Volume Details : <VolumeName> "+volumeName+ 
					" </VolumeName> <VolBlockSize>"+volBlockSize+"</VolBlockSize> <VolBlockPath>"+volBlockPath+"</VolBlockPath> <RepType>"+repType+"</RepType> " +
					"<NewVolumeId>"+newVolumeId+"</NewVolumeId>");
		}
		errorCode = -6023;
		source = "CreateVolume_MT";
		errorMsg = "No labels found on SMS.";
		CPISGeneral.ErrorLog_MT(3 , errorCode , 
							   source , errorMsg , false , null);
		errorMsg = " CreateVolume_MT : " + "No labels found on SMS. ";
			if(jtsCloseConFlag)//To Close The Imange Server Connection.
			jtsIsrvr.NGOCloseConnection();
			throw new JPISException(errorCode , errorMsg);
		}
		
		// Pick the VolBlockPath From the first label on the Remote SMS.
		volBlockPath = "SMS:"+((SMSVolumeInfo)SMSLabelsList.elementAt(0)).label;
		
	}// for if (volBlockPath == null)
	else
	{
		//The volBlockPath must be 5 to 35 characters long and Start With "SMS:"
		if(((volBlockPath.length() > 35)  ||  (volBlockPath.length() <= 4 )) 
									|| (!volBlockPath.substring(0,4).equalsIgnoreCase("SMS:")))
		{
			if( CImageServer.IsDebugLogEnabled )
			{
				CImageServer.writeImageServerDebugLog(cabname,"Connection_Details: <JtsCon>"+jtsCon+" </JtsCon> <JtsAddress> "+jtsAddress+" </JtsAddress> " +
						"<PortId> "+portId+" </PortId>. <HomeSite>"+homesite+"</HomeSite> " +
						". Invalid VolBlockPath Specified. Volume Details : <VolumeName> "+volumeName+ 
						" </VolumeName> <VolBlockSize>"+volBlockSize+"</VolBlockSize> <VolBlockPath>"+volBlockPath+"</VolBlockPath> <RepType>"+repType+"</RepType> " +
						"<NewVolumeId>"+newVolumeId+"</NewVolumeId>");
			}
			errorCode = -6001;
			source = "CreateVolume_MT";
			errorMsg = "Invalid VolBlockPath Specified";
			CPISGeneral.ErrorLog_MT(3 , errorCode , 
							   source , errorMsg , false , null);
			errorMsg = " CreateVolume_MT : " + "Invalid VolBlockPath Specified ";
				if(jtsCloseConFlag)//To Close The Imange Server Connection.
				jtsIsrvr.NGOCloseConnection();
				throw new JPISException(errorCode , errorMsg);
		}
	}//End  else volBlockPath != null..
	
	
	//Call CreateVolume On DB Server INside try Catch
	
	oSQLStat = new JPDBInteger();
	JPDBString HomeAdd = new JPDBString();
	JPDBShort HomePort = new JPDBShort();
	JPDBShort oSMSType = new JPDBShort();
	
	try{
		
		// This call also returns the home address, port and SMS type. The IO interface call below
		// depends on these values, so they must not be replaced.
		jtsIsrvr.NGOISCreateVolume(cabname,homesite,volumeName,volBlockSize,volBlockPath,
							repType,newVolumeId,HomeAdd,HomePort,oSQLStat,oSMSType);
		
		// A nonzero SQL status counts as failure even when no exception is thrown. The same rule
		// applies after every server call in this method.
		if(oSQLStat.value != 0)
		{
			if( CImageServer.IsDebugLogEnabled )
			{
				CImageServer.writeImageServerDebugLog(cabname,"Connection_Details: <JtsCon>"+jtsCon+" </JtsCon> <JtsAddress> "+jtsAddress+" </JtsAddress> " +
						"<PortId> "+portId+" </PortId>. <HomeSite>"+homesite+"</HomeSite> " +
						". JtsIsrvr.NGOISCreateVolume failed. Volume Details : <VolumeName> "+volumeName+ 
						" </VolumeName> <VolBlockSize>"+volBlockSize+"</VolBlockSize> <VolBlockPath>"+volBlockPath+"</VolBlockPath> <RepType>"+repType+"</RepType> " +
						"<NewVolumeId>"+newVolumeId+"</NewVolumeId>");
			}
			CPISGeneral.ErrorLog_MT(2 , oSQLStat.value , 
								   "CreateVolume_MT" , oSQLStat.errorMsg , false , null);
			errorMsg = " CreateVolume_MT : "+oSQLStat.errorMsg;
			if(jtsCloseConFlag)//To Close The Imange Server Connection.
			jtsIsrvr.NGOCloseConnection();
			throw new JPISException(oSQLStat.value , errorMsg);
		}
	} // try ends.
	catch(JtsException Excep)  //Server Exception.
	{
		JtsCode = Excep.getErrorCode();
		if( CImageServer.IsDebugLogEnabled )
		{
			CImageServer.writeImageServerDebugLog(cabname,"Connection_Details: <JtsCon>"+jtsCon+" </JtsCon> <JtsAddress> "+jtsAddress+" </JtsAddress> " +
					"<PortId> "+portId+" </PortId>. <HomeSite>"+homesite+"</HomeSite> " +
					". JtsIsrvr.NGOISCreateVolume failed. Volume Details : <VolumeName> "+volumeName+ 
					" </VolumeName> <VolBlockSize>"+volBlockSize+"</VolBlockSize> <VolBlockPath>"+volBlockPath+"</VolBlockPath> <RepType>"+repType+"</RepType> " +
					"<NewVolumeId>"+newVolumeId+"</NewVolumeId> . Cause  : "+Excep);
		}
		CPISGeneral.ErrorLog_MT(5 , JtsCode , 
				    "CreateVolume_MT" , Excep.errorMsg , false , null , Excep);
		errorMsg = " CreateVolume_MT : "+Excep.errorMsg;
		if(jtsCloseConFlag)//To Close The Imange Server Connection.
		jtsIsrvr.NGOCloseConnection();
		throw new JPISException(JtsCode , errorMsg);
	}
	
	
	// Without a user defined volume name, read the name given by the server
	// from the volume attributes and pass it on to the IOInterface.
	
	JPISRecoverVolBlock oBlockRecInfo = new JPISRecoverVolBlock();
	JPDBString oSiteName = new JPDBString();
	JPDBShort oHomeSite = new JPDBShort();
	JPDBString oVolumeName = new JPDBString();
	JPDBShort oVolBlockSize = new JPDBShort();
	JPDBChar oRepType = new JPDBChar();
	JPDBString oVolBlockPath = new JPDBString();
	
	if(volumeName == null || volumeName.length() == 0)
	{
		try
		{
			// The server assigns a name when none was given. It is read back by the new volume id
			// so that the IO interface receives a real name instead of null or an empty string.
			jtsIsrvr.NGOISGetVolumeAttributes(cabname,newVolumeId.value, 
			 		 oHomeSite, 
					 oSiteName,
					 oVolumeName,
					 oVolBlockSize,
					 oRepType,
					 oVolBlockPath,
					 oSQLStat);
			if(oSQLStat.value != 0)
			{
				if( CImageServer.IsDebugLogEnabled )
				{
					CImageServer.writeImageServerDebugLog(cabname,"Connection_Details: <JtsCon>"+jtsCon+" </JtsCon> <JtsAddress> "+jtsAddress+" </JtsAddress> " +
							"<PortId> "+portId+" </PortId>. <HomeSite>"+homesite+"</HomeSite> " +
							". JtsIsrvr.NGOISGetVolumeAttributes failed. Volume Details : <VolumeName> "+volumeName+ 
							" </VolumeName> <VolBlockSize>"+volBlockSize+"</VolBlockSize> <VolBlockPath>"+volBlockPath+"</VolBlockPath> <RepType>"+repType+"</RepType> " +
							"<NewVolumeId>"+newVolumeId+"</NewVolumeId>");
				}
				CPISGeneral.ErrorLog_MT(2 , oSQLStat.value , 
									   "CreateVolume_MT" , oSQLStat.errorMsg , false , null);
				errorMsg = " CreateVolume_MT : "+oSQLStat.errorMsg;
				if(jtsCloseConFlag)//To Close The Imange Server Connection.
				jtsIsrvr.NGOCloseConnection();
				throw new JPISException(oSQLStat.value , errorMsg);
			}
			
			// From here on volumeName holds the server-assigned name. The block record built
			// below, and any later log lines, use that name.
			volumeName = oVolumeName.value;
		}
		catch(JtsException Excep)
		{
			JtsCode = Excep.getErrorCode();
			if( CImageServer.IsDebugLogEnabled )
			{
				CImageServer.writeImageServerDebugLog(cabname,"Connection_Details: <JtsCon>"+jtsCon+" </JtsCon> <JtsAddress> "+jtsAddress+" </JtsAddress> " +
						"<PortId> "+portId+" </PortId>. <HomeSite>"+homesite+"</HomeSite> " +
						". JtsIsrvr.NGOISGetVolumeAttributes failed. Volume Details : <VolumeName> "+volumeName+ 
						" </VolumeName> <VolBlockSize>"+volBlockSize+"</VolBlockSize> <VolBlockPath>"+volBlockPath+"</VolBlockPath> <RepType>"+repType+"</RepType> " +
						"<NewVolumeId>"+newVolumeId+"</NewVolumeId>. Cause : "+Excep+"Code: "+JtsCode);
			}
			CPISGeneral.ErrorLog_MT(5 , JtsCode , 
				    "CreateVolume_MT" , Excep.errorMsg , false , null , Excep);
			errorMsg = " CreateVolume_MT : "+Excep.errorMsg;
			if(jtsCloseConFlag)//To Close The Imange Server Connection.
			jtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode , errorMsg);
		} // JtsException Catch Statement Ends.
	}// If Ends.
	
	// The default volume path and the block path are both set to the same resolved volBlockPath.
	oBlockRecInfo.m_sHomeSite = homesite;
	oBlockRecInfo.m_strDefVolumePath = volBlockPath;
	oBlockRecInfo.m_strVolumeName = volumeName;
	oBlockRecInfo.m_sVolBlockSize = volBlockSize;
	oBlockRecInfo.m_cReplicateType = repType;
	oBlockRecInfo.m_strVolBlockPath = volBlockPath;
	
	
	//Create the volume through the IOInterface.
	//If The Call Returns Exception Then Drop The Volume Id by calling NGOISDeleteVolumeFromDB()
	
	String Version = "4.0";

	// Creating the volume through the IO interface is the only step after the database row exists
	// that triggers a rollback. If it fails, the volume id is dropped with NGOISDeleteVolumeFromDB
	// before the original exception is rethrown. That way the cabinet is not left holding a volume
	// that has no storage behind it.
	try{
	    CPISIOInterface.ISCreateVolume_MT(oBlockRecInfo, newVolumeId.value,
											HomeAdd.value, HomePort.value , 
					Version, cabname , oSMSType.value , jtsIsrvr , 'N' );
	}
	catch(JPISException ISExcep)
	{
		if( CImageServer.IsDebugLogEnabled )
		{
			CImageServer.writeImageServerDebugLog(cabname,"Connection_Details: <JtsCon>"+jtsCon+" </JtsCon> <JtsAddress> "+jtsAddress+" </JtsAddress> " +
					"<PortId> "+portId+" </PortId>. <HomeSite>"+homesite+"</HomeSite> " +
					". CPISIOInterface.ISCreateVolume_MT failed. Volume Details : <VolumeName> "+volumeName+ 
					" </VolumeName> <VolBlockSize>"+volBlockSize+"</VolBlockSize> <VolBlockPath>"+volBlockPath+"</VolBlockPath> <RepType>"+repType+"</RepType> " +
					"<NewVolumeId>"+newVolumeId+"</NewVolumeId>");
		}
		CPISGeneral.ErrorLog_MT(1 , ISExcep.m_nError , 
							"CreateVolume_MT/ISCreateVolume_MT" , ISExcep.m_strMsg , false , null,ISExcep);
		try{

//Drop The Volume Id by calling NGOISDeleteVolumeFromDB()
			jtsIsrvr.NGOISDeleteVolumeFromDB(cabname,newVolumeId.value,oSQLStat);
	        // If the rollback itself fails, its SQL error is thrown in place of the original IO
	        // exception.
	        if(oSQLStat.value != 0)
			{
				if( CImageServer.IsDebugLogEnabled )
				{
					CImageServer.writeImageServerDebugLog(cabname,"Connection_Details: <JtsCon>"+jtsCon+" </JtsCon> <JtsAddress> "+jtsAddress+" </JtsAddress> " +
							"<PortId> "+portId+" </PortId>. <HomeSite>"+homesite+"</HomeSite> " +
							". CPISIOInterface.ISCreateVolume_MT and JtsIsrvr.NGOISDeleteVolumeFromDB failed. Volume Details : <VolumeName> "+volumeName+ 
							" </VolumeName> <VolBlockSize>"+volBlockSize+"</VolBlockSize> <VolBlockPath>"+volBlockPath+"</VolBlockPath> <RepType>"+repType+"</RepType> " +
							"<NewVolumeId>"+newVolumeId+"</NewVolumeId>");
				}
				CPISGeneral.ErrorLog_MT(2 , oSQLStat.value , 
									   "CreateVolume_MT" , oSQLStat.errorMsg , false , null);
				errorMsg = " CreateVolume_MT : "+oSQLStat.errorMsg;
				if(jtsCloseConFlag)//To Close The Imange Server Connection.
				jtsIsrvr.NGOCloseConnection();
				throw new JPISException(oSQLStat.value , errorMsg);
			}
		}
		catch(JtsException Excep)  //Server Exception.
		{
			JtsCode = Excep.getErrorCode();
			if( CImageServer.IsDebugLogEnabled )
			{
				CImageServer.writeImageServerDebugLog(cabname,"Connection_Details: <JtsCon>"+jtsCon+" </JtsCon> <JtsAddress> "+jtsAddress+" </JtsAddress> " +
						"<PortId> "+portId+" </PortId>. <HomeSite>"+homesite+"</HomeSite> " +
						". CPISIOInterface.ISCreateVolume_MT and JtsIsrvr.NGOISDeleteVolumeFromDB failed. Volume Details : <VolumeName> "+volumeName+ 
						" </VolumeName> <VolBlockSize>"+volBlockSize+"</VolBlockSize> <VolBlockPath>"+volBlockPath+"</VolBlockPath> <RepType>"+repType+"</RepType> " +
						"<NewVolumeId>"+newVolumeId+"</NewVolumeId>  Cause : "+Excep+"Code: "+JtsCode);
			}
			CPISGeneral.ErrorLog_MT(5 , JtsCode , 
					    "CreateVolume_MT" , Excep.errorMsg , false , null , Excep);
			errorMsg = " CreateVolume_MT : "+Excep.errorMsg;
			if(jtsCloseConFlag)//To Close The Imange Server Connection.
			jtsIsrvr.NGOCloseConnection();
			throw new JPISException(JtsCode , errorMsg);
		}
		//Close The Connection.
		if(jtsCloseConFlag)//To Close The Imange Server Connection.
		jtsIsrvr.NGOCloseConnection();
		
		throw ISExcep;
	}
		
	// Finalising comes only after the IO interface has created the volume. The database record is
	// therefore committed only once the storage side exists, and a failure here leaves the record
	// unfinalised rather than rolled back.
	try{
		jtsIsrvr.NGOISFinaliseVolume(cabname,newVolumeId.value,oSQLStat);
	
		if(oSQLStat.value != 0)
		{
			if( CImageServer.IsDebugLogEnabled )
			{
				CImageServer.writeImageServerDebugLog(cabname,"Connection_Details: <JtsCon>"+jtsCon+" </JtsCon> <JtsAddress> "+jtsAddress+" </JtsAddress> " +
						"<PortId> "+portId+" </PortId>. <HomeSite>"+homesite+"</HomeSite> " +
						". JtsIsrvr.NGOISFinaliseVolume failed. Volume Details : <VolumeName> "+volumeName+ 
						" </VolumeName> <VolBlockSize>"+volBlockSize+"</VolBlockSize> <VolBlockPath>"+volBlockPath+"</VolBlockPath> <RepType>"+repType+"</RepType> " +
						"<NewVolumeId>"+newVolumeId+"</NewVolumeId>");
			}
			CPISGeneral.ErrorLog_MT(2 , oSQLStat.value , 
								   "CreateVolume_MT" , oSQLStat.errorMsg , false , null);
			errorMsg = " CreateVolume_MT : "+oSQLStat.errorMsg;
			if(jtsCloseConFlag)//To Close The Imange Server Connection.
			jtsIsrvr.NGOCloseConnection();
			throw new JPISException(oSQLStat.value , errorMsg);
		}
	}
	catch(JtsException Excep)  //Server Exception.
	{
		JtsCode = Excep.getErrorCode();
		if( CImageServer.IsDebugLogEnabled )
		{
			CImageServer.writeImageServerDebugLog(cabname,"Connection_Details: <JtsCon>"+jtsCon+" </JtsCon> <JtsAddress> "+jtsAddress+" </JtsAddress> " +
					"<PortId> "+portId+" </PortId>. <HomeSite>"+homesite+"</HomeSite> " +
					". JtsIsrvr.NGOISFinaliseVolume failed. Volume Details : <VolumeName> "+volumeName+ 
					" </VolumeName> <VolBlockSize>"+volBlockSize+"</VolBlockSize> <VolBlockPath>"+volBlockPath+"</VolBlockPath> <RepType>"+repType+"</RepType> " +
					"<NewVolumeId>"+newVolumeId+"</NewVolumeId> . Cause : "+Excep+"Code: "+JtsCode);
		}
		CPISGeneral.ErrorLog_MT(5 , JtsCode , 
				    "CreateVolume_MT" , Excep.errorMsg , false , null , Excep);
		errorMsg = " CreateVolume_MT : "+Excep.errorMsg;
		if(jtsCloseConFlag)//To Close The Imange Server Connection.
		jtsIsrvr.NGOCloseConnection();
		throw new JPISException(JtsCode , errorMsg);
	}
	
//Close the Image Server Connection.

	if(jtsCloseConFlag)//To Close The Imange Server Connection.
	   jtsIsrvr.NGOCloseConnection();
//Return
	return ;
	}//try
	
	catch(Exception e)
	{
		// Any other exception or error is logged and rethrown as a JPISException with code -1000,
		// after the owned connection is closed.
		JtsCode = -1000;
		CPISGeneral.ErrorLog_MT(-1000 , JtsCode , 
			    "CreateVolume_MT/Exception" , e.getMessage() , false , null , e );
		errorMsg = "CreateVolume_MT/Exception : "+e.getMessage();
		if(jtsCloseConFlag)//To Close The Imange Server Connection.
		jtsIsrvr.NGOCloseConnection();
		throw new JPISException(JtsCode , errorMsg);
	}
	catch(Error err)
	{
		JtsCode = -1000;
		CPISGeneral.ErrorLog_MT(-1000 , JtsCode , 
				    "CreateVolume_MT/Error" , err.getMessage() , false , null , err );
		errorMsg = "CreateVolume_MT/Error : "+err.getMessage();
		if(jtsCloseConFlag)//To Close The Imange Server Connection.
		jtsIsrvr.NGOCloseConnection();
		throw new JPISException(JtsCode , errorMsg);
	}
}
} // for the Class
