/* Stand-in for the vendor transaction-server client library (Jdts), which cannot be had: the client of the image
   server's transactions. Every transaction runs in process on the cabinet's JtsCatalogue, shared by all instances. */
package Jdts.Client;

import Jdts.Client.JtsCatalogue.*;
import Jdts.DataObject.*;
import Jdts.Parser.XMLParser;
import Jdts.excp.JtsException;
import ISPack.ISUtil.JPISIsIndex;
import java.util.*;
import static Jdts.Client.JtsCatalogue.*;

@SuppressWarnings({"rawtypes", "unchecked"})
public class JtsImgSrvr
{
	private volatile boolean connected;

	public JtsImgSrvr(String encoding) {}

	/** Wraps a caller's open connection: already connected. */
	public JtsImgSrvr(JtsConnection con, String encoding) { connected = con != null; }

	// ---------------------------------------------------------------- connection
	public void NGOConnectToServer(String address) throws JtsException { connected = true; }

	public void NGOConnectToServer(String address, short port, int flag) throws JtsException { connected = true; }

	/** The JNDI form: the names are not needed to reach the in-process catalogue. */
	public void NGOConnectToServer(String providerUrl, String contextFactory, String lookupBean, String urlPackagePrefix, String partitionName) throws JtsException { connected = true; }

	public void NGOCloseConnection() { connected = false; }

	public boolean getConnectionStatus() { return connected; }

	private interface Txn { void run(JtsCatalogue c) throws Fail; }

	/** Runs a transaction on the cabinet's catalogue: status 0, or the failure's code and message (thrown when there is no status holder). */
	private void run(String cab, JPDBInteger stat, Txn t) throws JtsException
	{
		if (!connected)
			throw new JtsException(NOT_CONNECTED, "Not connected to the transaction server");
		JtsCatalogue c = JtsCatalogue.of(cab);
		synchronized (c) {
			try {
				t.run(c);
				if (stat != null) { stat.value = 0; stat.errorMsg = ""; }
			} catch (Fail f) {
				if (stat == null)
					throw new JtsException(f.code, f.getMessage());
				stat.value = f.code;
				stat.errorMsg = f.getMessage();
			}
		}
	}

	private static void put(JPDBString h, String v) { if (h != null) h.value = v; }
	private static void put(JPDBShort h, int v) { if (h != null) h.value = (short) v; }
	private static void put(JPDBInteger h, int v) { if (h != null) h.value = v; }
	private static void put(JPDBChar h, char v) { if (h != null) h.value = v; }
	private static String nz(String s) { return s == null ? "" : s; }
	private static boolean blank(String s) { return s == null || s.trim().isEmpty(); }

	private static Vector fill(Vector v, JPDBInteger count, Collection items)
	{
		v.clear();
		v.addAll(items);
		put(count, v.size());
		return v;
	}

	private static JPDBISIdPath idPath(int id, String path)
	{
		JPDBISIdPath p = new JPDBISIdPath();
		p.m_nId = id;
		p.m_strPath = path;
		return p;
	}

	private static List<JPDBISIdPath> blockList(Volume v, short site)
	{
		List<JPDBISIdPath> l = new ArrayList<>();
		for (Block b : v.on(site).values())
			l.add(idPath(b.id, b.path));
		return l;
	}

	private static JPDBISDoc isDoc(Doc d, short site)
	{
		JPDBISDoc o = new JPDBISDoc();
		Place p = d.places.get(site);
		o.m_nDocIndex = d.index;
		o.m_nVolBlockOffset = p == null ? 0 : p.offset;
		o.m_nDocSize = d.size;
		o.m_cFileType = d.fileType.isEmpty() ? 'N' : d.fileType.charAt(0);
		o.m_strFileExt = d.fileExt;
		o.m_createdDate = d.created;
		return o;
	}

	private static List<JPDBISDoc> isDocs(List<Doc> docs, short site)
	{
		List<JPDBISDoc> l = new ArrayList<>();
		for (Doc d : docs)
			l.add(isDoc(d, site));
		return l;
	}

	/** The XML of storage credentials, built as the callers build it; blank values are left out. */
	private static String credXml(String user, String password, String nameSpace)
	{
		return (blank(user) ? "" : "<UserName>" + user + "</UserName>") + (blank(password) ? "" : "<Password>" + password + "</Password>")
			+ (blank(nameSpace) ? "" : "<HCPNameSpace>" + nameSpace + "</HCPNameSpace>");
	}

	/** Name, size, replicate type and the home site's id, address, port and SMS type of a volume. */
	private static void volumeOut(JtsCatalogue c, Volume v, JPDBString name, JPDBShort size, JPDBChar type, JPDBShort home, JPDBString homeAdd, JPDBShort homePort, JPDBShort sms)
	{
		Site h = c.sites.get(v.homeSite);
		put(name, v.name); put(size, v.blockSize); put(type, v.repType); put(home, v.homeSite);
		if (h != null) { put(homeAdd, h.address); put(homePort, h.port); put(sms, h.smsType); }
	}

	private static void currentOut(Volume v, JPDBInteger block, JPDBString path)
	{
		Block b = current(v, v.homeSite);
		put(block, b == null ? 0 : b.id);
		put(path, b == null ? v.paths.get(v.homeSite) : b.path);
	}

	private static void uniqueVolumeName(JtsCatalogue c, String name, short self) throws Fail
	{
		for (Volume v : c.volumes.values())
			if (v.id != self && v.name.equalsIgnoreCase(name))
				throw new Fail(DUPLICATE, "Volume " + name + " already exists");
	}

	private static Site addSite(JtsCatalogue c, short id, String address, short port, String name) throws Fail
	{
		if (id <= 0 || c.sites.containsKey(id))
			throw new Fail(DUPLICATE, "Site id " + id + " is already taken");
		for (Site s : c.sites.values())
			if (s.name.equalsIgnoreCase(nz(name)))
				throw new Fail(DUPLICATE, "Site " + name + " already exists");
		Site s = new Site();
		s.id = id; s.address = nz(address); s.port = port; s.name = nz(name);
		c.sites.put(id, s);
		return s;
	}

	private static JPDBISAddress address(Site s)
	{
		JPDBISAddress a = new JPDBISAddress();
		a.m_nId = s.id;
		a.m_strAddress = s.address;
		a.m_strPort = String.valueOf(s.port);
		return a;
	}

	// ---------------------------------------------------------------- sites
	public void NGOISRegisterSite(String cab, String address, short port, String name, JPDBShort siteId, JPDBInteger stat) throws JtsException
	{ NGOISRegisterSite(cab, address, port, name, siteId, stat, (short) 1, "", 'N', "", ""); }

	public void NGOISRegisterSite(String cab, String address, short port, String name, JPDBShort siteId, JPDBInteger stat, short smsType, String smsXml) throws JtsException
	{ NGOISRegisterSite(cab, address, port, name, siteId, stat, smsType, smsXml, 'N', "", ""); }

	public void NGOISRegisterSite(String cab, String address, short port, String name, JPDBShort siteId, JPDBInteger stat, short smsType, String smsXml, char roleBasedAccess, String region) throws JtsException
	{ NGOISRegisterSite(cab, address, port, name, siteId, stat, smsType, smsXml, roleBasedAccess, region, ""); }

	public void NGOISRegisterSite(String cab, String address, short port, String name, JPDBShort siteId, JPDBInteger stat, short smsType, String user, String password, String nameSpace) throws JtsException
	{ NGOISRegisterSite(cab, address, port, name, siteId, stat, smsType, credXml(user, password, nameSpace), 'N', "", ""); }

	public void NGOISRegisterSite(String cab, String address, short port, String name, JPDBShort siteId, JPDBInteger stat, short smsType, String smsXml, char roleBasedAccess, String region, String vpcEndpoint) throws JtsException
	{
		run(cab, stat, c -> {
			Site s = addSite(c, (short) (c.sites.isEmpty() ? 1 : c.sites.lastKey() + 1), address, port, name);
			s.smsType = smsType; s.smsXml = nz(smsXml); s.roleBased = roleBasedAccess; s.region = nz(region); s.vpc = nz(vpcEndpoint);
			put(siteId, s.id);
		});
	}

	public void NGOISRecoverSite(String cab, short siteId, String address, short port, String name, JPDBInteger stat) throws JtsException
	{ run(cab, stat, c -> addSite(c, siteId, address, port, name)); }

	public void NGOISUnRegisterSite(String cab, short siteId, JPDBInteger stat) throws JtsException
	{
		run(cab, stat, c -> {
			c.site(siteId);
			for (Volume v : c.volumes.values())
				if (v.paths.containsKey(siteId))
					throw new Fail(INVALID, "Site " + siteId + " is used by volume " + v.id);
			c.sites.remove(siteId);
		});
	}

	public void NGOISCheckSite(String cab, short siteId, JPDBString address, JPDBShort port, JPDBInteger stat) throws JtsException
	{ NGOISCheckSite(cab, siteId, 'N', address, port, stat, null, null); }

	public void NGOISCheckSite(String cab, short siteId, char flag, JPDBString address, JPDBShort port, JPDBInteger stat, JPDBShort smsType, JPDBString smsXml) throws JtsException
	{
		run(cab, stat, c -> {
			Site s = c.site(siteId);
			put(address, s.address); put(port, s.port); put(smsType, s.smsType); put(smsXml, s.smsXml);
		});
	}

	public void NGOISChangeSiteProperty(String cab, String address, short port, String name, short siteId, JPDBInteger stat, Vector siteInfo) throws JtsException
	{ NGOISChangeSiteProperty(cab, address, port, name, siteId, stat, siteInfo, (short) 0, null, '\0', null, null); }

	public void NGOISChangeSiteProperty(String cab, String address, short port, String name, short siteId, JPDBInteger stat, Vector siteInfo, short smsType, String smsXml) throws JtsException
	{ NGOISChangeSiteProperty(cab, address, port, name, siteId, stat, siteInfo, smsType, smsXml, '\0', null, null); }

