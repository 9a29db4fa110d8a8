/*
 * Enforces RequiresPermission: around each annotated method it binds the call's arguments as SpEL
 * variables, then evaluates each annotation's user and scope expressions and asks
 * PermissionManagerClient for a decision. The method runs only after every check passes. A denial
 * throws AccessDeniedException, and a user id that cannot be resolved throws
 * IllegalArgumentException.
 */
package de.ixnelix.pmg.api.aspect;

import de.ixnelix.pmg.api.PermissionManagerClient;
import de.ixnelix.pmg.api.annotation.RequiresPermission;
import de.ixnelix.pmg.api.model.access.request.CheckAccessRequest;
import de.ixnelix.pmg.api.model.access.response.PermittedResponse;
import de.ixnelix.pmg.exception.AccessDeniedException;

import java.lang.reflect.Method;

import lombok.RequiredArgsConstructor;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.context.ApplicationContext;
import org.springframework.context.expression.BeanFactoryResolver;
import org.springframework.core.DefaultParameterNameDiscoverer;
import org.springframework.core.ParameterNameDiscoverer;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.stereotype.Component;

@Aspect
@Component
@RequiredArgsConstructor
public class PermissionCheckAspect {

  private final PermissionManagerClient permissionManagerClient;

  private final ApplicationContext applicationContext;
  private final ExpressionParser parser = new SpelExpressionParser();
  private final ParameterNameDiscoverer parameterNameDiscoverer = new DefaultParameterNameDiscoverer();

  // A repeated RequiresPermission is compiled into the RequiresPermissions container.
  @Around("@annotation(de.ixnelix.pmg.api.annotation.RequiresPermission)"
    + " || @annotation(de.ixnelix.pmg.api.annotation.RequiresPermissions)")
  public Object checkPermission(ProceedingJoinPoint joinPoint) throws Throwable {
    MethodSignature signature = (MethodSignature) joinPoint.getSignature();
    Method method = signature.getMethod();

    // A new context for each call keeps one call's arguments out of another call's expressions;
    // the bean resolver lets expressions such as @securityService.getCurrentUserId() look up
    // beans.
    var context = new StandardEvaluationContext();
    context.setBeanResolver(new BeanFactoryResolver(applicationContext));

    // Bind method parameters to context
    String[] parameterNames = parameterNameDiscoverer.getParameterNames(method);
    // Names are null when the class lacks parameter metadata; then no variables are bound, and an
    // expression such as #docId evaluates to null.
    if (parameterNames != null) {
      Object[] args = joinPoint.getArgs();
      for (int i = 0; i < parameterNames.length; i++) {
        context.setVariable(parameterNames[i], args[i]);
      }
    }

    // Every annotation is checked in order, and the first denial throws before the method runs.
    for (RequiresPermission annotation : method.getAnnotationsByType(RequiresPermission.class)) {
      // resolve userId
      String userId = resolveUserId(context, annotation);

      // resolve scope
      String scope = annotation.scope().isEmpty()
        ? ""
        : parser.parseExpression(annotation.scope()).getValue(context, String.class);

      // build request
      CheckAccessRequest request = new CheckAccessRequest();
      // A non-empty scope is parsed as SpEL, so a fixed value needs quotes ('global'); for
      // example, scope "#docId" on read(String docId) called with "42" sends "42". Scope errors
      // propagate as they are.
      request.setDomain(annotation.domain());
      request.setPermission(annotation.permission());
      request.setUserId(userId);
      request.setScope(scope);

      // Each annotation costs one remote call, and a failing call throws out of the advice before
      // the method runs.
      PermittedResponse response = permissionManagerClient.checkAccess(request);
      if (!response.isPermitted()) {
        throw new AccessDeniedException(
          "Access denied",
          userId,
          annotation.domain(),
          annotation.permission(),
          scope
        );
      }
    }

    return joinPoint.proceed();
  }

  /**
   * Evaluation errors and a null result both end in the same IllegalArgumentException, with no
   * underlying exception attached.
   */
  private String resolveUserId(EvaluationContext context, RequiresPermission annotation) {
    try {
      String userId = parser.parseExpression(annotation.userIdExpression())
        .getValue(context, String.class);
      if (userId != null) return userId;
    } catch (Exception ignored) {}

    throw new IllegalArgumentException("Could not resolve userId");
  }
}
