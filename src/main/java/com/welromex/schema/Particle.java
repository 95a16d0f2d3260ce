package com.welromex.schema;

import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.type.ValidationException;

/**
 * This represents a particle in a type, as defined by the XML Schema
 * specification. It may be a typeReference to an element, wildcard, group,
 * or other compositor
 */

public interface Particle  extends UserSchemaComponent {


      /**
     * Get maxOccurs property.
     */
	public int getMaxOccurs();

    /**
     * Get minOccurs property.
     */
	public int getMinOccurs();

    /**
     * Set minOccurs property.
     */
	public void setMinOccurs(int m);

    /**
     * Get the term (element, wildcard, or compositor)
     */
	public Term getTerm();

          /**
     * Is the particle emptiable?
     *
     */
	public boolean isEmptiable() throws UnresolvedReferenceException;


	/**
	 * Get the type of the child element with a given name (fingerprint) that this particle allows,
	 * or null if it allows none
	 */
	public SchemaType getElementParticleType(int fingerprint);

	/**
	 * Get the cardinality of the child element with a given name (fingerprint) within this particle
	 */
	public int getElementParticleCardinality(int fingerprint) throws SchemaException, ValidationException;

    public void rewrite();

    /**
     * The enclosing complex type is the type whose content model contains this particle.
     */
    public void compile(PreparedSchema schema, UserComplexType enclosingComplexType) throws SchemaException, ValidationException;

}
