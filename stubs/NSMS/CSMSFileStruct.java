/* Stand-in for the vendor storage-server client library (NSMS), which cannot be had: the description of a file on a
   storage server (label, name inside the label, open mode, byte range) that the caller fills in. */
package NSMS;

public class CSMSFileStruct
{
	public String m_sFileName = "";
	public String m_sVolName = "";
	public int m_nOpenMode;
	public int m_nOffset;
	public int m_nSize;
	public String pnflag = "";
	public String createdDate = "";

	public CSMSFileStruct() {}

	/** Sets name, label and mode; offset and size are kept. */
	public void SetFileAttributes(String file, String label, int mode)
	{
		m_sFileName = file;
		m_sVolName = label;
		m_nOpenMode = mode;
	}

	public void SetFileAttributes(String file, String label, int mode, String pnflag, String createdDate)
	{
		SetFileAttributes(file, label, mode);
		this.pnflag = pnflag;
		this.createdDate = createdDate;
	}

	public void SetAllAttributes(String file, String label, int mode, int offset, int size)
	{
		SetFileAttributes(file, label, mode);
		m_nOffset = offset;
		m_nSize = size;
	}

	public void SetAllAttributes(String file, String label, int mode, int offset, int size, String pnflag, String createdDate)
	{
		SetAllAttributes(file, label, mode, offset, size);
		this.pnflag = pnflag;
		this.createdDate = createdDate;
	}
}
