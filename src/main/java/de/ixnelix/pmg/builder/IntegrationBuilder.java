package de.ixnelix.pmg.builder;

import de.ixnelix.pmg.api.model.integration.DomainIntegration;
import de.ixnelix.pmg.api.model.integration.Integration;
import de.ixnelix.pmg.api.model.integration.PermissionIntegration;
import de.ixnelix.pmg.api.model.integration.RoleIntegration;
import de.ixnelix.pmg.api.model.integration.RolePermissionRelationIntegration;

import java.util.ArrayList;
import java.util.List;

/**
 * Builder class for creating lists of integrations.
 * Handles the setup and modification of domains, permissions, roles, and their relationships.
 */
public class IntegrationBuilder {
    /**
     * Entries are kept in call order, and that order is the order returned by build().
     */
    private final List<Integration<?>> integrations;
    /**
     * Stays null until createDomain, updateDomain or selectDomain runs. Every permission, role and
     * relation call needs it to be non-blank.
     */
    private String currentDomain;

    public IntegrationBuilder() {
        this.integrations = new ArrayList<>();
    }

    /**
     * Creates a new IntegrationBuilder instance.
     *
     * @return a new builder instance ready for integration setup
     */
    public static IntegrationBuilder create() {
        return new IntegrationBuilder();
    }

    /**
     * Sets the current domain context for subsequent operations.
     *
     * @param name the domain name to select
     * @return the builder instance for method chaining
     */
    public IntegrationBuilder selectDomain(String name) {
        // Records no integration and does not check the name. A null or blank name only fails at
        // the next permission or role call.
        this.currentDomain = name;
        return this;
    }

    /**
     * Creates a new domain.
     *
     * @param name        the domain name to create
     * @param description the domain description
     * @return the builder instance for method chaining
     */
    public IntegrationBuilder createDomain(String name, String description) {
        // The context is set first, so the addPermission and addRole calls that follow attach to
        // this new domain.
        this.currentDomain = name;
        this.integrations.add(DomainIntegration.builder()
                .id(generateIntegrationId("domain", name, Integration.Action.create))
                .action(Integration.Action.create)
                .data(DomainIntegration.Data.builder()
                        .name(name)
                        .description(description)
                        .build())
                .build());
        return this;
    }

    /**
     * Updates an existing domain.
     *
     * @param oldName     the current domain name
     * @param newName     the new domain name
     * @param description the updated domain description
     * @return the builder instance for method chaining
     */
    public IntegrationBuilder updateDomain(String oldName, String newName, String description) {
        // The id uses the old name, for example "domain:shop:update". The context then moves to
        // newName, so later calls target the renamed domain.
        this.integrations.add(DomainIntegration.builder()
                .id(generateIntegrationId("domain", oldName, Integration.Action.update))
                .action(Integration.Action.update)
                .data(DomainIntegration.Data.builder()
                        .name(newName)
                        .oldName(oldName)
                        .description(description)
                        .build())
                .build());
        this.currentDomain = newName;
        return this;
    }

    /**
     * Deletes a domain.
     *
     * @param name the domain name to delete
     * @return the builder instance for method chaining
     */
    public IntegrationBuilder deleteDomain(String name) {
        // The current domain is left unchanged, so later permission or role calls still target the
        // deleted name.
        this.integrations.add(DomainIntegration.builder()
                .id(generateIntegrationId("domain", name, Integration.Action.delete))
                .action(Integration.Action.delete)
                .data(DomainIntegration.Data.builder()
                        .name(name)
                        .build())
                .build());
        return this;
    }

    /**
     * Adds a new permission to the current domain.
     *
     * @param name        the permission name to add
     * @param description the permission description
     * @return the builder instance for method chaining
     */
    public IntegrationBuilder addPermission(String name, String description) {
        // Throws IllegalStateException before anything is added, so a failed call leaves the list
        // unchanged.
        validateDomain();
        // For domain "shop" and name "read", the id is "permission:shop:read:create".
        this.integrations.add(PermissionIntegration.builder()
                .id(generateIntegrationId("permission", currentDomain + ":" + name, Integration.Action.create))
                .action(Integration.Action.create)
                .data(PermissionIntegration.Data.builder()
                        .domain(currentDomain)
                        .name(name)
                        .description(description)
                        .build())
                .build());
        return this;
    }

    /**
     * Updates an existing permission in the current domain.
     *
     * @param oldName     the current permission name
     * @param newName     the new permission name
     * @param description the updated permission description
     * @return the builder instance for method chaining
     */
    public IntegrationBuilder updatePermission(String oldName, String newName, String description) {
        // The id is keyed on oldName while the data carries newName, matching how updateDomain
        // builds its id.
        validateDomain();
        this.integrations.add(PermissionIntegration.builder()
                .id(generateIntegrationId("permission", currentDomain + ":" + oldName, Integration.Action.update))
                .action(Integration.Action.update)
                .data(PermissionIntegration.Data.builder()
                        .domain(currentDomain)
                        .name(newName)
                        .oldName(oldName)
                        .description(description)
                        .build())
                .build());
        return this;
    }

