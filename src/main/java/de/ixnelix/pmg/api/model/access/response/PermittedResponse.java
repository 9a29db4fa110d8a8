/*
 * Response to the access check; the aspect reads only permitted.
 */
package de.ixnelix.pmg.api.model.access.response;

import lombok.Data;

@Data
public class PermittedResponse {

    private boolean permitted;

}
