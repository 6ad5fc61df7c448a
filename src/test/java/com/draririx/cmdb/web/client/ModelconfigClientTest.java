/*
 * Checks each ModelconfigClient call against a MockRestServiceServer bound to the client's
 * RestTemplate: expect sets up one request, with its method, decoded URL, Basic header and exact
 * body, and returns a canned answer. The client's return must equal that answer. Each expect first
 * verifies and resets the mock, so calls must send exactly the requests set up just before them,
 * in order. @After verifies the last one was sent.
 */
package com.draririx.cmdb.web.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.content;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.header;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.method;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.web.client.RestTemplate;

/**
 * ModelconfigClient 测试: each call's method, URL, body and Basic header, against MockRestServiceServer.
 */
public class ModelconfigClientTest {

    private static final String BASE = "http://cmdb.test/cmdb/";
    private MockRestServiceServer server;
    private ModelconfigClient client;

    @Before
    public void setUp() {
        RestTemplate restTemplate = new RestTemplate();
        // The mock is bound to the same RestTemplate that is handed to the client below, so the
        // client's requests go to the mock's expectations instead of the network.
        server = MockRestServiceServer.bindTo(restTemplate).build();
        client = new ModelconfigClient();
        client.setRestTemplate(restTemplate);
        client.setBasePath(BASE);
        client.setUserName("admin");
        client.setPassword("secret");
    }

    @After
    public void verify() {
        server.verify();
    }

    /** Expects one request to BASE + path (compared decoded) and returns the answer it will get. */
    private String expect(HttpMethod httpMethod, String path, String body) {
        // Built from the path so each call gets a distinct answer, which lets assertEquals show
        // that the client returns the response body as its result.
        String answer = "[\"answer to " + path + "\"]";
        // Verifying before reset makes sure the previous expectation was used. Reset then leaves
        // only the new one, so a stray or repeated request fails.
        server.verify();
        server.reset();
        // The URI is decoded before comparing, so paths can be written with raw braces, quotes and
        // spaces whatever encoding the client used. The body check is exact: "" means no body, and
        // "null" means the text null.
        server.expect(request -> assertEquals(BASE + path, URLDecoder.decode(request.getURI().toString(), StandardCharsets.UTF_8)))
                .andExpect(method(httpMethod))
                .andExpect(header("Authorization", "Basic YWRtaW46c2VjcmV0"))
                .andExpect(content().string(body))
                .andRespond(withSuccess(answer, MediaType.APPLICATION_JSON));
        return answer;
    }

    /**
     * Takes keys and values alternately, and an odd count throws at pairs[i + 1]. Insertion order
     * is kept because the tests compare JSON bodies and queries as exact text.
     */
    private static Map<String, String> map(String... pairs) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    @Test
    public void models() {
        assertEquals(expect(HttpMethod.POST, "mcm/list", "{}"), client.getModelconfigList());
        assertEquals(expect(HttpMethod.GET, "mcm/tree/list", ""), client.getModelconfigTree());
    }

    @Test
    public void oneModel() {
        assertEquals(expect(HttpMethod.POST, "mcm/get/7", "{}"), client.findModelById("7"));
        assertEquals(expect(HttpMethod.POST, "mcm/model/get/host", "{}"), client.findModelByName("host"));
    }

    @Test
    public void properties() {
        assertEquals(expect(HttpMethod.POST, "mcm/property/list?configId=7", "{\"configId\":\"7\"}"), client.getPropertyList("7"));
        assertEquals(expect(HttpMethod.POST, "mcm/property/list/host", "null"), client.getPropertyByName("host"));
    }

    @Test
    public void relations() {
        assertEquals(expect(HttpMethod.POST, "ci/relation/list/7", "{\"name\":\"7\"}"), client.findModelRelation("7"));
        assertEquals(expect(HttpMethod.POST, "mcm/relation/model/7/r1", "null"), client.findRelationModel("7", "r1"));
        assertEquals(expect(HttpMethod.POST, "mcm/relation/property/list/7/r1", "null"), client.findRelationProperty("7", "r1"));
    }

