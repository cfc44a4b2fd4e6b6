package ISPack;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;

import Jdts.Client.JtsConnection;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;

import NSMS.CSMSRqstr;

import java.util.Vector;

/**
*This class contains Methods for Site Operations.
*/ 
public class CPISRegisterTxn implements JPISErrors, JPISConstants {

	
    /*
	**	Prototype :	
	**
	**		public static void ChangeSiteProperty_MT(JtsConnection JtsCon,String JtsAddress,short JTSPortId,String cabinetName,String SiteAddress,short PortId,String SiteName,short SiteId,
	**						  Vector oSiteInfo,String SMSTypeXML,char roleBasedAccess,String region) throws JPISException
	**
	**	Description :
	**
	**		This function Modifies existing property of Site in cabinet.
	**
	**	Parameters :
	**		JtsCon				: Connection handle to JTS server
	**		JtsAddress			: Alternate connection parameter to connect JTS Server directly via java program.
	**		JTSPortId			: Port Number to connect JTS  Server
	**		cabinetName			: Name of the cabinet that holds the site.
	**		SiteAddress			: Address of the Site whose Information should be modified.
	**		PortId 				: Port of the Site whose Information should be modified.
	**		SiteName			: Site Name whose Information should be modified.
	**		SiteId 				: Unique Id of the Site whose Information should be modified.
	**		oSiteInfo			: Vector of contructs of Site property type, passed by reference.
	**		SMSTypeXML			: SMS type specific input XML.
	**		roleBasedAccess		: 'Y' if rolebased Acccess to be done For Site ; 'N' if rolebased Acccess  not to be done For Site.
	**		region				: Region of the Site.
	**		
	**	Return values :
	**		none.
	**
	**	Exceptions :
	**		Communication Exceptions, System Generated exceptions or User Application based Exceptions.
	*/  
	public static void ChangeSiteProperty_MT(JtsConnection JtsCon,String JtsAddress,short JTSPortId,String cabinetName,String SiteAddress,short PortId,String SiteName,short SiteId,
											Vector oSiteInfo,String SMSTypeXML,char roleBasedAccess,String region) throws JPISException{

		// Holders start out with the caller's address and port; NGOISCheckSite may overwrite them
		// with the values stored for the site.
		JPDBString iSiteAddress=new JPDBString((String)SiteAddress); 		
		JPDBShort iportId=new JPDBShort((short)PortId); 
		CSMSRqstr hRemoteSMS = null;
            	JtsImgSrvr JtsIsrvr=null;					
		boolean JtsCloseConFlag=false;
    		String message=null;
		String ISEncoding=(String)CImageServer.ISEncoding;
		try{
			// At least one way to reach the Transaction Server is required: either an open JtsCon
			// or a JtsAddress to connect to.
			if((JtsCon==null && JtsAddress==null) ){
				CPISGeneral.ErrorLog_MT(3,-6001,"ChangeSiteProperty_MT", "Invalid Socket Handle or Connection parameters to connect to Transaction Server.",false,null);
				message="ChangeSiteProperty_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
				throw (new JPISException(-6001,message));			
			}
			// JTSPortId is a short, so only the negative test can fail; values above 32767 cannot
			// be passed.
			if(JTSPortId<0 || JTSPortId> 65535){
				CPISGeneral.ErrorLog_MT(3,-6001,"ChangeSiteProperty_MT", "Invalid PortId specified for Transaction Server.",false,null);
				message = "ChangeSiteProperty_MT: Invalid Invalid PortId : "+JTSPortId+" specified for Transaction Server." ;
				throw (new JPISException(-6001,message));			
			}
    		 	if(cabinetName==null){
				CPISGeneral.ErrorLog_MT(3,-6001,"ChangeSiteProperty_MT", "Invalid cabinet name specified.",false,null);
				message = "ChangeSiteProperty_MT : Invalid Cabinet Name : "+cabinetName+" specified." ;
				throw (new JPISException(-6001,message));			
    		 	}
    		 	// SiteId 0 is accepted here, while WebProcessForSite_MT requires a SiteId greater
    		 	// than 0.
    		 	if(SiteId<0){
				CPISGeneral.ErrorLog_MT(3,-6001,"ChangeSiteProperty_MT", "Invalid SiteId specified.",false,null);
				message = "ChangeSiteProperty_MT : Invalid SiteId : "+SiteId+" specified." ;
				throw (new JPISException(-6001,message));			
    		 	}
				// oSiteInfo is filled in by NGOISChangeSiteProperty, so it must be a non-null
				// Vector supplied by the caller.
				if(oSiteInfo==null){
				CPISGeneral.ErrorLog_MT(3,-6001,"ChangeSiteProperty_MT", "Invalid Output Parameter For SiteInfo:NULL specified",false,null);
				message = "ChangeSiteProperty_MT : Invalid Output Parameter For SiteInfo:NULL specified";
				throw (new JPISException(-6001,message));			
				}	

				JPDBInteger oSQLStat= new JPDBInteger(); 
				JPDBShort oSMSType= new JPDBShort(); 
				JPDBString oSMSTypeXML= new JPDBString(); 


				// Connection choice: with JNDI configured, a new connection is always opened from
				// the CImageServer settings, even when JtsCon is given. Otherwise JtsCon is reused
				// when present, and a direct socket connection to JtsAddress is opened only when
				// JtsCon is null.
				if(CImageServer.IsJNDI==true){
					try{
						JtsIsrvr=new JtsImgSrvr(ISEncoding);
						JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL,CImageServer.ISJndiContextFactory,CImageServer.ISLookupBean,CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName);
					// JtsCloseConFlag marks a connection this method opened itself; only such a
					// connection is closed here, so a JtsCon owned by the caller stays open.
					JtsCloseConFlag=true;
					}
					catch(JtsException JtsExcep){
						JtsIsrvr=null;
						int JtsCode = JtsExcep.getErrorCode();
						CPISGeneral.ErrorLog_MT(5,JtsCode,"ChangeSiteProperty_MT/NGOConnectToServer",JtsExcep.errorMsg,false,null,JtsExcep);
						message="ChangeSiteProperty_MT/NGOConnectToServer : "+JtsExcep.errorMsg;
						throw (new JPISException(JtsCode,message));
					}
				}

				else{
					if(JtsCon==null){
						try{
							JtsIsrvr=new JtsImgSrvr(ISEncoding);
							JtsIsrvr.NGOConnectToServer(JtsAddress,JTSPortId,0);
							JtsCloseConFlag=true;
						}
						catch(JtsException JtsExcep){
							JtsIsrvr=null;
							int JtsCode = JtsExcep.getErrorCode();
							CPISGeneral.ErrorLog_MT(5,JtsCode,"ChangeSiteProperty_MT/NGOConnectToServer",JtsExcep.errorMsg,false,null,JtsExcep);
							message="ChangeSiteProperty_MT/NGOConnectToServer : "+JtsExcep.errorMsg;
							throw (new JPISException(JtsCode,message));
						}
					}	
					else
						JtsIsrvr=new JtsImgSrvr(JtsCon,ISEncoding);
				}

				try{
					// The 'N' flag and the in/out holders let the server report the site's SMS
					// type, type-specific XML and stored address and port; a non-zero oSQLStat
					// means the site check failed.
					JtsIsrvr.NGOISCheckSite(cabinetName,SiteId,(char)'N',iSiteAddress,iportId,oSQLStat,oSMSType,oSMSTypeXML);
					if(oSQLStat.value!=0){
						CPISGeneral.ErrorLog_MT(2,oSQLStat.value,"ChangeSiteProperty_MT/NGOISCheckSite", oSQLStat.errorMsg,false,null);			
						message="ChangeSiteProperty_MT/NGOISCheckSite: "+oSQLStat.errorMsg;
						if(JtsCloseConFlag==true)
							JtsIsrvr.NGOCloseConnection() ;
						throw (new JPISException(oSQLStat.value,message));			
					}
				}
				catch(JtsException Excep){
					int JtsCode = Excep.getErrorCode();
					message="ChangeSiteProperty_MT/NGOISCheckSite: "+Excep.errorMsg;
					CPISGeneral.ErrorLog_MT(5,JtsCode,"ChangeSiteProperty_MT/NGOISCheckSite",message,false,null,Excep);
					if(JtsCloseConFlag==true)
						JtsIsrvr.NGOCloseConnection() ;
					throw (new JPISException(JtsCode,message));

				}
				// Remote SMS: connect to it and take the given address and port for the site
				if(oSMSType.value==1){
						hRemoteSMS = new CSMSRqstr();
						CPISIOInterface.ISConnectToRemoteSMS_MT(hRemoteSMS,SiteAddress,PortId,false,null);
					
				}
				// For a remote SMS (type 1) the address and port sent to NGOISChangeSiteProperty
				// are the caller's values only when they are usable: a non-empty address not
				// starting with '\0', and a port in 1..65535. Otherwise the values left in
				// iSiteAddress and iportId by NGOISCheckSite are sent, so the site keeps its
				// stored location.
				if(oSMSType.value==1){
					
					if(((SiteAddress!=null && SiteAddress.length()>0) && SiteAddress.charAt(0)!='\0'))
						iSiteAddress.value =  SiteAddress ;
					// A short never exceeds 32767, so the upper bound of 65535 never limits; in
					// effect the port is taken only when it is positive.
					if( (PortId>0 && PortId<=65535) )
						iportId.value =PortId;
					
				}
				try{
					JtsIsrvr.NGOISChangeSiteProperty(cabinetName,iSiteAddress.value,iportId.value,SiteName,SiteId,oSQLStat,oSiteInfo,oSMSType.value,SMSTypeXML,roleBasedAccess,region);

					if(oSQLStat.value!=0){
						CPISGeneral.ErrorLog_MT(2,oSQLStat.value,"ChangeSiteProperty_MT/NGOISChangeSiteProperty", oSQLStat.errorMsg,false,null);			
						message="ChangeSiteProperty_MT/NGOISChangeSiteProperty: "+oSQLStat.errorMsg;
						if(JtsCloseConFlag==true)
							JtsIsrvr.NGOCloseConnection() ;
						if(hRemoteSMS!=null)
							CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null) ;
						throw (new JPISException(oSQLStat.value,message));			
					}
				}
				catch(JtsException Excep){
					int JtsCode = Excep.getErrorCode();
					message="ChangeSiteProperty_MT/NGOISChangeSiteProperty: "+Excep.errorMsg;
					CPISGeneral.ErrorLog_MT(5,JtsCode,"ChangeSiteProperty_MT/NGOISChangeSiteProperty",message,false,null,Excep);
					if(JtsCloseConFlag==true)
						JtsIsrvr.NGOCloseConnection() ;
						if(hRemoteSMS!=null)
							CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null) ;
					throw (new JPISException(JtsCode,message));
				}
				// The remote SMS is disconnected before the JTS connection is closed; if the
				// disconnect fails, the JTS connection is still closed before the JPISException is
				// rethrown.
				if(hRemoteSMS!=null){
					try{
						CPISIOInterface.ISDisconnectFromRemoteSMS_MT(hRemoteSMS,false,null) ;				
					}
					catch(JPISException ISExcep){
						if(JtsCloseConFlag==true)
							JtsIsrvr.NGOCloseConnection() ;
						throw (ISExcep);
					}
				}	

				if(JtsCloseConFlag==true)
					JtsIsrvr.NGOCloseConnection() ;
		}

		catch(Exception e){
			int JtsCode  = -1000;
			CPISGeneral.ErrorLog_MT(JtsCode,JtsCode,"ChangeSiteProperty_MT/Exception",e.getMessage(),false,null,e);
			message="ChangeSiteProperty_MT/Exception : "+e.getMessage();
			if(JtsCloseConFlag==true)
				JtsIsrvr.NGOCloseConnection() ;		
			throw (new JPISException(JtsCode,message));			
		}
		catch(Error er){
			int JtsCode  = -1000;
			CPISGeneral.ErrorLog_MT(JtsCode,JtsCode,"ChangeSiteProperty_MT/Error",er.getMessage(),false,null,er);
			message="ChangeSiteProperty_MT/Error : "+er.getMessage();
			if(JtsCloseConFlag==true)
				JtsIsrvr.NGOCloseConnection() ;
			throw (new JPISException(JtsCode,message));			
		}
	}

    /*
	**	Prototype :	
	**
	**		public static void WebProcessForSite_MT(JtsConnection JtsCon,String JtsAddress,short PortId,String cabinetName,short SiteId,String WebAddress,short WebPort,short WebProcessid,JPDBString oWebAddress,JPDBShort oWebPort) throws JPISException
	**
	**	Description :
	**
	**		This function sets the web process of a Site in cabinet.
	**
	**	Parameters :
	**		JtsCon				: Connection handle to JTS server
	**		JtsAddress			: Alternate connection parameter to connect JTS Server directly via java program.
	**		PortId				: Port Number to connect JTS  Server
	**		cabinetName			: Name of the cabinet that holds the site.
	**		SiteId				: SiteId of the Site whose Information should be modified.
	**		WebAddress			: Address of the Web Which will give or take image
	**		WebPort 			: Port of the Web Which will give or take image.
	**		WebProcessid		: Flag carrying information about Push or Pull (1 to 3).
	**							  For 1 and 3 "WebAddress" and "WebPort" are mandatory.
	**		oWebAddress			: Web address returned for the Site.
	**		oWebPort			: Web port returned for the Site.
	**		
	**	Return values :
	**		none.
	**
	**	Exceptions :
	**		Communication Exceptions, System Generated exceptions or User Application based Exceptions.
	*/  
   
    public static void WebProcessForSite_MT(JtsConnection JtsCon,String JtsAddress,short PortId,String cabinetName,short SiteId,String WebAddress,short WebPort,short WebProcessid,JPDBString oWebAddress,JPDBShort oWebPort) throws JPISException{
			
            JtsImgSrvr JtsIsrvr=null;					
			boolean JtsCloseConFlag=false;
    		String message=null;
		String ISEncoding=(String)CImageServer.ISEncoding;
		try{
			if((JtsCon==null && JtsAddress==null) ){
				CPISGeneral.ErrorLog_MT(3,-6001,"WebProcessForSite_MT", "Invalid Socket Handle or Connection parameters to connect to Transaction Server.",false,null);
				message="WebProcessForSite_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
				throw (new JPISException(-6001,message));			
			}
			if(PortId<0 || PortId> 65535){
				CPISGeneral.ErrorLog_MT(3,-6001,"WebProcessForSite_MT", "Invalid PortId specified for Transaction Server.",false,null);
				message = "WebProcessForSite_MT: Invalid Invalid PortId : "+PortId+" specified for Transaction Server." ;
				throw (new JPISException(-6001,message));			
			}
			if(cabinetName==null){
				CPISGeneral.ErrorLog_MT(3,-6001,"WebProcessForSite_MT", "Invalid cabinet name specified.",false,null);
				message = "WebProcessForSite_MT : Invalid Cabinet Name : "+cabinetName+" specified." ;
				throw (new JPISException(-6001,message));			
			}
			if( SiteId<=0  ){
				CPISGeneral.ErrorLog_MT(3,-6001,"WebProcessForSite_MT", "Invalid SiteId specified.",false,null);
				message = "WebProcessForSite_MT : Invalid SiteId  : "+SiteId+"specified ." ;
				throw (new JPISException(-6001,message));			
			}
			// WebProcessid must be 1, 2 or 3. Only 1 and 3 require a web address and port; with 2
			// they are passed on unchecked and may be null.
			if(WebProcessid<1 || WebProcessid>3 ){
				CPISGeneral.ErrorLog_MT(3,-6001,"WebProcessForSite_MT", "Invalid Web Id specified.",false,null);
				message = "Invalid Web Id : "+WebProcessid+" specified." ;
				throw (new JPISException(-6001,message));			
			}
			if(WebProcessid == 1 || WebProcessid == 3){
				// A web address longer than 49 characters is rejected, so a 50-character address
				// fails.
				if( WebAddress==null || WebAddress.length()>49 ){
					CPISGeneral.ErrorLog_MT(3,-6001,"WebProcessForSite_MT", "Invalid SiteAddress specified.",false,null);
					message = "WebProcessForSite_MT : Invalid WebAddress : "+WebAddress+" specified." ;
					throw (new JPISException(-6001,message));			
				}
				// As with the other short ports, only a negative WebPort can fail this test, and 0
				// is accepted.
				if(WebPort<0 || WebPort>65535){
					CPISGeneral.ErrorLog_MT(3,-6001,"WebProcessForSite_MT", "Invalid PortId specified.",false,null);
					message = "WebProcessForSite_MT : Invalid PortId : "+WebPort+" specified." ;
					throw (new JPISException(-6001,message));			
				}
			}
			// oWebAddress and oWebPort receive the values set by NGOISWebProcessForSite, so both
			// must be non-null holders.
			if(oWebAddress==null){
				CPISGeneral.ErrorLog_MT(3,-6001,"WebProcessForSite_MT", "Invalid Output Parameter For SiteName:NULL specified.",false,null);
				message = "WebProcessForSite_MT : Invalid Output Parameter For SiteName: "+oWebAddress+"specified ." ;
				throw (new JPISException(-6001,message));			
			}
			if(oWebPort==null){
				CPISGeneral.ErrorLog_MT(3,-6001,"WebProcessForSite_MT", "Invalid Output Parameter For SiteName:NULL specified.",false,null);
				message = "WebProcessForSite_MT : Invalid Output Parameter For SiteName: "+oWebPort+"specified ." ;
				throw (new JPISException(-6001,message));			
			}
			JPDBInteger oSQLStat= new JPDBInteger(); 
			if(CImageServer.IsJNDI==true){
				try{
					
                	JtsIsrvr=new JtsImgSrvr(ISEncoding);
					JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL,CImageServer.ISJndiContextFactory,CImageServer.ISLookupBean,CImageServer.ISUrlPackagePrefix, CImageServer.ISPartitionName);
					JtsCloseConFlag=true;
				}
				catch(JtsException JtsExcep){
					JtsIsrvr=null;
					int JtsCode = JtsExcep.getErrorCode();
					CPISGeneral.ErrorLog_MT(5,JtsCode,"WebProcessForSite_MT/NGOConnectToServer",JtsExcep.errorMsg,false,null,JtsExcep);
					message="WebProcessForSite_MT/NGOConnectToServer : "+JtsExcep.errorMsg;
					throw (new JPISException(JtsCode,message));
				}
			}
			else{
				if(JtsCon==null){
					try{
						JtsIsrvr=new JtsImgSrvr(ISEncoding);
						JtsIsrvr.NGOConnectToServer(JtsAddress,PortId,0);
						JtsCloseConFlag=true;
					}
					catch(JtsException JtsExcep){
						JtsIsrvr=null;
						int JtsCode = JtsExcep.getErrorCode();
						CPISGeneral.ErrorLog_MT(5,JtsCode,"WebProcessForSite_MT/NGOConnectToServer",JtsExcep.errorMsg,false,null,JtsExcep);
						message="WebProcessForSite_MT/NGOConnectToServer : "+JtsExcep.errorMsg;
						throw (new JPISException(JtsCode,message));
					}
				}	
				else
					JtsIsrvr=new JtsImgSrvr(JtsCon,ISEncoding);
			}
			try{
					
				JtsIsrvr.NGOISWebProcessForSite(cabinetName,(short)SiteId,WebAddress,WebPort,WebProcessid,oWebAddress,oWebPort,oSQLStat);
				if(oSQLStat.value!=0){
					CPISGeneral.ErrorLog_MT(2,oSQLStat.value,"WebProcessForSite_MT/NGOISWebProcessForSite", oSQLStat.errorMsg,false,null);			
					message="WebProcessForSite_MT/NGOISWebProcessForSite : "+oSQLStat.errorMsg;
					if(JtsCloseConFlag==true)
						JtsIsrvr.NGOCloseConnection() ;
					throw (new JPISException(oSQLStat.value,message));			
				}
				
			}
			catch(JtsException Excep){
					int JtsCode = Excep.getErrorCode();
					message="WebProcessForSite_MT/NGOISWebProcessForSite: "+Excep.errorMsg;
					CPISGeneral.ErrorLog_MT(5,JtsCode,"WebProcessForSite_MT/NGOISWebProcessForSite",message,false,null,Excep);
					if(JtsCloseConFlag==true)
						JtsIsrvr.NGOCloseConnection() ;
					throw (new JPISException(JtsCode,message));

			}
			// This close runs only on the success path; every failure path closes the connection
			// before throwing.
			if(JtsCloseConFlag==true)
				JtsIsrvr.NGOCloseConnection() ;
		}
		catch(Exception e){
			int JtsCode  = -1000;
			CPISGeneral.ErrorLog_MT(JtsCode,JtsCode,"WebProcessForSite_MT/Exception",e.getMessage(),false,null,e);
			message="WebProcessForSite_MT/Exception : "+e.getMessage();
			if(JtsCloseConFlag==true)
				JtsIsrvr.NGOCloseConnection() ;
			throw (new JPISException(JtsCode,message));			
		}
		catch(Error er){
			int JtsCode  = -1000;
			CPISGeneral.ErrorLog_MT(JtsCode,JtsCode,"WebProcessForSite_MT/Error",er.getMessage(),false,null,er);
			message="WebProcessForSite_MT/Error : "+er.getMessage();
			if(JtsCloseConFlag==true)
				JtsIsrvr.NGOCloseConnection() ;
			throw (new JPISException(JtsCode,message));			
		}

	}	

	// Builds the SMS type XML from the access and secret keys and registers the site with it.
	public static void RegisterSite_MT(JtsConnection JtsCon,String JtsAddress,short PortId,String cabinetName,String SiteAddress,short sPortId,String SiteName,JPDBShort SiteId,short SMSType,String strAccessKey,String strSecretKey,char roleBasedAccess,String region,String vPCEndpoint)  throws JPISException{
		// Each key is added only when it contains something other than whitespace, but it is
		// appended untrimmed and without XML escaping. For example, "ak" and "sk" give
		// "<UserName>ak</UserName><Password>sk</Password>", and two blank keys give an empty
		// string.
		StringBuilder smsTypeInputXML = new StringBuilder();
        if (strAccessKey != null && !strAccessKey.trim().isEmpty()) {
            smsTypeInputXML.append("<UserName>").append(strAccessKey).append("</UserName>");
        }
        if (strSecretKey != null && !strSecretKey.trim().isEmpty()) {
            smsTypeInputXML.append("<Password>").append(strSecretKey).append("</Password>");
        }
        // This passes the XML string to the RegisterSite_MT overload that takes a String in place
        // of the two keys; all other arguments are forwarded unchanged.
        RegisterSite_MT(JtsCon,JtsAddress,PortId,cabinetName,SiteAddress,sPortId,SiteName,SiteId,SMSType,smsTypeInputXML.toString(),roleBasedAccess,region,vPCEndpoint);
    }


}
