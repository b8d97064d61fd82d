package com.renrilin.backup.message.manifest;

import com.renrilin.backup.message.ABackupMessage;
import com.renrilin.backup.message.IBackupServerMessage;

/**
 * Whether the server cleared the archive; the wire form is one flag byte.
 */
public final class ClearManifestResultMessage extends ABackupMessage implements IBackupServerMessage {

    private static final long serialVersionUID = -3745806447289009069L;

    private boolean ok;

    public ClearManifestResultMessage() {
    }

    public ClearManifestResultMessage(boolean ok) {
        this.ok = ok;
    }

    public boolean isOk() {
        return ok;
    }

    @Override
    public void fromBytes(byte[] bytes) {
        ok = com.renrilin.io.Byte.toBoolean(bytes[0]);
    }

    @Override
    public byte[] toBytes() {
        return new byte[] { com.renrilin.io.Byte.fromBoolean(ok) };
    }

    @Override
    public int length() {
        return 1;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return super.toString() + "ok=" + ok;
    }
}
