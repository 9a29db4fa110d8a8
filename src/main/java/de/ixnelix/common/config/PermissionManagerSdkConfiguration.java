/*
 * Imported through EnablePermissionManager, it loads the SDK property file, scans de.ixnelix for
 * components and Feign clients, binds the auth properties class, and supplies the HTTP client that
 * Feign sends requests through.
 */
package de.ixnelix.common.config;

import de.ixnelix.pmg.config.PermissionManagerAuthConfiguration;

import feign.Client;
import feign.httpclient.ApacheHttpClient;

import org.apache.http.impl.client.HttpClients;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

/**
 * Configuration for the permission manager SDK.
 */
@Configuration
@PropertySource(value = "classpath:permission-manager-sdk-application.yaml")
@ComponentScan(basePackages = {"de.ixnelix"})
@EnableFeignClients(basePackages = {"de.ixnelix"})
@EnableConfigurationProperties(value = {PermissionManagerAuthConfiguration.class})
public class PermissionManagerSdkConfiguration {

    // Feign's default client uses the JDK HttpURLConnection, which rejects PATCH; the Apache
    // client lets the revoke calls go out.
    @Bean
    public Client feignClient() {
        return new ApacheHttpClient(HttpClients.createDefault());
    }

}
