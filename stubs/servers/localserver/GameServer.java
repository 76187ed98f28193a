// Stands in for the game server's profiles endpoint (POST {authUrl}/profiles), which
// SessionNetwork.profiles asks for the player IDs behind a list of channel IDs.
package localserver;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Game server on http://127.0.0.1:18081. Answers a profiles request with the players a test
 * registered for the requested channel and channel IDs.
 */
public final class GameServer {
    public static final int PORT = 18081;

    /** Channel code sent by the SDK -> key of the channel ID in a player record. */
    private static final Map<String, String> ID_KEYS = new HashMap<String, String>();
    static {
        ID_KEYS.put("KAKAO", "kakaoId");
        ID_KEYS.put("NAVER", "naverId");
        ID_KEYS.put("GOOGLEPLUS", "googlePlusId");
        ID_KEYS.put("FACEBOOK", "facebookId");
        ID_KEYS.put("TWITTER", "twitterId");
    }

    private static HttpServer server;

    /** channelCode -> (channel ID -> player ID) */
    private static final Map<String, Map<String, String>> players = new HashMap<String, Map<String, String>>();
    private static final List<Map<String, String>> requests = new ArrayList<Map<String, String>>();
    private static int nextResultCode = 200;
    private static boolean omitNextPlayers = false;

    private GameServer() {
    }

    /**
     * Starts the server once; later calls do nothing.
     */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        server = ServerSupport.create(PORT);
        ServerSupport.serve(server, "/profiles", exchange -> ServerSupport.answerForm(exchange, GameServer::answer, 400), "GameServer");
    }

    /**
     * Adds a player: the game server then knows playerId for that channel ID.
     */
    public static synchronized void register(String channelCode, String channelId, String playerId) {
        players.computeIfAbsent(channelCode, k -> new HashMap<String, String>()).put(channelId, playerId);
    }

    /**
     * The next reply carries this resultCode instead of 200 (and no resultData when not 200).
     */
    public static synchronized void setResultCode(int resultCode) {
        nextResultCode = resultCode;
    }

    /**
     * The next reply carries resultCode 200 but no players array.
     */
    public static synchronized void omitPlayers() {
        omitNextPlayers = true;
    }

    /**
     * The form fields of each profiles request received, oldest first.
     */
    public static synchronized List<Map<String, String>> requests() {
        return new ArrayList<Map<String, String>>(requests);
    }

    /**
     * Forgets players, received requests and pending reply changes.
     */
    public static synchronized void reset() {
        players.clear();
        requests.clear();
        nextResultCode = 200;
        omitNextPlayers = false;
    }


    /**
     * Null for a channel code the game server does not know.
     */
    private static synchronized String answer(Map<String, String> form) throws JSONException {
        requests.add(form);

        int resultCode = nextResultCode;
        boolean omit = omitNextPlayers;
        nextResultCode = 200;
        omitNextPlayers = false;

        String channelCode = form.get("channelCode");
        String idKey = ID_KEYS.get(channelCode);
        if (idKey == null) {
            return null;
        }

        JSONObject reply = new JSONObject();
        reply.put("resultCode", resultCode);
        if (resultCode != 200) {
            return reply.toString();
        }

        JSONObject resultData = new JSONObject();
        if (!omit) {
            Map<String, String> known = players.get(channelCode);
            JSONArray list = new JSONArray();
            String channelIds = form.get("channelIds");
            if (known != null && channelIds != null) {
                for (String channelId : channelIds.split(",")) {
                    String playerId = known.get(channelId);
                    if (playerId != null) {
                        JSONObject player = new JSONObject();
                        player.put("playerId", playerId);
                        player.put(idKey, channelId);
                        list.put(player);
                    }
                }
            }
            resultData.put("players", list);
        }
        reply.put("resultData", resultData);
        return reply.toString();
    }
}
