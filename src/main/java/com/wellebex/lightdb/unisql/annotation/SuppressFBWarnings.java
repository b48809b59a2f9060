package com.wellebex.lightdb.unisql.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Names the static-analysis warnings that a class knowingly accepts.
 */
@Retention(RetentionPolicy.CLASS)
public @interface SuppressFBWarnings {
    /**
     * These names are kept in class files but are not readable through reflection at runtime.
     */
    String[] value() default {};
}
