package ISPack;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;

import Jdts.Client.JtsConnection;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;

import NSMS.CSMSRqstr;

/**
 * Volume changes are applied to the Transaction Server database first and then to the I/O Server.
 * If the I/O step fails, the database change is rolled back.
 */
public class CPISVolumeTxn implements JPISErrors, JPISConstants
{

/**
*Call this function to rename a Volume of cabinet in a Image server. To call this function you
* should create a connection to Image server and pass the connection handle or Image server connection parameter.
* A connection opened by this function is closed after function execution.
*
* @param JtsCon - Connection handle to connect to the Image server.
* @param JtsAddress - Image server host address.
* @param PortId - Image server port.
* @param cabinetName - cabinet name to query the volume name.
* @param VolumeId - volume id for which we are changing the name.
* @param NewVolumeName - new Volume Name of the volume.
* @throws JPISException - Throws JPISException in case of error.
*/
public static void RenameVolume_MT(JtsConnection JtsCon, String JtsAddress,
									short PortId, String cabinetName, short VolumeId, String NewVolumeName)
throws JPISException
{


	JtsImgSrvr JtsIsrvr = null;
	boolean JtsCloseConFlag = false;
	String  message = null;
	String ISEncoding = CImageServer.ISEncoding;

	try
	{

		// A connection handle or a host address must be given. This check also runs in JNDI mode,
		// where neither value is used.
		if (JtsCon == null && JtsAddress == null)
		{
				CPISGeneral.ErrorLog_MT(3, -6001,
					   "RenameVolume_MT",
					   "Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
					   false, null);
				message = "RenameVolume_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
				throw new JPISException(-6001, message);
		}
		// PortId is a short, so it can never exceed 65535. Only negative values fail this test.
		if (PortId < 0 || PortId > 65535)
		{
				CPISGeneral.ErrorLog_MT(3, -6001,
					   "RenameVolume_MT",
					   "Invalid PortId specified for Transaction Server.", false, null);
					message = "RenameVolume_MT: Invalid PortId : " + PortId + " specified for Transaction Server.";
					throw new JPISException(-6001, message);
		}
		// A null cabinet name is rejected. An empty name passes the check.
		if (cabinetName == null)
		{
			CPISGeneral.ErrorLog_MT(3, -6001,
					   "RenameVolume_MT",
					   "Invalid cabinet name specified.", false, null);
					message = "RenameVolume_MT : Invalid Cabinet Name : " + cabinetName + " specified.";
					throw new JPISException(-6001, message);
		}
		// Volume ids must be positive. Zero and negative values are rejected.
		if (VolumeId <=0)
		{
			CPISGeneral.ErrorLog_MT(3, -6001,
					   "RenameVolume_MT",
					   "Invalid VolumeId specified.", false, null);
					message = "RenameVolume_MT : Invalid VolumeId : " + VolumeId + " specified.";
					throw new JPISException(-6001, message);
		}
		// The new name must be non-null and at most 34 characters. For example, 34 characters pass
		// and 35 fail. An empty string passes.
		if (NewVolumeName == null || NewVolumeName.length() > 34)
		{
				CPISGeneral.ErrorLog_MT(3, -6001,
					   "RenameVolume_MT",
					   "Invalid VolumeName specified.", false, null);
				message = "RenameVolume_MT: Invalid VolumeName : " + NewVolumeName + " specified.";
			throw new JPISException(-6001, message);
		}
		if(CImageServer.IsJNDI)
		{
				try
				{

					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL,
					CImageServer.ISJndiContextFactory,CImageServer.ISLookupBean,
					CImageServer.ISUrlPackagePrefix,CImageServer.ISPartitionName);
					// The flag is set only after this method opens its own connection. Every exit
					// path closes the connection only when the flag is true, so a connection
					// passed in by the caller stays open.
					JtsCloseConFlag = true;
				}
				catch (JtsException JtsExcep)
			{
				// The connection is left null so nothing later tries to use or close a half-opened
				// connection.
				JtsIsrvr = null;

				int JtsCode = JtsExcep.getErrorCode();
				CPISGeneral.ErrorLog_MT(5, JtsCode,
						   "RenameVolume_MT/NGOConnectToServer",
						   JtsExcep.errorMsg, false , null,JtsExcep);
				message="RenameVolume_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
				throw new JPISException(JtsCode, message);
			}


	}
	else  // Connection is not through JNDI
	{

		// Create a new socket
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
				CPISGeneral.ErrorLog_MT(5, JtsCode,
						   "RenameVolume_MT/NGOConnectToServer",
						   JtsExcep.errorMsg, false , null,JtsExcep);
				message="RenameVolume_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
				throw new JPISException(JtsCode, message);
			}
		} // end of if socket Handle is null
		else
		{
			// Socket handle is not null. So simply use it for socket connection.

			JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);

		}
	}  //// End of NO JNDI

	// These holders are output parameters that NGOISRenameVolume fills in. The later steps read
	// their value fields.
	JPDBInteger oSQLStat    = new JPDBInteger();
	JPDBShort   HomeSite    = new JPDBShort();
	JPDBString  VolumeName = new JPDBString();

	JPDBString  HomeSiteAdd = new JPDBString();
	JPDBShort		HomePort			= new JPDBShort();
	JPDBInteger CurrVolBlock = new JPDBInteger();
	JPDBString CurrVolBlockPath = new JPDBString();
	JPDBShort   oSMSType    = new JPDBShort();
	JPDBString  oneFormat = new JPDBString();

	// The database is updated before the I/O Server, so the first call also returns the old name
	// in VolumeName. The rollback below depends on that old name if the I/O rename fails.
	try
	{
		// First update the Volume Name in TS database
		JtsIsrvr.NGOISRenameVolume(cabinetName,VolumeId, NewVolumeName,CurrVolBlock,CurrVolBlockPath,
		VolumeName, HomeSite, HomeSiteAdd, HomePort, oSQLStat,oSMSType,oneFormat);
		// Check for the error condition
		if(oSQLStat.value != 0)
		{

			CPISGeneral.ErrorLog_MT(2, oSQLStat.value,
					"RenameVolume_MT/NGOISRenameVolume",
					oSQLStat.errorMsg,
					false, null);
			message = "RenameVolume_MT/NGOISRenameVolume: " + oSQLStat.errorMsg;
			if(JtsCloseConFlag)
			{
				JtsIsrvr.NGOCloseConnection();
			}

			throw new JPISException(oSQLStat.value, message);
		}
	}//End Of try
	catch (JtsException Excep)
	{
		int JtsCode = Excep.getErrorCode();
		message = "RenameVolume_MT/NGOISRenameVolume : " + Excep.errorMsg;
		// Log The ERROR
		CPISGeneral.ErrorLog_MT(5, JtsCode,
			   "RenameVolume_MT/NGOISRenameVolume",
			   message, false, null,Excep	);
		if(JtsCloseConFlag)
		{
			JtsIsrvr.NGOCloseConnection();
		}

		throw new JPISException(JtsCode, message);
	} // End of Catch


        //Connect to the Remote SMS Server if available
	CSMSRqstr  handleToSMS = null;
	String Version = "4.0";
	// A type of 1 means a remote SMS is used. It connects to the HomeSiteAdd and HomePort that the
	// database call just returned, so this must stay after that call.
	if(oSMSType.value == 1)
	{
		// Connect to the SMS Server
		try
		{
			handleToSMS = new CSMSRqstr();
			// If this connect fails, the database already holds the new name and the exception is
			// rethrown without restoring it.
			CPISIOInterface.ISConnectToRemoteSMS_MT(handleToSMS, HomeSiteAdd.value, HomePort.value, false, null);
	 	}
		catch(JPISException e)
		{
			if(JtsCloseConFlag)
			{
					JtsIsrvr.NGOCloseConnection();
			}
			// Throw the caught exception.
			throw e;
		}
	}


	// The I/O Server rename runs only when oneFormat comes back as "N". For any other value, only
	// the database rename is done and no rollback path exists.
	if(oneFormat.value.equals("N"))
	{
		try
		{
			// Rename the volume on the I/O Server
			CPISIOInterface.ISRenameVolume_MT(VolumeId,CurrVolBlock.value, HomeSite.value,
			CurrVolBlockPath.value,HomeSiteAdd.value, HomePort.value,
			NewVolumeName,handleToSMS, Version,cabinetName,oSMSType.value, JtsIsrvr,oneFormat.value);
		}
		catch (JPISException ISExcep)
		{
			try
			{
				// Restore the old Volume Name in TS database
				JtsIsrvr.NGOISRenameVolume(cabinetName,VolumeId,VolumeName.value,CurrVolBlock,
				CurrVolBlockPath, VolumeName,HomeSite, HomeSiteAdd, HomePort, oSQLStat, oneFormat);
				if(oSQLStat.value != 0)
				{
						CPISGeneral.ErrorLog_MT(2, oSQLStat.value,
						"RenameVolume_MT-> SQLRenameVolume failed after IO->Again change the VolumeName/NGOISRenameVolume",
						oSQLStat.errorMsg,
						false, null);
						message = "RenameVolume_MT-> SQLRenameVolume failed after IO->Again change the VolumeName/NGOISRenameVolume : " + oSQLStat.errorMsg;
						if(JtsCloseConFlag)
						{
							JtsIsrvr.NGOCloseConnection();
						}
						if(handleToSMS != null)
						{
							CPISIOInterface.ISDisconnectFromRemoteSMS_MT(handleToSMS, false, null);
						}

						throw new JPISException(oSQLStat.value, message);
				}
			}
			catch (JtsException Excep)
			{	


				int JtsCode = Excep.getErrorCode();
				message = "RenameVolume_MT/NGOISRenameVolume : " + Excep.errorMsg;
						// Log The ERROR
				CPISGeneral.ErrorLog_MT(5, JtsCode,
				  "RenameVolume_MT-> SQLRenameVolume status after IO->Again change the VolumeName to the old one/NGOISRenameVolume ",
					message, false, null,Excep	);
				if(JtsCloseConFlag)
				{
					JtsIsrvr.NGOCloseConnection();
				}
				if(handleToSMS != null)
				{
					CPISIOInterface.ISDisconnectFromRemoteSMS_MT(  handleToSMS,false,null);
				}
				throw new JPISException(JtsCode, message);
			}// end of try
			// The rollback worked, so the resources are released and the original I/O Server error
			// is rethrown to the caller.
			if(JtsCloseConFlag)
			{
				JtsIsrvr.NGOCloseConnection();
			}
			if(handleToSMS != null)
			{
				CPISIOInterface.ISDisconnectFromRemoteSMS_MT(  handleToSMS,false,null);
			}

			// Just throw the catched exception.
			throw ISExcep;
		}
	}
	// On success, release this method's own connection and any SMS connection opened above.
	if(JtsCloseConFlag)
	{
		JtsIsrvr.NGOCloseConnection();
	}
	if(handleToSMS != null)
	{
		CPISIOInterface.ISDisconnectFromRemoteSMS_MT(  handleToSMS,false,null);
	}
}	catch(Exception e)
		{
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode,
						   "RenameVolume_MT/Exception",
						   e.getMessage(), false, null,e);
			message="RenameVolume_MT/Exception : " + e.getMessage();
			if(JtsCloseConFlag)
			{
				JtsIsrvr.NGOCloseConnection();
			}

			throw new JPISException(JtsCode, message);
		}
	catch(Error er)
		{
			int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode,
						   "RenameVolume_MT/Error",
						   er.getMessage(), false, null,er);
			message="RenameVolume_MT/Error : " + er.getMessage();
			if(JtsCloseConFlag)
			{
				JtsIsrvr.NGOCloseConnection();
			}

			throw new JPISException(JtsCode, message);
		}


} // End of RenameVolume_MT
/**
*Call this function to change the block size of a Volume of cabinet in a Image server. To call this function you
* should create a connection to Image server and pass the connection handle or Image server connection parameter.
* A connection opened by this function is closed after function execution.
*
* @param JtsCon - Connection handle to connect to the Image server.
* @param JtsAddress - Image server host address.
* @param PortId - Image server port.
* @param cabinetName - cabinet name to query the volume.
* @param VolumeId - volume id for which we are changing the block size.
* @param NewVolBlockSize - new Volume Block Size of the volume.
* @throws JPISException - Throws JPISException in case of error.
*/
public static void ChangeVolBlockSize_MT(JtsConnection JtsCon, String JtsAddress,
     short PortId, String cabinetName, short VolumeId, short NewVolBlockSize)
   throws JPISException
{


	JtsImgSrvr JtsIsrvr	  = null;
	boolean JtsCloseConFlag		  = false;
	String  message	= null;
    // The SMS handle is declared outside the try, but the outer catch handlers never disconnect
    // it.
    CSMSRqstr handleToSMS = null;
	String ISEncoding = CImageServer.ISEncoding;
	try
	{
		if (JtsCon == null && JtsAddress == null)
		{
			CPISGeneral.ErrorLog_MT(3, -6001,
				   "ChangeVolBlockSize_MT",
				   "Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
				   false, null);
			message = "ChangeVolBlockSize_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
			throw new JPISException(-6001, message);
		}
		if (PortId < 0 || PortId > 65535 )
		{
			CPISGeneral.ErrorLog_MT(3, -6001, "ChangeVolBlockSize_MT",
			"Invalid PortId specified for Transaction Server.", false, null);
			message = "ChangeVolBlockSize_MT: Invalid PortId : " + PortId + " specified for Transaction Server.";
			throw new JPISException(-6001, message);
		}
		if (cabinetName == null)
		{
			CPISGeneral.ErrorLog_MT(3, -6001,"ChangeVolBlockSize_MT",
			"Invalid cabinet name specified.", false, null);
			message = "ChangeVolBlockSize_MT : Invalid Cabinet Name : " + cabinetName + " specified.";
			throw new JPISException(-6001, message);
		}
		if (VolumeId <=0)
		{
			CPISGeneral.ErrorLog_MT(3, -6001,
			"ChangeVolBlockSize_MT", "Invalid VolumeId specified.", false, null);
			message = "ChangeVolBlockSize_MT : Invalid VolumeId : " + VolumeId + " specified.";
			throw new JPISException(-6001, message);
		}
		// The block size must be between 1 and 2047. For example, 2047 is accepted and 2048 is
		// rejected.
		if (NewVolBlockSize <=0 || NewVolBlockSize >= 2048)
		{
			CPISGeneral.ErrorLog_MT(3, -6001,
			"ChangeVolBlockSize_MT", "Volume Block Size is beyond the limits. It should be greater than 0 and less than : " + NewVolBlockSize + " specified.", false, null);
			message = "ChangeVolBlockSize_MT : Invalid Volume Block Size : " + NewVolBlockSize + " specified.";
			throw new JPISException(-6001, message);
		}

		if(CImageServer.IsJNDI)
		{
			try
			{
				JtsIsrvr = new JtsImgSrvr(ISEncoding);
				JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL,
				CImageServer.ISJndiContextFactory,CImageServer.ISLookupBean,
				CImageServer.ISUrlPackagePrefix,CImageServer.ISPartitionName);
				JtsCloseConFlag = true;
			}
			catch (JtsException JtsExcep)
			{
				JtsIsrvr = null;
				int JtsCode = JtsExcep.getErrorCode();
				CPISGeneral.ErrorLog_MT(5, JtsCode,
						   "ChangeVolBlockSize_MT/NGOConnectToServer",
						   JtsExcep.errorMsg, false , null,JtsExcep);
				message="ChangeVolBlockSize_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
				throw new JPISException(JtsCode, message);
			}
		}
		else
		{
			// Create a new socket when no connection handle is passed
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
					CPISGeneral.ErrorLog_MT(5, JtsCode,
						   "ChangeVolBlockSize_MT/NGOConnectToServer",
						   JtsExcep.errorMsg, false , null,JtsExcep);
					message="ChangeVolBlockSize_MT/NGOConnectToServer : " + JtsExcep.errorMsg;
					throw new JPISException(JtsCode, message);
				}
			} // end of if socket Handle is null
			else
			{
				// Socket handle is not null. So simply use it for socket connection.
				JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
			}
		}  //// End of NO JNDI

		JPDBInteger oSQLStat    = new JPDBInteger();
		JPDBShort   HomeSite    = new JPDBShort();
		JPDBShort   VolBlockSize	= new JPDBShort();

		JPDBString  HomeSiteAdd = new JPDBString();
		JPDBShort		HomePort			= new JPDBShort();
		JPDBString CurrVolBlockPath = new JPDBString();
		JPDBInteger CurrVolBlock = new JPDBInteger();
		JPDBShort oSMSType = new JPDBShort();
		try
		{

			// First update the Volume Block Size in TS database and read volume identification
			JtsIsrvr.NGOISChangeVolBlockSize(cabinetName, VolumeId,
					NewVolBlockSize,1,CurrVolBlock, CurrVolBlockPath,VolBlockSize, HomeSite,
					HomeSiteAdd, HomePort, oSQLStat, oSMSType);
			// Check for the error condition
			if(oSQLStat.value != 0)
			{
				CPISGeneral.ErrorLog_MT(2, oSQLStat.value,
							"ChangeVolBlockSize_MT/NGOISChangeVolBlockSize",
							oSQLStat.errorMsg, false, null);
				message = "ChangeVolBlockSize_MT/NGOISChangeVolBlockSize: " + oSQLStat.errorMsg;
				if(JtsCloseConFlag)
				{
					JtsIsrvr.NGOCloseConnection();
				}
				throw new JPISException(oSQLStat.value, message);
			}
		} //End Of try
		catch (JtsException Excep)
		{
				int JtsCode = Excep.getErrorCode();
				message = "ChangeVolBlockSize_MT/NGOISChangeVolBlockSize: " + Excep.errorMsg;

					// Log The ERROR
				CPISGeneral.ErrorLog_MT(5, JtsCode,
					   "ChangeVolBlockSize_MT/NGOISChangeVolBlockSize",
					   message, false, null,Excep);
					if(JtsCloseConFlag)
					{
						JtsIsrvr.NGOCloseConnection();
					}

					throw new JPISException(JtsCode, message);
		} // End of Catch

		// This version string is passed through to the I/O Server calls.
		String Version = "4.0";
		if(oSMSType.value == 1)
		{
			// Connect to the SMS Server
			try
			{
				 handleToSMS = new CSMSRqstr();
        		// A failed SMS connect leaves the new block size in the database without a
        		// rollback.
        		CPISIOInterface.ISConnectToRemoteSMS_MT(handleToSMS, HomeSiteAdd.value, HomePort.value, false, null);
			}
			catch(JPISException e)
			{
				if(JtsCloseConFlag)
				{
					JtsIsrvr.NGOCloseConnection();
				}
				// Throw the caught exception.
				throw e;
			}

		}
		try
		{
	      	// Change the block size on the I/O Server
			CPISIOInterface.ISChangeVolBlockSize_MT(VolumeId, CurrVolBlock.value,
    				HomeSite.value, CurrVolBlockPath.value, HomeSiteAdd.value,
			  		HomePort.value, NewVolBlockSize, handleToSMS, Version,
			  		cabinetName,oSMSType.value, JtsIsrvr);
		} // end of try
		catch (JPISException ISExcep)
		{
			try
			{
	      			// Restore the old Volume Block Size in TS database
				JtsIsrvr.NGOISChangeVolBlockSize(cabinetName, VolumeId,
				  	VolBlockSize.value,0,CurrVolBlock, CurrVolBlockPath,VolBlockSize, HomeSite,
				  	HomeSiteAdd, HomePort, oSQLStat);
				if(oSQLStat.value != 0)
				{
					CPISGeneral.ErrorLog_MT(2, oSQLStat.value,
						"ChangeVolBlockSize_MT-> SQLChangeVolBlockSize failed after IO->Again change the VolBlockSize/NGOISChangeVolBlockSize",
						oSQLStat.errorMsg,
						false, null);
					message = "ChangeVolBlockSize_MT-> SQLChangeVolBlockSize failed after IO->Again change the VolBlockSize/NGOISChangeVolBlockSize: " + oSQLStat.errorMsg;
					if(JtsCloseConFlag)
					{
						JtsIsrvr.NGOCloseConnection();
					}
					if(handleToSMS != null)
					{
						CPISIOInterface.ISDisconnectFromRemoteSMS_MT(handleToSMS, false, null);
					}
					throw new JPISException(oSQLStat.value, message);
				}
			}
			catch (JtsException Excep)
			{
				int JtsCode = Excep.getErrorCode();
				message = "ChangeVolBlockSize_MT/NGOISChangeVolBlockSize : " + Excep.errorMsg;
					// Log The ERROR
				CPISGeneral.ErrorLog_MT(5, JtsCode,
						"ChangeVolBlockSize_MT-> SQLChangeVolBlockSize status after IO->Again change the VolumeName to the old one/NGOISChangeVolBlockSize ",
						message, false, null,Excep	);
				if(JtsCloseConFlag)
				{
					JtsIsrvr.NGOCloseConnection();
				}
				if(handleToSMS != null)
				{
					CPISIOInterface.ISDisconnectFromRemoteSMS_MT(  handleToSMS,false,null);
				}
				throw new JPISException(JtsCode, message);
			}// end of try
			// The rollback succeeded, so resources are released and the original I/O Server error
			// is rethrown.
			if(JtsCloseConFlag)
			{
				JtsIsrvr.NGOCloseConnection();
			}
			if(handleToSMS != null)
			{
				CPISIOInterface.ISDisconnectFromRemoteSMS_MT(  handleToSMS,false,null);
			}
			// Just throw the catched exception.
			throw ISExcep;
		}
		// On success, close the connection only if this method opened it, and disconnect from the
		// SMS if it was used.
		if(JtsCloseConFlag)
		{
			JtsIsrvr.NGOCloseConnection();
		}
		if(handleToSMS != null)
		{
			CPISIOInterface.ISDisconnectFromRemoteSMS_MT(  handleToSMS,false,null);
		}
	}	catch(Exception e)
	{
		// Like the rename method, any exception is rethrown here with code -1000, replacing the
		// code it carried.
		int JtsCode = -1000;
		CPISGeneral.ErrorLog_MT(-1000, JtsCode, "ChangeVolBlockSize_MT/Exception",
		  			e.getMessage(), false, null,e);
		message="ChangeVolBlockSize_MT/Exception : " + e.getMessage();
		if(JtsCloseConFlag)
		{
			JtsIsrvr.NGOCloseConnection();
		}
		throw new JPISException(JtsCode, message);
	}
		catch(Error er)
		{
		  	int JtsCode = -1000;
			CPISGeneral.ErrorLog_MT(-1000, JtsCode,
								"ChangeVolBlockSize_MT/Error",
						   		er.getMessage(), false, null,er);
			message="ChangeVolBlockSize_MT/Error : " + er.getMessage();
			if(JtsCloseConFlag)
			{
				JtsIsrvr.NGOCloseConnection();
			}
			throw new JPISException(JtsCode, message);
		}
}// End of ChangeVolBlockSize_MT
}// end of class
