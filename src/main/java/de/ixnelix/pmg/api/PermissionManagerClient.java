/*
 * Declares the permission manager's HTTP API, for which Feign builds an implementation at startup:
 * each call goes to the base URL from permission-manager.url, and JSON bodies map to and from the
 * model types. The access calls check, grant, search and revoke permissions, while the domain
 * calls manage domains and the permissions and roles nested under a domain name.
 * PermissionCheckAspect uses only checkAccess; the other methods serve callers directly.
 */
package de.ixnelix.pmg.api;

import de.ixnelix.pmg.api.model.access.request.CheckAccessRequest;
import de.ixnelix.pmg.api.model.access.request.ListPermittedScopesRequest;
import de.ixnelix.pmg.api.model.access.request.PermitRequest;
import de.ixnelix.pmg.api.model.access.request.RevokeScopeAccessRequest;
import de.ixnelix.pmg.api.model.access.request.RevokeUserAccessRequest;
import de.ixnelix.pmg.api.model.access.request.SearchPermitRequest;
import de.ixnelix.pmg.api.model.access.response.ListPermittedScopesResponse;
import de.ixnelix.pmg.api.model.access.response.PermittedResponse;
import de.ixnelix.pmg.api.model.integration.Integration;
import de.ixnelix.pmg.api.model.structure.Domain;
import de.ixnelix.pmg.api.model.structure.Permission;
import de.ixnelix.pmg.api.model.structure.Role;

import java.util.List;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * The value names the client; because url is set, requests go straight to that address rather than
 * through service discovery.
 */
@FeignClient(value = "permission-manager", url = "${permission-manager.url}")
public interface PermissionManagerClient {

  /**
   * Returns the raw response body as text, so no model type is needed to read it.
   */
  @GetMapping("/health")
  String getHealthStatus();

  /**
   * Sends the user, domain, permission and scope; the permitted flag of the answer decides whether
   * the aspect lets the annotated method run.
   */
  @PostMapping(value = "/api/v1/access/check")
  PermittedResponse checkAccess(@RequestBody CheckAccessRequest checkAccessRequest);

  @PostMapping(value = "/api/v1/access/permit")
  void permitAccess(@RequestBody PermitRequest permitRequest);

  @PostMapping(value = "/api/v1/access/permits/search")
  List<Permission> searchPermits(@RequestBody SearchPermitRequest searchPermitRequest);

  /**
   * Takes the same PermitRequest body as permitAccess but is sent as PATCH, which works only
   * because of the Apache client bean in the SDK configuration.
   */
  @PatchMapping(value = "/api/v1/access/revoke")
  void revokeAccess(@RequestBody PermitRequest permitRequest);

  @PatchMapping(value = "/api/v1/access/revoke/scope")
  void revokeScopeAccess(@RequestBody RevokeScopeAccessRequest revokeScopeAccessRequest);

  @PatchMapping(value = "/api/v1/access/revoke/user")
  void revokeUserAccess(@RequestBody RevokeUserAccessRequest revokeUserAccessRequest);

  @PostMapping(value = "/api/v1/access/scopes")
  ListPermittedScopesResponse listPermittedScopes(@RequestBody ListPermittedScopesRequest listPermittedScopesRequest);

  /**
   * The same Domain type is sent and returned, so one model serves create, read and update.
   */
  @PostMapping(value = "/api/v1/domains")
  Domain createDomain(@RequestBody Domain domainCreateRequest);

  /**
   * The domain name goes into the {domain} path segment, not the body.
   */
  @GetMapping(value = "/api/v1/domains/{domain}")
  Domain getDomain(@PathVariable(value = "domain") String domainName);

  /**
   * The name in the path selects the domain, and the body carries the new content.
   */
  @PutMapping(value = "/api/v1/domains/{domain}")
  Domain updateDomain(@PathVariable(value = "domain") String domainName,
                      @RequestBody Domain domainUpdateRequest);

  @DeleteMapping(value = "/api/v1/domains/{domain}")
  void deleteDomain(@PathVariable(value = "domain") String domainName);

  /**
   * Permissions and roles sit under a domain path, so every call here needs the owning domain name
   * as well as the item's own name.
   */
  @PostMapping(value = "/api/v1/domains/{domain}/permissions")
  Permission createPermission(@PathVariable(value = "domain") String domainName, @RequestBody Permission permissionCreateRequest);

  @GetMapping(value = "/api/v1/domains/{domain}/permissions/{permission}")
  Permission getPermission(@PathVariable(value = "domain") String domainName,
                           @PathVariable(value = "permission") String permissionName);

  @PutMapping(value = "/api/v1/domains/{domain}/permissions/{permission}")
  Permission updatePermission(@PathVariable(value = "domain") String domainName,
                              @PathVariable(value = "permission") String permissionName,
                              @RequestBody Permission permissionUpdateRequest);

  @DeleteMapping(value = "/api/v1/domains/{domain}/permissions/{permission}")
  void deletePermission(@PathVariable(value = "domain") String domainName,
                        @PathVariable(value = "permission") String permissionName);

  /**
   * Roles follow the same nested create, read, update and delete pattern as permissions.
   */
  @PostMapping(value = "/api/v1/domains/{domain}/roles")
  Role createRole(@PathVariable(value = "domain") String domainName, @RequestBody Role roleCreateRequest);

  @GetMapping(value = "/api/v1/domains/{domain}/roles/{role}")
  Role getRole(@PathVariable(value = "domain") String domainName,
               @PathVariable(value = "role") String roleName);

  @PutMapping(value = "/api/v1/domains/{domain}/roles/{role}")
  Role updateRole(@PathVariable(value = "domain") String domainName,
                  @PathVariable(value = "role") String roleName,
                  @RequestBody Role roleUpdateRequest);

  @DeleteMapping(value = "/api/v1/domains/{domain}/roles/{role}")
  void deleteRole(@PathVariable(value = "domain") String domainName,
                  @PathVariable(value = "role") String roleName);

  /**
   * The parameter has no annotation, so the Feign contract sends the list of Integration entries
   * as one JSON request body.
   */
  @PostMapping(value = "/api/v1/integration/perform")
  void performIntegration(List<Integration<?>> integrations);

}