	public void NGOISChangeSiteProperty(String cab, String address, short port, String name, short siteId, JPDBInteger stat, Vector siteInfo, short smsType, String accessKey, String secretKey) throws JtsException
	{ NGOISChangeSiteProperty(cab, address, port, name, siteId, stat, siteInfo, smsType, credXml(accessKey, secretKey, null), '\0', null, null); }

	public void NGOISChangeSiteProperty(String cab, String address, short port, String name, short siteId, JPDBInteger stat, Vector siteInfo, short smsType, String user, String password, String nameSpace) throws JtsException
	{ NGOISChangeSiteProperty(cab, address, port, name, siteId, stat, siteInfo, smsType, credXml(user, password, nameSpace), '\0', null, null); }

	public void NGOISChangeSiteProperty(String cab, String address, short port, String name, short siteId, JPDBInteger stat, Vector siteInfo, short smsType, String smsXml, char roleBasedAccess, String region) throws JtsException
	{ NGOISChangeSiteProperty(cab, address, port, name, siteId, stat, siteInfo, smsType, smsXml, roleBasedAccess, region, null); }

	/** Changes what is given: an empty address or name, a port or SMS type <= 0, an empty XML, a '\0' flag or a null region keeps the stored value. */
	public void NGOISChangeSiteProperty(String cab, String address, short port, String name, short siteId, JPDBInteger stat, Vector siteInfo, short smsType, String smsXml, char roleBasedAccess, String region, String vpcEndpoint) throws JtsException
	{
		run(cab, stat, c -> {
			Site s = c.site(siteId);
			for (Site o : c.sites.values())
				if (o != s && !blank(name) && o.name.equalsIgnoreCase(name))
					throw new Fail(DUPLICATE, "Site " + name + " already exists");
			if (!blank(address)) s.address = address;
			if (port > 0) s.port = port;
			if (!blank(name)) s.name = name;
			if (smsType > 0) s.smsType = smsType;
			if (!blank(smsXml)) s.smsXml = smsXml;
			if (roleBasedAccess != '\0') s.roleBased = roleBasedAccess;
			if (region != null) s.region = region;
			if (vpcEndpoint != null) s.vpc = vpcEndpoint;
			if (siteInfo != null)
				fill(siteInfo, null, List.of(address(s)));
		});
	}

	public void NGOISGetSitesList(String cab, JPDBInteger noOfSites, JPDBInteger stat, Vector sites) throws JtsException
	{ NGOISGetSitesList(cab, noOfSites, stat, sites, 0); }

	public void NGOISGetSitesList(String cab, JPDBInteger noOfSites, JPDBInteger stat, Vector sites, int flag) throws JtsException
	{
		run(cab, stat, c -> {
			List<JPDBISAddress> l = new ArrayList<>();
			for (Site s : c.sites.values())
				l.add(address(s));
			fill(sites, noOfSites, l);
		});
	}

	public void NGOISWebProcessForSite(String cab, short siteId, String webAddress, short webPort, short webProcessId, JPDBString oWebAddress, JPDBShort oWebPort, JPDBInteger stat) throws JtsException
	{
		run(cab, stat, c -> {
			Site s = c.site(siteId);
			if (webProcessId < 1 || webProcessId > 3 || (webProcessId != 2 && (blank(webAddress) || webPort <= 0)))
				throw new Fail(INVALID, "Invalid web process settings");
			if (webProcessId != 2) { s.webProcess = webProcessId; s.webAddress = webAddress; s.webPort = webPort; }
			put(oWebAddress, s.webAddress); put(oWebPort, s.webPort);
		});
	}

	public void NGOISGetSMSClientDetails(String cab, short siteId, char flag, JPDBInteger stat, JPDBString smsXml, JPDBString smsType) throws JtsException
	{
		run(cab, stat, c -> {
			Site s = c.site(siteId);
			put(smsXml, s.smsXml); put(smsType, String.valueOf(s.smsType));
		});
	}

	/** Reads the named values from a site's storage XML into the holders, in order. */
	private void credentials(String cab, int siteId, JPDBInteger stat, String[] tags, JPDBString... out) throws JtsException
	{
		run(cab, stat, c -> {
			XMLParser x = new XMLParser(c.site(siteId).smsXml);
			for (int i = 0; i < tags.length; i++)
				put(out[i], x.getValueOf(tags[i]));
		});
	}

	public void NGOISGetHCPCredentials(String cab, int siteId, JPDBString nameSpace, JPDBString user, JPDBString secret, JPDBInteger stat) throws JtsException
	{ credentials(cab, siteId, stat, new String[] {"HCPNameSpace", "UserName", "Password"}, nameSpace, user, secret); }

	public void NGOISGetAS3Credentials(String cab, int siteId, JPDBString accessKey, JPDBString secretKey, JPDBInteger stat) throws JtsException
	{ credentials(cab, siteId, stat, new String[] {"UserName", "Password"}, accessKey, secretKey); }

	public void NGOISGetAzureCredentials(String cab, int siteId, JPDBString accountName, JPDBString accountKey, JPDBString protocol, JPDBInteger stat) throws JtsException
	{ credentials(cab, siteId, stat, new String[] {"UserName", "Password", "Protocol"}, accountName, accountKey, protocol); }

	// ---------------------------------------------------------------- volumes
	public void NGOISCreateVolume(String cab, short homeSite, String name, short blockSize, String path, char repType, JPDBShort volumeId, JPDBString homeAdd, JPDBShort homePort, JPDBInteger stat) throws JtsException
	{ NGOISCreateVolume(cab, homeSite, name, blockSize, path, repType, volumeId, homeAdd, homePort, stat, null, 'N', "", "", "", "N", 'N', 'N'); }

	public void NGOISCreateVolume(String cab, short homeSite, String name, short blockSize, String path, char repType, JPDBShort volumeId, JPDBString homeAdd, JPDBShort homePort, JPDBInteger stat, JPDBShort smsType) throws JtsException
	{ NGOISCreateVolume(cab, homeSite, name, blockSize, path, repType, volumeId, homeAdd, homePort, stat, smsType, 'N', "", "", "", "N", 'N', 'N'); }

	public void NGOISCreateVolume(String cab, short homeSite, String name, short blockSize, String path, char repType, JPDBShort volumeId, JPDBString homeAdd, JPDBShort homePort, JPDBInteger stat, JPDBShort smsType, char encrFlag, String pwdAlgorithm, String encrKey) throws JtsException
	{ NGOISCreateVolume(cab, homeSite, name, blockSize, path, repType, volumeId, homeAdd, homePort, stat, smsType, encrFlag, pwdAlgorithm, encrKey, "", "N", 'N', 'N'); }

	public void NGOISCreateVolume(String cab, short homeSite, String name, short blockSize, String path, char repType, JPDBShort volumeId, JPDBString homeAdd, JPDBShort homePort, JPDBInteger stat, JPDBShort smsType, char encrFlag, String pwdAlgorithm, String encrKey, String encrServiceClass) throws JtsException
	{ NGOISCreateVolume(cab, homeSite, name, blockSize, path, repType, volumeId, homeAdd, homePort, stat, smsType, encrFlag, pwdAlgorithm, encrKey, encrServiceClass, "N", 'N', 'N'); }

	public void NGOISCreateVolume(String cab, short homeSite, String name, short blockSize, String path, char repType, JPDBShort volumeId, JPDBString homeAdd, JPDBShort homePort, JPDBInteger stat, JPDBShort smsType, char encrFlag, String pwdAlgorithm, String encrKey, String encrServiceClass, String oneDocPerPNFile) throws JtsException
	{ NGOISCreateVolume(cab, homeSite, name, blockSize, path, repType, volumeId, homeAdd, homePort, stat, smsType, encrFlag, pwdAlgorithm, encrKey, encrServiceClass, oneDocPerPNFile, 'N', 'N'); }

	/** Creates a volume that is not finalised yet, with its first block 0 on the home site. */
	public void NGOISCreateVolume(String cab, short homeSite, String name, short blockSize, String path, char repType, JPDBShort volumeId, JPDBString homeAdd, JPDBShort homePort, JPDBInteger stat, JPDBShort smsType, char encrFlag, String pwdAlgorithm, String encrKey, String encrServiceClass, String oneDocPerPNFile, char onePNFilePerDoc, char oneFormat) throws JtsException
	{
		run(cab, stat, c -> {
			Site h = c.site(homeSite);
			uniqueVolumeName(c, nz(name), (short) 0);
			Volume v = new Volume();
			v.id = (short) (c.volumes.isEmpty() ? 1 : c.volumes.lastKey() + 1);
			v.name = nz(name); v.homeSite = homeSite; v.blockSize = blockSize; v.repType = repType; v.encr = encrFlag;
			v.pwdAlgo = nz(pwdAlgorithm); v.encrKey = nz(encrKey); v.encrClass = nz(encrServiceClass);
			v.oneDocPerPN = oneDocPerPNFile == null ? "N" : oneDocPerPNFile; v.onePN = onePNFilePerDoc; v.oneFormat = oneFormat;
			v.paths.put(homeSite, path);
			v.on(homeSite).put(0, new Block(0, path, BLOCK_HEADER));
			c.volumes.put(v.id, v);
			put(volumeId, v.id); put(homeAdd, h.address); put(homePort, h.port); put(smsType, h.smsType);
		});
	}

	public void NGOISFinaliseVolume(String cab, short volumeId, JPDBInteger stat) throws JtsException
	{ run(cab, stat, c -> c.volume(volumeId).finalised = true); }

	public void NGOISDeleteVolumeFromDB(String cab, short volumeId, JPDBInteger stat) throws JtsException
	{ run(cab, stat, c -> c.volumes.remove(c.volume(volumeId).id)); }

	public void NGOISDeleteVolume(String cab, short volumeId, JPDBInteger stat) throws JtsException
	{
		run(cab, stat, c -> {
			Volume v = c.volume(volumeId);
			if (!v.on(v.homeSite).isEmpty())
				throw new Fail(INVALID, "Volume " + volumeId + " still has blocks on its home site");
			c.volumes.remove(volumeId);
		});
	}

