// Stands in for the jobs-server admin (task management) that the JOBS server reports to: task
// registrations, task record progress and task record details. It keeps them in memory and lists
// them on a GET (/api/v1/biz/tasks, /api/v1/biz/taskRecords, /api/v1/biz/taskRecordDetails?batchNo=).
// A task registered again under the same bizId replaces the earlier one.
package stubs.servers;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class JobsAdminController {

	private static final Logger log = LoggerFactory.getLogger(JobsAdminController.class);

	private final Map<String, JSONObject> tasks = new LinkedHashMap<>();
	private final Map<String, JSONObject> taskRecords = new LinkedHashMap<>();
	private final List<JSONObject> taskRecordDetails = new ArrayList<>();

	@PostMapping("/api/v1/biz/task")
	public synchronized JSONObject registerTask(@RequestBody String body) {
		JSONObject task = JSONObject.parseObject(body);
		JSONObject kept = tasks.get(task.getString("bizId"));
		task.put("id", kept != null ? kept.getString("id") : UUID.randomUUID().toString());
		tasks.put(task.getString("bizId"), task);
		log.info("task registered, id={}, bizId={}, name={}", task.getString("id"), task.getString("bizId"), task.getString("name"));
		return Reply.ok(task);
	}

	/** Progress of one run: the fields sent are merged into the record, which is created on its first update. */
	@PutMapping("/api/v1/biz/taskRecord/{taskRecordId}")
	public synchronized JSONObject updateTaskRecord(@PathVariable String taskRecordId, @RequestBody String body) {
		JSONObject record = taskRecords.computeIfAbsent(taskRecordId, id -> new JSONObject(true));
		record.put("id", taskRecordId);
		JSONObject update = JSONObject.parseObject(body);
		update.forEach((key, value) -> {
			if (value != null) {
				record.put(key, value);
			}
		});
		log.info("task record updated, id={}, dealStatus={}, progress={}", taskRecordId, record.get("dealStatus"), record.get("progress"));
		return Reply.ok(record);
	}

	@PostMapping("/api/v1/biz/taskRecordDetail")
	public synchronized JSONObject createTaskRecordDetail(@RequestBody String body) {
		JSONObject detail = JSONObject.parseObject(body);
		detail.put("id", UUID.randomUUID().toString());
		taskRecordDetails.add(detail);
		log.info("task record detail, batchNo={}, contentDetail={}", detail.getString("batchNo"), detail.getString("contentDetail"));
		return Reply.ok(detail);
	}

	@GetMapping("/api/v1/biz/tasks")
	public synchronized JSONObject tasks() {
		return items(new ArrayList<>(tasks.values()));
	}

	@GetMapping("/api/v1/biz/taskRecords")
	public synchronized JSONObject taskRecords() {
		return items(new ArrayList<>(taskRecords.values()));
	}

	@GetMapping("/api/v1/biz/taskRecordDetails")
	public synchronized JSONObject taskRecordDetails(@RequestParam(required = false) String batchNo) {
		List<JSONObject> items = new ArrayList<>();
		for (JSONObject detail : taskRecordDetails) {
			if (batchNo == null || batchNo.equals(detail.getString("batchNo"))) {
				items.add(detail);
			}
		}
		return items(items);
	}

	private static JSONObject items(List<JSONObject> items) {
		JSONObject data = new JSONObject(true);
		data.put("items", items);
		return Reply.ok(data);
	}
}
