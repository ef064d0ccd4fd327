package com.fenrora.reader.epub;

import android.graphics.Canvas;

/**
 * Directions are -1 for previous, 1 for next and 99 for last, matching draw(). Both
 * implementations report progress on a 0 to 10000 scale.
 */
public interface Page {
    public static final boolean DEBUG = false;

	/**
	 * 页面的绘制工作<br/>
	 * moving: -1 绘制上一页, 1 绘制下一页, 99 绘制最后一页, 其他值绘制当前页
	 * @param canvas the canvas of this page
	 * @param moving 
	 */
    void draw(Canvas canvas, int moving);

	/**
	 * 判断是否已到页面的头部
	 * 
	 * @return 是否已到页面的头部
	 */
    boolean isAtStart();

	/**
	 * 判断是否可以向上或向下移动一页
	 * 
	 * @param direction the new move direction
	 * @return true: 可以向上或向下移动一页<br/>false: 已到头或者已到尾
	 */
    boolean canMove(int direction);

	/**
	 * 向上或向下移动一页
	 * 
	 * @param direction the new move direction
	 */
    void move(int direction);

	/**
	 * 判断是否已达页尾
	 * 
	 * @return true: 已达页尾<br/>
	 *         false: 未达页尾
	 */
    boolean isAtEnd();

	/**
	 * 释放资源
	 */
    void release();

	/**
	 * 寻址到某一偏移量，一般用于章节间的跳转
	 * @param offset 偏移量
	 */
    void seekTo(int offset);

	/**
	 * 取值偏移量
	 * @return 实际偏移量
	 */
    int getOffset();

	/**
	 * 获取当前位置处于整本书的百分比
	 * @return the progress
	 */
    int getProgress();

}