    /**
     * Removes a permission from the current domain.
     *
     * @param name the permission name to remove
     * @return the builder instance for method chaining
     */
    public IntegrationBuilder removePermission(String name) {
        validateDomain();
        this.integrations.add(PermissionIntegration.builder()
                .id(generateIntegrationId("permission", currentDomain + ":" + name, Integration.Action.delete))
                .action(Integration.Action.delete)
                .data(PermissionIntegration.Data.builder()
                        .domain(currentDomain)
                        .name(name)
                        .build())
                .build());
        return this;
    }

    /**
     * Adds a new role to the current domain.
     *
     * @param name        the role name to add
     * @param description the role description
     * @return the builder instance for method chaining
     */
    public IntegrationBuilder addRole(String name, String description) {
        validateDomain();
        this.integrations.add(RoleIntegration.builder()
                .id(generateIntegrationId("role", currentDomain + ":" + name, Integration.Action.create))
                .action(Integration.Action.create)
                .data(RoleIntegration.Data.builder()
                        .domain(currentDomain)
                        .name(name)
                        .description(description)
                        .build())
                .build());
        return this;
    }

    /**
     * Updates an existing role in the current domain.
     *
     * @param oldName     the current role name
     * @param newName     the new role name
     * @param description the updated role description
     * @return the builder instance for method chaining
     */
    public IntegrationBuilder updateRole(String oldName, String newName, String description) {
        validateDomain();
        this.integrations.add(RoleIntegration.builder()
                .id(generateIntegrationId("role", currentDomain + ":" + oldName, Integration.Action.update))
                .action(Integration.Action.update)
                .data(RoleIntegration.Data.builder()
                        .domain(currentDomain)
                        .name(newName)
                        .oldName(oldName)
                        .description(description)
                        .build())
                .build());
        return this;
    }

    /**
     * Removes a role from the current domain.
     *
     * @param name the role name to remove
     * @return the builder instance for method chaining
     */
    public IntegrationBuilder removeRole(String name) {
        validateDomain();
        this.integrations.add(RoleIntegration.builder()
                .id(generateIntegrationId("role", currentDomain + ":" + name, Integration.Action.delete))
                .action(Integration.Action.delete)
                .data(RoleIntegration.Data.builder()
                        .domain(currentDomain)
                        .name(name)
                        .build())
                .build());
        return this;
    }

    /**
     * Assigns multiple permissions to a role in the current domain.
     *
     * @param role        the role name
     * @param permissions list of permission names to assign
     * @return the builder instance for method chaining
     */
    public IntegrationBuilder assignPermissionsToRole(String role, List<String> permissions) {
        validateDomain();
        // Element order changes the id: ["a","b"] for role "admin" in "shop" gives
        // "role-permissions:shop:admin:a,b:create". An empty list gives
        // "role-permissions:shop:admin::create". A null list throws NullPointerException here. The
        // list object itself is placed in the data.
        String permissionList = String.join(",", permissions);
        this.integrations.add(RolePermissionRelationIntegration.builder()
                .id(generateIntegrationId("role-permissions", currentDomain + ":" + role + ":" + permissionList, Integration.Action.create))
                .action(Integration.Action.create)
                .data(RolePermissionRelationIntegration.Data.builder()
                        .domain(currentDomain)
                        .role(role)
                        .permissions(permissions)
                        .build())
                .build());
        return this;
    }

    /**
     * Builds and returns the list of integrations.
     *
     * @return list of configured integrations
     */
    public List<Integration<?>> build() {
        // Returns a copy, so later builder calls do not change a list already built. The
        // integration objects inside are shared, not copied.
        return new ArrayList<>(this.integrations);
    }

    /**
     * Validates that a domain context has been set.
     *
     * @throws IllegalStateException if no domain has been selected or created
     */
    private void validateDomain() {
        // A whitespace-only name counts as unset.
        if (currentDomain == null || currentDomain.trim().isEmpty()) {
            throw new IllegalStateException("No domain context set. Create, update, or select a domain first.");
        }
    }

    /**
     * Generates an integration ID based on the type, name, and action of an integration.
     *
     * @param type   the type of the integration
     * @param name   the name of the integration
     * @param action the action to be performed by the integration
     * @return the integration ID
     */
    private String generateIntegrationId(String type, String name, Integration.Action action) {
        // The action is lower-cased, for example "role:shop:admin:delete".
        return String.format("%s:%s:%s", type, name, action.name().toLowerCase());
    }
}
