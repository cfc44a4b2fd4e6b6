/*
 * Wraps one HTTP response and captures its headers up front; its content stream is then handed out
 * as an object body, parsed as an XML listing of objects or directories, or closed.
 */
package ISPack.hcp;

import ISPack.CImageServer;
import ISPack.hcp.http.HCPHttpResponse;

import java.util.List;
import java.util.Map;

public class HCPResponseHandler {

	private HCPHttpResponse response = null;

	private Map<String,String> responseHeaders;
	
	public HCPResponseHandler(HCPHttpResponse response){
				
		this.response = response;
		responseHeaders = response.getHeaders();
		
	}
	
	/**
	 * Replaces only the stored headers; content still comes from the response given to the
	 * constructor.
	 */
	public void handle(HCPHttpResponse response)throws Exception {
		
		responseHeaders = response.getHeaders();
		
	}
	
	public Map<String,String> getResponseHeaders(){
		
		return responseHeaders;
	}

	public HCPObject getHCPObject(){
		
		HCPObject object = new HCPObject();
		object.setObjectContent(this.response.getContent());
		return object;
	}
	
	public List<String> getObjects() {
		return new HCPXmlResponsesSaxParser().parseListDirectoryObjectsResponse(this.response.getContent()).getObjectListing();
	}

	public List<String> getDirectories() {
		return new HCPXmlResponsesSaxParser().parseListMyDirectorysResponse(this.response.getContent()).getDirectories();
	}
	
	/**
	 * Any Throwable from closing is logged and not rethrown, so callers' finally blocks do not
	 * mask earlier exceptions.
	 */
	public void closeRespnseContent(){
		
		if (this.response.getContent()!= null)
		{
			try
			{
				this.response.getContent().close();
			}
			catch(Throwable t)
			{
				CImageServer.writeErrorLog("","",t);
			}
		}
	}
}
