/*
 * Builds service URLs from a Properties object. The constructor reads the protocol, host, port,
 * version and a comma-separated endpoint list into fields once. getURL then joins the stored
 * protocol, host, port and version with one endpoint name. The ENDPOINT_ constants are names to
 * pass to getURL, and the PROPERTY_ constants are the keys the constructor looks up. getURL
 * depends only on the state the constructor set, so a factory must be built from complete
 * properties before any URL is asked for.
 */
package vdi.app.api;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

public class EndpointFactory
{
    public static final String TAG = EndpointFactory.class.getSimpleName();

    /**
     * Endpoint names; getURL puts the chosen one as the last path segment after the version.
     */
    public static final String ENDPOINT_AUTHORIZEDDEVICE = "authorizeddevice";
    public static final String ENDPOINT_AVAILABLEFORMULATION = "availableformulation";
    public static final String ENDPOINT_BRAND = "brand";
    public static final String ENDPOINT_CALCULATOR = "calculator";
    public static final String ENDPOINT_CATEGORY = "category";
    public static final String ENDPOINT_DOSAGE = "dosage";
    public static final String ENDPOINT_DRUG = "drug";
    public static final String ENDPOINT_DRUGSYNONYM = "drugsynonym";
    public static final String ENDPOINT_FEEDBACK = "feedback";
    public static final String ENDPOINT_FORMAT = "format";
    public static final String ENDPOINT_META = "meta";
    public static final String ENDPOINT_PEARL = "pearl";
    public static final String ENDPOINT_PEARLREFERENCE = "pearlreference";
    public static final String ENDPOINT_PRECAUTIONREFERENCE = "precautionreference";
    public static final String ENDPOINT_PWRESET = "pwreset";
    public static final String ENDPOINT_REFERRAL = "referral";
    public static final String ENDPOINT_SOUNDALIKE = "soundalike";
    public static final String ENDPOINT_SPECIES = "species";
    public static final String ENDPOINT_THERAPEUTICREFERENCE = "therapeuticreference";
    public static final String ENDPOINT_TREATMENT = "treatment";
    public static final String ENDPOINT_TREATMENTREFERENCE = "treatmentreference";
    public static final String ENDPOINT_UNIT = "unit";
    public static final String ENDPOINT_USER = "user";

    /**
     * Keys read from the Properties given to the constructor; only the port has a default.
     */
    public static final String PROPERTY_HOSTNAME = "endpoint.factory.hostname";
    public static final String PROPERTY_PORT = "endpoint.factory.port";
    public static final String PROPERTY_PROTOCOL = "endpoint.factory.protocol";
    public static final String PROPERTY_VERSION = "endpoint.factory.version";
    public static final String PROPERTY_ENDPOINTS = "endpoint.factory.endpoints";

    private String[] endpoint_parts;
    private String hostname;
    private int port;
    private String protocol;
    private String version;

    public EndpointFactory(Properties properties)
    {
        protocol = properties.getProperty(PROPERTY_PROTOCOL);
        hostname = properties.getProperty(PROPERTY_HOSTNAME);

        // A missing port becomes "80". A non-numeric value makes Integer.parseInt throw
        // NumberFormatException out of the constructor.
        port = Integer.parseInt(properties.getProperty(PROPERTY_PORT)!=null?properties.getProperty(PROPERTY_PORT):"80");
        // An explicit "0" is also mapped to 80, so port 0 never reaches a URL.
        if(port == 0)
            port = 80;

        // split is called directly on the lookup result, so the endpoints key is required: without
        // it the constructor throws NullPointerException. "a,b" gives two entries.
        endpoint_parts = properties.getProperty(PROPERTY_ENDPOINTS).split(",");
        version = properties.getProperty(PROPERTY_VERSION);
    }

    public URL getURL(String endpoint)
    {
        URL url = null;

        try
        {
            // Path is "/" + version + "/" + endpoint, e.g. version "v1" and endpoint "drug" give
            // "/v1/drug". A missing version puts the text "null" in the path.
            url = new URL(protocol, hostname, port, "/" + version + "/" + endpoint);
        }
        catch (MalformedURLException mux)
        {
            // The stack trace is printed and url stays null, so callers of getURL get null rather
            // than an exception.
            mux.printStackTrace();
        }

        return url;
    }
}
