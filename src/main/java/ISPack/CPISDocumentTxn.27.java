package ISPack;

import ISPack.ISUtil.JPDBRecoverDocData;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;

import Jdts.Client.JtsConnection;
import NSMS.SMSfOpenMode;

public class CPISDocumentTxn
        implements JPISErrors, JPISConstants, SMSfOpenMode {
    /**
     * Adds a migrated document, taking the volume from the VolumeIdInfo mapping for the file's
     * directory instead of the VolumeId argument. Every failure surfaces as a JPISException with
     * code -6001 or the code raised further down.
     */
    public static void AddDocumentMigration_MT(
            JtsConnection JtsCon,
            String JtsAddress,
            short PortId,
            String cabinetName,
            short VolumeId,
            String FileName,
            JPDBRecoverDocData oDocDBData,
            String UserIndex,
            String srvrType,
            JPISIsIndex NewIsIndex)
            throws JPISException {
        try {
            // An empty mapping is reported separately from a missing entry, so an uninitialised
            // mapping is not mistaken for a missing directory.
            if (CImageServer.VolumeIdInfo.isEmpty()) {
                if (CImageServer.IsDebugLogEnabled) {
                    CImageServer.writeImageServerDebugLog(cabinetName,
                            "AddDocumentMigration_MT : VolumeIDMapping.xlsx is not initialised" + VolumeId + "</VolumeId>" + " <FileName>" + FileName + "</FileName> <JtsCode>" + JtsCon + "</JtsCode>");
                }//if end
                CPISGeneral.ErrorLog_MT(3, -6001, "AddDocumentMigration_MT", "VolumeIDMapping.xlsx is not initialised",
                        false, null);
                String message = new String("AddDocumentMigration_MT : VolumeIDMapping.xlsx is not initialised " + FileName);
                throw new JPISException(-6001, message);
            }

            // The directory part of the file name selects the volume
            int position = FileName.lastIndexOf("/");
            // FileName must contain "/". The key is everything before the last one, so "a/b/c.tif"
            // gives "a/b".
            String filepathh = FileName.substring(0, position);
            // A null lookup means this directory has no entry in the mapping.
            if (CImageServer.VolumeIdInfo.get(filepathh) == null) {
                if (CImageServer.IsDebugLogEnabled) {
                    CImageServer.writeImageServerDebugLog(cabinetName,
                            "AddDocumentMigration_MT : No Volume ID specified in VolumeIDMapping.xlsx for file:"
                            + VolumeId + "</VolumeId>" + " <FileName>" + FileName + "</FileName> <JtsCode>" + JtsCon + "</JtsCode>");
                }//if end
                CPISGeneral.ErrorLog_MT(3, -6001, "AddDocumentMigration_MT", "VolumeId is not specified in VolumeIDMapping.xlsx for file: " + FileName,
                        false, null);
                String message = new String("AddDocumentMigration_MT : No Volume ID specified in VolumeIDMapping.xlsx for file: " + FileName);
                throw new JPISException(-6001, message);
            }//if end

            try {
                // This overwrites the caller's VolumeId. Only the mapped value reaches the insert.
                // The text must be a decimal that fits in a short (-32768 to 32767), otherwise
                // NumberFormatException is thrown.
                VolumeId = Short.parseShort(CImageServer.VolumeIdInfo.get(filepathh));
            } catch (NumberFormatException e) {
                if (CImageServer.IsDebugLogEnabled) {
                    // VolumeId here is still the caller's value, because the parse failed.
                    CImageServer.writeImageServerDebugLog(cabinetName,
                            "Invalid VolumeId is specified in VolumeIDMapping.xlsx for file:" + VolumeId + "</VolumeId>" + " <FileName>" + FileName + "</FileName> <JtsCode>" + JtsCon + "</JtsCode>");
                }//if end
                CPISGeneral.ErrorLog_MT(3, -6001, "AddDocumentMigration_MT", "Invalid VolumeId is specified in VolumeIDMapping.xlsx for file: " + FileName,
                        false, null);
                String message = new String("AddDocumentMigration_MT : Invalid Volume ID specified in VolumeIDMapping.xlsx for file: " + FileName);
                throw new JPISException(-6001, message);
            }//catch

            // Now insert document in Image server
            AddDocumentMigration1_MT(JtsCon, JtsAddress, PortId,
                    cabinetName, VolumeId, FileName, oDocDBData, UserIndex, srvrType, NewIsIndex);
        } catch (JPISException Excep) {

            // This also catches errors raised by AddDocumentMigration1_MT. VolumeId in the log is
            // the mapped value if the parse succeeded.
            CPISGeneral.ErrorLog_MT(3, Excep.m_nError, "AddDocumentMigration_MT",
                    Excep.m_strMsg, false, null, Excep);

            if (CImageServer.IsDebugLogEnabled)
            {
                CImageServer.writeImageServerDebugLog(cabinetName,
                        "AddDocument_MT = Exception in AddDocumentMigration_MT:\r\n"
                        + "\t<VolumeId>" + VolumeId + "</VolumeId>"
                        + " <FileName>" + FileName + "</FileName>"
                        + " <ErrorCode>" + Excep.m_nError + "</ErrorCode>");
            }//if end

            // The same exception is rethrown, so callers see the original error code and message.
            throw Excep;
        }//catch

    }//AddDocumentMigration_MT() end

}//class end
