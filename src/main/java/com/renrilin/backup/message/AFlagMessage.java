package com.renrilin.backup.message;

/**
 * Base of the backup messages that carry one flag; the wire form is that flag as one byte.
 */
public abstract class AFlagMessage extends ABackupMessage {

    private static final long serialVersionUID = 1L;

    private boolean flag;

    protected AFlagMessage() {
    }

    protected AFlagMessage(boolean flag) {
        this.flag = flag;
    }

    protected boolean isFlag() {
        return flag;
    }

    @Override
    public void fromBytes(byte[] bytes) {
        flag = com.renrilin.io.Byte.toBoolean(bytes[0]);
    }

    @Override
    public byte[] toBytes() {
        return new byte[] { com.renrilin.io.Byte.fromBoolean(flag) };
    }

    @Override
    public int length() {
        return 1;
    }

    @Override
    public String toString() {
        return super.toString() + "flag=" + flag;
    }
}
