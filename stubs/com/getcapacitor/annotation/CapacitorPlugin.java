// Stand-in for Capacitor's @CapacitorPlugin (the host's Android runtime cannot be built here).
package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Names a plugin for the web UI's calls and lists its permission aliases. */
@Retention(RetentionPolicy.RUNTIME)
public @interface CapacitorPlugin {
    String name();
    Permission[] permissions() default {};
}
