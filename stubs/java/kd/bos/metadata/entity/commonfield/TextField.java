/*
 * Stand-in for the host platform's TextField (not the real one), written from this project's callers.
 * Design of a one-line text field.
 */
package kd.bos.metadata.entity.commonfield;

public class TextField extends Field {
}
