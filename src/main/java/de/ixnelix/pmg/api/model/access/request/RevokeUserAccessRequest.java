/*
 * Carries only a user id; Lombok's @Data adds accessors and equality.
 */
package de.ixnelix.pmg.api.model.access.request;

import lombok.Data;

@Data
public class RevokeUserAccessRequest {

    private String userId;

}
