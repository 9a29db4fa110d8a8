/*
 * Java uses this container when RequiresPermission is repeated on a method, and the aspect's
 * pointcut matches it too.
 */
package de.ixnelix.pmg.api.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface RequiresPermissions {
  
  RequiresPermission[] value();
  
}
