package com.renrilin.backup;

import com.renrilin.crashplan.android.model.SecurityKeyType;

/**
 * The secret a request carries to reach an archive's data key: the private password
 * (PrivatePassword) or the Base64 custom key (CustomKey).
 */
public class DataKeyInfo {

    private final SecurityKeyType type;
    private final String info;

    public DataKeyInfo(SecurityKeyType type, String info) {
        this.type = type;
        this.info = info;
    }

    public SecurityKeyType getType() {
        return type;
    }

    public String getInfo() {
        return info;
    }
}
