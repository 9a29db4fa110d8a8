package de.ixnelix.pmg.api.model.integration;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import lombok.Getter;
import lombok.ToString;

/**
 * One change to perform on the permission manager: an action on an entity, described by its data.
 * In JSON the entity field selects the subtype, so a list read as Integration elements comes back
 * typed.
 */
@Getter
@ToString
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "entity")
@JsonSubTypes({
    @JsonSubTypes.Type(value = DomainIntegration.class, name = "domain"),
    @JsonSubTypes.Type(value = PermissionIntegration.class, name = "permission"),
    @JsonSubTypes.Type(value = RoleIntegration.class, name = "role"),
    @JsonSubTypes.Type(value = RolePermissionRelationIntegration.class, name = "permission_role_relation")
})
public abstract class Integration<T> {

  private final String id;
  private final Entity entity;
  private final Action action;
  private final T data;

  protected Integration(String id, Entity entity, Action action, T data) {
    this.id = id;
    this.entity = entity;
    this.action = action;
    this.data = data;
  }

  public enum Entity {
    domain, permission, role, permission_role_relation
  }

  public enum Action {
    create, update, delete
  }

}
