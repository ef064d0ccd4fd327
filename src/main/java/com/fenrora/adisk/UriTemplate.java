package com.fenrora.adisk;

import com.fenrora.adisk.bean.ADisk;

import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A server address with {name} variables, such as an avatar "http://host/a/7?s={size}".
 */
public class UriTemplate {

	private static final Pattern VARIABLE = Pattern.compile("\\{([^{}]+)\\}");

	private final String template;

	public UriTemplate(String template) {
		this.template = template == null ? "" : template;
	}

	/**
	 * Replaces each {name} with its value; a variable with no value is left out.
	 */
	public String expand(Map<String, String> values) {
		if (values == null) {
			values = Collections.emptyMap();
		}
		Matcher m = VARIABLE.matcher(template);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String value = values.get(m.group(1));
			m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? "" : value));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/** Fills the size variable of an image address with ADisk.IMAGE_SIZE. */
	public static String resolve(String template) {
		return new UriTemplate(template).expand(Collections.singletonMap("size", "" + ADisk.IMAGE_SIZE));
	}
}
