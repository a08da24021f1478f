/*
 * Fetches single pages of person records from the remote data service, with one method per record
 * kind: students, graduates, the lxsjbxxzl data type, teachers and pyteachers. Each method follows
 * the same sequence. It builds a JSON object with dataType, pageIndex, pageSize and an optional
 * dateTime. It sends that through HttpClientUtils.getData with the configured base URL, client id
 * and a per-kind identifier string. It then parses the reply and converts each element of its data
 * array with the matching type's static converter. The methods share only the two injected
 * settings and keep no state of their own between calls.
 */
package com.mirario.insititute.jobs.nwpu.esb.repo.esb;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mirario.insititute.jobs.nwpu.esb.dto.Graduate;
import com.mirario.insititute.jobs.nwpu.esb.dto.NonAcademic;
import com.mirario.insititute.jobs.nwpu.esb.dto.PyTeacher;
import com.mirario.insititute.jobs.nwpu.esb.dto.Student;
import com.mirario.insititute.jobs.nwpu.esb.dto.Teacher;
import com.mirario.insititute.jobs.nwpu.esb.utils.HttpClientUtils;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Repository;

@Repository
public class UserESBRemote {
    
    private static final Logger log = LoggerFactory.getLogger(UserESBRemote.class);
    
    /**
     * Injected from configuration, with the default after the colon used when the property is
     * unset; the other remote repositories read the same keys.
     */
    @Value("${nwpu.esb.base.url:http://localhost:9090/nwpudatacenterAPI}")
    private String baseUrl;
    
    @Value("${nwpu.esb.client.id:your-client-id}")
    private String clientId;
    
    /**
     * Returns one page of Student records: null when the reply cannot be parsed or is not marked
     * successful, and a possibly empty list otherwise. pageIndex and pageSize are passed through
     * unchanged, so their base and limits are whatever the remote side expects.
     */
    public List<Student> studentList(int pageIndex, int pageSize, String dateTime) {
       
        JSONObject paramsJson = new JSONObject();
        
        paramsJson.put("dataType", "student");
        paramsJson.put("pageIndex", pageIndex);
        paramsJson.put("pageSize", pageSize);
        // The filter is only sent when dateTime has content, so null and "" both request
        // unfiltered data.
        if (dateTime != null && !dateTime.isEmpty()) {
            paramsJson.put("dateTime", dateTime);
        }
        
        String recordData = HttpClientUtils.getData(baseUrl, clientId, "cn.edu.nwpu.ggsjgl.student.getlist", paramsJson.toJSONString());
        log.debug("{}", recordData);
        
        JSONObject responseJson = JSONObject.parseObject(recordData);
        // A reply lacking success, or with success false, skips to return null, so null and an
        // empty list mean different things to callers.
        if (responseJson != null && responseJson.containsKey("success") && responseJson.getBooleanValue("success")) {
            List<Student> list = new ArrayList<Student>();
            // The total is logged but not returned, so a caller cannot get it from this method.
            int totalCount = responseJson.getIntValue("totalCount");
            log.info("totalCount is {}.", totalCount);
            JSONArray data = responseJson.getJSONArray("data");
            for(int i=0; i<data.size(); ++i) {
                try {
                    JSONObject jsonObject = data.getJSONObject(i);
                    log.debug("{}", jsonObject.toJSONString());
                    // Student's converter is spelled ConvertFromJSONObject with a capital C,
                    // unlike Graduate and Teacher.
                    Student student = Student.ConvertFromJSONObject(jsonObject);
                    log.debug("{}", student);
                    list.add(student);
                } catch (Exception e) {
                    continue;
                }
            }
            return list;
        }
        return null;
    }

    /**
     * Same flow as studentList, but with dataType graduate and the graduate.getlist identifier,
     * converting each element with Graduate.convertFromJSONObject.
     */
    public List<Graduate> graduateList(int pageIndex, int pageSize, String dateTime) {
        
        JSONObject paramsJson = new JSONObject();
        
        paramsJson.put("dataType", "graduate");
        paramsJson.put("pageIndex", pageIndex);
        paramsJson.put("pageSize", pageSize);
        if (dateTime != null && !dateTime.isEmpty()) {
            paramsJson.put("dateTime", dateTime);
        }
        
        String recordData = HttpClientUtils.getData(baseUrl, clientId, "cn.edu.nwpu.ggsjgl.graduate.getlist", paramsJson.toJSONString());
        log.debug("{}", recordData);
        
        JSONObject responseJson = JSONObject.parseObject(recordData);
        // An unparsable or unsuccessful reply returns null, which is distinct from the empty list
        // returned for a successful page with no records.
        if (responseJson != null && responseJson.containsKey("success") && responseJson.getBooleanValue("success")) {
            List<Graduate> list = new ArrayList<Graduate>();
            int totalCount = responseJson.getIntValue("totalCount");
            log.info("totalCount is {}.", totalCount);
            JSONArray data = responseJson.getJSONArray("data");
            for(int i=0; i<data.size(); ++i) {
                try {
                    JSONObject jsonObject = data.getJSONObject(i); 
                    log.debug("{}", jsonObject.toJSONString());
                    Graduate graduate = Graduate.convertFromJSONObject(jsonObject);
                    log.debug("{}", graduate);
                    list.add(graduate);
                } catch (Exception e) {
                    continue;
                }
            }
            return list;
        }
        return null;
    }
    
