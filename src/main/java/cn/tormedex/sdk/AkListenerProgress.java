package cn.tormedex.sdk;

/**
 * sdk插入内置图书，进度回调接口
 */
public interface AkListenerProgress {
	
    /**
     * 进度回调函数
     * @param position 进度
     * @param size 总量
     */
    void progress(int position, int size);

}
