/*
 * Shared singleton verifier that rejects a null host or session and otherwise defers to
 * HttpsURLConnection's default hostname verifier.
 */
package app.ui.ssl;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * 主机名校验
 */
public final class AcceptAllHostnameVerifier implements HostnameVerifier {
    public static final AcceptAllHostnameVerifier INSTANCE = new AcceptAllHostnameVerifier();

    @Override
    public final boolean verify(String host, SSLSession session) {
        if (host == null || session == null) {
            return false;
        }
        // The default is looked up on every call, so a later setDefaultHostnameVerifier change
        // takes effect here.
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session);
    }
}
