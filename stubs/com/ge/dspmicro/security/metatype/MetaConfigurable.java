/*
 * STAND-IN: the metatype helper of another product, which can't be had here. It hands on to bnd's
 * Configurable, which reads the properties through the Meta annotations of the interface.
 */
package com.ge.dspmicro.security.metatype;

import java.util.Dictionary;

import aQute.bnd.annotation.metatype.Configurable;

/**
 * Creates typed views of configuration properties.
 */
public class MetaConfigurable {

	/**
	 * @param c the configuration interface, annotated with Meta.OCD and Meta.AD
	 * @param properties the configuration properties
	 * @param flag an option of the original call whose meaning is not known here; it is ignored
	 * @return a proxy of c that reads its values from the properties
	 */
	public static <T> T createConfigurable(Class<T> c, Dictionary<?, ?> properties, boolean flag) {
		return Configurable.createConfigurable(c, properties);
	}
}
