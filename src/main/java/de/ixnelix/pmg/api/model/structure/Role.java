/*
 * Name and description of a role; unlike Permission, it names no domain.
 */
package de.ixnelix.pmg.api.model.structure;

import lombok.Data;

@Data
public class Role {

    private String name;
    private String description;

}
