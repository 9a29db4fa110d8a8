/*
 * Holds the scope names a permitted-scopes query answers with, in order.
 */
package de.ixnelix.pmg.api.model.access.response;

import java.util.List;

import lombok.Data;

@Data
public class ListPermittedScopesResponse {

    private List<String> scopes;

}
