package de.ixnelix.pmg.config;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * The permission-manager properties of the host application. PermissionManagerSdkConfiguration
 * enables it; it is not a component, so the scan of de.ixnelix does not register it twice.
 */
@Data
@ConfigurationProperties(prefix = "permission-manager")
public class PermissionManagerAuthConfiguration {

    /**
     * Base URL of the permission manager service, also read by PermissionManagerClient.
     */
    private String url;

}
