package ISPack;

import ISPack.ISUtil.JPDBRecoverDocData;
import ISPack.ISUtil.JPISBoolean;
import ISPack.ISUtil.JPISCabinetName;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;
import ISPack.ISUtil.JPISRecoverDoc;

import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBISAddress;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;

import java.util.Vector;

/**
 * Copies a document just added on its home site to the volume's replica sites.
 *
 * The add-document methods first record the document with the 12-argument constructor (never
 * started), then start one thread per replica site with the 5-argument constructor and wait until
 * replicationGroup has no active thread. Each thread takes the document recorded by the thread
 * that creates it, so concurrent adds do not mix their documents. The copy is read back from the
 * home site and written to the replica by CPISDocumentTxn.ReplicateDocument_MT; any failure sets
 * the shared error flag.
 */
public class CPISReplication extends Thread
{
	/**
	 * The group is shared by all adds, so a caller waiting for it to empty also waits for the
	 * replica threads of concurrent adds.
	 */
	public static ThreadGroup replicationGroup = new ThreadGroup("ISReplication");

	/** The document last recorded by the current thread. */
	private static final ThreadLocal<CPISReplication> lastDocument = new ThreadLocal<CPISReplication>();

	private JtsImgSrvr m_oJtsIsrvr;
	private String m_strCabinetName;
	private short m_sVolumeId;
	private int m_nDocIndex;
	private short m_sHomeSite;
	private short m_sSiteId;
	private String m_strSiteAddress;
	private short m_sPortId;
	private JPISBoolean m_oError;

	/**
	 * Records the document just added (FileName for mode 1, buffer for mode 2) for the replica
	 * threads created next by the same thread. Only its identity is kept: the threads read the
	 * stored copy from the home site.
	 */
	public CPISReplication(JtsImgSrvr JtsIsrvr, String cabinetName, short VolumeId, int DocIndex, int DocSize,
			short HomeSite, String UserIndex, JPISRecoverDoc DocRecInfo, JPDBRecoverDocData DocDBData,
			String FileName, byte[] buffer, int mode)
	{
		m_oJtsIsrvr = JtsIsrvr;
		m_strCabinetName = cabinetName;
		m_sVolumeId = VolumeId;
		m_nDocIndex = DocIndex;
		m_sHomeSite = HomeSite;
		// The recording thread keeps this document until it records the next one. Replica threads
		// created in between take it.
		lastDocument.set(this);
	}

	/** A thread of replicationGroup that copies the recorded document to one replica site. */
	public CPISReplication(JtsImgSrvr JtsIsrvr, int SiteId, String SiteAddress, int PortId, JPISBoolean ErrorFlag)
	{
		super(replicationGroup, "ISReplication-" + SiteId);
		// This is read here, on the creating thread, because run executes on the new thread, where
		// lastDocument is empty. A later record does not affect a thread already built.
		CPISReplication doc = lastDocument.get();
		m_oJtsIsrvr = JtsIsrvr;
		// Without a recorded document the cabinet name stays null, and run fails with -6001.
		if(doc != null)
		{
			m_strCabinetName = doc.m_strCabinetName;
			m_sVolumeId = doc.m_sVolumeId;
			m_nDocIndex = doc.m_nDocIndex;
			m_sHomeSite = doc.m_sHomeSite;
		}
		// Site and port ids are narrowed to short; values outside its range wrap.
		m_sSiteId = (short) SiteId;
		m_strSiteAddress = SiteAddress;
		m_sPortId = (short) PortId;
		m_oError = ErrorFlag;
	}

	public void run()
	{
		String func = "CPISReplication";
		try
		{
			if(m_strCabinetName == null)
				throw new JPISException(-6001, "No document recorded for replication");
			JPISCabinetName.setCabinetName(m_strCabinetName);

			// The document is read from its home site: find that site's SMS address and port.
			JPDBInteger NoOfSitesFnd = new JPDBInteger();
			JPDBInteger oSQLStat = new JPDBInteger();
			Vector vSitesList = new Vector();
			// func names each step, so the log shows which one failed.
			func = "CPISReplication/NGOISGetSitesList";
			m_oJtsIsrvr.NGOISGetSitesList(m_strCabinetName, NoOfSitesFnd, oSQLStat, vSitesList);
			if(oSQLStat.value != 0)
				throw new JPISException(oSQLStat.value, oSQLStat.errorMsg);
			String HomeAdd = null;
			short HomePort = 0;
			for(int i = 0; i < vSitesList.size(); i++)
			{
				JPDBISAddress site = (JPDBISAddress) vSitesList.elementAt(i);
				// If the list holds the home site twice, the last entry wins. A port that is not a
				// short number fails in the Throwable branch as -1000.
				if(site.m_nId == m_sHomeSite)
				{
					HomeAdd = site.m_strAddress;
					HomePort = Short.parseShort(site.m_strPort.trim());
				}
			}
			if(HomeAdd == null)
				throw new JPISException(-6001, "Home site " + m_sHomeSite + " of volume " + m_sVolumeId + " not found");

			JPISIsIndex IsIndex = new JPISIsIndex();
			IsIndex.m_sVolumeId = m_sVolumeId;
			IsIndex.m_nDocIndex = m_nDocIndex;
			func = "CPISReplication/ReplicateDocument_MT";
			CPISDocumentTxn.ReplicateDocument_MT(null, HomeAdd, HomePort, null, (short) 0, m_oJtsIsrvr,
					null, m_strSiteAddress, m_sPortId, m_strCabinetName, IsIndex, m_sSiteId, 0,
					false, null, new JPDBString(), new JPDBInteger(), new JPDBShort());
		}
		catch(JPISException e)
		{
			fail(func, e.m_nError, e.m_strMsg, e);
		}
		catch(JtsException e)
		{
			fail(func, e.getErrorCode(), e.errorMsg, e);
		}
		catch(Throwable e)
		{
			fail(func, -1000, e.toString(), e);
		}
	}

	private void fail(String func, int code, String reason, Throwable e)
	{
		// The flag is set before logging, so the failure is reported even when logging throws.
		// Threads only ever set it to true, so their writes never disagree.
		m_oError.setValue(true);
		try
		{
			CPISGeneral.ErrorLog_MT(3, code, func, "Document " + m_nDocIndex + " of volume " + m_sVolumeId
					+ " not replicated to site " + m_sSiteId + " : " + reason, false, null, e);
		}
		catch(JPISException ignored)
		{
			// logging failed as well; the flag already reports the failure
		}
	}
}
