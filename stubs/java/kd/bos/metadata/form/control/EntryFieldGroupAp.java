/*
 * Stand-in for the host platform's EntryFieldGroupAp (not the real one), written from this project's callers.
 * Layout of a group of entry columns; only named as a type by the code.
 */
package kd.bos.metadata.form.control;

public class EntryFieldGroupAp {
}
