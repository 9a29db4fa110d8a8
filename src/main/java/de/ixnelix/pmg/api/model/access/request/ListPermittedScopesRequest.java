/*
 * Asks which scopes give one user a permission in a domain.
 */
package de.ixnelix.pmg.api.model.access.request;

import lombok.Data;

@Data
public class ListPermittedScopesRequest {

    private String userId;
    private String domain;
    private String permission;

}
