/*
 * Integration entry with the entity fixed to permission_role_relation. It carries a domain, a role
 * and that role's permission names. Jacksonized builders let Jackson build both classes.
 */
package de.ixnelix.pmg.api.model.integration;

import java.util.List;

import lombok.Builder;
import lombok.extern.jackson.Jacksonized;

public class RolePermissionRelationIntegration extends Integration<RolePermissionRelationIntegration.Data> {

  @Builder
  @Jacksonized
  public RolePermissionRelationIntegration(String id, Action action, Data data) {
    super(id, Entity.permission_role_relation, action, data);
  }

  @lombok.Data
  @Builder
  @Jacksonized
  public static class Data {

    private String domain;
    private String role;
    private List<String> permissions;

  }

}
