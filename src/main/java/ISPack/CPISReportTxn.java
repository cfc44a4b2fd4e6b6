package ISPack;
import ISPack.ISUtil.JPISCabinetName;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;
import Jdts.DataObject.JPDBChar;
import Jdts.DataObject.JPDBISIdPath;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Report transactions of the non-MT API: lists and figures about volumes, sites, blocks and
 * documents. Every output holder and Vector is filled in place; each count equals the size of
 * its Vector. Failures are logged and the shared CImageServer.oExcep is thrown.
 */
public class CPISReportTxn implements JPISErrors, JPISConstants
{
	private CPISReportTxn()
	{}

	/** Lists every volume of the cabinet as JPDBISIdPath (m_nId = volume id, m_strPath = name). */
	protected static void GetVolumesList(String cabinetName, JPDBInteger NoOfVolumes, Vector VolumeList) throws JPISException
	{
		String func = "GetVolumesList";
		begin(cabinetName, func);
		invalid(NoOfVolumes == null || VolumeList == null, func, "Invalid Output Parameter:NULL specified");
		connect(func);
		JPDBInteger oSQLStat = new JPDBInteger();
		// The list is cleared first because the transaction adds to it; stale elements would make
		// count fail.
		VolumeList.removeAllElements();
		try {
			CImageServer.JtsIsrvr.NGOISGetVolumesList(cabinetName, NoOfVolumes, oSQLStat, VolumeList);
			check(oSQLStat, func);
		} catch (JtsException Excep) {
			throw jts(Excep, func);
		}
		// This runs only after check, so a nonzero status is reported ahead of any size mismatch.
		count(NoOfVolumes.value, VolumeList, func);
	}

	/** Lists the sites of the volume (JPDBISSite) as grouped by CPISGeneral.PrepareSitesForVolume. */
	protected static void GetSitesForVolume(String cabinetName, short VolumeId, JPDBInteger NoOfSitesFnd, Vector SiteInfoList) throws JPISException
	{
		String func = "GetSitesForVolume";
		begin(cabinetName, func);
		invalid(VolumeId <= 0, func, "Invalid VolumeId specified");
		invalid(NoOfSitesFnd == null || SiteInfoList == null, func, "Invalid Output Parameter:NULL specified");
		connect(func);
		JPDBInteger oSQLStat = new JPDBInteger();
		Vector vVolReplicas = new Vector();
		try {
			// The sites of all volumes are fetched and filtered here, so the count comes from the
			// filtered list, not from the server.
			CImageServer.JtsIsrvr.NGOISGetSitesForAllVolumes(cabinetName, vVolReplicas, oSQLStat);
			check(oSQLStat, func);
		} catch (JtsException Excep) {
			throw jts(Excep, func);
		}
		Hashtable VolSites = new Hashtable();
		// A fresh table for each call leaves the shared CImageServer.VolumeSites unchanged.
		CPISGeneral.PrepareSitesForVolume(vVolReplicas, VolSites);
		// A volume without sites in the relation has no entry and gives an empty list.
		Vector Sites = (Vector) VolSites.get(Short.valueOf(VolumeId));
		SiteInfoList.removeAllElements();
		if (Sites != null)
			SiteInfoList.addAll(Sites);
		NoOfSitesFnd.value = SiteInfoList.size();
	}

	/** Lists every site of the cabinet as JPDBISAddress. */
	protected static void GetSitesList(String cabinetName, JPDBInteger NoOfSitesFnd, Vector SiteList) throws JPISException
	{
		sitesList(cabinetName, NoOfSitesFnd, SiteList, null);
	}

	/** As above; the int is handed to the transaction unchanged (the facade always passes 0). */
	protected static void GetSitesList(String cabinetName, JPDBInteger NoOfSitesFnd, Vector SiteList, int error) throws JPISException
	{
		sitesList(cabinetName, NoOfSitesFnd, SiteList, Integer.valueOf(error));
	}

