package de.ixnelix.pmg.api.model.integration;

import lombok.Builder;
import lombok.extern.jackson.Jacksonized;

public class DomainIntegration extends Integration<DomainIntegration.Data> {

  @Builder
  @Jacksonized
  public DomainIntegration(String id, Action action, Data data) {
    super(id, Entity.domain, action, data);
  }

  @lombok.Data
  @Builder
  @Jacksonized
  public static class Data {

    private String name;
    /**
     * Set on update only: the name the domain has before it is renamed to name.
     */
    private String oldName;
    private String description;

  }

}
