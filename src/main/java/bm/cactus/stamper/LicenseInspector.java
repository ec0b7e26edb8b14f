package bm.cactus.stamper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.inject.Inject;
import javax.inject.Singleton;

import kong.unirest.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decides whether the program runs with the basic or the premium licence. One instance serves the
 * whole program. It starts basic, and only the licence server's yes to a key makes it premium, for
 * the rest of the run.
 */
@Singleton
public class LicenseInspector {

    private final static Logger LOG = LoggerFactory.getLogger(LicenseInspector.class);

    @Inject @LicenseUrl
    private String licenseUrl;

    /**
     * True once the licence server has accepted a key.
     */
    private boolean premium = false;

    /**
     * @return True unless the licence server has accepted a key.
     */
    public boolean isBasic() {
        return !premium;
    }

    /**
     * @return True once the licence server has accepted a key.
     */
    public boolean isPremium() {
        return premium;
    }

    /**
     * Sends a key to the licence server as {"key": KEY}. The server says yes with status 200 and
     * {"valid": true}; any other answer leaves the licence as it is.
     * @param key The licence key the user typed.
     * @throws IOException If the licence server cannot be reached.
     */
    public void submitKey(String key) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(licenseUrl).openConnection();
        // Connect and read timeouts are 10 seconds each, as for stamp downloads.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(new JSONObject().put("key", key).toString().getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        if (status == HttpURLConnection.HTTP_OK) {
            try (InputStream in = connection.getInputStream()) {
                String answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                premium = premium || new JSONObject(answer).optBoolean("valid");
            }
        }
        connection.disconnect();
        LOG.info("Licence server answered {}, premium is {}", status, premium);
    }
}
