/*
 * Stand-in for the host platform's ShowType (not the real one), written from this project's callers.
 * Ways to show a form; the code uses Modal only.
 */
package kd.bos.form;

public enum ShowType {
    Modal
}
