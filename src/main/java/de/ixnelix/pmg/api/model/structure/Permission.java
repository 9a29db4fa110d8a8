package de.ixnelix.pmg.api.model.structure;

import lombok.Data;

@Data
public class Permission {

    /**
     * A permit search spans domains, so each permission names the domain it belongs to.
     */
    private String domain;
    private String name;
    private String description;

}
