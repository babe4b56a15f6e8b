/*
 * Stand-in for the Omotenashi SDK's server (ads and measurement), which can't be had here. It
 * answers the endpoints the SDK calls from what each request carries:
 *   /Install            a new install id, {"INSTALL_ID": "..."}
 *   /Ad                 the ads of stubs/data/ads.json for the request's AD_TYPE; their images are
 *                       served from stubs/data under /images/
 *   /MeasurementAd      {"redirect": "..."}, the link of the ad whose AD_ID was sent (404 if none)
 *   other endpoints     kept, answered {"result": "ok"}
 * A request without the ID/YOUR_API_KEY pair is refused with 403. setDelay makes it answer late,
 * so that a request times out.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class OmotenashiServer extends StandInServer {
    private static final File DATA = new File("stubs/data");

    private final int port;
    private final JSONObject ads;
    private volatile long delayMillis;

    public OmotenashiServer(int port) throws IOException {
        super(port);
        this.port = port;
        try {
            ads = new JSONObject(new String(Files.readAllBytes(new File(DATA, "ads.json").toPath()), "UTF-8"));
        } catch (Exception e) {
            stop();
            throw new IOException(e);
        }
    }

    /** Answers every later request this much later. */
    public void setDelay(long millis) {
        delayMillis = millis;
    }

    @Override
    protected void answer(HttpExchange exchange, Received request) throws Exception {
        if (request.path.startsWith("/images/")) {
            File image = new File(DATA, new File(request.path).getName());
            if (image.isFile()) {
                send(exchange, 200, "image/png", Files.readAllBytes(image.toPath()));
            } else {
                sendJson(exchange, 404, "{}");
            }
            return;
        }
        if (delayMillis > 0) {
            Thread.sleep(delayMillis);
        }
        if (!"YOUR_API_KEY".equals(request.form.get("ID"))) {
            sendJson(exchange, 403, "{\"error\":\"no api key\"}");
            return;
        }
        switch (request.path) {
            case "/Install":
                sendJson(exchange, 200, new JSONObject().put("INSTALL_ID", UUID.randomUUID().toString()).toString());
                break;
            case "/Ad": {
                JSONArray held = ads.optJSONArray(String.valueOf(request.form.get("AD_TYPE")));
                JSONArray answer = new JSONArray();
                for (int i = 0; held != null && i < held.length(); i++) {
                    JSONObject ad = held.getJSONObject(i);
                    answer.put(new JSONObject().put("id", ad.getInt("id"))
                            .put("image_url", "http://localhost:" + port + "/images/" + ad.getString("image"))
                            .put("priority", ad.opt("priority")));
                }
                sendJson(exchange, 200, answer.toString());
                break;
            }
            case "/MeasurementAd": {
                String link = findLink(request.form.get("AD_ID"));
                if (link == null) {
                    sendJson(exchange, 404, "{\"error\":\"unknown AD_ID\"}");
                } else {
                    sendJson(exchange, 200, new JSONObject().put("redirect", link).toString());
                }
                break;
            }
            default:
                sendJson(exchange, 200, "{\"result\":\"ok\"}");
        }
    }

    private String findLink(String adId) throws Exception {
        for (java.util.Iterator<String> types = ads.keys(); types.hasNext();) {
            JSONArray held = ads.getJSONArray(types.next());
            for (int i = 0; i < held.length(); i++) {
                if (String.valueOf(held.getJSONObject(i).getInt("id")).equals(adId)) {
                    return held.getJSONObject(i).getString("link");
                }
            }
        }
        return null;
    }
}
