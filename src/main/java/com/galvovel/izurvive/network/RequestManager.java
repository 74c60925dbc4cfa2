/*
 * Talks to the group position server over loopj's AsyncHttpClient and reports answers to the
 * caller's callback objects. Paths are built from Base64-encoded group names and secrets plus the
 * API version, then sent through toAsciiUri. fetchAllPositions drives a marker reload: it fires
 * one fetchGroupPositions per cached group and counts them in a shared static counter, and the
 * last reply or failure unlocks the cache. Every handler derives from HeldHandler or
 * HeldJsonHandler, which keep it reachable from creation to onFinish. Posting, deleting, group
 * creation and validation, version checks and map-version fetching either only log their failures
 * or map status codes onto callbacks.
 */
package com.galvovel.izurvive.network;

import android.content.Context;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galvovel.ginfo.pubg.R;
import com.galvovel.izurvive.activity.App;
import com.galvovel.izurvive.data.Cache;
import com.galvovel.izurvive.model.Annotation;
import com.galvovel.izurvive.model.AnnotationType;
import com.galvovel.izurvive.model.Group;
import com.galvovel.izurvive.model.MapVersion;
import com.galvovel.izurvive.model.SkinType;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.client.HttpResponseException;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

import timber.log.Timber;

public class RequestManager {

    /**
     * A single client shared by all static request methods, so its settings apply to every call.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();

    /**
     * Group requests of the running marker reload that have not ended yet. The reload locked the
     * cache before fetchAllPositions; the end of its last request (reply or failure) unlocks it.
     */
    private static int pendingPositionRequests = 0;

    /**
     * loopj 1.4.4 holds a response handler only weakly while its messages wait for the main
     * thread, so a garbage collection in between drops the answer (and a reload stays locked).
     * The handlers below register here when made and leave in onFinish, which comes last.
     */
    private static final Set<Object> runningHandlers = Collections.synchronizedSet(new HashSet<Object>());

    /**
     * Plain-text handler, used by the requests that only need the body as a String or the status
     * code.
     */
    private static class HeldHandler extends AsyncHttpResponseHandler {
        HeldHandler() {
            runningHandlers.add(this);
        }

        /**
         * Anonymous subclasses that override onFinish call super.onFinish() so this removal still
         * runs. Without that call the handler would stay in the set for good.
         */
        @Override
        public void onFinish() {
            runningHandlers.remove(this);
        }
    }

    /**
     * JSON variant of HeldHandler: loopj parses the body and calls the JSONObject or JSONArray
     * overload that matches its top-level type.
     */
    private static class HeldJsonHandler extends JsonHttpResponseHandler {
        HeldJsonHandler() {
            runningHandlers.add(this);
        }

        @Override
        public void onFinish() {
            runningHandlers.remove(this);
        }
    }

