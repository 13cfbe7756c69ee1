package com.g1.dcg.stage;

import java.util.ArrayList;
import java.util.List;

/**
 * The types a type XML file declares, as a list of specifications set on the bean.
 */
public class DefaultComplexTypes implements ComplexTypes {

    private List<TypeSpecification> specifications = new ArrayList<TypeSpecification>();

    public List<TypeSpecification> getSpecifications() {
        return specifications;
    }

    public void setSpecifications(List<TypeSpecification> specifications) {
        this.specifications = specifications;
    }
}
