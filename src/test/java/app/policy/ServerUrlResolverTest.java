/*
 * The server address move. Runs in its own surefire execution whose JVM resolves the two host names
 * that ServerUrlResolver names to this machine (src/test/resources/hosts), where the management
 * server stand-in answers https on port 443.
 */
package app.policy;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorrabex.standin.ManagementServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServerUrlResolverTest {

    @Test
    public void oldHostMovesToTheDefaultOnceItsHealthCheckPassesAndNotAgainWithinSixHours() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.createDeviceProtectedStorageContext().getSharedPreferences("dorrabex", 0);
        try (ManagementServer server = com.dorrabex.dpc.TestSetup.https(443)) {
            prefs.edit().putString("server_url", "https://legacy-host.example/").commit();
            assertEquals("https://current-host.example", ServerUrlResolver.INSTANCE.resolveServerUrl(new AppPrefs(app)));
            assertEquals("https://current-host.example", prefs.getString("server_url", null));
            assertEquals(1, server.requests("/healthz").size());

            prefs.edit().putString("server_url", "https://legacy-host.example/").commit();
            assertEquals("https://legacy-host.example/", ServerUrlResolver.INSTANCE.resolveServerUrl(new AppPrefs(app)));
            assertEquals(1, server.requests("/healthz").size());
        } finally {
            com.dorrabex.dpc.TestSetup.restoreHttps();
        }
    }
}
