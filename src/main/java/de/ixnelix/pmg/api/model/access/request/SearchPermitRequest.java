/*
 * Selects permits by user and scope; Permission names each domain found.
 */
package de.ixnelix.pmg.api.model.access.request;

import lombok.Data;

@Data
public class SearchPermitRequest {

    private String userId;
    private String scope;

}
