package de.ixnelix.pmg.service;

import de.ixnelix.pmg.api.PermissionManagerClient;
import de.ixnelix.pmg.api.model.access.request.CheckAccessRequest;
import de.ixnelix.pmg.api.model.access.request.ListPermittedScopesRequest;
import de.ixnelix.pmg.api.model.access.request.Permit;
import de.ixnelix.pmg.api.model.access.request.PermitRequest;
import de.ixnelix.pmg.api.model.access.request.RevokeScopeAccessRequest;
import de.ixnelix.pmg.api.model.access.request.RevokeUserAccessRequest;
import de.ixnelix.pmg.api.model.access.request.SearchPermitRequest;
import de.ixnelix.pmg.api.model.access.response.ListPermittedScopesResponse;
import de.ixnelix.pmg.api.model.access.response.PermittedResponse;
import de.ixnelix.pmg.api.model.integration.Integration;
import de.ixnelix.pmg.api.model.structure.Permission;
import de.ixnelix.pmg.exception.IntegrationFailedException;
import de.ixnelix.pmg.exception.InvalidPermissionRequestException;

import feign.FeignException;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;

/**
 * Main service for managing permissions, access control, and authorization in the system.
 * Provides methods for granting/revoking permissions, checking access, and managing domains, roles, and permissions.
 */
@Service
@RequiredArgsConstructor
public class PermissionManager {

    /**
     * Every remote call goes through this client. Each method turns only FeignException into its
     * own exception type.
     */
    private final PermissionManagerClient client;

    /**
     * Checks if a user has access to a specific permission in a given domain and scope.
     *
     * @param userId     ID of the user to check
     * @param domain     domain name to check access for
     * @param permission permission to check
     * @param scope      scope to check access in
     * @return true if access is granted, false otherwise
     * @throws InvalidPermissionRequestException if parameters are invalid or request fails
     */
    public boolean hasAccess(String userId, String domain, String permission, String scope) {
        // Runs before the try, so a validation exception is thrown as is and the client is never
        // called on bad input.
        validateParameters(userId, domain, permission, scope);
        try {
            CheckAccessRequest request = new CheckAccessRequest();
            request.setUserId(userId);
            request.setDomain(domain);
            request.setPermission(permission);
            request.setScope(scope);

            PermittedResponse response = client.checkAccess(request);
            return response.isPermitted();
        } catch (FeignException e) {
            // Only FeignException is wrapped. Other runtime exceptions from the client pass
            // through unchanged.
            throw new InvalidPermissionRequestException(
                    "Technical error while checking access permissions",
                    "Failed to communicate with permission service: " + e.getMessage(),
                    e
            );
        }
    }

    /**
     * Grants permissions and roles to a user in a specific domain and scope.
     *
     * @param userId      ID of the user to grant access to
     * @param domain      domain to grant access in
     * @param permissions list of permissions to grant
     * @param roles       list of roles to grant
     * @param scope       scope to grant access in
     * @throws InvalidPermissionRequestException if parameters are invalid or request fails
     */
    public void grantAccess(String userId, String domain, List<String> permissions, List<String> roles, String scope) {
        // The permission argument is not part of this signature. The lists are checked separately
        // by validatePermissionsAndRoles.
        validateParameters(userId, domain, scope);
        validatePermissionsAndRoles(permissions, roles);

        try {
            PermitRequest request = new PermitRequest();
            request.setUserId(userId);
            request.setScope(scope);

            Permit permit = new Permit();
            permit.setDomain(domain);
            permit.setPermissions(permissions);
            permit.setRoles(roles);

            // The grant always covers exactly one domain. Use grantMultiDomainAccess for several.
            request.setPermits(Collections.singletonList(permit));
            client.permitAccess(request);
        } catch (FeignException e) {
            throw new InvalidPermissionRequestException(
                    "Failed to grant access",
                    "Error occurred while granting permissions",
                    e
            );
        }
    }

    /**
     * Revokes permissions and roles from a user in a specific domain and scope.
     *
     * @param userId      ID of the user to revoke access from
     * @param domain      domain to revoke access from
     * @param permissions list of permissions to revoke
     * @param roles       list of roles to revoke
     * @param scope       scope to revoke access from
     * @throws InvalidPermissionRequestException if parameters are invalid or request fails
     */
    public void revokeAccess(String userId, String domain, List<String> permissions, List<String> roles, String scope) {
        // Builds the same request shape as grantAccess and differs only in the client call.
        validateParameters(userId, domain, scope);
        validatePermissionsAndRoles(permissions, roles);

        try {
            PermitRequest request = new PermitRequest();
            request.setUserId(userId);
            request.setScope(scope);

            Permit permit = new Permit();
            permit.setDomain(domain);
            permit.setPermissions(permissions);
            permit.setRoles(roles);

            request.setPermits(Collections.singletonList(permit));
            client.revokeAccess(request);
        } catch (FeignException e) {
            throw new InvalidPermissionRequestException(
                    "Failed to revoke access",
                    "Error occurred while revoking permissions",
                    e
            );
        }
    }

