/*
 * Turns an Apache XmlSchema element or named type into a tree of MapperBuilder objects that map
 * DOM nodes, walking the schema recursively from the two public create methods. Simple types
 * become primitive builders. Complex types are routed by shape (simple content, wrapped list,
 * repeated element, plain object), and their particles, extension bases and attributes are
 * collected into flat child-builder lists. One Stack of type QNames is threaded through each walk:
 * a named complex type stays pushed while its children are built and is popped afterwards, so a
 * type nested inside itself throws instead of recursing forever.
 */
package com.pb.spectrum.platform.stages.externalws.mapping.mapper.impl.xml;

import com.pb.spectrum.platform.stages.externalws.mapping.FieldMap;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.MapperException;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.impl.MapperBuilder;
import com.pb.spectrum.platform.stages.externalws.mapping.node.impl.xml.builder.XmlDataNodeBuilderException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

import javax.xml.namespace.QName;

import org.apache.ws.commons.schema.XmlSchemaAll;
import org.apache.ws.commons.schema.XmlSchemaAny;
import org.apache.ws.commons.schema.XmlSchemaAttribute;
import org.apache.ws.commons.schema.XmlSchemaAttributeGroup;
import org.apache.ws.commons.schema.XmlSchemaAttributeGroupMember;
import org.apache.ws.commons.schema.XmlSchemaAttributeGroupRef;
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
import org.apache.ws.commons.schema.XmlSchemaUse;
import org.apache.ws.commons.schema.utils.XmlSchemaObjectBase;
import org.apache.ws.commons.schema.utils.XmlSchemaRef;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

/**
 * The only fields are static, and each create call allocates its own type stack, so no state
 * carries over from one build to the next.
 */
public class XmlMapperBuilderFactory {

    private static final Logger logger = LoggerFactory.getLogger(XmlMapperBuilderFactory.class);

    /**
     * Compared against XmlSchemaUse.toString(), so an attribute counts as required only when its
     * use renders exactly as this string.
     */
    private static final String REQUIRED = "required";

    /**
     * Entry point for an element declaration. getSchemaType and getElementName follow element
     * references, so a ref element is built under its target's name and type. Required comes from
     * minOccurs and qualification from the element's form on the simple path. The complex path
     * always passes qualified as true.
     */
    public MapperBuilder<Node> create(XmlSchemaElement element) {
        logger.debug("create: type {} {}", element, element.getQName());

        XmlSchemaType schemaType = getSchemaType(element);

        if (schemaType instanceof XmlSchemaSimpleType) {
            QName elementName = getElementName(element);
            // The boolean after the qualified flag is false for element builders and true for the
            // attribute builders made in handleAttributes.
            return new XmlPrimitiveMapperBuilder(null, elementName.getNamespaceURI(), elementName.getLocalPart(),
                    MappingTypes.get(schemaType), isRequired(element), element.getForm() == XmlSchemaForm.QUALIFIED,
                    false, null, null, null, new FieldMap(elementName.getLocalPart()));
        }

        // Otherwise, the type is a complex container
        Stack<QName> types = new Stack<>();
        // The cast relies on every non-simple XmlSchemaType being a complex type; the stack starts
        // empty for this walk.
        return handleComplexType(element, (XmlSchemaComplexType) schemaType, types, true);
    }

    /**
     * The order of the checks matters. Simple content is tested first, so an element with text and
     * attributes is never treated as a list. A wrapped list of complex items is tested before a
     * wrapped list of simple items. Only then does a repeated element (maxOccurs > 1) become a
     * plain list. For example, a type whose sequence holds one item element with maxOccurs
     * unbounded and a complex type goes to handleWrappedComplexList.
     */
    private MapperBuilder<Node> handleComplexType(XmlSchemaElement element, XmlSchemaComplexType complexType, Stack<QName> types, boolean qualified) {
        logger.debug("handleComplexType: type {}", complexType);

        // Rejected before any builder or stack entry is made.
        if (complexType.isAbstract()) {
            throw new MapperException("Abstract complex types are not supported");
        }

        XmlSchemaContentModel contentModel = complexType.getContentModel();

        if (contentModel != null && contentModel.getContent() instanceof XmlSchemaSimpleContentExtension) {
            return handleSimpleContentModel(element, complexType, qualified);
        } else if (isWrappedList(element, XmlSchemaComplexType.class)) {
            return handleWrappedComplexList(element, types, qualified);
        } else if (isWrappedList(element, XmlSchemaSimpleType.class)) {
            return handleWrappedSimpleList(element);
        } else if (element.getMaxOccurs() > 1) {
            return handleComplexList(element, complexType, types);
        } else {
            return handleComplexElement(element, complexType, types, qualified);
        }
    }

