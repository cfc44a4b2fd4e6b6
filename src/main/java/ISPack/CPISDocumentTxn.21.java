package ISPack;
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

import NSMS.CSMSRqstr;
import NSMS.SMSfOpenMode;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class CPISDocumentTxn implements JPISErrors, JPISConstants, SMSfOpenMode {

/**
 * Deletes the document identified by IsIndex from the remote site SiteId. Validation failures
 * raise -6001. A connection this method opens itself is closed before it returns or throws. A
 * caller-supplied JtsCon is wrapped and left open.
 */
public static void DeleteDocFromRemoteSite_MT(JtsConnection JtsCon, String JtsAddress, short JtsPortId,
        String cabinetName, JPISIsIndex IsIndex, short SiteId) throws JPISException {
    JtsImgSrvr JtsIsrvr = null;
    boolean JtsCloseConFlag = false;
    String message = null;
    String ISEncoding = CImageServer.ISEncoding;
    try {
        // Check the params.
        if ((JtsCon == null) && (JtsAddress == null)) {
            CPISGeneral.ErrorLog_MT(3, -6001, "DeleteDocFromRemoteSite_MT", "Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false, null);
            message = "DeleteDocFromRemoteSite_MT : " + "Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
            throw new JPISException(-6001, message);
        }
        // JtsPortId is a short, so only the negative check can reject a value.
        if ((JtsPortId < 0) || (JtsPortId > 65535)) {
            CPISGeneral.ErrorLog_MT(3, -6001, "DeleteDocFromRemoteSite_MT", "Invalid PortId specified.", false, null);
            message = "DeleteDocFromRemoteSite_MT : " + "Invalid PortId  : " + JtsPortId + " specified.";
            throw new JPISException(-6001, message);
        }
        if (cabinetName == null) {
            CPISGeneral.ErrorLog_MT(3, -6001, "DeleteDocFromRemoteSite_MT", "Invalid cabinetName specified", false, null);
            message = "DeleteDocFromRemoteSite_MT : " + "Invalid cabinetName  : " + cabinetName + " specified.";
            throw new JPISException(-6001, message);
        }
        // The cabinet name is recorded globally before the remaining parameters are checked, so it
        // stays set even if a later check fails.
        JPISCabinetName.setCabinetName(cabinetName);
        if (IsIndex == null) {
            CPISGeneral.ErrorLog_MT(3, -6001, "DeleteDocFromRemoteSite_MT", "Invalid IsIndex specified", false, null);
            message = "DeleteDocFromRemoteSite_MT : " + "Invalid IsIndex  : " + IsIndex + " specified.";
            throw new JPISException(-6001, message);
        }
        // Site ids are positive, so zero is rejected along with negative values.
        if (SiteId <= 0) {
            CPISGeneral.ErrorLog_MT(3, -6001, "DeleteDocFromRemoteSite_MT", "Invalid SiteId specified.", false, null);
            message = "DeleteDocFromRemoteSite_MT : " + "Invalid SiteId : " + SiteId + " specified.";
            throw new JPISException(-6001, message);
        }
        // In JNDI mode both JtsCon and JtsAddress are ignored, and a fresh connection is always
        // opened through the lookup settings.
        if (CImageServer.IsJNDI) {
            try {
                JtsIsrvr = new JtsImgSrvr(ISEncoding);
                JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean, CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName);
                // The flag is set only after a successful connect. From here on every exit path
                // must close the connection.
                JtsCloseConFlag = true;
            } catch (JtsException JtsExcep) {
                // Nothing was opened, so the flag stays false and no close is attempted.
                JtsIsrvr = null;
                int JtsCode = JtsExcep.getErrorCode();
                CPISGeneral.ErrorLog_MT(5, JtsCode, "DeleteDocFromRemoteSite_MT", JtsExcep.errorMsg, false, null, JtsExcep);
                message = "DeleteDocFromRemoteSite_MT : " + JtsExcep.errorMsg;
                throw new JPISException(JtsCode, message);
            }
        } else {
            if (JtsCon == null) {
                // Create the JtsImgSrvr object
                try {
                    JtsIsrvr = new JtsImgSrvr(ISEncoding);
                    JtsIsrvr.NGOConnectToServer(JtsAddress, JtsPortId, 0);
                    JtsCloseConFlag = true;
                } catch (JtsException JtsExcep) {
                    JtsIsrvr = null;
                    int JtsCode = JtsExcep.getErrorCode();
                    CPISGeneral.ErrorLog_MT(5, JtsCode, "DeleteDocFromRemoteSite_MT", JtsExcep.errorMsg, false, null, JtsExcep);
                    message = "DeleteDocFromRemoteSite_MT : " + JtsExcep.errorMsg;
                    throw new JPISException(JtsCode, message);
                }
            } else {
                // The caller owns this connection, so JtsCloseConFlag stays false and it is never
                // closed here.
                JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
            }
        }

        JPDBInteger oSQLStat = new JPDBInteger();
        // Make the delete call
        try {
            JtsIsrvr.NGOISDeleteDocFromRemoteSite(cabinetName, IsIndex.m_sVolumeId, IsIndex.m_nDocIndex, SiteId, oSQLStat);
            // A non-zero status is a server-side failure reported through the out parameter rather
            // than as an exception. Its value becomes the thrown error code.
            if (oSQLStat.value != 0) {
                CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "DeleteDocFromRemoteSite_MT", oSQLStat.errorMsg, false, null);
                message = "DeleteDocFromRemoteSite_MT : " + oSQLStat.errorMsg;
                if (JtsCloseConFlag) {
                    JtsIsrvr.NGOCloseConnection();
                }
                throw new JPISException(oSQLStat.value, message);
            }
        } catch (JtsException Excep) {
            int JtsCode = Excep.getErrorCode();
            CPISGeneral.ErrorLog_MT(5, JtsCode, "DeleteDocFromRemoteSite_MT", Excep.errorMsg, false, null, Excep);
            message = "DeleteDocFromRemoteSite_MT : " + Excep.errorMsg;
            if (JtsCloseConFlag) {
                JtsIsrvr.NGOCloseConnection();
            }
            throw new JPISException(JtsCode, message);
        }
        // Normal path: release only the connection this method opened.
        if (JtsCloseConFlag) {
            JtsIsrvr.NGOCloseConnection();
        }
    } catch (Exception e) {
        int JtsCode = -1000;
        CPISGeneral.ErrorLog_MT(-1000, JtsCode, "DeleteDocFromRemoteSite_MT/Exception", e.getMessage(), false, null, e);
        message = "DeleteDocFromRemoteSite_MT/Exception : " + e.getMessage();
        if (JtsCloseConFlag) {
            JtsIsrvr.NGOCloseConnection();
        }
        throw new JPISException(JtsCode, message);
    } catch (Error er) {
        int JtsCode = -1000;
        CPISGeneral.ErrorLog_MT(-1000, JtsCode, "DeleteDocFromRemoteSite_MT/Error", er.getMessage(), false, null, er);
        message = "DeleteDocFromRemoteSite_MT/Error : " + er.getMessage();
        if (JtsCloseConFlag) {
            JtsIsrvr.NGOCloseConnection();
        }
        throw new JPISException(JtsCode, message);
    }
}


