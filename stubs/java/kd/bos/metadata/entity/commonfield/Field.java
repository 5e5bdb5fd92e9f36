/*
 * Stand-in for the host platform's Field (not the real one), written from this project's callers.
 * Common supertype of the field designs (TextField, TextAreaField).
 */
package kd.bos.metadata.entity.commonfield;

public abstract class Field {
}
