package cn.tormedex.sdk;

/**
 * 书城界面回调，由宿主实现
 */
public interface AkListenerBookStore {

    /**
     * @param op   位组合：1 加入书架，2 打开阅读
     * @param book 图书
     */
    void onSetBook(int op, AkBookInfo book);

    /**
     * @return 图书在宿主中的状态
     */
    int getBookStatus(String bookid);
}
