package com.renrilin.xml.annotation;

import com.renrilin.xml.IXmlTransformer;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the transformer that writes and reads the value of a field (see XmlTool.hasCustomTransformer).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface XmlTransformer {

	/**
	 * The transformer class; it needs a public no-argument constructor.
	 */
	Class<? extends IXmlTransformer> value();
}
