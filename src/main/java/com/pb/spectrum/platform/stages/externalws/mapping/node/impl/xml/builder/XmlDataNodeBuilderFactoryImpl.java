/*
 * Builds a tree of data node builders from an Apache XmlSchema element, or from a bare schema type
 * plus a field name, for the external web service mapping. Both create methods resolve the schema
 * type and dispatch: simple types become primitive, primitive list or any builders, and complex
 * types go through handleComplexType, which picks simple content, wrapped complex list, wrapped
 * simple list, repeated object list or plain object. The particle and member handlers recurse
 * through sequences, choices, xs:all and groups, appending child builders to a list owned by the
 * enclosing complex type. One Stack of type QNames is shared through a whole call: every named
 * complex type is pushed before its children are walked and popped afterwards, so meeting a name
 * that is already on the stack means the schema refers back to itself and is rejected.
 */
package com.pb.spectrum.platform.stages.externalws.mapping.node.impl.xml.builder;

import com.pb.spectrum.platform.stages.externalws.mapping.FieldMap;
import com.pb.spectrum.platform.stages.externalws.mapping.MappingType;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.MapperException;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.impl.xml.MappingTypes;
import com.pb.spectrum.platform.stages.externalws.mapping.node.impl.DataNodeBuilderFactory;
import com.pb.spectrum.platform.stages.externalws.mapping.node.impl.xml.builder.convert.Converter;
import com.pb.spectrum.platform.stages.externalws.mapping.node.impl.xml.builder.convert.ConverterFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

import javax.xml.namespace.QName;

