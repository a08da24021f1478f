// Stands in for the licence library's web gate: a handler (controller class or method) carrying
// @LicenseControlSwitch runs only if LicenseControl grants each of its functions; otherwise the
// request is answered with HTTP 403 and a JSON refusal before the handler runs.
package com.mirario.institute.license.web;

import com.alibaba.fastjson.JSONObject;
import com.mirario.institute.license.LicenseControlSwitch;
import com.mirario.institute.license.constants.LicenseConstant;
import com.mirario.institute.license.exception.AuthFailException;
import com.mirario.institute.license.service.LicenseControl;

import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.http.MediaType;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;

public class LicenseControlInterceptor implements HandlerInterceptor {

	private static final Logger log = LoggerFactory.getLogger(LicenseControlInterceptor.class);

	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
		if (!(handler instanceof HandlerMethod)) {
			return true;
		}
		HandlerMethod handlerMethod = (HandlerMethod) handler;
		LicenseControlSwitch licenseControlSwitch = AnnotatedElementUtils.findMergedAnnotation(handlerMethod.getMethod(), LicenseControlSwitch.class);
		if (licenseControlSwitch == null) {
			licenseControlSwitch = AnnotatedElementUtils.findMergedAnnotation(handlerMethod.getBeanType(), LicenseControlSwitch.class);
		}
		if (licenseControlSwitch == null) {
			return true;
		}
		for (String funcId : licenseControlSwitch.funcs()) {
			String refusal;
			try {
				refusal = LicenseControl.switchFunc(LicenseConstant.funcMap.get(funcId)) ? null : "function " + funcId + " is not licensed";
			} catch (AuthFailException e) {
				refusal = e.getMessage();
			}
			if (refusal != null) {
				log.warn("licence refuses {} {}: {}", request.getMethod(), request.getRequestURI(), refusal);
				JSONObject reply = new JSONObject(true);
				reply.put("code", HttpServletResponse.SC_FORBIDDEN);
				reply.put("message", "license.refused: " + refusal);
				reply.put("data", null);
				response.setStatus(HttpServletResponse.SC_FORBIDDEN);
				response.setContentType(MediaType.APPLICATION_JSON_VALUE);
				response.setCharacterEncoding(StandardCharsets.UTF_8.name());
				response.getWriter().write(reply.toJSONString());
				return false;
			}
		}
		return true;
	}
}
