// Example: wires ModelconfigClient as a caller would and prints a few answers of a CMDB server.

import com.alibaba.fastjson.JSON;
import com.draririx.cmdb.web.client.ModelconfigClient;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.web.client.RestTemplate;

/**
 * Usage: java -cp CLASSPATH example/ModelconfigClientExample.java BASE_URL USER PASSWORD
 */
public class ModelconfigClientExample {

    public static void main(String[] args) {
        ModelconfigClient client = new ModelconfigClient();
        client.setRestTemplate(new RestTemplate());
        // BASE_URL, USER and PASSWORD come from args in that order. Fewer than three arguments end
        // the run with an ArrayIndexOutOfBoundsException before any request is sent.
        client.setBasePath(args[0]);
        client.setUserName(args[1]);
        client.setPassword(args[2]);

        System.out.println("models: " + client.getModelconfigList());
        System.out.println("server properties: " + client.getPropertyByName("server"));
        // As ModelconfigClientTest expects, save places this JSON array text in the request path
        // after ci/save/, not in the body.
        String saved = client.save("[{\"configId\":\"1\",\"name\":\"app01\",\"os\":\"linux\"},"
                + "{\"configId\":\"1\",\"name\":\"app02\",\"os\":\"linux\"}]");
        System.out.println("saved: " + saved);
        System.out.println("found by name: " + client.getCIByName("app"));
        // Takes the id of the first saved CI from save's answer. This fails unless that answer is
        // a JSON array whose first element is an object.
        String id = JSON.parseArray(saved).getJSONObject(0).getString("id");
        System.out.println("updated: " + client.update("{\"id\":\"" + id + "\",\"os\":\"windows\"}"));
        // LinkedHashMap keeps ciId before title, the order in which saveFault writes them into its
        // GET query after a=a.
        Map<String, String> fault = new LinkedHashMap<String, String>();
        fault.put("ciId", id);
        fault.put("title", "disk full");
        System.out.println("fault saved: " + client.saveFault(fault));
    }
}