	public void NGOISGetVolumeAttributes(String cab, short volumeId, JPDBShort homeSite, JPDBString siteName, JPDBString name, JPDBShort blockSize, JPDBChar repType, JPDBString path, JPDBInteger stat) throws JtsException
	{ attributes(cab, volumeId, homeSite, siteName, name, blockSize, repType, path, stat, null, null, null, null, null, null, null, null); }

	public void NGOISGetVolumeAttributes(String cab, short volumeId, JPDBShort homeSite, JPDBString siteName, JPDBString name, JPDBShort blockSize, JPDBChar repType, JPDBString path, JPDBInteger stat, JPDBChar encrFlag, JPDBString pwdAlgorithm, JPDBString encrKey) throws JtsException
	{ attributes(cab, volumeId, homeSite, siteName, name, blockSize, repType, path, stat, encrFlag, pwdAlgorithm, encrKey, null, null, null, null, null); }

	public void NGOISGetVolumeAttributes(String cab, short volumeId, JPDBShort homeSite, JPDBString siteName, JPDBString name, JPDBShort blockSize, JPDBChar repType, JPDBString path, JPDBInteger stat, JPDBChar encrFlag, JPDBString pwdAlgorithm, JPDBString encrKey, JPDBString encrServiceClass) throws JtsException
	{ attributes(cab, volumeId, homeSite, siteName, name, blockSize, repType, path, stat, encrFlag, pwdAlgorithm, encrKey, encrServiceClass, null, null, null, null); }

	public void NGOISGetVolumeAttributes(String cab, short volumeId, JPDBShort homeSite, JPDBString siteName, JPDBString name, JPDBShort blockSize, JPDBChar repType, JPDBString path, JPDBInteger stat, JPDBChar encrFlag, JPDBString pwdAlgorithm, JPDBString encrKey, JPDBString encrServiceClass, JPDBString oneDocPerPNFile, JPDBString oneFormat) throws JtsException
	{ attributes(cab, volumeId, homeSite, siteName, name, blockSize, repType, path, stat, encrFlag, pwdAlgorithm, encrKey, encrServiceClass, oneDocPerPNFile, oneFormat, null, null); }

	public void NGOISGetVolumeAttributes(String cab, short volumeId, JPDBShort homeSite, JPDBString siteName, JPDBString name, JPDBShort blockSize, JPDBChar repType, JPDBString path, JPDBInteger stat, JPDBChar encrFlag, JPDBString pwdAlgorithm, JPDBString encrKey, JPDBString encrServiceClass, JPDBString oneDocPerPNFile, JPDBChar onePNFilePerDoc, JPDBChar oneFormat) throws JtsException
	{ attributes(cab, volumeId, homeSite, siteName, name, blockSize, repType, path, stat, encrFlag, pwdAlgorithm, encrKey, encrServiceClass, oneDocPerPNFile, null, onePNFilePerDoc, oneFormat); }

	private void attributes(String cab, short volumeId, JPDBShort homeSite, JPDBString siteName, JPDBString name, JPDBShort blockSize, JPDBChar repType, JPDBString path, JPDBInteger stat, JPDBChar encrFlag, JPDBString pwdAlgorithm, JPDBString encrKey, JPDBString encrServiceClass, JPDBString oneDocPerPNFile, JPDBString oneFormatText, JPDBChar onePNFilePerDoc, JPDBChar oneFormat) throws JtsException
	{
		run(cab, stat, c -> {
			Volume v = c.volume(volumeId);
			volumeOut(c, v, name, blockSize, repType, homeSite, null, null, null);
			put(siteName, c.site(v.homeSite).name); put(path, v.paths.get(v.homeSite));
			put(encrFlag, v.encr); put(pwdAlgorithm, v.pwdAlgo); put(encrKey, v.encrKey); put(encrServiceClass, v.encrClass);
			put(oneDocPerPNFile, v.oneDocPerPN); put(oneFormatText, String.valueOf(v.oneFormat)); put(onePNFilePerDoc, v.onePN); put(oneFormat, v.oneFormat);
		});
	}

	public void NGOISGetVolumesList(String cab, JPDBInteger noOfVolumes, JPDBInteger stat, Vector volumes) throws JtsException
	{
		run(cab, stat, c -> {
			List<JPDBISIdPath> l = new ArrayList<>();
			for (Volume v : c.volumes.values())
				l.add(idPath(v.id, v.name));
			fill(volumes, noOfVolumes, l);
		});
	}

	public void NGOISGetVolumeIdFromName(String cab, String name, JPDBShort volumeId, JPDBInteger stat) throws JtsException
	{
		run(cab, stat, c -> {
			for (Volume v : c.volumes.values())
				if (v.name.equalsIgnoreCase(nz(name))) { put(volumeId, v.id); return; }
			throw new Fail(NO_VOLUME, "Volume " + name + " does not exist");
		});
	}

	public void NGOISRenameVolume(String cab, short volumeId, String name, JPDBInteger currBlock, JPDBString currPath, JPDBString oldName, JPDBShort homeSite, JPDBString homeAdd, JPDBShort homePort, JPDBInteger stat, JPDBString oneFormat) throws JtsException
	{ NGOISRenameVolume(cab, volumeId, name, currBlock, currPath, oldName, homeSite, homeAdd, homePort, stat, null, oneFormat); }

	/** Renames the volume; the previous name is returned in oldName for the rollback. */
	public void NGOISRenameVolume(String cab, short volumeId, String name, JPDBInteger currBlock, JPDBString currPath, JPDBString oldName, JPDBShort homeSite, JPDBString homeAdd, JPDBShort homePort, JPDBInteger stat, JPDBShort smsType, JPDBString oneFormat) throws JtsException
	{
		run(cab, stat, c -> {
			Volume v = c.volume(volumeId);
			uniqueVolumeName(c, nz(name), volumeId);
			String old = v.name;
			v.name = nz(name);
			currentOut(v, currBlock, currPath);
			volumeOut(c, v, null, null, null, homeSite, homeAdd, homePort, smsType);
			put(oldName, old); put(oneFormat, String.valueOf(v.oneFormat));
		});
	}

	public void NGOISChangeVolBlockSize(String cab, short volumeId, short blockSize, int flag, JPDBInteger currBlock, JPDBString currPath, JPDBShort oldSize, JPDBShort homeSite, JPDBString homeAdd, JPDBShort homePort, JPDBInteger stat) throws JtsException
	{ NGOISChangeVolBlockSize(cab, volumeId, blockSize, flag, currBlock, currPath, oldSize, homeSite, homeAdd, homePort, stat, null); }

	/** Sets the block size; the previous size is returned in oldSize for the rollback. */
	public void NGOISChangeVolBlockSize(String cab, short volumeId, short blockSize, int flag, JPDBInteger currBlock, JPDBString currPath, JPDBShort oldSize, JPDBShort homeSite, JPDBString homeAdd, JPDBShort homePort, JPDBInteger stat, JPDBShort smsType) throws JtsException
	{
		run(cab, stat, c -> {
			Volume v = c.volume(volumeId);
			if (blockSize <= 0)
				throw new Fail(INVALID, "Invalid block size " + blockSize);
			short old = v.blockSize;
			v.blockSize = blockSize;
			currentOut(v, currBlock, currPath);
			volumeOut(c, v, null, null, null, homeSite, homeAdd, homePort, smsType);
			put(oldSize, old);
		});
	}

	public void NGOISChangeReplicateType(String cab, short volumeId, char value, JPDBInteger currBlock, JPDBString currPath, JPDBChar oldValue, JPDBShort homeSite, JPDBString homeAdd, JPDBShort homePort, JPDBInteger stat) throws JtsException
	{ changeFlag(cab, volumeId, value, currBlock, currPath, oldValue, homeSite, homeAdd, homePort, stat, null, null, false); }

	/** With onePNFilePerDoc true, changes the volume's OnePNFilePerDoc flag instead of its replicate type. */
	public void NGOISChangeReplicateType(String cab, short volumeId, char value, JPDBInteger currBlock, JPDBString currPath, JPDBChar oldValue, JPDBShort homeSite, JPDBString homeAdd, JPDBShort homePort, JPDBInteger stat, boolean onePNFilePerDoc) throws JtsException
	{ changeFlag(cab, volumeId, value, currBlock, currPath, oldValue, homeSite, homeAdd, homePort, stat, null, null, onePNFilePerDoc); }

	public void NGOISChangeReplicateType(String cab, short volumeId, char value, JPDBInteger currBlock, JPDBString currPath, JPDBChar oldValue, JPDBShort homeSite, JPDBString homeAdd, JPDBShort homePort, JPDBInteger stat, JPDBShort smsType, JPDBString oneFormat) throws JtsException
	{ changeFlag(cab, volumeId, value, currBlock, currPath, oldValue, homeSite, homeAdd, homePort, stat, smsType, oneFormat, false); }

	public void NGOISChangeReplicateType(String cab, short volumeId, char value, JPDBInteger currBlock, JPDBString currPath, JPDBChar oldValue, JPDBShort homeSite, JPDBString homeAdd, JPDBShort homePort, JPDBInteger stat, JPDBShort smsType, boolean onePNFilePerDoc) throws JtsException
	{ changeFlag(cab, volumeId, value, currBlock, currPath, oldValue, homeSite, homeAdd, homePort, stat, smsType, null, onePNFilePerDoc); }

	private void changeFlag(String cab, short volumeId, char value, JPDBInteger currBlock, JPDBString currPath, JPDBChar oldValue, JPDBShort homeSite, JPDBString homeAdd, JPDBShort homePort, JPDBInteger stat, JPDBShort smsType, JPDBString oneFormat, boolean onePN) throws JtsException
	{
		run(cab, stat, c -> {
			Volume v = c.volume(volumeId);
			char old = onePN ? v.onePN : v.repType;
			if (onePN) v.onePN = value; else v.repType = value;
			currentOut(v, currBlock, currPath);
			volumeOut(c, v, null, null, null, homeSite, homeAdd, homePort, smsType);
			put(oldValue, old); put(oneFormat, String.valueOf(v.oneFormat));
		});
	}