    /**
     * Builds one object builder whose children come from the type's content. Anonymous types (null
     * QName) are never pushed, so recursion is detected only through named types. For example,
     * with A containing B and B containing A, the stack holds [A, B] when A appears again, and the
     * exception is thrown. An exception skips the pop, but it also ends the create call that owns
     * the stack.
     */
    private MapperBuilder<Node> handleComplexElement(XmlSchemaElement element, XmlSchemaComplexType complexType, Stack<QName> types, boolean qualified) {
        if (complexType.getQName() != null) {
            // contains checks only the current ancestor path. A type reused in two sibling
            // branches is accepted because it is popped after the first branch finishes.
            if (types.contains(complexType.getQName())) {
                throw new XmlDataNodeBuilderException("Recursive schemas not supported: " + complexType.getQName());
            } else {
                types.push(complexType.getQName());
            }
        }
        List<MapperBuilder> builders = new ArrayList<>();
        // Children are appended in this order: the type's own particle, then any complex-content
        // extension content, then the type's attributes.
        handleComplexType(complexType, builders, types);
        QName elementName = getElementName(element);
        if (complexType.getQName() != null) {
            types.pop();
        }
        // Required comes from the element's minOccurs; qualified is whatever the caller decided.
        return new XmlObjectMapperBuilder(null, elementName.getNamespaceURI(), elementName.getLocalPart(), isRequired(element), qualified, builders, null, new FieldMap(elementName.getLocalPart()));
    }

    /**
     * Shared by element handling and base-type expansion. Base types reach this method without
     * being pushed onto the recursion stack.
     */
    private void handleComplexType(XmlSchemaComplexType complexType, List<MapperBuilder> builders, Stack<QName> types) {
        XmlSchemaParticle schemaParticle = complexType.getParticle();
        handleParticle(schemaParticle, builders, types);
        handleComplexContentModel(complexType, builders, types);
        handleAttributes(complexType.getAttributes(), builders);
    }

    /**
     * Returns at once on a null or empty list. Each entry must be a plain attribute or an
     * attribute group reference. Group references are expanded inline, so their attributes become
     * siblings of the directly declared ones.
     */
    private void handleAttributes(List<XmlSchemaAttributeOrGroupRef> attributes, final List<MapperBuilder> builders) {
        if (attributes == null || attributes.size() == 0) {
            return;
        }

        logger.debug("handleAttributes: setting attributes");

        attributes.forEach(attribute -> {
            if (attribute instanceof XmlSchemaAttribute) {
                XmlSchemaAttribute attr = (XmlSchemaAttribute) attribute;
                // An attribute without a QName is given a null namespace.
                String namespaceURI = attr.getQName() != null ? attr.getQName().getNamespaceURI() : null;
                // Required comes from the attribute's use, not from occurrence counts.
                XmlPrimitiveMapperBuilder mapperBuilder = new XmlPrimitiveMapperBuilder(null, namespaceURI, attr.getName(), MappingTypes.get(attr),
                        isRequired(attr), attr.getForm() == XmlSchemaForm.QUALIFIED, true, null, null, null, new FieldMap(attr.getName()));
                builders.add(mapperBuilder);
            } else {
                XmlSchemaAttributeGroupRef attrGroupRef = (XmlSchemaAttributeGroupRef) attribute;
                handleAttributes(attrGroupRef, builders);
            }
        });
    }

    /**
     * A reference with no XmlSchemaRef adds nothing. A ref whose target is null is absorbed by the
     * null check in the group overload.
     */
    private void handleAttributes(XmlSchemaAttributeGroupRef attributeGroupRef, List<MapperBuilder> builders) {
        XmlSchemaRef<XmlSchemaAttributeGroup> attrSchemaRef = attributeGroupRef.getRef();
        if (attrSchemaRef != null) {
            handleAttributes(attrSchemaRef.getTarget(), builders);
        }
    }

