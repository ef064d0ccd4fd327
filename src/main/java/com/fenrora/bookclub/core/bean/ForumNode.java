/*
 * Holds the fields of one forum node, which BookClubBean.parse fills, and toString prints all
 * four.
 */
package com.fenrora.bookclub.core.bean;

public class ForumNode{
	public int id;
	public String name;
	public String icon;
	public String describe;

	@Override
	public String toString() {
		return "ForumNode [id=" + id + ", name=" + name + ", icon=" + icon
				+ ", describe=" + describe + "]";
	}
	
}
