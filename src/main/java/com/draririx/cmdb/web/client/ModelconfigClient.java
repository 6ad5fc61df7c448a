/*
 * Calls a remote HTTP service to read models, configuration items, their relations and properties,
 * and to save fault records and item data, returning each raw response body as a String. Callers
 * must set the RestTemplate, base path and credentials before the first request. Most reads POST a
 * JSON body built by the public getHeaderEntity(Object). The tree, fault and save calls send a
 * header-only entity that is built once and then reused. Most lookups return null without sending
 * a request when a required id or name is blank.
 */
package com.draririx.cmdb.web.client;

import com.alibaba.fastjson.JSONObject;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

/**
 * restFullAPI 接口
 */
public class ModelconfigClient {

    private RestTemplate restTemplate;
    /**
     * Every request path is this value with a relative path appended directly, so it must end with
     * "/" for paths such as "mcm/list" to form a valid URL.
     */
    private String basePath;
    private String userName;
    private String password;
    /**
     * Header-only entity built on the first call to getHeaderEntity() and reused after that;
     * credentials set later do not change it.
     */
    private HttpEntity<String> entity;

    public String getBasePath() {
        return basePath;
    }

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    public RestTemplate getRestTemplate() {
        return restTemplate;
    }

    public void setRestTemplate(RestTemplate restTemplate) {
        this.restTemplate = restTemplate;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * 1. 获取所有模型信息
     */
    public String getModelconfigList() {
        // The empty map is serialized into a "{}" JSON request body.
        String path = getBasePath() + "mcm/list";
        Map<String, Object> urlMap = new HashMap<String, Object>();
        return getRestTemplate().postForObject(path, getHeaderEntity(urlMap), String.class);
    }

    /**
     * 2. 获取所有模型信息树
     */
    public String getModelconfigTree() {
        HttpEntity<String> entity = getHeaderEntity();
        String path = getBasePath() + "mcm/tree/list";
        // GET with the cached header-only entity, so no request body is sent.
        ResponseEntity<String> loginResponse = getRestTemplate().exchange(path, HttpMethod.GET, entity, String.class);
        return loginResponse.getBody();
    }

    /**
     * 3. 根据名称获取CI列表
     */
    public String getCIByName(String name) {
        if (StringUtils.isBlank(name)) {
            return null;
        }
        String path = getBasePath() + "ci/name/list/" + name;
        Map<String, Object> urlMap = new HashMap<String, Object>();
        // The name goes into the path as given; the String overload of postForObject treats the
        // whole path as a URI template before sending it.
        String loginResponse = getRestTemplate().postForObject(path, getHeaderEntity(urlMap), String.class);
        return loginResponse;
    }

    /**
     * 4. 根据模型id显示关联模型
     */
    public String findModelRelation(String configId) {
        if (StringUtils.isBlank(configId)) {
            return null;
        }
        String path = getBasePath() + "ci/relation/list/" + configId;
        Map<String, Object> urlMap = new HashMap<String, Object>();
        // The id is sent twice, in the path and as "name" in the JSON body.
        urlMap.put("name", configId);
        String loginResponse = getRestTemplate().postForObject(path, getHeaderEntity(urlMap), String.class);
        return loginResponse;
    }

    /**
     * 5. 根据模型id 查询配置项数据
     */
    public String findCustomTableDate(Map<String, String> params) {
        String configId = params.get("configId");
        if (StringUtils.isBlank(configId)) {
            return null;
        }
        String path = getBasePath() + "ci/list";
        // The whole params map, configId included, becomes the JSON body, so any other filter keys
        // the caller adds are sent too.
        String loginResponse = getRestTemplate().postForObject(path, getHeaderEntity(params), String.class);
        return loginResponse;
    }

    /**
     * 6. 根据配置项id 查询所有关联数据，没有模型id
     */
    public String findCIRelationData(Map<String, String> params) {
        String path = getBasePath() + "ci/ciRelation/list";
        // No key is checked here; an empty map still posts "{}".
        String loginResponse = getRestTemplate().postForObject(path, getHeaderEntity(params), String.class);
        return loginResponse;
    }

    /**
     * 7. 根据模型名称查询模型信息
     */
    public String findModelByName(String name) {
        if (StringUtils.isBlank(name)) {
            return null;
        }
        String path = getBasePath() + "mcm/model/get/" + name;
        Map<String, Object> urlMap = new HashMap<String, Object>();
        String loginResponse = getRestTemplate().postForObject(path, getHeaderEntity(urlMap), String.class);
        return loginResponse;
    }

    /**
     * 8.根据模型id 查询模型信息
     */

    public String findModelById(String configId) {
        if (StringUtils.isBlank(configId)) {
            return null;
        }
        String path = getBasePath() + "mcm/get/" + configId;
        Map<String, Object> urlMap = new HashMap<String, Object>();
        String loginResponse = getRestTemplate().postForObject(path, getHeaderEntity(urlMap), String.class);
        return loginResponse;
    }

    /**
     * 根据模型id查询其属性
     */

    public String getPropertyList(String configId) {
        if (StringUtils.isBlank(configId)) {
            return null;
        }
        // configId is sent both as a query parameter and in the JSON body.
        String path = getBasePath() + "mcm/property/list?configId=" + configId;
        Map<String, Object> urlMap = new HashMap<String, Object>();
        urlMap.put("configId", configId);
        String loginResponse = getRestTemplate().postForObject(path, getHeaderEntity(urlMap), String.class);
        return loginResponse;
    }

    /**
     * 根据模型名称查询属性
     */
    public String getPropertyByName(String name) {
        if (StringUtils.isBlank(name)) {
            return null;
        }
        String path = getBasePath() + "mcm/property/list/" + name;
        // No body map is built for this call; the entity still carries the JSON and Basic auth
        // headers.
        String loginResponse = getRestTemplate().postForObject(path, getHeaderEntity(null), String.class);
        return loginResponse;
    }

    /**
     * 查询关系模型属性
     */
    public String findRelationProperty(String configId, String relationId) {
        if (StringUtils.isBlank(configId) || StringUtils.isBlank(relationId)) {
            return null;
        }
        String path = getBasePath() + "mcm/relation/property/list/" + configId + "/" + relationId;
        // Both ids are path segments, in the order configId then relationId.
        String loginResponse = getRestTemplate().postForObject(path, getHeaderEntity(null), String.class);
        return loginResponse;
    }

    /**
     * 查询关系模型
     */
    public String findRelationModel(String configId, String relationId) {
        if (StringUtils.isBlank(configId) || StringUtils.isBlank(relationId)) {
            return null;
        }
        String path = getBasePath() + "mcm/relation/model/" + configId + "/" + relationId;
        String loginResponse = getRestTemplate().postForObject(path, getHeaderEntity(null), String.class);
        return loginResponse;
    }

    /**
     * 根据模型id 和数据id获得属性值
     */
    public String getCI(Map<String, String> map) {
        // Only configId is required; a null or empty dataId selects the list endpoint below.
        String configId = map.get("configId");
        String dataId = map.get("dataId");
        if (StringUtils.isBlank(configId)) {
            return null;
        }
        String path = null;
        // isEmpty rather than isBlank, so a dataId of spaces takes the single-item branch.
        // Example: configId "7" and dataId null posts the whole map to ci/advance/list, while
        // dataId "42" requests ci/get/42/7.
        if (StringUtils.isEmpty(dataId)) {
            path = getBasePath() + "ci/advance/list";
            return getRestTemplate().postForObject(path, getHeaderEntity(map), String.class);
        } else {
            path = getBasePath() + "ci/get/" + dataId + "/" + configId;
            return getRestTemplate().postForObject(path, getHeaderEntity(null), String.class);
        }
    }

    /**
     * 保存或修改 故障单信息
     */
    public String saveFault(Map<String, String> map) {
        // Returns a message instead of the server's response, without sending a request.
        if (map == null || map.isEmpty())
            return "fault map is null";
        HttpEntity<String> entity = getHeaderEntity();
        // The fixed "a=a" pair lets every map entry be appended with a leading "&". Keys and
        // values are URL-encoded, in the map's iteration order.
        String path = this.getBasePath() + "fault/saveOrUpdate?a=a";
        for (String key : map.keySet()) {
            // String.valueOf turns a null value into "null". URLEncoder writes a space as "+", so
            // {"desc":"a b"} adds "&desc=a+b".
            path += ("&" + URLEncoder.encode(key, StandardCharsets.UTF_8) + "=" + URLEncoder.encode(String.valueOf(map.get(key)), StandardCharsets.UTF_8));
        }
        // Passing a URI, not a String, sends the already encoded query as it is, without template
        // expansion or a second round of encoding.
        ResponseEntity<String> loginResponse = restTemplate.exchange(URI.create(path), HttpMethod.GET, entity, String.class);
        return loginResponse.getBody();
    }

    /**
     * 查询combobox
     */
    public String getCombobox(String configId, String nameTal) {
        // Neither argument is checked, so a null becomes the text "null" in the path.
        String path = this.getBasePath() + "ci/combobox/list/" + configId + "/" + nameTal;
        return getRestTemplate().postForObject(path, getHeaderEntity(null), String.class);
    }
    
    /**
     * 查询字段类型为下拉框类型的数据(ENUM类型)
     */
    public String getPropertyCombobox(String typeId) {
    	// typeId goes into the path unchecked, as in getCombobox.
    	String path = this.getBasePath() + "ci/enumItem/list/" + typeId;
    	return getRestTemplate().postForObject(path, getHeaderEntity(null), String.class);
    }

    /* ***********************        基础模型接口         ************************************ */

    /**
     * 保存或修改数据
     */
    public String saveOrUpdate(String listJson) {
        HttpEntity<String> entity = getHeaderEntity();

        // {listJson} is a URI template variable filled from the trailing exchange argument, so the
        // JSON travels in the path rather than in a request body.
        String path = this.getBasePath() + "saveOrUpdate/{listJson}";
        ResponseEntity<String> loginResponse = getRestTemplate().exchange(path, HttpMethod.POST, entity, String.class, listJson);
        return loginResponse.getBody();
    }

    /**
     * 保存配置项数据
     */
    public String save(String listJson) {
        HttpEntity<String> entity = getHeaderEntity();

        String path = this.getBasePath() + "ci/save/{listJson}";
        // The JSON is placed in the path the same way as in saveOrUpdate; the POST carries only
        // the cached headers.
        ResponseEntity<String> loginResponse = getRestTemplate().exchange(path, HttpMethod.POST, entity, String.class, listJson);
        return loginResponse.getBody();
    }

    /**
     * 修改配置项数据
     */
    public String update(String listJson) {
        HttpEntity<String> entity = getHeaderEntity();

        String path = this.getBasePath() + "ci/update/{listJson}";
        // Same pattern as save, against the update endpoint.
        ResponseEntity<String> loginResponse = getRestTemplate().exchange(path, HttpMethod.POST, entity, String.class, listJson);
        return loginResponse.getBody();
    }

    /**
     * Lazily builds the shared header-only entity. Calls that overlap before the field is set may
     * each build one.
     */
    private HttpEntity<String> getHeaderEntity() {
        if (entity == null) {
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);

            // A null user name or password is concatenated as the text "null".
            String token = getUserName() + ":" + getPassword();
            // getBytes uses the platform default charset. Example: "u:p" becomes "Basic dTpw".
            String encodedToken = "Basic " + Base64.encodeBase64String(token.getBytes());
            headers.set("Authorization", encodedToken);

            entity = new HttpEntity<String>(headers);
        }
        return entity;
    }

    /**
     * Builds fresh headers on every call, so credential changes take effect right away, unlike the
     * cached entity.
     */
    public HttpEntity<String> getHeaderEntity(Object formEntity) {
        HttpHeaders headers = new HttpHeaders();
        MediaType type = MediaType.parseMediaType("application/json; charset=UTF-8");
        headers.setContentType(type);
        headers.add("Accept", MediaType.APPLICATION_JSON.toString());
        String token = getUserName() + ":" + getPassword();
        // The token always contains ":", so this check always passes and the header is always set.
        if (StringUtils.isNotBlank(token)) {
            String encodedToken = "Basic " + Base64.encodeBase64String(token.getBytes());
            headers.set("Authorization", encodedToken);
        }
        // fastjson serializes formEntity into the request body, so a Map becomes a JSON object
        // whose keys match the map's keys.
        HttpEntity<String> entity = new HttpEntity<String>(JSONObject.toJSONString(formEntity), headers);
        return entity;
    }
}