    /**
     * Plain members are buffered and emitted only after nested groups and group references have
     * been expanded. So a group holding attribute a and a reference to a group with b yields
     * builders b then a.
     */
    private void handleAttributes(XmlSchemaAttributeGroup attributeGroup, List<MapperBuilder> builders) {

        if (attributeGroup != null) {
            List<XmlSchemaAttributeGroupMember> groupMembers = attributeGroup.getAttributes();
            List<XmlSchemaAttributeOrGroupRef> attributes = new ArrayList<>();
            groupMembers.forEach(attribute -> {
                if (attribute instanceof XmlSchemaAttribute) {
                    attributes.add((XmlSchemaAttribute) attribute);
                } else if (attribute instanceof XmlSchemaAttributeGroup) {
                    handleAttributes((XmlSchemaAttributeGroup) attribute, builders);
                } else {
                    handleAttributes((XmlSchemaAttributeGroupRef) attribute, builders);
                }
            });

            handleAttributes(attributes, builders);
        }
    }

    /**
     * Returns true only when the element's type is complex, its particle is a sequence with
     * exactly one item, that item is an element with maxOccurs > 1, and the item's resolved type
     * is an instance of the given class. A sequence with two items, or one item with maxOccurs 1,
     * gives false.
     */
    private boolean isWrappedList(XmlSchemaElement element, Class<? extends XmlSchemaType> type) {
        XmlSchemaType schemaType = getSchemaType(element);
        if (schemaType instanceof XmlSchemaSimpleType) {
            return false;
        }
        XmlSchemaComplexType complexType = (XmlSchemaComplexType) schemaType;
        XmlSchemaParticle schemaParticle = complexType.getParticle();
        if (schemaParticle instanceof XmlSchemaSequence) {
            XmlSchemaSequence sequence = (XmlSchemaSequence) schemaParticle;
            if (sequence.getItems().size() == 1) {
                XmlSchemaSequenceMember member = sequence.getItems().get(0);
                if (member instanceof XmlSchemaElement) {
                    XmlSchemaElement memberElement = (XmlSchemaElement) member;
                    if (memberElement.getMaxOccurs() > 1) {
                        XmlSchemaType memberSchemaType = getSchemaType(memberElement);
                        return type.isAssignableFrom(memberSchemaType.getClass());
                    }
                }
            }

        }
        return false;
    }

    /**
     * Repeats the shape checks made by isWrappedList, throwing MapperException on a mismatch. The
     * inner repeated element is built through handleComplexElement with the shared stack, so the
     * item type takes part in recursion detection. The resulting list builder carries the
     * wrapper's name and holds that single item builder as its template.
     */
    private MapperBuilder<Node> handleWrappedComplexList(XmlSchemaElement element, Stack<QName> types, boolean qualified) {
        XmlSchemaComplexType complexType = (XmlSchemaComplexType) getSchemaType(element);
        XmlSchemaParticle particle = complexType.getParticle();
        if (!(particle instanceof XmlSchemaSequence)) {
            throw new MapperException("Invalid particle type for complex type list: " +
                    particle.getClass().getName());
        }
        XmlSchemaSequence sequence = (XmlSchemaSequence) particle;
        if (sequence.getItems().size() != 1) {
            throw new MapperException("Expected 1 member of sequence, but found " + sequence.getItems().size());
        }
        XmlSchemaSequenceMember member = sequence.getItems().get(0);
        if (!(member instanceof XmlSchemaElement)) {
            throw new MapperException("Expected element type, but found " + member.getClass());
        }
        XmlSchemaElement memberElement = (XmlSchemaElement) member;
        XmlSchemaComplexType memberComplexType = (XmlSchemaComplexType) getSchemaType(memberElement);
        // Qualification of the items comes from the inner element's own form, not from the
        // wrapper's.
        MapperBuilder builder = handleComplexElement(memberElement, memberComplexType, types, memberElement.getForm() == XmlSchemaForm.QUALIFIED);
        if (!(builder instanceof XmlObjectMapperBuilder)) {
            throw new MapperException("Expected object member type, but found " + builder.getClass());
        }

        // The wrapper's name and minOccurs describe the list. The boolean after qualified is true
        // here and false in handleComplexList.
        QName elementName = getElementName(element);
        return new XmlObjectListMapperBuilder(null, elementName.getNamespaceURI(), elementName.getLocalPart(), isRequired(element), qualified,
                true, Collections.singletonList(builder), null, new FieldMap(elementName.getLocalPart()));

    }

