/*
 * Sends object-storage requests over HTTP: each public operation checks its names, builds an
 * HCPRequest through createRequest, and passes it with the stored credentials to the one
 * HCPHttpClient created in the constructor. The base endpoint is set by setEndpoint, which adds
 * the configured protocol when none is given and appends "/rest". createRequest then moves a
 * directory name that passes validateDirectoryName into the endpoint itself and keeps any other
 * name in the resource path. Reads return content or parsed listings through HCPResponseHandler,
 * while uploads stream a file or byte array with a fixed retention parameter.
 */
package ISPack.hcp;

import ISPack.CImageServer;
import ISPack.ISUtil.JPISCabinetName;
import ISPack.hcp.http.HCPHttpClient;
import ISPack.hcp.http.HCPHttpMethodName;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

/**
 * Holds one endpoint, one configuration and one credential set, shared by every request it builds.
 */
public class HCPClient {
    
    /**
     * Base URI ending in "/rest"; createRequest reads it for each request, so a later setEndpoint
     * call changes where the requests that follow are sent.
     */
    protected URI endpoint;
    
    /**
     * Supplies the HTTP client's settings and the default protocol that setEndpoint puts in front
     * of an endpoint that has no scheme.
     */
    protected final HCPClientConfiguration clientConfiguration;
    
    protected final HCPHttpClient client;
    
    /**
     * Passed unchanged to every client.execute call.
     */
    private HCPCredentials hcpCredentials;

    public HCPClient(HCPCredentials hcpCredentials, String endPoint) {
        // Uses a default HCPClientConfiguration, so a scheme-less endpoint gets whatever protocol
        // that default returns.
        this(hcpCredentials, new HCPClientConfiguration(), endPoint);
    }

    public HCPClient(HCPCredentials hcpCredentials, HCPClientConfiguration clientConfiguration, String endPoint) {        
        this.clientConfiguration = clientConfiguration;
        this.client = new HCPHttpClient(this.clientConfiguration);
        this.hcpCredentials = hcpCredentials;
        // Must run after clientConfiguration is assigned, because setEndpoint reads its protocol;
        // a null endPoint throws NullPointerException at the contains check.
        setEndpoint(endPoint);
    }

    /**
     * Fetches one object and returns it with its content stream and names filled in, or returns
     * null when the server answers 412 or 304; any other HCPException is rethrown.
     */
    public HCPObject getObject(String directoryName, String objectName) throws HCPException {
    	
    	if(CImageServer.IsDebugLogEnabled) CImageServer.writeImageServerDebugLog("",
              "HCPClient/getObject : directoryName = "+directoryName + " : objectName: " + objectName);
    	
        assertParameterNotNull(directoryName, "The directory name parameter must be specified when requesting an object");
        assertParameterNotNull(objectName, "The objectName parameter must be specified when requesting an object");
        HCPRequest request = createRequest(directoryName, objectName, HCPHttpMethodName.GET);
        
        try {
        	if(CImageServer.IsDebugLogEnabled) CImageServer.writeImageServerDebugLog("",
                        "HCPClient/getObject : directoryName = "+directoryName + " : objectName: " + objectName+ " :  before executing HCPHttpClient ");
        	
            // The third argument is true here and in both listing calls, and false in the upload,
            // delete and retention calls.
            HCPResponseHandler  responseHandler = client.execute(request, hcpCredentials, true);
            
            if(CImageServer.IsDebugLogEnabled) CImageServer.writeImageServerDebugLog("",
                    "HCPClient/getObject : directoryName = "+directoryName + " : objectName: " + objectName+ " :  after executing HCPHttpClient ");
        	
            // The response content stream becomes the object's content and is not closed here,
            // unlike in the listing methods, so the caller can still read it.
            HCPObject object = responseHandler.getHCPObject();        
            object.setDirectoryName(directoryName);
            object.setObject(objectName);            
            return object;
            
        } catch (HCPException e) {
        	
        	// Logged as an error before the status check, so a 412 or 304 that ends in null still
        	// leaves an error log entry.
        	CImageServer.writeErrorLog("", 
                    "HCPClient/getObject : directoryName = "+directoryName + " : objectName: " + objectName+ " :  received HCP Exception ",e);
        	
            // 412 is HTTP precondition failed and 304 is not modified; both are reported as no
            // object rather than as a failure.
            if (e.getStatusCode() == 412 || e.getStatusCode() == 304) {
            	
            	if(CImageServer.IsDebugLogEnabled) CImageServer.writeImageServerDebugLog("",
                        "HCPClient/getObject : directoryName = "+directoryName + " : objectName: " + objectName+ " :  returning null ");
                
                return null;
            }
            throw e;
        }
    }
    