    /**
     * Fetches the markers of one group and hands them to
     * requestManagerCallback.onAnnotationsLoaded. Every way this method can end calls
     * onPositionRequestEnded exactly once: each success overload, each failure overload and both
     * URL exceptions. That keeps pendingPositionRequests in step with the reload started by
     * fetchAllPositions.
     */
    public static void fetchGroupPositions(final RequestManagerCallback requestManagerCallback, final Group group) {
        // The path is position/<name>/secret/<password>/version/3.0, with name and password
        // Base64-encoded by encodeSegment.
        String url = postfixUrl(
                String.format("position/%s/secret/%s/version/%s",
                        encodeSegment(group.getName()),
                        encodeSegment(group.getPassword()),
                        this_api_version));

        try {
            String urlencoded = toAsciiUri(url);
            client.get(urlencoded, new HeldJsonHandler() {

                @Override
                public void onSuccess(JSONArray response) {
                    // A top-level array answer is treated as having no positions: nothing goes to
                    // the callback, but the request still counts as ended.
                    Timber.d("Received locations 0");
                    onPositionRequestEnded();
                }

                @Override
                public void onSuccess(JSONObject response) {
                    Timber.d("Received locations: %s", response.toString());
                    try {
                        // A missing or mistyped field throws JSONException and leaves the loop, so
                        // one bad entry drops the whole group's answer. The callback then gets
                        // neither onAnnotationsLoaded nor onLoadFailed; only the count goes down.
                        JSONArray locations = response.getJSONArray("positions");
                        // A HashSet, so entries that Annotation.equals treats as equal collapse
                        // into one.
                        Set<Annotation> annotations = new HashSet<Annotation>();

                        for(int i=0; i<locations.length(); i++) {
                            JSONObject locationObject = locations.getJSONObject(i);

                            String mapIdentifier = null;
                            if (locationObject.has("map"))
                                mapIdentifier = locationObject.getString("map");
                            if (mapIdentifier == null || mapIdentifier.length() == 0)
                                mapIdentifier = "CSA"; // default to "CSA" when no map is given

                            Annotation annotation = new Annotation();
                            annotation.setName(locationObject.getString("name"));
                            annotation.setGroup(Cache.getInstance().getGroupByName(locationObject.getString("groupName")));
                            annotation.setType(AnnotationType.fromInt(locationObject.getInt("type")));
                            annotation.setOwner(locationObject.getString("owners"));

                            // The coordinates array holds latitude at index 0 and longitude at
                            // index 1, so [12.5, 34.0] puts the marker at lat 12.5, lon 34.0.
                            double lat = locationObject.getJSONArray("coordinates").getDouble(0);
                            double lon = locationObject.getJSONArray("coordinates").getDouble(1);
                            GeoPoint point = new GeoPoint(lat, lon);
                            annotation.setCoordinate(point);
                            annotation.setMapIdentifier(mapIdentifier);

                            if(annotation.getMapIdentifier() != null) {
                                if(locationObject.has("skinType")) {
                                    //not all annotations have a skin type
                                    annotation.setSkinType(new SkinType(locationObject.getInt("skinType")));
                                }
                                annotations.add(annotation);
                            }
                        }

                        requestManagerCallback.onAnnotationsLoaded(group, annotations);
                    } catch (JSONException e) {
                        Timber.w(e, "Parsing json failed");
                    }
                    // Reached after both the loaded path and the parse-failure path.
                    onPositionRequestEnded();
                }

                @Override
                public void onFailure(Throwable e, JSONArray errorResponse) {
                    Timber.w(e, "Reloading annotations failed");
                    // Every failure overload reports onLoadFailed and still ends the request, so
                    // the lock can be released.
                    requestManagerCallback.onLoadFailed();
                    onPositionRequestEnded();
                }

               @Override
               public void onFailure(Throwable e, JSONObject errorResponse) {
                    Timber.w(e, "Reloading annotations failed");
                    requestManagerCallback.onLoadFailed();
                    onPositionRequestEnded();
                }

                // An error answer whose body is not JSON (e.g. a plain-text or HTML error page)
                // ends up here.
                @Override
                public void onFailure(Throwable e, String errorResponse) {
                    Timber.w(e, "Reloading annotations failed");
                    requestManagerCallback.onLoadFailed();
                    onPositionRequestEnded();
                }
            });
        } catch(MalformedURLException e) {
            // The URL could not be built, so no request was sent. Ending it here synchronously
            // keeps the count from waiting forever.
            Timber.w(e, "Reloading annotations - malformed URI");
            requestManagerCallback.onLoadFailed();
            onPositionRequestEnded();
        } catch(URISyntaxException e) {
            Timber.w(e, "Reloading annotations - incorrect URI");
            requestManagerCallback.onLoadFailed();
            onPositionRequestEnded();
        }
    }

    /**
     * Precondition: the caller has already locked the cache. The counter is set to the number of
     * groups before any request goes out, because a URL error ends a request synchronously inside
     * the loop. With three groups it goes 3, 2, 1, 0, and only the third ending unlocks.
     */
    public static void fetchAllPositions(RequestManagerCallback requestManagerCallback) {
        List<Group> chosenGroups = Cache.getInstance().getGroups();
        pendingPositionRequests = chosenGroups.size();
        // Without groups no request will end, so the reload is over at once.
        if (chosenGroups.isEmpty()) {
            Cache.getInstance().unlock();
        }
        for (Group group : chosenGroups){
            fetchGroupPositions(requestManagerCallback, group);
        }
    }

    /**
     * Counts one group request of the reload as ended; after the last one the cache is unlocked.
     */
    private static void onPositionRequestEnded() {
        // The clamp keeps the count from going negative; every call that finds it at zero unlocks
        // the cache again.
        pendingPositionRequests--;
        if (pendingPositionRequests <= 0) {
            pendingPositionRequests = 0;
            Cache.getInstance().unlock();
        }
    }

