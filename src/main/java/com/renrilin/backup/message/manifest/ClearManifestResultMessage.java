package com.renrilin.backup.message.manifest;

import com.renrilin.backup.message.AFlagMessage;
import com.renrilin.backup.message.IBackupServerMessage;

/**
 * Whether the server cleared the archive; the wire form is one flag byte.
 */
public final class ClearManifestResultMessage extends AFlagMessage implements IBackupServerMessage {

    private static final long serialVersionUID = -3745806447289009069L;

    public ClearManifestResultMessage() {
    }

    public ClearManifestResultMessage(boolean ok) {
        super(ok);
    }

    public boolean isOk() {
        return isFlag();
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
