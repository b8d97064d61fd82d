/*
 * Pairs one layout resource id with a list of menu resource ids, both fixed once constructed.
 */
package com.renrilin.crashplan.android.ui;

import java.util.List;

public class CPResInfo {

    public final Integer layoutResId;
    public final List<Integer> menuResIds;

    public CPResInfo(Integer layoutResId, List<Integer> menuResIds){
        this.layoutResId = layoutResId;
        // The list is stored as passed, without a copy, so the caller's later changes show
        // through.
        this.menuResIds = menuResIds;

    }
}
