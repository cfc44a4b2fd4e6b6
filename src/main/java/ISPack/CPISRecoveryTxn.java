package ISPack;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISFileParams;
import ISPack.ISUtil.JPISGetDocString;
import ISPack.ISUtil.JPISRecoverSite;
import ISPack.ISUtil.JPISRecoverVolBlock;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;

/**
 * Recovery transactions of the non-MT API: re-register in the cabinet a site or a volume block
 * from the records its storage server keeps. Failures are logged and the shared
 * CImageServer.oExcep is thrown (helpers of CPISReportTxn).
 */
public class CPISRecoveryTxn implements JPISErrors, JPISConstants
{
	private CPISRecoveryTxn()
	{}

	/**
	 * Reads the site record of SiteId from the storage server at SiteAddress:PortId and registers
	 * the site again under the same id. SiteName receives the name kept in the record.
	 */
	protected static void RecoverSite(String cabinetName, short SiteId, String SiteAddress, short PortId, JPDBString SiteName)
			throws JPISException
	{
		String func = "RecoverSite";
		CPISReportTxn.begin(cabinetName, func);
		CPISReportTxn.invalid(SiteId <= 0, func, "Invalid SiteId specified");
		CPISReportTxn.invalid(SiteAddress == null || SiteAddress.length() == 0 || SiteAddress.length() > 49, func,
				"Invalid SiteAddress specified");
		CPISReportTxn.invalid(PortId < 0, func, "Invalid PortId specified");
		CPISReportTxn.invalid(SiteName == null, func, "Invalid Output Parameter For SiteName:NULL specified");
		// Like RegisterSite, no client site is needed: the site is reached by its own address.
		if (!CImageServer.JtsIsrvr.getConnectionStatus()) {
			CPISGeneral.ErrorLog(3, -6003, func, "No connection with Transaction Server");
			throw CImageServer.oExcep;
		}
		JPISRecoverSite SiteInfo = new JPISRecoverSite();
		// The record is read from the storage server before the cabinet is touched, so nothing is
		// registered when it cannot be read. The name registered is the one in the record.
		CPISIOInterface.ISRecoverSite(SiteId, SiteAddress, PortId, SiteInfo);
		JPDBInteger oSQLStat = new JPDBInteger();
		try {
			CImageServer.JtsIsrvr.NGOISRecoverSite(cabinetName, SiteId, SiteAddress, PortId, SiteInfo.m_strSiteName, oSQLStat);
			CPISReportTxn.check(oSQLStat, func);
		} catch (JtsException Excep) {
			throw CPISReportTxn.jts(Excep, func);
		}
		// SiteName is set only after the cabinet accepted the site, so on any failure it keeps its
		// earlier value.
		SiteName.value = SiteInfo.m_strSiteName;
	}

	/**
	 * Reads the header and the documents of a volume block file on the local storage server
	 * ("SMS:<LABEL>\PN00V0VB.SSS") and re-creates in the cabinet its volume (if missing), the
	 * block and its documents, with the ids the file carries.
	 */
	protected static void RecoverVolBlock(String cabinetName, String VolBlkFile) throws JPISException
	{
		String func = "RecoverVolBlock";
		CPISReportTxn.begin(cabinetName, func);
		CPISReportTxn.invalid(VolBlkFile == null || VolBlkFile.length() == 0, func, "Invalid VolBlkFile specified");
		// connect also requires a registered client site; ValidateSMS then adds the check for the
		// SMS connection.
		CPISReportTxn.connect(func);
		// The block file is read through the shared connection with the local SMS.
		if (CPISGeneral.ValidateSMS() == false)
			throw CImageServer.oExcep;
		JPISRecoverVolBlock VolBlkInfo = new JPISRecoverVolBlock();
		JPISFileParams Param = new JPISFileParams();
		JPDBString Label = new JPDBString();
		JPDBString Path = new JPDBString();
		// ISRecoverVolBlock fills the header fields, the ids in Param, and the label and directory
		// that the next read uses.
		CPISIOInterface.ISRecoverVolBlock(VolBlkFile, VolBlkInfo, Param, Label, Path);
		JPISGetDocString DocString = new JPISGetDocString();
		// The document list is read between Param.m_nDocStart and Param.m_nFileSize. The short
		// output is not used.
		CPISIOInterface.ISGetDocString(Label.value, Path.value, Param.m_nDocStart, Param.m_nFileSize, DocString, new JPDBShort());
		JPDBInteger oSQLStat = new JPDBInteger();
		try {
			// The whole file counts as used: header and documents up to its end.
			CImageServer.JtsIsrvr.NGOISRecoverVolBlock(cabinetName, Param.m_sVolumeId, VolBlkInfo.m_strVolumeName,
					VolBlkInfo.m_sHomeSite, VolBlkInfo.m_sVolBlockSize, VolBlkInfo.m_cReplicateType,
					VolBlkInfo.m_strDefVolumePath, Param.m_sVolBlockId, Param.m_sSiteId, VolBlkInfo.m_strVolBlockPath,
					Param.m_nFileSize, DocString.m_strDocString, oSQLStat);
			CPISReportTxn.check(oSQLStat, func);
		} catch (JtsException Excep) {
			throw CPISReportTxn.jts(Excep, func);
		}
	}
}