	public void NGOISChangeDefVolumePathExt(String cab, short volumeId, short siteId, String path, JPDBString name, JPDBShort blockSize, JPDBChar repType, JPDBInteger newBlockId, JPDBString siteAdd, JPDBShort port, JPDBShort homeSite, JPDBInteger stat) throws JtsException
	{ NGOISChangeDefVolumePathExt(cab, volumeId, siteId, path, name, blockSize, repType, newBlockId, siteAdd, port, homeSite, stat, null, null); }

	/** Sets the volume's default path on a site and allocates a new block there with that path. */
	public void NGOISChangeDefVolumePathExt(String cab, short volumeId, short siteId, String path, JPDBString name, JPDBShort blockSize, JPDBChar repType, JPDBInteger newBlockId, JPDBString siteAdd, JPDBShort port, JPDBShort homeSite, JPDBInteger stat, JPDBShort smsType, JPDBChar oneFormat) throws JtsException
	{
		run(cab, stat, c -> {
			Volume v = c.volume(volumeId);
			if (!v.paths.containsKey(siteId))
				throw new Fail(INVALID, "Site " + siteId + " holds no copy of volume " + v.id);
			v.paths.put(siteId, path);
			newBlock(c, v, siteId, null, name, blockSize, repType, newBlockId, siteAdd, port, homeSite, smsType);
			put(oneFormat, v.oneFormat);
		});
	}

	public void NGOISCreateVolBlock(String cab, short volumeId, short siteId, JPDBString path, JPDBString name, JPDBShort blockSize, JPDBChar repType, JPDBInteger newBlockId, JPDBString siteAdd, JPDBShort port, JPDBShort homeSite, JPDBInteger stat) throws JtsException
	{ NGOISCreateVolBlock(cab, volumeId, siteId, path, name, blockSize, repType, newBlockId, siteAdd, port, homeSite, stat, null); }

	/** Allocates a new block of the volume on a site (home or replica), which becomes its current block there. */
	public void NGOISCreateVolBlock(String cab, short volumeId, short siteId, JPDBString path, JPDBString name, JPDBShort blockSize, JPDBChar repType, JPDBInteger newBlockId, JPDBString siteAdd, JPDBShort port, JPDBShort homeSite, JPDBInteger stat, JPDBShort smsType) throws JtsException
	{ run(cab, stat, c -> newBlock(c, c.volume(volumeId), siteId, path, name, blockSize, repType, newBlockId, siteAdd, port, homeSite, smsType)); }

	private static void newBlock(JtsCatalogue c, Volume v, short siteId, JPDBString path, JPDBString name, JPDBShort blockSize, JPDBChar repType, JPDBInteger newBlockId, JPDBString siteAdd, JPDBShort port, JPDBShort homeSite, JPDBShort smsType) throws Fail
	{
		Site s = c.site(siteId);
		String p = v.paths.get(siteId);
		if (p == null)
			throw new Fail(INVALID, "Site " + siteId + " holds no copy of volume " + v.id);
		int id = nextBlockId(v, siteId);
		v.on(siteId).put(id, new Block(id, p, BLOCK_HEADER));
		volumeOut(c, v, name, blockSize, repType, homeSite, null, null, null);
		put(path, p); put(newBlockId, id); put(siteAdd, s.address); put(port, s.port); put(smsType, s.smsType);
	}

	/** Undoes a block allocation; block id 0 means the block last allocated on that site. */
	public void NGOISDeleteCreatedVolBlock(String cab, short volumeId, short siteId, int blockId, JPDBInteger stat) throws JtsException
	{
		run(cab, stat, c -> {
			Volume v = c.volume(volumeId);
			int id = blockId == 0 && !v.on(siteId).isEmpty() ? v.on(siteId).lastKey() : blockId;
			c.block(v, siteId, id);
			dropBlock(v, siteId, id);
		});
	}

	public void NGOISDeleteVolBlock(String cab, short volumeId, short siteId, int blockId, JPDBString version, JPDBShort diskId, JPDBShort oldVolumeId, JPDBInteger stat) throws JtsException
	{
		run(cab, stat, c -> {
			Volume v = c.volume(volumeId);
			c.block(v, siteId, blockId);
			dropBlock(v, siteId, blockId);
			c.unlock(siteId, volumeId, blockId);
			put(version, "4.0"); put(diskId, 0); put(oldVolumeId, 0);
		});
	}

	public void NGOISGetDeleteVolumeInfo(String cab, short volumeId, JPDBShort homeSite, JPDBString siteAdd, JPDBShort port, JPDBInteger noOfBlocks, JPDBInteger stat, Vector blocks) throws JtsException
	{ NGOISGetDeleteVolumeInfo(cab, volumeId, homeSite, siteAdd, port, noOfBlocks, stat, blocks, null); }

	public void NGOISGetDeleteVolumeInfo(String cab, short volumeId, JPDBShort homeSite, JPDBString siteAdd, JPDBShort port, JPDBInteger noOfBlocks, JPDBInteger stat, Vector blocks, JPDBShort smsType) throws JtsException
	{
		run(cab, stat, c -> {
			Volume v = c.volume(volumeId);
			volumeOut(c, v, null, null, null, homeSite, siteAdd, port, smsType);
			fill(blocks, noOfBlocks, blockList(v, v.homeSite));
		});
	}

	/** Ends a replica site's copy of the volume and returns its blocks, which the caller then deletes one by one. */
	public void NGOISGetDeleteVolumeReplicaInfo(String cab, short volumeId, short siteId, JPDBInteger noOfBlocks, JPDBString siteAdd, JPDBShort port, JPDBInteger stat, Vector blocks) throws JtsException
	{
		run(cab, stat, c -> {
			Volume v = c.volume(volumeId);
			Site s = replica(c, v, siteId, false);
			v.paths.remove(siteId);
			put(siteAdd, s.address); put(port, s.port);
			fill(blocks, noOfBlocks, blockList(v, siteId));
		});
	}

	public void NGOISGetVolBlocksList(String cab, short volumeId, short siteId, JPDBInteger noOfBlocks, JPDBInteger stat, Vector blocks) throws JtsException
	{
		run(cab, stat, c -> {
			Volume v = c.volume(volumeId);
			c.site(siteId);
			fill(blocks, noOfBlocks, blockList(v, siteId));
		});
	}

	public void NGOISGetCompactionReport(String cab, short volumeId, short siteId, int blockId, int userId, short procId, JPDBString path, JPDBInteger totalDocs, JPDBString siteAdd, JPDBShort port, JPDBString version, JPDBShort oldVolumeId, JPDBShort diskId, JPDBShort docHeader, JPDBShort blockHeader, JPDBInteger stat, Vector docs, JPDBInteger lockBy, JPDBShort lockProcId) throws JtsException
	{ NGOISGetCompactionReport(cab, volumeId, siteId, blockId, userId, procId, path, totalDocs, siteAdd, port, version, oldVolumeId, diskId, docHeader, blockHeader, stat, docs, lockBy, lockProcId, null, null, null); }

	/** Locks a block for compaction and lists its live and deleted documents by offset; 60012 when none is deleted. */
	public void NGOISGetCompactionReport(String cab, short volumeId, short siteId, int blockId, int userId, short procId, JPDBString path, JPDBInteger totalDocs, JPDBString siteAdd, JPDBShort port, JPDBString version, JPDBShort oldVolumeId, JPDBShort diskId, JPDBShort docHeader, JPDBShort blockHeader, JPDBInteger stat, Vector docs, JPDBInteger lockBy, JPDBShort lockProcId, JPDBShort smsType, JPDBInteger totalDeleted, Vector deletedDocs) throws JtsException
	{
		run(cab, stat, c -> {
			Volume v = c.volume(volumeId);
			Site s = c.site(siteId);
			Block b = c.block(v, siteId, blockId);
			List<Doc> dead = docsIn(v, siteId, blockId, true);
			if (dead.isEmpty())
				throw new Fail(NOTHING_TO_COMPACT, "Volume block " + blockId + " needs no compaction");
			c.lock(siteId, volumeId, blockId, userId, procId, (short) 0, lockBy, lockProcId);
			blockOut(s, b, path, siteAdd, port, version, oldVolumeId, diskId, blockHeader);
			put(docHeader, DOC_HEADER); put(smsType, s.smsType);
			fill(docs, totalDocs, isDocs(docsIn(v, siteId, blockId, false), siteId));
			if (deletedDocs != null)
				fill(deletedDocs, totalDeleted, isDocs(dead, siteId));
		});
	}

	private static void blockOut(Site s, Block b, JPDBString path, JPDBString siteAdd, JPDBShort port, JPDBString version, JPDBShort oldVolumeId, JPDBShort diskId, JPDBShort blockHeader)
	{
		put(path, b.path); put(siteAdd, s.address); put(port, s.port); put(version, "4.0");
		put(oldVolumeId, 0); put(diskId, 0); put(blockHeader, BLOCK_HEADER);
	}

	public void NGOISCompactVolumeBlock(String cab, short volumeId, short siteId, int blockId, int userId, short procId, JPDBInteger stat, JPDBInteger lockBy, JPDBShort lockProcId) throws JtsException
	{ NGOISCompactVolumeBlock(cab, volumeId, siteId, blockId, userId, procId, stat, lockBy, lockProcId, null, 0L); }

	/** Commits a compaction: live documents become contiguous after the block header in offset order, deleted ones are purged, the lock ends. */
	public void NGOISCompactVolumeBlock(String cab, short volumeId, short siteId, int blockId, int userId, short procId, JPDBInteger stat, JPDBInteger lockBy, JPDBShort lockProcId, JPDBISDoc[] docs, long duration) throws JtsException
	{
		run(cab, stat, c -> {
			Volume v = c.volume(volumeId);
			Block b = c.block(v, siteId, blockId);
			c.release(siteId, volumeId, blockId, userId, procId, lockBy, lockProcId);
			int offset = BLOCK_HEADER;
			for (Doc d : docsIn(v, siteId, blockId, false)) {
				d.places.get(siteId).offset = offset;
				offset += d.size + DOC_HEADER;
			}
			for (Doc d : docsIn(v, siteId, blockId, true)) {
				d.places.remove(siteId);
				if (d.places.isEmpty())
					v.docs.remove(d.index);
			}
			b.used = offset;
		});
	}