    /**
     * Handles a complex element that repeats without a wrapper. It collects the same children as
     * handleComplexElement (particle, extension content, attributes) into one item builder, then
     * wraps it in a list builder with the same name. Both the item and the list take qualification
     * from the element's form; no caller value is consulted here.
     */
    private MapperBuilder<Node> handleComplexList(XmlSchemaElement element, XmlSchemaComplexType complexType, Stack<QName> types) {
        XmlSchemaParticle particle = complexType.getParticle();

        if (complexType.getQName() != null) {
            if (types.contains(complexType.getQName())) {
                throw new XmlDataNodeBuilderException("Recursive schemas not supported: " + complexType.getQName());
            } else {
                types.push(complexType.getQName());
            }
        }
        List<MapperBuilder> builders = new ArrayList<>();
        handleParticle(particle, builders, types);
        handleComplexContentModel(complexType, builders, types);
        handleAttributes(complexType.getAttributes(), builders);
        QName elementName = getElementName(element);
        XmlObjectMapperBuilder builder = new XmlObjectMapperBuilder(null, elementName.getNamespaceURI(), elementName.getLocalPart(), isRequired(element),
                getTarget(element).getForm() == XmlSchemaForm.QUALIFIED, builders, null, new FieldMap(elementName.getLocalPart()));
        // The pop comes after the item builder exists, so the whole item subtree was built with
        // this type on the stack.
        if (complexType.getQName() != null) {
            types.pop();
        }
        return new XmlObjectListMapperBuilder(null, elementName.getNamespaceURI(), elementName.getLocalPart(), isRequired(element),
                getTarget(element).getForm() == XmlSchemaForm.QUALIFIED, false, Collections.singletonList(builder), null, new FieldMap(elementName.getLocalPart()));
    }

    /**
     * Casts without checks because isWrappedList, called with XmlSchemaSimpleType, already proved
     * the shape. Namespace and name come from the wrapper. Required, qualification and the item
     * name come from the inner member element. The value type comes from MappingTypes.getList.
     */
    private MapperBuilder<Node> handleWrappedSimpleList(XmlSchemaElement element) {
        XmlSchemaComplexType complexType = (XmlSchemaComplexType) getSchemaType(element);
        XmlSchemaSequence schemaSequence = (XmlSchemaSequence) complexType.getParticle();
        // Index 0 exists because isWrappedList required exactly one sequence item.
        XmlSchemaElement memberElement = (XmlSchemaElement) schemaSequence.getItems().get(0);
        XmlSchemaSimpleType simpleType = (XmlSchemaSimpleType) getSchemaType(memberElement);
        QName elementName = getElementName(element);
        return new XmlPrimitiveListMapperBuilder(null, elementName.getNamespaceURI(), elementName.getLocalPart(), MappingTypes.getList(simpleType),
                isRequired(memberElement), memberElement.getForm() == XmlSchemaForm.QUALIFIED, true, memberElement.getName(), null, null, Collections.emptyList(),
                new FieldMap(elementName.getLocalPart()));
    }

