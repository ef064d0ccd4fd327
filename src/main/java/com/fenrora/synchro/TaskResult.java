package com.fenrora.synchro;

/**
 * Holds a name, a message and an id. The id stays 0 when a constructor does not take one.
 */
public class TaskResult {
    String name;
    long id;

    public TaskResult(String msg) {
        name = msg;
    }
    
    public TaskResult(long id) {
        this.id = id;
    }
    
    public TaskResult(long id,String name) {
        this.id = id;
        this.name = name;
    }
    
    /**
     * The argument order is name first, then msg, the reverse of the field assignments below.
     */
    public TaskResult(String name,String msg) {
        this.msg = msg;
        this.name = name;
    }
    
    

    /**
     * @return the id
     */
    public long getId() {
        return id;
    }

    /**
     * @param msg the msg to set
     */
    public void setMsg(String msg) {
        this.msg = msg;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the msg
     */
    public String getMsg() {
        return msg;
    }

    String msg;

    @Override
    public String toString() {
        return "TaskResult [id=" + id + ", msg=" + msg + ", name=" + name + "]";
    }
}
