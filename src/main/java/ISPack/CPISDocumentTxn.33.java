package ISPack;

import ISPack.ISUtil.JPDBRecoverDocData;
import ISPack.ISUtil.JPISCabinetName;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;

import Jdts.Client.JtsConnection;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBInteger;
import Jdts.excp.JtsException;
import NSMS.SMSfOpenMode;

/*
 *    CPISDocumentTxn class has functions related to document transactions like 
 *                      Updatemigration document status
 */ 
public class CPISDocumentTxn implements JPISErrors , JPISConstants,SMSfOpenMode 
{
	private static int NO_OF_RETRYS = 5;
    /**
     * Updates a document's migration status to F or D through the image server, opening and
     * closing its own connection unless a JtsConnection is supplied outside JNDI mode.
     */
    public static void updateMigrationDocStatus(JtsConnection JtsCon, String JtsAddress, short JtsPortId, String cabinetName, short siteId, short volumeId, JPDBInteger volBlockId, int docIndex, String migrationStatus, String UserDbId, JPDBInteger oSQLStat) throws JPISException
    {
        JtsImgSrvr JtsIsrvr = null;
        boolean JtsCloseConFlag = false;

        String Message = null;
        String ISEncoding = CImageServer.ISEncoding;

        try
        {
            // A connection or an address is required; JtsPortId is checked next, even when an
            // existing connection is used.
            if (JtsCon == null && JtsAddress == null)
            {
                CPISGeneral.ErrorLog_MT(3,-6001,"NGOISUpdateMigrationDocStatus","Invalid Socket Handle or Connection parameters to connect to Transaction Server.",false,null);
                Message = "NGOISUpdateMigrationDocStatus : "+"Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
                throw new JPISException(-6001,Message);
            }

            if (JtsPortId<0 || JtsPortId>65535 )
            {
                CPISGeneral.ErrorLog_MT(3,-6001,"NGOISUpdateMigrationDocStatus","Invalid PortId specified.",false,null);
                Message = "NGOISUpdateMigrationDocStatus : Invalid PortId  : "+JtsPortId+ " specified.";
                throw new JPISException(-6001,Message);
            }
            if (cabinetName == null )
            {
                CPISGeneral.ErrorLog_MT(3,-6001,"NGOISUpdateMigrationDocStatus","Invalid cabinetName specified",false,null);
                Message = "NGOISUpdateMigrationDocStatus : " + "Invalid cabinetName  : " + cabinetName + " specified.";
                throw new JPISException(-6001,Message);
            }
            // The cabinet name is recorded before the other checks, so it is set even when a later
            // check rejects the call.
            JPISCabinetName.setCabinetName(cabinetName);
            if(UserDbId == null)
                UserDbId = "";

            if(volumeId <= 0)
            {
                CPISGeneral.ErrorLog_MT(3,-6001,"NGOISUpdateMigrationDocStatus","Invalid VolumeId specified.",false,null);
                Message = "NGOISUpdateMigrationDocStatus : Invalid VolumeId  : "+volumeId + "specified .";
                throw new JPISException(-6001,Message);
            }
            
            if(siteId <= 0)
            {
                CPISGeneral.ErrorLog_MT(3,-6001,"NGOISUpdateMigrationDocStatus","Invalid SiteId specified.",false,null);
                Message = "NGOISUpdateMigrationDocStatus : Invalid SiteId : "+siteId + " specified.";
                throw new JPISException(-6001,Message);
            }
            
            // Only "F" or "D" is accepted, in either case; null is rejected.
            if(migrationStatus == null || (!migrationStatus.equalsIgnoreCase("F") && !migrationStatus.equalsIgnoreCase("D")))
            {
                CPISGeneral.ErrorLog_MT(3,-6001,"NGOISUpdateMigrationDocStatus","Invalid MigrationStatus specified.",false,null);
                Message = "NGOISUpdateMigrationDocStatus : Invalid MigrationStatus : "+migrationStatus + " specified.";
                throw new JPISException(-6001,Message);
            }
            
            // In JNDI mode a new connection is always opened from the CImageServer settings, and
            // any passed JtsCon or address is ignored.
            if(CImageServer.IsJNDI)
            {
            	try 
            	{
                	JtsIsrvr = new JtsImgSrvr(ISEncoding);
                	JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean,CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName);
                	// The flag records that this method opened the connection and must close it; a
                	// caller's JtsCon is never closed here.
                	JtsCloseConFlag = true;
                } 
            	catch (JtsException JtsExcep) 
            	{
                	JtsIsrvr = null;
                	int JtsCode = JtsExcep.getErrorCode();
                    CPISGeneral.ErrorLog_MT(5,JtsCode,"NGOISUpdateMigrationDocStatus",JtsExcep.errorMsg,false,null,JtsExcep);
                    Message = "NGOISUpdateMigrationDocStatus : "+JtsExcep.errorMsg;
                    throw new JPISException(JtsCode,Message);
                }
            }
            else
            {
	            if(JtsCon != null)
	                JtsIsrvr = new JtsImgSrvr(JtsCon,ISEncoding);
	            else 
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
	                    CPISGeneral.ErrorLog_MT(5,JtsCode,"NGOISUpdateMigrationDocStatus",JtsExcep.errorMsg,false,null,JtsExcep);
	                    Message = "NGOISUpdateMigrationDocStatus : "+JtsExcep.errorMsg;
	                    throw new JPISException(JtsCode,Message);
	                }
	            }
            }
            try 
            {
                JtsIsrvr.NGOISUpdateMigrationDocStatus(cabinetName,volumeId,volBlockId, siteId, docIndex, migrationStatus, UserDbId, oSQLStat);
                // The server reports failure through oSQLStat rather than by throwing, so a
                // nonzero value is turned into a JPISException.
                if(oSQLStat.value != 0)
                {					
                    CPISGeneral.ErrorLog_MT(2,oSQLStat.value,"NGOISUpdateMigrationDocStatus",oSQLStat.errorMsg,false,null);
                    Message = "NGOISUpdateMigrationDocStatus : "+oSQLStat.errorMsg;
                    if(JtsCloseConFlag)
                        JtsIsrvr.NGOCloseConnection();
                    throw new JPISException(oSQLStat.value,Message);
                }
            } 
            catch(JtsException Excep) 
            {
                int JtsCode = Excep.getErrorCode();
                CPISGeneral.ErrorLog_MT(5,JtsCode,"NGOISUpdateMigrationDocStatus",Excep.errorMsg,false,null,Excep);
                Message = "NGOISUpdateMigrationDocStatus : "+Excep.errorMsg;
                if(JtsCloseConFlag)
                    JtsIsrvr.NGOCloseConnection();
                throw new JPISException(JtsCode,Message);
            }
            
            if(JtsCloseConFlag)
                JtsIsrvr.NGOCloseConnection();
        } 
        catch(Exception e) 
        {
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000,JtsCode,"NGOISUpdateMigrationDocStatus/Exception",e.getMessage(),false,null,e);
            Message = "NGOISUpdateMigrationDocStatus/Exception : "+e.getMessage();
            if(JtsCloseConFlag)
                JtsIsrvr.NGOCloseConnection();
            throw new JPISException(JtsCode,Message);
        }
        catch(Error er)
        {
            int JtsCode = -1000;
            CPISGeneral.ErrorLog_MT(-1000,JtsCode,"NGOISUpdateMigrationDocStatus/Error",er.getMessage(),false,null,er);
            Message = "NGOISUpdateMigrationDocStatus/Error : "+er.getMessage();
            if(JtsCloseConFlag)
                JtsIsrvr.NGOCloseConnection();
            throw new JPISException(JtsCode,Message);
        }
    }
    /**
     * Adds a file by calling AddFileFromUrl1, making up to NO_OF_RETRYS attempts in total, and
     * returns normally on the first success.
     */
    public static void AddFileFromUrl(JtsConnection JtsCon, String JtsAddress, short PortId, String cabinetName, short VolumeId, String FileName, JPDBRecoverDocData oDocDBData,  String UserIndex, JPISIsIndex NewIsIndex, long size, int userDbId, String accessDetails, String BucketName) throws JPISException
    {
    	if(accessDetails == null) {
    		accessDetails = "";
    	}
      	int count = 0;
       	while(count < NO_OF_RETRYS) 
    	{
    	   	try 
    	   	{
    	   		// BucketName is not passed on; only the twelve leading arguments reach
    	   		// AddFileFromUrl1.
    	   		AddFileFromUrl1(JtsCon, JtsAddress, PortId, cabinetName, VolumeId, FileName, oDocDBData, UserIndex, NewIsIndex, size,userDbId,accessDetails);
    	   		break;
    	   	}
    	   	catch(JPISException Excep) 
    	   	{
    	   		// -6026 waits S3DelayInterval seconds and retries, but only while a later attempt
    	   		// remains; on the last pass it falls to the else branch and is rethrown.
    	   		if(Excep.m_nError == -6026 && count < (NO_OF_RETRYS - 1)) 
    	   		{
    				// S3DelayInterval is parsed on every retry; a non-numeric value throws
    				// NumberFormatException here, out of the catch block.
    				int sleeptime = Integer.parseInt(CImageServer.S3DelayInterval);
					if(CImageServer.IsDebugLogEnabled)
		 			{
						CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = Error -6026 in AddDocument1_MT retrying...After " + sleeptime + " seconds:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName> <NoOfAttemptsSoFar>" + (count+1) + "</NoOfAttemptsSoFar>");
					}
					if(sleeptime != 0) 
					{
	    				try 
	    				{
	    					// Seconds become milliseconds, so a delay of 3 sleeps 3000 ms.
	    					Thread.sleep((long) (sleeptime * 1000));
						}
	    				catch(InterruptedException ex) 
	    				{
	    					// An interrupt is logged and the retry goes ahead at once; the
	    					// thread's interrupt flag is not restored.
	    					CImageServer.writeErrorLog(cabinetName,"",ex);
						}
					}
				}
				else if(Excep.m_nError == -10156 && count < (NO_OF_RETRYS - 1)) 
				{
					if(CImageServer.IsDebugLogEnabled)
		 			{
						CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = Error -10156 in AddDocument1_MT retrying...:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName> <NoOfAttemptsSoFar>" + (count+1) + "</NoOfAttemptsSoFar>");
					}
				}
				else 
				{
					CPISGeneral.ErrorLog_MT(3,Excep.m_nError,"AddDocument_MT",Excep.m_strMsg,false,null,Excep);
					if(CImageServer.IsDebugLogEnabled)
		 			{
						CImageServer.writeImageServerDebugLog(cabinetName,"AddDocument_MT = Exception in AddDocument1_MT:\r\n\t<VolumeId>" + VolumeId + "</VolumeId> <FileName>" + FileName + "</FileName> <ErrorCode>" + Excep.m_nError + "</ErrorCode>");
					}
    			    // Any other code is logged and rethrown on the first occurrence, so the loop
    			    // retries only the two codes handled above.
    			    throw Excep;
       			}
			}
		    // Reached only after a retryable failure, because success breaks out of the loop and
		    // other errors throw.
		    count++;
		}
    
    }
	
	 
 }