    /**
     * Revokes all permissions and roles from a user.
     *
     * @param userId ID of the user to revoke all access from
     * @throws InvalidPermissionRequestException if parameters are invalid or request fails
     */
    public void revokeAllUserAccess(String userId) {
        // Only the user ID is checked. The call covers every domain and scope the service holds
        // for the user.
        validateUserId(userId);

        try {
            RevokeUserAccessRequest request = new RevokeUserAccessRequest();
            request.setUserId(userId);
            client.revokeUserAccess(request);
        } catch (FeignException e) {
            throw new InvalidPermissionRequestException(
                    "Failed to revoke all user access",
                    "Error occurred while revoking all user permissions",
                    e
            );
        }
    }

    /**
     * Revokes all permissions and roles in a specific scope.
     *
     * @param scope scope to revoke all access from
     * @throws InvalidPermissionRequestException if parameters are invalid or request fails
     */
    public void revokeAllScopeAccess(String scope) {
        // Only the scope is checked. The call affects every user in that scope.
        validateScope(scope);

        try {
            RevokeScopeAccessRequest request = new RevokeScopeAccessRequest();
            request.setScope(scope);
            client.revokeScopeAccess(request);
        } catch (FeignException e) {
            throw new InvalidPermissionRequestException(
                    "Failed to revoke all scope access",
                    "Error occurred while revoking all scope permissions",
                    e
            );
        }
    }

    /**
     * Finds all permissions assigned to a user in a specific scope.
     *
     * @param userId ID of the user to find permissions for
     * @param scope  scope to find permissions in
     * @return list of permissions assigned to the user in the given scope
     * @throws InvalidPermissionRequestException if parameters are invalid or request fails
     */
    public List<Permission> findUserPermissions(String userId, String scope) {
        // No domain is given, so results may span all domains in the scope.
        validateParameters(userId, scope);

        try {
            SearchPermitRequest request = new SearchPermitRequest();
            request.setUserId(userId);
            request.setScope(scope);
            return client.searchPermits(request);
        } catch (FeignException e) {
            throw new InvalidPermissionRequestException(
                    "Failed to find user permissions",
                    "Error occurred while searching for user permissions",
                    e
            );
        }
    }

    /**
     * Integrates multiple domains, permissions, and roles into the system.
     *
     * @param integrationObjectList list of integration objects to perform
     * @throws InvalidPermissionRequestException if the list is null or empty
     * @throws IntegrationFailedException if the request fails
     */
    public void performIntegration(List<Integration<?>> integrationObjectList) {
        // Checked before the try, so this case raises InvalidPermissionRequestException rather
        // than IntegrationFailedException.
        if (integrationObjectList == null || integrationObjectList.isEmpty()) {
            throw new InvalidPermissionRequestException(
                    "Invalid integration request",
                    "Integrations list cannot be null or empty"
            );
        }

        try {
            client.performIntegration(integrationObjectList);
        } catch (FeignException e) {
            // The whole list is attached, so callers cannot tell from this which entry failed.
            throw new IntegrationFailedException(
                    "Failed to perform integrations",
                    integrationObjectList,
                    e
            );
        }
    }

    /**
     * Grants permissions across multiple domains for a user in a scope
     * @param userId ID of the user to grant access to
     * @param permits list of permits containing domains, permissions and roles
     * @param scope scope to grant access in
     * @throws InvalidPermissionRequestException if parameters are invalid or request fails
     */
    public void grantMultiDomainAccess(String userId, List<Permit> permits, String scope) {
        validateParameters(userId, scope);
        // The caller's permit list is sent unchanged once every entry passes validation.
        validatePermits(permits);

        try {
            PermitRequest request = new PermitRequest();
            request.setUserId(userId);
            request.setScope(scope);
            request.setPermits(permits);

            client.permitAccess(request);
        } catch (FeignException e) {
            throw new InvalidPermissionRequestException(
                    "Failed to grant multi-domain access",
                    "Error occurred while granting multi-domain permissions",
                    e
            );
        }
    }

