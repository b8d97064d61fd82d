package com.renrilin.config.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field to be used for splitting multiple peer settings
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ConfigCollectionId {

	/**
	 * ID used to split parent/child lists.
	 * If parent is included this MUST be the name of a parent and the field it is on MUST be on a child object.
	 * If parent is not included this MUST be the name of a peer and the field it is on follows the registerCollectionId()
	 * methodology
	 */
	String id();

	/**
	 * if includeParent is included will be looked only against the node name, ie nodeId = NODE.registerChild_1 will be
	 * matched with id = NODE
	 * If no split is possible each element will be split independently
	 */
	String alternativeItemId() default "";

	/**
	 * The ID name of the Node children that will fill the fields
	 */
	String childId();
}
