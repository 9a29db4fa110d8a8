/*
 * Carries one user's Permit list, one per domain, for one scope.
 */
package de.ixnelix.pmg.api.model.access.request;

import java.util.List;

import lombok.Data;

@Data
public class PermitRequest {

    private String userId;
    private String scope;
    private List<Permit> permits;

}
