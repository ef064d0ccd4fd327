package com.fenrora.api;

import com.fenrora.reader.bean.ReaderHistoryBean;

/**
 * BookOpener.openHistory calls this for a missing file whose path has none of its special
 * suffixes.
 */
public interface HistoryCallback {

    /**
     * On fetching the history item
     * 
     * @param bean the bean
     */
    void onHistoryItem(ReaderHistoryBean bean);
}
