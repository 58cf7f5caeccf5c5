/*
 * Checks AcceptAllHostnameVerifier.INSTANCE with a certificate from the localhost.pem test
 * resource. It must accept "localhost", but reject another host, a null host and a null session.
 */
package app.ui.ssl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AcceptAllHostnameVerifierTest {

    @Test
    public void verifyGivesTheDefaultVerifiersAnswerForThePeerCertificate() throws Exception {
        Certificate cert = CertificateFactory.getInstance("X.509")
                .generateCertificate(getClass().getResourceAsStream("/localhost.pem"));
        // The proxy session answers getPeerCertificates with the single certificate; every other
        // method returns null.
        SSLSession session = (SSLSession) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{SSLSession.class},
                (proxy, method, args) -> method.getName().equals("getPeerCertificates")
                        ? new Certificate[]{cert} : null);

        assertTrue(AcceptAllHostnameVerifier.INSTANCE.verify("localhost", session));
        assertFalse(AcceptAllHostnameVerifier.INSTANCE.verify("example.com", session));
        assertFalse(AcceptAllHostnameVerifier.INSTANCE.verify(null, session));
        assertFalse(AcceptAllHostnameVerifier.INSTANCE.verify("localhost", null));
    }
}
