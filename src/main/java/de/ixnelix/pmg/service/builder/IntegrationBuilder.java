package de.ixnelix.pmg.service.builder;

import de.ixnelix.pmg.api.model.integration.DomainIntegration;
import de.ixnelix.pmg.api.model.integration.Integration;
import de.ixnelix.pmg.api.model.integration.PermissionIntegration;
import de.ixnelix.pmg.api.model.integration.RoleIntegration;
import de.ixnelix.pmg.api.model.integration.RolePermissionRelationIntegration;

import java.util.ArrayList;
import java.util.List;

/**
 * Fluent builder for creating lists of integrations.
 * Provides a clean API for defining domains, roles, and permissions.
 */
public class IntegrationBuilder {
  /**
   * Entries stay in call order, so build() returns them in the order the methods were called.
   */
  private final List<Integration<?>> integrations = new ArrayList<>();
  /**
   * Starts null. Set by createDomain, updateDomain and selectDomain, and left unchanged by
   * deleteDomain. Role and permission methods read it through validateDomain.
   */
  private String currentDomain;

  /**
   * Start a new builder.
   *
   * @return new builder instance
   */
  public static IntegrationBuilder create() {
    return new IntegrationBuilder();
  }

  /**
   * Set the current domain context for subsequent operations.
   *
   * @param domainName name of the domain
   * @return this builder
   */
  public IntegrationBuilder selectDomain(String domainName) {
    // Accepts null or blank without checking. Such a value is rejected only when the next role or
    // permission method runs validateDomain.
    this.currentDomain = domainName;
    return this;
  }

  /**
   * Create a new domain.
   *
   * @param name domain name
   * @param description domain description (can be null)
   * @return this builder
   */
  public IntegrationBuilder createDomain(String name, String description) {
    // Sets the domain context before the entry is added, so roles and permissions that follow
    // belong to this domain.
    this.currentDomain = name;
    integrations.add(
        DomainIntegration.builder()
            .id(generateIntegrationId("domain", name, Integration.Action.create))
            .action(Integration.Action.create)
            .data(
                DomainIntegration.Data.builder()
                    .name(name)
                    .description(description)
                    .build())
            .build());
    return this;
  }

  /**
   * Update an existing domain.
   *
   * @param oldName current domain name
   * @param newName new domain name
   * @param description new description (can be null)
   * @return this builder
   */
  public IntegrationBuilder updateDomain(String oldName, String newName, String description) {
    integrations.add(
        DomainIntegration.builder()
            .id(generateIntegrationId("domain", oldName, Integration.Action.update))
            .action(Integration.Action.update)
            .data(
                DomainIntegration.Data.builder()
                    .name(newName)
                    .oldName(oldName)
                    .description(description)
                    .build())
            .build());
    // The context moves to the new name only after the entry is added. Later roles and permissions
    // then target the renamed domain.
    this.currentDomain = newName;
    return this;
  }

  /**
   * Mark a domain for deletion.
   *
   * @param name domain name
   * @return this builder
   */
  public IntegrationBuilder deleteDomain(String name) {
    integrations.add(
        DomainIntegration.builder()
            .id(generateIntegrationId("domain", name, Integration.Action.delete))
            .action(Integration.Action.delete)
            .data(
                DomainIntegration.Data.builder()
                    .name(name)
                    .build())
            .build());
    return this;
  }

  /**
   * Add a permission to the current domain.
   *
   * @param name permission name (e.g., "document:read")
   * @param description permission description (can be null)
   * @return this builder
   */
  public IntegrationBuilder addPermission(String name, String description) {
    // Fails before anything is added, so a rejected call leaves the list unchanged.
    validateDomain();
    integrations.add(
        PermissionIntegration.builder()
            .id(generateIntegrationId("permission", currentDomain + ":" + name, Integration.Action.create))
            .action(Integration.Action.create)
            .data(
                PermissionIntegration.Data.builder()
                    .domain(currentDomain)
                    .name(name)
                    .description(description)
                    .build())
            .build());
    return this;
  }

  /**
   * Update an existing permission.
   *
   * @param oldName current permission name
   * @param newName new permission name
   * @param description new description (can be null)
   * @return this builder
   */
  public IntegrationBuilder updatePermission(String oldName, String newName, String description) {
    validateDomain();
    integrations.add(
        PermissionIntegration.builder()
            .id(generateIntegrationId("permission", currentDomain + ":" + oldName, Integration.Action.update))
            .action(Integration.Action.update)
            .data(
                PermissionIntegration.Data.builder()
                    .domain(currentDomain)
                    .name(newName)
                    .oldName(oldName)
                    .description(description)
                    .build())
            .build());
    return this;
  }

