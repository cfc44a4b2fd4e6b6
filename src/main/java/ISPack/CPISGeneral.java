package ISPack;

import ISPack.ISUtil.JPDBRecoverDocData;
import ISPack.ISUtil.JPISCabinetName;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrorLog;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISRecoverDoc;
import ISPack.ISUtil.JPISRecoverSite;
import ISPack.ISUtil.JPISRecoverVolBlock;
import ISPack.ISUtil.JPISReturnValue;

import Jdts.DataObject.JPDBISSite;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Vector;

/**
 * General helpers of the Image Server: error logging and the shared error state, SMS path and
 * volume block file names, base 36 ids, the replication log and the recovery records that are
 * kept on the SMS.
 *
 * Recovery records are fixed-width: shorts and ints big-endian, strings padded with blanks to
 * their width (trimmed on read). The "3.0" volume block header and the 89-byte site record count
 * their widths in characters of CImageServer.ISEncoding; the "3.5"/"4.0" header (433 bytes) and the
 * 194-byte site record count them in bytes of UTF-8.
 */
public class CPISGeneral implements JPISConstants
{
	/**
	 * A digit's value is its index here (DIGITS36[10] is 'A'), and fromBase36 maps a digit back by
	 * its position, so both directions rely on this one table.
	 */
	private static final char[] DIGITS36 = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

	/**
	 * Logs an error and, except for warnings (type 6), makes it the shared error state: oRetVal
	 * carries code and message, oExcep is the exception the caller throws next.
	 */
	public static void ErrorLog(int ErrType, int ErrCode, String FuncName, String ErrMessage)
	{
		// Callers throw CImageServer.oExcep right after a non-warning call, so it must be set
		// first. A warning leaves the previous error state in place.
		if(ErrType != JP_IS_ERR_WARN)
		{
			CImageServer.oRetVal = new JPISReturnValue(ErrType, ErrCode, FuncName, ErrMessage);
			CImageServer.oExcep = new JPISException(ErrCode, ErrMessage);
		}
		new JPISErrorLog(false).WriteJava(ErrType, ErrCode, FuncName, ErrMessage);
	}

	/** Thread-safe logging: no shared state is touched. */
	public static void ErrorLog_MT(int ErrType, int ErrCode, String FuncName, String ErrMessage,
			boolean RepLogFlag, RandomAccessFile RepLog) throws JPISException
	{
		new JPISErrorLog(true).WriteJava_MT(ErrType, ErrCode, FuncName, ErrMessage);
		if(RepLogFlag && RepLog != null)
			ReplicationLog_MT("Error " + ErrCode + " in " + FuncName + " : " + ErrMessage, RepLog);
	}

	public static void ErrorLog_MT(int ErrType, int ErrCode, String FuncName, String ErrMessage,
			boolean RepLogFlag, RandomAccessFile RepLog, Throwable e) throws JPISException
	{
		new JPISErrorLog(true).WriteJava_MT(ErrType, ErrCode, FuncName, ErrMessage, e);
		if(RepLogFlag && RepLog != null)
			ReplicationLog_MT("Error " + ErrCode + " in " + FuncName + " : " + ErrMessage, RepLog);
	}

	/** True when this client has an SMS connection and a registered site. */
	public static boolean ValidateSMS()
	{
		// A site id of 0 or below counts as unregistered. The failure becomes the shared error
		// state with code -6013.
		if(CImageServer.hSMS == null || CImageServer.oClientSite == null
				|| CImageServer.oClientSite.getClientSite() <= 0)
		{
			ErrorLog(JP_IS_ERR_GENERAL, -6013, "ValidateSMS", "Client not connected to SMS");
			return false;
		}
		return true;
	}