	private static void sitesList(String cabinetName, JPDBInteger NoOfSitesFnd, Vector SiteList, Integer error) throws JPISException
	{
		String func = "GetSitesList";
		begin(cabinetName, func);
		invalid(NoOfSitesFnd == null || SiteList == null, func, "Invalid Output Parameter:NULL specified");
		connect(func);
		JPDBInteger oSQLStat = new JPDBInteger();
		SiteList.removeAllElements();
		try {
			// A null marks the overload without the int, so each form reaches the matching
			// transaction call.
			if (error == null)
				CImageServer.JtsIsrvr.NGOISGetSitesList(cabinetName, NoOfSitesFnd, oSQLStat, SiteList);
			else
				CImageServer.JtsIsrvr.NGOISGetSitesList(cabinetName, NoOfSitesFnd, oSQLStat, SiteList, error.intValue());
			check(oSQLStat, func);
		} catch (JtsException Excep) {
			throw jts(Excep, func);
		}
		count(NoOfSitesFnd.value, SiteList, func);
	}

	protected static void GetVolumeAttributes(String cabinetName, short VolumeId, JPDBShort HomeSite, JPDBString SiteName,
			JPDBString VolumeName, JPDBShort VolBlockSize, JPDBChar RepType, JPDBString DefVolumePath) throws JPISException
	{
		String func = "GetVolumeAttributes";
		begin(cabinetName, func);
		invalid(VolumeId <= 0, func, "Invalid VolumeId specified");
		invalid(HomeSite == null || SiteName == null || VolumeName == null || VolBlockSize == null || RepType == null
				|| DefVolumePath == null, func, "Invalid Output Parameter:NULL specified");
		connect(func);
		volumeAttributes(cabinetName, VolumeId, HomeSite, SiteName, VolumeName, VolBlockSize, RepType, DefVolumePath, func);
	}

	/** Home site, its document count and the per-replica counts (JPDBISRepStat) of the volume. */
	protected static void GetVolumeReplicationStatus(String cabinetName, short VolumeId, JPDBShort VolHomeSite,
			JPDBInteger NoOfDocsOnHomeSite, JPDBInteger NoOfRepSites, Vector ReplicaStatList) throws JPISException
	{
		String func = "GetVolumeReplicationStatus";
		begin(cabinetName, func);
		invalid(VolumeId <= 0, func, "Invalid VolumeId specified");
		invalid(VolHomeSite == null || NoOfDocsOnHomeSite == null || NoOfRepSites == null || ReplicaStatList == null,
				func, "Invalid Output Parameter:NULL specified");
		connect(func);
		JPDBInteger oSQLStat = new JPDBInteger();
		ReplicaStatList.removeAllElements();
		try {
			CImageServer.JtsIsrvr.NGOISGetVolumeReplicationStatus(cabinetName, VolumeId, VolHomeSite, NoOfDocsOnHomeSite,
					NoOfRepSites, oSQLStat, ReplicaStatList);
			check(oSQLStat, func);
		} catch (JtsException Excep) {
			throw jts(Excep, func);
		}
		count(NoOfRepSites.value, ReplicaStatList, func);
	}

	protected static void GetVolumeIdFromName(String cabinetName, String VolumeName, JPDBShort VolumeId) throws JPISException
	{
		String func = "GetVolumeIdFromName";
		begin(cabinetName, func);
		// Names longer than 34 characters are refused before the server is asked.
		invalid(VolumeName == null || VolumeName.length() == 0 || VolumeName.length() > 34, func, "Invalid VolumeName specified");
		invalid(VolumeId == null, func, "Invalid Output Parameter For VolumeId:NULL specified");
		connect(func);
		JPDBInteger oSQLStat = new JPDBInteger();
		try {
			CImageServer.JtsIsrvr.NGOISGetVolumeIdFromName(cabinetName, VolumeName, VolumeId, oSQLStat);
			check(oSQLStat, func);
		} catch (JtsException Excep) {
			throw jts(Excep, func);
		}
	}

	/** Total bytes of the live documents of the volume on the site. */
	protected static void GetDataReport(String cabinetName, short VolumeId, short SiteId, JPDBInteger DocSum) throws JPISException
	{
		dataReport(cabinetName, VolumeId, SiteId, null, null, DocSum, "GetDataReport");
	}

