package com.renrilin.config;

import com.renrilin.logging.Logger;
import com.renrilin.utils.LangUtils;

import java.io.Serializable;

/**
 * <p>
 * Super type of classes that just have a value like a scalar, but need more functionality like valueChange events.
 * 
 * 
 * @param <T>
 */
public class ConfigItem<T extends Serializable> extends AConfigItem {
	private static final long serialVersionUID = 7815599736060122378L;
	private static final Logger log = Logger.getLogger( ConfigItem.class.getName() );

	private T value;

	public ConfigItem() {
	}

	public ConfigItem( T value ) {
		this.value = value;
	}

	/**
	 * Compares {@link #getValue()}s if both are ConfigItems.
	 */
	public boolean equals( Object obj ) {
		// Only values are compared; the locked and publish flags are ignored.
		boolean equals;
		if( obj instanceof ConfigItem ) {
			ConfigItem them = (ConfigItem)obj;
			equals = LangUtils.equals( getValue(), them.getValue() );
		} else {
			equals = super.equals( obj );
		}
		return equals;
	}

	/**
	 * Hashes {@link #getValue()}, consistent with {@link #equals(Object)}.
	 */
	@Override
	public int hashCode() {
		T v = getValue();
		return ( v == null ) ? 0 : v.hashCode();
	}

	/**
	 * Gets the value.
	 * 
	 * @return <T> value
	 */
	public T getValue() {
		return value;
	}

	/**
	 * Sets the value. Does nothing if the value is unchanged or the ConfigItem is locked.
	 * 
	 * @param value
	 */
	public ConfigItem<T> setValue( T value ) {
		// Setting null over null is a no-op. A locked item logs a warning and keeps its value even
		// if the value is unchanged. Events fire only on a real change, after the field is
		// updated, so listeners see the new value.
		T v = value;

		if( ( v != null ) || ( this.value != null ) ) {
			if( !isLocked() ) {
				if( ( ( this.value == null ) && ( v != null ) ) || ( ( v == null ) && ( this.value != null ) )
						|| !this.value.equals( v ) ) {
					this.value = v;
					publishChangeEvents();
				}
			} else {
				log.warn( "ConfigItem is locked. " + this + ", value=" + v );
			}
		}
		return this;
	}

	public boolean hasValue() {
		return this.value != null;
	}

	/**
	 * Narrows the return type so calls can be chained.
	 */
	public ConfigItem<T> setLocked( boolean locked ) {
		return (ConfigItem<T>)super.setLocked( locked );
	}

	public ConfigItem<T> setPublish( boolean publish ) {
		return (ConfigItem<T>)super.setPublish( publish );
	}

	@Override
	public String toString() {
		// Returns "null" when no value is set.
		return "" + value;
	}

	@Override
	public String toStringDebug() {
		StringBuilder sb = new StringBuilder();
		sb.append( super.toStringDebug() );
		sb.append( ", value = " ).append( value );
		sb.append( "]" );
		return sb.toString();
	}
}
