package de.ixnelix.pmg.api.model.integration;

import lombok.Builder;
import lombok.extern.jackson.Jacksonized;

public class RoleIntegration extends Integration<RoleIntegration.Data> {

  @Builder
  @Jacksonized
  public RoleIntegration(String id, Action action, Data data) {
    super(id, Entity.role, action, data);
  }

  @lombok.Data
  @Builder
  @Jacksonized
  public static class Data {

    private String domain;
    private String name;
    /**
     * Set on update only: the name the role has before it is renamed to name.
     */
    private String oldName;
    private String description;

  }

}
