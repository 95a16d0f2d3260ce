package com.welromex.schema;

/**
 * An abstract particle. A particle holds the maxOccurs and minOccurs attributes
 * of a component in the content model. This class is overridden
 * by concrete implementations that supply the term being referenced.
 */

public abstract class AbstractParticle extends SchemaStructure implements Particle {

    /**
     * Both default to 1, as in XML Schema. maxOccurs holds UNBOUNDED (-1) for
     * maxOccurs="unbounded".
     */
    private int maxOccurs = 1;
    private int minOccurs = 1;

    /**
     * Constant representing the value for maxOccurs="unbounded".
     */

    public static int UNBOUNDED = -1;

    /**
     * Create a Particle.
     */

    protected AbstractParticle() {
    }

    public final int getMaxOccurs() {
        return maxOccurs;
    }

    public final int getMinOccurs() {
        return minOccurs;
    }

    public final void setMaxOccurs(int max) {
        maxOccurs = max;
    }

    public final void setMinOccurs(int min) {
        minOccurs = min;
    }

    /**
     * No-op by default; subclasses may override it.
     */
    public void rewrite() {}

    /**
     * Get the term associated with the particle
     * @return the term
     */

    public abstract Term getTerm();

}
