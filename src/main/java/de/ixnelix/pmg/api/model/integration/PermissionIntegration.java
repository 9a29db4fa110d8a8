package de.ixnelix.pmg.api.model.integration;

import lombok.Builder;
import lombok.extern.jackson.Jacksonized;

public class PermissionIntegration extends Integration<PermissionIntegration.Data> {

  @Builder
  @Jacksonized
  public PermissionIntegration(String id, Action action, Data data) {
    super(id, Entity.permission, action, data);
  }

  @lombok.Data
  @Builder
  @Jacksonized
  public static class Data {

    private String domain;
    private String name;
    /**
     * Set on update only: the name the permission has before it is renamed to name.
     */
    private String oldName;
    private String description;

  }

}