	/**
	 * As GetDataReport, for documents added between the two dates ("yyyy-MM-dd", both inclusive).
	 * An empty date leaves that end of the period open.
	 */
	protected static void GetPeriodicDataReport(String cabinetName, short VolumeId, short SiteId, String StartDate,
			String EndDate, JPDBInteger DocSum) throws JPISException
	{
		dataReport(cabinetName, VolumeId, SiteId, StartDate, EndDate, DocSum, "GetPeriodicDataReport");
	}

	/** Stored size of the document, as read on the client's site. */
	protected static void GetDocSize(String cabinetName, JPISIsIndex IsIndex, JPDBInteger DocSize) throws JPISException
	{
		String func = "GetDocSize";
		begin(cabinetName, func);
		invalid(IsIndex == null || IsIndex.m_sVolumeId <= 0 || IsIndex.m_nDocIndex <= 0, func, "Invalid IsIndex specified");
		invalid(DocSize == null, func, "Invalid Output Parameter For DocSize:NULL specified");
		short ClientSite = connect(func);
		JPDBInteger oSQLStat = new JPDBInteger();
		JPDBInteger oDocSize = new JPDBInteger();
		try {
			// Only the size is kept from this call; the other holders are discarded. The client
			// site is passed as the site of the lookup.
			CImageServer.JtsIsrvr.NGOISGetDocument(cabinetName, IsIndex.m_sVolumeId, ClientSite, IsIndex.m_nDocIndex, "",
					new JPDBInteger(), new JPDBInteger(), new JPDBString(), new JPDBInteger(), oDocSize, new JPDBString(),
					new JPDBShort(), new JPDBString(), new JPDBShort(), new JPDBString(), new JPDBShort(), new JPDBShort(),
					new JPDBShort(), new JPDBShort(), oSQLStat);
			check(oSQLStat, func);
		} catch (JtsException Excep) {
			throw jts(Excep, func);
		}
		// DocSize changes only on success.
		DocSize.value = oDocSize.value;
	}

	/** Blocks (JPDBISIdPath) of the volume on the site, in the order the transaction server gives. */
	protected static void GetVolumeBlocksList(String cabinetName, short VolumeId, short SiteId, JPDBInteger NoOfBlocks,
			Vector VolBlocksList) throws JPISException
	{
		String func = "GetVolumeBlocksList";
		begin(cabinetName, func);
		volumeSite(VolumeId, SiteId, func);
		invalid(NoOfBlocks == null || VolBlocksList == null, func, "Invalid Output Parameter:NULL specified");
		connect(func);
		JPDBInteger oSQLStat = new JPDBInteger();
		VolBlocksList.removeAllElements();
		try {
			CImageServer.JtsIsrvr.NGOISGetVolBlocksList(cabinetName, VolumeId, SiteId, NoOfBlocks, oSQLStat, VolBlocksList);
			check(oSQLStat, func);
		} catch (JtsException Excep) {
			throw jts(Excep, func);
		}
		count(NoOfBlocks.value, VolBlocksList, func);
	}

	/** As above, sorted by block id: ascending for sortOrder 0, descending for any other value. */
	protected static void GetVolumeBlocksList(String cabinetName, short VolumeId, short SiteId, JPDBInteger NoOfBlocks,
			Vector VolBlocksList, int sortOrder) throws JPISException
	{
		GetVolumeBlocksList(cabinetName, VolumeId, SiteId, NoOfBlocks, VolBlocksList);
		// Elements must be JPDBISIdPath, or the sort throws ClassCastException. List.sort is
		// stable, so equal ids keep the server's order in both directions.
		Comparator<Object> byId = Comparator.comparingInt(b -> ((JPDBISIdPath) b).m_nId);
		VolBlocksList.sort(sortOrder == 0 ? byId : byId.reversed());
	}

