/*
 * Fields of one access check: user, domain, permission and scope.
 */
package de.ixnelix.pmg.api.model.access.request;

import lombok.Data;

@Data
public class CheckAccessRequest {

    private String userId;
    private String domain;
    private String permission;
    private String scope;

}