	/**
	 * Splits "SMS:<LABEL>[\dir...]" into the label and the directory inside it. The directory is
	 * empty or ends with '\', so a file name can be appended to it directly. Without the "SMS:"
	 * prefix the label is empty and the whole path is the directory. Returns 0, or 1 when the label
	 * is empty or too long.
	 */
	public static int ProcessSMSPath(String Path, JPDBString Label, JPDBString FilePath)
	{
		// Both outputs are cleared first, so they are empty on every return of 1.
		Label.value = "";
		FilePath.value = "";
		if(Path == null)
			return 1;
		String rest = Path.trim();
		// The prefix is matched ignoring case, so "sms:" is accepted. A path without it keeps no
		// label, and all of it becomes the directory.
		if(rest.regionMatches(true, 0, "SMS:", 0, 4))
		{
			rest = rest.substring(4);
			int sep = 0;
			// The label ends at the first separator of either kind, or at the end of the text. For
			// example, "SMS:VOL1/dir/sub" gives label "VOL1" and directory "dir\sub\".
			while(sep < rest.length() && rest.charAt(sep) != '\\' && rest.charAt(sep) != '/')
				sep++;
			String label = rest.substring(0, sep).trim();
			// The limit is exclusive: a label of SMS_LABEL_SIZE characters or more is refused.
			if(label.length() == 0 || label.length() >= SMS_LABEL_SIZE)
				return 1;
			Label.value = label;
			rest = rest.substring(sep);
		}
		// Separators become backslashes and leading ones are dropped, so "\dir", "/dir" and "dir"
		// all give "dir\".
		rest = rest.replace('/', '\\');
		while(rest.startsWith("\\"))
			rest = rest.substring(1);
		if(rest.length() > 0 && !rest.endsWith("\\"))
			rest = rest + "\\";
		FilePath.value = rest;
		return 0;
	}

	/**
	 * Name of a volume block file: "PN" + volume(3) + block(3) + "." + site(3), each in base 36,
	 * e.g. volume 1, block 10, site 1 give "PN00100A.001". A block id beyond three digits takes six.
	 * The old volume id and the disk id do not change the name. Returns false if an id is negative.
	 */
	public static boolean BuildImageFileName(short VolumeId, int VolBlockId, short SiteId, short OldVolumeId,
			short DiskId, String Version, JPDBString ImgFileName)
	{
		// six base 36 digits hold any non-negative int
		if(VolumeId < 0 || VolBlockId < 0 || SiteId < 0)
			return false;
		// Block 46655 is still "ZZZ", while block 46656 becomes "001000". Volume 1 and site 1 then
		// give "PN001001000.001".
		String block = toBase36(VolBlockId, VolBlockId < 36 * 36 * 36 ? 3 : 6);
		ImgFileName.value = "PN" + toBase36(VolumeId, 3) + block + "." + toBase36(SiteId, 3);
		return true;
	}

	/** Base 36 text of an id, at least three digits; a negative id throws ArrayIndexOutOfBoundsException. */
	public static void ConvertTo36(short Number, JPDBString Result)
	{
		Result.value = toBase36(Number, 3);
	}

	public static void ConvertTo10(String Number, JPDBInteger Result)
	{
		Result.value = fromBase36(Number);
	}

	public static void ConvertTo10(String Number, JPDBShort Result)
	{
		// Values outside the short range wrap in the cast.
		Result.value = (short) fromBase36(Number);
	}

	private static String toBase36(int Number, int Width)
	{
		StringBuilder out = new StringBuilder();
		// A do-while is used so that 0 still yields one digit, padded to "000". A number longer
		// than Width is never cut.
		do
		{
			out.insert(0, DIGITS36[Number % 36]);
			Number /= 36;
		}
		while(Number != 0);
		while(out.length() < Width)
			out.insert(0, '0');
		return out.toString();
	}

	private static int fromBase36(String Number)
	{
		int value = 0;
		for(int i = 0; i < Number.length(); i++)
		{
			int digit = new String(DIGITS36).indexOf(Character.toUpperCase(Number.charAt(i)));
			if(digit < 0)
				throw new ArrayIndexOutOfBoundsException("Invalid base 36 digit '" + Number.charAt(i) + "'");
			// Lower-case digits are accepted and an empty string gives 0. Values past
			// Integer.MAX_VALUE, which six digits can reach, wrap.
			value = value * 36 + digit;
		}
		return value;
	}

