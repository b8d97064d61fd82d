/*
 * Wraps a single value as an Option, holding it in a final field set once by the constructor and
 * returned unchanged by get. Equality and hashing depend only on the wrapped value, and a null
 * value is accepted.
 */
package com.renrilin.utils.option;

import java.io.Serializable;

public class Some<T> implements Option<T>, Serializable {
    
    private static final long serialVersionUID = -8510150423946965378L;
    
    private final T value;
    
    public Some(T value) {
        this.value = value;
    }
    
    public T get() {
        return value;
    }

    @Override
    public String toString() {
        return "Option type Some [value=" + value + "]";
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = (prime * result) + ((value == null) ? 0 : value.hashCode());
        return result;
    }

    @SuppressWarnings("rawtypes")
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires the exact same class, so a subclass of Some never equals a Some holding the
        // same value.
        if (getClass() != obj.getClass()) {
            return false;
        }
        Some other = (Some) obj;
        if (value == null) {
            if (other.value != null) {
                return false;
            }
        } else if (!value.equals(other.value)) {
            return false;
        }
        return true;
    }
}
