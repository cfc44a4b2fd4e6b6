/*
 * execute sends each constant's name() as the HTTP request method.
 */
package ISPack.hcp.http;

public enum HCPHttpMethodName {
    GET, PUT, POST, DELETE
}
