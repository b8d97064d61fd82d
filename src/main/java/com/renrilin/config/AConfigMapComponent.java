package com.renrilin.config;

/**
 * A component stored in a ConfigMap under its id. Besides the lock and publish flags of
 * AConfigComponent it carries a removed flag that a config update may set.
 */
public abstract class AConfigMapComponent<K> extends AConfigComponent {
	private static final long serialVersionUID = -2739526370781745312L;

	private boolean removed;

	public abstract K getId();

	public abstract void setId( K id );

	public boolean isRemoved() {
		return removed;
	}

	public void setRemoved( boolean removed ) {
		this.removed = removed;
	}

	/**
	 * The bracket is left open for subclasses to append fields and close it.
	 */
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append( getClass().getSimpleName() ).append( "@" ).append( hashCode() ).append( "[ " );
		buffer.append( "id=" ).append( getId() );
		buffer.append( ", locked=" ).append( isLocked() );
		if( isPublish() ) {
			buffer.append( ", publish=" ).append( isPublish() );
		}
		if( removed ) {
			buffer.append( ", removed=" ).append( removed );
		}
		return buffer.toString();
	}
}
