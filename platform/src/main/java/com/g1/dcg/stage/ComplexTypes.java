package com.g1.dcg.stage;

import java.util.List;

/**
 * A deployed bean that declares complex field types.
 */
public interface ComplexTypes {

    List<TypeSpecification> getSpecifications();
}