	/** Index of Pattern in Data at or after FromIndex, or -1. */
	public static int getBinaryStartIndex(byte[] Data, byte[] Pattern, int FromIndex)
	{
		// A negative FromIndex counts as 0. The loop bound keeps Data[i + j] in range, and an
		// empty Pattern matches at the start index.
		for(int i = Math.max(FromIndex, 0); i + Pattern.length <= Data.length; i++)
		{
			int j = 0;
			while(j < Pattern.length && Data[i + j] == Pattern[j])
				j++;
			if(j == Pattern.length)
				return i;
		}
		return -1;
	}

	/** Deletes a temporary work file; never throws. */
	public static void deleteFile(String FileName)
	{
		try
		{
			// File.delete reports failure by returning false, which is ignored. Only an exception,
			// such as a SecurityException, reaches the log.
			if(FileName != null)
				new File(FileName).delete();
		}
		catch(Exception e)
		{
			CImageServer.writeErrorLog(JPISCabinetName.getCabinetName(), "", e);
		}
	}

	/**
	 * Groups the replica sites from NGOISGetSitesForAllVolumes (JPDBISSite, one per volume and
	 * site) into CImageServer.VolumeSites: Short(volume id) -> Vector of JPDBISSite.
	 */
	public static void PrepareSitesForVolume(Vector vVolReplicas) throws JPISException
	{
		// A fresh table is filled, so the shared VolumeSites is replaced only when every element
		// is a JPDBISSite.
		Hashtable sites = new Hashtable();
		if(!groupSites(vVolReplicas, sites))
		{
			ErrorLog(JP_IS_ERR_GENERAL, -6002, "PrepareSitesForVolume", "Invalid Vector received from Transaction Server");
			throw CImageServer.oExcep;
		}
		CImageServer.VolumeSites = sites;
	}

	/** The same grouping into the caller's table. */
	public static void PrepareSitesForVolume(Vector vVolReplicas, Hashtable VolumeSites) throws JPISException
	{
		// Sites are added to whatever VolumeSites already holds. On a bad element, the entries
		// grouped before it stay.
		if(!groupSites(vVolReplicas, VolumeSites))
		{
			ErrorLog_MT(JP_IS_ERR_GENERAL, -6002, "PrepareSitesForVolume", "Invalid Vector received from Transaction Server", false, null);
			throw new JPISException(-6002, "PrepareSitesForVolume : Invalid Vector received from Transaction Server");
		}
	}

	private static boolean groupSites(Vector vVolReplicas, Hashtable VolumeSites)
	{
		// A null vector means no replicas: the table is left as it was and the call succeeds.
		if(vVolReplicas == null)
			return true;
		for(int i = 0; i < vVolReplicas.size(); i++)
		{
			if(!(vVolReplicas.elementAt(i) instanceof JPDBISSite))
				return false;
			JPDBISSite site = (JPDBISSite) vVolReplicas.elementAt(i);
			Short key = Short.valueOf(site.m_nVolumeId);
			Vector list = (Vector) VolumeSites.get(key);
			if(list == null)
			{
				list = new Vector();
				VolumeSites.put(key, list);
			}
			list.addElement(site);
		}
		return true;
	}

	/** Writes a line to the session's replication log while replication logging is on. */
	public static void ReplicationLog(String Message)
	{
		if(CImageServer.oClientSite != null && CImageServer.oClientSite.getReplicationFlag())
			ReplicationLog_MT(Message, CImageServer.oClientSite.getRandomAccessFile());
	}

	public static void CloseReplicationLog()
	{
		if(CImageServer.oClientSite == null)
			return;
		CloseReplicationLog_MT(CImageServer.oClientSite.getRandomAccessFile());
		// The flag is cleared so ReplicationLog stops writing to the closed file.
		CImageServer.oClientSite.setReplicationFlag(false);
	}

