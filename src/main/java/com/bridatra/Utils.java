/*
 * Static helpers: the external storage folder used for an app's data, and opening URL connections
 * that go through the device proxy when the proxy library reports one as enabled, with a direct
 * connection otherwise.
 */
package com.bridatra;

import android.content.Context;
import android.os.Environment;

import com.lechucksoftware.proxy.lib.ProxyConfiguration;
import com.lechucksoftware.proxy.lib.ProxySettings;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;

public class Utils {
    
    /**
     * Sharedpreference
     */
    public static final String PREFS_NAME = "TouiteurPrefs_v1";
    
    
    /**
     * Define where to put the data based on appname
     */
    public static String getDataPath(String appName)
    {
        // The returned path is <external storage>/data/<appName>; a null appName throws
        // NullPointerException at the first call on it.
        appName.toLowerCase();
        appName.replaceAll(" ", "");
        return Environment.getExternalStorageDirectory().getAbsolutePath()+"/data/"+appName.toString();
    }
    
    static final String NANDSTORAGE = "/nand";
    static final boolean USENANDSTORAGE = false;
    
    /**
     * Opens a connection to the url, through the phone's proxy setting when one is enabled
     * @throws IOException
     */
    public static URLConnection getUrlConnection(Context context, URL url) throws IOException {
        // A null url skips the proxy lookup and then fails at the direct openConnection below.
        URLConnection conn = null;
        if(url != null)
            try {
                // A URISyntaxException from toURI or an UnsupportedOperationException from the
                // lookup is ignored, and the finally block opens a direct connection instead; an
                // IOException is rethrown.
                ProxyConfiguration proxyconfiguration = ProxySettings.getCurrentProxyConfiguration(context, url.toURI());
                if (proxyconfiguration != null && proxyconfiguration.isProxyEnabled())
                    conn = url.openConnection(proxyconfiguration.proxyHost);
                } catch(IOException ex)    {
                    throw ex;
                } catch(URISyntaxException ex)    {
                } catch(UnsupportedOperationException ex)   {
                } finally {
                    if(conn==null)
                        conn = url.openConnection();
                }
        
        if(conn==null)
            conn = url.openConnection();
        
        return conn;
    }
    
    /**
     * Same steps as the URL overload, starting from a URI. If toURL throws MalformedURLException
     * the method returns null, and a URI that is not absolute makes toURL throw
     * IllegalArgumentException.
     */
    public static URLConnection getUrlConnection(Context context, URI url) throws IOException {
        URLConnection conn = null;
        try {
            URL url2 = url.toURL();
                try {
                    ProxyConfiguration proxyconfiguration = ProxySettings.getCurrentProxyConfiguration(context, url);
                    if (proxyconfiguration != null && proxyconfiguration.isProxyEnabled())
                        conn = url2.openConnection(proxyconfiguration.proxyHost);
                    } catch(IOException ex)    {
                        throw ex;
                    } catch(UnsupportedOperationException ex)   {
                    } finally {
                        if(conn==null)
                            conn = url2.openConnection();
                }
            
                if(conn==null)
                    conn = url2.openConnection();
        } catch (MalformedURLException e) {
        }
        
        return conn;
    }    
}
