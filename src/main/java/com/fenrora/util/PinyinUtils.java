/*
 * Converts Chinese text to toneless pinyin with pinyin4j and returns it upper case. The two
 * methods differ only in the separator placed between syllables.
 */
package com.fenrora.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class PinyinUtils {


	/**
	 * 汉字转拼音
	 */
	public static String toPinyin(String str) {
		/*
		 * 设置汉字拼音输出的格式 HanyuPinyinOutputFormat这个类主要设置生成的拼音写法(大小写、音标方式等
		 */
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		// Asks for lower case without tone marks, then upper-cases the whole result on return.
		// Example: "中国" becomes "ZHONGGUO".
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		String pinyin = "";
		try {
			// 调用这个类的方法toHanyuPinyinString将输入的汉字转换成拼音
			pinyin = PinyinHelper.toHanyuPinyinString(str, format, "");
		} catch (BadHanyuPinyinOutputFormatCombination e) {

			e.printStackTrace();
		}
		// If the format combination is rejected, the empty initial value is upper-cased and
		// returned.
		return pinyin.toUpperCase();
	}

	/**
	 * 汉字转拼音
	 */
	public static String toPinyinWithSeparator(String str, String separator) {
		/*
		 * 设置汉字拼音输出的格式 HanyuPinyinOutputFormat这个类主要设置生成的拼音写法(大小写、音标方式等
		 */
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		String pinyin = "";
		try {
			// 调用这个类的方法toHanyuPinyinString将输入的汉字转换成拼音
			pinyin = PinyinHelper.toHanyuPinyinString(str, format, separator);
		} catch (BadHanyuPinyinOutputFormatCombination e) {

			e.printStackTrace();
		}
		// Same handling as toPinyin; str must not be null.
		return pinyin.toUpperCase();
	}

}
