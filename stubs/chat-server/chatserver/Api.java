// Stands in for the app's backend, which cannot be had here: the API calls the app makes, kept in memory.
package chatserver;

import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Api {

    record Media(byte[] data, String name) {
    }

    private static class User {
        int id;
        String name, password, fullName;
        Double lat, lng;
        final Map<String, String> info = new HashMap<>();
        final Set<Integer> buddies = new LinkedHashSet<>();
        final Set<Integer> follows = new HashSet<>();
    }

    private static class Group {
        int id, owner;
        String name, description;
        final Set<Integer> members = new LinkedHashSet<>();
    }

    /** Profile fields sent as text in getUserInfo, search and searchNearby. */
    private static final String[] PROFILE = {"email", "address1", "description", "status", "interests", "birthday",
            "company", "education", "moodMessage", "ethnicity", "avatarID", "bgPhotoID", "lastOnline"};
    private static final String[] EDITABLE = {"email", "description", "interests", "birthday", "company", "education", "ethnicity"};

    private final ChatServer.Push push;
    private final SecureRandom random = new SecureRandom();
    private final Map<Integer, User> users = new HashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<Integer, Group> groups = new HashMap<>();
    private final Map<Integer, Media> media = new HashMap<>();
    private final List<JSONObject> messages = new ArrayList<>();
    private final List<JSONObject> moments = new ArrayList<>();
    private final Map<Integer, List<JSONObject>> comments = new HashMap<>();
    /** The latest app version; the same as the app's own versionName, so no update is offered. */
    private final JSONObject version;
    private int next = 1;

    Api(ChatServer.Push push) throws JSONException {
        this.push = push;
        version = o("versionName", "1.0", "versionCode", "1.0", "updatedTime", now(), "downloadUrl", "",
                "meoServerUrl", "", "qqStoreUrl", "", "playStoreUrl", "");
    }

    static JSONObject fail(String why) {
        return new JSONObject(Map.of("resultCode", "RESULT_FALIED", "content", why));
    }

    synchronized Integer userOf(String token) {
        return tokens.get(token);
    }

    synchronized Media file(String name) {
        return media.get(Integer.parseInt(name.replaceFirst("\\..*", "")));
    }

    synchronized Object call(String route, ChatServer.Req r) throws Exception {
        switch (route) {
            case "/user/signup": return signup(r);
            case "/user/login": return login(r);
            case "/user/changePassword": return changePassword(r);
        }
        User me = users.get(tokens.get(r.get("token")));
        if (me == null) return route.equals("/media/download") ? null : fail("Unknown token");
        switch (route) {
            case "/user/getUserInfo": {
                User u = user(r.get("userID"));
                return u == null ? fail("No such user") : ok(o("id", u.id, "username", u.name, "userInfo", info(u)));
            }
            case "/user/updateMyInfo":
                for (String k : EDITABLE) if (r.get(k) != null) me.info.put(k, unNull(r.get(k)));
                if (r.get("fullName") != null) me.fullName = unNull(r.get("fullName"));
                return ok("");
            case "/user/updateAvatar": return image(me, "avatarID", r);
            case "/user/updateBgPhoto": return image(me, "bgPhotoID", r);
            case "/user/setStatus": me.info.put("status", unNull(r.get("status"))); return ok("");
            case "/user/setMoodMessage": me.info.put("moodMessage", unNull(r.get("moodMessage"))); return ok("");
            case "/user/setCoordinate":
                me.lat = Double.parseDouble(r.get("lat"));
                me.lng = Double.parseDouble(r.get("lng"));
                me.info.put("lastOnline", now());
                return ok("");
            case "/user/search": {
                String part = unNull(r.get("username")).toLowerCase();
                JSONArray rows = new JSONArray();
                for (User u : users.values()) {
                    if (u.name.toLowerCase().contains(part)) rows.put(card(u).put("id", u.id).put("username", u.name));
                }
                return ok(rows);
            }
            case "/user/addFollowing": {
                User u = user(r.get("followingID"));
                if (u == null) return fail("No such user");
                me.follows.add(u.id);
                return ok("");
            }
            case "/sysconfig/getLastAppVersion": return ok(version);
            case "/chat/buddies": {
                JSONArray rows = new JSONArray();
                for (int id : me.buddies) rows.put(o("user", id));
                return ok(rows);
            }
            case "/chat/inviteBuddy": {
                User u = user(r.get("buddyid"));
                if (u == null || u == me) return fail("No such user");
                if (me.buddies.add(u.id)) {
                    u.buddies.add(me.id);
                    push.send(u.id, "PUSH_CONTACT_INVITED_ME", o("fromUser", me.id));
                }
                return ok("");
            }
            case "/chat/sendMessage": return send(me, r, null);
            case "/group/sendMessage": {
                Group g = groups.get(Integer.parseInt(r.get("channelid")));
                return g == null || !g.members.contains(me.id) ? fail("Not a member") : send(me, r, g);
            }
            case "/group/allGroups": {
                JSONArray rows = new JSONArray();
                for (Group g : groups.values()) if (g.members.contains(me.id)) rows.put(group(g));
                return ok(rows);
            }
            case "/group/getGroupInfo": {
                Group g = groups.get(Integer.parseInt(r.get("groupID")));
                return g == null ? fail("No such group") : ok(group(g));
            }
            case "/group/createNew": {
                if (unNull(r.get("name")).isEmpty()) return fail("No name");
                Group g = new Group();
                g.id = next++;
                g.owner = me.id;
                g.name = r.get("name");
                g.description = unNull(r.get("description"));
                g.members.add(me.id);
                groups.put(g.id, g);
                return ok(g.id);
            }
            case "/group/addBuddyToGroup":
            case "/group/removeBuddyFromGroup": {
                Group g = groups.get(Integer.parseInt(r.get("channelid")));
                User u = user(r.get("buddyid"));
                if (g == null || u == null || !g.members.contains(me.id)) return fail("Not allowed");
                if (route.equals("/group/addBuddyToGroup")) {
                    if (g.members.add(u.id)) push.send(u.id, "PUSH_GROUP_CONTACT_INVITED_ME", o("group", g.id, "fromUser", me.id));
                } else if (u != me && g.owner != me.id) {
                    return fail("Not allowed");
                } else if (g.members.remove(u.id)) {
                    if (u != me) push.send(u.id, "PUSH_GROUP_CONTACT_REMOVED_ME", o("group", g.id));
                    for (int id : g.members) push.send(id, "PUSH_GROUP_CONTACT_CHANGED", o("group", g.id));
                }
                return ok("");
            }
            case "/explore/searchNearby": return nearby(me, r);
            case "/moment/getBuddiesMoment": {
                List<JSONObject> rows = new ArrayList<>();
                for (JSONObject m : moments) {
                    int owner = m.getInt("ownerID");
                    if (owner == me.id || me.buddies.contains(owner)) rows.add(0, m);
                }
                return ok(o("foundMoments", page(rows, r, 0)));
            }
            case "/moment/createMoment": {
                Media photo = r.files.get("photo");
                int id = next++;
                moments.add(o("id", id, "updateDate", now(), "resourceID", photo == null ? "" : url(photo, r),
                        "type", r.get("type") == null ? "photo" : r.get("type"), "message", unNull(r.get("message")),
                        "likes", 0, "ownerID", me.id));
                comments.put(id, new ArrayList<>());
                return ok(id);
            }
            case "/comment/getComment": {
                List<JSONObject> rows = comments.get(Integer.parseInt(r.get("momentID")));
                return rows == null ? fail("No such moment") : ok(o("foundComments", page(rows, r, 0)));
            }
            case "/comment/createComment": {
                int momentId = Integer.parseInt(r.get("momentID"));
                List<JSONObject> rows = comments.get(momentId);
                if (rows == null) return fail("No such moment");
                int id = next++;
                rows.add(o("id", id, "momentID", momentId, "userID", me.id, "message", unNull(r.get("message")), "updateDate", now()));
                return ok(id);
            }
            case "/media/download": return media.get(Integer.parseInt(r.get("mediaid")));
            default: return fail("Unknown request");
        }
    }

    private JSONObject signup(ChatServer.Req r) throws JSONException {
        String name = unNull(r.get("username"));
        if (name.isEmpty()) return fail("No user name");
        for (User u : users.values()) if (u.name.equals(name)) return fail("User name taken");
        User u = new User();
        u.id = next++;
        u.name = name;
        u.fullName = name;
        u.password = unNull(r.get("password"));
        for (String k : PROFILE) u.info.put(k, "");
        users.put(u.id, u);
        return ok(u.id);
    }

    private JSONObject login(ChatServer.Req r) throws JSONException {
        for (User u : users.values()) {
            if (u.name.equals(r.get("username")) && u.password.equals(unNull(r.get("password")))) {
                byte[] bytes = new byte[18];
                random.nextBytes(bytes);
                String token = Base64.getUrlEncoder().encodeToString(bytes);
                tokens.put(token, u.id);
                u.info.put("lastOnline", now());
                return ok(o("token", token, "userID", u.id));
            }
        }
        return fail("Wrong user name or password");
    }

    /** ChangePasswordActivity sends token, oldpw, newpw; ForgotPasswordActivity newpw with a user name instead of a token. */
    private JSONObject changePassword(ChatServer.Req r) throws JSONException {
        User u = users.get(tokens.get(r.get("token")));
        if (u == null) {
            for (User each : users.values()) if (each.name.equals(r.get("username"))) u = each;
        }
        if (u == null || unNull(r.get("newpw")).isEmpty()) return fail("Unknown user");
        if (r.get("oldpw") != null && !r.get("oldpw").equals(u.password)) return fail("Wrong password");
        u.password = r.get("newpw");
        return ok("");
    }

    private JSONObject image(User me, String field, ChatServer.Req r) throws JSONException {
        Media photo = r.files.get("photo");
        if (photo == null || photo.data().length == 0) return fail("No picture");
        me.info.put(field, url(photo, r));
        return ok(me.info.get(field));
    }

    /** Stores a message (an upload under a new media id) and pushes it to the buddy or the group's other members. */
    private JSONObject send(User me, ChatServer.Req r, Group g) throws Exception {
        String type = r.get("type") == null ? "chat" : r.get("type");
        String text = r.get("message");
        Media upload = r.files.get(type);
        User to = g == null ? user(r.get("buddyid")) : null;
        if (g == null && to == null || upload == null && (text == null || type.matches("photo|voice|video"))) {
            return fail("Bad message");
        }
        if (upload != null) {
            text = String.valueOf(next);
            media.put(next++, upload);
        }
        JSONObject msg = o("id", next++, "fromUser", me.id, "type", type, "message", text, "sentDate", now());
        messages.add(msg);
        if (g == null) {
            push.send(to.id, "PUSH_NEW_PRIVATE_MESSAGE", msg.put("toUser", to.id));
        } else {
            msg.put("toChannel", g.id);
            for (int id : g.members) if (id != me.id) push.send(id, "PUSH_NEW_GROUP_MESSAGE", msg);
        }
        return ok(msg.getInt("id"));
    }

    /** Other users with known coordinates, nearest first; the origin is the caller's stored place when the app sends 0,0. */
    private JSONObject nearby(User me, ChatServer.Req r) throws JSONException {
        double lat = Double.parseDouble(r.get("lat"));
        double lng = Double.parseDouble(r.get("lng"));
        if (lat == 0 && lng == 0 && me.lat != null) {
            lat = me.lat;
            lng = me.lng;
        }
        Map<User, Double> km = new HashMap<>();
        for (User u : users.values()) if (u != me && u.lat != null) km.put(u, distance(lat, lng, u.lat, u.lng));
        List<User> nearest = new ArrayList<>(km.keySet());
        nearest.sort(Comparator.comparing(km::get));
        List<JSONObject> rows = new ArrayList<>();
        for (User u : nearest) {
            rows.add(card(u).put("userID", u.id).put("distance_in_km", Math.round(km.get(u) * 1000) / 1000.0));
        }
        return ok(o("nearbyUsers", page(rows, r, 1)));
    }

    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Rows [from, from + count); searchNearby counts from 1, the moment and comment lists from 0. */
    private static JSONArray page(List<JSONObject> rows, ChatServer.Req r, int first) {
        int from = r.get("from") == null ? first : Integer.parseInt(r.get("from"));
        int count = r.get("count") == null ? rows.size() : Integer.parseInt(r.get("count"));
        int start = Math.min(Math.max(from - first, 0), rows.size());
        return new JSONArray(rows.subList(start, Math.min(rows.size(), start + Math.max(count, 0))));
    }

    /** Stores an uploaded image under a new id and gives its absolute http:// URL on the host it came to. */
    private String url(Media m, ChatServer.Req r) {
        int id = next++;
        media.put(id, m);
        int dot = m.name().lastIndexOf('.');
        return "http://" + r.host + "/files/" + id + (dot < 0 ? "" : m.name().substring(dot).replaceAll("[^.A-Za-z0-9]", ""));
    }

    private User user(String id) {
        return users.get(Integer.parseInt(id));
    }

    private JSONObject info(User u) throws JSONException {
        return card(u).put("lat", u.lat == null ? (Object) "" : u.lat).put("lng", u.lng == null ? (Object) "" : u.lng);
    }

    private JSONObject card(User u) throws JSONException {
        JSONObject c = new JSONObject();
        for (String k : PROFILE) c.put(k, u.info.get(k));
        return c.put("fullName", u.fullName.isEmpty() ? u.name : u.fullName);
    }

    private JSONObject group(Group g) throws JSONException {
        return o("id", g.id, "founderID", g.owner, "ownerUser", g.owner, "name", g.name, "type", 0, "description", g.description);
    }

    private static JSONObject ok(Object content) throws JSONException {
        return o("resultCode", "RESULT_OK", "content", content);
    }

    private static JSONObject o(Object... keysAndValues) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) o.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return o;
    }

    /** The app sends an unset value as the text "null". */
    private static String unNull(String s) {
        return s == null || s.equals("null") ? "" : s;
    }

    private static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }
}
