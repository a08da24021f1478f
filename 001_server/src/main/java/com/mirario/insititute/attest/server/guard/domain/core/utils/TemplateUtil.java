package com.mirario.insititute.attest.server.guard.domain.core.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.commons.lang3.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TemplateUtil {
	private static final Logger log = LoggerFactory.getLogger(TemplateUtil.class);
	
	/**
	 * 替换模板中的相关标志
	 * @param template 如：{name}：您正在找回密码，须验证身份，验证码{code}，有效期5分钟，请尽快完成验证。
	 * @param tplParams 对应的kay-value如：name=demo code=1234
	 * @return 最终的文本，如：demo：您正在找回密码，须验证身份，验证码1234，有效期5分钟，请尽快完成验证。
	 */
	public static String replaceParams(String template, Map<String, String> tplParams) {
		
		log.debug("template is [{}]", template);
		
		String text = template;
		for(String key : tplParams.keySet()) {
			// Each key is placed into a regex unescaped; each value is taken literally, a null one
			// as empty text. Placeholders with no matching key are left as they are; tplParams must
			// not be null.
			text = text.replaceAll("\\{"+key+"\\}", Matcher.quoteReplacement(StringUtils.defaultString(tplParams.get(key))));
		}
		
		log.debug("text is [{}]", text);
		
		return text;
	}
	
	public static void main(String[] args) {
		
		String  template = "{name}：您正在找回密码，须验证身份，验证码{code}，有效期5分钟，请尽快完成验证。";
		Map<String, String> tplParams = new HashMap<String, String>();
		tplParams.put("name", "smartadmin");
		tplParams.put("code", "123456");
		
		String text = replaceParams(template, tplParams);
		
		System.out.println(text);
		
	}
}
