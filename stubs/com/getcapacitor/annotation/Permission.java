// Stand-in for Capacitor's @Permission (the host's Android runtime cannot be built here).
package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** One alias and the Android permissions it stands for. */
@Retention(RetentionPolicy.RUNTIME)
public @interface Permission {
    String alias();
    String[] strings();
}