    @Test
    public void options() {
        assertEquals(expect(HttpMethod.POST, "ci/enumItem/list/3", "null"), client.getPropertyCombobox("3"));
        assertEquals(expect(HttpMethod.POST, "ci/combobox/list/7/os", "null"), client.getCombobox("7", "os"));
    }

    @Test
    public void findingCIs() {
        assertEquals(expect(HttpMethod.POST, "ci/name/list/web", "{}"), client.getCIByName("web"));
        assertEquals(expect(HttpMethod.POST, "ci/list", "{\"configId\":\"7\",\"os\":\"linux\"}"),
                client.findCustomTableDate(map("configId", "7", "os", "linux")));
        // A blank dataId sends the map as the body of ci/advance/list. The next test's dataId 42
        // with configId 7 instead selects ci/get/42/7, id first, with body null.
        assertEquals(expect(HttpMethod.POST, "ci/advance/list", "{\"configId\":\"7\",\"dataId\":\"\"}"),
                client.getCI(map("configId", "7", "dataId", "")));
    }

    @Test
    public void oneCIAndItsRelations() {
        assertEquals(expect(HttpMethod.POST, "ci/get/42/7", "null"), client.getCI(map("configId", "7", "dataId", "42")));
        assertEquals(expect(HttpMethod.POST, "ci/ciRelation/list", "{\"dataId\":\"42\"}"), client.findCIRelationData(map("dataId", "42")));
    }

    @Test
    public void savingCIs() {
        // The JSON, with its slash, space, # and ?, must appear after ci/save/ in the decoded
        // path, not in the body.
        String json = "[{\"configId\":\"1\",\"name\":\"web/01 #a?b\"}]";
        assertEquals(expect(HttpMethod.POST, "ci/save/" + json, ""), client.save(json));
        assertEquals(expect(HttpMethod.POST, "ci/update/{\"id\":\"42\"}", ""), client.update("{\"id\":\"42\"}"));
        assertEquals(expect(HttpMethod.POST, "saveOrUpdate/{\"id\":\"43\"}", ""), client.saveOrUpdate("{\"id\":\"43\"}"));
    }

    @Test
    public void faultTicket() {
        // The query always starts with a=a, followed by the map's pairs in insertion order.
        assertEquals(expect(HttpMethod.GET, "fault/saveOrUpdate?a=a&title=disk&level=2", ""), client.saveFault(map("title", "disk", "level", "2")));
        server.verify();
        server.reset();
        // Matched on the raw URL, so the title must be form-encoded (+ as %2B, & as %26, = as %3D,
        // # as %23, braces as %7B and %7D, spaces as +) and cannot split the query.
        server.expect(requestTo(BASE + "fault/saveOrUpdate?a=a&title=C%2B%2B+%26+net%3Ddown+%233+%7Bx%7D")).andRespond(withSuccess());
        client.saveFault(map("title", "C++ & net=down #3 {x}"));
    }

    @Test
    public void blankArgumentsSendNothing() {
        // No expectation is set here, so any request would fail the test. Null, empty and
        // whitespace-only arguments must make these calls return null without sending anything.
        assertNull(client.getCIByName(" "));
        assertNull(client.findModelRelation(""));
        assertNull(client.findCustomTableDate(new HashMap<String, String>()));
        assertNull(client.findModelByName(null));
        assertNull(client.findModelById(" "));
        assertNull(client.getPropertyList(""));
        assertNull(client.getPropertyByName(" "));
        assertNull(client.findRelationProperty("7", " "));
        assertNull(client.findRelationModel(" ", "r1"));
        // A nonblank dataId without a configId also returns null.
        assertNull(client.getCI(map("dataId", "42")));
        // An empty fault map gives this message rather than null.
        assertEquals("fault map is null", client.saveFault(new HashMap<String, String>()));
    }
}
