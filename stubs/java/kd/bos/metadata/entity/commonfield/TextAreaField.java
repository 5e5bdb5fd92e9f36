/*
 * Stand-in for the host platform's TextAreaField (not the real one), written from this project's callers.
 * Design of a multi-line text field.
 */
package kd.bos.metadata.entity.commonfield;

public class TextAreaField extends Field {
}