	/** A page of items sorted by id: those after lastId, at most batchSize of them (all when batchSize <= 0). */
	private static <T> List<T> page(List<T> all, java.util.function.ToIntFunction<T> id, int lastId, int batchSize)
	{
		List<T> l = new ArrayList<>();
		all.sort(Comparator.comparingInt(id));
		for (T t : all)
			if (id.applyAsInt(t) > lastId && (batchSize <= 0 || l.size() < batchSize))
				l.add(t);
		return l;
	}

	public void NGOISGetDocListForVolBlock(String cab, short volumeId, JPDBInteger blockId, short siteId, String userDbId, int batchSize, String orderBy, int lastDocId, JPDBInteger noOfDocs, JPDBInteger fetched, JPDBInteger total, JPDBInteger stat, Vector docs) throws JtsException
	{
		run(cab, stat, c -> {
			Volume v = c.volume(volumeId);
			c.block(v, siteId, blockId.value);
			List<JPDBISDoc> all = isDocs(docsIn(v, siteId, blockId.value, false), siteId);
			put(noOfDocs, all.size()); put(total, all.size());
			fill(docs, fetched, page(all, d -> d.m_nDocIndex, lastDocId, batchSize));
		});
	}

	// ---------------------------------------------------------------- locks and block moves
	public void NGOISLockObject(String cab, short siteId, short volumeId, int blockId, int userId, short procId, JPDBInteger lockBy, JPDBShort forProcId, JPDBInteger stat) throws JtsException
	{
		run(cab, stat, c -> {
			c.site(siteId);
			c.block(c.volume(volumeId), siteId, blockId);
			c.lock(siteId, volumeId, blockId, userId, procId, (short) 0, lockBy, forProcId);
		});
	}

	public void NGOISUNLockObject(String cab, short siteId, short volumeId, int blockId, JPDBInteger stat) throws JtsException
	{ NGOISUNLockObject(cab, siteId, volumeId, blockId, (short) -1, stat); }

	/** Unlocks a block; with a replica site >= 0 only a replication lock towards that site. Unlocking a free block succeeds. */
	public void NGOISUNLockObject(String cab, short siteId, short volumeId, int blockId, short replicaSiteId, JPDBInteger stat) throws JtsException
	{
		run(cab, stat, c -> {
			c.volume(volumeId);
			Lock l = c.holder(siteId, volumeId, blockId);
			if (l != null && replicaSiteId >= 0 && l.repSite != replicaSiteId)
				throw new Fail(LOCKED, "Volume block " + blockId + " is not locked for replica site " + replicaSiteId);
			c.unlock(siteId, volumeId, blockId);
		});
	}

	/** Locks a block for a move and returns its path, its site and its live documents. */
	public void NGOISGetMoveVolBlockInfo(String cab, short volumeId, short siteId, int blockId, int userId, short procId, JPDBString oldPath, JPDBString siteAdd, JPDBShort port, JPDBString version, JPDBShort blockHeader, JPDBShort diskId, JPDBShort oldVolumeId, JPDBInteger stat, JPDBInteger lockBy, JPDBShort lockProcId, JPDBInteger totalDocs, Vector docs) throws JtsException
	{
		run(cab, stat, c -> {
			Volume v = c.volume(volumeId);
			Site s = c.site(siteId);
			Block b = c.block(v, siteId, blockId);
			c.lock(siteId, volumeId, blockId, userId, procId, (short) 0, lockBy, lockProcId);
			blockOut(s, b, oldPath, siteAdd, port, version, oldVolumeId, diskId, blockHeader);
			fill(docs, totalDocs, isDocs(docsIn(v, siteId, blockId, false), siteId));
		});
	}

	public void NGOISMoveVolumeBlock(String cab, short volumeId, short siteId, int blockId, int userId, short procId, String newPath, JPDBInteger stat, JPDBInteger lockBy, JPDBShort lockProcId) throws JtsException
	{
		run(cab, stat, c -> {
			Block b = c.block(c.volume(volumeId), siteId, blockId);
			c.release(siteId, volumeId, blockId, userId, procId, lockBy, lockProcId);
			b.path = newPath;
		});
	}

	// ---------------------------------------------------------------- replication
	private static Site replica(JtsCatalogue c, Volume v, short siteId, boolean added) throws Fail
	{
		Site s = c.site(siteId);
		if (siteId == v.homeSite || v.paths.containsKey(siteId) == added)
			throw new Fail(added ? DUPLICATE : INVALID, "Site " + siteId + (added ? " already holds" : " is not a replica site of") + " volume " + v.id);
		return s;
	}

	public void NGOISAddSiteForVolReplication(String cab, short volumeId, short siteId, String path, JPDBInteger stat) throws JtsException
	{ NGOISCreateVolumeReplica(cab, volumeId, siteId, path, null, null, stat, false); }

	/** Adds a replica site to the volume with its block 0, and returns the site's address and port. */
	public void NGOISCreateVolumeReplica(String cab, short volumeId, short siteId, String path, JPDBString siteAdd, JPDBShort port, JPDBInteger stat) throws JtsException
	{ NGOISCreateVolumeReplica(cab, volumeId, siteId, path, siteAdd, port, stat, true); }

	private void NGOISCreateVolumeReplica(String cab, short volumeId, short siteId, String path, JPDBString siteAdd, JPDBShort port, JPDBInteger stat, boolean block) throws JtsException
	{
		run(cab, stat, c -> {
			Volume v = c.volume(volumeId);
			Site s = replica(c, v, siteId, true);
			v.paths.put(siteId, path);
			if (block)
				v.on(siteId).put(0, new Block(0, path, BLOCK_HEADER));
			put(siteAdd, s.address); put(port, s.port);
		});
	}

	public void NGOISDeleteSiteForVolReplication(String cab, short volumeId, short siteId, JPDBInteger stat) throws JtsException
	{
		run(cab, stat, c -> {
			Volume v = c.volume(volumeId);
			replica(c, v, siteId, false);
			for (Integer id : new ArrayList<>(v.on(siteId).keySet()))
				dropBlock(v, siteId, id);
			v.blocks.remove(siteId);
			v.paths.remove(siteId);
		});
	}

	/** One JPDBISSite per (volume, replica site): m_nVolumeId, m_nId = the replica site, m_strPath = its address, m_nPortId = its port. */
	public void NGOISGetSitesForAllVolumes(String cab, Vector replicas, JPDBInteger stat) throws JtsException
	{
		run(cab, stat, c -> {
			List<JPDBISSite> l = new ArrayList<>();
			for (Volume v : c.volumes.values())
				for (short id : v.paths.keySet()) {
					Site s = c.sites.get(id);
					if (id == v.homeSite || s == null)
						continue;
					JPDBISSite o = new JPDBISSite();
					o.m_nVolumeId = v.id; o.m_nId = id; o.m_strPath = s.address; o.m_nPortId = s.port;
					l.add(o);
				}
			fill(replicas, null, l);
		});
	}

	/** Live documents of a home block, split into those already copied to a replica site (done) and the others. */
	private static List<Integer> toReplicate(Volume v, int homeBlock, short siteId, int[] done)
	{
		List<Integer> l = new ArrayList<>();
		for (Doc d : docsIn(v, v.homeSite, homeBlock, false)) {
			Place p = d.places.get(siteId);
			if (p != null && p.done) done[0]++; else l.add(d.index);
		}
		return l;
	}

	public void NGOISGetVolBlockListForReplication(String cab, short volumeId, short homeSite, short siteId, JPDBInteger noOfBlocks, JPDBInteger stat, Vector blocks) throws JtsException
	{
		run(cab, stat, c -> {
			Volume v = c.volume(volumeId);
			replica(c, v, siteId, false);
			List<JPDBISIdPath> l = new ArrayList<>();
			for (Block b : v.on(v.homeSite).values())
				if (!toReplicate(v, b.id, siteId, new int[1]).isEmpty())
					l.add(idPath(b.id, b.path));
			fill(blocks, noOfBlocks, l);
		});
	}

	/** Prepares the replication of a home block: the replica site's current block (created when there is none), the doc indexes still to copy, and the lock. */
	public void NGOISReplicateVolBlock(String cab, short volumeId, int blockId, short siteId, int userId, short procId, JPDBString name, JPDBShort blockSize, JPDBChar repType, JPDBInteger newBlockId, JPDBInteger docsReplicated, JPDBInteger noOfDocsToReplicate, JPDBString replicaPath, JPDBString siteAdd, JPDBShort port, JPDBShort homeSite, JPDBInteger stat, Vector docIndexes, JPDBInteger lockBy, JPDBShort lockProcId, JPDBShort createdBlock) throws JtsException
	{
		run(cab, stat, c -> {
			Volume v = c.volume(volumeId);
			Site s = replica(c, v, siteId, false);
			c.block(v, v.homeSite, blockId);
			int[] done = new int[1];
			List<JPDBInteger> todo = new ArrayList<>();
			for (int index : toReplicate(v, blockId, siteId, done)) {
				JPDBInteger i = new JPDBInteger();
				i.value = index;
				todo.add(i);
			}
			if (!todo.isEmpty())
				c.lock(v.homeSite, volumeId, blockId, userId, procId, siteId, lockBy, lockProcId);
			Block b = current(v, siteId);
			put(createdBlock, b == null ? 1 : 0);
			if (b == null)
				v.on(siteId).put(0, b = new Block(0, v.paths.get(siteId), BLOCK_HEADER));
			volumeOut(c, v, name, blockSize, repType, homeSite, null, null, null);
			put(newBlockId, b.id); put(replicaPath, b.path); put(siteAdd, s.address); put(port, s.port); put(docsReplicated, done[0]);
			fill(docIndexes, noOfDocsToReplicate, todo);
		});
	}

	public void NGOISReplicateDocument(String cab, short volumeId, int docIndex, short siteId, short procId1, int userId, short procId, JPDBInteger blockId, JPDBString path, JPDBInteger offset, JPDBInteger size, JPDBChar docFlag, JPDBString siteAdd, JPDBShort port, JPDBString name, JPDBShort blockSize, JPDBChar repType, JPDBString userIndex, JPDBShort homeSite, JPDBInteger stat, JPDBInteger lockBy, JPDBShort lockProcId, JPDBShort smsType, JPDBString fileExt, JPDBString fileType) throws JtsException
	{ replicate(cab, volumeId, docIndex, siteId, -1, userId, procId, blockId, path, offset, size, docFlag, siteAdd, port, name, blockSize, repType, userIndex, homeSite, stat, lockBy, lockProcId, smsType, fileExt, fileType); }