	/** Appends a line to the given replication log. */
	public static void ReplicationLog_MT(String Message, RandomAccessFile RepLog)
	{
		if(RepLog == null)
			return;
		// Threads sharing one log lock on it, so their lines do not interleave. Seeking to the end
		// first makes each write an append, even if the file pointer was moved.
		synchronized(RepLog)
		{
			try
			{
				RepLog.seek(RepLog.length());
				RepLog.write(((Message == null ? "" : Message) + "\r\n").getBytes(StandardCharsets.UTF_8));
			}
			catch(IOException e)
			{
				// the replication log is informational only
			}
		}
	}

	public static void CloseReplicationLog_MT(RandomAccessFile RepLog)
	{
		try
		{
			if(RepLog != null)
				RepLog.close();
		}
		catch(IOException e)
		{
			// already closed or not closable; nothing to do
		}
	}

	/** Volume block header: 112 bytes for "3.0", 433 bytes for "3.5" and "4.0". */
	public static byte[] ConvertVolBlockInfoToByteArray(JPISRecoverVolBlock VolBlock, String Version) throws IOException
	{
		// Only "3.0" (after trim) selects the narrow layout; null and any other version use the
		// 433-byte UTF-8 one. The reader must be given the same version, because the header does
		// not record it.
		boolean v30 = VERSION3_0.equals(Version == null ? null : Version.trim());
		String enc = v30 ? CImageServer.ISEncoding : "UTF-8";
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(VolBlock.m_sHomeSite);
		writeString(out, VolBlock.m_strDefVolumePath, v30 ? BLOCK_PATH_SIZE : BLOCK_PATH_BYTE_SIZE, enc);
		writeString(out, VolBlock.m_strVolumeName, v30 ? VOL_NAME_SIZE : VOL_NAME_BYTE_SIZE, enc);
		out.writeShort(VolBlock.m_sVolBlockSize);
		// Only the low byte of the replicate type is stored. It reads back as a char from 0 to
		// 255.
		out.writeByte((byte) VolBlock.m_cReplicateType);
		writeString(out, VolBlock.m_strVolBlockPath, v30 ? BLOCK_PATH_SIZE : BLOCK_PATH_BYTE_SIZE, enc);
		out.flush();
		return bytes.toByteArray();
	}

