package de.ixnelix.pmg.api.model.access.request;

import java.util.List;

import lombok.Data;

/**
 * The permissions and roles of one domain within a PermitRequest.
 */
@Data
public class Permit {

    private String domain;
    private List<String> permissions;
    private List<String> roles;

}