	public void NGOISReplicateDocWithVolBlockCreation(String cab, short volumeId, int docIndex, short siteId, int newBlockId, short procId1, int userId, short procId, JPDBInteger blockId, JPDBString path, JPDBInteger offset, JPDBInteger size, JPDBChar docFlag, JPDBString siteAdd, JPDBShort port, JPDBString name, JPDBShort blockSize, JPDBChar repType, JPDBString userIndex, JPDBInteger stat, JPDBInteger lockBy, JPDBShort lockProcId, JPDBString fileExt, JPDBString fileType) throws JtsException
	{ replicate(cab, volumeId, docIndex, siteId, newBlockId, userId, procId, blockId, path, offset, size, docFlag, siteAdd, port, name, blockSize, repType, userIndex, null, stat, lockBy, lockProcId, null, fileExt, fileType); }

	/**
	 * Reserves the room of a document's copy on a replica site, in block newBlockId (registered when new) or else in the
	 * site's current block, and locks the document's home block. 60040 when it does not fit: blockId and path then name the
	 * block to create. A copy already reserved is returned again.
	 */
	private void replicate(String cab, short volumeId, int docIndex, short siteId, int newBlockId, int userId, short procId, JPDBInteger blockId, JPDBString path, JPDBInteger offset, JPDBInteger size, JPDBChar docFlag, JPDBString siteAdd, JPDBShort port, JPDBString name, JPDBShort blockSize, JPDBChar repType, JPDBString userIndex, JPDBShort homeSite, JPDBInteger stat, JPDBInteger lockBy, JPDBShort lockProcId, JPDBShort smsType, JPDBString fileExt, JPDBString fileType) throws JtsException
	{
		run(cab, stat, c -> {
			Volume v = c.volume(volumeId);
			Site s = replica(c, v, siteId, false);
			Doc d = live(c, v, docIndex);
			Place home = d.places.get(v.homeSite);
			if (home == null)
				throw new Fail(NO_DOC, "Document " + docIndex + " has no copy on the home site");
			c.lock(v.homeSite, volumeId, home.block, userId, procId, siteId, lockBy, lockProcId);
			volumeOut(c, v, name, blockSize, repType, homeSite, null, null, null);
			put(siteAdd, s.address); put(port, s.port); put(smsType, s.smsType); put(size, d.size); put(userIndex, d.userIndex);
			put(fileExt, d.fileExt); put(fileType, d.fileType);
			Place p = d.places.get(siteId);
			if (p == null) {
				Block b = newBlockId < 0 ? current(v, siteId) : v.on(siteId).get(newBlockId);
				if (b == null && newBlockId >= 0)
					v.on(siteId).put(newBlockId, b = new Block(newBlockId, v.paths.get(siteId), BLOCK_HEADER));
				if (!fits(v, b, d.size)) {
					put(blockId, nextBlockId(v, siteId)); put(path, v.paths.get(siteId));
					throw new Fail(BLOCK_FULL, "No room for document " + docIndex + " on site " + siteId);
				}
				d.places.put(siteId, p = reserve(v, b, d.size, false));
			}
			put(blockId, p.block); put(path, v.on(siteId).get(p.block).path); put(offset, p.offset); put(docFlag, p.flag);
		});
	}

	/** Records the replica copy as written and ends the replication lock of the document's home block. */
	public void NGOISFinaliseDoc(String cab, short volumeId, short siteId, int docIndex, char docFlag, short procId1, int userId, short procId, JPDBInteger lockBy, JPDBShort lockProcId, JPDBInteger stat) throws JtsException
	{
		run(cab, stat, c -> {
			Volume v = c.volume(volumeId);
			Doc d = c.doc(v, docIndex);
			Place p = d.places.get(siteId);
			if (p == null || siteId == v.homeSite)
				throw new Fail(NO_DOC, "Document " + docIndex + " is not being replicated to site " + siteId);
			p.done = true;
			p.flag = docFlag;
			Place home = d.places.get(v.homeSite);
			Lock l = home == null ? null : c.holder(v.homeSite, volumeId, home.block);
			if (l != null && l.proc == procId)
				c.unlock(v.homeSite, volumeId, home.block);
		});
	}

	// ---------------------------------------------------------------- documents
	private static Doc live(JtsCatalogue c, Volume v, int docIndex) throws Fail
	{
		Doc d = c.doc(v, docIndex);
		if (d.deleted)
			throw new Fail(NO_DOC, "Document " + docIndex + " of volume " + v.id + " is deleted");
		return d;
	}

	public void NGOISAddDocument(String cab, short volumeId, int docSize, String userIndex, JPDBInteger docIndex, JPDBInteger blockId, JPDBString path, JPDBInteger offset, JPDBString name, JPDBShort blockSize, JPDBChar repType, JPDBShort homeSite, JPDBString homeAdd, JPDBShort homePort, JPDBInteger stat, JPDBShort smsType) throws JtsException
	{ add(cab, volumeId, docSize, userIndex, -1, docIndex, blockId, path, offset, name, blockSize, repType, homeSite, homeAdd, homePort, stat, smsType, docSize, 'N', "", null, null, 'A'); }

	public void NGOISAddDocument(String cab, short volumeId, int docSize, String userIndex, JPDBInteger docIndex, JPDBInteger blockId, JPDBString path, JPDBInteger offset, JPDBString name, JPDBShort blockSize, JPDBChar repType, JPDBShort homeSite, JPDBString homeAdd, JPDBShort homePort, JPDBInteger stat, JPDBShort smsType, int orgDocSize, char encrFlag, String fileExt, JPDBString fileType, JPDBString createdDate) throws JtsException
	{ add(cab, volumeId, docSize, userIndex, -1, docIndex, blockId, path, offset, name, blockSize, repType, homeSite, homeAdd, homePort, stat, smsType, orgDocSize, encrFlag, fileExt, fileType, createdDate, 'A'); }

	/** The upload-by-URL form: the document is added with status docStatus ('P', pending). */
	public void NGOISAddDocument(String cab, short volumeId, int docSize, String userIndex, JPDBInteger docIndex, JPDBInteger blockId, JPDBString path, JPDBInteger offset, JPDBString name, JPDBShort blockSize, JPDBChar repType, JPDBShort homeSite, JPDBString homeAdd, JPDBShort homePort, JPDBInteger stat, JPDBShort smsType, int orgDocSize, char encrFlag, String fileExt, JPDBString fileType, char docStatus) throws JtsException
	{ add(cab, volumeId, docSize, userIndex, -1, docIndex, blockId, path, offset, name, blockSize, repType, homeSite, homeAdd, homePort, stat, smsType, orgDocSize, encrFlag, fileExt, fileType, null, docStatus); }

	public void NGOISAddDocument(String cab, short volumeId, int docSize, String userIndex, JPDBInteger docIndex, JPDBInteger blockId, JPDBString path, JPDBInteger offset, JPDBString name, JPDBShort blockSize, JPDBChar repType, JPDBShort homeSite, JPDBString homeAdd, JPDBShort homePort, JPDBInteger stat, String tranFlag, JPDBShort smsType, int orgDocSize, char encrFlag, String fileExt, JPDBString fileType, JPDBString createdDate) throws JtsException
	{ add(cab, volumeId, docSize, userIndex, -1, docIndex, blockId, path, offset, name, blockSize, repType, homeSite, homeAdd, homePort, stat, smsType, orgDocSize, encrFlag, fileExt, fileType, createdDate, 'A'); }

	public void NGOISAddDocWithVolBlockCreation(String cab, short volumeId, int docSize, String userIndex, int newBlockId, JPDBInteger docIndex, JPDBInteger blockId, JPDBString path, JPDBInteger offset, JPDBString name, JPDBShort blockSize, JPDBChar repType, JPDBShort homeSite, JPDBString homeAdd, JPDBShort homePort, JPDBInteger stat) throws JtsException
	{ add(cab, volumeId, docSize, userIndex, newBlockId, docIndex, blockId, path, offset, name, blockSize, repType, homeSite, homeAdd, homePort, stat, null, docSize, 'N', "", null, null, 'A'); }

	public void NGOISAddDocWithVolBlockCreation(String cab, short volumeId, int docSize, String userIndex, int newBlockId, JPDBInteger docIndex, JPDBInteger blockId, JPDBString path, JPDBInteger offset, JPDBString name, JPDBShort blockSize, JPDBChar repType, JPDBShort homeSite, JPDBString homeAdd, JPDBShort homePort, JPDBInteger stat, String tranFlag, int orgDocSize, char encrFlag) throws JtsException
	{ add(cab, volumeId, docSize, userIndex, newBlockId, docIndex, blockId, path, offset, name, blockSize, repType, homeSite, homeAdd, homePort, stat, null, orgDocSize, encrFlag, "", null, null, 'A'); }

	public void NGOISAddDocWithVolBlockCreation(String cab, short volumeId, int docSize, String userIndex, int newBlockId, JPDBInteger docIndex, JPDBInteger blockId, JPDBString path, JPDBInteger offset, JPDBString name, JPDBShort blockSize, JPDBChar repType, JPDBShort homeSite, JPDBString homeAdd, JPDBShort homePort, JPDBInteger stat, int orgDocSize, char encrFlag, String fileExt, JPDBString fileType) throws JtsException
	{ add(cab, volumeId, docSize, userIndex, newBlockId, docIndex, blockId, path, offset, name, blockSize, repType, homeSite, homeAdd, homePort, stat, null, orgDocSize, encrFlag, fileExt, fileType, null, 'A'); }

