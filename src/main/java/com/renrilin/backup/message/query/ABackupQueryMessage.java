/*
 * Base for query messages. The constructors taking a query put it at slot 0, and subclasses append
 * their own values from slot 1 on, either through the two-value constructor or by passing a full
 * array.
 */
package com.renrilin.backup.message.query;

import com.renrilin.backup.message.IBackupMessage;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.messaging.IPriorityMessage;
import com.renrilin.messaging.message.ObjectArrayMessage;

public abstract class ABackupQueryMessage extends ObjectArrayMessage implements IBackupMessage, IPriorityMessage {
    private static final long serialVersionUID = 5405010506823638228L;

    private static final int QUERY_INDEX = 0;

    public ABackupQueryMessage() {
    }

    /**
     * Callers passing a raw array must put the BackupQueryData first, or the cast in
     * getBackupQueryData fails.
     */
    protected ABackupQueryMessage(Object[] data) {
        super(data);
    }

    public ABackupQueryMessage(BackupQueryData query) {
        super(new Object[] { query });
    }

    protected ABackupQueryMessage(BackupQueryData query, Object data) {
        super(new Object[] { query, data });
    }

    public BackupQueryData getBackupQueryData() {
        return (BackupQueryData)super.get(QUERY_INDEX);
    }
}
