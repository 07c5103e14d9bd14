/*
 * Holds the static settings that every adapter shares: the Android context and activity, a CA
 * certificate stream, a local keystore stream and its password. They are static, so one call sets
 * them for all adapter instances, and a later call replaces the earlier value.
 * SslNetworkAdapter.Connect reads them, so they must be set before it runs.
 */
package bratavo;

import android.app.Activity;
import android.content.Context;

import java.io.InputStream;

/**
 * Android specific base class holding the shared adapter settings
 */
public class RBASDKAdapter {

    public static void SetApplicationContext(Context ctx)
    {
        m_ctx = ctx;
    }

    public static void SetActivity(Activity activity)
    {
        m_act = activity;
    }

    /**
     * Only keeps the stream; SslNetworkAdapter.Connect reads it when it parses the certificate.
     */
    public static void SetCaCerticicate(InputStream caCertFile)
    {
        m_caCertFile = caCertFile;
    }

    /**
     * The stream and password are checked and read only at SslNetworkAdapter.Connect, where either
     * one left null gives -2.
     */
    public static void SetLocalCerticicate(InputStream LocalCertKeyFile, char keystorepass[])
    {
        m_LocalCertKeyFile = LocalCertKeyFile;
        m_keystorepass = keystorepass;
    }

    protected static Context m_ctx      = null;
    protected static Activity  m_act    = null;
    protected static InputStream m_caCertFile = null;
    protected static InputStream m_LocalCertKeyFile = null;
    protected static char m_keystorepass[] = null;
}
