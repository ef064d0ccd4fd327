package com.fenrora.reader.bean;

/** 发音人，由语音服务的 "tts" 参数列表解析而来 */
public class SpeakerBean {
	/** 发音人名称 */
	private String name;
	/** "1" 表示当前选中的发音人 */
	private String selected;

	public String getName() {
		return name;
	}

	public String getSelected() {
		return selected;
	}
}
