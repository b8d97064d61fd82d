/*
 * Base for configuration components that hold their settings in public fields and can lock and
 * publish them as a group. Locking walks the public fields by reflection. Config items receive the
 * locked flag, and nested AConfigComponents are locked through their own setLocked, which repeats
 * the walk. Other IConfigComponents are walked directly.
 */
package com.renrilin.config;

import com.renrilin.logging.Logger;

import java.lang.reflect.Field;

public abstract class AConfigComponent implements IConfigComponent {
	private static final long serialVersionUID = 6625747094763560423L;
	private static final Logger log = Logger.getLogger( AConfigComponent.class.getName() );

	private boolean locked;
	private boolean publish;

	public boolean isLocked() {
		return locked;
	}

	/**
	 * Locks this ConfigComponent.
	 * 
	 * @param locked
	 */
	public void setLocked( boolean locked ) {
		this.locked = locked;
		// Only locking cascades; unlocking clears this component's flag and leaves the children
		// locked.
		if( locked ) {
			lockConfigItem( this, locked, false );
		}
	}

	/**
	 * Locks this ConfigComponent.
	 * 
	 * @param locked
	 */
	public void setLocked( boolean locked, boolean publish ) {
		this.locked = locked;
		this.publish = publish;
		// Cascades when either flag is true and passes both down; items below receive only the
		// locked flag.
		if( locked || publish ) {
			lockConfigItem( this, locked, publish );
		}
	}

	private static void lockConfigItem( IConfigComponent comp, boolean locked, boolean publish ) {
		// getFields covers public fields only, including inherited ones. A null field value throws
		// inside the loop, is logged, and the walk goes on with the next field.
		Field[] fields = comp.getClass().getFields();
		for( Field field : fields ) {
			try {
				Class<AConfigItem> c = AConfigItem.class;
				Class<?> cl = field.getType();
				if( c.isAssignableFrom( cl ) ) {
					AConfigItem child = (AConfigItem)field.get( comp );
					child.setLocked( locked );
				} else if( AConfigComponent.class.isAssignableFrom( cl ) ) {
					AConfigComponent child = (AConfigComponent)field.get( comp );
					child.setLocked( locked, publish );
				} else if( IConfigComponent.class.isAssignableFrom( cl ) ) {
					IConfigComponent child = (IConfigComponent)field.get( comp );
					lockConfigItem( child, locked, publish );
				}
			} catch( Exception e ) {
				log.warn( "Unable to lock field={}", field, e );
			}
		}
	}

	public boolean isPublish() {
		return publish;
	}

	public void setPublish( boolean publish ) {
		this.publish = publish;
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append( getClass().getSimpleName() ).append( "@" ).append( hashCode() ).append( "[ " );
		buffer.append( "locked=" ).append( locked );
		if( publish ) {
			buffer.append( ", publish=" ).append( publish );
		}
		buffer.append( " ]" );
		return buffer.toString();
	}
}
