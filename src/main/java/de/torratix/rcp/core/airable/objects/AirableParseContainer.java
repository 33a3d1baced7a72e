/*
 * Wraps one raw JSON response: parse extracts its AirableId, builds the container, and then
 * classifies the response from that id. The constructor reads paging figures from
 * content.collection (size, limit, offset) or, failing that, counts the content.entries array. A
 * JSON error is printed and leaves any counts not yet read at zero; for example, a collection with
 * size but no limit keeps the size and leaves limit and offset at 0. The raw text is kept so
 * getMessage can parse it again on demand, and the pending flag is only stored and reported back.
 */
package de.torratix.rcp.core.airable.objects;

import de.torratix.rcp.core.airable.AirableParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AirableParseContainer {
    public enum ResponseType {
        DEFAULT, LOGIN, MESSAGE, SEARCH, PLAYLIST_FORM1, PLAYLIST_FORM2
    }
    private ResponseType responseType = ResponseType.DEFAULT;

    private String rawResponse;
    private AirableId airableId;
    private int itemCount, offset, limit;
    private boolean pending;

    /**
     * Returns null when no id can be parsed from the response; the response type is set only after
     * the constructor has stored the id, because determineResponseType reads it.
     */
    public static AirableParseContainer parse(String result) {

        AirableId airableId = AirableParser.parseIdJson(result);
        if (airableId != null) {
            AirableParseContainer container = new AirableParseContainer(result, airableId);
            container.determineResponseType();
            return container;
        }
        return null;
    }

    private AirableParseContainer(String rawResponse, AirableId airableId) {
        this.rawResponse = rawResponse;
        this.airableId = airableId;

        try {
            JSONObject response = new JSONObject(rawResponse);
            if (!response.has("content"))
                return;

            JSONObject jsForm = response.getJSONObject("content");

            if (jsForm.has("collection")) {
                JSONObject collection = jsForm.getJSONObject("collection");
                itemCount = collection.getInt("size");
                limit = collection.getInt("limit");
                offset = collection.getInt("offset");
            } else if (jsForm.has("entries")) {
                JSONArray entries = jsForm.getJSONArray("entries");
                itemCount = entries.length();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public final String getMessage() {
        // Yields the empty string when the response has no message key or is not valid JSON.
        String result = "";
        JSONObject response;
        try {
            response = new JSONObject(rawResponse);
            if (response.has("message")) {
                return response.getString("message");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public final AirableId getAirableId() {
        return airableId;
    }

    public final String getRawResponse() {
        return rawResponse;
    }

    public final boolean isPending() {
        return pending;
    }

    public final void setPending(boolean pending) {
        this.pending = pending;
    }

    private void determineResponseType() {
        // Order matters: playlist.choose ids also pass isPlaylistForm, so the narrower test comes
        // first; ids matching none of these keep DEFAULT.
        if (airableId.isLoginForm()) {
            responseType = ResponseType.LOGIN;
        } else if (airableId.isMessage()) {
            responseType = ResponseType.MESSAGE;
        } else if (airableId.isSearchForm()) {
            responseType = ResponseType.SEARCH;
        } else if (airableId.isPlaylistChooseForm()) {
            responseType = ResponseType.PLAYLIST_FORM1;
        } else if (airableId.isPlaylistForm()) {
            responseType = ResponseType.PLAYLIST_FORM2;
        }
    }
}