    /**
     * Uploads a file as the object body; the Content-Length header comes from File.length(), so a
     * 2048-byte file sends "2048".
     */
    public void putObject(String directoryName, String objectName,File medicalImageFile) throws HCPException {
    	
    	if(CImageServer.IsDebugLogEnabled) CImageServer.writeImageServerDebugLog(JPISCabinetName.getCabinetName(),
                "HCPClient/putObject : directoryName = "+directoryName + " : objectName: " + objectName);
    	
        InputStream input = null;
        assertParameterNotNull(directoryName, "The directry name parameter must be specified when uploading an object");
        assertParameterNotNull(objectName, "The object name must be specified when uploading an object");
        
        if(CImageServer.IsDebugLogEnabled) CImageServer.writeImageServerDebugLog(JPISCabinetName.getCabinetName(),
                "HCPClient/putObject : directoryName = "+directoryName + " : objectName: " + objectName+ " : Creating file input stream");        
        try {
            // A missing file surfaces as an HCPException wrapping the FileNotFoundException,
            // before any request is built.
            input = new HCPRepeatableFileInputStream(medicalImageFile);
        } catch ( FileNotFoundException fnfe) {
            throw new HCPException("Unable to find file to upload", fnfe);
        }

        HCPRequest request = createRequest(directoryName, objectName, HCPHttpMethodName.PUT);
        request.addHeader("Content-Length",String.valueOf(medicalImageFile.length()));
        // Every upload requests the same fixed retention value, whatever the caller passes in.
        request.addParameter("retention", "R+100y");
        request.setContent(input);        
        
        if(CImageServer.IsDebugLogEnabled) CImageServer.writeImageServerDebugLog(JPISCabinetName.getCabinetName(),
                "HCPClient/putObject : directoryName = "+directoryName + " : objectName: " + objectName+ " :  before executing HCPHttpClient ");
    	
        try {
            client.execute(request, hcpCredentials, false);
            
            if(CImageServer.IsDebugLogEnabled) CImageServer.writeImageServerDebugLog(JPISCabinetName.getCabinetName(),
                    "HCPClient/putObject : directoryName = "+directoryName + " : objectName: " + objectName+ " :  after executing HCPHttpClient ");
            
        } finally {
            // Runs whether execute succeeds or throws, so the stream is released on both paths; a
            // failure to close is swallowed and logged only when debug logging is on, so it never
            // replaces an exception from execute.
            try {
                input.close();
            }  catch (Exception e) {
            	if(CImageServer.IsDebugLogEnabled) CImageServer.writeErrorLog(JPISCabinetName.getCabinetName(),
                        "HCPClient/putObject : directoryName = "+directoryName + " : objectName: " + objectName+ " :  Unable to cleanly close input stream: "+e.getMessage(),e);
            }
        }
    }
    
    /**
     * Same upload as the File overload but from memory; Content-Length is the array length, so a
     * 10-byte array sends "10".
     */
    public void putObject(String directoryName, String objectName,byte[] streamBytes) throws HCPException {
    	
    	if(CImageServer.IsDebugLogEnabled) CImageServer.writeImageServerDebugLog("",
                "HCPClient/putObject : directoryName = "+directoryName + " : objectName: " + objectName);
    	
        InputStream input = null;
        assertParameterNotNull(directoryName, "The directry name parameter must be specified when uploading an object");
        assertParameterNotNull(objectName, "The object name must be specified when uploading an object");
        
        if(CImageServer.IsDebugLogEnabled) CImageServer.writeImageServerDebugLog("",
                "HCPClient/putObject : directoryName = "+directoryName + " : objectName: " + objectName+ " : Creating file input stream");
        try {
            // A null array makes this constructor throw NullPointerException, which the catch
            // turns into an HCPException, so the streamBytes.length read below is never reached
            // with null.
            input = new ByteArrayInputStream(streamBytes);
        } catch ( Exception fnfe) {
            throw new HCPException("Unable to covert into InputStream : ", fnfe);
        }

        HCPRequest request = createRequest(directoryName, objectName, HCPHttpMethodName.PUT);
        request.addHeader("Content-Length",String.valueOf(streamBytes.length));
        request.addParameter("retention", "R+100y");
        request.setContent(input);
        
        if(CImageServer.IsDebugLogEnabled) CImageServer.writeImageServerDebugLog("",
                "HCPClient/putObject : directoryName = "+directoryName + " : objectName: " + objectName+ " :  before executing HCPHttpClient ");
    	
        try {
            client.execute(request, hcpCredentials, false);
            
            if(CImageServer.IsDebugLogEnabled) CImageServer.writeImageServerDebugLog("",
                    "HCPClient/putObject : directoryName = "+directoryName + " : objectName: " + objectName+ " :  after executing HCPHttpClient ");
            
        } finally {
            try {
                input.close();
            }  catch (Exception e) {
            	if(CImageServer.IsDebugLogEnabled) CImageServer.writeErrorLog("",
                        "HCPClient/putObject : directoryName = "+directoryName + " : objectName: " + objectName+ " :  Unable to cleanly close input stream: "+e.getMessage(),e);
            }
        }
    }
    
