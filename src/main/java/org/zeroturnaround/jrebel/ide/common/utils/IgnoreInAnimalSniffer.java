package org.zeroturnaround.jrebel.ide.common.utils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks a class that uses APIs newer than the oldest Java the client supports. */
@Retention(RetentionPolicy.CLASS)
public @interface IgnoreInAnimalSniffer {
}
