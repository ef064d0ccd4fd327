// Translation of the program-server stand-in (the reader's translate call): word by word over a small English-Chinese glossary; words it does not know stay as they are.
package com.fenrora.stub;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Glossary {
	private Glossary() {}

	private static final Map<String, String> EN_ZH = new LinkedHashMap<>();
	private static final Map<String, String> ZH_EN = new LinkedHashMap<>();

	static {
		String pairs = "hello=你好,world=世界,book=书,books=书,read=读,reading=阅读,reader=读者,love=爱,time=时间,day=天,night=夜晚,"
				+ "morning=早晨,life=生活,man=男人,woman=女人,child=孩子,friend=朋友,friends=朋友,home=家,house=房子,city=城市,"
				+ "water=水,fire=火,sun=太阳,moon=月亮,star=星星,sky=天空,sea=大海,mountain=山,river=河,tree=树,flower=花,"
				+ "rain=雨,snow=雪,wind=风,heart=心,dream=梦,story=故事,word=词,words=词语,page=页,chapter=章节,note=笔记,"
				+ "good=好,bad=坏,big=大,small=小,new=新,old=旧,happy=快乐,sad=悲伤,beautiful=美丽,long=长,short=短,"
				+ "i=我,you=你,he=他,she=她,we=我们,they=他们,is=是,am=是,are=是,was=是,and=和,or=或,not=不,"
				+ "the=,a=一个,an=一个,of=的,in=在,on=在,to=到,with=和,go=去,come=来,see=看见,know=知道,think=想,"
				+ "say=说,write=写,eat=吃,drink=喝,sleep=睡觉,walk=走,run=跑,open=打开,close=关闭,thank=谢谢,thanks=谢谢,"
				+ "yes=是的,no=不,people=人们,school=学校,teacher=老师,student=学生,cat=猫,dog=狗,bird=鸟,light=光";
		for (String p : pairs.split(",")) {
			int eq = p.indexOf('=');
			String en = p.substring(0, eq), zh = p.substring(eq + 1);
			EN_ZH.put(en, zh);
			if (!zh.isEmpty() && !ZH_EN.containsKey(zh)) {
				ZH_EN.put(zh, en);
			}
		}
	}

	private static final Pattern WORD = Pattern.compile("[A-Za-z]+");

	static String translate(String text) {
		boolean chinese = false;
		for (char c : text.toCharArray()) {
			if (Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN) {
				chinese = true;
				break;
			}
		}
		return chinese ? toEnglish(text) : toChinese(text);
	}

	private static String toChinese(String text) {
		StringBuilder out = new StringBuilder();
		Matcher m = WORD.matcher(text);
		int last = 0;
		while (m.find()) {
			out.append(text, last, m.start()).append(lookup(m.group()));
			last = m.end();
		}
		out.append(text.substring(last));
		return out.toString().replaceAll("(?<=[\\u4e00-\\u9fff]) +(?=[\\u4e00-\\u9fff])", "").trim();
	}

	private static String lookup(String word) {
		String zh = EN_ZH.get(word.toLowerCase(Locale.ROOT));
		if (zh == null && word.toLowerCase(Locale.ROOT).endsWith("s")) {
			zh = EN_ZH.get(word.toLowerCase(Locale.ROOT).substring(0, word.length() - 1));
		}
		return zh == null ? word : zh;
	}

	private static String toEnglish(String text) {
		StringBuilder out = new StringBuilder();
		int i = 0;
		while (i < text.length()) {
			String hit = null;
			for (int len = Math.min(4, text.length() - i); len > 0 && hit == null; len--) {
				String en = ZH_EN.get(text.substring(i, i + len));
				if (en != null) {
					hit = en;
					i += len;
				}
			}
			if (hit != null) {
				if (out.length() > 0 && out.charAt(out.length() - 1) != ' ') out.append(' ');
				out.append(hit).append(' ');
			} else {
				out.append(text.charAt(i++));
			}
		}
		String en = out.toString().replaceAll(" +", " ").trim();
		return en.isEmpty() ? en : Character.toUpperCase(en.charAt(0)) + en.substring(1);
	}
}
