/*
 * Base result for background tasks: an optional exception plus a Bundle of extra values that is
 * never null.
 */
package com.alvotro.torba.tasks.result;

import android.os.Bundle;

public class TaskResult {

    private Exception ex;
    /**
     * Created here, so getData() never returns null even when no data was passed.
     */
    private Bundle data = new Bundle();

    public TaskResult(Exception ex) {
        this(ex, null);
    }

    public TaskResult(Exception ex, Bundle data) {
        this.ex = ex;
        setData(data);
    }

    /**
     * A null argument is ignored and the current contents are kept; otherwise the old entries are
     * replaced by the given ones.
     */
    public void setData(Bundle data) {
        if (data == null) return;
        this.data.clear();
        this.data.putAll(data);
    }

    public Bundle getData() {
        return data;
    }

    public Exception getException() {
        return ex;
    }

    /**
     * An error exists only when an exception was supplied.
     */
    public boolean isError() {
        return ex != null;
    }

}