	/** Blocks of the volume's home site that still have to be replicated to SiteId. */
	protected static void GetVolumeBlocksListForReplication(String cabinetName, short VolumeId, short SiteId,
			JPDBInteger NoOfBlocks, Vector VolBlocksList) throws JPISException
	{
		String func = "GetVolumeBlocksListForReplication";
		begin(cabinetName, func);
		volumeSite(VolumeId, SiteId, func);
		invalid(NoOfBlocks == null || VolBlocksList == null, func, "Invalid Output Parameter:NULL specified");
		connect(func);
		JPDBShort oHomeSite = new JPDBShort();
		// The home site is looked up first. A failure there is reported as func +
		// "/NGOISGetVolumeAttributes".
		volumeAttributes(cabinetName, VolumeId, oHomeSite, new JPDBString(), new JPDBString(), new JPDBShort(), new JPDBChar(),
				new JPDBString(), func);
		JPDBInteger oSQLStat = new JPDBInteger();
		VolBlocksList.removeAllElements();
		try {
			CImageServer.JtsIsrvr.NGOISGetVolBlockListForReplication(cabinetName, VolumeId, oHomeSite.value, SiteId,
					NoOfBlocks, oSQLStat, VolBlocksList);
			check(oSQLStat, func);
		} catch (JtsException Excep) {
			throw jts(Excep, func);
		}
		count(NoOfBlocks.value, VolBlocksList, func);
	}

	/** Labels (NSMS.SMSVolumeInfo) of the storage server of the site. */
	protected static void GetSMSLabels(String cabinetName, short SiteId, JPDBShort NoOfVol, Vector VolList) throws JPISException
	{
		String func = "GetSMSLabels";
		begin(cabinetName, func);
		invalid(SiteId <= 0, func, "Invalid SiteId specified");
		invalid(NoOfVol == null || VolList == null, func, "Invalid Output Parameter:NULL specified");
		short ClientSite = connect(func);
		// The client's own site is read through the shared SMS connection.
		if (SiteId == ClientSite && CPISGeneral.ValidateSMS() == false)
			throw CImageServer.oExcep;
		JPDBInteger oSQLStat = new JPDBInteger();
		JPDBString oSiteAdd = new JPDBString();
		JPDBShort oPortId = new JPDBShort();
		try {
			CImageServer.JtsIsrvr.NGOISCheckSite(cabinetName, SiteId, oSiteAdd, oPortId, oSQLStat);
			check(oSQLStat, func);
		} catch (JtsException Excep) {
			throw jts(Excep, func);
		}
		// The list is cleared only after the site check, so a failed check leaves VolList as it
		// was.
		VolList.removeAllElements();
		CPISIOInterface.ISGetSMSLabels(SiteId, oSiteAdd.value, oPortId.value, NoOfVol, VolList);
		count(NoOfVol.value, VolList, func);
	}

	/** Deletes the documents (JPISIsIndex) in list order; stops at the first failure. */
	protected static void DeleteDocumentList(String cabinetName, int NoOfDocs, Vector IsIndexList) throws JPISException
	{
		String func = "DeleteDocumentList";
		begin(cabinetName, func);
		// A null list also fails here, with the size message. NoOfDocs is only compared with the
		// size; it does not limit the loop.
		invalid(IsIndexList == null || NoOfDocs != IsIndexList.size(), func, "IsIndexList size & NoOfDocs are different");
		for (Object IsIndex : IsIndexList)
			CPISDocumentTxn.DeleteDoc(cabinetName, (JPISIsIndex) IsIndex);
	}

	private static void dataReport(String cabinetName, short VolumeId, short SiteId, String StartDate, String EndDate,
			JPDBInteger DocSum, String func) throws JPISException
	{
		begin(cabinetName, func);
		volumeSite(VolumeId, SiteId, func);
		// The dates are only validated here; the server receives the original strings. Equal dates
		// are allowed and cover a single day.
		LocalDate Start = date(StartDate, func), End = date(EndDate, func);
		invalid(Start != null && End != null && End.isBefore(Start), func, "EndDate is before StartDate");
		invalid(DocSum == null, func, "Invalid Output Parameter For DocSum:NULL specified");
		connect(func);
		JPDBInteger oSQLStat = new JPDBInteger();
		try {
			CImageServer.JtsIsrvr.NGOISGetDataReport(cabinetName, VolumeId, SiteId, StartDate, EndDate, DocSum, oSQLStat);
			check(oSQLStat, func);
		} catch (JtsException Excep) {
			throw jts(Excep, func);
		}
	}