  /**
   * Remove a permission from the current domain.
   *
   * @param name permission name
   * @return this builder
   */
  public IntegrationBuilder removePermission(String name) {
    validateDomain();
    integrations.add(
        PermissionIntegration.builder()
            .id(generateIntegrationId("permission", currentDomain + ":" + name, Integration.Action.delete))
            .action(Integration.Action.delete)
            .data(
                PermissionIntegration.Data.builder()
                    .domain(currentDomain)
                    .name(name)
                    .build())
            .build());
    return this;
  }

  /**
   * Add a role to the current domain.
   *
   * @param name role name (e.g., "ADMIN")
   * @param description role description (can be null)
   * @return this builder
   */
  public IntegrationBuilder addRole(String name, String description) {
    validateDomain();
    integrations.add(
        RoleIntegration.builder()
            .id(generateIntegrationId("role", currentDomain + ":" + name, Integration.Action.create))
            .action(Integration.Action.create)
            .data(
                RoleIntegration.Data.builder()
                    .domain(currentDomain)
                    .name(name)
                    .description(description)
                    .build())
            .build());
    return this;
  }

  /**
   * Update an existing role.
   *
   * @param oldName current role name
   * @param newName new role name
   * @param description new description (can be null)
   * @return this builder
   */
  public IntegrationBuilder updateRole(String oldName, String newName, String description) {
    validateDomain();
    integrations.add(
        RoleIntegration.builder()
            .id(generateIntegrationId("role", currentDomain + ":" + oldName, Integration.Action.update))
            .action(Integration.Action.update)
            .data(
                RoleIntegration.Data.builder()
                    .domain(currentDomain)
                    .name(newName)
                    .oldName(oldName)
                    .description(description)
                    .build())
            .build());
    return this;
  }

  /**
   * Remove a role from the current domain.
   *
   * @param name role name
   * @return this builder
   */
  public IntegrationBuilder removeRole(String name) {
    validateDomain();
    integrations.add(
        RoleIntegration.builder()
            .id(generateIntegrationId("role", currentDomain + ":" + name, Integration.Action.delete))
            .action(Integration.Action.delete)
            .data(
                RoleIntegration.Data.builder()
                    .domain(currentDomain)
                    .name(name)
                    .build())
            .build());
    return this;
  }

  /**
   * Bulk assign permissions to a role.
   *
   * @param roleName role name
   * @param permissions list of permission names
   * @return this builder
   */
  public IntegrationBuilder assignPermissionsToRole(String roleName, List<String> permissions) {
    validateDomain();
    // The key follows list order, so the same permissions in a different order give a different
    // ID. An empty list gives "role-permissions:docs:ADMIN::create". A null list fails with
    // NullPointerException.
    String permissionsKey = String.join(",", permissions);
    integrations.add(
        RolePermissionRelationIntegration.builder()
            .id(generateIntegrationId("role-permissions", currentDomain + ":" + roleName + ":" + permissionsKey, Integration.Action.create))
            .action(Integration.Action.create)
            .data(
                RolePermissionRelationIntegration.Data.builder()
                    .domain(currentDomain)
                    .role(roleName)
                    .permissions(permissions)
                    .build())
            .build());
    return this;
  }

  /**
   * Build the final list of integrations.
   *
   * @return copy of the collected integrations
   */
  public List<Integration<?>> build() {
    // Returns a new list, so calls made after build() do not change an earlier result. The
    // integration objects themselves are shared.
    return new ArrayList<>(integrations);
  }

  /**
   * Validate that a domain is set in the current context.
   * @throws IllegalStateException if no domain context is set
   */
  private void validateDomain() {
    // A blank domain name is rejected like null, because of trim().
    if (currentDomain == null || currentDomain.trim().isEmpty()) {
      throw new IllegalStateException("No domain context set. Create, update, or select a domain first.");
    }
  }

  /**
   * Generate a standardized integration ID based on type, name, and action.
   *
   * @param type integration type (e.g., "domain", "permission", "role")
   * @param name entity name (may include domain prefix)
   * @param action integration action (create, update, delete)
   * @return standardized integration ID
   */
  private String generateIntegrationId(String type, String name, Integration.Action action) {
    // Produces type, name and lowercased action joined by ':'. generateIntegrationId("role",
    // "docs:ADMIN", create) gives "role:docs:ADMIN:create". A null name appears as "null".
    return String.format("%s:%s:%s", type, name, action.name().toLowerCase());
  }
}