    /**
     * Publishes one marker as a JSON POST to position. The body carries name, coordinates in
     * degrees, type as an int, owners from App.getUsername(), map, skinType, the plain group name
     * and the secret Base64-encoded like the URL segments. The outcome is only logged; the caller
     * is never told whether it worked.
     */
    public static void postAnnotation(Context context, Annotation annotation) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("name", annotation.getPublishingName());

            JSONArray location = new JSONArray();
            // Stored coordinates are micro-degrees (E6) and are converted back to degrees for the
            // server.
            location.put(Annotation.microDegreesToDegrees(annotation.getCoordinate().getLatitudeE6()));
            location.put(Annotation.microDegreesToDegrees(annotation.getCoordinate().getLongitudeE6()));
            jsonObject.put("coordinates", location);

            jsonObject.put("type", AnnotationType.toInt(annotation.getType()));
            jsonObject.put("owners", App.getUsername());

            jsonObject.put("map", annotation.getMapIdentifier());

            // getSkinType() is dereferenced, so the annotation needs a skin type before it is
            // posted.
            jsonObject.put("skinType", annotation.getSkinType().getId());

            String url = postfixUrl("position");

            Timber.d("Send request for: %s", annotation.getGroup().getName());
            jsonObject.put("group", annotation.getGroup().getName());
            jsonObject.put("secret", encodeSegment(annotation.getGroup().getPassword()));

            StringEntity entity = new StringEntity(jsonObject.toString(),"UTF-8");