import org.apache.ws.commons.schema.XmlSchemaAll;
import org.apache.ws.commons.schema.XmlSchemaAny;
import org.apache.ws.commons.schema.XmlSchemaAttribute;
import org.apache.ws.commons.schema.XmlSchemaAttributeOrGroupRef;
import org.apache.ws.commons.schema.XmlSchemaChoice;
import org.apache.ws.commons.schema.XmlSchemaComplexContentExtension;
import org.apache.ws.commons.schema.XmlSchemaComplexType;
import org.apache.ws.commons.schema.XmlSchemaContent;
import org.apache.ws.commons.schema.XmlSchemaContentModel;
import org.apache.ws.commons.schema.XmlSchemaElement;
import org.apache.ws.commons.schema.XmlSchemaForm;
import org.apache.ws.commons.schema.XmlSchemaGroup;
import org.apache.ws.commons.schema.XmlSchemaGroupParticle;
import org.apache.ws.commons.schema.XmlSchemaGroupRef;
import org.apache.ws.commons.schema.XmlSchemaParticle;
import org.apache.ws.commons.schema.XmlSchemaSequence;
import org.apache.ws.commons.schema.XmlSchemaSequenceMember;
import org.apache.ws.commons.schema.XmlSchemaSimpleContentExtension;
import org.apache.ws.commons.schema.XmlSchemaSimpleType;
import org.apache.ws.commons.schema.XmlSchemaType;
import org.apache.ws.commons.schema.utils.XmlSchemaObjectBase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XmlDataNodeBuilderFactoryImpl implements DataNodeBuilderFactory<XmlDataNodeBuilder, XmlSchemaElement> {
  /**
   * Only debug tracing goes through this logger; no decision in the factory depends on it.
   */
  private static final Logger logger = LoggerFactory.getLogger(XmlDataNodeBuilderFactoryImpl.class);

  /**
   * Elements and types whose resolved QName equals this are mapped to XmlAnyDataNodeBuilder with
   * MappingType.None instead of a typed primitive builder; the check is made only where the
   * resolved type is an XmlSchemaSimpleType.
   */
  private static final QName ANY_QNAME = new QName("http://www.w3.org/2001/XMLSchema", "anyType");

  /**
   * One converter factory serves every call on this instance and is the only state kept between
   * calls.
   */
  private final ConverterFactory converterFactory = new ConverterFactory();

  /**
   * Creates data node builders from an xml schema element.
   *
   * @param element xml schema element.
   * @return data node builders.
   */
  @Override
  public List<XmlDataNodeBuilder> create(XmlSchemaElement element) {
    // A fresh stack per call means recursion tracking starts empty each time and never carries
    // type names over from an earlier schema element.
    Stack<QName> types = new Stack<>();
    // The root element yields exactly one builder, whatever its shape, so the returned list always
    // has size one.
    XmlDataNodeBuilder builder = handleElement(element, types);
    return Collections.singletonList(builder);
  }

  /**
   * Parse a complex type to create data node builders.
   * <p> See if handle as complex element (post-mapping is an object),
   * or complex simple types (post-mapping is a primitive type).
   * </p>
   *
   * @param element
   * @param complexType
   * @param types       to track recursion
   * @return should be an XmlObjectDataNodeBuilder
   */
  private XmlDataNodeBuilder handleComplexType(XmlSchemaElement element, XmlSchemaComplexType complexType,
                                               Stack<QName> types) {

    logger.debug("handleComplexType: type {}", complexType);

    // Abstract types are rejected before any shape test, so neither lists nor simple content of an
    // abstract type are ever built.
    if (complexType.isAbstract()) {
      throw new XmlDataNodeBuilderException("Abstract complex types are not supported");
    }

    // Handle xs:string with attribute.
    XmlSchemaContentModel contentModel = complexType.getContentModel();
    // Simple content is tested first, so a text-plus-attributes type such as a price with a
    // currency attribute is always mapped by handleSimpleContentModel, which deals with maxOccurs
    // itself rather than through the list branches below.
    if (contentModel != null && contentModel.getContent() instanceof XmlSchemaSimpleContentExtension) {
      // The element's form (its target's, for a reference) decides qualification here, not the
      // form of the type's attributes.
      boolean qualified = getTarget(element).getForm() == XmlSchemaForm.QUALIFIED;
      return handleSimpleContentModel(element, complexType, qualified);

    } else if (isWrappedList(element, XmlSchemaComplexType.class)) {
      return handleWrappedComplexList(element, types);
    } else if (isWrappedList(element, XmlSchemaSimpleType.class)) {
      return handleWrappedSimpleList(element);
    } else if (element.getMaxOccurs() > 1) {
      // Only unwrapped repetition reaches here, for example an element with maxOccurs 3 whose
      // complex type has several children or carries attributes.
      return handleComplexList(element, complexType, types);
    }
    return handleComplexElement(element, complexType, types);

  }

  /**
   * Handle a complex element.
   * <p>
   * Parse all children and attributes to create new child data node builders.
   * All children and attributes are added to this element's data node builder.
   * </p>
   *
   * @param element
   * @param complexType
   * @param types       to track recursion
   * @return xml object data node builder
   */
  private XmlDataNodeBuilder handleComplexElement(XmlSchemaElement element, XmlSchemaComplexType complexType,
                                                  Stack<QName> types) {
    // Anonymous complex types have no QName and are never pushed, so recursion is only caught
    // through named types.
    if (complexType.getQName() != null) {
      // Example: type Node containing a child of type Node finds Node already on the stack on the
      // second visit and throws instead of recursing forever.
      if (types.contains(complexType.getQName())) {
        throw new XmlDataNodeBuilderException("Recursive schemas not supported: " + complexType.getQName());
      }
      types.push(complexType.getQName());
    }

    // Accessing xs:sequence, learn all of the element children.
    XmlSchemaParticle schemaParticle = complexType.getParticle();
    List<XmlDataNodeBuilder> builders = new ArrayList<>();
    // Children from the type's own particle come first in the builder list, before extension
    // content and attributes, and that order is the order of the resulting child builders.
    handleParticle(schemaParticle, builders, types);

    // Handle complex model.
    handleComplexContentModel(complexType, builders, types);

    // Add the attributes.
    handleAttributes(complexType.getAttributes(), builders);

    // A referenced element is named after its target, so the builder carries the global element's
    // namespace and local name.
    QName elementName = getElementName(element);

    if (complexType.getQName() != null) {
      // Popping after all children are done limits the check to the current path: two sibling
      // fields of the same named type are allowed, only nesting of a type inside itself is
      // rejected.
      types.pop();
    }

    boolean qualified = element.getForm() == XmlSchemaForm.QUALIFIED;
    // The field map is keyed by the element's local name only, so two children with the same local
    // name in different namespaces share a key.
    return new XmlObjectDataNodeBuilder(elementName.getNamespaceURI(), elementName.getLocalPart(), qualified,
                                        builders, new FieldMap(elementName.getLocalPart()));
  }

  /**
   * Detects if this list is a wrapped list.
   *
   * @param element
   * @param type    to evaluate for the member element
   * @return true if wrapped list
   */
  private boolean isWrappedList(XmlSchemaElement element, Class<? extends XmlSchemaType> type) {
    // Every condition below must hold for a true result; any other shape falls through to false.
    XmlSchemaType schemaType = getSchemaType(element); // resolves if ref
    if (schemaType instanceof XmlSchemaSimpleType) {
      return false;
    }

    XmlSchemaComplexType complexType = (XmlSchemaComplexType) schemaType;
    // Any attribute on the wrapper disqualifies it, because a wrapped list has no place to keep
    // the wrapper's own values.
    if (complexType.getAttributes().size() > 0) {
      return false;
    }

    XmlSchemaParticle schemaParticle = complexType.getParticle();
    if (schemaParticle instanceof XmlSchemaSequence) {
      XmlSchemaSequence sequence = (XmlSchemaSequence) schemaParticle;
      // Example: Orders containing a sequence with one element Order of maxOccurs 5 qualifies; a
      // second sequence item, or Order with maxOccurs 1, does not.
      if (sequence.getItems().size() == 1) {
        XmlSchemaSequenceMember member = sequence.getItems().get(0);
        if (member instanceof XmlSchemaElement) {
          XmlSchemaElement memberElement = (XmlSchemaElement) member;
          if (memberElement.getMaxOccurs() > 1) {
            XmlSchemaType memberSchemaType = getSchemaType(memberElement); // resolves if ref
            // The class test separates the two wrapped-list cases: handleComplexType asks once
            // with XmlSchemaComplexType and once with XmlSchemaSimpleType for the same member.
            return type.isAssignableFrom(memberSchemaType.getClass());
          }
        }
      }
    }
    return false;
  }

  /**
   * Handle a wrapped list of complex types.
   *
   * @param element
   * @param types   to track recursion
   * @return xml object list data node builder
   */
  private XmlDataNodeBuilder handleWrappedComplexList(XmlSchemaElement element, Stack<QName> types) {
    // The cast holds because handleComplexType only calls this after isWrappedList has passed, and
    // that method returns false for simple wrapper types.
    XmlSchemaComplexType complexType = (XmlSchemaComplexType) getSchemaType(element);

    XmlSchemaParticle particle = complexType.getParticle();
    // The structure is checked again here so a mismatch fails with a descriptive
    // XmlDataNodeBuilderException rather than a ClassCastException.
    if (!(particle instanceof XmlSchemaSequence)) {
      throw new XmlDataNodeBuilderException(
              "Invalid particle type for complex type list: " + particle.getClass().getName());
    }
    XmlSchemaSequence sequence = (XmlSchemaSequence) particle;

    if (sequence.getItems().size() != 1) {
      throw new XmlDataNodeBuilderException("Expected 1 member of sequence, but found "
                                                    + sequence.getItems().size()
      );
    }

    XmlSchemaSequenceMember member = sequence.getItems().get(0);
    if (!(member instanceof XmlSchemaElement)) {
      throw new XmlDataNodeBuilderException("Expected element type, but found " + member.getClass());
    }

    XmlSchemaElement memberElement = (XmlSchemaElement) member;
    // isWrappedList already confirmed that the member's resolved type is a complex type.
    XmlSchemaComplexType memberComplexType = (XmlSchemaComplexType) getSchemaType(memberElement);

    // The repeated member goes through handleComplexElement and not handleComplexType, so it is
    // mapped as one object per item and the recursion stack still applies to its type.
    XmlObjectDataNodeBuilder builder = (XmlObjectDataNodeBuilder) handleComplexElement(memberElement,
                                                                                       memberComplexType, types);
    // The list takes the wrapper's name while its single item builder carries the member's name,
    // so the wrapper becomes the list field and the member becomes the item shape.
    QName elementName = getElementName(element);

    // Qualification follows the repeated member's form, not the wrapper's, unlike
    // handleComplexList which uses the element's own form.
    boolean qualified = memberElement.getForm() == XmlSchemaForm.QUALIFIED;
    // The true flag passed here is false for the unwrapped list built by handleComplexList; it is
    // the only constructor argument that tells the two list shapes apart.
    return new XmlObjectListDataNodeBuilder(elementName.getNamespaceURI(), elementName.getLocalPart(), qualified,
                                            Collections.singletonList(builder), true,
                                            new FieldMap(elementName.getLocalPart()));
  }

  /**
   * Handle a wrapped list of simple types.
   *
   * @param element
   * @return xml primitive list data node builder
   */
  private XmlDataNodeBuilder handleWrappedSimpleList(XmlSchemaElement element) {
    XmlSchemaComplexType complexType = (XmlSchemaComplexType) getSchemaType(element);

    // No structure checks are repeated here; the casts and get(0) rely on isWrappedList having
    // confirmed a one-element sequence whose member resolves to a simple type.
    XmlSchemaSequence schemaSequence = (XmlSchemaSequence) complexType.getParticle();

    XmlSchemaElement memberElement = (XmlSchemaElement) schemaSequence.getItems().get(0);
    XmlSchemaSimpleType simpleType = (XmlSchemaSimpleType) getSchemaType(memberElement);
    String namespaceURI = getElementName(element).getNamespaceURI();
    // The converter comes from the member's simple type, since the list values are the member's
    // text, not the wrapper's.
    Converter converter = converterFactory.get(getSchemaType(memberElement));

    boolean qualified = memberElement.getForm() == XmlSchemaForm.QUALIFIED;
    // The member's name is passed as the item name so each value is found under the repeated child
    // element, and the true flag marks it as wrapped as in handleWrappedComplexList.
    return new XmlPrimitiveListDataNodeBuilder(namespaceURI, getElementName(element).getLocalPart(),
                                               MappingTypes.getList(simpleType), converter, qualified,
                                               memberElement.getName(), true, Collections.emptyList(),
                                               new FieldMap(getElementName(element).getLocalPart()));
  }

  /**
   * Handle a simple content model.
   *
   * @param element
   * @param complexType
   * @param qualified
   * @return data node builder
   */
  private XmlDataNodeBuilder handleSimpleContentModel(XmlSchemaElement element, XmlSchemaComplexType complexType,
                                                      boolean qualified) {

    XmlSchemaSimpleContentExtension contentExtension =
            (XmlSchemaSimpleContentExtension) complexType.getContentModel().getContent();

    // Anonymous complex types give a null namespace to every builder made here, whatever namespace
    // the element itself has.
    String namespaceURI = complexType.getQName() != null ? complexType.getQName().getNamespaceURI() : null;

    // Add the attributes.
    List<XmlDataNodeBuilder> builders = new ArrayList<>();
    // Attributes are collected first; whether any were found decides between an object shape and a
    // plain primitive shape below.
    handleAttributes(contentExtension.getAttributes(), builders);

    //Find converter.
    XmlSchemaType schemaType = complexType.getParent().getParent().getTypeByQName(
            contentExtension.getBaseTypeName());
    Converter converter;
    // When the base type lookup finds no schema type, the converter is chosen from the base type's
    // QName alone.
    if (schemaType != null) {
      converter = converterFactory.get(schemaType);
    } else {
      converter = converterFactory.getByName(contentExtension.getBaseTypeName());
    }

    // Four shapes follow: attributes and repeated gives a list of objects, attributes only gives
    // one object, repeated only gives a primitive list, neither gives one primitive.
    if (builders.size() > 0) {

      // Create content builder
      if (element.getMaxOccurs() > 1) {

        // If we have a max occurs we need to add another level of nodes

        // The child is going to be a primitive...
        MappingType type = MappingTypes.get(complexType);
        QName elementName = getElementName(element);
        // The text value is a primitive builder named like the element itself, added after the
        // attribute builders, with the extra trailing true that the attribute and plain element
        // builders in this class do not pass.
        XmlPrimitiveDataNodeBuilder builder = new XmlPrimitiveDataNodeBuilder(namespaceURI,
                                                                              elementName.getLocalPart(), type,
                                                                              converter, qualified, false,
                                                                              null,
                                                                              new FieldMap(elementName
                                                                                                   .getLocalPart()),
                                                                              true);
        builders.add(builder);

        XmlDataNodeBuilder dataNodeBuilder = new XmlObjectDataNodeBuilder(namespaceURI,
                                                                          elementName.getLocalPart(),
                                                                          qualified, builders,
                                                                          new FieldMap(elementName.getLocalPart()));

        // The FieldMap here gets false as a second argument, the only place this factory builds a
        // FieldMap that way; the object list is not wrapped, so false is also passed as the
        // wrapped flag.
        return new XmlObjectListDataNodeBuilder(namespaceURI, elementName.getLocalPart(), qualified,
                                                Collections.singletonList(dataNodeBuilder), false,
                                                new FieldMap(elementName.getLocalPart(), false));
      } else {

        // Example: a single price element with a currency attribute becomes an object with two
        // children, the currency attribute builder and the price text builder.
        MappingType type = MappingTypes.get(complexType);
        QName elementName = element.getQName();
        XmlPrimitiveDataNodeBuilder builder = new XmlPrimitiveDataNodeBuilder(namespaceURI,
                                                                              elementName.getLocalPart(), type,
                                                                              converter, qualified, false,
                                                                              null,
                                                                              new FieldMap(elementName.getLocalPart()),
                                                                              true);
        builders.add(builder);
        return new XmlObjectDataNodeBuilder(namespaceURI, elementName.getLocalPart(), qualified, builders,
                                            new FieldMap(elementName.getLocalPart()));
      }

    } else {
      if (element.getMaxOccurs() > 1) {
        // Without attributes the element maps directly to a list of primitive values; the null
        // item name and false flag differ from the wrapped simple list, which names its member
        // element.
        MappingType type = MappingTypes.getList(complexType);
        return new XmlPrimitiveListDataNodeBuilder(namespaceURI, getElementName(element).getLocalPart(), type,
                                                   converter, qualified, null, false, null,
                                                   new FieldMap(getElementName(element).getLocalPart()));
      } else {
        MappingType type = MappingTypes.get(complexType);
        // With neither attributes nor repetition the type behaves like its simple base, so only
        // the converter and mapping type set it apart from a plain simple-typed element.
        return new XmlPrimitiveDataNodeBuilder(namespaceURI, element.getQName().getLocalPart(), type, converter,
                                               qualified, false, null,
                                               new FieldMap(element.getQName().getLocalPart()));
      }
    }
  }

  /**
   * Handle complex content model extensions.
   *
   * @param complexType
   * @param builders    data node builders
   * @param types
   */
  private void handleComplexContentModel(XmlSchemaComplexType complexType, List<XmlDataNodeBuilder> builders,
                                         Stack<QName> types) {
    // Types without a content model add nothing here; their particle and attributes are already
    // handled by the caller.
    if (complexType.getContentModel() == null) {
      return;
    }

    XmlSchemaContentModel contentModel = complexType.getContentModel();
    XmlSchemaContent content = contentModel.getContent();
    // Simple content only adds attributes; its text value is not mapped on this path, since
    // handleComplexType sends simple content elements to handleSimpleContentModel first.
    if (contentModel.getContent() instanceof XmlSchemaSimpleContentExtension) {
      XmlSchemaSimpleContentExtension contentExtension =
              (XmlSchemaSimpleContentExtension) contentModel.getContent();

      // Add the attributes.
      handleAttributes(contentExtension.getAttributes(), builders);

    } else {

      // Any content other than a simple content extension must be a complex content extension;
      // restrictions are rejected here.
      if (!(content instanceof XmlSchemaComplexContentExtension)) {
        throw new XmlDataNodeBuilderException("Unsupported content model: " + content);
      }
      XmlSchemaComplexContentExtension contentExtension = (XmlSchemaComplexContentExtension) content;

      // Get content particle.
      XmlSchemaParticle particle = contentExtension.getParticle();
      // The extension's own fields are appended before the base type's, so a type B extending A
      // with fields b1 and a1 yields children in the order b1, then a1.
      handleParticle(particle, builders, types);

      // Add the attributes.
      handleAttributes(contentExtension.getAttributes(), builders);

      // Check for base type.
      QName baseTypeQName = contentExtension.getBaseTypeName();

      // An extension without a base type name adds only its own particle and attributes.
      if (baseTypeQName != null) {
        XmlSchemaType schemaType = complexType.getParent().getParent().getTypeByQName(baseTypeQName);

        // Base types that resolve to a simple type or to nothing add no fields.
        if (schemaType instanceof XmlSchemaComplexType) {
          XmlSchemaComplexType schemaComplexType = (XmlSchemaComplexType) schemaType;
          handleParticle(schemaComplexType.getParticle(), builders, types);
          handleAttributes(schemaComplexType.getAttributes(), builders);
          // Recursing on the base walks the whole inheritance chain, for example C extends B
          // extends A adds C, then B, then A fields, but base types are never pushed on the
          // recursion stack.
          handleComplexContentModel(schemaComplexType, builders, types);
        }
      }
    }
  }

  /**
   * Handle any attributes into field builders.
   *
   * @param attributes list of attributes (see complexType.getAttributes)
   * @param builders   for the element that contains these attributes.
   */
  private void handleAttributes(List<XmlSchemaAttributeOrGroupRef> attributes, List<XmlDataNodeBuilder> builders) {
    // A null or empty list leaves the builders unchanged, so callers may pass attributes without
    // checking them.
    if (attributes == null || attributes.size() == 0) {
      return;
    }

    attributes.forEach(
            attribute -> {
              // Every entry is cast to XmlSchemaAttribute; attribute group references are not
              // resolved here.
              XmlSchemaAttribute attr = (XmlSchemaAttribute) attribute;
              String attributeNamespaceURI = attr.getQName() != null
                      ? attr.getQName().getNamespaceURI() : null;

              // A null converter is possible from getConverter only when the attribute itself is
              // null, which this lambda never passes.
              Converter converter = getConverter(attr);

              // The true after the qualified flag is what marks this builder as an attribute;
              // element builders in this class pass false in that position.
              XmlDataNodeBuilder attributeBuilder = new XmlPrimitiveDataNodeBuilder(attributeNamespaceURI,
                                                                                    attr.getName(),
                                                                                    MappingTypes.get(attr),
                                                                                    converter,
                                                                                    attr.getForm()
                                                                                            == XmlSchemaForm.QUALIFIED,
                                                                                    true, null,
                                                                                    new FieldMap(attr
                                                                                                         .getName()));
              // Attributes are appended after any element children already in the list, keeping
              // schema element order first.
              builders.add(attributeBuilder);
            }
    );
  }

  /**
   * Handles complex lists.
   *
   * @param element
   * @param complexType
   * @param types
   * @return xml object list data node builder
   */
  private XmlDataNodeBuilder handleComplexList(XmlSchemaElement element, XmlSchemaComplexType complexType,
                                               Stack<QName> types) {
    // Recursion is tracked exactly as in handleComplexElement, so a repeated element of a named
    // type is also rejected when that type is already being built higher up.
    if (complexType.getQName() != null) {
      if (types.contains(complexType.getQName())) {
        throw new XmlDataNodeBuilderException("Recursive schemas not supported: " + complexType.getQName());
      }
      types.push(complexType.getQName());
    }

    // Accessing xs:sequence, learn all of the element children.
    XmlSchemaParticle particle = complexType.getParticle();
    List<XmlDataNodeBuilder> builders = new ArrayList<>();
    // The repeated element's children are collected the same way as for a single object; only the
    // outer list wrapper differs.
    handleParticle(particle, builders, types);

    // Handle complex model.
    handleComplexContentModel(complexType, builders, types);

    // Attribute builders are made inline with the same arguments handleAttributes would use, so
    // the result matches that helper.
    if (complexType.getAttributes().size() > 0) {
      logger.debug("handleComplexType: setting attributes");
      complexType.getAttributes().forEach(
              attribute -> {
                XmlSchemaAttribute attr = (XmlSchemaAttribute) attribute;
                String namespaceURI = attr.getQName() != null ? attr.getQName().getNamespaceURI() : null;
                Converter converter = getConverter(attr);
                XmlPrimitiveDataNodeBuilder dataNodeBuilder = new XmlPrimitiveDataNodeBuilder(namespaceURI,
                                                                                               attr.getName(),
                                                                                               MappingTypes.get(attr),
                                                                                               converter,
                                                                                               attr.getForm()
                                                                                                       ==
                                                                                                       XmlSchemaForm.QUALIFIED,
                                                                                               true, null,
                                                                                               new FieldMap(attr
                                                                                                                    .getName()));
                builders.add(dataNodeBuilder);
              }
      );
    }

    QName elementName = getElementName(element);

    if (complexType.getQName() != null) {
      // The pop happens before the builders are created, but all child walking is done, so the
      // stack is back to the caller's state.
      types.pop();
    }

    // Make an object builder to setup an xml list object builder.
    boolean qualified = getTarget(element).getForm() == XmlSchemaForm.QUALIFIED;
    // Each list item is described by one object builder; the list builder reuses the same name and
    // namespace for the repeated element, and its false flag marks it as not wrapped.
    XmlObjectDataNodeBuilder builder = new XmlObjectDataNodeBuilder(elementName.getNamespaceURI(),
                                                                    elementName.getLocalPart(), qualified, builders,
                                                                    new FieldMap(elementName.getLocalPart()));

    // Make a list of objects.
    return new XmlObjectListDataNodeBuilder(elementName.getNamespaceURI(), elementName.getLocalPart(), qualified,
                                            Collections.singletonList(builder), false,
                                            new FieldMap(elementName.getLocalPart()));
  }

  /**
   * Handle xs:sequence type
   *
   * @param sequence xsd xs:sequence element
   * @param types
   * @return all of the new child data node builders from this xs:sequence.
   */
  private List<XmlDataNodeBuilder> handleSequence(XmlSchemaSequence sequence, Stack<QName> types) {
    logger.debug("handleSequence: type {}", sequence);
    List<XmlDataNodeBuilder> builders = new ArrayList<>();
    // Members are handled in schema order and each one appends to the same list, so nested groups
    // and choices flatten into this sequence's children.
    sequence.getItems().forEach(
            member -> {
              handleMember(member, builders, types);
            });
    return builders;
  }

  /**
   * Handle element node.
   *
   * @param element
   * @param types
   * @return a node builder for this element.
   */
  private XmlDataNodeBuilder handleElement(XmlSchemaElement element, Stack<QName> types) {

    logger.debug("handleElement: type {} {}", element, element.getQName());

    // References are resolved inside getSchemaType, so a reference element takes its type from the
    // global element it points to.
    XmlSchemaType schemaType = getSchemaType(element);

    // Anonymous simple types have a null QName, which never equals ANY_QNAME, so they fall through
    // to the typed branches.
    QName qName = schemaType.getQName();
    if (schemaType instanceof XmlSchemaSimpleType) {
      // A kept reference supplies maxOccurs, while names and form come from its target.
      long maxOccurs = element.getMaxOccurs();
      element = getTarget(element);
      if (ANY_QNAME.equals(qName)) {
        String namespaceURI = element.getQName() != null ? element.getQName().getNamespaceURI() : null;

        return new XmlAnyDataNodeBuilder(namespaceURI, element.getName(), MappingType.None,
                                         element.getForm() == XmlSchemaForm.QUALIFIED,
                                         new FieldMap(element.getName()));
      }

      // A repeated simple element becomes a primitive list whose item name is the element name,
      // with false for the wrapped flag, unlike handleWrappedSimpleList.
      if (maxOccurs > 1) {
        logger.debug("simpleType1: {} - {}", schemaType.getQName(), element.getWireName());
        String namespaceURI = element.getQName() != null ? element.getQName().getNamespaceURI() : null;

        //Find converter.
        Converter converter = converterFactory.get(schemaType);

        boolean qualified = element.getForm() == XmlSchemaForm.QUALIFIED;
        return new XmlPrimitiveListDataNodeBuilder(namespaceURI, element.getName(),
                                                   MappingTypes.getList(schemaType), converter, qualified,
                                                   element.getName(), false, Collections.emptyList(),
                                                   new FieldMap(element.getName()));
      } else {
        logger.debug("simpleType2: {} - {}", schemaType.getQName(), element.getWireName());
        // In the single-value branch a reference is replaced by its target so the builder's name,
        // namespace and form come from the global element.
        element = element.isRef() ? element.getRef().getTarget() : element;

        String namespaceURI = element.getQName() != null ? element.getQName().getNamespaceURI() : null;

        //Find converter.
        Converter converter = converterFactory.get(schemaType);

        // The mapping type is computed again from the possibly dereferenced element; the converter
        // uses the type resolved before that.
        return new XmlPrimitiveDataNodeBuilder(namespaceURI, element.getName(),
                                               MappingTypes.get(getSchemaType(element)),
                                               converter, element.getForm() == XmlSchemaForm.QUALIFIED,
                                               false, null, new FieldMap(element.getName()));
      }
    } else {
      // Every type that is not simple is cast to XmlSchemaComplexType here and handled by
      // handleComplexType.
      return handleComplexType(element, (XmlSchemaComplexType) schemaType, types);
    }
  }


  /**
   * Handle xs:group ref.
   *
   * @param groupRef
   * @param types
   * @return list of new data node builders
   */
  private List<XmlDataNodeBuilder> handleGroupRef(XmlSchemaGroupRef groupRef, Stack<QName> types) {
    logger.debug("handleGroupRef: type {}", groupRef);

    // A group reference contributes the fields of its group's particle directly to the enclosing
    // type, with no object level of its own.
    XmlSchemaGroupParticle particle = groupRef.getParticle();

    List<XmlDataNodeBuilder> builders = new ArrayList<>();

    // A missing particle yields an empty list, so an unresolved or empty group adds no fields and
    // raises no error.
    if (particle != null) {
      handleParticle(particle, builders, types);
    }

    return builders;
  }

  /**
   * Handle xs:group
   *
   * @param group
   * @param types
   * @return list of new data node builders
   */
  private List<XmlDataNodeBuilder> handleGroup(XmlSchemaGroup group, Stack<QName> types) {
    logger.debug("handleGroup: type {}", group);

    XmlSchemaGroupParticle particle = group.getParticle();

    List<XmlDataNodeBuilder> builders = new ArrayList<>();

    // Same null handling as handleGroupRef: a group with no particle contributes nothing.
    if (particle != null) {
      handleParticle(particle, builders, types);
    }

    return builders;
  }

  /**
   * Handle xs:choice
   *
   * @param choice
   * @param types
   * @return list of new data node builders
   */
  private List<XmlDataNodeBuilder> handleChoice(XmlSchemaChoice choice, Stack<QName> types) {
    logger.debug("handleChoice: type {}", choice);

    // A choice is a list of elements (or element options). Treat the choice
    // as a sequence of options.
    List<XmlDataNodeBuilder> builders = new ArrayList<>();
    // Every option of the choice becomes a field of the enclosing object, so a choice between a
    // and b maps to an object with both a and b.
    choice.getItems().forEach(
            member -> {
              handleMember(member, builders, types);
            });
    return builders;
  }

  /**
   * Handle xs:all
   *
   * @param all
   * @param types
   * @return list of new data node builders
   */
  private List<XmlDataNodeBuilder> handleAll(XmlSchemaAll all, Stack<QName> types) {
    logger.debug("handleAll: type {}", all);
    List<XmlDataNodeBuilder> builders = new ArrayList<>();
    // xs:all members are handled like sequence members; the unordered nature of xs:all does not
    // change the builders.
    all.getItems().forEach(
            member -> {
              handleMember(member, builders, types);
            });
    return builders;
  }

  /**
   * Handle xs:sequence, xs:choice, xs:element, xs:all, xs:any and xs:group ref.
   *
   * @param schemaParticle
   * @param builders
   * @param types
   */
  private void handleParticle(XmlSchemaParticle schemaParticle, List<XmlDataNodeBuilder> builders,
                              Stack<QName> types) {
    // Complex types with no particle, such as ones holding only attributes or only a content
    // model, reach here with null and add nothing.
    if (schemaParticle == null) {
      return;
    }

    if (schemaParticle instanceof XmlSchemaSequence) {
      List<XmlDataNodeBuilder> nodeBuilders = handleSequence((XmlSchemaSequence) schemaParticle, types);
      builders.addAll(nodeBuilders);
    } else if (schemaParticle instanceof XmlSchemaChoice) {
      List<XmlDataNodeBuilder> nodeBuilders = handleChoice((XmlSchemaChoice) schemaParticle, types);
      builders.addAll(nodeBuilders);
    } else if (schemaParticle instanceof XmlSchemaElement) {
      // Unlike handleMember, a particle element is passed on without dereferencing; handleElement
      // still resolves its type through getSchemaType.
      XmlDataNodeBuilder nodeBuilder = handleElement((XmlSchemaElement) schemaParticle, types);
      builders.add(nodeBuilder);
    } else if (schemaParticle instanceof XmlSchemaAll) {
      List<XmlDataNodeBuilder> nodeBuilders = handleAll((XmlSchemaAll) schemaParticle, types);
      builders.addAll(nodeBuilders);
    } else if (schemaParticle instanceof XmlSchemaAny) {
      // handleAny always throws, so any schema containing xs:any fails here with
      // XmlDataNodeBuilderException.
      XmlDataNodeBuilder nodeBuilder = handleAny();
      builders.add(nodeBuilder);
    } else if (schemaParticle instanceof XmlSchemaGroupRef) {
      List<XmlDataNodeBuilder> nodeBuilders = handleGroupRef((XmlSchemaGroupRef) schemaParticle, types);
      builders.addAll(nodeBuilders);
    } else {
      // Particle kinds not listed above stop the whole build rather than being skipped.
      throw new XmlDataNodeBuilderException("Unsupported schema particle type: " + schemaParticle
              .getClass().getName());
    }
  }

  /**
   * Handle the members of a sequence or choice.
   *
   * @param member   xs schema item
   * @param builders list of new data node builders
   * @param types
   */
  private void handleMember(XmlSchemaObjectBase member, List<XmlDataNodeBuilder> builders, Stack<QName> types) {
    if (member instanceof XmlSchemaElement) {
      XmlSchemaElement item = (XmlSchemaElement) member;
      // References are swapped for their target here, so the child builder is named after the
      // global element being referenced.
      // A repeated reference is kept so that its own maxOccurs applies.
      XmlSchemaElement element = item.isRef() && item.getMaxOccurs() <= 1
              ? item.getRef().getTarget() : item;
      XmlDataNodeBuilder builder = handleElement(element, types);
      builders.add(builder);
    } else if (member instanceof XmlSchemaAny) {
      XmlDataNodeBuilder builder = handleAny();
      builders.add(builder);
    } else if (member instanceof XmlSchemaChoice) {
      List<XmlDataNodeBuilder> nodeBuilders = handleChoice((XmlSchemaChoice) member, types);
      builders.addAll(nodeBuilders);
    } else if (member instanceof XmlSchemaGroup) {
      List<XmlDataNodeBuilder> nodeBuilders = handleGroup((XmlSchemaGroup) member, types);
      builders.addAll(nodeBuilders);
    } else if (member instanceof XmlSchemaGroupRef) {
      List<XmlDataNodeBuilder> nodeBuilders = handleGroupRef((XmlSchemaGroupRef) member, types);
      builders.addAll(nodeBuilders);
    } else if (member instanceof XmlSchemaSequence) {
      List<XmlDataNodeBuilder> nodeBuilders = handleSequence((XmlSchemaSequence) member, types);
      builders.addAll(nodeBuilders);
    } else {
      // Any member of another kind aborts the build, so a schema containing one cannot be partly
      // mapped.
      throw new XmlDataNodeBuilderException("Invalid member type: " + member);
    }
  }

  /**
   * Get converter for an attribute.
   *
   * @param attr
   * @return a converter or null if doesn't match.
   */
  private Converter getConverter(XmlSchemaAttribute attr) {
    Converter converter = null;
    // A null attribute gives a null converter without any lookup.
    if (attr != null) {

      // Find schema type.
      XmlSchemaType schemaType = attr.getSchemaType();
      // An attribute with a named rather than inline type is resolved by QName through the schema
      // that owns it.
      if (schemaType == null) {
        schemaType = attr.getParent().getParent().getTypeByQName(attr.getSchemaTypeName());
      }

      //Find converter.
      if (schemaType != null) {
        converter = converterFactory.get(schemaType);
      } else {
        // When the named type cannot be found, the converter is chosen from the type's QName
        // alone.
        converter = converterFactory.getByName(attr.getSchemaTypeName());
      }
    }

    return converter;
  }

  /**
   * Resolve the schema type for an element (includes dereferencing of references.)
   *
   * @param element
   * @return schema type
   */
  private XmlSchemaType getSchemaType(XmlSchemaElement element) {
    // Inline types win over type names; only when no inline type is present is the QName looked
    // up.
    if (!element.isRef()) {
      XmlSchemaType schemaType = element.getSchemaType();
      if (schemaType == null) {
        QName schemaTypeName = element.getSchemaTypeName();
        if (schemaTypeName == null) {
          // An element with neither an inline type nor a type name cannot be mapped, so the build
          // fails with MapperException rather than producing an untyped builder.
          throw new MapperException("Unable to find type for element: " + element.getQName());
        }
        return element.getParent().getParent().getTypeByQName(schemaTypeName);
      }
      return schemaType;
    }
    // Reference chains are followed one target at a time until an element with its own type is
    // reached.
    return getSchemaType(element.getRef().getTarget());
  }

  /**
   * Get the element name which may have a reference..
   *
   * @param element
   * @return qname of this element
   */
  private QName getElementName(XmlSchemaElement element) {
    // For a reference the target's QName is used, so the builder name matches the referenced
    // global element, not the local reference.
    if (element.isRef()) {
      return element.getRef().getTargetQName();
    } else {
      return element.getQName();
    }
  }

  /**
   * Get the referenced element, or the element itself when it is not a reference.
   */
  private XmlSchemaElement getTarget(XmlSchemaElement element) {
    return element.isRef() ? element.getRef().getTarget() : element;
  }

  /**
   * Handle xs:any.
   *
   * @return new data node builder
   */
  private XmlDataNodeBuilder handleAny() {
    // Always throws; every xs:any found in a particle or member ends the build here.
    throw new XmlDataNodeBuilderException("'any' xml types are not supported");
  }

  /**
   * Maps a bare schema type to one builder under the given field name; no element exists, so
   * qualification is always false and maxOccurs is never consulted.
   */
  public List<XmlDataNodeBuilder> create(XmlSchemaType type, String name) {

    logger.debug("handleElement: type {} {}", type, type.getQName());

    QName qName = type.getQName();
    if (type instanceof XmlSchemaSimpleType) {
      if (ANY_QNAME.equals(qName)) {
        // Namespace comes from the type's QName because there is no element to supply one.
        String namespaceURI = qName.getNamespaceURI();
        XmlDataNodeBuilder builder = new XmlAnyDataNodeBuilder(namespaceURI, name, MappingType.None, false,
                                                               new FieldMap(name));
        return Collections.singletonList(builder);
      }

      // The simple type's QName is used directly here, so the type passed in is expected to be
      // named.
      String namespaceURI = qName.getNamespaceURI();

      //Find converter.
      Converter converter = converterFactory.get(type);

      XmlDataNodeBuilder builder = new XmlPrimitiveDataNodeBuilder(namespaceURI, name,
                                                                   MappingTypes.get(type),
                                                                   converter, false,
                                                                   false, null, new FieldMap(name));
      return Collections.singletonList(builder);
    } else {
      // A fresh stack keeps recursion tracking separate from any earlier call, as in
      // create(XmlSchemaElement).
      Stack<QName> types = new Stack<>();
      // The name-based overloads below are used, since there is no element for the element-based
      // ones to read.
      XmlDataNodeBuilder builder = handleComplexType(name, (XmlSchemaComplexType) type, types);
      return Collections.singletonList(builder);
    }
  }

  /**
   * Parse a complex type to create data node builders.
   * <p> See if handle as complex element (post-mapping is an object),
   * or complex simple types (post-mapping is a primitive type).
   * </p>
   *
   * @param complexType
   * @param types       to track recursion
   * @return should be an XmlObjectDataNodeBuilder
   */
  private XmlDataNodeBuilder handleComplexType(String name, XmlSchemaComplexType complexType,
                                               Stack<QName> types) {

    // Unlike the element version, this overload never checks for wrapped or repeated lists,
    // because without an element there is no maxOccurs to read.
    logger.debug("handleComplexType: type {}", complexType);

    if (complexType.isAbstract()) {
      throw new XmlDataNodeBuilderException("Abstract complex types are not supported");
    }

    // Handle xs:string with attribute.
    XmlSchemaContentModel contentModel = complexType.getContentModel();
    if (contentModel != null && contentModel.getContent() instanceof XmlSchemaSimpleContentExtension) {
      // qualified is always false because a bare type carries no element form.
      return handleSimpleContentModel(name, complexType, false);

    } else {
      return handleComplexElement(name, complexType, types);
    }

  }

  /**
   * Handle a simple content model.
   *
   * @param complexType
   * @param qualified
   * @return xml primitive data node builder
   */
  private XmlDataNodeBuilder handleSimpleContentModel(String name, XmlSchemaComplexType complexType,
                                                      boolean qualified) {

    XmlSchemaSimpleContentExtension contentExtension =
            (XmlSchemaSimpleContentExtension) complexType.getContentModel().getContent();

    // Anonymous types give a null namespace here, as in the element version.
    String namespaceURI = complexType.getQName() != null ? complexType.getQName().getNamespaceURI() : null;

    // Add the attributes.
    List<XmlDataNodeBuilder> builders = new ArrayList<>();
    // Attribute builders collected here are handed to the primitive builder itself instead of
    // being wrapped in an object builder.
    handleAttributes(contentExtension.getAttributes(), builders);

    //Find converter.
    XmlSchemaType schemaType = complexType.getParent().getParent().getTypeByQName(
            contentExtension.getBaseTypeName());
    Converter converter;
    if (schemaType != null) {
      converter = converterFactory.get(schemaType);
    } else {
      converter = converterFactory.getByName(contentExtension.getBaseTypeName());
    }

    MappingType type = MappingTypes.get(complexType);
    // Always one primitive builder, even when attributes exist; the attribute builders go in as
    // its seventh argument, where the element version always passes null.
    return new XmlPrimitiveDataNodeBuilder(namespaceURI, name, type, converter, qualified, false,
                                           builders, new FieldMap(name));
  }

  /**
   * Handle a complex element.
   * <p>
   * Parse all children and attributes to create new child data node builders.
   * All children and attributes are added to this element's data node builder.
   * </p>
   *
   * @param complexType
   * @param types       to track recursion
   * @return xml object data node builder
   */
  private XmlDataNodeBuilder handleComplexElement(String name, XmlSchemaComplexType complexType, Stack<QName> types) {
    // Same push and contains check as the element version, so a type that refers back to itself
    // fails here too.
    if (complexType.getQName() != null) {
      if (types.contains(complexType.getQName())) {
        throw new XmlDataNodeBuilderException("Recursive schemas not supported: " + complexType.getQName());
      }
      types.push(complexType.getQName());
    }

    // Accessing xs:sequence, learn all of the element children.
    XmlSchemaParticle schemaParticle = complexType.getParticle();
    List<XmlDataNodeBuilder> builders = new ArrayList<>();
    // Children are collected in the same order as the element version: particle, then complex
    // content extensions, then the type's own attributes.
    handleParticle(schemaParticle, builders, types);

    // Handle complex model.
    handleComplexContentModel(complexType, builders, types);

    // Add the attributes.
    handleAttributes(complexType.getAttributes(), builders);

    // The namespace comes from the type's QName; the field name comes from the caller's name
    // argument, not from the type.
    QName elementName = complexType.getQName();

    if (complexType.getQName() != null) {
      types.pop();
    }

    // Object builders made from a bare type are never qualified, and their field map key is the
    // caller's name.
    return new XmlObjectDataNodeBuilder(elementName.getNamespaceURI(), name, false, builders,
                                        new FieldMap(name));
  }

}
