/*
 * Name and description of a domain; @Data compares both for equality.
 */
package de.ixnelix.pmg.api.model.structure;

import lombok.Data;

@Data
public class Domain {

    private String name;
    private String description;

}
