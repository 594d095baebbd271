package unnamed;

import org.json.JSONObject;

/**
 * Receives the result of a JsonHttpClient request on the main thread: onSuccess for a 2xx answer
 * whose body is a JSON object, onFailure with the status code (0 when no answer came) otherwise.
 */
public abstract class JsonResponseHandler {

    public abstract void onSuccess(int statusCode, JSONObject response);

    public abstract void onFailure(int statusCode, String errorResponse);
}
