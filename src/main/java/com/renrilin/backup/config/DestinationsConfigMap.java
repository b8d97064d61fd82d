/*
 * Holds a backup set's destinations keyed by guid, with a lock check that also looks at each
 * entry.
 */
package com.renrilin.backup.config;

import com.renrilin.config.ConfigMap;

public class DestinationsConfigMap  extends ConfigMap<Long, DestinationConfig>  {

    private static final long serialVersionUID = -3121768140996788384L;

    public boolean isLocked(int availableDestinations) {
        // When the map itself is unlocked, it counts as locked only if every entry is locked and
        // the entry count equals availableDestinations. For example, 3 locked entries give true
        // with 3 available and false with 4 available, and a null entry gives false.
        if (!isLocked()) {
            for (DestinationConfig dc : values()) {
                if (dc == null || !dc.isLocked()) {
                    return false;
                }
            }

            return availableDestinations == size();
           
        }
        return true;
    }
}