	public void NGOISAddDocWithVolBlockCreation(String cab, short volumeId, int docSize, String userIndex, int newBlockId, JPDBInteger docIndex, JPDBInteger blockId, JPDBString path, JPDBInteger offset, JPDBString name, JPDBShort blockSize, JPDBChar repType, JPDBShort homeSite, JPDBString homeAdd, JPDBShort homePort, JPDBInteger stat, int orgDocSize, char encrFlag, String fileExt, JPDBString fileType, char docStatus) throws JtsException
	{ add(cab, volumeId, docSize, userIndex, newBlockId, docIndex, blockId, path, offset, name, blockSize, repType, homeSite, homeAdd, homePort, stat, null, orgDocSize, encrFlag, fileExt, fileType, null, docStatus); }

	/**
	 * Adds a document to a finalised volume's home site: in block newBlockId (registered as the new current block when
	 * it is new) or else in the current block. 60040 when it does not fit: blockId and path then name the block to
	 * create and the document is not added.
	 */
	private void add(String cab, short volumeId, int docSize, String userIndex, int newBlockId, JPDBInteger docIndex, JPDBInteger blockId, JPDBString path, JPDBInteger offset, JPDBString name, JPDBShort blockSize, JPDBChar repType, JPDBShort homeSite, JPDBString homeAdd, JPDBShort homePort, JPDBInteger stat, JPDBShort smsType, int orgDocSize, char encrFlag, String fileExt, JPDBString fileType, JPDBString createdDate, char docStatus) throws JtsException
	{
		run(cab, stat, c -> {
			Volume v = c.volume(volumeId);
			if (!v.finalised)
				throw new Fail(INVALID, "Volume " + volumeId + " is not finalised");
			if (docSize < 0)
				throw new Fail(INVALID, "Invalid document size " + docSize);
			volumeOut(c, v, name, blockSize, repType, homeSite, homeAdd, homePort, smsType);
			short home = v.homeSite;
			Block b = newBlockId < 0 ? current(v, home) : v.on(home).get(newBlockId);
			if (b == null && newBlockId >= 0)
				v.on(home).put(newBlockId, b = new Block(newBlockId, v.paths.get(home), BLOCK_HEADER));
			if (!fits(v, b, docSize)) {
				put(blockId, nextBlockId(v, home)); put(path, v.paths.get(home));
				throw new Fail(BLOCK_FULL, "Volume block of volume " + volumeId + " is full");
			}
			Doc d = new Doc();
			d.index = v.nextDoc++; d.size = docSize; d.actualSize = orgDocSize; d.userIndex = nz(userIndex); d.fileExt = nz(fileExt);
			d.encr = encrFlag; d.status = docStatus; d.created = now();
			Place p = reserve(v, b, docSize, true);
			d.places.put(home, p);
			v.docs.put(d.index, d);
			put(docIndex, d.index); put(blockId, b.id); put(path, b.path); put(offset, p.offset);
			put(fileType, d.fileType); put(createdDate, d.created);
		});
	}

	public void NGOISGetDocument(String cab, short volumeId, short clientSite, int docIndex, String userIndex, JPDBInteger onRemoteSite, JPDBInteger blockId, JPDBString path, JPDBInteger offset, JPDBInteger size, JPDBString siteName, JPDBShort siteId, JPDBString siteAdd, JPDBShort port, JPDBString version, JPDBShort docHeader, JPDBShort blockHeader, JPDBShort diskId, JPDBShort oldVolumeId, JPDBInteger stat) throws JtsException
	{ NGOISGetDocument(cab, volumeId, clientSite, docIndex, userIndex, onRemoteSite, blockId, path, offset, size, siteName, siteId, siteAdd, port, version, docHeader, blockHeader, diskId, oldVolumeId, null, stat, null, null, null, null, null, null); }

	public void NGOISGetDocument(String cab, short volumeId, short clientSite, int docIndex, String userIndex, JPDBInteger onRemoteSite, JPDBInteger blockId, JPDBString path, JPDBInteger offset, JPDBInteger size, JPDBString siteName, JPDBShort siteId, JPDBString siteAdd, JPDBShort port, JPDBString version, JPDBShort docHeader, JPDBShort blockHeader, JPDBShort diskId, JPDBShort oldVolumeId, JPDBInteger stat, JPDBShort smsType, JPDBChar encrypted, JPDBInteger actualSize, JPDBString fileExt, JPDBString fileType, JPDBString createdDate) throws JtsException
	{ NGOISGetDocument(cab, volumeId, clientSite, docIndex, userIndex, onRemoteSite, blockId, path, offset, size, siteName, siteId, siteAdd, port, version, docHeader, blockHeader, diskId, oldVolumeId, null, stat, smsType, encrypted, actualSize, fileExt, fileType, createdDate); }

	/**
	 * Locates a live document (by index, or by user index when the index is <= 0) and the site that serves it: the
	 * client's site when it holds a finished copy (onRemoteSite 0), else the home site or another finished copy (1).
	 */
	public void NGOISGetDocument(String cab, short volumeId, short clientSite, int docIndex, String userIndex, JPDBInteger onRemoteSite, JPDBInteger blockId, JPDBString path, JPDBInteger offset, JPDBInteger size, JPDBString siteName, JPDBShort siteId, JPDBString siteAdd, JPDBShort port, JPDBString version, JPDBShort docHeader, JPDBShort blockHeader, JPDBShort diskId, JPDBShort oldVolumeId, JPDBString appName, JPDBInteger stat, JPDBShort smsType, JPDBChar encrypted, JPDBInteger actualSize, JPDBString fileExt, JPDBString fileType, JPDBString createdDate) throws JtsException
	{
		run(cab, stat, c -> {
			Volume v = c.volume(volumeId);
			Doc d = null;
			if (docIndex > 0)
				d = live(c, v, docIndex);
			else
				for (Doc o : v.docs.values())
					if (d == null && !o.deleted && o.userIndex.equals(nz(userIndex)))
						d = o;
			if (d == null)
				throw new Fail(NO_DOC, "Document " + userIndex + " does not exist in volume " + volumeId);
			Short at = null;
			for (Map.Entry<Short, Place> e : d.places.entrySet())
				if (e.getValue().done && (at == null || e.getKey() == clientSite || (e.getKey() == v.homeSite && at != clientSite)))
					at = e.getKey();
			if (at == null)
				throw new Fail(NO_DOC, "Document " + d.index + " has no stored copy");
			Place p = d.places.get(at);
			Site s = c.site(at);
			put(onRemoteSite, at == clientSite ? 0 : 1); put(blockId, p.block); put(path, v.on(at).get(p.block).path); put(offset, p.offset);
			put(size, d.size); put(siteName, s.name); put(siteId, at); put(siteAdd, s.address); put(port, s.port); put(version, "4.0");
			put(docHeader, DOC_HEADER); put(blockHeader, BLOCK_HEADER); put(diskId, 0); put(oldVolumeId, 0); put(appName, d.fileExt);
			put(smsType, s.smsType); put(encrypted, d.encr); put(actualSize, d.actualSize); put(fileExt, d.fileExt);
			put(fileType, d.fileType); put(createdDate, d.created);
		});
	}

	/** Marks a document deleted; it stays in its blocks until they are compacted. */
	public void NGOISDeleteDoc(String cab, short volumeId, int docIndex, JPDBInteger stat) throws JtsException
	{ run(cab, stat, c -> live(c, c.volume(volumeId), docIndex).deleted = true); }

	public void NGOISSalvageDoc(String cab, short volumeId, int docIndex, JPDBInteger stat) throws JtsException
	{
		run(cab, stat, c -> {
			Volume v = c.volume(volumeId);
			Doc d = c.doc(v, docIndex);
			if (!d.deleted || !d.places.containsKey(v.homeSite))
				throw new Fail(INVALID, "Document " + docIndex + " is not deleted or has been compacted away");
			d.deleted = false;
		});
	}

	public void NGOISDeleteDocFromRemoteSite(String cab, short volumeId, int docIndex, short siteId, JPDBInteger stat) throws JtsException
	{
		run(cab, stat, c -> {
			Volume v = c.volume(volumeId);
			Doc d = c.doc(v, docIndex);
			if (siteId == v.homeSite || d.places.remove(siteId) == null)
				throw new Fail(NO_DOC, "Document " + docIndex + " has no replica on site " + siteId);
		});
	}

	/** Sets a document's status; there is no status holder, so a failure throws. */
	public void NGOISChangeDocStatus(String cab, short volumeId, JPDBShort homeSite, int docIndex, char docStatus, int userDbId, JPISIsIndex isIndex) throws JtsException
	{
		run(cab, null, c -> {
			Doc d = live(c, c.volume(volumeId), docIndex);
			d.status = docStatus;
			if (isIndex != null) {
				isIndex.m_sVolumeId = volumeId; isIndex.m_nDocIndex = docIndex; isIndex.m_nDocSize = d.actualSize;
				isIndex.m_status = String.valueOf(docStatus);
			}
		});
	}

	// ---------------------------------------------------------------- reports and recovery
	private static boolean inRange(String created, String start, String end)
	{
		String day = created.length() > 10 ? created.substring(0, 10) : created;
		return (blank(start) || day.compareTo(start.trim()) >= 0) && (blank(end) || day.compareTo(end.trim()) <= 0);
	}

	/** Total size of the volume's live documents stored on a site and created between the dates (yyyy-MM-dd, inclusive, blank = open). */
	public void NGOISGetDataReport(String cab, short volumeId, short siteId, String startDate, String endDate, JPDBInteger docSum, JPDBInteger stat) throws JtsException
	{
		run(cab, stat, c -> {
			Volume v = c.volume(volumeId);
			c.site(siteId);
			long sum = 0;
			for (Doc d : v.docs.values()) {
				Place p = d.places.get(siteId);
				if (!d.deleted && p != null && p.done && inRange(d.created, startDate, endDate))
					sum += d.size;
			}
			put(docSum, (int) Math.min(sum, Integer.MAX_VALUE));
		});
	}

	private static int liveOn(Volume v, short siteId)
	{
		int n = 0;
		for (Doc d : v.docs.values()) {
			Place p = d.places.get(siteId);
			if (!d.deleted && p != null && p.done)
				n++;
		}
		return n;
	}

