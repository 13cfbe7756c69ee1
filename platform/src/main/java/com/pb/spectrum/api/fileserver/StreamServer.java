package com.pb.spectrum.api.fileserver;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a FileServer bean that serves the URL scheme given as its name. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface StreamServer {
	/** The URL scheme served, such as file or ftp. */
	String name();

	/** Key of the display label. */
	String label() default "";

	/** True for servers that users do not configure themselves. */
	boolean isInternal() default false;
}