    /**
     * Requests the lxsjbxxzl data type under cn.edu.nwpu.ggsjgl.xs.lxsjbxxzl and builds
     * NonAcademic objects; the request and reply handling match studentList.
     */
    public List<NonAcademic> nonAcademicList(int pageIndex, int pageSize, String dateTime) {
        
        JSONObject paramsJson = new JSONObject();
        
        paramsJson.put("dataType", "lxsjbxxzl");
        paramsJson.put("pageIndex", pageIndex);
        paramsJson.put("pageSize", pageSize);
        if (dateTime != null && !dateTime.isEmpty()) {
            paramsJson.put("dateTime", dateTime);
        }
        
        String recordData = HttpClientUtils.getData(baseUrl, clientId, "cn.edu.nwpu.ggsjgl.xs.lxsjbxxzl", paramsJson.toJSONString());
        log.debug("{}", recordData);
        
        JSONObject responseJson = JSONObject.parseObject(recordData);
        if (responseJson != null && responseJson.containsKey("success") && responseJson.getBooleanValue("success")) {
            List<NonAcademic> list = new ArrayList<NonAcademic>();
            int totalCount = responseJson.getIntValue("totalCount");
            log.info("totalCount is {}.", totalCount);
            JSONArray data = responseJson.getJSONArray("data");
            for(int i=0; i<data.size(); ++i) {
                try {
                    JSONObject jsonObject = data.getJSONObject(i); 
                    log.debug("{}", jsonObject.toJSONString());
                    // Like Student, NonAcademic's converter is spelled with a capital C.
                    NonAcademic nonAcademic = NonAcademic.ConvertFromJSONObject(jsonObject);
                    log.debug("{}", nonAcademic);
                    list.add(nonAcademic);
                } catch (Exception e) {
                    continue;
                }
            }
            return list;
        }
        return null;
    }
    
    /**
     * Fetches a page of teachers using dataType teacher and the teacher.getlist identifier; null
     * signals an unparsed or unsuccessful reply.
     */
    public List<Teacher> teacherList(int pageIndex, int pageSize, String dateTime) {
        
        JSONObject paramsJson = new JSONObject();
        
        paramsJson.put("dataType", "teacher");
        paramsJson.put("pageIndex", pageIndex);
        paramsJson.put("pageSize", pageSize);
        if (dateTime != null && !dateTime.isEmpty()) {
            paramsJson.put("dateTime", dateTime);
        }
        
        String recordData = HttpClientUtils.getData(baseUrl, clientId, "cn.edu.nwpu.ggsjgl.teacher.getlist", paramsJson.toJSONString());
        log.debug("{}", recordData);
        
        JSONObject responseJson = JSONObject.parseObject(recordData);
        if (responseJson != null && responseJson.containsKey("success") && responseJson.getBooleanValue("success")) {
            List<Teacher> list = new ArrayList<Teacher>();
            // The total is logged for visibility only.
            int totalCount = responseJson.getIntValue("totalCount");
            log.info("totalCount is {}.", totalCount);
            JSONArray data = responseJson.getJSONArray("data");
            for(int i=0; i<data.size(); ++i) {
                try {
                    JSONObject jsonObject = data.getJSONObject(i); 
                    log.debug("{}", jsonObject.toJSONString());
                    Teacher teacher = Teacher.convertFromJSONObject(jsonObject);
                    log.debug("{}", teacher);
                    list.add(teacher);
                } catch (Exception e) {
                    continue;
                }
            }
            return list;
        }
        return null;
    }

    /**
     * Same pattern for dataType pyteacher and the pyteacher.getlist identifier, converting with
     * PyTeacher.convertFromJSONObject.
     */
    public List<PyTeacher> pyTeacherList(int pageIndex, int pageSize, String dateTime) {
        
        JSONObject paramsJson = new JSONObject();
        
        paramsJson.put("dataType", "pyteacher");
        paramsJson.put("pageIndex", pageIndex);
        paramsJson.put("pageSize", pageSize);
        if (dateTime != null && !dateTime.isEmpty()) {
            paramsJson.put("dateTime", dateTime);
        }
        
        String recordData = HttpClientUtils.getData(baseUrl, clientId, "cn.edu.nwpu.ggsjgl.pyteacher.getlist", paramsJson.toJSONString());
        log.debug("{}", recordData);
        
        JSONObject responseJson = JSONObject.parseObject(recordData);
        // Any reply not explicitly marked successful yields null rather than an empty list.
        if (responseJson != null && responseJson.containsKey("success") && responseJson.getBooleanValue("success")) {
            List<PyTeacher> list = new ArrayList<PyTeacher>();
            int totalCount = responseJson.getIntValue("totalCount");
            log.info("totalCount is {}.", totalCount);
            JSONArray data = responseJson.getJSONArray("data");
            for(int i=0; i<data.size(); ++i) {
                try {
                    JSONObject jsonObject = data.getJSONObject(i); 
                    log.debug("{}", jsonObject.toJSONString());
                    PyTeacher pyTeacher = PyTeacher.convertFromJSONObject(jsonObject);
                    log.debug("{}", pyTeacher);
                    list.add(pyTeacher);
                } catch (Exception e) {
                    continue;
                }
            }
            return list;
        }
        // Reached when parsing gave null or when success was absent or false.
        return null;
    }

}