    /**
     * Deletes one object; any exception from execute propagates unchanged, and no status is turned
     * into success.
     */
    public void deleteObject(String directoryName, String objectName) throws HCPException {
    	
    	if(CImageServer.IsDebugLogEnabled) CImageServer.writeImageServerDebugLog("",
                "HCPClient/deleteObject : directoryName = "+directoryName + " : objectName: " + objectName);
    	
        assertParameterNotNull(directoryName, "The directory name must be specified when deleting an object");
        assertParameterNotNull(objectName, "The objectName must be specified when deleting an object");
        HCPRequest request = createRequest(directoryName, objectName, HCPHttpMethodName.DELETE);
        
        if(CImageServer.IsDebugLogEnabled) CImageServer.writeImageServerDebugLog("",
                "HCPClient/deleteObject : directoryName = "+directoryName + " : objectName: " + objectName+ " :  before executing HCPHttpClient ");
        
        client.execute(request, hcpCredentials, false);
        
        if(CImageServer.IsDebugLogEnabled) CImageServer.writeImageServerDebugLog("",
                "HCPClient/deleteObject : directoryName = "+directoryName + " : objectName: " + objectName+ " :  after executing HCPHttpClient ");
        
    }

    public List<String> listObjects(String directoryName) throws HCPException {
    	
    	HCPResponseHandler  responseHandler = null;
    	
    	try{
    		
    		if(CImageServer.IsDebugLogEnabled) CImageServer.writeImageServerDebugLog("",
                    "HCPClient/listObjects : directoryName = "+directoryName);
        	
	        assertParameterNotNull(directoryName, "The directory name parameter must be specified when listing objects in a directory");
	        HCPRequest request = createRequest(directoryName, null, HCPHttpMethodName.GET);
	        
	        if(CImageServer.IsDebugLogEnabled) CImageServer.writeImageServerDebugLog("",
	                "HCPClient/listObjects : directoryName = "+directoryName + " :  before executing HCPHttpClient ");
        
	        responseHandler = client.execute(request, hcpCredentials, true);
	        
	        if(CImageServer.IsDebugLogEnabled) CImageServer.writeImageServerDebugLog("",
	                "HCPClient/listObjects : directoryName = "+directoryName + " :  after executing HCPHttpClient ");
        
	        // The list is parsed from the response stream while the return value is evaluated,
	        // which happens before the finally block closes that stream.
	        return responseHandler.getObjects();
        
    	}finally{
    		
    		// responseHandler stays null when execute throws, so on that path there is nothing to
    		// close.
    		if(responseHandler != null){
    			
    			responseHandler.closeRespnseContent();
    		}
    	}
    }

    /**
     * Sends GET with neither directory nor object, so the request stays on the base endpoint with
     * no resource path; the stream is closed the same way as in listObjects.
     */
    public List<String> listDirectories() throws HCPException {
    	
    	HCPResponseHandler  responseHandler = null; 
    	
    	try{
    		
    		if(CImageServer.IsDebugLogEnabled) CImageServer.writeImageServerDebugLog("",
                    "HCPClient/listDirectories : ");
    	
	        HCPRequest request = createRequest(null, null, HCPHttpMethodName.GET);
	        
	        if(CImageServer.IsDebugLogEnabled) CImageServer.writeImageServerDebugLog("",
	                "HCPClient/listDirectories :  :  before executing HCPHttpClient ");
        
	        responseHandler = client.execute(request, hcpCredentials, true);
	        
	        if(CImageServer.IsDebugLogEnabled) CImageServer.writeImageServerDebugLog("",
	                "HCPClient/listDirectories :  :  after executing HCPHttpClient ");
        
	        return responseHandler.getDirectories();
    	}finally{
    		
    		if(responseHandler != null){
    			
    			responseHandler.closeRespnseContent();
    		}
    	}
    }