    /**
     * Revokes permissions across multiple domains for a user in a scope
     * @param userId ID of the user to revoke access from
     * @param permits list of permits containing domains, permissions and roles
     * @param scope scope to revoke access from
     * @throws InvalidPermissionRequestException if parameters are invalid or request fails
     */
    public void revokeMultiDomainAccess(String userId, List<Permit> permits, String scope) {
        validateParameters(userId, scope);
        validatePermits(permits);

        try {
            PermitRequest request = new PermitRequest();
            request.setUserId(userId);
            request.setScope(scope);
            request.setPermits(permits);

            client.revokeAccess(request);
        } catch (FeignException e) {
            throw new InvalidPermissionRequestException(
                    "Failed to revoke multi-domain access",
                    "Error occurred while revoking multi-domain permissions",
                    e
            );
        }
    }

    /**
     * Lists all scopes in which a user has a specific permission in a domain
     * @param userId ID of the user to check
     * @param domain domain to check permissions in
     * @param permission permission to check
     * @return list of scopes where the user has the specified permission
     * @throws InvalidPermissionRequestException if parameters are invalid or request fails
     */
    public List<String> listPermittedScopes(String userId, String domain, String permission) {
        // No scope is checked because the scopes are what this call returns.
        validateUserId(userId);
        validateDomain(domain);
        validatePermission(permission);

        try {
            ListPermittedScopesRequest request = new ListPermittedScopesRequest();
            request.setUserId(userId);
            request.setDomain(domain);
            request.setPermission(permission);

            ListPermittedScopesResponse response = client.listPermittedScopes(request);
            return response.getScopes();
        } catch (FeignException e) {
            throw new InvalidPermissionRequestException(
                    "Failed to list permitted scopes",
                    "Error occurred while listing permitted scopes",
                    e
            );
        }
    }

    /**
     * Checks run in the listed order, and the first failure throws, so only one problem is
     * reported per call.
     */
    private void validateParameters(String userId, String domain, String permission, String scope) {
        validateUserId(userId);
        validateDomain(domain);
        validatePermission(permission);
        validateScope(scope);
    }

    private void validateParameters(String userId, String domain, String scope) {
        validateUserId(userId);
        validateDomain(domain);
        validateScope(scope);
    }

    private void validateParameters(String userId, String scope) {
        validateUserId(userId);
        validateScope(scope);
    }

    private void validateUserId(String userId) {
        // A whitespace-only value is rejected, but valid values are sent without trimming.
        if (userId == null || userId.trim().isEmpty()) {
            throw new InvalidPermissionRequestException(
                    "Invalid user ID",
                    "User ID cannot be null or empty"
            );
        }
    }

    private void validateDomain(String domain) {
        if (domain == null || domain.trim().isEmpty()) {
            throw new InvalidPermissionRequestException(
                    "Invalid domain",
                    "Domain cannot be null or empty"
            );
        }
    }

    private void validatePermission(String permission) {
        if (permission == null || permission.trim().isEmpty()) {
            throw new InvalidPermissionRequestException(
                    "Invalid permission",
                    "Permission cannot be null or empty"
            );
        }
    }

    private void validateScope(String scope) {
        if (scope == null || scope.trim().isEmpty()) {
            throw new InvalidPermissionRequestException(
                    "Invalid scope",
                    "Scope cannot be null or empty"
            );
        }
    }

    private void validatePermissionsAndRoles(List<String> permissions, List<String> roles) {
        // Null and empty are treated alike. One list may be null or empty as long as the other has
        // entries.
        if ((permissions == null || permissions.isEmpty()) &&
                (roles == null || roles.isEmpty())) {
            throw new InvalidPermissionRequestException(
                    "Invalid permissions and roles",
                    "At least one permission or role must be specified"
            );
        }

        // Only null or blank elements are rejected. Duplicates pass through.
        if (permissions != null && permissions.stream().anyMatch(p -> p == null || p.trim().isEmpty())) {
            throw new InvalidPermissionRequestException(
                    "Invalid permissions",
                    "Permissions cannot contain null or empty values"
            );
        }

        if (roles != null && roles.stream().anyMatch(r -> r == null || r.trim().isEmpty())) {
            throw new InvalidPermissionRequestException(
                    "Invalid roles",
                    "Roles cannot contain null or empty values"
            );
        }
    }

    private void validatePermits(List<Permit> permits) {
        if (permits == null || permits.isEmpty()) {
            throw new InvalidPermissionRequestException(
                    "Invalid permits",
                    "Permits list cannot be null or empty"
            );
        }

        // Checked before the loop so that permit.getDomain() is never called on a null element.
        if (permits.stream().anyMatch(Objects::isNull)) {
            throw new InvalidPermissionRequestException(
                    "Invalid permits",
                    "Permits list cannot contain null values"
            );
        }

        // Stops at the first invalid permit, so later permits are not checked.
        permits.forEach(permit -> {
            validateDomain(permit.getDomain());
            validatePermissionsAndRoles(permit.getPermissions(), permit.getRoles());
        });
    }
}