    /**
     * Handles an element with text content from a simple-content extension. With attributes, the
     * first child is a primitive builder for the element's own text, followed by one primitive
     * builder per attribute, all wrapped in an object builder. Without attributes, the element
     * becomes a plain primitive, or a primitive list when it repeats.
     */
    private MapperBuilder<Node> handleSimpleContentModel(XmlSchemaElement element, XmlSchemaComplexType complexType, boolean qualified) {
        QName elementName = getElementName(element);
        XmlSchemaSimpleContentExtension contentExtension = (XmlSchemaSimpleContentExtension) complexType.getContentModel().getContent();
        if (contentExtension.getAttributes().size() > 0) {
            logger.debug("handleSimpleContentModel: setting attributes");
            List<MapperBuilder> builders = new ArrayList<>();
            MapperBuilder<Node> builder = new XmlPrimitiveMapperBuilder(null, elementName.getNamespaceURI(), elementName.getLocalPart(),
                    MappingTypes.get(complexType), isRequired(element), qualified, false, null,
                    null, null, new FieldMap(elementName.getLocalPart()));
            builders.add(builder);
            contentExtension.getAttributes().forEach(attribute -> {
                // Each attribute is cast directly to XmlSchemaAttribute, so attribute group
                // references are not expanded here the way handleAttributes expands them.
                XmlSchemaAttribute attr = (XmlSchemaAttribute) attribute;
                String attrNamespaceURI = attr.getQName() != null ? attr.getQName().getNamespaceURI() : null;
                XmlPrimitiveMapperBuilder mapperBuilder = new XmlPrimitiveMapperBuilder(null, attrNamespaceURI, attr.getName(), MappingTypes.get(attr),
                        isRequired(attr), attr.getForm() == XmlSchemaForm.QUALIFIED, true, null, null, null, new FieldMap(attr.getName()));
                builders.add(mapperBuilder);
            });
            // Repeated element with attributes: the object builder becomes the list's item
            // template. The item is marked not required and gets a FieldMap built with false,
            // while the list keeps the element's required flag.
            if (element.getMaxOccurs() > 1) {
                XmlObjectMapperBuilder xmlObjectMapperBuilder = new XmlObjectMapperBuilder(null, elementName.getNamespaceURI(), elementName.getLocalPart(), false,
                        qualified, builders, null, new FieldMap(elementName.getLocalPart(), false));
                return new XmlObjectListMapperBuilder(null, elementName.getNamespaceURI(), elementName.getLocalPart(), isRequired(element), qualified,
                        false, Collections.singletonList(xmlObjectMapperBuilder), null, new FieldMap(elementName.getLocalPart()));
            }
            return new XmlObjectMapperBuilder(null, elementName.getNamespaceURI(), elementName.getLocalPart(), isRequired(element), qualified,
                    builders, null, new FieldMap(elementName.getLocalPart()));
        } else {
            if (element.getMaxOccurs() > 1) {
                return new XmlPrimitiveListMapperBuilder(null, elementName.getNamespaceURI(), elementName.getLocalPart(), MappingTypes.getList(complexType),
                        isRequired(element), qualified, false, null, null, null, null,
                        new FieldMap(elementName.getLocalPart()));
            }
            return new XmlPrimitiveMapperBuilder(null, elementName.getNamespaceURI(), elementName.getLocalPart(), MappingTypes.get(complexType), isRequired(element),
                    qualified, false, null, null, null, new FieldMap(elementName.getLocalPart()));
        }
    }

    /**
     * Only a complex-content extension contributes anything; a missing model, missing content or
     * any other content kind adds nothing. The extension's own particle and attributes are added
     * first, then the base type's content is appended through handleComplexType. For C extends B
     * extends A, this yields C's extension children, then B's, then A's, with each type's own
     * attributes added as the recursion unwinds.
     */
    private void handleComplexContentModel(XmlSchemaComplexType complexType, List<MapperBuilder> builders, Stack<QName> types) {
        XmlSchemaContentModel contentModel = complexType.getContentModel();
        if (contentModel == null) {
            return;
        }

        XmlSchemaContent content = contentModel.getContent();
        if (content == null) {
            return;
        }

        if (content instanceof XmlSchemaComplexContentExtension) {
            XmlSchemaComplexContentExtension complexContentExtension = (XmlSchemaComplexContentExtension) content;
            XmlSchemaParticle particle = complexContentExtension.getParticle();
            handleParticle(particle, builders, types);
            handleAttributes(((XmlSchemaComplexContentExtension) content).getAttributes(), builders);
            QName baseTypeName = complexContentExtension.getBaseTypeName();
            // The base type is looked up by name through the parent chain of the type rather than
            // taken from the extension object. A missing base and a simple base both end the build
            // with MapperException.
            XmlSchemaType schemaType = complexType.getParent().getParent().getTypeByQName(baseTypeName);
            if (schemaType == null) {
                throw new MapperException("Unable to find type: " + baseTypeName);
            }
            if (!(schemaType instanceof XmlSchemaComplexType)) {
                XmlSchemaSimpleType simpleType = (XmlSchemaSimpleType) schemaType;
                throw new MapperException("Complex types which extend simple types is not supported: " + simpleType.getQName());
            }
            handleComplexType((XmlSchemaComplexType) schemaType, builders, types);
        }
    }

    /**
     * Members are handled in declaration order and flattened into one list; nested groups, choices
     * and sequences add their builders directly, with no grouping node.
     */
    private List<MapperBuilder> handleSequence(XmlSchemaSequence sequence, Stack<QName> types) {
        logger.debug("handleSequence: type {}", sequence);

        List<MapperBuilder> builders = new ArrayList<>();
        sequence.getItems().forEach(member -> handleMember(member, builders, types));

        return builders;
    }