            client.post(context, url, entity, "application/json", new HeldHandler() {
                @Override
                public void onStart() {
                    Timber.d("onStart");
                }

                @Override
                public void onSuccess(String response) {
                    Timber.d("onSuccess");
                }


                @Override
                public void onFailure(Throwable e, String response) {
                    Timber.w(e, "onFailure %s", response);
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    Timber.d("onFinish");
                }
            });

        } catch (UnsupportedCharsetException e){
            Timber.w("Post annotation - encoding not supported");
        } catch (JSONException e){
            Timber.w("Post annotation - incorrect json");
        }
    }

    /**
     * Deletes one marker. The path is built from group name, secret and publishing name, each
     * Base64-encoded, then the map identifier as it is and the API version. Failures are only
     * logged.
     */
    public static void deleteAnnotation(Context context, Annotation annotation) {
        String baseUrl = String.format("position/%s/secret/%s/name/%s/map/%s/version/%s",
                encodeSegment(annotation.getGroup().getName()),
                encodeSegment(annotation.getGroup().getPassword()),
                encodeSegment(annotation.getPublishingName()),
                annotation.getMapIdentifier(),
                this_api_version);
        String url = postfixUrl(baseUrl);
        try {
            String urlencoded = toAsciiUri(url);
            client.delete(context, urlencoded, new HeldHandler() {
                @Override
                public void onStart() {
                    Timber.d("onStart delete");
                }

                @Override
                public void onSuccess(String response) {
                    Timber.d("onSuccess delete");
                }

                @Override
                public void onFailure(Throwable e, String response) {
                    Timber.w(e, "onFailure delete %s", response);
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    Timber.d("onFinish delete");
                }
            });
        } catch (MalformedURLException e) {
            Timber.w(e, "Delete annotation - malformed URI");
        } catch (URISyntaxException e) {
            Timber.w(e, "Delete annotation - incorrect URI");
        }
    }

    public static void removeAnnotation(Context context, Annotation annotation){
        // Delegates straight to deleteAnnotation.
        deleteAnnotation(context, annotation);
    }

    /**
     * Sends one DELETE per cached annotation that this user owns in the given group. The requests
     * run independently and their results are only logged.
     */
    public static void deleteGroupAnnotations(Context context, Group group){
        Set<Annotation> annotationList = Cache.getInstance().getAnnotations();
        for (Annotation annotation : annotationList){
            if(annotation.isOwner() && group.equals(annotation.getGroup())){
                deleteAnnotation(context, annotation);
            }
        }
    }


    /**
     * Creates a group by a POST to group/<name>/secret/<password>/version. Success calls
     * onGroupCreated; a 400 status means onGroupCreationRejected, and every other status or
     * non-HTTP error means onGroupCreateFailed. A bad URL is only logged and the callback hears
     * nothing.
     */
    public static void createGroup(final Group group, final RequestManagerGroupCallback callback) {
        String baseUrl = String.format("group/%s/secret/%s/version/%s",
                encodeSegment(group.getName()),
                encodeSegment(group.getPassword()),
                this_api_version);
        String url = postfixUrl(baseUrl);
        try {
            String urlencoded = toAsciiUri(url);
            client.post(urlencoded, new HeldHandler() {
                @Override
                public void onStart() {
                    Timber.d("onStart createGroup");
                }

                @Override
                public void onSuccess(String response) {
                    Timber.d("onSuccess createGroup");
                    callback.onGroupCreated(group);
                }

                @Override
                public void onFailure(Throwable e, String response) {
                    Timber.w(e, "onFailure createGroup %s", response);
                    // loopj reports non-2xx statuses as HttpResponseException; other throwables,
                    // such as connection errors, take the else branch.
                    if(e instanceof HttpResponseException) {
                        int statusCode = ((HttpResponseException)e).getStatusCode();
                        switch (statusCode) {
                            case 400:
                                callback.onGroupCreationRejected(group);
                                break;
                            case 500:
                                callback.onGroupCreateFailed(group);
                                break;
                            default:
                                callback.onGroupCreateFailed(group);
                                break;
                        }
                    } else {
                        callback.onGroupCreateFailed(group);
                    }
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    Timber.d("onFinish createGroup");
                }
            });
        } catch (MalformedURLException e) {
            Timber.w(e, "Create group - malformed URI");
        } catch (URISyntaxException e) {
            Timber.w(e, "Create group - incorrect URI");
        }
    }

    /**
     * Checks that a group exists with this secret by a GET on the same path createGroup posts to.
     * 2xx means valid, 403 wrong password, 404 not found, and anything else, including a non-HTTP
     * error, validation failed. URL errors reach no callback.
     */
    public static void validateGroup(final Group group, final RequestManagerGroupCallback callback){
        String baseUrl = String.format("group/%s/secret/%s/version/%s",
                encodeSegment(group.getName()),
                encodeSegment(group.getPassword()),
                this_api_version);
        String url = postfixUrl(baseUrl);
        try {
            String urlencoded = toAsciiUri(url);
            client.get(urlencoded, new HeldHandler() {

                @Override
                public void onStart() {
                    Timber.d("onStart validiateGroup");
                }

                @Override
                public void onSuccess(String response) {
                    Timber.d("onSuccess validiateGroup");
                    callback.onGroupValid(group);
                }

                @Override
                public void onFailure(Throwable e, String response) {
                    Timber.w(e, "onFailure validiateGroup %s", response);
                    if(e instanceof HttpResponseException) {
                        int statusCode = ((HttpResponseException)e).getStatusCode();
                        switch (statusCode) {
                            case 403:
                                callback.onGroupWrongPassword(group);
                                break;
                            case 404:
                                callback.onGroupNotFound(group);
                                break;
                            case 500:
                                callback.onGroupValidationFailed(group);
                                break;
                            default:
                                callback.onGroupValidationFailed(group);
                                break;
                        }
                    } else {
                        callback.onGroupValidationFailed(group);
                    }
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    Timber.d("onFinish validiateGroup");
                }
            });
        } catch (MalformedURLException e) {
            Timber.w(e, "Validate group - malformed URI");
        } catch (URISyntaxException e) {
            Timber.w(e, "Validate group - incorrect URI");
        }
    }

    /**
     * Asks the server for the lowest API version it accepts and compares it numerically with
     * this_api_version. Only a lower local version produces a callback; a fine version, a parse
     * error or a failure is just logged.
     */
    public static void validateAppVersion(final RequestManagerCallback callback){
        String baseUrl = "version/required";
        String url = postfixUrl(baseUrl);
        try {
            String urlencoded = toAsciiUri(url);
            client.get(urlencoded, new HeldJsonHandler() {

                @Override
                public void onSuccess(JSONArray response) {}

                @Override
                public void onSuccess(JSONObject response) {
                    // "3.0" parses to 3.0, so a required 3.0 passes and a required 3.5 triggers
                    // onAppVersionTooLow.
                    double this_version = Double.valueOf(this_api_version);
                    double required_version;

                    try {
                        required_version = response.getDouble("version");
                    } catch (JSONException e) {
                        Timber.w(e, "Validate version - version incorrect JSON");
                        // Without a readable version field nothing is compared and the callback is
                        // not called.
                        return;
                    }

                    if(this_version >= required_version) {
                        Timber.i("App version is fine. App: %s Required: %s", this_version, required_version);
                    } else {
                        Timber.w("App version is too low. App: %s Required: %s", this_version, required_version);
                        callback.onAppVersionTooLow();
                    }
                }

                @Override
                public void onFailure(Throwable e, JSONArray errorResponse) {
                    Timber.w(e, "Validating app version failed");
                }

                @Override
                public void onFailure(Throwable e, JSONObject errorResponse) {
                    Timber.w(e, "Validating app version failed");
                }
            });
        } catch (MalformedURLException e) {
            Timber.w(e, "Validate version - malformed URI");
        } catch (URISyntaxException e) {
            Timber.w(e, "Validate version - incorrect URI");
        }


    }

    /**
     * Loads the current map version list from maps/current.json, has Gson parse it into MapVersion
     * objects and passes it to the listener. A top-level array, a missing "maps" field or a
     * network failure is only logged, so the listener is called on success alone.
     */
    public static void fetchMapVersions(final RequestManagerMapVersionsListener listener) {
        String baseUrl = "maps/current.json";
        String url = apiUrl(baseUrl);
        try {
            String urlencoded = toAsciiUri(url);
            client.get(urlencoded, new HeldJsonHandler() {
                @Override
                public void onSuccess(JSONArray response) {}

                @Override
                public void onSuccess(JSONObject response) {
                    Gson gson = new Gson();
                    try {
                        // The "maps" array is turned back into text because Gson parses strings,
                        // not org.json objects.
                        String mapsString = response.getJSONArray("maps").toString();
                        Type type = new TypeToken<List<MapVersion>>() {}.getType();

                        List<MapVersion> mapVersions = gson.fromJson(mapsString, type);
                        listener.onMapVersionsReceived(mapVersions);
                    } catch(JSONException e) {
                        Timber.w(e, "Requesting map-versions - incorrect json");
                    }
                }

                @Override
                public void onFailure(Throwable e, JSONArray errorResponse) {
                    Timber.w(e, "Requesting map-hashes - failure");
                }

                @Override
                public void onFailure(Throwable e, JSONObject errorResponse) {
                    Timber.w(e, "Requesting map-hashes - failure");
                }
            });
        } catch (MalformedURLException e) {
            Timber.w(e, "Requesting map-hashes - malformed URI");
        } catch (URISyntaxException e) {
            Timber.w(e, "Requesting map-hashes - incorrect URI");
        }
    }

    /**
     * Appended to most request paths and parsed with Double.valueOf in validateAppVersion, so it
     * must stay a plain decimal number.
     */
    private static String this_api_version = "3.0";


    // Both bases come from the setting R.string.server_base_url.
    private static String postfixUrl(String urlPart) {
        return App.getContext().getString(R.string.server_base_url) + urlPart;
    }

    /**
     * Used only by fetchMapVersions.
     */
    private static String apiUrl(String urlPart) {
        return App.getContext().getString(R.string.server_base_url) + urlPart;
    }

    // Re-encodes the URL so that non-ASCII characters are escaped. This URI constructor quotes
    // every '%' as %25, so the escapes that encodeSegment made are given back.
    private static String toAsciiUri(String nonAsciiStr) throws MalformedURLException, URISyntaxException {
        URL url = new URL(nonAsciiStr);
        // For example, a segment escaped as ab%2F comes out of toASCIIString as ab%252F, and the
        // replace turns it back into ab%2F.
        return new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef()).toASCIIString().replace("%25", "%");
    }

    /**
     * Base64 over the string's bytes in the platform default charset, with no line breaks. A '/'
     * would split the path segment, so it is percent-escaped by hand, and so is '+', while '='
     * padding stays. For example, a Base64 result of ab/c+d== becomes ab%2Fc%2Bd==.
     */
    private static String encodeSegment(String segment){
        byte[] bytes = segment.getBytes();
        String base64String = Base64.encodeToString(bytes, Base64.NO_WRAP);
        base64String = base64String.replace("/", "%2F");
        base64String = base64String.replace("+", "%2B");
        return base64String;
    }
}
