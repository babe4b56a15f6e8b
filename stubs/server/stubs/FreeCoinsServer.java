/*
 * Stand-in for the Line Free Coins conversion server, which can't be had here. It keeps each
 * form it receives (digest, action, apptoken, pkgname, reftime, retry, sdk_version) and answers
 * {"response": {"status": "1", "action": <action>, "result": "ok"}} when digest, action and
 * apptoken are there, status "2" when one is missing. setErrorStatus makes it answer with an
 * HTTP error instead.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

public class FreeCoinsServer extends StandInServer {
    private volatile int errorStatus;

    public FreeCoinsServer(int port) throws java.io.IOException {
        super(port);
    }

    /** Answers every later request with this HTTP status; 0 answers normally. */
    public void setErrorStatus(int status) {
        errorStatus = status;
    }

    @Override
    protected void answer(HttpExchange exchange, Received request) throws Exception {
        if (errorStatus != 0) {
            sendJson(exchange, errorStatus, "{}");
            return;
        }
        String action = request.form.get("action");
        boolean complete = !isEmpty(request.form.get("digest")) && !isEmpty(action) && !isEmpty(request.form.get("apptoken"));
        JSONObject response = new JSONObject().put("status", complete ? "1" : "2")
                .put("action", action == null ? "" : action).put("result", complete ? "ok" : "missing field");
        sendJson(exchange, 200, new JSONObject().put("response", response).toString());
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
