package de.ixnelix.common.annotations;

import de.ixnelix.common.config.PermissionManagerSdkConfiguration;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * Put on a configuration class to import the SDK configuration, which scans and registers the
 * beans under de.ixnelix.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Import(PermissionManagerSdkConfiguration.class)
public @interface EnablePermissionManager {
}
