package network.ssl;

import android.content.Context;

import com.huawei.hms.framework.network.grs.GrsApp;

import ssl.BksKeyStore;
import ssl.BksSocketFactory;
import verifier.CustomHostnameVerifier;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

/**
 * Provides SSL-related helper methods.
 */
public class SslHelper {

    /**
     * Creates the {@link HostnameVerifier} to use when making HTTPS connections.
     *
     * @return The {@link HostnameVerifier} to use.
     */
    public static HostnameVerifier createHostnameVerifier() {
        return new CustomHostnameVerifier();
    }

    /**
     * Creates the {@link SSLSocketFactory} to use when making HTTPS connections.
     *
     * @param context The context used to retrieve the BKS (BouncyCastle) key storage.
     * @return The {@link SSLSocketFactory} to use.
     */
    public static SSLSocketFactory createSocketFactory(Context context) {
        try {
            // The asset name is the brand prefix from GrsApp followed by "grs_sp.bks". A missing
            // asset throws IOException, which is handled below.
            InputStream instream = context.getAssets().open(GrsApp.getInstance().getBrand("/") + "grs_sp.bks");

            BksKeyStore keyStore = new BksKeyStore(instream, "");

            return new BksSocketFactory(keyStore);
        } catch (IOException | NoSuchAlgorithmException | KeyManagementException e) {
            // Every load or setup failure is rethrown unchecked, so this method never returns
            // null.
            throw new AssertionError(e);
        }
    }
}
