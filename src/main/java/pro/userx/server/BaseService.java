/*
 * Base class for background workers that call a server; each constructed worker gets a Gson
 * instance, two TLS contexts and initialised ApiSettings and ServerConfig. The constructor builds
 * the TLS contexts first and then initialises the two settings classes with the application
 * context, so subclasses can use all of them from doWork. Each context trusts the certificates in
 * its own raw-resource key store, one loaded from the console resource and one from the all
 * resource.
 */
package pro.userx.server;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import app.screenshot.ApiSettings;
import com.google.gson.Gson;

import pro.userx.R;
import pro.userx.ServerConfig;

public abstract class BaseService extends Worker {
    public SSLContext consoleSslContext;
    public SSLContext allSslContext;
    public Gson json;


    public BaseService(Context context, WorkerParameters params) {
        super(context, params);
        json = new Gson();
        initSslContexts();
        ApiSettings.init(getApplicationContext());
        ServerConfig.init(getApplicationContext());
    }


    private void initSslContexts() {

        // In a freshly constructed worker the field is still null here, so the contexts are
        // rebuilt for every worker instance.
        if (consoleSslContext == null) {
            InputStream console, all;
            try {
                console = getApplicationContext().getResources().openRawResource(R.raw.console);
                all = getApplicationContext().getResources().openRawResource(R.raw.all);

                // Both stores use the platform default key store type and load with a null
                // password, so the raw resources must be stored in that format.
                String algorithm = KeyStore.getDefaultType();
                KeyStore keyStoreConsole = KeyStore.getInstance(algorithm);
                KeyStore keyStoreAll = KeyStore.getInstance(algorithm);
                keyStoreConsole.load(console, null);
                keyStoreAll.load(all, null);

                String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                TrustManagerFactory tmfConsole = TrustManagerFactory
                        .getInstance(tmfAlgorithm);
                tmfConsole.init(keyStoreConsole);
                TrustManagerFactory tmfAll = TrustManagerFactory
                        .getInstance(tmfAlgorithm);
                tmfAll.init(keyStoreAll);

                // No key managers are passed, so no client certificate is offered, and server
                // certificates are checked only against the matching store.
                consoleSslContext = SSLContext.getInstance("TLS");
                consoleSslContext.init(null, tmfConsole.getTrustManagers(), null);
                allSslContext = SSLContext.getInstance("TLS");
                allSslContext.init(null, tmfAll.getTrustManagers(), null);

            } catch (Exception exception) {
                // Any failure is only printed, so one or both context fields can stay null and
                // later use of them throws.
                exception.printStackTrace();
            }

        }
    }
}