    /**
     * Builds the mapper for one nested element.
     */
    private MapperBuilder<Node> handleElement(XmlSchemaElement element, Stack<QName> types) {

        logger.debug("handleElement: type {} {}", element, element.getQName());

        XmlSchemaType schemaType = getSchemaType(element);

        if (schemaType instanceof XmlSchemaSimpleType) {
            // For a simple type, a ref is swapped for its target, so name and form come from the
            // global declaration; a kept repeated reference supplies maxOccurs.
            long maxOccurs = element.getMaxOccurs();
            element = getTarget(element);
            QName elementName = getElementName(element);
            // A repeated simple element becomes a primitive list typed by MappingTypes.getList,
            // carrying the element's own name.
            if (maxOccurs > 1) {
                return new XmlPrimitiveListMapperBuilder(null, elementName.getNamespaceURI(), elementName.getLocalPart(), MappingTypes.getList(schemaType),
                        isRequired(element), element.getForm() == XmlSchemaForm.QUALIFIED, false, element.getName(), null,
                        null, Collections.emptyList(), new FieldMap(elementName.getLocalPart()));
            }
            return new XmlPrimitiveMapperBuilder(null, elementName.getNamespaceURI(), elementName.getLocalPart(), MappingTypes.get(schemaType),
                    isRequired(element), element.getForm() == XmlSchemaForm.QUALIFIED, false, null,
                    null, null, new FieldMap(elementName.getLocalPart()));
        }
        // Complex children take qualification from their own form; only the top-level create
        // forces true.
        return handleComplexType(element, (XmlSchemaComplexType) schemaType, types, getTarget(element).getForm() == XmlSchemaForm.QUALIFIED);
    }

    /**
     * Expands whatever particle the reference exposes into a fresh list for the caller to merge.
     */
    private List<MapperBuilder> handleGroupRef(XmlSchemaGroupRef groupRef, Stack<QName> types) {
        logger.debug("handleGroupRef: type {}", groupRef);

        XmlSchemaGroupParticle particle = groupRef.getParticle();
        List<MapperBuilder> builders = new ArrayList<>();
        handleParticle(particle, builders, types);

        return builders;
    }

    private List<MapperBuilder> handleGroup(XmlSchemaGroup group, Stack<QName> types) {
        logger.debug("handleGroup: type {}", group);

        XmlSchemaGroupParticle particle = group.getParticle();
        List<MapperBuilder> builders = new ArrayList<>();
        handleParticle(particle, builders, types);

        return builders;
    }

    /**
     * Every alternative is emitted as a sibling builder, with no marker of exclusivity. Each
     * branch's required flag comes from its own minOccurs, so a choice between a and b yields both
     * builders.
     */
    private List<MapperBuilder> handleChoice(XmlSchemaChoice choice, Stack<QName> types) {
        logger.debug("handleChoice: type {}", choice);

        List<MapperBuilder> builders = new ArrayList<>();
        choice.getItems().forEach(member -> handleMember(member, builders, types));
        return builders;
    }

    /**
     * Members of an all group are flattened the same way as sequence members.
     */
    private List<MapperBuilder> handleAll(XmlSchemaAll all, Stack<QName> types) {
        logger.debug("handleAll: type {}", all);

        List<MapperBuilder> builders = new ArrayList<>();
        all.getItems().forEach(member -> handleMember(member, builders, types));
        return builders;
    }

