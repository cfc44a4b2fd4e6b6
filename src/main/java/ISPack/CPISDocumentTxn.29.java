package ISPack;

import ISPack.ISUtil.JPDBRecoverDocData;
import ISPack.ISUtil.JPISCabinetName;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;

import Jdts.Client.JtsConnection;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBChar;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;
import NSMS.SMSfOpenMode;
import java.io.File;
import java.util.Vector;

/**
 * Static helpers that add a document file to an image server volume, working through a Transaction
 * Server connection.
 */
public class CPISDocumentTxn implements JPISErrors, JPISConstants, SMSfOpenMode
{
  public static long time2;

	//The number of times we should retry to handle an error. This is currently done
	//in cases of error -10156
	private static int NO_OF_RETRYS = 5;


	//Calls AddDocumentToS31_MT and retries it up to NO_OF_RETRYS times
	//when it fails with error -10156.
	public static void AddDocumentToS3_MT( String JtsAddress,
			 short PortId,
			 String cabinetName,
			 short VolumeId,
			 String FileName,
			 String SessionID,
             short siteid,
             int docIndex,
			 String Password,
			 JPISIsIndex NewIsIndex)
    throws  JPISException
	{
		int count = 0;
		while(count<NO_OF_RETRYS)
			{
				try
					{
						// Each attempt passes a null connection, null recover data and an empty
						// server type. The inner call therefore opens and closes its own
						// connection on every attempt, and no state carries over from a failed
						// one.
						JtsConnection JtsCon = null;
						JPDBRecoverDocData oDocDBData = null;
						String srvrType="";
						AddDocumentToS31_MT(JtsCon, JtsAddress, PortId, cabinetName, VolumeId, FileName, oDocDBData, SessionID, srvrType,siteid,docIndex,Password,NewIsIndex);
						// Leave the loop after the first attempt that returns normally. Without
						// this break the document would be added up to NO_OF_RETRYS times.
						break;
					}
				catch(JPISException Excep)
					{
					// With NO_OF_RETRYS = 5, attempts with count 0 to 3 may retry. The attempt
					// with count 4 fails the count<4 test, so it falls into the else branch and is
					// thrown.
					if(Excep.m_nError==-10156 && count<(NO_OF_RETRYS-1))
						{
							if(CImageServer.IsDebugLogEnabled)
								{
								    // The logged attempt number starts at 1, so it is count+1.
								    CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentToS3_MT = "+"Error -10156 in AddDocumentToS3_MT retrying...:\r\n\t"+"<VolumeId>" + VolumeId + "</VolumeId>" + " <FileName>" + FileName + "</FileName> <NoOfAttemptsSoFar>"+(count+1)+"</NoOfAttemptsSoFar>");
								}
							count++;
						}
					else
						{
							CPISGeneral.ErrorLog_MT(3, Excep.m_nError, "AddDocumentToS3_MT", Excep.m_strMsg, false, null,Excep);
							if(CImageServer.IsDebugLogEnabled)
								{
								    CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentToS3_MT = "+"Exception in AddDocumentToS3_MT:\r\n\t"+"<VolumeId>" + VolumeId + "</VolumeId>" + " <FileName>" + FileName + "</FileName> <ErrorCode>"+Excep.m_nError+"</ErrorCode>");
								}
							throw(Excep);
						}

					}
			}

	}

    /**
     * Validates the inputs and checks that the local file exists and is not empty. It then
     * connects, validates the session and asks the server where document docIndex on VolumeId is
     * stored. That location and the file are passed to CPISIOInterface.ISAdddocS3File_MT. On
     * success, NewIsIndex is filled as an output parameter. Errors are thrown as JPISException
     * carrying a numeric code.
     */
    public static void AddDocumentToS31_MT( JtsConnection JtsCon,
										   String JtsAddress,
										   short PortId,
										   String cabinetName,
										   short VolumeId,
										   String FileName,
										   JPDBRecoverDocData oDocDBData,
										   String SessionID,
										   String srvrType,
                                           short siteid,
                                           int docIndex,
                                           String Password,
										   JPISIsIndex NewIsIndex)
	                                                       throws  JPISException

