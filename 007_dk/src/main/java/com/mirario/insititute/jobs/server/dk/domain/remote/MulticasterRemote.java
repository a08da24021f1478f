/*
 * Posts a publish request to a remote multicaster HTTP service and reports whether it was
 * accepted. publisher builds a JSON body from the caller's code and array plus three configured
 * values and a timestamp. It sends the body through HttpUtil and hands the response to
 * parseHttpResponse, which reads it into a JSONObject. Success needs one exact message value in
 * that reply. Any exception, a null reply or another message gives false, and the response is
 * closed on every path.
 */
package com.mirario.insititute.jobs.server.dk.domain.remote;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.jobs.server.dk.util.HttpUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class MulticasterRemote {
	
	private static final Logger log = LoggerFactory.getLogger(MulticasterRemote.class);
	
	private static final String PUBLISHER_PATH = "/multicaster/publisher";
	
	/**
	 * Each configured value falls back to its field initializer when the class is built with new
	 * instead of by Spring, as main does.
	 */
	@Value("${jobs.server.dk.multicaster.server.url:http://192.168.16.89:8185}")
	private String multicasterServerUrl = "http://192.168.16.89:8185";
	@Value("${jobs.server.dk.multicaster.publisher.application:exampleapp}")
	private String application = "exampleapp";
	/**
	 * Stored as an int but sent as text, so 0 goes out as "0".
	 */
	@Value("${jobs.server.dk.multicaster.publisher.orgid:0}")
	private int orgid = 0;
	
	/**
	 * Returns true only when the reply JSON has a "message" key equal to the literal CORE10008; a
	 * missing key, a different value or an unparseable reply all give false.
	 */
	public boolean publisher(String code, JSONArray publisher) {
		String url = multicasterServerUrl + PUBLISHER_PATH;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		// A new formatter per call gives a 14-digit local-time stamp in the order year, month,
		// day, hour, minute, second.
		String txdate = sdf.format(Calendar.getInstance().getTime());
		
		JSONObject postData = new JSONObject();
		postData.put("code", code);
		postData.put("application", application);
		postData.put("publisher", publisher);
		postData.put("txdate", txdate);
		postData.put("orgid", String.valueOf(orgid));
		
		HttpResponse response = null;
        try {
        	// Passed empty, so no query parameters are added; the whole payload travels in the
        	// request body.
        	Map<String, Object> parameters = new LinkedHashMap<>();

            Map<String, Object> headers = new LinkedHashMap<>();
            headers.put("Content-Type", "application/json;charset=UTF-8");
            headers.put("Accept", "application/json;charset=UTF-8");
            
            String entity = postData.toJSONString();
            
            // Logs the request as an equivalent curl command so it can be replayed by hand at
            // debug level.
            log.debug("curl -i -s -X POST -H 'Content-Type: application/json;charset=UTF-8' "
                    + "-H 'Accept: application/json;charset=UTF-8' "
                    + "-d '" + entity + "' "
                    + "'" + url + "'");
            
            response = HttpUtil.execute(
                    url,
                    "POST",
                    null,
                    null,
                    parameters,
                    headers,
                    entity
            );
            
            JSONObject jsonResponse = parseHttpResponse(response);
            if(jsonResponse == null 
            		|| !jsonResponse.containsKey("message") 
            		|| !"CORE10008".equals(jsonResponse.getString("message")))
            {
            	return false;
            }else {
            	return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            HttpUtil.close(response);
        }
	}
	
    /**
     * Returns null for a null response or an I/O error. JSON parse errors are not caught here and
     * reach publisher's catch-all, which turns them into false.
     */
    private static JSONObject parseHttpResponse(HttpResponse response) {
		try {
			if(response == null) {
				return null;
			}
			
			StringBuilder entityStringBuilder=new StringBuilder();
	    	BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"),8*1024);
	        String line = null;
	        // readLine drops line terminators, so a multi-line body is joined into one string;
	        // JSON still parses because the breaks were only whitespace.
	        while ((line = bufferedReader.readLine()) != null) {
	            entityStringBuilder.append(line);
	        }
	        
	        log.debug("Fetch response [{}]", entityStringBuilder.toString());
	        
	        return JSONObject.parseObject(entityStringBuilder.toString());
		} catch (UnsupportedOperationException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
        return null;
    }
    
    public static void main(String[] args) {
    	MulticasterRemote remote  = new MulticasterRemote();
    	JSONArray publisher = new JSONArray();
    	JSONObject data1 = new JSONObject();
    	data1.put("id", "1");
    	publisher.add(data1);
    	remote.publisher("sw1001", publisher);
	}
}
