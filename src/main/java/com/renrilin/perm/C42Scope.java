package com.renrilin.perm;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The scope of a permission group. Runtime retention lets LangUtils.getScope read it from the
 * permission enums; an enum without it has the scope BOTH.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface C42Scope {

    public enum Scope {
        BOTH,
    }

    public Scope value();
}
