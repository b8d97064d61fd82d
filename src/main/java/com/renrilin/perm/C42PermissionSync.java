/*
 * Runtime-visible type annotation giving a permission enum's sync destination, FULL unless set,
 * and a substitution string that is empty unless set.
 */
package com.renrilin.perm;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface C42PermissionSync {

    public enum Destination {
        FULL, LIMITED,
    }

    public Destination value() default Destination.FULL;

    public String substitution() default "";
}
