package de.torratix.rcp.core.airable;

import de.torratix.rcp.core.airable.objects.AirableId;
import de.torratix.rcp.core.airable.objects.AirableParseContainer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads Airable JSON responses. No Airable host is reached (see AirableService), so only the id
 * is read, in the service/type/id form of AirableId.toKey; the skip count layout is not given by
 * the code.
 */
public final class AirableParser {

    /**
     * Returns null when the response has no id of the form service/type/id.
     */
    public static AirableId parseIdJson(String json) {
        try {
            JSONObject response = new JSONObject(json);
            if (response.has("id")) {
                String[] parts = response.getString("id").split("/");
                if (parts.length == 3) {
                    return new AirableId(parts[0], parts[1], parts[2]);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The count is unknown (-1), which does not block a skip.
     */
    public static int parseSkipCount(AirableParseContainer container) {
        return -1;
    }
}