	public void NGOISGetVolumeReplicationStatus(String cab, short volumeId, JPDBShort homeSite, JPDBInteger docsOnHomeSite, JPDBInteger noOfRepSites, JPDBInteger stat, Vector repStats) throws JtsException
	{
		run(cab, stat, c -> {
			Volume v = c.volume(volumeId);
			List<JPDBISRepStat> l = new ArrayList<>();
			for (short id : v.paths.keySet())
				if (id != v.homeSite) {
					JPDBISRepStat r = new JPDBISRepStat();
					r.m_nSiteId = id;
					r.m_nNoOfDocs = liveOn(v, id);
					l.add(r);
				}
			put(homeSite, v.homeSite); put(docsOnHomeSite, liveOn(v, v.homeSite));
			fill(repStats, noOfRepSites, l);
		});
	}

	/** Re-creates a block on a site with its documents ("index#size#offset,..."), and the volume (finalised) when it is missing. */
	public void NGOISRecoverVolBlock(String cab, short volumeId, String name, short homeSite, short blockSize, char repType, String defPath, int blockId, short siteId, String blockPath, int usedBytes, String docString, JPDBInteger stat) throws JtsException
	{
		run(cab, stat, c -> {
			c.site(siteId);
			List<int[]> docs = new ArrayList<>();
			try {
				for (String item : nz(docString).split(","))
					if (!item.isBlank()) {
						String[] f = item.trim().split("#");
						docs.add(new int[] {Integer.parseInt(f[0].trim()), Integer.parseInt(f[1].trim()), Integer.parseInt(f[2].trim())});
					}
			} catch (RuntimeException e) {
				throw new Fail(INVALID, "Invalid document list " + docString);
			}
			Volume v = c.volumes.get(volumeId);
			if (v == null) {
				c.site(homeSite);
				uniqueVolumeName(c, nz(name), volumeId);
				v = new Volume();
				v.id = volumeId; v.name = nz(name); v.homeSite = homeSite; v.blockSize = blockSize; v.repType = repType; v.finalised = true;
				v.paths.put(homeSite, defPath);
			}
			if (v.on(siteId).containsKey(blockId))
				throw new Fail(DUPLICATE, "Volume block " + blockId + " already exists on site " + siteId);
			c.volumes.put(volumeId, v);
			v.paths.putIfAbsent(siteId, defPath);
			v.on(siteId).put(blockId, new Block(blockId, blockPath, usedBytes));
			for (int[] f : docs) {
				Doc d = v.docs.get(f[0]);
				if (d == null) {
					d = new Doc();
					d.index = f[0]; d.size = f[1]; d.actualSize = f[1]; d.created = now();
					v.docs.put(d.index, d);
				}
				d.places.put(siteId, new Place(blockId, f[2], true));
				v.nextDoc = Math.max(v.nextDoc, f[0] + 1);
			}
		});
	}

	// ---------------------------------------------------------------- moves between volumes, migration reports, sessions
	private static int docIndexOf(Object o)
	{
		if (o instanceof Number) return ((Number) o).intValue();
		if (o instanceof JPDBInteger) return ((JPDBInteger) o).value;
		if (o instanceof JPDBISDoc) return ((JPDBISDoc) o).m_nDocIndex;
		return Integer.parseInt(String.valueOf(o).trim());
	}

	/** Records documents of a source block (indexes as Integer, JPDBInteger, JPDBISDoc or String) as eligible to move. */
	public void NGOISAddEligibleDocumentForMove(String cab, short srcVolumeId, short srcSiteId, JPDBInteger srcBlockId, short dstVolumeId, short dstSiteId, Vector docs, String userDbId, String scheduledTime, JPDBInteger stat) throws JtsException
	{
		run(cab, stat, c -> {
			Volume v = c.volume(srcVolumeId);
			c.volume(dstVolumeId); c.site(srcSiteId); c.site(dstSiteId);
			c.block(v, srcSiteId, srcBlockId.value);
			List<Move> l = new ArrayList<>();
			for (Object o : docs) {
				int index;
				try { index = docIndexOf(o); } catch (RuntimeException e) { throw new Fail(INVALID, "Invalid document index " + o); }
				Place p = live(c, v, index).places.get(srcSiteId);
				if (p == null || p.block != srcBlockId.value)
					throw new Fail(NO_DOC, "Document " + index + " is not in volume block " + srcBlockId.value);
				Move m = new Move();
				m.srcVol = srcVolumeId; m.srcSite = srcSiteId; m.block = srcBlockId.value; m.dstVol = dstVolumeId; m.dstSite = dstSiteId;
				m.doc = index; m.user = userDbId; m.time = scheduledTime;
				l.add(m);
			}
			c.moves.addAll(l);
		});
	}

	private static List<Move> pending(JtsCatalogue c, short srcVolumeId, short srcSiteId, short dstVolumeId, short dstSiteId)
	{
		List<Move> l = new ArrayList<>();
		for (Move m : c.moves)
			if (m.status.equals("P") && m.srcVol == srcVolumeId && m.srcSite == srcSiteId && m.dstVol == dstVolumeId && m.dstSite == dstSiteId)
				l.add(m);
		return l;
	}

	/** Pending documents to move out of a block, as JPDBISDoc, in doc index order. */
	public void NGOISGetEligibleDocumentForMove(String cab, short srcVolumeId, short srcSiteId, JPDBInteger blockId, short dstVolumeId, short dstSiteId, String userDbId, int batchSize, String orderBy, int lastId, JPDBInteger stat, JPDBInteger fetched, JPDBInteger total, Vector docs) throws JtsException
	{
		run(cab, stat, c -> {
			Volume v = c.volume(srcVolumeId);
			List<JPDBISDoc> all = new ArrayList<>();
			for (Move m : pending(c, srcVolumeId, srcSiteId, dstVolumeId, dstSiteId))
				if (m.block == blockId.value && v.docs.containsKey(m.doc))
					all.add(isDoc(v.docs.get(m.doc), srcSiteId));
			put(total, all.size());
			fill(docs, fetched, page(all, d -> d.m_nDocIndex, lastId, batchSize));
		});
	}

	/** Source blocks that have pending documents to move, as JPDBISIdPath. */
	public void NGOISGetEligibleVolBlockListForMove(String cab, short srcVolumeId, short srcSiteId, short dstVolumeId, short dstSiteId, String userDbId, int batchSize, String orderBy, int lastId, JPDBInteger stat, JPDBInteger fetched, JPDBInteger total, Vector blocks) throws JtsException
	{
		run(cab, stat, c -> {
			Volume v = c.volume(srcVolumeId);
			TreeMap<Integer, JPDBISIdPath> all = new TreeMap<>();
			for (Move m : pending(c, srcVolumeId, srcSiteId, dstVolumeId, dstSiteId)) {
				Block b = v.on(srcSiteId).get(m.block);
				all.putIfAbsent(m.block, idPath(m.block, b == null ? "" : b.path));
			}
			put(total, all.size());
			fill(blocks, fetched, page(new ArrayList<>(all.values()), b -> b.m_nId, lastId, batchSize));
		});
	}

	/** Sets the migration status ("F" or "D") of a document's move record. */
	public void NGOISUpdateMigrationDocStatus(String cab, short volumeId, JPDBInteger blockId, short siteId, int docIndex, String status, String userDbId, JPDBInteger stat) throws JtsException
	{
		run(cab, stat, c -> {
			boolean found = false;
			for (Move m : c.moves)
				if (m.srcVol == volumeId && m.srcSite == siteId && m.block == blockId.value && m.doc == docIndex) {
					m.status = nz(status);
					found = true;
				}
			if (!found)
				throw new Fail(NO_DOC, "Document " + docIndex + " is not scheduled to move");
		});
	}

	public void NGOISCreateMigrationReportForTotalEligibleDocuments(String cab, String reportType, short srcVolumeId, short srcSiteId, short dstVolumeId, short dstSiteId, String userDbId, String scheduledTime, String schedulerStartTime, int serviceId, JPDBInteger stat) throws JtsException
	{ report(cab, reportType, srcVolumeId, srcSiteId, null, dstVolumeId, dstSiteId, userDbId, scheduledTime, schedulerStartTime, serviceId, stat); }

	public void NGOISCreateMigrationReportForVolBlockStatus(String cab, String reportType, short srcVolumeId, short srcSiteId, JPDBInteger srcBlockId, short dstVolumeId, short dstSiteId, String userDbId, String scheduledTime, String schedulerStartTime, int serviceId, JPDBInteger stat) throws JtsException
	{ report(cab, reportType, srcVolumeId, srcSiteId, srcBlockId, dstVolumeId, dstSiteId, userDbId, scheduledTime, schedulerStartTime, serviceId, stat); }

	/** Records a migration report request. */
	private void report(String cab, String reportType, short srcVolumeId, short srcSiteId, JPDBInteger srcBlockId, short dstVolumeId, short dstSiteId, String userDbId, String scheduledTime, String schedulerStartTime, int serviceId, JPDBInteger stat) throws JtsException
	{
		run(cab, stat, c -> {
			Volume v = c.volume(srcVolumeId);
			c.volume(dstVolumeId); c.site(srcSiteId); c.site(dstSiteId);
			if (srcBlockId != null)
				c.block(v, srcSiteId, srcBlockId.value);
			c.reports.add(new Object[] {reportType, srcVolumeId, srcSiteId, srcBlockId == null ? null : srcBlockId.value, dstVolumeId, dstSiteId,
				userDbId, scheduledTime, schedulerStartTime, serviceId});
		});
	}

	public void NGOValidateUserForSession(String cab, String sessionId, String password, JPDBInteger stat, JPDBString status) throws JtsException
	{ NGOValidateUserForSession(cab, sessionId, password, stat, status, ""); }

	/** Accepts a registered session id (or user DB id); a non-empty password must match the registered one. */
	public void NGOValidateUserForSession(String cab, String sessionId, String password, JPDBInteger stat, JPDBString status, String accessDetails) throws JtsException
	{
		run(cab, stat, c -> {
			String p = c.sessions.get(sessionId);
			if (p == null || (!blank(password) && !password.equals(p)))
				throw new Fail(NO_SESSION, "Invalid session " + sessionId);
			put(status, "A");
		});
	}
}
