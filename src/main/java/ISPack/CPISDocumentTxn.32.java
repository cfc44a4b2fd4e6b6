package ISPack;
import ISPack.ISUtil.JPISCabinetName;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;

import Jdts.Client.JtsConnection;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBInteger;
import Jdts.excp.JtsException;
import NSMS.SMSfOpenMode;
import java.util.Vector;

/**
 * Each public method checks its arguments, opens or borrows a transaction server connection, runs
 * one query and closes the connection only if it opened it.
 */
public class CPISDocumentTxn implements JPISErrors, JPISConstants, SMSfOpenMode 
{	
	/**
	*
	* This function retrieves the list of eligible Documents for document move.
	*
	* @return          void
	*
	* @param           JtsCon    		    JtsConnection class object
	* @param           JtsAddress 	    Address of the location where transaction Server runs.
	*
	* @param           JtsPortId        Port no of the location where transaction server runs.
	*
	* @param           cabinetName      Name of the cabinet
	*
	* @param           sourceSiteId     Valid Site Identifier of the source
	*
	* @param           sourceVolumeId   Valid Volume Identifier of the source
	*
	* @param           volBlockId       Volume block Identifier
	*
	* @param           destinationSiteId    Valid Site Identifier of the destination
	*
	* @param           destinationVolumeId  Valid Volume Identifier of the destination
	*
	* @param			  UserDbId            DB connectivity User Id of Application for checking Privilleges.
	*
	* @param           resultSet        Receives the fetched records
	*
	* @exception       JPISException    If there is any error while connecting to the Transaction server or
	*									   while calling the NGOISGetEligibleDocumentForMove()
	*
	*/
	public static void GetEligibleDocumentsForMove(JtsConnection JtsCon,
												   String JtsAddress,			
												   short JtsPortId,		
												   String cabinetName,
												   short sourceSiteId, 												   
												   short sourceVolumeId,
												   JPDBInteger volBlockId,
												   short destinationSiteId, 	
												   short destinationVolumeId,
												   String UserDbId,
												   int batchSize,
												   String orderBy,
												   int lastId,	
												   JPDBInteger oSQLStat,
												   JPDBInteger noOfRecordsFetched,
												   JPDBInteger totalnoOfRecords,
												   Vector resultSet
												   ) throws JPISException
	{		
		// socket parameters	
		JtsImgSrvr JtsIsrvr = null;
		// Set to true only after this method has opened its own connection, so a caller-supplied
		// connection is never closed here.
		boolean JtsCloseConFlag = false;
		String message = null;	

		// Read once at entry, so every server object built below uses the same encoding even if
		// the shared setting changes during the call.
		String ISEncoding = CImageServer.ISEncoding;	

		try 
		{
			// Check for validity of Parameters
			if(JtsCon == null && JtsAddress == null) 
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "GetEligibleDocumentsForMove",
								"Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
								false,null);
				message = "GetEligibleDocumentsForMove : " + "Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
				throw new JPISException(-6001,message);
			}

