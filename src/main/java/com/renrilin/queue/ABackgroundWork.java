/*
 * Base type for one unit of background work. Subclasses supply its validity, priority, id and the
 * work itself. The queue stamps the enqueue time, which orders items of equal priority.
 */
package com.renrilin.queue;

public abstract class ABackgroundWork {
    private long enqueueTimestamp;    
    private final String workName;
    
    public ABackgroundWork() {
        this(null);
    }    
    
    public ABackgroundWork(String workName) {
        // A null name falls back to the runtime subclass's simple class name, so both constructors
        // leave workName non-null.
        this.workName = workName == null ? getClass().getSimpleName() : workName;
    }
    
    public String getWorkName() {
        return workName;
    }
    
    public long getEnqueueTimestamp() {
        return enqueueTimestamp;
    }
    
    public void setEnqueueTimestamp(long enqueueTimestamp) {
        this.enqueueTimestamp = enqueueTimestamp;
    }
    
    public abstract boolean isValid();
    
    public abstract int getPriority();
    
    public abstract void performWork();
    
    public abstract String getId();
    
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(hashCode()).append("[ ");
        buffer.append("workName = ").append(getWorkName());
        buffer.append(", enqueueTimestamp = ").append(getEnqueueTimestamp());
        buffer.append(", priority = ").append(getPriority());
        buffer.append("]");
        return buffer.toString();
    }
}