    /**
     * A null particle (empty content) adds nothing. Group-like particles contribute their
     * flattened lists, and a single element contributes one builder. An any particle throws
     * through handleAny, and any other particle class throws MapperException.
     */
    private void handleParticle(XmlSchemaParticle schemaParticle, List<MapperBuilder> builders, Stack<QName> types) {
        if (schemaParticle == null) {
            return;
        }
        if (schemaParticle instanceof XmlSchemaSequence) {
            List<MapperBuilder> nodeBuilders = handleSequence((XmlSchemaSequence) schemaParticle, types);
            builders.addAll(nodeBuilders);
        } else if (schemaParticle instanceof XmlSchemaChoice) {
            List<MapperBuilder> nodeBuilders = handleChoice((XmlSchemaChoice) schemaParticle, types);
            builders.addAll(nodeBuilders);
        } else if (schemaParticle instanceof XmlSchemaElement) {
            MapperBuilder<Node> nodeBuilder = handleElement((XmlSchemaElement) schemaParticle, types);
            builders.add(nodeBuilder);
        } else if (schemaParticle instanceof XmlSchemaAll) {
            List<MapperBuilder> nodeBuilders = handleAll((XmlSchemaAll) schemaParticle, types);
            builders.addAll(nodeBuilders);
        } else if (schemaParticle instanceof XmlSchemaAny) {
            MapperBuilder<Node> nodeBuilder = handleAny();
            builders.add(nodeBuilder);
        } else if (schemaParticle instanceof XmlSchemaGroupRef) {
            List<MapperBuilder> nodeBuilders = handleGroupRef((XmlSchemaGroupRef) schemaParticle, types);
            builders.addAll(nodeBuilders);
        } else {
            throw new MapperException("Unsupported schema particle type: " + schemaParticle.getClass().getName());
        }
    }

    /**
     * Element references are resolved before handleElement is called, so for every member type the
     * target's occurrence counts and form are used, except that a repeated reference is kept so
     * that its own maxOccurs applies. Any member kind not listed here throws MapperException.
     */
    private void handleMember(XmlSchemaObjectBase member, List<MapperBuilder> builders, Stack<QName> types) {

        if (member instanceof XmlSchemaElement) {
            XmlSchemaElement element = ((XmlSchemaElement) member).isRef() && ((XmlSchemaElement) member).getMaxOccurs() <= 1 ? ((XmlSchemaElement) member).getRef().getTarget() : (XmlSchemaElement) member;
            MapperBuilder<Node> builder = handleElement(element, types);
            builders.add(builder);
        } else if (member instanceof XmlSchemaAny) {
            MapperBuilder<Node> builder = handleAny();
            builders.add(builder);
        } else if (member instanceof XmlSchemaChoice) {
            List<MapperBuilder> nodeBuilders = handleChoice((XmlSchemaChoice) member, types);
            builders.addAll(nodeBuilders);
        } else if (member instanceof XmlSchemaGroup) {
            List<MapperBuilder> nodeBuilders = handleGroup((XmlSchemaGroup) member, types);
            builders.addAll(nodeBuilders);
        } else if (member instanceof XmlSchemaGroupRef) {
            List<MapperBuilder> nodeBuilders = handleGroupRef((XmlSchemaGroupRef) member, types);
            builders.addAll(nodeBuilders);
        } else if (member instanceof XmlSchemaSequence) {
            List<MapperBuilder> nodeBuilders = handleSequence((XmlSchemaSequence) member, types);
            builders.addAll(nodeBuilders);
        } else {
            throw new MapperException("Invalid member type: " + member);
        }
    }

    /**
     * Follows element references recursively to their target. An inline (anonymous) type is
     * preferred. Otherwise the named type is looked up through the parent chain, and the lookup
     * result is returned as is, including null. An element with neither an inline type nor a type
     * name throws.
     */
    private XmlSchemaType getSchemaType(XmlSchemaElement element) {
        if (!element.isRef()) {
            XmlSchemaType schemaType = element.getSchemaType();
            if (schemaType == null) {
                QName schemaTypeName = element.getSchemaTypeName();
                if (schemaTypeName == null) {
                    throw new MapperException("Unable to find type for element: " + element.getQName());
                }
                return element.getParent().getParent().getTypeByQName(schemaTypeName);
            } else {
                return schemaType;
            }
        } else {
            return getSchemaType(element.getRef().getTarget());
        }
    }

    /**
     * A ref element carries its name on the reference, so the target's QName is read from there.
     */
    private QName getElementName(XmlSchemaElement element) {
        if (element.isRef()) {
            return element.getRef().getTargetQName();
        } else {
            return element.getQName();
        }
    }

    /**
     * The referenced element, or the element itself when it is not a reference.
     */
    private XmlSchemaElement getTarget(XmlSchemaElement element) {
        return element.isRef() ? element.getRef().getTarget() : element;
    }

    /**
     * Always throws; its return type lets it sit in the branches that add a builder.
     */
    private MapperBuilder<Node> handleAny() {
        throw new MapperException("'any' xml types are not supported");
    }