			// This check runs even when a connection object or JNDI lookup is used and the port is
			// never read.
			if(JtsPortId < 0 || JtsPortId > 65535)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "GetEligibleDocumentsForMove","Invalid PortId specified.",
								false,null);
				message = "GetEligibleDocumentsForMove : " + "Invalid PortId  : " + JtsPortId + " specified.";
				throw new JPISException(-6001,message);
			}

			if(cabinetName == null)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "GetEligibleDocumentsForMove","Invalid cabinetName specified",
								false,null);
				message = "GetEligibleDocumentsForMove : " + "Invalid cabinetName  : " + cabinetName + " specified.";
				throw new JPISException(-6001,message); 		
			}
				// store the cabinet name
			JPISCabinetName.setCabinetName(cabinetName);

			// A null user id is sent to the server as an empty string instead of failing.
			if (UserDbId == null)
				UserDbId = "";
			
			// All four site and volume ids must be at least 1. Zero and negative values are
			// rejected before any connection is made, so nothing needs closing on these paths.
			if(sourceVolumeId <= 0)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "GetEligibleDocumentsForMove","Invalid VolumeId specified.",
								false,null);
				message =  "GetEligibleDocumentsForMove : " + "Invalid VolumeId  : "+ sourceVolumeId  +"specified .";
				throw new JPISException(-6001,message);
			}
			if(sourceSiteId <= 0)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "GetEligibleDocumentsForMove","Invalid SiteId specified.",
								false,null);
				message =  "GetEligibleDocumentsForMove : " + "Invalid SiteId : "+ sourceSiteId + " specified." ;
				throw new JPISException(-6001,message);
			}
			if(destinationSiteId <= 0)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "GetEligibleDocumentsForMove","Invalid Destination SiteId specified.",
								false,null);
				message =  "GetEligibleDocumentsForMove : " + "Invalid Destination SiteId : "+ destinationSiteId + " specified." ;
				throw new JPISException(-6001,message);
			}
			if(destinationVolumeId <= 0)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "GetEligibleDocumentsForMove","Invalid Destination VolumeId specified.",
								false,null);
				message =  "GetEligibleDocumentsForMove : " + "Invalid Destination VolumeId : "+ destinationVolumeId + " specified." ;
				throw new JPISException(-6001,message);
			}

			/* Connect to the server if no connection was given */
			if(CImageServer.IsJNDI)
			{				
				try
				{
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
										
					JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL,
												CImageServer.ISJndiContextFactory ,
												CImageServer.ISLookupBean,
											    CImageServer.ISUrlPackagePrefix,
												CImageServer.ISPartitionName);
							
					// Set only after the connect call returns, so a failed connect never leads to
					// a close call on a half-built server object.
					JtsCloseConFlag = true;
				}
				catch (JtsException JtsExcep)
				{
					// Cleared so no later close is tried on a connection that never opened.
					JtsIsrvr = null;
					
					int JtsCode = JtsExcep.getErrorCode();							
					CPISGeneral.ErrorLog_MT(5, JtsCode, "GetEligibleDocumentsForMove",
								JtsExcep.errorMsg, false, null, JtsExcep);

					message =  "GetEligibleDocumentsForMove : " + JtsExcep.errorMsg;								
					throw new JPISException(JtsCode, message);
				}
			}// end of if(CImageServer.IsJNDI)
			else if(JtsCon == null)
			{				
				try
				{					
					JtsIsrvr = new JtsImgSrvr(ISEncoding);					

					JtsIsrvr.NGOConnectToServer(JtsAddress, JtsPortId, 0);
							
					JtsCloseConFlag = true;
				}
				catch (JtsException JtsExcep)
				{
					JtsIsrvr = null;

					int JtsCode = JtsExcep.getErrorCode();							
					CPISGeneral.ErrorLog_MT(5, JtsCode, "GetEligibleDocumentsForMove",
								JtsExcep.errorMsg, false, null, JtsExcep);
					
					message =  "GetEligibleDocumentsForMove : " + JtsExcep.errorMsg;								
					throw new JPISException(JtsCode, message);
				}
			}
			else
			{					
				// Wraps the caller's connection. The flag stays false, so the caller keeps
				// ownership and must close it.
				JtsIsrvr = new JtsImgSrvr(JtsCon,ISEncoding);
			}

			try
			{
				// Source ids are passed before destination ids, and volume comes before site,
				// which is the reverse of this method's own parameter order. The server fills
				// volBlockId, oSQLStat, the two counters and resultSet.
				JtsIsrvr.NGOISGetEligibleDocumentForMove( cabinetName,
												   sourceVolumeId,
												   sourceSiteId, 
												   volBlockId,
												   destinationVolumeId,
												   destinationSiteId,
												   UserDbId,
												   batchSize,
												   orderBy,
												   lastId,	
												   oSQLStat,
												   noOfRecordsFetched,
												   totalnoOfRecords,
												   resultSet);
								
				// A nonzero SQL status is a server-side failure even though no exception was
				// raised. Its code and message are passed on in the thrown exception.
				if( oSQLStat.value != 0 )
				{
					CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "GetEligibleDocumentsForMove",
							oSQLStat.errorMsg , false , null);

					message = "GetEligibleDocumentsForMove : " + oSQLStat.errorMsg;

					// close the connection if it was created in this function
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();		
				
					// throw exception to the caller
					throw new JPISException(oSQLStat.value,message);
				}
			}
			catch (JtsException Excep)
			{							
				// Transport or protocol failures during the query are logged with the server error
				// code, and that code is kept in the exception thrown to the caller.
				int JtsCode = Excep.getErrorCode();							
				CPISGeneral.ErrorLog_MT(5, JtsCode, "GetEligibleDocumentsForMove",
							Excep.errorMsg, false, null, Excep);
				
				message =  "GetEligibleDocumentsForMove : " + Excep.errorMsg;

				// close the connection if it was created in this function
				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();		
				
				// throw exception to the caller
				throw new JPISException(JtsCode,message);	
			}

			// close the connection if it was created in this function
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();		
			
		}// try ends
		catch(Exception e)
		{
			// Anything not handled above is reported with the fixed code -1000, and the original
			// message text is kept.
			int JtsCode = -1000;					
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "GetEligibleDocumentsForMove/Exception",
						e.getMessage(), false, null, e);

			message =  "GetEligibleDocumentsForMove/Exception : " + e.getMessage();

			// close the connection if it was created in this function
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();		
						
			// throw exception to the caller
			throw new JPISException(JtsCode,message);
		}		
		catch(Error er)
		{
			// Errors from the JVM are also turned into a JPISException with code -1000, so callers
			// only need to handle JPISException.
			int JtsCode = -1000;					
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "GetEligibleDocumentsForMove/Error",
							er.getMessage(), false, null, er);

			message =  "GetEligibleDocumentsForMove/Error : " + er.getMessage();

			// close the connection if it was created in this function
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();		
						
			// throw exception to the caller
			throw new JPISException(JtsCode,message);
		}		
	}
	
	// Retrieves the list of volume blocks eligible for a move.
	public static void GetEligibleVolBlockListForMove(JtsConnection JtsCon,
													String JtsAddress,			
													short JtsPortId,		
													String cabinetName,
													short sourceSiteId, 												   												   
													short sourceVolumeId,
													short destinationSiteId, 	
													short destinationVolumeId,
													String UserDbId,
													int batchSize,
													String orderBy,
													int lastId,	
													JPDBInteger oSQLStat,
													JPDBInteger noOfRecordsFetched,
													JPDBInteger totalnoOfRecords,
													Vector resultSet
												   ) throws JPISException
	{		
		// socket parameters	
		JtsImgSrvr JtsIsrvr = null;
		// Set to true only after this method has opened its own connection, so a caller-supplied
		// connection is never closed here.
		boolean JtsCloseConFlag = false;
		String message = null;	

		String ISEncoding = CImageServer.ISEncoding;	

		try 
		{
			// Check for validity of Parameters
			if(JtsCon == null && JtsAddress == null) 
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "GetEligibleDocumentsForMove",
								"Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
								false,null);
				message = "GetEligibleDocumentsForMove : " + "Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
				throw new JPISException(-6001,message);
			}

			if(JtsPortId < 0 || JtsPortId > 65535)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "GetEligibleDocumentsForMove","Invalid PortId specified.",
								false,null);
				message = "GetEligibleDocumentsForMove : " + "Invalid PortId  : " + JtsPortId + " specified.";
				throw new JPISException(-6001,message);
			}

			if(cabinetName == null)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "GetEligibleDocumentsForMove","Invalid cabinetName specified",
								false,null);
				message = "GetEligibleDocumentsForMove : " + "Invalid cabinetName  : " + cabinetName + " specified.";
				throw new JPISException(-6001,message); 		
			}
				// store the cabinet name
			JPISCabinetName.setCabinetName(cabinetName);

			// A null user id is sent to the server as an empty string.
			if (UserDbId == null)
				UserDbId = "";
			
			// All four ids must be at least 1. A failure here happens before any connection is
			// opened.
			if(sourceVolumeId <= 0)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "GetEligibleDocumentsForMove","Invalid VolumeId specified.",
								false,null);
				message =  "GetEligibleDocumentsForMove : " + "Invalid VolumeId  : "+ sourceVolumeId  +"specified .";
				throw new JPISException(-6001,message);
			}
			if(sourceSiteId <= 0)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "GetEligibleDocumentsForMove","Invalid SiteId specified.",
								false,null);
				message =  "GetEligibleDocumentsForMove : " + "Invalid SiteId : "+ sourceSiteId + " specified." ;
				throw new JPISException(-6001,message);
			}
			if(destinationSiteId <= 0)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "GetEligibleDocumentsForMove","Invalid Destination SiteId specified.",
								false,null);
				message =  "GetEligibleDocumentsForMove : " + "Invalid Destination SiteId : "+ destinationSiteId + " specified." ;
				throw new JPISException(-6001,message);
			}
			if(destinationVolumeId <= 0)
			{
				CPISGeneral.ErrorLog_MT(3, -6001, "GetEligibleDocumentsForMove","Invalid Destination VolumeId specified.",
								false,null);
				message =  "GetEligibleDocumentsForMove : " + "Invalid Destination VolumeId : "+ destinationVolumeId + " specified." ;
				throw new JPISException(-6001,message);
			}

			/* Connect to the server if no connection was given */
			if(CImageServer.IsJNDI)
			{				
				try
				{
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
										
					JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL,
												CImageServer.ISJndiContextFactory ,
												CImageServer.ISLookupBean,
											    CImageServer.ISUrlPackagePrefix,
												CImageServer.ISPartitionName);
							
					JtsCloseConFlag = true;
				}
				catch (JtsException JtsExcep)
				{
					JtsIsrvr = null;
					
					int JtsCode = JtsExcep.getErrorCode();							
					CPISGeneral.ErrorLog_MT(5, JtsCode, "GetEligibleDocumentsForMove",
								JtsExcep.errorMsg, false, null, JtsExcep);

					message =  "GetEligibleDocumentsForMove : " + JtsExcep.errorMsg;								
					throw new JPISException(JtsCode, message);
				}
			}// end of if(CImageServer.IsJNDI)
			else if(JtsCon == null)
			{				
				try
				{					
					JtsIsrvr = new JtsImgSrvr(ISEncoding);					

					JtsIsrvr.NGOConnectToServer(JtsAddress, JtsPortId, 0);
							
					JtsCloseConFlag = true;
				}
				catch (JtsException JtsExcep)
				{
					JtsIsrvr = null;

					int JtsCode = JtsExcep.getErrorCode();							
					CPISGeneral.ErrorLog_MT(5, JtsCode, "GetEligibleDocumentsForMove",
								JtsExcep.errorMsg, false, null, JtsExcep);
					
					message =  "GetEligibleDocumentsForMove : " + JtsExcep.errorMsg;								
					throw new JPISException(JtsCode, message);
				}
			}
			else
			{					
				// Wraps the caller's connection without taking ownership, so it is not closed
				// here.
				JtsIsrvr = new JtsImgSrvr(JtsCon,ISEncoding);
			}

			try
			{
				// Source ids are passed before destination ids, with volume before site. No block
				// id is sent, because this query returns the block list itself into resultSet.
				JtsIsrvr.NGOISGetEligibleVolBlockListForMove( cabinetName,
												   sourceVolumeId,
												   sourceSiteId, 												  
												   destinationVolumeId,
												   destinationSiteId,
												   UserDbId,
												   batchSize,
												   orderBy,
												   lastId,	
												   oSQLStat,
												   noOfRecordsFetched,
												   totalnoOfRecords,
												   resultSet);
								
				// A nonzero SQL status means the query failed on the server side. Its code is
				// passed on in the thrown exception.
				if( oSQLStat.value != 0 )
				{
					CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "GetEligibleDocumentsForMove",
							oSQLStat.errorMsg , false , null);

					message = "GetEligibleDocumentsForMove : " + oSQLStat.errorMsg;

					// close the connection if it was created in this function
					if(JtsCloseConFlag)
						JtsIsrvr.NGOCloseConnection();		
				
					// throw exception to the caller
					throw new JPISException(oSQLStat.value,message);
				}
			}
			catch (JtsException Excep)
			{							
				int JtsCode = Excep.getErrorCode();							
				CPISGeneral.ErrorLog_MT(5, JtsCode, "GetEligibleDocumentsForMove",
							Excep.errorMsg, false, null, Excep);
				
				message =  "GetEligibleDocumentsForMove : " + Excep.errorMsg;

				// close the connection if it was created in this function
				if(JtsCloseConFlag)
					JtsIsrvr.NGOCloseConnection();		
				
				// throw exception to the caller
				throw new JPISException(JtsCode,message);	
			}

			// close the connection if it was created in this function
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();		
			
		}// try ends
		catch(Exception e)
		{
			// Any remaining exception is reported with the fixed code -1000 and keeps the original
			// message.
			int JtsCode = -1000;					
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "GetEligibleDocumentsForMove/Exception",
						e.getMessage(), false, null, e);

			message =  "GetEligibleDocumentsForMove/Exception : " + e.getMessage();

			// close the connection if it was created in this function
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();		
						
			// throw exception to the caller
			throw new JPISException(JtsCode,message);
		}		
		catch(Error er)
		{
			int JtsCode = -1000;					
			CPISGeneral.ErrorLog_MT(-1000, JtsCode, "GetEligibleDocumentsForMove/Error",
							er.getMessage(), false, null, er);

			message =  "GetEligibleDocumentsForMove/Error : " + er.getMessage();

			// close the connection if it was created in this function
			if(JtsCloseConFlag)
				JtsIsrvr.NGOCloseConnection();		
						
			// throw exception to the caller
			throw new JPISException(JtsCode,message);
		}		
	}
}