	/** Reads a header written by ConvertVolBlockInfoToByteArray; bytes after the header are ignored. */
	public static void ConvertByteArrayToVolBlockInfo(byte[] Data, JPISRecoverVolBlock VolBlock, String Version) throws IOException
	{
		boolean v30 = VERSION3_0.equals(Version == null ? null : Version.trim());
		String enc = v30 ? CImageServer.ISEncoding : "UTF-8";
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(Data));
		VolBlock.m_sHomeSite = in.readShort();
		VolBlock.m_strDefVolumePath = readString(in, v30 ? BLOCK_PATH_SIZE : BLOCK_PATH_BYTE_SIZE, enc);
		VolBlock.m_strVolumeName = readString(in, v30 ? VOL_NAME_SIZE : VOL_NAME_BYTE_SIZE, enc);
		VolBlock.m_sVolBlockSize = in.readShort();
		VolBlock.m_cReplicateType = (char) in.readUnsignedByte();
		VolBlock.m_strVolBlockPath = readString(in, v30 ? BLOCK_PATH_SIZE : BLOCK_PATH_BYTE_SIZE, enc);
	}

	/**
	 * Recovery record written before every document: "ISDOC", the document part (index, size: 8
	 * bytes) and the database part (volume id, index, zero filled to 952 bytes): 965 bytes.
	 */
	public static byte[] ConvertRecoveryInfoToByteArray(JPISRecoverDoc DocInfo, JPDBRecoverDocData DocDBInfo) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(RECOVER_DOC_3_0);
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(DOCUMENT_TAG.getBytes(StandardCharsets.US_ASCII));
		out.writeInt(DocInfo.m_nDocIndex);
		out.writeInt(DocInfo.m_nDocSize);
		out.writeShort(DocDBInfo.m_sVolumeId);
		out.writeInt(DocDBInfo.m_nDocIndex);
		// The database part is a short and an int (6 bytes), then zeros up to RECOVER_DOCDB. The
		// total is 5 + 8 + 952 = 965 bytes.
		out.write(new byte[RECOVER_DOCDB - 6]);
		out.flush();
		return bytes.toByteArray();
	}

	/** Reads the 960 bytes that follow an "ISDOC" tag. */
	public static void ConvertByteArrayToRecoveryInfo(byte[] Data, JPISRecoverDoc DocInfo, JPDBRecoverDocData DocDBInfo) throws IOException
	{
		// The full 960 bytes are required even though only the first 14 are read.
		if(Data.length < RECOVER_DOC + RECOVER_DOCDB)
			throw new IOException("Recovery info is " + Data.length + " bytes, " + (RECOVER_DOC + RECOVER_DOCDB) + " expected");
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(Data));
		DocInfo.m_nDocIndex = in.readInt();
		DocInfo.m_nDocSize = in.readInt();
		DocDBInfo.m_sVolumeId = in.readShort();
		DocDBInfo.m_nDocIndex = in.readInt();
	}

	/** Site record: 194 bytes for "3.5"/"4.0" (UTF-8 widths), 89 bytes otherwise. */
	public static byte[] ConvertSiteInfoToByteArray(JPISRecoverSite SiteInfo, String Version) throws IOException
	{
		String v = Version == null ? "" : Version.trim();
		// Unlike the volume block header, only "3.5" and "4.0" select the wide layout; null and
		// "3.0" give 89 bytes. The address width is the same in both layouts.
		boolean wide = v.equals(VERSION3_5) || v.equals(VERSION4_0);
		String enc = wide ? "UTF-8" : CImageServer.ISEncoding;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(SiteInfo.m_sSiteId);
		writeString(out, SiteInfo.m_strSiteAddress, SITE_ADD_SIZE, enc);
		out.writeShort(SiteInfo.m_sPortId);
		writeString(out, SiteInfo.m_strSiteName, wide ? SITE_NAME_BYTE_SIZE : SITE_NAME_SIZE, enc);
		out.flush();
		return bytes.toByteArray();
	}

	/** Reads a site record; its length tells the layout. */
	public static void ConvertByteArrayToSiteInfo(byte[] Data, JPISRecoverSite SiteInfo) throws IOException
	{
		// A record shorter than RECOVER_SITE_BYTE_SIZE is read as the narrow layout in ISEncoding.
		boolean wide = Data.length >= RECOVER_SITE_BYTE_SIZE;
		String enc = wide ? "UTF-8" : CImageServer.ISEncoding;
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(Data));
		SiteInfo.m_sSiteId = in.readShort();
		SiteInfo.m_strSiteAddress = readString(in, SITE_ADD_SIZE, enc);
		SiteInfo.m_sPortId = in.readShort();
		SiteInfo.m_strSiteName = readString(in, wide ? SITE_NAME_BYTE_SIZE : SITE_NAME_SIZE, enc);
	}

	/** Writes Value in exactly Width bytes: cut to whole characters, padded with blanks. */
	private static void writeString(DataOutputStream Out, String Value, int Width, String Encoding) throws IOException
	{
		String s = Value == null ? "" : Value;
		byte[] b = s.getBytes(Encoding);
		// Characters are dropped from the end until the bytes fit, so a multi-byte character is
		// never split. For example, "Grüße" is 7 bytes in UTF-8; at width 4 it becomes "Grü" (1 +
		// 1 + 2 bytes).
		while(b.length > Width)
		{
			s = s.substring(0, s.length() - 1);
			b = s.getBytes(Encoding);
		}
		Out.write(b);
		// Padding is blanks, so readString's trim also drops blanks that belonged to the value. A
		// null value reads back as "".
		for(int i = b.length; i < Width; i++)
			Out.write(' ');
	}

	private static String readString(DataInputStream In, int Width, String Encoding) throws IOException
	{
		byte[] b = new byte[Width];
		// readFully throws EOFException when fewer than Width bytes remain.
		In.readFully(b);
		return new String(b, Encoding).trim();
	}
}