    /**
     * For example, minOccurs 0 gives an optional field, and the default of 1 gives a required one.
     */
    private boolean isRequired(XmlSchemaElement element) {
        return element.getMinOccurs() > 0;
    }

    /**
     * An attribute with no use set is treated as optional.
     */
    private boolean isRequired(XmlSchemaAttribute attribute) {
        XmlSchemaUse use = attribute.getUse();
        return use == null ? false : use.toString().equals(REQUIRED);
    }

    /**
     * Second entry point: builds from a type with a caller-supplied field name instead of an
     * element. There is no occurrence information, so the result is never marked required and
     * never becomes a list. The simple-type branch passes the type's source URI in the namespace
     * slot and marks the field unqualified.
     */
    public MapperBuilder<Node> create(XmlSchemaType type, String name) {

        if (type instanceof XmlSchemaSimpleType) {
            return new XmlPrimitiveMapperBuilder(null, type.getSourceURI(), name, MappingTypes.get(type), false, false, false, null, null, null,
                    new FieldMap(name));
        }

        // Otherwise, the type is a complex container
        Stack<QName> types = new Stack<>();
        return handleComplexType(name, (XmlSchemaComplexType) type, types, true);
    }

    /**
     * With no element available, only simple content versus plain object is distinguished; wrapped
     * and repeated lists are not detected on this path.
     */
    private MapperBuilder<Node> handleComplexType(String name, XmlSchemaComplexType complexType, Stack<QName> types, boolean qualified) {
        logger.debug("handleComplexType: type {}", complexType);

        if (complexType.isAbstract()) {
            throw new MapperException("Abstract complex types are not supported");
        }

        XmlSchemaContentModel contentModel = complexType.getContentModel();

        if (contentModel != null && contentModel.getContent() instanceof XmlSchemaSimpleContentExtension) {
            return handleSimpleContentModel(name, complexType, qualified);
        } else {
            return handleComplexElement(name, complexType, types, qualified);
        }
    }

    /**
     * Same recursion bookkeeping as the element variant. The namespace comes from the type's own
     * QName, so this path needs a named type.
     */
    private MapperBuilder<Node> handleComplexElement(String name, XmlSchemaComplexType complexType, Stack<QName> types, boolean qualified) {
        if (complexType.getQName() != null) {
            if (types.contains(complexType.getQName())) {
                throw new XmlDataNodeBuilderException("Recursive schemas not supported: " + complexType.getQName());
            } else {
                types.push(complexType.getQName());
            }
        }
        List<MapperBuilder> builders = new ArrayList<>();
        handleComplexType(complexType, builders, types);
        QName elementName = complexType.getQName();
        if (complexType.getQName() != null) {
            types.pop();
        }
        return new XmlObjectMapperBuilder(null, elementName.getNamespaceURI(), name, false, qualified, builders, null, new FieldMap(name));
    }

    /**
     * Unlike the element variant, this always returns a single primitive builder for the text
     * content. Any attribute builders are passed in its builder-list argument rather than wrapped
     * in an object builder, and that list is empty when the extension declares no attributes.
     */
    private MapperBuilder<Node> handleSimpleContentModel(String name, XmlSchemaComplexType complexType, boolean qualified) {
        QName elementName = complexType.getQName();
        XmlSchemaSimpleContentExtension contentExtension = (XmlSchemaSimpleContentExtension) complexType.getContentModel().getContent();
        List<MapperBuilder> builders = new ArrayList<>();
        if (contentExtension.getAttributes().size() > 0) {
            logger.debug("handleSimpleContentModel: setting attributes");
            contentExtension.getAttributes().forEach(attribute -> {
                XmlSchemaAttribute attr = (XmlSchemaAttribute) attribute;
                String attrNamespaceURI = attr.getQName() != null ? attr.getQName().getNamespaceURI() : null;
                XmlPrimitiveMapperBuilder mapperBuilder = new XmlPrimitiveMapperBuilder(null, attrNamespaceURI, attr.getName(), MappingTypes.get(attr),
                        isRequired(attr), attr.getForm() == XmlSchemaForm.QUALIFIED, true, null, null, null, new FieldMap(attr.getName()));
                builders.add(mapperBuilder);
            });
        }
        return new XmlPrimitiveMapperBuilder(null, elementName.getNamespaceURI(), name, MappingTypes.get(complexType), false, qualified, false, null,
                null, builders, new FieldMap(name));
    }
}