	private static void volumeAttributes(String cabinetName, short VolumeId, JPDBShort HomeSite, JPDBString SiteName,
			JPDBString VolumeName, JPDBShort VolBlockSize, JPDBChar RepType, JPDBString VolBlockPath, String func) throws JPISException
	{
		JPDBInteger oSQLStat = new JPDBInteger();
		try {
			CImageServer.JtsIsrvr.NGOISGetVolumeAttributes(cabinetName, VolumeId, HomeSite, SiteName, VolumeName, VolBlockSize,
					RepType, VolBlockPath, oSQLStat);
			check(oSQLStat, func + "/NGOISGetVolumeAttributes");
		} catch (JtsException Excep) {
			throw jts(Excep, func + "/NGOISGetVolumeAttributes");
		}
	}

	/** Parses a "yyyy-MM-dd" date; empty gives null (open end), anything else unparsable is -6001. */
	private static LocalDate date(String Date, String func) throws JPISException
	{
		if (Date == null || Date.length() == 0)
			return null;
		try {
			// LocalDate.parse takes the strict ISO form, so a month or day without its leading
			// zero is refused.
			return LocalDate.parse(Date);
		} catch (DateTimeParseException e) {
			invalid(true, func, "Invalid date specified (yyyy-MM-dd expected): " + Date);
			// This is never reached, because invalid(true, ...) always throws. The return only
			// gives the method a result on every path.
			return null;
		}
	}

	// The helpers below are shared with CPISRecoveryTxn: each logs through CPISGeneral.ErrorLog and
	// throws (or returns) the shared CImageServer.oExcep.

	static void begin(String cabinetName, String func) throws JPISException
	{
		invalid(cabinetName == null, func, "Invalid cabinetName specified");
		JPISCabinetName.setCabinetName(cabinetName);
	}

	private static void volumeSite(short VolumeId, short SiteId, String func) throws JPISException
	{
		invalid(VolumeId <= 0, func, "Invalid VolumeId specified");
		invalid(SiteId <= 0, func, "Invalid SiteId specified");
	}

	static void invalid(boolean bad, String func, String msg) throws JPISException
	{
		if (bad) {
			// Parameter errors are type 3 with code -6001. The exception thrown is the one
			// ErrorLog has just stored.
			CPISGeneral.ErrorLog(3, -6001, func, msg);
			throw CImageServer.oExcep;
		}
	}

	/** Checks the connection with the transaction server and the client site, which it returns. */
	static short connect(String func) throws JPISException
	{
		if (!CImageServer.JtsIsrvr.getConnectionStatus()) {
			CPISGeneral.ErrorLog(3, -6003, func, "No connection with Transaction Server");
			throw CImageServer.oExcep;
		}
		// A client site of 0 or below means the client is not registered, reported as -6013 as in
		// ValidateSMS.
		short ClientSite = CImageServer.oClientSite.getClientSite();
		if (ClientSite <= 0) {
			CPISGeneral.ErrorLog(3, -6013, func, "Invalid Client Site");
			throw CImageServer.oExcep;
		}
		return ClientSite;
	}

	static void check(JPDBInteger oSQLStat, String func) throws JPISException
	{
		if (oSQLStat.value != 0) {
			// The server's status code and message are passed on unchanged as a type 2 error.
			CPISGeneral.ErrorLog(2, oSQLStat.value, func, oSQLStat.errorMsg);
			throw CImageServer.oExcep;
		}
	}

	static JPISException jts(JtsException Excep, String func)
	{
		// This returns rather than throws, so each catch block ends in "throw jts(...)" and needs
		// no statement after it.
		CPISGeneral.ErrorLog(5, Excep.getErrorCode(), func, Excep.errorMsg);
		return CImageServer.oExcep;
	}

	/** The count a call reports must match its Vector (-6002, as in CompactVolume). */
	static void count(int n, Vector v, String func) throws JPISException
	{
		// On a mismatch the Vector keeps what the server returned.
		if (n != v.size()) {
			CPISGeneral.ErrorLog(5, -6002, func, "Invalid Vector returned by Transaction Server");
			throw CImageServer.oExcep;
		}
	}
}
