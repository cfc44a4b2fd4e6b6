package ISPack.ISUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The client's session: its preferred (registered) site, -100 while none is registered, and the
 * replication log that the non-_MT replication calls write to.
 */
public class JPISGlobal
{
	private short m_sClientSite;
	private boolean m_bReplicationFlag;
	private RandomAccessFile m_oReplicationLog;

	public JPISGlobal()
	{
		// Stays -100 until setClientSite is called; -100 is the value that marks no registered
		// site.
		m_sClientSite = -100;
		m_bReplicationFlag = false;
	}

	public short getClientSite()
	{
		return m_sClientSite;
	}

	public void setClientSite(short sClientSite)
	{
		m_sClientSite = sClientSite;
	}

	public boolean getReplicationFlag()
	{
		return m_bReplicationFlag;
	}

	public void setReplicationFlag(boolean bReplicationFlag)
	{
		m_bReplicationFlag = bReplicationFlag;
	}

	public void setRandomAccessFile(File oFile) throws IOException
	{
		// Mode "rw" creates the file if it is missing and keeps existing content; writes start at
		// offset 0 unless the caller seeks.
		m_oReplicationLog = new RandomAccessFile(oFile, "rw");
	}

	public RandomAccessFile getRandomAccessFile()
	{
		// Null until setRandomAccessFile has been called.
		return m_oReplicationLog;
	}
}
