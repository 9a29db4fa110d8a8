package de.ixnelix.pmg.api.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The aspect reads this annotation with getAnnotationsByType, so it also checks each one of a
 * repeated annotation, which the method carries in the RequiresPermissions container.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Repeatable(RequiresPermissions.class)
public @interface RequiresPermission {
  
  String domain();
  
  String permission();
  
  /**
   * An empty scope is sent as an empty string without being evaluated. Any other value is parsed
   * as a SpEL expression.
   */
  String scope() default "";

  /**
   * The leading @ resolves a bean named securityService, which the host application must define.
   */
  String userIdExpression() default "@securityService.getCurrentUserId()";
}