    {
		if(CImageServer.IsDebugLogEnabled)
		{
		    CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentToS3_MT = "+"After entering AddDocumentToS3_MT:\r\n\t"+"<VolumeId>" + VolumeId + "</VolumeId>" + " <FileName>" + FileName + "</FileName>");
		}
		int vSize = 0;
		int lVolBlockId = -1;
		JPDBString oFileType = null;
		JPDBShort oSMSType = null;
		Vector VectNewSeekRange = new Vector();
		Vector VectNewDocIndex = new Vector();
		JtsImgSrvr JtsIsrvr = null;
		boolean JtsCloseConFlag = false;
        String message = null;
		String ISEncoding=CImageServer.ISEncoding;

		String PasswordAlgorithm=null;
		String EncrKey=null;
		String EFileName=null;
		String EncrServiceClass=null;


		String FileExt="";

        try
        {
            /* Validate all input parameters */


            if( JtsCon == null && JtsAddress == null )
            {	
                CPISGeneral.ErrorLog_MT(3,-6001,"AddDocumentToS3_MT","Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false, null);
                message = "AddDocumentToS3_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
                throw new JPISException(-6001,message);
            }
            if ( PortId < 0 || PortId > 65535 )
            {
                CPISGeneral.ErrorLog_MT(3,-6001,"AddDocumentToS3_MT","Invalid PortId specified.", false, null);
                message = "AddDocumentToS3_MT : Invalid PortId : " + PortId + " specified.";
                throw new JPISException(-6001,message);
            }

            if( cabinetName == null)
            {
                CPISGeneral.ErrorLog_MT(3,-6001,"AddDocumentToS3_MT","Invalid cabinet name specified.", false, null);
                message = "AddDocumentToS3_MT : Invalid Cabinet Name : " + cabinetName + " specified.";
                throw new JPISException(-6001,message);
            }

			// This runs after the null check, so the cabinet name set here is never null.
			JPISCabinetName.setCabinetName(cabinetName);

            if( VolumeId <= 0 )
            {
                CPISGeneral.ErrorLog_MT(3,-6001,"AddDocumentToS3_MT","Invalid VolumeId specified.", false, null);
                message = "AddDocumentToS3_MT : Invalid Volume ID : " + VolumeId + " specified.";
                throw new JPISException(-6001,message);
            }
			        // A null session ID is sent to the server as an empty string rather than
			        // rejected.
			        if(SessionID==null)
					{
						SessionID=new String("");
					}
            if( FileName == null )
            {
                CPISGeneral.ErrorLog_MT(3,-6001,"AddDocumentToS3_MT","Invalid Filename specified.", false, null);
                message = "AddDocumentToS3_MT : Invalid File Name : " + FileName + " specified.";
                throw new JPISException(-6001,message);
            }

			if( NewIsIndex == null )
            {
                CPISGeneral.ErrorLog_MT(3,-6001,"AddDocumentToS3_MT","Invalid Output Parameter For NewIsIndex:NULL specified.", false, null);
                message = "AddDocumentToS3_MT : Invalid Output Parameter For NewIsIndex : " + NewIsIndex + " specified.";
                throw new JPISException(-6001,message);
            }



			if(CImageServer.IsDebugLogEnabled)
			{
			    CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentToS3_MT = "+"Before opening document file:\r\n\t"+"<VolumeId>" + VolumeId + "</VolumeId>" + " <FileName>" + FileName + "</FileName>");
			}


        int OrgDocSize;
        boolean fileFlag;
		try{



                        File hFile=new File(FileName);

            // isFile is false both for a missing path and for a directory, and both are reported
            // as -6004.
            fileFlag = hFile.isFile();
            if(!fileFlag)
            {
                CPISGeneral.ErrorLog_MT(4,-6004,"AddDocumentToS3_MT","Specified file " + FileName + " not found.", false, null);
                message = "AddDocumentToS3_MT : Specified File : " + FileName + " not found.";
                throw new JPISException(-6004,message);
            }


            // The local file length is narrowed to int. It is later reported back as the document
            // size in NewIsIndex.
            OrgDocSize = (int) hFile.length();

            // An empty file is rejected with -7000 before any connection is opened.
            if( OrgDocSize == 0)
            {
                CPISGeneral.ErrorLog_MT(4, -7000, "AddDocumentToS3_MT", "Unable to find the size of source file." + FileName, false, null);
                message = "AddDocumentToS3_MT : Unable to find the size of source file : " + FileName;
                throw new JPISException(-7000,message);
            }

        }
        catch (NullPointerException Excep)
        {
            CPISGeneral.ErrorLog_MT(3,-6001,"AddDocumentToS3_MT","FileName cannot be NULL.", false, null,Excep);
            message = "AddDocumentToS3_MT : FileName cannot be NULL.";
            throw new JPISException(-6001,message);


        }
      catch(SecurityException Excep)
			{
			   String Message=Excep.getMessage();
				CPISGeneral.ErrorLog_MT(4,-7000,"AddDocumentToS3_MT",Message, false, null,Excep);
				message = "AddDocumentToS3_MT : "+ Message;
				throw new JPISException( -7000,message );
			}


        // time2 is a public static shared by all threads. It holds the time of the most recent
        // call that passed the file checks.
        time2 = System.currentTimeMillis();




			if(CImageServer.IsDebugLogEnabled)
			{
			    CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentToS3_MT = "+"Before connecting JTS:\r\n\t"+"<VolumeId>" + VolumeId + "</VolumeId>" + " <FileName>" + FileName + "</FileName>");
			}


        // In JNDI mode a new connection is always opened and any JtsCon passed in is ignored.
        if( CImageServer.IsJNDI )
        {
            try
             {
                 JtsIsrvr = new JtsImgSrvr(ISEncoding);
                 JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix,CImageServer.ISPartitionName);
                 // JtsCloseConFlag is set only for connections opened in this method, so only
                 // those are closed here. A connection supplied by the caller is wrapped below and
                 // left open.
                 JtsCloseConFlag = true;
             }
             catch(JtsException JtsExcep)
             {		JtsIsrvr = null;
                                           int JtsCode = JtsExcep.getErrorCode();
											if(CImageServer.IsDebugLogEnabled)
											{
											    CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentToS3_MT = "+"JTS Connection(IsJNDI) failed:\r\n\t"+"<VolumeId>" + VolumeId + "</VolumeId>" + " <FileName>" + FileName + "</FileName> <JtsCode>"+JtsCode+"</JtsCode>");
											}
                    CPISGeneral.ErrorLog_MT(5,JtsCode,"AddDocumentToS3_MT",JtsExcep.errorMsg, false, null,JtsExcep);
                    message = "AddDocumentToS3_MT : " + JtsExcep.errorMsg;
                    throw new JPISException(JtsCode,message);

            }
        }
        else
         {     if( JtsCon == null)
               {
                try
                  {
					 JtsIsrvr = new JtsImgSrvr(ISEncoding);
                     JtsIsrvr.NGOConnectToServer(JtsAddress, PortId, 0);
                     JtsCloseConFlag = true;
                  }
                catch(JtsException JtsExcep)
                 {
					JtsIsrvr = null;
                    int JtsCode = JtsExcep.getErrorCode();
					if(CImageServer.IsDebugLogEnabled)
					{
					    CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentToS3_MT = "+"JTS Connection failed:\r\n\t"+"<VolumeId>" + VolumeId + "</VolumeId>" + " <FileName>" + FileName + "</FileName> <JtsCode>"+JtsCode+"</JtsCode>");
					}
                    CPISGeneral.ErrorLog_MT(5,JtsCode,"AddDocumentToS3_MT",JtsExcep.errorMsg, false, null,JtsExcep);
                    message = "AddDocumentToS3_MT : " + JtsExcep.errorMsg;
                    throw new JPISException(JtsCode,message);
                 }
               }
            else
			{     JtsIsrvr = new JtsImgSrvr(JtsCon,ISEncoding);
			}


         }
		if(CImageServer.IsDebugLogEnabled)
		{
		    CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentToS3_MT = "+"After connecting JTS and before varibale :\r\n\t"+"<VolumeId>" + VolumeId + "</VolumeId>" + " <FileName>" + FileName + "</FileName>");
		}
		// These holders are output parameters filled in by the server calls below. Many of them
		// are never read in this method.
		JPDBShort oSiteNameFoundIndex = new JPDBShort();
		JPDBString oPasswd = new JPDBString();
		JPDBShort oNewLogonFlag = new JPDBShort();
		JPDBString oVolBlockPath = new JPDBString();
		JPDBInteger oSQLStat = new JPDBInteger();
		JPDBString oSiteName = new JPDBString();
        JPDBChar oCabinetState = new JPDBChar();
        JPDBChar oRetentionMode = new JPDBChar();
		JPDBString oDocumentAllowedFlag = new JPDBString();
		JPDBString oOverwritePersistentIndexFlag = new JPDBString();
		JPDBString oImmediateIndexFlag = new JPDBString();
          JPDBString oneDocumentPerPNFileFlag = new JPDBString();

         JPDBString oCompundDocumentFlag = new JPDBString();
		JPDBShort oPersistentStorage = new JPDBShort();
		JPDBString oIndexServerIP = new JPDBString();
		JPDBShort oIndexServerPort = new JPDBShort();
        JPDBChar oThreadCalled = new JPDBChar();


		JPDBChar oRetVal = new JPDBChar();

        JPDBString oErrorMsg = new JPDBString();
        JPDBString oFCRFlag = new JPDBString();
        JPDBString oUpdateSeqNoflag = new JPDBString();
        
         JPISIsIndex IsIndex = new JPISIsIndex();

              JPDBShort OldVolumeId = new JPDBShort();
            JPDBChar oIsEncrypt       = new JPDBChar();
            JPDBInteger oActualDocSize = new JPDBInteger();
            JPDBString oFileExt = new JPDBString();
            JPDBString Version=new JPDBString();
            JPDBShort DocHeader=new JPDBShort();
            JPDBShort VolBlockHeader=new JPDBShort();
             JPDBShort DiskId=new JPDBShort();
              JPDBShort oRemoteSiteId = new JPDBShort();
            JPDBShort oRemotePortId = new JPDBShort();
            JPDBString oRemoteSiteAdd = new JPDBString();
            JPDBInteger oDocOnRemoteSite = new JPDBInteger();
            JPDBInteger oVolBlockId = new JPDBInteger();
            JPDBInteger oDocOffset = new JPDBInteger();
            JPDBInteger oDocSize = new JPDBInteger();
              oSMSType = new JPDBShort();
              oFileType = new JPDBString();

            JPDBString Status = new JPDBString();
            JPDBString newfilename = new JPDBString();
              // IsIndex names the target volume and document index that are passed to
              // ISAdddocS3File_MT.
              IsIndex.m_sVolumeId=VolumeId;
              IsIndex.m_nDocIndex=docIndex;


								 

								if(CImageServer.IsDebugLogEnabled)
								 {
								     CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentToS3_MT = "+"After connecting JTS and before NGOValidateUserForSession call:\r\n\t"+"<VolumeId>" + VolumeId + "</VolumeId>" + " <FileName>" + FileName + "</FileName>");
								 }
								try
								{
									
								

									// The session must be valid before the document is looked up.
									// The result is returned through oSQLStat, not thrown.
									JtsIsrvr.NGOValidateUserForSession(cabinetName, SessionID, Password, oSQLStat,  Status);

								  if(CImageServer.IsDebugLogEnabled)
									 {
									     CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentToS3_MT = "+"After connecting JTS and after NGOValidateUserForSession call:\r\n\t"+"<VolumeId>" + VolumeId + "</VolumeId>" + " <FileName>" + FileName + "</FileName>");
									 }
									 // A non-zero status means failure, and that status becomes
									 // the error code of the thrown exception.
									 if( oSQLStat.value != 0)
									 {
										CPISGeneral.ErrorLog_MT(2,oSQLStat.value,"AddDocumentToS3_MT",oSQLStat.errorMsg, false, null);
									   message = " AddDocumentToS3_MT : " + oSQLStat.errorMsg;
									 if( JtsCloseConFlag == true )
										JtsIsrvr.NGOCloseConnection();
									 throw new JPISException(oSQLStat.value,message);
									 }

                JPDBString oneFormat = new JPDBString();
		
					// This fills in where the existing document lives: volume block, offset, size,
					// remote site, headers, disk, old volume, encryption, file extension and type.
					JtsIsrvr.NGOISGetDocument(cabinetName, VolumeId, siteid, docIndex,SessionID, oDocOnRemoteSite,  oVolBlockId, oVolBlockPath,oDocOffset, oDocSize, oSiteName,oRemoteSiteId, oRemoteSiteAdd, oRemotePortId, Version,DocHeader, VolBlockHeader, DiskId,OldVolumeId,oSQLStat,oSMSType, oIsEncrypt, oActualDocSize, oFileExt, oFileType, oneFormat );

			 if(CImageServer.IsDebugLogEnabled)
			{
			    CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentToS3_MT = "+"After NGOISGetDocument call:\r\n\t"+"<VolumeId>" + VolumeId + "</VolumeId>" + " <FileName>" + FileName + "</FileName>");
			}
                        if( oSQLStat.value != 0)
			{
			    CPISGeneral.ErrorLog_MT(2,oSQLStat.value,"AddDocument_MT",oSQLStat.errorMsg, false, null);
			    message = " AddDocument_MT : " + oSQLStat.errorMsg;
			    if( JtsCloseConFlag == true )
			    {
				JtsIsrvr.NGOCloseConnection();
			    }
			    throw new JPISException(oSQLStat.value,message);
			}
			 // The offset is moved past the document header so it points at the data. For example,
			 // an offset of 1000 with a header of 64 becomes 1064.
			 oDocOffset.value +=DocHeader.value;
		  // The size used for the read is the size the server stored, not the size of the local
		  // file.
		  int ReadSize=oDocSize.value;

			if(CImageServer.IsDebugLogEnabled)
			{
			    CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentToS3_MT = "+"After NGOISGetDocument and before ISAdddocS3File_MT call:\r\n\t"+"<VolumeId>" + VolumeId + "</VolumeId>" + " <FileName>" + FileName + "</FileName>");
			}
			// newfilename is an output holder that is filled here and copied into NewIsIndex
			// below.
			CPISIOInterface.ISAdddocS3File_MT(IsIndex,oRemoteSiteId.value,oRemoteSiteAdd.value,oRemotePortId.value,oVolBlockId.value,oVolBlockPath.value,ReadSize,oDocOffset.value,
											  FileName,OldVolumeId.value,DiskId.value,Version.value, cabinetName, oSMSType.value, JtsIsrvr ,docIndex,oFileExt.value,oFileType.value,oneDocumentPerPNFileFlag,newfilename,OrgDocSize);

			 if(CImageServer.IsDebugLogEnabled)
			 {
			     CImageServer.writeImageServerDebugLog(cabinetName, "AddDocumentToS3_MT = "+"After ISAdddocS3File_MT call:\r\n\t"+"<VolumeId>" + VolumeId + "</VolumeId>" + " <FileName>" + FileName + "</FileName>");
			 }

			 // NewIsIndex is written only after every step has succeeded. Its size is the local
			 // file length OrgDocSize.
			 NewIsIndex.m_sVolumeId=VolumeId;
			 NewIsIndex.m_nDocIndex=docIndex;
			 NewIsIndex.m_nDocSize=OrgDocSize;
                         NewIsIndex.m_nFileNAme=newfilename.value;
								}
								catch(JtsException Excep)
								{
								 // Server-side exceptions keep their own JTS error code.
								 int JtsCode = Excep.getErrorCode();
								 CPISGeneral.ErrorLog_MT(5,JtsCode,"AddDocumentToS3_MT",Excep.errorMsg, false, null,Excep);
								 message = " AddDocumentToS3_MT : " + Excep.errorMsg;
								  if( JtsCloseConFlag == true )
									 JtsIsrvr.NGOCloseConnection();
								  throw new JPISException(JtsCode,message);
								}

        }
		catch( Exception e )
        {
             int JtsCode = -1000;
             CPISGeneral.ErrorLog_MT(-1000, JtsCode, "AddDocumentToS3_MT/Exception", e.getMessage(), false, null,e);
             message = "AddDocumentToS3_MT/Exception : " + e.getMessage();
               if( JtsCloseConFlag == true )
                  JtsIsrvr.NGOCloseConnection();
         throw new JPISException(JtsCode,message);
          }
          catch( Error er )
          {
             int JtsCode = -1000;
             CPISGeneral.ErrorLog_MT(-1000, JtsCode, "AddDocumentToS3_MT/Error", er.getMessage(), false, null,er);
             message = "AddDocumentToS3_MT/Error : " + er.getMessage();
              if( JtsCloseConFlag == true )
                 JtsIsrvr.NGOCloseConnection();


           throw new JPISException(JtsCode,message);
          }
        finally
        {
		  // The finally block runs on every path, so a connection opened in this method is closed
		  // here even after a success.
		  if( JtsCloseConFlag == true )
			 JtsIsrvr.NGOCloseConnection();
			File hFile=null;

     	}

    }//end of function AddDocumentToS31_MT(...)





}//public class CPISDocumentTxn