    /**
     * Changes an existing object's retention through a POST that carries the caller's retention
     * value; it makes no null checks on its names.
     */
    public void setRetention(String directoryName,String objectName,String retention) {
    	
    	if(CImageServer.IsDebugLogEnabled) CImageServer.writeImageServerDebugLog("",
                "HCPClient/listDirectories : directoryName = "+directoryName + " : objectName = "+objectName+" : retention = "+retention);
    	
        HCPRequest request = this.createRequest(directoryName, objectName, HCPHttpMethodName.POST);
        request.addParameter("retention", retention);
        
        if(CImageServer.IsDebugLogEnabled) CImageServer.writeImageServerDebugLog("",
                "HCPClient/listDirectories : directoryName = "+directoryName + " : objectName = "+objectName+" : retention = "+retention+" :  before executing HCPHttpClient ");
    	
        client.execute(request, hcpCredentials, false);
        
        if(CImageServer.IsDebugLogEnabled) CImageServer.writeImageServerDebugLog("",
                "HCPClient/listDirectories : directoryName = "+directoryName + " : objectName = "+objectName+" : retention = "+retention+" :  after executing HCPHttpClient ");
    	
    }
    
    /**
     * Rejects only null, with an IllegalArgumentException carrying the caller's message; empty
     * strings pass.
     */
    private void assertParameterNotNull(Object parameterValue, String errorMessage) {
        if (parameterValue == null) throw new IllegalArgumentException(errorMessage);
    }

    private URI convertToVirtualHostEndpoint(String directoryName) {
        try {
            return new URI(endpoint.getScheme() + "://" + endpoint.getAuthority() + endpoint.getPath() + "/" + directoryName);
        } catch (URISyntaxException e) {
            throw new HCPException("Can't turn directory name into a URI: " + e.getMessage(), e);
        }
    }
    
    /**
     * A valid directory name moves into the endpoint and only the encoded object name becomes the
     * resource path; any other non-null name stays on the base endpoint as a path prefix. For
     * example, "images" with object "x" targets endpoint ".../rest/images", while "Images" fails
     * the lowercase check and yields resource path "Images/" followed by the encoded object.
     */
    protected HCPRequest createRequest(String directoryName, String objectName, HCPHttpMethodName httpMethod) {
        HCPRequest request = new HCPDefaultRequest();
        request.setHttpMethod(httpMethod);
        if ( isValidV2DirectoryName(directoryName) ) {
            request.setEndpoint(convertToVirtualHostEndpoint(directoryName));
            request.setResourcePath(HCPUtils.urlEncode(objectName));
        } else {
            request.setEndpoint(endpoint);
            if (directoryName != null) {
                // A null objectName yields "dir/", the form listObjects uses when the directory
                // name is not valid.
                request.setResourcePath(directoryName + "/" + (objectName != null ? HCPUtils.urlEncode(objectName) : ""));
            }
        }
        return request;
    }
    
    /**
     * Null, or any name that validateDirectoryName rejects, gives false, so createRequest falls
     * back to the path-style request.
     */
    public boolean isValidV2DirectoryName(String directoryName) {
        if (directoryName == null) return false;
        try {
            validateDirectoryName(directoryName);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Checks run in this order and the first failure's message is thrown: "ab" fails on length,
     * "a..b" passes length but fails the adjacent-period check, and "My-dir" fails first on
     * uppercase.
     */
    public void validateDirectoryName(String directoryName) throws IllegalArgumentException {
        if (directoryName == null) {
            throw new IllegalArgumentException("Directory name cannot be null");
        }
        if (!directoryName.toLowerCase().equals(directoryName)) {
            throw new IllegalArgumentException("Directory name should not contain uppercase characters");
        }
        if (directoryName.contains("_")) {
            throw new IllegalArgumentException("Directory name should not contain '_'");
        }
        if (directoryName.contains("!") || directoryName.contains("@") || directoryName.contains("#")) {
            throw new IllegalArgumentException("Directory name contains illegal characters");
        }
        
        // Bounds are inclusive, so names of 3 and 63 characters are accepted.
        if (directoryName.length() < 3 || directoryName.length() > 63) {
            throw new IllegalArgumentException("Directory name should be between 3 and 63 characters long");
        }
        if (directoryName.endsWith("-") || directoryName.endsWith(".")) {
            throw new IllegalArgumentException("Directory name should not end with '-' or '.'");
        }
        if (directoryName.contains("..")) {
            throw new IllegalArgumentException("Directory name should not contain two adjacent periods");
        }
        if (directoryName.contains("-.") || directoryName.contains(".-")) {
            throw new IllegalArgumentException("Directory name should not contain dashes next to periods");
        }
    }

    public void setEndpoint(String endpoint) throws IllegalArgumentException {
        if (!endpoint.contains("://")) {
            endpoint = clientConfiguration.getProtocol() + "://" + endpoint;
        }
        try {
            this.endpoint = new URI(endpoint + "/rest");
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Delegates to the shared HTTP client, which this class creates only in its constructor.
     */
    public void shutdown() {
        client.shutdown();
    }

}
