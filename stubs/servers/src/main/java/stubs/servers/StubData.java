// Stands in for the data stores of the outside services: reads the seed file stubs-data.json once
// and hands each stand-in its section.
package stubs.servers;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;
import org.springframework.util.StreamUtils;

@Component
public class StubData {

	private static final Logger log = LoggerFactory.getLogger(StubData.class);

	private static final String SEED = "stubs-data.json";

	private final JSONObject seed;

	public StubData() throws IOException {
		try (InputStream in = new ClassPathResource(SEED).getInputStream()) {
			this.seed = JSON.parseObject(StreamUtils.copyToString(in, StandardCharsets.UTF_8), Feature.OrderedField);
		}
		log.info("seed loaded, file={}, sections={}", SEED, seed.keySet());
	}

	/** A deep copy of one array section (empty when absent). */
	public JSONArray array(String name) {
		JSONArray array = seed.getJSONArray(name);
		return array == null ? new JSONArray() : (JSONArray) JSON.parse(array.toJSONString(), Feature.OrderedField);
	}

	/** A deep copy of one object section (empty when absent). */
	public JSONObject object(String name) {
		JSONObject object = seed.getJSONObject(name);
		return object == null ? new JSONObject() : JSON.parseObject(object.toJSONString(), Feature.OrderedField);
	}
}
