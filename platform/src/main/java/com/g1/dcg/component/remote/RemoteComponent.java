package com.g1.dcg.component.remote;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a component class whose instances run in a separate JVM of their module. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Inherited
public @interface RemoteComponent {
	/** The component's name. */
	String name();

	/** The module whose JVM settings and libraries the component uses. */
	String module();

	/** Whether one instance may serve several callers at once. */
	boolean threadsafe() default false;
}