/**
 * Salvages the document identified by IsIndex in cabinetName. It follows the same connection and
 * cleanup rules as DeleteDocFromRemoteSite_MT but takes no site id.
 */
public static void SalvageDoc_MT(
		JtsConnection JtsCon,
		String JtsAddress,
		short JtsPortId,
		String cabinetName,
		JPISIsIndex IsIndex)
		throws JPISException {
	JtsImgSrvr JtsIsrvr = null;
	boolean JtsCloseConFlag = false;
	String message = null;
	String ISEncoding = CImageServer.ISEncoding;
	try {
		// Check params
		if ((JtsCon == null) && (JtsAddress == null)) {
			CPISGeneral.ErrorLog_MT(
				3,
				-6001,
				"SalvageDoc_MT",
				"Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
				false,
				null);
			message =
				"SalvageDoc_MT : "
					+ "Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
			throw new JPISException(-6001, message);
		}
		if ((JtsPortId < 0) || (JtsPortId > 65535)) {
			CPISGeneral.ErrorLog_MT(
				3,
				-6001,
				"SalvageDoc_MT",
				"Invalid PortId specified.",
				false,
				null);
			message =
				"SalvageDoc_MT : " + "Invalid JtsPortId  : " + JtsPortId + " specified.";
			throw new JPISException(-6001, message);
		}
		if (cabinetName == null) {
			CPISGeneral.ErrorLog_MT(
				3,
				-6001,
				"SalvageDoc_MT",
				"Invalid cabinetName specified",
				false,
				null);
			message =
				"SalvageDoc_MT : " + "Invalid cabinetName  : " + cabinetName + " specified.";
			throw new JPISException(-6001, message);
		}
		// Recorded before IsIndex is checked, so it stays set even when that check fails.
		JPISCabinetName.setCabinetName(cabinetName);
		if (IsIndex == null) {
			CPISGeneral.ErrorLog_MT(
				3,
				-6001,
				"SalvageDoc_MT",
				"Invalid IsIndex specified",
				false,
				null);
			message = "SalvageDoc_MT : " + "Invalid IsIndex  : " + IsIndex + " specified.";
			throw new JPISException(-6001, message);
		}

		// Connect to the Transaction server
		if (CImageServer.IsJNDI) {
			try {
				JtsIsrvr = new JtsImgSrvr(ISEncoding);
				JtsIsrvr.NGOConnectToServer(
					CImageServer.ISProviderURL,
					CImageServer.ISJndiContextFactory,
					CImageServer.ISLookupBean,
					CImageServer.ISUrlPackagePrefix,
					CImageServer.ISPartitionName);
				// Set only after a successful connect, so the close calls below touch only
				// connections this method created.
				JtsCloseConFlag = true;
			} catch (JtsException JtsExcep) {
				JtsIsrvr = null;
				int JtsCode = JtsExcep.getErrorCode();
				CPISGeneral.ErrorLog_MT(
					5,
					JtsCode,
					"SalvageDoc_MT",
					JtsExcep.errorMsg,
					false,
					null,
					JtsExcep);
				message = "SalvageDoc_MT : " + JtsExcep.errorMsg;
				throw new JPISException(JtsCode, message);
			}
		} else {
			if (JtsCon == null) {
				// Create the JtsImgSrvr object
				try {
					JtsIsrvr = new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(JtsAddress, JtsPortId, 0);
					JtsCloseConFlag = true;
				} catch (JtsException JtsExcep) {
					JtsIsrvr = null;
					int JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(
						5,
						JtsCode,
						"SalvageDoc_MT",
						JtsExcep.errorMsg,
						false,
						null,
						JtsExcep);
					message = "SalvageDoc_MT : " + JtsExcep.errorMsg;
					throw new JPISException(JtsCode, message);
				}
			} else {
				// This connection is owned by the caller and is not closed here.
				JtsIsrvr = new JtsImgSrvr(JtsCon, ISEncoding);
			}
		}


		JPDBInteger oSQLStat = new JPDBInteger();
		// Make the salvage call
		try {
			JtsIsrvr.NGOISSalvageDoc(
				cabinetName,
				IsIndex.m_sVolumeId,
				IsIndex.m_nDocIndex,
				oSQLStat);
			// A non-zero status is the server's error code and is thrown as is, after closing our
			// own connection.
			if (oSQLStat.value != 0) {
				CPISGeneral.ErrorLog_MT(
					2,
					oSQLStat.value,
					"SalvageDoc_MT",
					oSQLStat.errorMsg,
					false,
					null);
				message = "SalvageDoc_MT : " + oSQLStat.errorMsg;
				if (JtsCloseConFlag) {
					JtsIsrvr.NGOCloseConnection();
				}
				throw new JPISException(oSQLStat.value, message);
			}
		} catch (JtsException Excep) {
			int JtsCode = Excep.getErrorCode();
			CPISGeneral.ErrorLog_MT(
				5,
				JtsCode,
				"SalvageDoc_MT",
				Excep.errorMsg,
				false,
				null,
				Excep);
			message = "SalvageDoc_MT : " + Excep.errorMsg;
			if (JtsCloseConFlag) {
				JtsIsrvr.NGOCloseConnection();
			}
			throw new JPISException(JtsCode, message);
		}
		// Close the transaction connection
		if (JtsCloseConFlag) {
			JtsIsrvr.NGOCloseConnection();
		}
	} catch (Exception e) {
		int JtsCode = -1000;
		CPISGeneral.ErrorLog_MT(
			-1000,
			JtsCode,
			"SalvageDoc_MT/Exception",
			e.getMessage(),
			false,
			null,
			e);
		message = "SalvageDoc_MT/Exception : " + e.getMessage();
		if (JtsCloseConFlag) {
			JtsIsrvr.NGOCloseConnection();
		}
		throw new JPISException(JtsCode, message);
	} catch (Error er) {
		int JtsCode = -1000;
		CPISGeneral.ErrorLog_MT(
			-1000,
			JtsCode,
			"SalvageDoc_MT/Error",
			er.getMessage(),
			false,
			null,
			er);
		message = "SalvageDoc_MT/Error : " + er.getMessage();
		if (JtsCloseConFlag) {
			JtsIsrvr.NGOCloseConnection();
		}
		throw new JPISException(JtsCode, message);
	}
}


