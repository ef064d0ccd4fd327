/*
 * Holds one comment on a note with its user, text, id, time and order; sorting puts older comments
 * first.
 */
package com.fenrora.reader.booknote.bean;

import com.fenrora.adisk.bean.User;

public class CommentOnNote implements Comparable<CommentOnNote>{
	
	public User user;
	
	public String content;
	
	public String id;
	
	public long postTime;
	
	public int order;

	@Override
	public int compareTo(CommentOnNote another) {
		return Long.compare(this.postTime, another.postTime);
	}


}
