// Stand-in for the CMDB REST server that ModelconfigClient calls: serves its paths from an in-memory JSON data file.

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * Usage: java -cp CLASSPATH stubs/CmdbServer.java PORT USER PASSWORD DATAFILE; serves http://localhost:PORT/cmdb/.
 */
public class CmdbServer {

    private static JSONObject data;
    private static String[] args;

    public static void main(String[] argv) throws Exception {
        data = JSON.parseObject(new String(Files.readAllBytes(Paths.get(argv[3])), StandardCharsets.UTF_8), Feature.OrderedField);
        data.putIfAbsent("faults", new JSONArray());
        String auth = "Basic " + Base64.getEncoder().encodeToString((argv[1] + ":" + argv[2]).getBytes(StandardCharsets.UTF_8));
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(argv[0])), 0);
        server.createContext("/cmdb/", exchange -> {
            int status = 200;
            Object answer;
            try {
                if (!auth.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    status = 401;
                    answer = "unauthorized";
                } else {
                    JSONObject body = JSON.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                    answer = answer(exchange.getRequestURI().getPath().substring(6), exchange.getRequestURI().getRawQuery(),
                            body == null ? new JSONObject() : body);
                }
            } catch (NoSuchElementException e) {
                status = 404;
                answer = "not found";
            } catch (RuntimeException e) {
                status = 400;
                answer = String.valueOf(e.getMessage());
            }
            byte[] out = JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
            exchange.sendResponseHeaders(status, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
        System.out.println("CMDB stand-in on http://localhost:" + argv[0] + "/cmdb/");
    }

    private static Object answer(String path, String query, JSONObject body) {
        JSONArray models = data.getJSONArray("models"), cis = data.getJSONArray("cis");
        if (path.startsWith("ci/save/")) {
            return store(cis, JSON.parse(path.substring(8)), true, false);
        } else if (path.startsWith("ci/update/")) {
            return store(cis, JSON.parse(path.substring(10)), false, true);
        } else if (path.startsWith("saveOrUpdate/")) {
            return store(cis, JSON.parse(path.substring(13)), true, true);
        } else if (is(path, "mcm/list")) {
            return models;
        } else if (is(path, "mcm/tree/list")) {
            return tree(m -> find(models, "id", m.get("parentId")) == null);
        } else if (is(path, "mcm/get/*")) {
            return model(args[0]);
        } else if (is(path, "mcm/model/get/*")) {
            return found(find(models, "name", args[0]));
        } else if (is(path, "mcm/property/list")) {
            return model(params(query).get("configId")).get("properties");
        } else if (is(path, "mcm/property/list/*")) {
            return found(find(models, "name", args[0])).get("properties");
        } else if (is(path, "ci/relation/list/*")) {
            JSONArray targets = new JSONArray();
            for (Object relation : model(args[0]).getJSONArray("relations")) {
                targets.add(model(((JSONObject) relation).get("targetId")));
            }
            return targets;
        } else if (is(path, "mcm/relation/model/*/*")) {
            return model(relation().get("targetId"));
        } else if (is(path, "mcm/relation/property/list/*/*")) {
            return relation().get("properties");
        } else if (is(path, "ci/enumItem/list/*")) {
            return found(data.getJSONObject("enumItems").get(args[0]));
        } else if (is(path, "ci/combobox/list/*/*")) {
            model(args[0]);
            Set<Object> values = new LinkedHashSet<Object>();
            for (Object ci : filter(cis, c -> args[0].equals(c.getString("configId")) && c.get(args[1]) != null)) {
                values.add(((JSONObject) ci).get(args[1]));
            }
            return values;
        } else if (is(path, "ci/name/list/*")) {
            return filter(cis, c -> c.getString("name") != null && c.getString("name").contains(args[0]));
        } else if (is(path, "ci/list") || is(path, "ci/advance/list")) {
            model(body.get("configId"));
            return filter(cis, c -> body.entrySet().stream().allMatch(e -> String.valueOf(e.getValue()).trim().isEmpty()
                    || String.valueOf(e.getValue()).equals(c.getString(e.getKey()))));
        } else if (is(path, "ci/get/*/*")) {
            JSONObject ci = found(find(cis, "id", args[0]));
            return found(args[1].equals(ci.getString("configId")) ? ci : null);
        } else if (is(path, "ci/ciRelation/list")) {
            String dataId = found(find(cis, "id", body.get("dataId"))).getString("id");
            JSONArray related = new JSONArray();
            for (Object link : data.getJSONArray("ciRelations")) {
                JSONObject l = (JSONObject) link;
                Object other = dataId.equals(l.getString("from")) ? l.get("to") : dataId.equals(l.getString("to")) ? l.get("from") : null;
                if (other != null) {
                    related.add(found(find(cis, "id", other)));
                }
            }
            return related;
        } else if (is(path, "fault/saveOrUpdate")) {
            JSONObject fault = params(query);
            fault.remove("a");
            return store(data.getJSONArray("faults"), fault, fault.get("id") == null, true).get(0);
        }
        throw new NoSuchElementException();
    }

    /** The decoded pairs of a raw query, in their order. */
    private static JSONObject params(String query) {
        JSONObject params = new JSONObject(true);
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    /** Stores each object of items: merged into the stored one of its id, or else added under a new id. */
    private static JSONArray store(JSONArray list, Object items, boolean create, boolean merge) {
        JSONArray answer = new JSONArray();
        for (Object o : items instanceof JSONArray ? (JSONArray) items : List.of(items)) {
            JSONObject item = (JSONObject) o;
            JSONObject stored = merge ? find(list, "id", item.get("id")) : null;
            if (stored == null) {
                if (!create) {
                    throw new NoSuchElementException();
                }
                stored = new JSONObject(true);
                list.add(stored);
                item.put("id", UUID.randomUUID().toString());
            }
            stored.putAll(item);
            answer.add(stored);
        }
        return answer;
    }

    /** Whether path matches pattern, where "*" stands for one segment; the segments it stands for go to args. */
    private static boolean is(String path, String pattern) {
        String[] segments = path.split("/", -1), parts = pattern.split("/");
        if (segments.length != parts.length) {
            return false;
        }
        List<String> found = new ArrayList<String>();
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].equals("*")) {
                found.add(segments[i]);
            } else if (!parts[i].equals(segments[i])) {
                return false;
            }
        }
        args = found.toArray(new String[0]);
        return true;
    }

    private static JSONObject model(Object id) {
        return found(find(data.getJSONArray("models"), "id", id));
    }

    private static JSONObject relation() {
        return found(find(model(args[0]).getJSONArray("relations"), "id", args[1]));
    }

    private static JSONArray tree(Predicate<JSONObject> which) {
        JSONArray nodes = new JSONArray();
        for (Object m : filter(data.getJSONArray("models"), which)) {
            JSONObject node = new JSONObject(true);
            node.putAll((JSONObject) m);
            node.put("children", tree(c -> node.getString("id").equals(c.getString("parentId"))));
            nodes.add(node);
        }
        return nodes;
    }

    private static JSONArray filter(JSONArray list, Predicate<JSONObject> which) {
        JSONArray kept = new JSONArray();
        for (Object o : list) {
            if (which.test((JSONObject) o)) {
                kept.add(o);
            }
        }
        return kept;
    }

    private static JSONObject find(JSONArray list, String key, Object value) {
        JSONArray kept = filter(list, o -> value != null && value.toString().equals(o.getString(key)));
        return kept.isEmpty() ? null : kept.getJSONObject(0);
    }

    private static <T> T found(T value) {
        if (value == null) {
            throw new NoSuchElementException();
        }
        return value;
    }
}