/**
 * Reads ReadSize bytes starting at ReadOffset within the document's content into DocFileName. It
 * uses the caller's JtsIsrvr, which is never closed here. oSiteName is filled by the document
 * lookup.
 */
public static void GetDocPartial_MT(String cabinetName,
        JPISIsIndex IsIndex,
        String UserIndex,
        int ReadOffset,
        int ReadSize,
        String DocFileName,
        JtsImgSrvr JtsIsrvr,
        CSMSRqstr hRemoteSMSSrc,
        short ClientSite,
        boolean RepLogFlag,
        RandomAccessFile hLogFileOut,
        JPDBString oSiteName) throws JPISException {

    String message = null;
    try {
        // check for the valid cabinetName
        if (cabinetName == null) {
            CPISGeneral.ErrorLog_MT(3,
                    -6001,
                    "GetDocPartial_MT",
                    "Invalid cabinet name specified.",
                    RepLogFlag,
                    hLogFileOut);

            message = "Invalid Cabinet Name : " + cabinetName + " specified.";
            throw new JPISException(-6001, message);
        }
        JPISCabinetName.setCabinetName(cabinetName);
        // check for the valid IsIndex
        if (IsIndex == null) {
            CPISGeneral.ErrorLog_MT(3,
                    -6001,
                    "GetDocPartial_MT",
                    "Invalid IsIndex specified.",
                    RepLogFlag,
                    hLogFileOut);

            message = "Invalid IsIndex : NULL  specified.";
            throw new JPISException(-6001, message);
        }

        // A null user index is normalised to empty, so the check below can treat "no user index"
        // uniformly.
        if (UserIndex == null) {
            UserIndex = new String("");
        }
        // The document must be identified either by a non-negative document index or by a
        // non-empty user index. It is rejected only when both are missing.
        if (IsIndex.m_nDocIndex < 0 && (UserIndex.equals(""))) {
            CPISGeneral.ErrorLog_MT(3,
                    -6001, "GetDocPartial",
                    "No valid index passed",
                    RepLogFlag, hLogFileOut);
            throw new JPISException(-6001,
                    "No valid index passed");
        }

        if (oSiteName == null) {
            CPISGeneral.ErrorLog_MT(3,
                    -6001,
                    "GetDocPartial_MT",
                    "Invalid Output Parameter For SiteName:NULL specified.",
                    RepLogFlag,
                    hLogFileOut);

            message = "Invalid Output Parameter For SiteName: " + oSiteName + " specified.";
            throw new JPISException(-6001, message);
        }

        // Opening in "rw" mode creates the target file if it is absent, which checks early that
        // the path is writable. A null DocFileName surfaces as NullPointerException from the File
        // constructor.
        try {

            File hFile = new File(DocFileName);
            RandomAccessFile WFile = new RandomAccessFile(hFile, "rw");
            WFile.close();
        } catch (NullPointerException Excep) {
            CPISGeneral.ErrorLog_MT(3,
                    -6001,
                    "GetDocPartial_MT",
                    "FileName cannot be NULL.",
                    RepLogFlag, hLogFileOut,
                    Excep);
            message = "FileName cannot be NULL.";
            throw new JPISException(-6001, message);
        } catch (IOException Excep) {
            CPISGeneral.ErrorLog_MT(3,
                    -6001,
                    "GetDocPartial_MT",
                    "Exception while creating the file." + Excep.getMessage(),
                    RepLogFlag, hLogFileOut,
                    Excep);
            message = "Exception while creating the file." + Excep.getMessage();
            throw new JPISException(-6001, message);

        }

        // variables to be passed to the JTs routine
        JPDBInteger oDocOnRemoteSite = new JPDBInteger();
        JPDBInteger oVolBlockId = new JPDBInteger();
        JPDBString oVolBlockPath = new JPDBString();
        JPDBInteger oDocOffset = new JPDBInteger();
        JPDBInteger oDocSize = new JPDBInteger();
        JPDBInteger oSQLStat = new JPDBInteger();
        JPDBShort oRemoteSiteId = new JPDBShort();
        JPDBShort oRemotePortId = new JPDBShort();
        JPDBString oRemoteSiteAdd = new JPDBString();
        JPDBString Version = new JPDBString();
        JPDBShort DocHeader = new JPDBShort();
        JPDBShort VolBlockHeader = new JPDBShort();
        JPDBShort DiskId = new JPDBShort();
        JPDBShort OldVolumeId = new JPDBShort();
        JPDBShort oSMSType = new JPDBShort();

        JPDBChar oIsEncrypt = new JPDBChar();
        JPDBInteger oActualDocSize = new JPDBInteger();
        JPDBString oFileExt = new JPDBString();
        JPDBString oFileType = new JPDBString();
        JPDBString createdDate = new JPDBString();



        // Resolves where the document physically lives: volume block, its offset and size, header
        // length and storage type. The status comes back in oSQLStat rather than as an exception.
        try {
            JtsIsrvr.NGOISGetDocument(cabinetName, IsIndex.m_sVolumeId, ClientSite, IsIndex.m_nDocIndex, UserIndex, oDocOnRemoteSite, oVolBlockId, oVolBlockPath, oDocOffset, oDocSize, oSiteName, oRemoteSiteId, oRemoteSiteAdd, oRemotePortId, Version, DocHeader, VolBlockHeader, DiskId, OldVolumeId, oSQLStat, oSMSType, oIsEncrypt, oActualDocSize, oFileExt, oFileType, createdDate);

            if (oSQLStat.value != 0) {
                CPISGeneral.ErrorLog_MT(2,
                        oSQLStat.value,
                        "GetDocPartial_MT/NGOISGetDocument",
                        oSQLStat.errorMsg,
                        RepLogFlag, hLogFileOut);
                message = oSQLStat.errorMsg;
                throw new JPISException(oSQLStat.value, message);
            }
        } catch (JtsException Excep) {
            int JtsCode = Excep.getErrorCode();
            message = Excep.errorMsg;
            CPISGeneral.ErrorLog_MT(5,
                    JtsCode,
                    "GetDocPartial_MT",
                    message,
                    RepLogFlag, hLogFileOut,
                    Excep);
            throw new JPISException(JtsCode, message);
        }

// If the document was on a remote site change the client site to the site returned      
        if (oDocOnRemoteSite.value == 1) {
            ClientSite = oRemoteSiteId.value;
        }

        // The requested range must lie within the document. For example, DocSize 1000 with offset
        // 900 and size 200 gives 1100 and is rejected, while offset 800 and size 200 is accepted.
        if ((ReadOffset + ReadSize) > oDocSize.value) {
            CPISGeneral.ErrorLog_MT(3,
                    -6001,
                    "GetDocPartial_MT",
                    "Size to be read exceeds the DocSize.",
                    RepLogFlag, hLogFileOut);
            message = "Size to be read exceeds the DocSize.";
            throw new JPISException(-6001, message);
        }

        JPDBString siteName = new JPDBString();
        JPDBShort homeSite = new JPDBShort();
        JPDBString volumeName = new JPDBString();
        JPDBShort volBlockSize = new JPDBShort();
        JPDBChar repType = new JPDBChar();
        JPDBString volBlockPath = new JPDBString();

        JPDBChar volEncrFlag = new JPDBChar();
        JPDBString encrKey = new JPDBString();
        JPDBString passwordAlgorithm = new JPDBString();
        JPDBString oEncrServiceClass = new JPDBString();
        JPDBString oneDocumentPerPNFileFlag = new JPDBString();
        JPDBString oneFormat = new JPDBString();
        // oSQLStat is reused here, so it now holds the volume-attribute status. A non-zero value
        // is only logged and does not stop the read.
        JtsIsrvr.NGOISGetVolumeAttributes(cabinetName, IsIndex.m_sVolumeId, homeSite, siteName, volumeName, volBlockSize, repType, volBlockPath, oSQLStat, volEncrFlag, passwordAlgorithm, encrKey, oEncrServiceClass, oneDocumentPerPNFileFlag, oneFormat);

        if (oSQLStat.value != 0) {
            CPISGeneral.ErrorLog_MT(2, oSQLStat.value, "GetDocInFile_MT", oSQLStat.errorMsg, false, null);
            message = " GetDocInFile_MT : " + oSQLStat.errorMsg;
        }

        // Stored without a header: offset only by the read position
        if (oSMSType.value == 1) {



            // For these file types, or with one document per file, no document header precedes the
            // data. For example, stored offset 4096 with ReadOffset 100 gives 4196.
            if ("V".equals(oFileType.value) || "U".equals(oFileType.value) || oneDocumentPerPNFileFlag.value.equalsIgnoreCase("Y")) {
                oDocOffset.value = oDocOffset.value + ReadOffset;
            } else {
                // The header sits before the data and is skipped. For example, offset 4096, header
                // 512 and ReadOffset 100 give 4708.
                oDocOffset.value = oDocOffset.value + DocHeader.value + ReadOffset;
            }
        } else {
            // add the Header here
            oDocOffset.value = oDocOffset.value + DocHeader.value + ReadOffset;

        }


// call the routine to get the partial image
        try {
            // ClientSite may have been replaced by the remote site id above, and oDocOffset is now
            // absolute.
            CPISIOInterface.ISGetDocInFile_MT(IsIndex, ClientSite, oVolBlockId.value, oVolBlockPath.value, ReadSize, oDocOffset.value, DocFileName, OldVolumeId.value, DiskId.value, Version.value, hRemoteSMSSrc, RepLogFlag, hLogFileOut, cabinetName, oSMSType.value, JtsIsrvr, oFileExt.value, oFileType.value, oneDocumentPerPNFileFlag);
        } catch (JPISException ISExcep) {
            throw ISExcep;
        }

    } catch (Exception e) {
        int JtsCode = -1000;
        CPISGeneral.ErrorLog_MT(-1000,
                JtsCode,
                "GetDocPartial_MT/Exception",
                e.getMessage(),
                false, null, e);
        message = "GetDocPartial_MT/Exception : " + e.getMessage();
        throw new JPISException(JtsCode, message);
    } catch (Error er) {
        int JtsCode = -1000;
        CPISGeneral.ErrorLog_MT(-1000,
                JtsCode,
                "GetDocPartial_MT/Error",
                er.getMessage(),
                false, null, er);
        message = "GetDocPartial_MT/Error : " + er.getMessage();
        throw new JPISException(JtsCode, message);
    }
}
}
