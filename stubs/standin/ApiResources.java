/*
 * Part of the stand-in for the beacon SDK's cloud REST API (served by StandInServer): the JSON
 * resources it holds in memory by path, and what each request does to them. A seed entry whose
 * value is an array is a collection of items with an "id" ("beacons", "sites", ...); any other
 * value is a document answered as it is ("platformtypes" -> {"platformTypes": [...]}). Nested
 * collections are the items whose parent id field matches: teams/t1/apps are the apps with teamID
 * "t1", teams/t1/sites/s1/beacons the beacons with teamID "t1" and siteID "s1".
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

final class ApiResources {
    static final class Reply {
        final int status;
        final JsonElement body;

        Reply(int status, JsonElement body) {
            this.status = status;
            this.body = body;
        }
    }

    private static final class Refusal extends RuntimeException {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static final int DEFAULT_PER_PAGE = 50;
    /* Dates the stand-in stamps (createdAt, modifiedAt), in UTC. */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    /* Dates it reads: ISO-8601 with 'T' or a space, optional fraction and offset (UTC without). */
    private static final DateTimeFormatter DATE = new DateTimeFormatterBuilder()
            .append(DateTimeFormatter.ISO_LOCAL_DATE).optionalStart().appendLiteral('T').optionalEnd()
            .optionalStart().appendLiteral(' ').optionalEnd().append(DateTimeFormatter.ISO_LOCAL_TIME)
            .appendPattern("[XXX][XX][X]").toFormatter();
    /* Paths the SDK writes in lower case while it reads the list under a camel-case key. */
    private static final Map<String, String> KEYS = Map.of("platformtypes", "platformTypes",
            "siteaccesstypes", "siteAccessTypes", "targetspeeds", "targetSpeeds",
            "beaconloudnesses", "beaconLoudnesses", "beaconmodes", "beaconModes",
            "teaminvites", "teamInvites", "beaconvisits", "beaconVisits", "versions", "beaconVersions");
    /* Lookups the SDK also reads per beacon (beacons/{id}/beaconModes): all of them, for any beacon. */
    private static final Set<String> LOOKUPS = Set.of("beaconmodes", "beaconloudnesses", "targetspeeds");
    /*
     * An access summary is the part of a beacon that BCBeaconInternal.copyApiPropertiesFromBeacon
     * takes before it looks at createdAt; without createdAt the SDK does not mark it fully synced.
     */
    private static final Set<String> SUMMARY = Set.of("id", "serialNumber", "bluetoothAddress",
            "proximityUUID", "major", "minor", "siteID", "siteName", "teamID", "featureBitmask",
            "eddystone", "wireframeUrl", "networkAccess");
    /* Query parameters with their own meaning; any other one filters on the field of its name. */
    private static final Set<String> NOT_FIELDS = Set.of("page", "perPage", "modifiedAfter",
            "resultsAsAccessSummary", "proximityUUID", "major", "minor", "latitude", "longitude",
            "distance", "fromUtcDate", "toUtcDate", "version");

    private final Map<String, List<JsonObject>> collections = new LinkedHashMap<>();
    private final Map<String, JsonElement> documents = new LinkedHashMap<>();
    private final AtomicLong nextId = new AtomicLong(1000);
    private final SecureRandom random = new SecureRandom();

    ApiResources(JsonObject seed) {
        for (Map.Entry<String, JsonElement> entry : seed.entrySet()) {
            String path = trim(entry.getKey());
            if (entry.getValue().isJsonArray()) {
                List<JsonObject> items = collections.computeIfAbsent(path.toLowerCase(), k -> new ArrayList<>());
                entry.getValue().getAsJsonArray().forEach(item -> items.add(item.getAsJsonObject()));
            } else {
                documents.put(path, entry.getValue());
            }
        }
    }

    synchronized Reply handle(String method, String path, Map<String, String> query, String body, String authorization) {
        path = trim(path);
        List<String> seg = Arrays.asList(path.split("/"));
        try {
            if (path.equals("account/verifycredentials")) {
                return new Reply(200, wrap("person", person(authorization)));
            }
            switch (method) {
                case "GET":
                    return get(path, seg, query);
                case "POST":
                    return post(path, seg, parse(body));
                case "PUT":
                    return put(path, seg, parse(body));
                case "DELETE":
                    return delete(path, seg);
                default:
                    throw new Refusal(405, method + " is not served");
            }
        } catch (Refusal refusal) {
            JsonObject message = new JsonObject();
            message.addProperty("message", refusal.getMessage());
            return new Reply(refusal.status, message);
        }
    }

    private Reply get(String path, List<String> seg, Map<String, String> query) {
        int n = seg.size();
        if (documents.containsKey(path)) {
            return new Reply(200, documents.get(path));
        }
        if (seg.get(0).equals("apps") && (n == 2 || n == 3 && seg.get(2).equals("beaconRegions"))) {
            // The SDK verifies its app token with apps/{token}, and only a 401 counts as a refusal
            // (BCAccountManager.verifyAppWithToken); the token's regions are its team's regions.
            JsonObject app = find("apps", "appToken", seg.get(1));
            if (app == null) {
                throw new Refusal(401, "unknown app token");
            }
            if (n == 2) {
                return new Reply(200, wrap("app", app));
            }
            return page(matching(list("beaconRegions"), "teamID", text(app, "teamID")), query, "beaconRegions");
        }
        if (n == 3 && seg.get(0).equals("apps") && seg.get(2).equals("requestapptoken")) {
            JsonObject app = item("apps", seg.get(1));
            JsonObject reply = new JsonObject();
            reply.add("appToken", app.get("appToken"));
            return new Reply(200, reply);
        }
        if (seg.get(0).equals("beacons") && seg.get(n - 1).equals("nearby") && n <= 3) {
            return page(nearbyBeacons(n == 3 ? seg.get(1) : null, query), query, "beacons");
        }
        if (n == 3 && seg.get(0).equals("beacons") && LOOKUPS.contains(seg.get(2).toLowerCase())) {
            item("beacons", seg.get(1));
            return page(list(seg.get(2)), query, key(seg.get(2)));
        }
        if (n == 4 && seg.get(0).equals("beacons") && seg.get(2).equals("versions") && seg.get(3).equals("latest")) {
            // The beacon's version with the highest number.
            JsonObject latest = scoped(seg.subList(0, 3)).stream().max(Comparator.comparingInt(v -> v.get("version").getAsInt()))
                    .orElseThrow(() -> new Refusal(404, path + " not found"));
            return new Reply(200, wrap("beaconVersion", latest));
        }
        if (path.equals("sites/nearby")) {
            return page(nearbySites(query), query, "sites");
        }
        if (collections.containsKey(path.toLowerCase())) {
            return page(collections.get(path.toLowerCase()), query, key(seg.get(n - 1)));
        }
        if (n % 2 == 1) {
            return page(scoped(seg), query, key(seg.get(n - 1)));
        }
        JsonObject found = inScope(seg);
        if (found == null) {
            throw new Refusal(404, path + " not found");
        }
        return new Reply(200, wrap(singular(seg.get(n - 2)), found));
    }

    private Reply post(String path, List<String> seg, JsonObject body) {
        int n = seg.size();
        if (path.equals("beacontransfer")) {
            return transfer(body);
        }
        if (n % 2 == 0) {
            throw new Refusal(405, "POST goes to a collection, not to " + path);
        }
        String kind = seg.get(n - 1);
        // A batch such as {"beaconVisits": [...]} or {"events": [...]} stores each element.
        if (body.size() == 1 && body.entrySet().iterator().next().getValue().isJsonArray()) {
            Map.Entry<String, JsonElement> batch = body.entrySet().iterator().next();
            JsonArray stored = new JsonArray();
            batch.getValue().getAsJsonArray().forEach(element -> stored.add(create(seg, kind, element.getAsJsonObject())));
            return new Reply(201, wrap(batch.getKey(), stored));
        }
        return new Reply(201, wrap(singular(kind), create(seg, kind, body)));
    }

    private Reply put(String path, List<String> seg, JsonObject body) {
        int n = seg.size();
        if (!documents.containsKey(path) && n % 2 == 0 && collections.containsKey(seg.get(n - 2).toLowerCase())) {
            JsonObject found = inScope(seg);
            if (found == null) {
                throw new Refusal(404, path + " not found");
            }
            // Merged rather than replaced, and only the fields this collection's items hold: the
            // SDK sends its whole model, which lacks what only the server keeps (an app's appToken)
            // and carries local state it cannot read back (a beacon's site, a team's cached apps).
            Set<String> fields = new HashSet<>();
            collections.get(seg.get(n - 2).toLowerCase()).forEach(i -> fields.addAll(i.keySet()));
            body.entrySet().forEach(member -> {
                if (fields.contains(member.getKey()) && !member.getKey().equals("id")) {
                    found.add(member.getKey(), member.getValue());
                }
            });
            found.addProperty("modifiedAt", now());
            return new Reply(200, wrap(singular(seg.get(n - 2)), found));
        }
        // Anything else, such as beacons/{id}/versions/{n}/confirm, is kept as a document.
        documents.put(path, body);
        return new Reply(200, body);
    }

    private Reply delete(String path, List<String> seg) {
        int n = seg.size();
        if (documents.remove(path) == null) {
            JsonObject found = n % 2 == 0 ? inScope(seg) : null;
            if (found == null) {
                throw new Refusal(404, path + " not found");
            }
            collections.get(seg.get(n - 2).toLowerCase()).removeIf(i -> i == found);
        }
        return new Reply(200, new JsonObject());
    }

    /*
     * The person whose userName and password are the client id and secret of the SDK's
     * Authorization header, "ValteNor " + Base64("appToken:clientId:clientSecret"); the
     * password stays out of the reply.
     */
    private JsonObject person(String authorization) {
        String[] parts = new String[0];
        if (authorization != null && authorization.startsWith("ValteNor ")) {
            parts = new String(Base64.getDecoder().decode(authorization.substring(9)), StandardCharsets.UTF_8).split(":", 3);
        }
        for (JsonObject person : list("people")) {
            if (parts.length == 3 && parts[1].equals(text(person, "userName")) && parts[2].equals(text(person, "password"))) {
                JsonObject reply = person.deepCopy();
                reply.remove("password");
                return reply;
            }
        }
        throw new Refusal(401, "unknown credentials");
    }

    /* POST beacontransfer {"teamID", "siteID", "beaconIDs": [...], "keepCategories": 0|1}. */
    private Reply transfer(JsonObject body) {
        JsonObject site = body.has("siteID") && !body.get("siteID").isJsonNull() ? item("sites", body.get("siteID").getAsString()) : null;
        JsonObject moved = null;
        for (JsonElement id : body.getAsJsonArray("beaconIDs")) {
            moved = item("beacons", id.getAsString());
            moved.add("teamID", body.get("teamID"));
            moved.remove("siteID");
            moved.remove("siteName");
            if (site != null) {
                moved.add("siteID", site.get("id"));
                moved.add("siteName", site.get("name"));
            }
            if (!body.has("keepCategories") || body.get("keepCategories").getAsInt() != 1) {
                moved.remove("categories");
            }
            moved.addProperty("modifiedAt", now());
        }
        return new Reply(200, wrap("beacon", moved));
    }

    /* The beacons that carry the identifier, then the other beacons of their sites. */
    private List<JsonObject> nearbyBeacons(String identifier, Map<String, String> query) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject beacon : list("beacons")) {
            boolean match;
            if (identifier != null) {
                JsonObject eddystone = beacon.has("eddystone") ? beacon.getAsJsonObject("eddystone") : new JsonObject();
                match = identifier.equalsIgnoreCase(text(beacon, "bluetoothAddress"))
                        || identifier.equalsIgnoreCase(text(eddystone, "uid"))
                        || identifier.equalsIgnoreCase(text(eddystone, "namespaceID") + text(eddystone, "instanceID"));
            } else {
                match = query.containsKey("proximityUUID")
                        && query.get("proximityUUID").equalsIgnoreCase(text(beacon, "proximityUUID"))
                        && (!query.containsKey("major") || query.get("major").equals(text(beacon, "major")))
                        && (!query.containsKey("minor") || query.get("minor").equals(text(beacon, "minor")));
            }
            if (match) {
                found.add(beacon);
            }
        }
        List<JsonObject> nearby = new ArrayList<>(found);
        for (JsonObject beacon : list("beacons")) {
            if (!nearby.contains(beacon) && found.stream().anyMatch(f -> f.has("siteID") && f.get("siteID").equals(beacon.get("siteID")))) {
                nearby.add(beacon);
            }
        }
        return nearby;
    }

    /* Sites whose address lies within distance metres of latitude/longitude, nearest first. */
    private List<JsonObject> nearbySites(Map<String, String> query) {
        double latitude;
        double longitude;
        double distance;
        try {
            latitude = Double.parseDouble(query.get("latitude"));
            longitude = Double.parseDouble(query.get("longitude"));
            distance = Double.parseDouble(query.get("distance"));
        } catch (RuntimeException e) {
            throw new Refusal(400, "latitude, longitude and distance are required");
        }
        Map<JsonObject, Double> metres = new LinkedHashMap<>();
        for (JsonObject site : list("sites")) {
            JsonObject address = site.has("address") ? site.getAsJsonObject("address") : null;
            if (address != null && address.has("latitude") && address.has("longitude")) {
                double d = metres(latitude, longitude, address.get("latitude").getAsDouble(), address.get("longitude").getAsDouble());
                if (d <= distance) {
                    metres.put(site, d);
                }
            }
        }
        List<JsonObject> sites = new ArrayList<>(metres.keySet());
        sites.sort(Comparator.comparing(metres::get));
        return sites;
    }

    private static double metres(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371000 * 2 * Math.asin(Math.sqrt(a));
    }

    /* {"pagination": {"page", "pageCount", "perPage"}, key: [...]}, read by the SDK's BCPaginator. */
    private Reply page(List<JsonObject> items, Map<String, String> query, String key) {
        List<JsonObject> selected = filter(items, query);
        int perPage = number(query, "perPage", DEFAULT_PER_PAGE);
        int page = number(query, "page", 1);
        int pageCount = Math.max(1, (selected.size() + perPage - 1) / perPage);
        boolean summary = "true".equals(query.get("resultsAsAccessSummary"));
        JsonArray array = new JsonArray();
        for (int i = (page - 1) * perPage; i < Math.min(selected.size(), page * perPage); i++) {
            JsonObject item = selected.get(i);
            if (summary) {
                JsonObject brief = new JsonObject();
                item.entrySet().stream().filter(e -> SUMMARY.contains(e.getKey())).forEach(e -> brief.add(e.getKey(), e.getValue()));
                item = brief;
            }
            array.add(item);
        }
        JsonObject pagination = new JsonObject();
        pagination.addProperty("page", page);
        pagination.addProperty("pageCount", pageCount);
        pagination.addProperty("perPage", perPage);
        JsonObject reply = wrap("pagination", pagination);
        reply.add(key, array);
        return new Reply(200, reply);
    }

    private List<JsonObject> filter(List<JsonObject> items, Map<String, String> query) {
        Instant modifiedAfter = query.containsKey("modifiedAfter") ? date(query.get("modifiedAfter")) : null;
        Instant from = query.containsKey("fromUtcDate") ? date(query.get("fromUtcDate")) : null;
        Instant to = query.containsKey("toUtcDate") ? date(query.get("toUtcDate")) : null;
        List<JsonObject> selected = new ArrayList<>();
        for (JsonObject item : items) {
            Instant modified = storedDate(item, item.has("modifiedAt") ? "modifiedAt" : "createdAt");
            Instant occurred = storedDate(item, "occurredAt");
            boolean keep = (modifiedAfter == null || modified == null || modified.isAfter(modifiedAfter))
                    && (from == null || occurred == null || !occurred.isBefore(from))
                    && (to == null || occurred == null || !occurred.isAfter(to));
            for (Map.Entry<String, String> param : query.entrySet()) {
                if (!NOT_FIELDS.contains(param.getKey())) {
                    keep &= param.getValue().equalsIgnoreCase(field(item, param.getKey()));
                }
            }
            if (keep) {
                selected.add(item);
            }
        }
        return selected;
    }

    /*
     * Items of the collection named by the last segment, limited by each parent pair before it:
     * teams/t1/sites/s1/beacons -> beacons with teamID t1 and siteID s1. Each parent must exist.
     */
    private List<JsonObject> scoped(List<String> seg) {
        List<JsonObject> items = collections.get(seg.get(seg.size() - 1).toLowerCase());
        if (items == null) {
            throw new Refusal(404, String.join("/", seg) + " not found");
        }
        for (int i = 0; i + 1 < seg.size(); i += 2) {
            item(seg.get(i), seg.get(i + 1));
            items = matching(items, singular(seg.get(i)) + "ID", seg.get(i + 1));
        }
        return items;
    }

    private JsonObject inScope(List<String> seg) {
        int n = seg.size();
        if (!collections.containsKey(seg.get(n - 2).toLowerCase())) {
            return null;
        }
        return scoped(seg.subList(0, n - 1)).stream().filter(i -> seg.get(n - 1).equals(text(i, "id"))).findFirst().orElse(null);
    }

    private JsonObject create(List<String> seg, String kind, JsonObject body) {
        JsonObject stored = body.deepCopy();
        stored.addProperty("id", String.valueOf(nextId.getAndIncrement()));
        for (int i = 0; i + 2 < seg.size(); i += 2) {
            stored.addProperty(singular(seg.get(i)) + "ID", seg.get(i + 1));
        }
        if (!stored.has("createdAt")) {
            stored.addProperty("createdAt", now());
        }
        stored.addProperty("modifiedAt", now());
        if (kind.equals("apps") && !stored.has("appToken")) {
            stored.addProperty("appToken", "standin-" + Long.toHexString(random.nextLong()));
        }
        collections.computeIfAbsent(kind.toLowerCase(), k -> new ArrayList<>()).add(stored);
        return stored;
    }

    private List<JsonObject> list(String kind) {
        return collections.getOrDefault(kind.toLowerCase(), List.of());
    }

    private List<JsonObject> matching(List<JsonObject> items, String name, String value) {
        List<JsonObject> found = new ArrayList<>();
        items.stream().filter(i -> value != null && value.equals(field(i, name))).forEach(found::add);
        return found;
    }

    private JsonObject find(String kind, String name, String value) {
        List<JsonObject> found = matching(list(kind), name, value);
        return found.isEmpty() ? null : found.get(0);
    }

    private JsonObject item(String kind, String id) {
        JsonObject found = find(kind, "id", id);
        if (found == null) {
            throw new Refusal(404, kind + "/" + id + " not found");
        }
        return found;
    }

    /* Gson writes the SDK's m-prefixed fields under that name: teamID is also read as mTeamID. */
    private static String field(JsonObject item, String name) {
        String value = text(item, name);
        return value != null ? value : text(item, "m" + Character.toUpperCase(name.charAt(0)) + name.substring(1));
    }

    private static String text(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    private static String key(String segment) {
        return KEYS.getOrDefault(segment.toLowerCase(), segment);
    }

    private static String singular(String segment) {
        String key = key(segment);
        return key.endsWith("ies") ? key.substring(0, key.length() - 3) + "y"
                : key.endsWith("s") ? key.substring(0, key.length() - 1) : key;
    }

    private static JsonObject wrap(String key, JsonElement value) {
        JsonObject object = new JsonObject();
        object.add(key, value);
        return object;
    }

    private static int number(Map<String, String> query, String name, int fallback) {
        try {
            int value = Integer.parseInt(query.getOrDefault(name, ""));
            return value > 0 ? value : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static String now() {
        return STAMP.format(LocalDateTime.ofInstant(Instant.now().truncatedTo(ChronoUnit.MILLIS), ZoneOffset.UTC));
    }

    /* A date from a query; the paginator does not URL-encode it, so a "+" offset arrives as " ". */
    private static Instant date(String value) {
        Instant date = parseDate(value);
        if (date == null) {
            throw new Refusal(400, "unreadable date " + value);
        }
        return date;
    }

    private static Instant storedDate(JsonObject item, String name) {
        JsonElement value = item.get(name);
        return value != null && value.isJsonPrimitive() ? parseDate(value.getAsString()) : null;
    }

    private static Instant parseDate(String value) {
        String text = value.trim();
        if (text.matches("\\d{9,}")) {
            return Instant.ofEpochMilli(Long.parseLong(text));
        }
        text = text.replaceFirst("(:\\d{2}(?:\\.\\d+)?) (\\d{2}:?\\d{2})$", "$1+$2");
        try {
            TemporalAccessor parsed = DATE.parse(text);
            LocalDateTime local = LocalDateTime.from(parsed);
            return parsed.isSupported(ChronoField.OFFSET_SECONDS)
                    ? OffsetDateTime.of(local, ZoneOffset.ofTotalSeconds(parsed.get(ChronoField.OFFSET_SECONDS))).toInstant()
                    : local.toInstant(ZoneOffset.UTC);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static JsonObject parse(String body) {
        try {
            JsonElement json = JsonParser.parseString(body);
            if (json.isJsonObject()) {
                return json.getAsJsonObject();
            }
        } catch (RuntimeException e) {
            // answered below
        }
        throw new Refusal(400, "the body must be a JSON object");
    }

    private static String trim(String path) {
        return path.replaceAll("^/+|/+$", "");
    }
}
