/*
 * Callback for removing one reading-history record, given as ReaderHistoryBean.
 */
package com.fenrora.api;

import com.fenrora.reader.bean.ReaderHistoryBean;

public interface Deletable {
	void delete(ReaderHistoryBean holder);
}
