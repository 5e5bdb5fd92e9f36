/*
 * Stand-in for the host platform's OpenStyle (not the real one), written from this project's callers.
 * How a form is shown (e.g. modal).
 */
package kd.bos.form;

public class OpenStyle {

    private ShowType showType;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }
}
